/*
 * Database operations for tests and test attempts, partly through a TestsRepository built on the
 * same EntityManager and UserTransaction and partly through direct queries inside explicit
 * transactions. Creating attempts runs through the shared testsService in
 * ConfigApplication.services: insertNotwendigeSchuelerVersuche feeds each student found by the
 * repository into startTestUser, which loads the test content, creates an attempt in the first
 * group and saves it. markTestVersuch and rescoreVersucheAndDelAnswers wrap their entity work in
 * begin and commit and roll back on failure; rescoring rethrows the error, marking swallows it.
 * Submission paths are built from the activity's class, school year and subject.
 */
package at.letto.testquestion.service;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.SelectEmptyTestsDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.repositories.JpaParam;
import at.letto.testquestion.repository.TestsRepository;
import at.letto.tools.Cmd;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.TestVersuch;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.application.ConfigApplication;

/** Datenbankzugriffe rund um Tests und Testversuche */
public class TestsServiceDatabase {
    private final EntityManager em;
    private final UserTransaction utx;
    private final TestsRepository testsRepository;

    public TestsServiceDatabase(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
        // The repository shares em and utx with this service, so both work on the same persistence
        // context.
        testsRepository = new TestsRepository(em, utx);
    }

    /** speichert die Gewichtung des Tests, liefert den Test bei Erfolg */
    public Optional<TestDTO> changeGewichtungTest(TestDTO t) {
        // The passed DTO is returned unchanged and not reread, and only when execUpdate reports
        // isOk.
        ObjAndMsg ret = testsRepository.execUpdate("update Test t set t.gewichtung = :gewicht where t.id = :id",
                new JpaParam("gewicht", t.getGewicht()), new JpaParam("id", t.getIdTest()));
        return ret.isOk() ? Optional.of(t) : Optional.empty();
    }

    public List<SelectEmptyTestsDTO> selectTestsForCreateVersuche(int idLk, Date date, List<Integer> modes) {
        // The arguments are passed through with date moved before idLk, in the repository's order.
        return testsRepository.findTestsForCreateVersuch(date, idLk, modes);
    }

    public List<SelectEmptyTestsDTO> findOpenVersuche(int idLk, Date date, List<Integer> modes) {
        return testsRepository.findOpenVersuche(date, idLk, modes);
    }

    public List<Integer> findTestVersucheInTimePeriod(Date start, Date stop, int idLk) {
        return testsRepository.findTestVersucheInTimePeriod(start, stop, idLk);
    }

    /** Verzeichnis der Abgaben einer Aktivität relativ zu pathProjektAbgaben: Schuljahr/Klasse/Gegenstand/Ordnerpfad, "" wenn es nicht ermittelbar ist */
    public String getFilePath(int idActivity) {
        // Any failure along the chain, such as an unknown id or a missing class, school year or
        // subject, is caught and yields "".
        try {
            Activity a = em.find(Activity.class, idActivity);
            LehrerKlasse lk = a.getLehrerKlasse();
            Klasse k = lk.getKlasse();
            // Slashes in the school year name become '-', so the name stays one directory level,
            // e.g. "a/b" becomes "a-b".
            return Cmd.renamePath(k.getSchuljahr().getName().replaceAll("\\/", "-") + "/" + k.getName() + "/"
                    + lk.getGegenstand().getName() + "/" + a.getNamePath(false));
        } catch (Exception e) {
            return "";
        }
    }

    /** Protokolldatei der Testvorbereitung im Abgabeverzeichnis der Aktivität */
    public String getTestPrepareFile(int idActivity) {
        String base = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
        // The slash is added only when missing; when getFilePath yields "", the result has "//"
        // before the file name.
        if (!base.endsWith("/")) base += "/";
        return base + getFilePath(idActivity) + "/testvorbereitung.txt";
    }

    /** legt für alle Schüler der Klassen, die noch keinen Versuch haben, einen Versuch an */
    public void insertNotwendigeSchuelerVersuche(Set<Integer> idTests) {
        // Each student found goes through startTestUser one after another, each with its own load,
        // create and save call.
        testsRepository.findStudentsForCreateVersuch(idTests).forEach(this::startTestUser);
    }

    /** legt für den Schüler einen Versuch in der ersten Testgruppe des Tests an */
    public void startTestUser(CreateEmptyTestVersuchDTO s) {
        TestInhaltDto test = ConfigApplication.services.testsService.loadTestInhalt(s.getIdTest());
        // A missing test or one without groups is skipped without notice, since the attempt needs
        // the id of the first group.
        if (test == null || test.getTestGruppen().isEmpty()) return;
        TestVersuchDto v = ConfigApplication.services.testsService.createTestVersuch(test, s.getIdUser(), test.getTestGruppen().get(0).getId(), false);
        ConfigApplication.services.testsService.saveTestVersuch(v);
    }

    /** Datensatz (name=wert je Zeile) der Frage für den Selektor */
    public String loadDatasetString(int idQuestion, int selektor) {
        // As in QuestionRepository, the id is passed to em.find as long.
        Question q = em.find(Question.class, (long) idQuestion);
        if (q == null) return "";
        // The dataset for the selector is loaded on q before getTestDataset reads it; an unknown
        // question id yields an empty string.
        q.loadDataset(selektor, "");
        return q.getTestDataset();
    }

    /** markiert den Versuch des Schülers, der im Katalog verwendet wird */
    public void markTestVersuch(int idTest, int idUser, boolean calcSum) {
        try {
            utx.begin();
            // setMaxResults(1) limits marking to the first matching attempt; with no attempt the
            // transaction commits without changes.
            em.createQuery("select v from TestVersuch v where v.test.id = :idTest and v.user.id = :idUser", TestVersuch.class)
                    .setParameter("idTest", idTest).setParameter("idUser", idUser).setMaxResults(1)
                    .getResultStream().findFirst().ifPresent(v -> v.markTestVersuch(em, calcSum));
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
        }
    }

    /** berechnet die Punkte der Versuche aus den Antworten und löscht danach die Antworten */
    public void rescoreVersucheAndDelAnswers(List<Integer> idVersuche) {
        // An empty list returns at once, so no transaction or delete runs; the list must not be
        // null.
        if (idVersuche.isEmpty()) return;
        try {
            utx.begin();
            em.createQuery("select v from TestVersuch v where v.id in :ids", TestVersuch.class).setParameter("ids", idVersuche)
                    .getResultList().forEach(TestVersuch::calcPoints);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            // The error is rethrown after rollback, so the deletes below run only after the points
            // were committed.
            throw new RuntimeException("Punkte der Testversuche konnten nicht berechnet werden: " + e.getMessage(), e);
        }
        // Sub-question rows go first, then the TestAntwort rows; each delete is its own execUpdate
        // after the commit.
        testsRepository.execUpdate("delete from TestAnswerSubQuestion s where s.parent.testDetail.testVersuch.id in :ids", new JpaParam("ids", idVersuche));
        testsRepository.execUpdate("delete from TestAntwort a where a.testDetail.testVersuch.id in :ids", new JpaParam("ids", idVersuche));
    }

    public void saveTestVersuchStartPos(int idVersuch, String pos) {
        // An unknown id updates no row, and the result of execUpdate is not checked.
        testsRepository.execUpdate("update TestVersuch v set v.indexStartQuestion = :pos where v.id = :id",
                new JpaParam("pos", pos), new JpaParam("id", idVersuch));
    }

    public void updateTestVersuchProtokoll(int idVersuch, String protokoll) {
        testsRepository.execUpdate("update TestVersuch v set v.focusLostProtokoll = :p where v.id = :id",
                new JpaParam("p", protokoll), new JpaParam("id", idVersuch));
    }
}
