/*
 * Reads and saves global, school and user configuration entries through JPA, and deletes test
 * answers, test details, test attempts, activities and school years. Every write in this class
 * goes through inTransaction, which wraps the work in the UserTransaction and rolls back on
 * failure. Each delete method handles only one level of that data, so a caller clearing a school
 * year has to chain them itself.
 */
package at.letto.repositories;

import daten.database.Activity;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schuljahr;
import daten.database.TestDetail;
import daten.database.TestVersuch;

import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Konfigurationseinträge sowie das Löschen von Testdaten und Schuljahren */
public class ConfigRepository extends Repository {

    public ConfigRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /** globale Einträge und die der Schule */
    public List<GlobalConfig> findAllGlobalConfig(int idSchule) {
        // The left join keeps entries that have no school, and "s is null" selects them, so the
        // result mixes global and school entries in no fixed order.
        return em.createQuery("select g from GlobalConfig g left join g.schule s where s is null or s.id = :idSchule", GlobalConfig.class)
                .setParameter("idSchule", idSchule).getResultList();
    }

    public List<ConfigUser> findAllUserConfig(int idUser) {
        return em.createQuery("select c from ConfigUser c where c.user.id = :idUser", ConfigUser.class)
                .setParameter("idUser", idUser).getResultList();
    }

    /** Eintrag der Schule vor dem globalen; ohne Schule nur der globale */
    public List<GlobalConfig> findGlobalConfigByName(String name, Integer idSchule) {
        if (idSchule == null)
            return em.createQuery("select g from GlobalConfig g where g.name = :name and g.schule is null", GlobalConfig.class)
                    .setParameter("name", name).getResultList();
        List<GlobalConfig> l = em.createQuery("select g from GlobalConfig g left join g.schule s where g.name = :name and (s is null or s.id = :idSchule)", GlobalConfig.class)
                .setParameter("name", name).setParameter("idSchule", idSchule).getResultList();
        // Boolean.compare puts false before true, so entries with a school come first, and a
        // caller taking the first element gets the school value ahead of the global one. List.sort
        // is stable, so query order is kept within each group.
        l.sort((a, b) -> Boolean.compare(a.getSchule() == null, b.getSchule() == null));
        return l;
    }

    /**
     * If several entries share the name, only the first row the query returns is used.
     */
    public Optional<ConfigUser> findUserConfig(String name, int idUser) {
        return em.createQuery("select c from ConfigUser c where c.name = :name and c.user.id = :idUser", ConfigUser.class)
                .setParameter("name", name).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    /**
     * Id 0 marks a new entity, which is persisted; any other id is merged. Because merge works on
     * a managed copy, g itself stays unmanaged after an update.
     */
    public void save(GlobalConfig g) {
        inTransaction(() -> {
            if (g.getId() == 0) em.persist(g);
            else em.merge(g);
        });
    }

    public void save(ConfigUser c) {
        inTransaction(() -> {
            if (c.getId() == 0) em.persist(c);
            else em.merge(c);
        });
    }

    /**
     * Runs r between begin and commit. On any exception it attempts a rollback, ignores a failed
     * rollback, and rethrows as RuntimeException with the cause attached, so callers only ever see
     * an unchecked exception.
     */
    private void inTransaction(Runnable r) {
        try {
            utx.begin();
            r.run();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            throw new RuntimeException("Datenbankfehler: " + e.getMessage(), e);
        }
    }

    private void remove(List<?> entities) {
        // Detached entities are merged first because em.remove accepts only managed instances; an
        // empty list skips the transaction entirely.
        if (!entities.isEmpty()) inTransaction(() -> entities.forEach(e -> em.remove(em.contains(e) ? e : em.merge(e))));
    }

    public void deleteUserConf(int id) {
        deleteEntity(id, ConfigUser.class);
    }

    /** Testversuche der Tests in den Klassen eines Schuljahres */
    public List<Integer> findIdTestVersuche(int idSchuljahr) {
        // Inner joins from attempt to test, activity and lehrerKlasse up to the class's school
        // year, so an attempt with a broken link in that chain is not returned.
        return em.createQuery("select v.id from TestVersuch v join v.test t join t.activity a join a.lehrerKlasse lk where lk.klasse.schuljahr.id = :id", Integer.class)
                .setParameter("id", idSchuljahr).getResultList();
    }

    /** alle Antworten außer der jeweils letzten eines TestDetails */
    public List<Integer> findIdTestAnswerForDelete() {
        // Per TestDetail, only answers older than the latest timestamp are listed, and ties at the
        // maximum all survive. Example: timestamps 10, 20 and 20 list only the answer at 10.
        return em.createQuery("select a.id from TestAntwort a where a.timestamp < (select max(a1.timestamp) from TestAntwort a1 where a1.testDetail = a.testDetail)", Integer.class)
                .getResultList();
    }

    /** alle Antworten der Testversuche außer der jeweils letzten eines TestDetails */
    public List<Integer> findIdTestAnswerForDelete(List<Integer> idVersuche) {
        // An empty id list returns an empty Vector without running a query.
        if (idVersuche.isEmpty()) return new Vector<>();
        return em.createQuery("select a.id from TestAntwort a where a.testDetail.testVersuch.id in :ids and " +
                        "a.timestamp < (select max(a1.timestamp) from TestAntwort a1 where a1.testDetail = a.testDetail)", Integer.class)
                .setParameter("ids", idVersuche).getResultList();
    }

    /**
     * Skipped for an empty id list, as is deleteTestAnswers.
     */
    public void deleteTestAnswerSubquestions(List<Integer> idAntworten) {
        if (!idAntworten.isEmpty())
            execUpdate("delete from TestAnswerSubQuestion s where s.parent.id in :ids", new JpaParam("ids", idAntworten));
    }

    public void deleteTestAnswers(List<Integer> idAntworten) {
        if (!idAntworten.isEmpty()) execUpdate("delete from TestAntwort a where a.id in :ids", new JpaParam("ids", idAntworten));
    }

    /**
     * Removes subquestion rows for every answer without a filter; these rows reference their
     * parent answer, which deleteAllTestAnswers removes.
     */
    public void deleteAllTestAnswersSubquestion() {
        execUpdate("delete from TestAnswerSubQuestion s");
    }

    public void deleteAllTestAnswers() {
        execUpdate("delete from TestAntwort a");
    }

    /**
     * Loads the details and removes each one through em.remove, so any cascade mapped on
     * TestDetail applies, unlike the execUpdate deletes.
     */
    public void deleteTestDetails(List<Integer> idVersuche) {
        if (idVersuche.isEmpty()) return;
        remove(em.createQuery("select d from TestDetail d where d.testVersuch.id in :ids", TestDetail.class)
                .setParameter("ids", idVersuche).getResultList());
    }

    public void deleteTestVersuche(List<Integer> idVersuche) {
        if (idVersuche.isEmpty()) return;
        remove(em.createQuery("select v from TestVersuch v where v.id in :ids", TestVersuch.class)
                .setParameter("ids", idVersuche).getResultList());
    }

    public void deleteAllTestDetails() {
        remove(em.createQuery("select d from TestDetail d", TestDetail.class).getResultList());
    }

    public void deleteAllTestVersuche() {
        remove(em.createQuery("select v from TestVersuch v", TestVersuch.class).getResultList());
    }

    /** Aktivitäten der Klassen eines Schuljahres */
    public void deleteActivities(int idSchuljahr) {
        remove(em.createQuery("select a from Activity a where a.lehrerKlasse.klasse.schuljahr.id = :id", Activity.class)
                .setParameter("id", idSchuljahr).getResultList());
    }

    public void deleteAllActivities() {
        remove(em.createQuery("select a from Activity a", Activity.class).getResultList());
    }

    /**
     * An unknown id is ignored; otherwise the loaded entity is passed to deleteEntity.
     */
    public void removeSchuljahr(int idSchuljahr) {
        Schuljahr sj = em.find(Schuljahr.class, idSchuljahr);
        if (sj != null) deleteEntity(sj);
    }
}
