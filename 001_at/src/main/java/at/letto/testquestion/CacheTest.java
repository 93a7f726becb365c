package at.letto.testquestion;

import at.letto.Cache;
import at.letto.globalinterfaces.IdEntity;

import letto.config.application.ConfigApplication;

/** Cache der Testinhalte je Test */
public class CacheTest<T extends IdEntity> extends Cache<T> {

    public CacheTest(int maxSize) {
        super(maxSize);
    }

    /** lädt den Testinhalt aus der Datenbank */
    @Override
    @SuppressWarnings("unchecked")
    public T loadData(int idTest) {
        // The unchecked cast only holds if T is the type the tests service returns for a test id.
        return (T) ConfigApplication.services.testsService.loadTestInhaltFromDatabase(idTest);
    }
}
