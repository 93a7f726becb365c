package at.letto.beurteilung;

import at.letto.Cache;
import at.letto.globalinterfaces.IdEntity;

import letto.config.application.ConfigApplication;

/** Cache der Beurteilungsschemata je Lehrerklasse */
public class BeurtConfigCache<T extends IdEntity> extends Cache<T> {

    public BeurtConfigCache(int maxSize) {
        super(maxSize);
    }

    /** lädt das Schema der Lehrerklasse aus der Datenbank */
    @Override
    @SuppressWarnings("unchecked")
    public T loadData(int idLk) {
        // Unchecked cast: the type parameter of this cache must fit what loadSchemaByLehrerKlasse
        // returns, or the mismatch shows up only where the caller uses the value.
        return (T) ConfigApplication.services.beurteilungConfigServiceDatabase.loadSchemaByLehrerKlasse(idLk);
    }
}
