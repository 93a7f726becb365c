/*
 * Holds state for entering the results of a test: initResultsInput loads the result data through
 * the tests service into ergebnisse, and resultsEdit keeps attempt DTOs for editing. The entity
 * manager and user transaction are injected by the container through their annotations.
 */
package at.letto.testquestion.handler;

import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;

import daten.database.TestGruppe;
import daten.database.TestVersuch;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.config.application.ConfigApplication;

import org.primefaces.event.CellEditEvent;

/**
 * Ergebnis-Administration für Test
 */
public class TestResultsInputHandler {
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    private List<TestVersuchDto> resultsEdit = new ArrayList<TestVersuchDto>();

    public void onErgEdit(CellEditEvent event) {
    }

    private TestResultsDto ergebnisse;

    /**
     * Ergebnisse Input für complete Tests laden
     */
    public void initResultsInput(int idTest) {
        // Built the same way as the CSV export's results config, with the test id as second
        // argument.
        ResultsConfigDto conf = new ResultsConfigDto(-1,idTest,false);
        ergebnisse = ConfigApplication.services.testsService.loadTestResultsInput(conf);
    }

    public List<TestVersuch> getResultsEdit(TestGruppe g) {
        List<TestVersuch> res = new ArrayList<TestVersuch>();
        for (TestVersuchDto dto : resultsEdit) {
        }
        return res;
    }

}
