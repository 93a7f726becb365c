/*
 * Reads and writes the grading catalogue with JPA queries on the inherited em, returning mostly
 * DTOs built in JPQL constructor expressions or by the private flat helpers. Beurteilung and
 * KlassenBeurteilung trees are loaded level by level. Top-level rows come first by Lehrerklasse,
 * then children by a set of parent ids, then related foreign teachers and competences by sets of
 * Beurteilung ids. The GLOBAL_LK subquery widens a lookup from one Lehrerklasse to all
 * Lehrerklassen of the same class and subject. The two writing methods use utx, roll back on any
 * exception and report failure in an ObjAndMsg instead of throwing.
 */
package at.letto.beurteilung.repository;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestPunkteDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.repositories.JpaParam;
import at.letto.repositories.Repository;
import at.letto.tools.rest.MsgType;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.Gegenstand;
import daten.database.KlassenBeurteilung;
import daten.database.Note;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Abfragen für den Notenkatalog. "Global" bedeutet: alle Lehrerklassen derselben Klasse mit
 * demselben Gegenstand.
 */
public class BeurteilungsRepository extends Repository {

    /** Fremdlehrer, der eine Beurteilung eingetragen hat */
    @Getter
    @AllArgsConstructor
    public static class FremdLehrerInfo {
        /**
         * Id of the Beurteilung this teacher is linked to, so results of findFremdLehrer can be
         * grouped per Beurteilung.
         */
        private final int idBeurteilung;
        private final int idUser;
        private final String nachname;
        private final String vorname;
    }

    /**
     * The enclosing query must bind :idLk. The result includes idLk itself because lk2 may equal
     * lk1. For example, Lehrerklassen 5 and 8 on the same class and subject both yield {5, 8}.
     */
    private static final String GLOBAL_LK = "(select lk2.id from LehrerKlasse lk1, LehrerKlasse lk2 " +
            "where lk1.id = :idLk and lk2.klasse = lk1.klasse and lk2.gegenstand = lk1.gegenstand)";

    /**
     * Both arguments go to Repository, whose em and utx fields every method here uses.
     */
    public BeurteilungsRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /** speichert auch Entities ohne IdEntity (neu, wenn sie noch keine Id haben) */
    public <T> ObjAndMsg<T> saveEntity(T entity) {
        // The identifier is read through the persistence unit, so this works for any mapped entity
        // class, not only IdEntity.
        try {
            utx.begin();
            Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
            // A null id or a numeric id of 0 counts as new and is persisted. Any other id is
            // merged and the managed copy is returned. For example, Integer 0 leads to persist and
            // 12 leads to merge.
            if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) em.persist(entity);
            else entity = em.merge(entity);
            utx.commit();
            return new ObjAndMsg<>(entity, "", MsgType.OK);
        } catch (Exception e) {
            try {
                // A failed rollback is ignored so that the original exception message is the one
                // reported.
                utx.rollback();
            } catch (Exception e1) { }
            // Failure is returned as MsgType.ERROR with the exception text rather than thrown.
            return new ObjAndMsg<>(entity, "Fehler beim Speichern der Entity: " + e.getMessage(), MsgType.ERROR);
        }
    }

    // ------------------------------------------------------------ Lehrerklasse

    public String findConfig(int idLk) {
        // An unknown Lehrerklasse id gives "" instead of null.
        return em.createQuery("select lk.config from LehrerKlasse lk where lk.id = :idLk", String.class)
                .setParameter("idLk", idLk).getResultStream().findFirst().orElse("");
    }

    public Optional<Integer> findLehrerID(int idLk) {
        // Empty when no Lehrerklasse has this id.
        return em.createQuery("select lk.user.id from LehrerKlasse lk where lk.id = :idLk", Integer.class)
                .setParameter("idLk", idLk).getResultStream().findFirst();
    }

    public Gegenstand findGegenstand(int idLk) {
        // null when no Lehrerklasse has this id.
        return em.createQuery("select lk.gegenstand from LehrerKlasse lk where lk.id = :idLk", Gegenstand.class)
                .setParameter("idLk", idLk).getResultStream().findFirst().orElse(null);
    }

    public void changeLehrerKlasseGewicht(int idLk, double gewicht) {
        // Changes the weight with one JPQL update statement, without loading the LehrerKlasse
        // entity.
        execUpdate("update LehrerKlasse lk set lk.gewichtung = :gewicht where lk.id = :idLk",
                new JpaParam("gewicht", gewicht), new JpaParam("idLk", idLk));
    }

    public Optional<KlassenInfoDTO> findKlassenInfo(int idLk) {
        // Inner joins on class, subject, user and school year mean a Lehrerklasse missing any of
        // them yields an empty Optional. The teacher appears as "Nachname Vorname".
        return em.createQuery("select new at.letto.data.dto.beurteilung.KlassenInfoDTO(lk.id, k.name, g.kuerzel, " +
                        "concat(u.nachname, ' ', u.vorname), sj.name, sj.von, sj.bis, sj.semester, k.semester) " +
                        "from LehrerKlasse lk join lk.klasse k join lk.gegenstand g join lk.user u join k.schuljahr sj where lk.id = :idLk",
                KlassenInfoDTO.class).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    /** alle Lehrer, die die Klasse im Gegenstand unterrichten */
    public List<LehrerInfoDTO> findLehrerInKlasse(int idLk) {
        // Ordered by Lehrerklasse id so the list is stable between calls. It includes the row for
        // idLk itself.
        return em.createQuery("select new at.letto.data.dto.beurteilung.LehrerInfoDTO(lk.id, u.id, concat(u.nachname, ' ', u.vorname), " +
                        "lk.bezeichnung, lk.gewichtung) from LehrerKlasse lk join lk.user u where lk.id in " + GLOBAL_LK + " order by lk.id",
                LehrerInfoDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /** Lehrer mit Zugriff auf den Katalog der Lehrerklasse */
    public List<LehrerInfoDTO> findFremdLehrerInKlasse(int idLk) {
        // Unlike findLehrerInKlasse, this reads only the KatalogFremdlehrer links of this one
        // Lehrerklasse, not those of its siblings.
        return em.createQuery("select new at.letto.data.dto.beurteilung.LehrerInfoDTO(lk.id, u.id, concat(u.nachname, ' ', u.vorname), " +
                        "lk.bezeichnung, lk.gewichtung) from KatalogFremdlehrer f join f.lehrerKlasse lk join f.user u where lk.id = :idLk",
                LehrerInfoDTO.class).setParameter("idLk", idLk).getResultList();
    }

    // ------------------------------------------------------------ Schüler

    public List<StudentDto> findStudents(int idLk) {
        // Students of the Lehrerklasse's class, sorted by family name and then given name.
        return em.createQuery("select new at.letto.data.dto.beurteilung.StudentDto(u.id, u.name, u.vorname, u.nachname, u.sokratesID) " +
                        "from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.user u where lk.id = :idLk " +
                        "order by u.nachname, u.vorname", StudentDto.class)
                .setParameter("idLk", idLk).getResultList();
    }

    public List<StudentGroupDto> findStudentGroups(int idLk) {
        // Only groups of the Lehrerklasse's subject count. A student in several such groups yields
        // several rows, and a student in none yields no row.
        return em.createQuery("select new at.letto.data.dto.beurteilung.StudentGroupDto(g.id, u.id, g.gruppenName) " +
                        "from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.user u join sk.schuelerGruppen g " +
                        "where g.gegenstand = lk.gegenstand and lk.id = :idLk", StudentGroupDto.class)
                .setParameter("idLk", idLk).getResultList();
    }

    public Optional<SchuelerGruppe> findUserGruppe(Integer idGruppe) {
        // A null id gives an empty Optional instead of being passed to em.find.
        return idGruppe == null ? Optional.empty() : Optional.ofNullable(em.find(SchuelerGruppe.class, idGruppe));
    }

    public Optional<SchuelerGruppe> findUserGruppe(int idLk, int idUser) {
        // If the student has several groups in the subject, the first row returned is used, and
        // the query fixes no order.
        return em.createQuery("select g from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.schuelerGruppen g " +
                        "where g.gegenstand = lk.gegenstand and lk.id = :idLk and sk.user.id = :idUser", SchuelerGruppe.class)
                .setParameter("idLk", idLk).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    public Optional<SchuelerKlasse> findSchuelerKlasse(int idLk, int idUser) {
        return em.createQuery("select sk from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk where lk.id = :idLk and sk.user.id = :idUser",
                SchuelerKlasse.class).setParameter("idLk", idLk).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    // ------------------------------------------------------------ Noten

    public Optional<Note> findNote(int id) {
        return Optional.ofNullable(em.find(Note.class, id));
    }

    public List<NoteDTO> findNoten(int idLk) {
        // Notes without a user are skipped. Each entity is turned into a DTO by Note.toDTO.
        return em.createQuery("select n from Note n where n.lehrerKlasse.id = :idLk and n.user is not null", Note.class)
                .setParameter("idLk", idLk).getResultStream().map(Note::toDTO).collect(Collectors.toList());
    }

    // ------------------------------------------------------------ Beurteilungen

    public Optional<Beurteilung> findBeurteilung(int id) {
        return Optional.ofNullable(em.find(Beurteilung.class, id));
    }

    public Optional<Beurteilung> findParentBeurteilung(int id) {
        // Empty both for an unknown id and for a top-level Beurteilung.
        return em.createQuery("select b.parent from Beurteilung b where b.id = :id and b.parent is not null", Beurteilung.class)
                .setParameter("id", id).getResultStream().findFirst();
    }

    /** Beurteilung mit Unterbeurteilungen, Kompetenzen, Fremdlehrer und Aktivität */
    public Optional<BeurteilungDTO> findBeurteilungDto(int id) {
        return findBeurteilung(id).map(b -> b.toDto(null));
    }

    /** Beurteilung ohne Unterbeurteilungen und Kompetenzen, aber mit Aktivität und Id des Parents */
    private static BeurteilungDTO flat(Beurteilung b) {
        // Adds only the parent id and the activity fields to toDtoIntern, so children must be
        // loaded separately through findSubBeurteilungen.
        BeurteilungDTO dto = b.toDtoIntern();
        if (b.getParent() != null) dto.setIdParent(b.getParent().getId());
        if (b.getActivity() != null) {
            dto.setIdActivity(b.getActivity().getId());
            dto.setActivityName(b.getActivity().getName());
            dto.setActVisisible(b.getActivity().isVisible());
        }
        return dto;
    }

    public List<BeurteilungDTO> findByLK(int idLk) {
        // Only top-level rows (no parent) are returned. Their ids are the input for
        // findSubBeurteilungen, findFremdLehrer and findKompetenzen.
        return em.createQuery("select b from Beurteilung b where b.parent is null and b.lehrerKlasse.id = :idLk", Beurteilung.class)
                .setParameter("idLk", idLk).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    public List<BeurteilungDTO> findGlobalByLK(int idLk) {
        // Same as findByLK, but across every Lehrerklasse returned by GLOBAL_LK.
        return em.createQuery("select b from Beurteilung b where b.parent is null and b.lehrerKlasse.id in " + GLOBAL_LK, Beurteilung.class)
                .setParameter("idLk", idLk).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    public List<BeurteilungDTO> findSubBeurteilungen(Set<Integer> idParents) {
        // An empty set returns an empty list at once and never builds a query with an empty IN
        // list.
        if (idParents.isEmpty()) return new Vector<>();
        // Children of all given parents arrive in one list ordered by id, and each can be matched
        // to its parent by idParent.
        return em.createQuery("select b from Beurteilung b where b.parent.id in :ids order by b.id", Beurteilung.class)
                .setParameter("ids", idParents).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    public Optional<Beurteilung> findBeurteilungFromKlassenbeurteilungAndUser(int idKlassenbeurteilung, int idUser) {
        // Only a top-level Beurteilung counts. If several exist for this class assessment and
        // student, the first returned is used.
        return em.createQuery("select b from Beurteilung b where b.parent is null and b.klassenBeurteilung.id = :idKb and b.user.id = :idUser",
                Beurteilung.class).setParameter("idKb", idKlassenbeurteilung).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    public List<FremdLehrerInfo> findFremdLehrer(Set<Integer> idBeurteilungen) {
        if (idBeurteilungen.isEmpty()) return new Vector<>();
        // Column order is Beurteilung id, user id, family name, given name, which matches the
        // FremdLehrerInfo constructor.
        return em.createQuery("select b.id, u.id, u.nachname, u.vorname from Beurteilung b join b.fremdLehrer u where b.id in :ids", Object[].class)
                .setParameter("ids", idBeurteilungen).getResultStream()
                .map(o -> new FremdLehrerInfo((Integer) o[0], (Integer) o[1], (String) o[2], (String) o[3])).collect(Collectors.toList());
    }

    public List<KompetenzBeurteilungsDTO> findKompetenzen(Set<Integer> idBeurteilungen) {
        if (idBeurteilungen.isEmpty()) return new Vector<>();
        // One row per competence link, so a Beurteilung without competences contributes nothing.
        return em.createQuery("select new at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO(kb.beurteilung.id, k.id, k.kompetenz, kb.level) " +
                        "from KompetenzBeurteilung kb join kb.kompetenz k where kb.beurteilung.id in :ids", KompetenzBeurteilungsDTO.class)
                .setParameter("ids", idBeurteilungen).getResultList();
    }

    /** löscht die Beurteilungen der Klassenbeurteilung, in die der Test seine Ergebnisse einträgt */
    public ObjAndMsg delBeurteilungenTestversuch(int idTest) {
        // Without an activity for the test, or without a class assessment on it, nothing is
        // deleted and an empty message is returned as success.
        KlassenBeurteilung kb = em.createQuery("select a.klassenBeurteilung from Activity a where a.test.id = :idTest", KlassenBeurteilung.class)
                .setParameter("idTest", idTest).getResultStream().findFirst().orElse(null);
        if (kb == null) return new ObjAndMsg("");
        // Only one level is climbed, so results are deleted under the parent class assessment when
        // the linked one is a child.
        if (kb.getParent() != null) kb = kb.getParent();
        // The rows are read before the transaction starts, and only top-level Beurteilungen are
        // selected.
        List<Beurteilung> l = em.createQuery("select b from Beurteilung b where b.parent is null and b.klassenBeurteilung = :kb", Beurteilung.class)
                .setParameter("kb", kb).getResultList();
        try {
            utx.begin();
            // Instances not in the current persistence context are merged first, because
            // EntityManager.remove accepts only managed entities.
            l.forEach(b -> em.remove(em.contains(b) ? b : em.merge(b)));
            utx.commit();
            // An empty message means success. On failure the message carries the cause.
            return new ObjAndMsg("");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            return new ObjAndMsg("Beurteilungen konnten nicht gelöscht werden: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------ Klassenbeurteilungen

    public Optional<KlassenBeurteilung> findKlassenBeurteilung(int id) {
        return Optional.ofNullable(em.find(KlassenBeurteilung.class, id));
    }

    public Optional<KlassenBeurteilung> findParentKlassenbeurteilung(int id) {
        // Empty both for an unknown id and for a top-level class assessment.
        return em.createQuery("select kb.parent from KlassenBeurteilung kb where kb.id = :id and kb.parent is not null", KlassenBeurteilung.class)
                .setParameter("id", id).getResultStream().findFirst();
    }

    private static KlassenBeurteilungDTO flat(KlassenBeurteilung kb) {
        // The children filled in by toDto are cleared, so each level is loaded on its own by
        // findSubKlassenBeurteilungDto, just as with Beurteilungen.
        KlassenBeurteilungDTO dto = kb.toDto();
        dto.getSubKlassenbeurteilungen().clear();
        if (kb.getParent() != null) dto.setIdParent(kb.getParent().getId());
        return dto;
    }

    public List<KlassenBeurteilungDTO> findKlassenBeurteilungDto(int idLk) {
        // Only top-level class assessments of one Lehrerklasse are returned. Their ids feed
        // findSubKlassenBeurteilungDto.
        return em.createQuery("select kb from KlassenBeurteilung kb where kb.parent is null and kb.lehrerKlasse.id = :idLk", KlassenBeurteilung.class)
                .setParameter("idLk", idLk).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    public List<KlassenBeurteilungDTO> findGlobalKlassenBeurteilungDto(int idLk) {
        // Same as the method above, but across all Lehrerklassen returned by GLOBAL_LK.
        return em.createQuery("select kb from KlassenBeurteilung kb where kb.parent is null and kb.lehrerKlasse.id in " + GLOBAL_LK, KlassenBeurteilung.class)
                .setParameter("idLk", idLk).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    public List<KlassenBeurteilungDTO> findSubKlassenBeurteilungDto(Set<Integer> idParents) {
        // An empty set returns an empty list without querying.
        if (idParents.isEmpty()) return new Vector<>();
        return em.createQuery("select kb from KlassenBeurteilung kb where kb.parent.id in :ids order by kb.id", KlassenBeurteilung.class)
                .setParameter("ids", idParents).getResultStream().map(BeurteilungsRepository::flat).collect(Collectors.toList());
    }

    // ------------------------------------------------------------ Aktivitäten und Tests

    public Optional<Activity> findActivityById(Integer id) {
        // A null id gives an empty Optional instead of calling em.find.
        return id == null ? Optional.empty() : Optional.ofNullable(em.find(Activity.class, id));
    }

    /** Pfade der Ordner der Klasse */
    public List<String> findActivitiesInKlasse(int idLk) {
        // Only activities whose type description is exactly "Folder", returned in path order.
        return em.createQuery("select a.path from Activity a where a.idLk = :idLk and a.activityType.description = :folder order by a.path", String.class)
                .setParameter("idLk", idLk).setParameter("folder", "Folder").getResultList();
    }

    /**
     * Builds the JPQL from two fragments. lk completes the Lehrerklasse condition ("= :idLk" or
     * "in" plus GLOBAL_LK), and datum is "", WS or SS. :datum is bound only when d is non-null, so
     * a date filter must always come with a date. Example: findTestsFullPathSommerSemester(4, d)
     * runs a.idLk = 4 and t.testDatum >= d.
     */
    private List<PairIntString> testPfade(String lk, String datum, int idLk, Date d) {
        javax.persistence.TypedQuery<PairIntString> q = em.createQuery("select new at.letto.data.dto.PairIntString(t.id, a.path) " +
                "from Activity a join a.test t where a.idLk " + lk + datum, PairIntString.class).setParameter("idLk", idLk);
        if (d != null) q.setParameter("datum", d);
        return q.getResultList();
    }

    /**
     * Tests dated before the cut-off and tests with no date both count as winter semester.
     */
    private static final String WS = " and (t.testDatum is null or t.testDatum < :datum)";
    /**
     * Tests on or after the cut-off. An undated test compares as unknown and never matches here.
     */
    private static final String SS = " and t.testDatum >= :datum";

    public List<PairIntString> findTestsWithFullPath(int idLk) {
        // No date fragment, so leaving :datum unbound is correct here.
        return testPfade("= :idLk", "", idLk, null);
    }

    public List<PairIntString> findTestsFullPathWinterSemester(int idLk, Date semester) {
        // A null semester date falls back to all tests of the Lehrerklasse.
        return semester == null ? findTestsWithFullPath(idLk) : testPfade("= :idLk", WS, idLk, semester);
    }

    public List<PairIntString> findTestsFullPathSommerSemester(int idLk, Date semester) {
        return semester == null ? findTestsWithFullPath(idLk) : testPfade("= :idLk", SS, idLk, semester);
    }

    public List<PairIntString> findTestsGlobalWithFullPath(int idLk) {
        return testPfade("in " + GLOBAL_LK, "", idLk, null);
    }

    public List<PairIntString> findTestsGlobalFullPathWinterSemester(int idLk, Date semester) {
        // A null semester date falls back to all tests of the sibling Lehrerklassen.
        return semester == null ? findTestsGlobalWithFullPath(idLk) : testPfade("in " + GLOBAL_LK, WS, idLk, semester);
    }

    public List<PairIntString> findTestsGlobalFullPathSommerSemester(int idLk, Date semester) {
        return semester == null ? findTestsGlobalWithFullPath(idLk) : testPfade("in " + GLOBAL_LK, SS, idLk, semester);
    }

    /** Tests nach Datum geordnet */
    public List<TestDTO> findTests(Set<Integer> idTests) {
        if (idTests.isEmpty()) return new Vector<>();
        // Inner joins to test and mode drop activities without them. The left joins keep tests
        // that have no grouping or assessment type, giving null for glob.name and g.id.
        return em.createQuery("select new at.letto.data.dto.beurteilung.TestDTO(t.id, a.id, a.idLk, t.gewichtung, t.punkte, a.name, a.path, " +
                        "mo.name, glob.name, t.testDatum, g.id) from Activity a join a.test t join t.mode mo left join t.gruppierung g " +
                        "left join t.beurteilungsart b left join b.beurteilungsart glob where t.id in :ids order by t.testDatum", TestDTO.class)
                .setParameter("ids", idTests).getResultList();
    }

    /**
     * Punkte der Fragen der ersten Testgruppe je Test und Fragengruppe: bei einer Fragengruppe die
     * Punkte einer Frage und die Anzahl der gezogenen Fragen, sonst die Summe.
     */
    public List<TestPunkteDTO> loadTestPoints(Set<Integer> idTests) {
        if (idTests.isEmpty()) return new Vector<>();
        // Grouped by test and question group. Questions outside any group fall into one row with a
        // null fg.id, where the sum is the value that matters. Example: a group of 5 questions
        // worth 2 points each with anzahl 3 gives max 2, anzahl 3 and sum 10, so the group is
        // worth 2 × 3 = 6.
        return em.createQuery("select new at.letto.data.dto.beurteilung.TestPunkteDTO(t.id, fg.id, max(f.points), fg.anzahl, sum(f.points)) " +
                        "from Test t join t.testGruppe g join g.testFragen f left join f.gruppeVonFragen fg " +
                        "where t.id in :ids and g.id = (select min(g2.id) from TestGruppe g2 where g2.test = t) " +
                        "group by t.id, fg.id, fg.anzahl", TestPunkteDTO.class)
                .setParameter("ids", idTests).getResultList();
    }

    /** die für den Katalog ausgewählten Versuche der Tests */
    public List<TestversuchDTO> findTestVersuche(Set<Integer> idTests) {
        if (idTests.isEmpty()) return new Vector<>();
        // Attempts not flagged usedForKatalog are left out. Achieved and possible points are
        // passed on as stored.
        return em.createQuery("select new at.letto.data.dto.beurteilung.TestversuchDTO(v.id, v.user.id, v.test.id, v.punkteIst, v.punkteSoll, v.finished) " +
                        "from TestVersuch v where v.test.id in :ids and v.usedForKatalog = true", TestversuchDTO.class)
                .setParameter("ids", idTests).getResultList();
    }
}
