/*
 * Carries out the cleanup of school-year data. Test answers, attempts and whole school years are
 * handed one-to-one to a ConfigServiceDatabase built on the same EntityManager and
 * UserTransaction. Deleting Beurteilungen, KlassenBeurteilungen and Noten is done here instead.
 * Each such deletion first collects the top-level rows with queries, then removes them all in a
 * single transaction through remove, which throws a RuntimeException if anything fails.
 */
package at.letto.beurteilung.service;

import daten.database.Beurteilung;
import daten.database.KlassenBeurteilung;
import daten.database.Note;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.service.ConfigServiceDatabase;

/**
 * Bereinigung der Datenbank: Testantworten, Testversuche und Beurteilungen eines bzw. aller
 * Schuljahre. Das Löschen der Testdaten übernimmt der ConfigServiceDatabase.
 */
public class BeurteilungCleanService {
    private final EntityManager em;
    private final UserTransaction utx;
    private final ConfigServiceDatabase configService;

    public BeurteilungCleanService(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
        // Built on the same em and utx, so both classes act on one persistence context.
        configService = new ConfigServiceDatabase(em, utx);
    }

    /** löscht alle Antworten außer der jeweils letzten eines TestDetails */
    public void cleanOldTestAnswers(int idSchuljahr) {
        configService.removeOldAnswers(idSchuljahr);
    }

    /**
     * This form and the other no-argument forms below act on every school year.
     */
    public void cleanOldTestAnswers() {
        configService.removeOldAnswers();
    }

    /** berechnet die Punkte der Versuche und löscht danach alle Antworten */
    public void cleanAllTestAnswers(int idSchuljahr) {
        configService.removeAllAnswers(idSchuljahr);
    }

    public void cleanAllTestAnswers() {
        configService.removeAllAnswers();
    }

    /** löscht die Testversuche samt Antworten */
    public void cleanTestVersuche(int idSchuljahr) {
        configService.removeTestVersuche(idSchuljahr);
    }

    public void cleanAllTestVersuche() {
        configService.removeAllTestVersuche();
    }

    public void deleteSchuljahr(int idSchuljahr) {
        configService.deleteSchuljahr(idSchuljahr);
    }

    /** löscht Beurteilungen, Klassenbeurteilungen und Noten der Klassen eines Schuljahres */
    public void deleteBeurteilungen(int idSchuljahr) {
        // All three queries share this path filter. The Note query has no parent condition, so
        // every Note of the year is collected.
        String lk = " where x.lehrerKlasse.klasse.schuljahr.id = :id";
        remove(em.createQuery("select x from Beurteilung x" + lk + " and x.parent is null", Beurteilung.class).setParameter("id", idSchuljahr).getResultList(),
                em.createQuery("select x from KlassenBeurteilung x" + lk + " and x.parent is null", KlassenBeurteilung.class).setParameter("id", idSchuljahr).getResultList(),
                em.createQuery("select x from Note x" + lk, Note.class).setParameter("id", idSchuljahr).getResultList());
    }

    public void deleteAllBeurteilungen() {
        remove(em.createQuery("select x from Beurteilung x where x.parent is null", Beurteilung.class).getResultList(),
                em.createQuery("select x from KlassenBeurteilung x where x.parent is null", KlassenBeurteilung.class).getResultList(),
                em.createQuery("select x from Note x", Note.class).getResultList());
    }

    /**
     * Takes lists of any entity types. Only Beurteilung and KlassenBeurteilung supply children,
     * and every other type adds an empty list to the first pass.
     */
    private void remove(List<?>... listen) {
        List<Object> alle = new ArrayList<>();
        for (List<?> l : listen) alle.addAll(l);
        try {
            utx.begin();
            // Unterbeurteilungen zuerst: der Fremdschlüssel auf den Parent löscht sie in der Datenbank nicht mit
            for (Object o : alle)
                (o instanceof Beurteilung ? ((Beurteilung) o).getSubBeurteilungen() : o instanceof KlassenBeurteilung
                        ? ((KlassenBeurteilung) o).getSubKlassenBeurteilungen() : new ArrayList<>()).forEach(s -> em.remove(em.contains(s) ? s : em.merge(s)));
            // Makes the child DELETE statements run before any parent DELETE is issued.
            em.flush();
            // Parents are removed in argument order: Beurteilungen, then KlassenBeurteilungen,
            // then Noten.
            for (Object o : alle) em.remove(em.contains(o) ? o : em.merge(o));
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            // Rolls back and then throws an unchecked exception with the cause attached, so
            // callers are not told of failure by a return value.
            throw new RuntimeException("Beurteilungen konnten nicht gelöscht werden: " + e.getMessage(), e);
        }
    }
}
