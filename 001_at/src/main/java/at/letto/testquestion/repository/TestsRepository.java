/*
 * Queries around tests: a test with its activity and mode, its groups and areas, the questions in
 * those groups, and the attempts (TestVersuch) students make. It also finds students and tests for
 * which attempts are still missing or open. Most methods project rows into DTOs through JPQL
 * constructor expressions, while findTestFragen runs native SQL and maps Object[] rows by
 * position. Single-row finders return Optional, mostly through getResultStream().findFirst(). Two
 * reads evict the whole second-level cache first, and no method here writes.
 */
package at.letto.testquestion.repository;

import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.SelectEmptyTestsDTO;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.repositories.Repository;

import daten.database.Activity;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class TestsRepository extends Repository {
    public TestsRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * Liefert die IDs aller Testversuche, die eine TestAntwort mit einem Timestamp in dem Bereich haben und deren TestAktivity zu der LK gehört
     */
    public List<Integer> findTestVersucheInTimePeriod(Date searchStart, Date searchEnd, int idLk) {
        // Both bounds are exclusive, so an answer stamped exactly at start or end is not included.
        // distinct reduces the many answers of one attempt to a single id. The LK is matched
        // through the activity of the attempt's test.
        final String sql = "select distinct v.id " +
                "from TestAntwort ta join ta.testDetail td join td.testVersuch v join v.test t join t.activity a " +
                "where ta.timestamp > :start and ta.timestamp < :stop and a.idLk = :idLk";
        return em.createQuery(sql, Integer.class)
                .setParameter("start", searchStart)
                .setParameter("stop", searchEnd)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Date date, int idLk) {
        // Activity and LehrerKlasse are cross joined and tied by lk.id = a.idLk, pairing each
        // student of the class of LK idLk with each test of its activities. Only tests dated
        // before the given date whose mode has testversuchAnlegen set are kept. The NOT IN
        // subquery drops students who already have an attempt for that test, so a test with 3
        // students, 1 of whom has an attempt, yields 2 pairs.
        final String sql = "select distinct new at.letto.data.dto.tests.CreateEmptyTestVersuchDTO(t.id, u.id) " +
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode m join sk.user u" +
                " where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and m.testversuchAnlegen=true and u.id " +
                "NOT IN ( " +
                "  select v.user.id from TestVersuch v where v.test = t and v.user = u " +
                ")" ;
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class)
                .setParameter("date", date)
                .setParameter("idLk", idLk)
                .getResultList();
    }
    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Set<Integer> idTests) {
        // An empty set returns at once, so no empty IN list is sent.
        if (idTests.size() == 0) return new Vector<>();

        // Unlike the date overload, this one has no filter on date, LK or the mode's
        // testversuchAnlegen flag. Every LK of the activity contributes its students, and the join
        // on t.mode only requires the test to have a mode.
        final String sql = "select distinct new at.letto.data.dto.tests.CreateEmptyTestVersuchDTO(t.id, u.id) " +
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode m join sk.user u" +
                " where t.id in :idTests and lk.id = a.idLk and u.id " +
                "NOT IN ( " +
                "  select v.user.id from TestVersuch v where v.test = t and v.user = u " +
                ")" ;
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class)
                .setParameter("idTests", idTests)
                .getResultList();
    }

    public List<SelectEmptyTestsDTO> findTestsForCreateVersuch(Date date, int idLk, List<Integer> beurteilungsart) {
        if (beurteilungsart.size() == 0) return new Vector<>();                                   // beurteilungsart wird hier zu TestMode !!!

        // Groups by activity and test and counts the student rows still lacking an attempt, with
        // the flag fixed to false. Example: a class of 25 in which 3 students already have an
        // attempt gives a count of 22 for that test. Tests where every student has an attempt drop
        // out, and the mode id must be in the given list.
        final String sql = "select distinct new at.letto.data.dto.tests.SelectEmptyTestsDTO(t.id, a.name, count(sk), false, t.mode.name) " +
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode ba join sk.user u" +
                " where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and ba.id in :beurteilungsart and u.id " +
                "NOT IN ( " +
                "  select v.user.id from TestVersuch v where v.test = t and v.user = u " +
                ")group by a, t" ;
        return em.createQuery(sql, SelectEmptyTestsDTO.class)
                .setParameter("date", date)
                .setParameter("idLk", idLk)
                .setParameter("beurteilungsart", beurteilungsart)
                .getResultList();
    }
    public List<SelectEmptyTestsDTO> findOpenVersuche(Date date, int idLk, List<Integer> beurteilungsart) {
        if (beurteilungsart.size() == 0) return new Vector<>();                                   // beurteilungsart wird hier zu TestMode !!!

        // Joining the class's students multiplies each attempt by the number of students, so
        // count(distinct v) is used. For example, 20 students and 2 unfinished attempts give 40
        // joined rows but a count of 2. Tests without unfinished attempts drop out, as do classes
        // with no student rows.
        final String sql = "select distinct new at.letto.data.dto.tests.SelectEmptyTestsDTO(t.id, a.name, count(distinct v), false, t.mode.name) " +
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode ba join t.testVersuche v" +
                " where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and ba.id in :beurteilungsart and v.finished = false group by a, t" ;
        return em.createQuery(sql, SelectEmptyTestsDTO.class)
                .setParameter("date", date)
                .setParameter("idLk", idLk)
                .setParameter("beurteilungsart", beurteilungsart)
                .getResultList();
    }

    public Optional<Test> findTestById(int id) {
        // getSingleResult throws when no test matches, and that or any other failure becomes an
        // empty Optional.
        try {
            final String sql = "select b from Test b where b.id = :id";
            return Optional.of(em.createQuery(sql, Test.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception any) {
            return Optional.empty();
        }
    }

    public Optional<TestGruppe> findTestGruppeById(int id) {
        final String sql = "select g from TestGruppe g where g.id = :id";
        return em.createQuery(sql, TestGruppe.class)
                .setParameter("id", id)
                .getResultStream()
                .findFirst();
    }

    public Optional<TestEigenschaftsDto> findTestEigenschaftenById(int id) {
        // Only the activity is an inner join. Mode, klassenBeurteilung and beurteilung are left
        // joins, so a test lacking them is still returned, with nulls in those fields.
        final String sql =
                "select new at.letto.data.dto.tests.TestEigenschaftsDto(" +
                        "t.id, t.start, t.stop, t.testStart, t.testStop, t.begrenzung, t.dauer, t.fragenMischen, t.antwortMischen, t.fixReihenfolge," +
                        "t.pdfForStudent, t.onRamp, t.abzugBeiMehrfachantwort, " +
                        "t.testResults, m.erlaubteVersuche, a.name, a.visible, t.gewichtung, m.anonym, " +
                        "m.name, m.gesundheitsCheck, a.idLk, kb.id, b.id, t.password, t.dontLeave, t.focuslostOnSizeChange, '', " +
                            "a.id, t.feedback, t.beschreibung, t.testDatum " +
                ")" +
                "from Test t join t.activity a left join t.mode m left join a.klassenBeurteilung kb left join a.beurteilung b " +
                "where t.id = :id";
        // Clears the entire second-level cache of the factory, for all entity types, so the
        // projection reads current values from the database. This also affects every other user of
        // that factory.
        em.getEntityManagerFactory().getCache().evictAll();
        return em.createQuery(sql, TestEigenschaftsDto.class)
                .setParameter("id",id)
                .getResultStream()
                .findFirst();
    }
    public Optional<String> findLicenseForTest(int idLk) {
        // The text is the GlobalConfig named lizenz of the school reached from the teacher-class
        // through class and department. LIKE with no wildcard behaves as an equality test, and
        // findFirst picks one row if several match.
        final String sql =
                "select x.text from GlobalConfig x " +
                        "join x.schule s join s.abteilungs a join a.klasses k join k.lehrerKlasses lk " +
                        "where x.name like 'lizenz' and lk.id = :idLk";
        return em.createQuery(sql, String.class)
                .setParameter("idLk",idLk)
                .getResultStream()
                .findFirst();

    }
    /**
     * Same projection as findTestEigenschaftenById but keyed by activity id, and without clearing
     * the cache first.
     */
    public Optional<TestEigenschaftsDto> findTestEigenschaftenByActivityId(int idActivity) {
        final String sql =
                "select new at.letto.data.dto.tests.TestEigenschaftsDto(" +
                        "t.id, t.start, t.stop, t.testStart, t.testStop, t.begrenzung, t.dauer, t.fragenMischen, t.antwortMischen, t.fixReihenfolge," +
                        "t.pdfForStudent, t.onRamp, t.abzugBeiMehrfachantwort, " +
                        "t.testResults, m.erlaubteVersuche, a.name, a.visible, t.gewichtung, m.anonym, " +
                        "m.name, m.gesundheitsCheck, a.idLk, kb.id, b.id, t.password, t.dontLeave, t.focuslostOnSizeChange, '', a.id, t.feedback, t.beschreibung, t.testDatum" +
                        ")" +
                        "from Test t join t.activity a left join t.mode m left join a.klassenBeurteilung kb left join a.beurteilung b " +
                        "where a.id = :id";
        return em.createQuery(sql, TestEigenschaftsDto.class)
                .setParameter("id",idActivity)
                .getResultStream()
                .findFirst();
    }

    public Optional<TestVersuch> findTestVersuchById(int id) {
        final String sql = "select v from TestVersuch v where v.id = :id";
        return em.createQuery(sql, TestVersuch.class)
                .setParameter("id", id)
                .getResultStream().findFirst();
    }

    public List<TestVersuch> findTestVersucheById(List<Integer> idVersuche) {
        final String sql = "select v from TestVersuch v where v.id in :idVersuche";
        return em.createQuery(sql, TestVersuch.class)
                .setParameter("idVersuche", idVersuche)
                .getResultList();
    }
    public List<TestVersuchDto> findTestVersucheByTestId(int idTest) {
        // Lists every attempt of one test, finished or not. an.id is null when an attempt has no
        // parentAnonym, because that is a left join.
        final String sql =
                "select new at.letto.data.dto.tests.TestVersuchDto(" +
                    "v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, v.focusLost, " +
                    "v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                    "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID " +
                ") from TestVersuch v left join v.parentAnonym an where v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class)
                .setParameter("idTest", idTest).getResultList();
    }

    public List<TestVersuchDto> findOpenTestVersucheByTestId(int idTest) {
        // Same projection, restricted to attempts whose finished flag is false.
        final String sql =
                "select new at.letto.data.dto.tests.TestVersuchDto(" +
                        "v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, v.focusLost, " +
                        "v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                        "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID " +
                        ") from TestVersuch v left join v.parentAnonym an where v.finished = false and v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class)
                .setParameter("idTest", idTest).getResultList();
    }
    /**
     * One user may have several attempts in a test, so a list is returned.
     */
    public List<TestVersuchDto> findTestVersucheByUserId(int idUser, int idTest) {
        final String sql =
                "select new at.letto.data.dto.tests.TestVersuchDto(" +
                         "v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, v.focusLost, " +
                         "v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                        "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID " +
                 ") from TestVersuch v left join v.parentAnonym an where v.user.id = :idUser and v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class)
                .setParameter("idUser", idUser)
                .setParameter("idTest", idTest)
                .getResultList();
    }

    public Optional<TestVersuchDto> findTestVersuchDto(int idTestversuch) {
        // Evicts the whole second-level cache before reading, as findTestEigenschaftenById does,
        // so the projected values come from the database rather than from cached entities.
        em.getEntityManagerFactory().getCache().evictAll();
        final String sql =
                "select new at.letto.data.dto.tests.TestVersuchDto(" +
                    "v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, v.focusLost, " +
                    "v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                    "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID " +
                ") from TestVersuch v left join v.parentAnonym an where v.id = :idTestversuch";
        return em.createQuery(sql, TestVersuchDto.class)
                .setParameter("idTestversuch", idTestversuch)
                .getResultStream()
                .findFirst();
    }

    /**
     * Returns the groups attached directly to the test, as opposed to findTestBereiche.
     */
    public List<TestGruppeDto> findTestGruppen(int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestGruppeDto(" +
                                "g.id, g.test.id, g.gruppenName" +
                           ") from TestGruppe g where g.test.id = :idTest";
        return em.createQuery(sql, TestGruppeDto.class)
                .setParameter("idTest", idTest)
                .getResultList();
    }
    public List<TestBereichDto> findTestBereiche(int idTest) {
        // Areas are the groups whose parent group belongs to the test. A group that has no parent
        // does not match.
        final String sql = "select new at.letto.data.dto.tests.TestBereichDto(" +
            "g.id, g.parent.id, g.gruppenName, g.prozentBereich, g.prozentForPositiv" +
            ") from TestGruppe g where g.parent.test.id = :idTest";
        return em.createQuery(sql, TestBereichDto.class)
                .setParameter("idTest", idTest)
                .getResultList();
    }
    public List<TestFrageDto> findTestFragen(Set<Integer> idGruppen) {
        if (idGruppen.size() == 0) return new Vector<>();                                       // NOTE: Leere Set nicht in die Query geben
        // Set.toString gives e.g. [3, 7], and stripping the brackets leaves 3, 7, which is spliced
        // into the IN list. The elements are Integers, so only digits, commas and spaces enter the
        // SQL.
        final String ids = idGruppen.toString().replace("[","").replace("]", "");
        // Native SQL uses table and column names, not entity names, and rows come back in
        // testFragen_ORDER order. Category and question group are left joins, so questions without
        // them still appear with null in those columns.
        final String sql =
            "select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, c.id as idCategory, f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name " +
            "from testFrage f join question q on q.id = f.idQuestion " +
                "left join category c on c.id = q.idCategory " +
                "left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID " +
            "where f.idTestGruppe in (" + ids +") " +
            "order by f.testFragen_ORDER";

        List<TestFrageDto> ret = new Vector<>();
        em.createNativeQuery(sql).getResultStream().forEach(tf -> {
            Object[] line = (Object[]) tf;
            // Columns are read by position in select order, and a null becomes 0 or the empty
            // string. The question id arrives as a long and passes through Math.toIntExact, which
            // throws ArithmeticException beyond the int range. The other casts unbox and throw
            // ClassCastException if the driver returns another type. The last constructor argument
            // is null.
            TestFrageDto f = new TestFrageDto(
                    line[0] != null ? (int) line[0] : 0,
                    line[1] != null ? Math.toIntExact((long) line[1]) : 0,
                    line[2] != null ? (int) line[2] : 0,
                    line[3] != null ? (int) line[3] : 0,
                    line[4] != null ? (double) line[4] : 0,
                    line[5] != null ? (int) line[5] : 0,
                    line[6] != null ? (int) line[6] : 0,
                    line[7] != null ? (String) line[7] : "",
                    null
            );
            ret.add(f);
        });
        return ret;
    }

    public Optional<TestFrage> findTestFrageEntity(int id) {
        final String sql =
                "select f from TestFrage f " +
                        "where f.id =:id";
        return em.createQuery(sql, TestFrage.class)
                .setParameter("id",id)
                .getResultStream()
                .findFirst();
    }

    public List<Integer> getAnzahlFragenInGruppen(int idTestVersuch) {
        // Returns one anzahl per question group used by the questions in the attempt's group,
        // because group by gr.id folds a group's questions into one row. Example: two questions in
        // group A with anzahl 1 and three in group B with anzahl 2 give [1, 2], in no fixed order.
        final String sql = "select gr.anzahl from TestVersuch v join v.gruppe g " +
                           "join g.testFragen f join f.gruppeVonFragen gr where v.id = :idTestVersuch " +
                            " group by gr.id ";
        return em.createQuery(sql, Integer.class)
                .setParameter("idTestVersuch", idTestVersuch)
                .getResultList();
    }

    public long getAnzahlFragenOhneGruppen(int idTestVersuch) {
        // The left join combined with gr.id is null counts the questions in the attempt's group
        // that belong to no question group, the counterpart of getAnzahlFragenInGruppen. count
        // makes getSingleResult return 0 rather than throw.
        final String sql =
                "select count(f) from TestVersuch v join v.gruppe g " +
                "    join g.testFragen f left join f.gruppeVonFragen gr " +
                "    where gr.id is null and v.id = :idTestVersuch ";
        return em.createQuery(sql, Long.class)
                .setParameter("idTestVersuch", idTestVersuch)
                .getSingleResult();
    }

    public long checkTestDetailInTest(int idTestDetail) {
        // td.id is unique, so the count is 0 or 1. It is 1 only if the detail exists and the inner
        // joins link its question to a test group.
        final String sql =
                "select count(td) from TestDetail td " +
                "join td.frage f " +
                "join f.testGruppe g " +
                "where td.id =:idTestDetail";
        return em.createQuery(sql, Long.class)
                .setParameter("idTestDetail", idTestDetail)
                .getSingleResult();
    }

    public Optional<Activity> findActivity(int idActivity) {
        final String sql = "select a from Activity a where a.id = :id";
        return em.createQuery(sql, Activity.class)
                .setParameter("id", idActivity)
                .getResultStream().findFirst();
    }

    /**
     * Returns an empty Optional for an unknown test id or a test that has no activity.
     */
    public Optional<Activity> findActivityByTestId(int idTest) {
        final String sql = "select a from Activity a join a.test t where t.id = :id";
        return em.createQuery(sql, Activity.class)
                .setParameter("id", idTest)
                .getResultStream().findFirst();
    }
    public List<TestVersuchDto> findTestVersucheDto(int idTest) {
        // Same rows as findTestVersucheByTestId, with the test reached through a join instead of
        // v.test.id.
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto(" +
                 "v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, v.focusLost, " +
                 "v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime,an.id, v.reihenfolge," +
                 " v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) " +
                "from TestVersuch v left join v.parentAnonym an  join v.test t where t.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class)
                .setParameter("idTest", idTest)
                .getResultList();
    }
    public List<TestVersuch> findTestVersucheEntities(int idTest) {
        // Returns the managed attempt entities of one test. The left join on parentAnonym neither
        // filters nor is selected.
        final String sql = "select v from TestVersuch v left join v.parentAnonym an join v.test t where t.id = :idTest";
        return em.createQuery(sql, TestVersuch.class)
                .setParameter("idTest", idTest)
                .getResultList();
    }

}
