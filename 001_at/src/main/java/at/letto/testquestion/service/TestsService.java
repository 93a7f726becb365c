/*
 * Manages test attempts: it loads a test's content (groups, areas, question groupings and
 * properties) into a static cache, creates and saves attempts, and adapts stored attempts when the
 * test's questions change. It also restores the per-area question order and rescores attempts into
 * points, a fraction and a grade, which it writes into the linked assessments. Finally it builds
 * the teacher's result tables, with one column per question or grouping slot. A typical path is
 * loadTestInhalt, then loadTestVersuch (loadDetailsInTestVersuch, then adaptTo), then
 * rescoreTestVersuch, then saveTestVersuch. The order string, one bracketed index list per area
 * joined by ";", is written by getReihenfolge and read back by sortTestBereich and
 * loadTestResults, so those methods must agree on its format.
 */
package at.letto.testquestion.service;

import at.letto.LeTToLogger;
import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.NoteAndSymbol;
import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.repositories.JpaParam;
import at.letto.testquestion.CacheTest;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.EditResultsDto;
import at.letto.testquestion.dto.testresult.FrageResultDto;
import at.letto.testquestion.dto.testresult.HeaderResultsDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.testquestion.repository.TestDetailRepository;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.Score;

import daten.database.Question;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;
import daten.tools.VectorTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;

import testEjb.InfoObject;


/**
 * Service methods reach repositories and sibling services through the static ConfigApplication
 * registry. The only state held here is the static test cache and the static German collator, and
 * every instance shares both.
 */
public class TestsService {

    /**
     * Cache of assembled test content, keyed by test id. It is shared by all instances and created
     * by the first constructor call. loadTestInhalt reads it, while clearTestCache and closeTest
     * evict entries, so content edits become visible only after eviction.
     */
    private static CacheTest<TestInhaltDto> testCache;


    /**
     * The entity manager and transaction parameters are not stored. The constructor only makes
     * sure the shared cache exists before any loadTestInhalt call.
     */
    public TestsService(EntityManager em, UserTransaction utx) {
        if (testCache == null) testCache = new CacheTest<>(500);
    }

    /**
     * Returns true only when the database service reports a changed weighting. In that case the
     * weighting is also copied into the given assessment overview, and its sums are recalculated
     * when recalc is set. An AtomicBoolean carries the result out of the lambda, because a plain
     * local could not be assigned there.
     */
    public boolean changeGewichtungTest( TestDTO testDTO, AlleBeurteilungenDTO alleBeurteilungen, boolean recalc) {
        AtomicBoolean erg = new AtomicBoolean(false);
        ConfigApplication.services.testsServiceDatabase.changeGewichtungTest(testDTO).ifPresent(t -> {
            alleBeurteilungen.setTestGewichtung(t);
            if (recalc) alleBeurteilungen.recalcSum();
            erg.set(true);
        });
        return erg.get();
    }

    /**
     * Counts questions answered outside groupings plus the per-grouping counts from the
     * repository. For example, 3 loose questions plus groupings of 2 and 4 gives 9.
     */
    public int getAnzahlFragenInTestversuch(int idTestversuch) {
        int s1 = (int) ConfigApplication.repos.testsRepository.getAnzahlFragenOhneGruppen(idTestversuch);
        int x = ConfigApplication.repos.testsRepository.getAnzahlFragenInGruppen(idTestversuch).stream().collect(Collectors.summingInt(Integer::intValue));
        return s1 + x;
    }

    public boolean checkTestDetailInTest(int idTestDetail) {
        // True when at least one reference to the test detail exists, as counted by the
        // repository.
        return ConfigApplication.repos.testsRepository.checkTestDetailInTest(idTestDetail)>0;
    }

    /**
     * Loads the test properties and attaches a license key when one is stored under the recorded
     * idLk. When no idLk is set, it is derived first from the class assessment and then from the
     * single assessment. If both ids are set, the value from the assessment wins, because it is
     * written last.
     */
    public Optional<TestEigenschaftsDto> loadTestEigenschaften(int idTest) {
        Optional<TestEigenschaftsDto> t = ConfigApplication.repos.testsRepository.findTestEigenschaftenById(idTest);
        t.ifPresent(te -> {
            ConfigApplication.repos.testsRepository.findLicenseForTest(te.getIdLk()).ifPresent(l -> te.setLicenseKey(new LicenseKey(l)));
            if (te.getIdLk() <= 0) {
                if (te.getIdKlassenbeurteilung() > 0) {
                    int idLk = ConfigApplication.services.beurteilungService.findIdLk(te.getIdKlassenbeurteilung());
                    te.setIdLk(idLk);
                }
                if (te.getIdBeurteilung() > 0) {
                    int idLk = ConfigApplication.services.beurteilungService.findIdLkForBeurt(te.getIdBeurteilung());
                    te.setIdLk(idLk);
                }
            }
        });
        return t;
    }

    public Optional<TestEigenschaftsDto> loadTestEigenschaftenByActivity(int idActivity) {
        return ConfigApplication.repos.testsRepository.findTestEigenschaftenByActivityId(idActivity);
    }

    /**
     * Turns an attempt's points into a grade. The fraction is scaled to a percentage before the
     * assessment type is asked for the note, so 18 of 24 points gives 75. A missing attempt,
     * missing points, or a target of -1 returns an empty note and symbol. The value -1 is what
     * createTestVersuch stores for blocked attempts.
     */
    public NoteAndSymbol getTestNote(TestVersuchDto v, TestEigenschaftsDto test, BeurteilungsconfigDTO schema) {
        NoteAndSymbol erg = new NoteAndSymbol("","");
        if (v == null) return erg;
        if (v.getPunkteIst() == null || v.getPunkteSoll() == null || v.getPunkteSoll() == -1) return erg;
        // A non-positive point target cannot give a percentage, so a fixed marker is returned for
        // both the note and the symbol.
        if (v.getPunkteSoll() <= 0) return new NoteAndSymbol("-- X --", "-- X --");
        double proz;
        try {
            proz = v.getPunkteIst() / v.getPunkteSoll() * 100;
        } catch (Exception e) {
            proz = 0;
        }
        try {
            // The grading type is looked up by the test's mode. If the course schema lacks that
            // mode, the schema that defines the mode is loaded instead. Any failure in this
            // lookup, such as a null schema, becomes the fixed "no assessments defined" text.
            BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getMode());
            if (ba == null) { // Ersatz-Schema für Tests, deren Beurteilungsart im Schema fehlt
                BeurteilungsconfigDTO schDef = ConfigApplication.services.beurteilungConfigServiceDatabase.findSchemaForBeurteilungsart(test.getMode());
                ba = schDef.getBeurteilungsartHash().get(test.getMode());
            }
            erg = ba.getNoteAndSymbol(proz);
        } catch (Exception e) {
            erg = new NoteAndSymbol("Keine Beurteilungen für diesen Test definiert!", "Keine Beurteilungen für diesen Test definiert!");
        }
        return erg;
    }

    /**
     * Decides whether the student may submit another answer to this detail. A missing attempt,
     * detail or test, or a finished attempt, blocks answering. An allowed count of 0 means
     * unlimited answers. A detail without answers, or whose last answer is unscored or NotScored,
     * stays open regardless of the count. Otherwise answers must stay below the limit: with 3
     * allowed, 2 stored answers still permit one more and 3 stored answers do not.
     */
    public boolean isAnswerPossible(TestDetailDto td, TestVersuchDto v, TestEigenschaftsDto t) {
        if (v == null) return false;
        if (v.isFinished()) return false;
        if (td==null) return false;
        if (t == null) return false;
        int erlaubteVersuche = t.getErlaubteVersuche();
        if (erlaubteVersuche == 0) return true;
        long anz = ConfigApplication.repos.tdRepository.countTestAntworten(td.getId());
        if (anz == 0) return true;
        TestAntwortDto a = ConfigApplication.services.tdService.findLastTestAntwort(td.getId()).orElse(null);
        if (a != null) {
            if (a.getBewertung() == null) return true;
            if (a.getBewertung() == Score.NotScored) return true;
        }
        if (anz < erlaubteVersuche) return true;
        return false;
    }

    /**
     * Returns a random integer in [min, max], both ends included. For min 0 and max 2,
     * Math.random()*3 truncates to 0, 1 or 2.
     */
    private int getRandom(int min, int max) {
        return min + (int)(Math.random() * (max-min+1));
    }

    /**
     * alle Testversuche für diesen Test
     */
    public List<TestVersuchDto> findTestVersucheByTestId(int idTest) {
        return ConfigApplication.repos.testsRepository.findTestVersucheByTestId(idTest);
    }


    /**
     * Testversuch mit dem spätesten Startdatum (letzter Versuch)
     */
    public TestVersuchDto findLastTestVersuch(int idUser, int idTest) {
        // Sorts the user's attempts by start date in ascending order, and the reduce keeps the
        // last element, which is the newest attempt. If comparing throws, for example on a missing
        // date, that pair is treated as o1 before o2. An empty list gives null.
        return findTestVersucheByUserId(idUser, idTest).stream()
                .sorted(new Comparator<TestVersuchDto>() {
                    @Override
                    public int compare(TestVersuchDto o1, TestVersuchDto o2) {
                        try {
                            return o1.getStartDatum().compareTo(o2.getStartDatum());
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                })
                .reduce((v1, v2) ->v2).orElse(null);
    }

    /**
     * alle Testversuche für einen User dieses Tests
     */
    public List<TestVersuchDto> findTestVersucheByUserId(int idUser, int idTest) {
        List<TestVersuchDto> vers = ConfigApplication.repos.testsRepository.findTestVersucheByUserId(idUser, idTest);
        return vers;
    }

    /**
     * Testversuch mit ID und allen Details
     *
     * Bei checkFocus wird ermittelt, ob der Test gesperrt werden soll, da der Schüler während
     * der Testbearbeitung den Tab verlassen hat.
     */
    public TestVersuchDto loadTestVersuch(int idTestversuch, TestInhaltDto test, boolean checkFocus) {
        // Steps run in a fixed order: load the attempt, attach its details, then adaptTo, which
        // may replace v with a version reloaded from the database after questions were added or
        // removed. Then comes the focus check, and finally the display grade. Returns null when
        // the id is unknown.
        TestVersuchDto v = ConfigApplication.repos.testsRepository.findTestVersuchDto(idTestversuch).orElse(null);
        if (v == null) return null;
        v = loadDetailsInTestVersuch(v, test);
        v = adaptTo(v, test);

        // Sperre bei VerlassenTab notwendig?
        if (checkFocus && !v.isFinished()) {
            if (test.getTestEigenschaften().isDontLeave()) {
                if (!v.isFocusLostCleared()) {
                    v.setFinished(true);
                    String protokoll = v.getFocusLostProtokoll();
                    if (protokoll == null) protokoll = "";
                    //C: Der Test wurde auf Grund längerer Abwesenheit geschlossen.
                    protokoll += "C:" + Datum.simpleTimeFormat.format(new Date()) + "\n";
                    v.setFocusLostProtokoll(protokoll);
                    v.setFocusLost(true);
                }
            }
        }
        try {
            // Prozent und Note nur zur Anzeige berechnen, hier wird nichts gespeichert
            if (v.isFinished()) {
                // Prozent holds a fraction, not a percentage: 18 of 24 points stores 0.75.
                // getTestNote does its own scaling to 75. Missing points throw and are swallowed,
                // which leaves the percentage and note unset.
                if (v.getPunkteSoll() <= 0) {
                    v.setProzent(0.0);
                } else {
                    v.setProzent(v.getPunkteIst()/v.getPunkteSoll());
                }
                // Beurteilungsschema laden
                BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
                v.setNoteAndSymbol(getTestNote(v, test.getTestEigenschaften(), schema));
            }
        } catch (Exception ignore) {}
        return v;
    }
    /**
     * Testversuch mit ID und allen Details
     */
    private TestVersuchDto reloadTestVersuch(int idTestversuch, TestInhaltDto test) {
        TestVersuchDto v = ConfigApplication.repos.testsRepository.findTestVersuchDto(idTestversuch).orElse(null);
        if (v == null) return null;
        return loadDetailsInTestVersuch(v, test);
    }

    /**
     * Testversuch
     * nur der Testversuch wird geladen, ohne den Inhalt des Testes
     */
    public TestVersuchDto loadTestVersuchSimple(int idTestversuch) {
        return ConfigApplication.repos.testsRepository.findTestVersuchDto(idTestversuch).orElse(null);
    }

    /**
     * liefert alle Versuche eines Testes ohne Details,
     * aber mit NotenSymbol und erreichten Prozent
     */
    public List<TestVersuchDto> loadTestVersucheSimple(int idTest) {
        // Builds a grade overview for all attempts of a test. The collator is set to secondary
        // strength so that names differing only in case sort together while accents still count.
        // The fraction and note are computed as in loadTestVersuch. A failing attempt keeps
        // whatever was set before its exception.
        TestInhaltDto test = loadTestInhalt(idTest);
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
        collator.setStrength(Collator.SECONDARY);
        List<TestVersuchDto> versuche = ConfigApplication.repos.testsRepository.findTestVersucheDto(idTest).stream()
                                .sorted(Comparator.comparing(TestVersuchDto::getFullname, collator)).collect(Collectors.toList());
        versuche.forEach(v -> {
            try {
                if (v.getPunkteSoll() <= 0) {
                    v.setProzent(0.0);
                } else {
                    v.setProzent(v.getPunkteIst()/v.getPunkteSoll());
                }
                v.setNoteAndSymbol(getTestNote(v, test.getTestEigenschaften(), schema));
            } catch (Exception ignore) {}
        });
        return versuche;
    }



    /**
     * Lädt die TestDetails des Testversuches aus der Datenbank und fügt sie in den Testversuch ein
     */
    public TestVersuchDto loadDetailsInTestVersuch(TestVersuchDto v, TestInhaltDto test) {
        // Parses each detail's stored JSON answer, and a detail whose JSON fails to parse keeps no
        // answer object. Open attempts pass sort=true and keep their stored order. Finished
        // attempts pass false, so for shuffled tests their unshuffled order is rebuilt.
        List<TestDetailDto> details = ConfigApplication.repos.tdRepository.findTestDetailsByTestVersuchsId(v.getId());
        details.forEach(td -> {
            try {
                td.setTestAntwort(JSON.jsonToObj(td.getTestAntwortJson(), TestAntwortDto.class));
            } catch (Exception ignore) {}
        });
        return loadDetailsInTestVersuch(v, test, details, !v.isFinished());
    }


    /**
     * @param v          Testversuch
     * @param test       Testinhalt
     * @param details    TestDetails zu diesem Versuch schon geladen
     * @param sort       false: bei gemischten Fragen wird die ungemischte Reihenfolge verwendet
     * @return TestversuchDto
     */
    public TestVersuchDto loadDetailsInTestVersuch(TestVersuchDto v, TestInhaltDto test, List<TestDetailDto> details, boolean sort) {
        // With null details the attempt is returned unchanged. Otherwise the attempt's test group
        // is chosen, falling back to the first group of the test. One result area is built per
        // area of that group, holding the details whose test question belongs to any grouping of
        // that area. Details outside every area are not attached. The attempt is changed in place
        // and returned.
        if (details == null) return v;
        TestGruppeDto gr = test.getTestGruppen().stream().filter(g -> g.getId() == v.getIdTestGruppe()).findFirst()
                                .orElse(test.getTestGruppen().get(0));

        if (gr == null) throw new RuntimeException("Testgruppe konnte nicht gefunden werden!");

        Map<Integer, TestDetailDto> tdMap = details.stream().collect(Collectors.toMap(TestDetailDto::getIdTestFrage, td -> td, (td1, td2) -> td1));

        List<TestBereichDetailsDto> bereiche = gr.getBereiche().stream().map(b1 -> {
            TestBereichDetailsDto ber = new TestBereichDetailsDto(b1.getName(), b1.getProzentBereich(), b1.getProzentForPositiv());
            // Collects the ids of all test questions in this area across its groupings. The filter
            // on the next line keeps details in their repository order, and the stored index lists
            // refer to exactly that order.
            List<Integer> idsTestfragenInBereich = b1.getGruppierungen().stream().map(gr1 -> gr1.getTestFragen()).flatMap(List::stream).map(tf -> tf.getId()).collect(Collectors.toList());
            ber.setTestDetails(details.stream().filter(td -> idsTestfragenInBereich.contains(td.getIdTestFrage())).collect(Collectors.toList()));
            return ber;
        }).collect(Collectors.toList());
        try {
            // Achtung, die gespeicherte Reihenfolge der Fragen ist nur pro Bereich, nicht über alle Bereiche !!!!
            int i = 0;
            String reihenfolge = v.getReihenfolge();
            // When shuffling is on and sort is false, the stored shuffled order is ignored. An
            // unshuffled order is computed from posInGruppe for the details actually present.
            if (test.getTestEigenschaften().isFragenMischen() && !sort) {
                // Achtung, die gespeicherte Reihenfolge der Fragen ist nur pro Bereich, nicht über alle Bereiche !
                List<Integer> idsFragen = bereiche.stream().map(b -> b.getTestDetails()).flatMap(List::stream)
                        .map(td -> td.getIdTestFrage())
                        .collect(Collectors.toList());
                reihenfolge = getReihenfolge(gr, test, idsFragen, false);
            }
            // Each ";"-separated part belongs to the area at the same position. With "[2, 0,
            // 1];[1, 0]" the first area is reordered by indices 2, 0, 1 and the second by 1, 0.
            // Extra parts beyond the number of areas are ignored, and any exception here, such as
            // a null order string, keeps the repository order.
            for (String r : reihenfolge.split(";")) {
                if (bereiche.size() > i) {
                    TestBereichDetailsDto b = bereiche.get(i++);
                    sortTestBereich(b, r);
                }
            }
        } catch (Exception ignore) {}
        v.setBereiche(bereiche);
        return v;
    }

    /**
     * Reorders one area's details by an index list such as "[2, 0, 1]": the brackets are stripped,
     * each entry is trimmed and parsed. Details [A, B, C] become [C, A, B], numbered 1, 2 and 3
     * for the student. An empty string, or a list whose length differs from the detail count,
     * leaves the area unchanged. A bad number or index prints the stack trace and keeps the old
     * list, although numbers set before the failure remain.
     */
    public void sortTestBereich(TestBereichDetailsDto b, String reihenfolge) {
        if (Cmd.isEmpty(reihenfolge)) return;
        try {
            List<Integer> index = Arrays.stream(reihenfolge.replaceAll("\\[", "").replaceAll("\\]", "").split(",")).map(i -> Integer.parseInt(i.trim())).collect(Collectors.toList());
            if (b.getTestDetails().size() != index.size()) return;
            List<TestDetailDto> sortedDetails = new Vector<>();
            for (int i=0; i<index.size(); i++) {
                TestDetailDto d =  b.getTestDetails().get(index.get(i));
                d.setBpNrSchueler(i+1);
                sortedDetails.add(d);
            }
            b.setTestDetails(sortedDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Liefert die Daten aus dem Test in einem Cache.
     * Wenn es den Test schon im Cache gibt, wird dieser Inhalt geliefert, ansonsten wird
     * der Testinhalt neu aus der Datenbank geladen
     */
    public TestInhaltDto loadTestInhalt(int idTest) {
        // Ids of zero or below return null without touching the cache.
        if (idTest <= 0) {
            return null;
        } else {
            return testCache.load(idTest);
        }
    }

    /**
     * Must be called after test content changes in the database, otherwise loadTestInhalt keeps
     * returning the old cached structure.
     */
    public void clearTestCache(int idTest) {
        testCache.remove(idTest);
    }

    /**
     * Liefert die Daten aus dem Test aus der Datenbank
     */
    public TestInhaltDto loadTestInhaltFromDatabase(int idTest) {
        // Assembles the content tree. Each group receives its areas from the repository. A group
        // without areas gets one empty area whose id equals the group id, so its questions have an
        // area to land in. Test questions are then fetched for all area ids and bundled into
        // groupings per area. The properties are loaded last. If they are missing, an error
        // message is raised and null is returned, so loadTestInhalt can yield null.
        List<TestGruppeDto> gruppen = ConfigApplication.repos.testsRepository.findTestGruppen(idTest);
        List<TestBereichDto> bereiche = ConfigApplication.repos.testsRepository.findTestBereiche(idTest);

        Map<Integer, List<TestBereichDto>> bereichsHash = bereiche.stream().collect(Collectors.groupingBy(b -> b.getIdGruppe()));
        gruppen.forEach(g -> {
            if (bereichsHash.containsKey(g.getId())) {
                g.getBereiche().addAll(bereichsHash.get(g.getId()));
            } else {
                // The synthetic area is also appended to the flat list so that it appears in the
                // id map below and can receive groupings. This requires the list returned by the
                // repository to be modifiable.
                TestBereichDto b = new TestBereichDto();
                b.setId(g.getId());
                g.getBereiche().add(b);
                bereiche.add(b);
            }
        });
        // Indexes areas by id. If two areas share an id, for example a synthetic area numbered
        // like an existing area, the first one is kept.
        Map<Integer, TestBereichDto> bereichsMap = bereiche.stream().collect(Collectors.toMap(b -> b.getId(), b -> b, (b1, b2) -> b1));
        Map<Integer, List<TestFrageDto>> gr = ConfigApplication.repos.testsRepository.findTestFragen(bereichsMap.keySet()).stream().collect(Collectors.groupingBy(tf -> tf.getGruppierung()));

        List<TestFrageDto> testfragen =  ConfigApplication.repos.testsRepository.findTestFragen(bereichsMap.keySet());
        int i = 0;
        // posInGruppe is the question's index in the repository result. getReihenfolge later sorts
        // by it to rebuild the unshuffled order.
        for (TestFrageDto f : testfragen) f.setPosInGruppe(i++);
        // Questions are split by their getIdTestGruppe value, and then by grouping number within
        // that. Each bundle becomes one FragenGruppierung whose count and points come from its
        // first question. The grouping is attached to the area whose id equals that
        // getIdTestGruppe value. Bundles matching no area id are dropped.
        testfragen.stream().collect(Collectors.groupingBy(tf -> tf.getIdTestGruppe()))
                .values().forEach(g -> g.stream().collect(Collectors.groupingBy(TestFrageDto::getGruppierung))
                        .values().stream()
                        .map(b -> b.stream().findFirst().map(tf -> {
                                            FragenGruppierung gruppe = new FragenGruppierung();
                                            gruppe.setIdGruppe(tf.getIdTestGruppe());
                                            gruppe.setIdGruppierung(tf.getGruppierung());
                                            gruppe.setAnz(tf.getAnzahlInGruppe());
                                            // Points are stored only for counted groupings. A
                                            // grouping with count 0 gets 0, while one with count 2
                                            // takes its first question's points, for example 3.
                                            gruppe.setPoints(tf.getAnzahlInGruppe()>0?tf.getPoints():0);
                                            gruppe.setTestFragen(b);
                                            return gruppe;
                                        }).orElse(null)
                        )
                        .filter(x -> x != null)
                        .forEach(x -> {
                            if (bereichsMap.containsKey(x.getIdGruppe())) {
                                bereichsMap.get(x.getIdGruppe()).getGruppierungen().add(x);
                            }
                        })
                );

        TestEigenschaftsDto eigenschaften = loadTestEigenschaften(idTest).orElse(null);
        if (eigenschaften == null) {
            Msg.err("Test konnte nicht gefunden werden!", "id: "+idTest);
            return null;
        }
        eigenschaften.setPathToDocuments(ConfigApplication.services.testsServiceDatabase.getFilePath(eigenschaften.getIdAcitiviy()));
        return new TestInhaltDto(idTest, gruppen, eigenschaften);
    }

    /**
     * legt einen Testversuch an und passt ihn an den Testinhalt an
     */
    public TestVersuchDto createTestVersuch(TestInhaltDto test, int idUser, int idGruppe, boolean forceBlocked) {
        TestVersuchDto v = new TestVersuchDto();
        v.setIdUser(idUser);
        v.setIdTest(test.getIdTest());
        v.setIdTestGruppe(idGruppe);
        v.setStartDatum(new Date());
        v.setFinished(false);
        if (forceBlocked) {
            v.setPunkteSoll(-1.0);
            v.setPunkteIst(-1.0);
            v.setFinished(true);
        }
        return adaptTo(v, test);
    }

    /**
     * Copies an attempt DTO onto an entity: the stored entity when the id is positive and found,
     * otherwise a new one. The test must exist. User id 0 maps to no user, which is how anonymised
     * attempts are stored. A test group id that is not found falls back to the test's first group.
     * Details are not copied, so callers that change questions work on the entity's own detail
     * list.
     */
    private TestVersuch mapToEntity(TestVersuchDto testVersuchDto) {
        TestVersuch v;
        if (testVersuchDto.getId() > 0) {
            v = ConfigApplication.repos.testsRepository.findTestVersuchById(testVersuchDto.getId()).orElse(new TestVersuch());
        } else {
            v = new TestVersuch();
        }
        Test t = ConfigApplication.repos.testsRepository.findTestById(testVersuchDto.getIdTest()).orElse(null);
        if (t==null) throw new RuntimeException("Zugehörender Test wurde in DB nicht gefunden!");
        v.setTest(t);
        if (testVersuchDto.getIdUser() != 0) {
            User u = ConfigApplication.repos.userRepository.findById(testVersuchDto.getIdUser()).orElse(null);
            if (u==null) throw new RuntimeException("Zugehörender Benutzer wurde in DB nicht gefunden!");
            v.setUser(u);
        } else {
            v.setUser(null);
        }
        TestGruppe tg = ConfigApplication.repos.testsRepository.findTestGruppeById(testVersuchDto.getIdTestGruppe()).orElse(t.getTestGruppe().get(0));
        if (tg==null) throw new RuntimeException("Zugehörende Testgruppe wurde in DB nicht gefunden!");
        v.setGruppe(tg);
        v.setFinished(testVersuchDto.isFinished());
        v.setPunkteIst(testVersuchDto.getPunkteIst());
        v.setPunkteSoll(testVersuchDto.getPunkteSoll());
        v.setStartdatum(testVersuchDto.getStartDatum());
        v.setStopdatum(testVersuchDto.getStopDatum());
        v.setFocusLost(testVersuchDto.isFocusLost());
        v.setFocusLostCleared(testVersuchDto.isFocusLostCleared());
        v.setFocusLostProtokoll(testVersuchDto.getFocusLostProtokoll());
        v.setIndexStartQuestion(testVersuchDto.getIndexStartQuestion());
        v.setOpenTestTime(testVersuchDto.getOpenTestTime());
        v.setReihenfolge(testVersuchDto.getReihenfolge());
        return v;
    }

    public ObjAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto testVersuchDto) {
        return saveTestVersuch(testVersuchDto, false);
    }
    /**
     * Saves through mapToEntity and marks the user's attempt for the test in the database service,
     * passing the anonym flag. On success the same DTO object that was passed in is returned. An
     * id assigned to the entity during saving is not copied back into it. On failure only the
     * repository's message is returned.
     */
    public ObjAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto testVersuchDto, boolean anonym) {
        TestVersuch v = mapToEntity(testVersuchDto);
        ObjAndMsg<TestVersuch> ret = ConfigApplication.repos.testsRepository.saveEntity(v);
        if (ret.isOk()) {
            ConfigApplication.services.testsServiceDatabase.markTestVersuch(testVersuchDto.getIdTest(), testVersuchDto.getIdUser(), anonym);
            return new ObjAndMsg<>(testVersuchDto);
        }
        return new ObjAndMsg<>(ret.msg.getMeldung());
    }

    public String getReihenfolge(TestGruppeDto g, TestInhaltDto t, List<Integer> idsFragen) {
        // Uses the test's own shuffle setting.
        return getReihenfolge(g, t, idsFragen, t.getTestEigenschaften().isFragenMischen());
    }

    /**
     * Builds the order string with one bracketed index list per area, joined by ";". When
     * shuffling, the area's slot count (grouping count, or all of its questions when the count is
     * 0) is randomly permuted. Otherwise the area's questions are sorted by posInGruppe, and each
     * question present in idsFragen yields its index within this area's slice of idsFragen.
     * Example: slice [7, 5, 9] with posInGruppe order 5, 7, 9 gives "[1, 0, 2]".
     */
    public String getReihenfolge(TestGruppeDto g, TestInhaltDto t, List<Integer> idsFragen, boolean fragenMischen) {
        return g.getBereiche().stream()
                .map(b -> {
                      int anz = b.getGruppierungen().stream().map(gr -> (gr.getAnz()==0?gr.getTestFragen().size():gr.getAnz())).mapToInt(Integer::intValue).sum();
                      if (fragenMischen) {
                          return getReihenfolge(anz, fragenMischen);
                      } else {
                          List<TestFrageDto> sortedTestFragen = b.getGruppierungen().stream().map(gr -> gr.getTestFragen()).flatMap(List::stream)
                                  .sorted((f1, f2) -> f1.getPosInGruppe() - f2.getPosInGruppe())
                                  .collect(Collectors.toList());
                          List<Integer> idsFragenInBereich = idsFragen.stream().filter(id -> sortedTestFragen.stream().anyMatch(f-> f.getId() == id)).collect(Collectors.toList());

                          List<Integer> reihenfolge = new Vector<>();
                          for (TestFrageDto tf : sortedTestFragen) {
                              if (idsFragenInBereich.contains(tf.getId())) reihenfolge.add(idsFragenInBereich.indexOf(tf.getId()));
                          }
                          return reihenfolge.toString();
                      }
                })
                .collect(Collectors.joining(";"));
    }

    /**
     * Returns the indices 0..n-1 in List.toString form, either shuffled or in sequence. For n = 3
     * this is "[0, 1, 2]", or a permutation such as "[2, 0, 1]". Each pass draws a random
     * remaining index and moves it to the result. n = 0 gives "[]". sortTestBereich depends on
     * exactly this bracket and comma format.
     */
    public static String getReihenfolge(int n, boolean mischen) {
        int anz = 0;
        Vector<Integer> zahlen = new Vector<>();
        for (int i = 0; i < n; i++) {
            zahlen.add(i);
        }
        Vector<Integer> zufall = new Vector<>();
        if (mischen) {
            while ((anz = zahlen.size()) > 0) {
                int a = (int) (Math.random() * anz);
                zufall.add(zahlen.get(a));
                zahlen.remove(a);
            }
        } else {
            zufall = zahlen;
        }
        return zufall.toString();
    }


    /**
     * Kontrolliert, ob sich am Test zwischenzeitlich etwas geändert hat (Fragen-Austausch, Zuordnungen, ...)
     * und aktualisiert den Testversuch dementsprechend.
     */
    public TestVersuchDto adaptTo(TestVersuchDto v, TestInhaltDto t) {
        // Returns the given attempt unchanged when adaptToDatabase reports nothing to change
        // (null). Otherwise it returns a fresh copy reloaded from the database with details, and
        // in that copy the order rebuilt by the adaptation is applied.
        LeTToLogger.logTestsLogger("adaptTo START;t="+t.getIdTest()+";v="+v.getId()+";");
        TestVersuch vEnt = adaptToDatabase(v, t);
        if (vEnt == null) {
            LeTToLogger.logTestsLogger("adaptTo END;t="+t.getIdTest()+";v="+v.getId()+";");
            return v;
        }
        TestVersuchDto ret =  reloadTestVersuch(vEnt.getId(), t);
        LeTToLogger.logTestsLogger("adaptTo END;t="+t.getIdTest()+";v="+v.getId()+";");
        return ret;
    }

    /**
     * Liefert Testfragen, welche im Testversuch vorhanden sind, aber nicht mehr im TestInhalt auftauchen und deshalb zu löschen sind.
     */
    private List<Integer> findQuestonsToRemove(TestVersuchDto v, TestGruppeDto g) {
        // Collects the ids of the group's current test questions. Any detail of the attempt whose
        // question is missing from that set is reported, once per such detail.
        List<Integer> idsTestfragenInTest = g.getBereiche().stream()
                .map(b -> b.getGruppierungen())
                .flatMap(List::stream)
                .map(gr->gr.getTestFragen())
                .flatMap(List::stream)
                .map(tf -> tf.getId())
                .collect(Collectors.toList());
        return v.getBereiche().stream()
                .map(b -> b.getTestDetails())
                .flatMap(List::stream)
                .filter(td -> !idsTestfragenInTest.contains(td.getIdTestFrage()))
                .map(td -> td.getIdTestFrage())
                .collect(Collectors.toList());
    }

    /**
     * Liefert Testfragen, welche im TestInhalt neu dazugekommen sind. Diese oder einige dieser
     * Fragen müssen zum Testversuch hinzugefügt werden
     */
    private List<Integer> findQuestonsToAdd (TestVersuchDto v, TestGruppeDto g) {
        // The selection of new questions, including how many to draw from counted groupings, is
        // delegated entirely to AdaptHelper.
        AdaptHelper adaptHelper = new AdaptHelper(g);
        return adaptHelper.getQuestionsToAdd(v);
    }

    public TestVersuch adaptToDatabase(TestVersuchDto v, TestInhaltDto t) {
        return adaptToDatabase(v, t, true);
    }

    /**
     * Chooses the attempt's test group, falling back to the first group of the test. If the
     * attempt's area count differs from the group's, its areas are replaced by empty ones matching
     * the group. Returns null when no question needs removing or adding, which adaptTo reads as
     * "unchanged". Otherwise the entity is edited: removed questions lose their details, new
     * questions get details with a selector and dataset, and the order is recomputed.
     */
    public TestVersuch adaptToDatabase(TestVersuchDto v, TestInhaltDto t, boolean save) {
        // Testgruppe finden
        TestGruppeDto gruppe = t.getTestGruppen().stream()
                                .filter(g -> g.getId()==v.getIdTestGruppe())
                                .findFirst()
                                .orElse(t.getTestGruppen().stream().findFirst().orElse(null));
        if (gruppe == null) throw new RuntimeException("Testgruppe wurde nicht gefunden");

        // Bereiche anlegen
        if (v.getBereiche().size() != gruppe.getBereiche().size()) {
            v.setBereiche(gruppe.getBereiche().stream()
                    .map(b -> new TestBereichDetailsDto(b.getName(), b.getProzentBereich(), b.getProzentForPositiv()))
                    .collect(Collectors.toList()) );
        }

        List<Integer> del = findQuestonsToRemove(v, gruppe);
        List<Integer> add = findQuestonsToAdd(v, gruppe);

        if ((del.size() == 0) && (add.size() == 0)) return null;
        // Es ist notwendig, den Testversuch anzupassen
        TestVersuch vEnt = mapToEntity(v);
        // Nicht mehr vorhandene Testfragen löschen
        vEnt.getTestDetails().removeAll(vEnt.getTestDetails().stream()
                                            .filter(t_d -> del.contains(t_d.getFrage().getId()))
                                            .collect(Collectors.toList()));

       // Neue Fragen zuordnen
        StringBuilder errMsg = new StringBuilder();
        add.forEach(idTf -> {
            TestFrage f = ConfigApplication.repos.testsRepository.findTestFrageEntity(idTf).orElse(null);
            if (f == null) {
                errMsg.append("Testfrage-ID:" + idTf + " wurde nicht gefunden!\n");
            } else {
                TestDetail td = new TestDetail(f, vEnt);
                // Selektor: -1 bei zufälligem Datensatz, sonst ein zufällig gewählter fixer Datensatz
                int x = f.getQuestion().isRandomDataset() ? -1 : VectorTools.random(0, 40);
                Question q = f.getQuestion();
                td.setSelektor(x);
                q.setDsNr(-2);

                // The dataset is resolved now and stored as a string in the detail. The attempt
                // then keeps its values even if the question's data changes later.
                q.loadDataset(x, "");
                String dataset = q.getTestDataset();
                td.setDataset(dataset);
                vEnt.getTestDetails().add(td);
            }
        });
        // Reihenfolge ermitteln
        List<Integer> idsFragen = vEnt.getTestDetails().stream()
                .map(td -> td.getFrage().getId())
                .collect(Collectors.toList());
        // The order is recomputed for the whole attempt, not just the new questions. In a shuffled
        // test, adding one question therefore reshuffles every area.
        vEnt.setReihenfolge(getReihenfolge(gruppe, t, idsFragen));

        // With save=false the caller gets the edited but unsaved entity. A failed save throws with
        // the repository's message.
        if (!save) return vEnt;
        ObjAndMsg<TestVersuch> ret = ConfigApplication.repos.testsRepository.saveEntity(vEnt);
        if (ret.isOk()) {
            return ret.object;
        } else {
            throw new RuntimeException(ret.msg.getMeldung());
        }
    }


    /**
     * Testzeit geprüft
     * @return true: Test ist zum Zeitpunkt d verfügbar,
     * false: Zeitpunkt liegt außerhalb der Testzeit
     */
    public boolean isTestAvailable(TestEigenschaftsDto test, Date d) {
        // The comparisons are strict, so the exact start instant already counts as available. A
        // null start means the test is open from the beginning. The stop time applies only when
        // the stop flag is set and a stop date exists.
        if ((test.getTestStart() != null) && (d.before(test.getTestStart()))) return false;
        if ((test.isStop()) && (test.getTestStop() != null) && (d.after(test.getTestStop()))) return false;
        return true;
    }

    /**
     * Prüft, ob ein neuer Versuch möglich ist (erlaubte Versuche und Testzeit).
     * Ein offener Testversuch würde den neuen Versuch verhindern
     */
    public boolean isNewTestVersuchAvailable(TestInhaltDto test, List<TestVersuchDto> versuche) {
        // A missing test or a test without a mode allows no new attempt. With 2 allowed attempts
        // and 2 existing, the answer is false. An allowed count of 0 means unlimited. Any
        // unfinished attempt also blocks a new one, and only then is the time window checked
        // against the current time.
        if (test == null) return false;
        boolean openTest = false;
        if (test.getTestEigenschaften().getMode()==null) return false;
        if (versuche != null) {
            int vAnz = versuche.size();
            int erl = test.getTestEigenschaften().getErlaubteVersuche();
            if ((vAnz  > 0) && (vAnz >= erl) && (erl > 0)) {
                return false;
            }
            for (TestVersuchDto v : versuche) {
                if (!v.isFinished()) openTest = true;
            }
        }
        if (openTest) return false;
        return isTestAvailable(test.getTestEigenschaften(), new Date());
    }

    public TestInhaltDto closeTest(TestInhaltDto test) {
        // Sets the stop flag and a stop time of now, then saves the test. On success the cache
        // entry is evicted and the given DTO is updated, so the caller's copy matches the
        // database. A missing test or a failed save throws.
        Test t = ConfigApplication.repos.testsRepository.findTestById(test.getIdTest()).orElse(null);
        if (t == null) throw new RuntimeException("Test mit dieser ID existiert nicht in der DB");
        t.setStop(true);
        t.setTestStop(new Date());

        ObjAndMsg<Test> ret = ConfigApplication.repos.testsRepository.saveEntity(t);
        if (ret.isOk()) {
            testCache.remove(t.getId());
            test.getTestEigenschaften().setStop(true);
            test.getTestEigenschaften().setTestStop(t.getTestStop());
            return test;
        } else {
            throw new RuntimeException(ret.msg.getMeldung());
        }
    }

    public void insertEmptyVersuche(int idTest) {
        // Starts the test for every id the repository returns as needing an attempt for this test.
        Set<Integer> idTests = new HashSet<>(1);
        idTests.add(idTest);
        ConfigApplication.repos.testsRepository.findStudentsForCreateVersuch(idTests).forEach(i -> ConfigApplication.services.testsServiceDatabase.startTestUser(i));
    }

    public List<TestVersuchDto> findOpenTestVersucheByTestId(int idTest) {
        return ConfigApplication.repos.testsRepository.findOpenTestVersucheByTestId(idTest);
    }

    public String rescoreX(int idTestVersuch, int idTest, boolean closeVersuch, boolean rescoreTestFragen, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
        return "";
    }


    /**
     * Berechnet die Gesamtsumme der Punkte, welche ein Test maximal bringen würde.
     */
    public double calcTestSum(TestInhaltDto t, int idGruppe) {
        // Maximum points of one test group. A grouping with count 0 adds all of its questions'
        // points, while a counted grouping adds its first question's points times the count.
        // Example: questions worth 2 and 3, plus a grouping with count 2 at 4 points each, gives 5
        // + 8 = 13. An unknown group id gives 0.
        return t.getTestGruppen().stream().
                filter(g -> (g.getId()==idGruppe))
                .findFirst()
                .map(g ->
                        g.getBereiche().stream()
                                .map(gr -> gr.getGruppierungen())
                                .flatMap(List::stream)
                                .map(b -> (b.getAnz()==0)?b.getTestFragen().stream().mapToDouble(TestFrageDto::getPoints).sum():b.getTestFragen().stream().findFirst().map(tf1 -> tf1.getPoints()*b.getAnz()).orElse(0.0))
                                .mapToDouble(s -> s.doubleValue())
                                .sum())
                .orElse(0.0);
    }


    /**
     * Rescores the answer in reScore mode, unwraps the result with Msg.handleObjAndMsg, and stores
     * it. The detail's JSON and answer object are then updated, so later reads of td see the
     * rescored answer. Reassigning a here does not change the caller's variable.
     */
    private void storeAnswerToDatabase(TestAntwortDto a, TestDetailDto td, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        TestDetailServiceDatabase tdService = ConfigApplication.services.tdService;
        a = Msg.handleObjAndMsg(tdService.saveAnswer(AnswerMode.reScore, a, clearLehrerBeurteilung, t));
        tdService.saveStudentAnswerToDB(a);
        td.setTestAntwortJson(JSON.objToJson(a));
        td.setTestAntwort(a);
    }

    /**
     * Punkte-Summe des Testversuches neu berechnen, Prozent und Note setzen
     * und das Ergebnis in die (Klassen-)Beurteilung eintragen.
     * Bei closeVersuch wird der Versuch abgeschlossen und bei anonymen Tests anonymisiert.
     */
    public ObjAndMsg<TestVersuchDto> rescoreTestVersuch(int idTestVersuch, int idTest, boolean closeVersuch, boolean rescoreTestQuestions, boolean rescoreNotScored, boolean clearLehrerBeurteilung, LettoConfigDto config) {
        TestsService ts = ConfigApplication.services.testsService;
        TestDetailServiceDatabase tdService = ConfigApplication.services.tdService;

        TestInhaltDto test = ts.loadTestInhalt(idTest);
        TestVersuchDto v = ts.loadTestVersuch(idTestVersuch, test, false);

        if (v == null) return new ObjAndMsg<>(null, "Testversuch konnte nicht gefunden werden: v.id = "+idTestVersuch);
        if (v.isFinished() && v.getPunkteSoll() != null && v.getPunkteSoll() < 0) return new ObjAndMsg<>(v);

        TestEigenschaftsDto t = test.getTestEigenschaften();

        // AtomicReference holders let the forEach lambda accumulate the sums, because lambdas
        // cannot assign to locals.
        AtomicReference<Double> punkteIst = new AtomicReference<>((double) 0);
        AtomicReference<Double> punkteMax = new AtomicReference<>((double) 0);
        v.getBereiche().stream()
                .map(b -> b.getTestDetails())
                .flatMap(List::stream)
                .forEach(td -> {
                    TestAntwortDto a = tdService.loadAntwortForTestDetail(td, t.getId()); // gespeicherte Antwort des Schülers
                    // Rescoring rules: a missing answer is created from the question (an empty
                    // answer) only when rescoreNotScored or closeVersuch is set. A NotScored
                    // answer is rescored on rescoreTestQuestions or closeVersuch. An already
                    // scored answer is rescored only on rescoreTestQuestions.
                    if (a == null) {
                        if (rescoreNotScored || closeVersuch) {
                            QuestionInfo qInfo = TestDetailServiceDatabase.questionCache.load(td.getIdQuestion(), td.getSelektor(), td.getDataset(), config);
                            if (qInfo != null) a = InputQuestionService.neueTestAntwort(qInfo.getErgDto(), td.getId());
                            storeAnswerToDatabase(a, td, clearLehrerBeurteilung, t);
                        }
                    } else {
                        if (a.getBewertung() == Score.NotScored) {
                            if (rescoreTestQuestions || closeVersuch) {
                                storeAnswerToDatabase(a, td, clearLehrerBeurteilung, t);
                            }
                        } else {
                            if (rescoreTestQuestions) {
                                storeAnswerToDatabase(a, td, clearLehrerBeurteilung, t);
                            }
                        }
                    }
                    // Points are capped per question: with 2 points possible and an answer worth
                    // 3, only 2 are counted. A detail without an answer adds 0 to the achieved sum
                    // but its full value to the maximum.
                    double soll = td.getPoints();
                    double ist = (a != null) ? a.getPoints() : 0;

                    // Daten zum Anzeigen aktualisieren
                    punkteMax.updateAndGet(v1 -> new Double(v1 + soll));
                    if (ist > soll) a.setPoints(ist);
                    punkteIst.updateAndGet(v1 -> new Double(v1 + (ist > soll ? soll : ist)));
                });
        v.setPunkteIst(punkteIst.get());
        v.setPunkteSoll(punkteMax.get());
        if (closeVersuch) {
            v.setFinished(true);
            v.setStopDatum(new Date());
        }
        // Beurteilungsschema laden
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
        NoteAndSymbol note = null;
        try {
            if (v.getPunkteSoll() <= 0) {
                v.setProzent(0.0);
            } else {
                v.setProzent(v.getPunkteIst()/v.getPunkteSoll());
            }
            note = getTestNote(v, test.getTestEigenschaften(), schema);
            if (v.isFinished())v.setNoteAndSymbol(note);
        } catch (Exception e) {
            v.setProzent(0.0);
        }

        // The class assessment receives the computed symbol even for open attempts, or an empty
        // symbol when no note exists. The single assessment instead receives the attempt's own
        // symbol, which this method sets only for finished attempts.
        if (test.getTestEigenschaften().getIdKlassenbeurteilung() > 0) {
            ConfigApplication.services.beurteilungService.saveInKlassenBeurteilung(note!=null?note.getSymbol():"", v.getProzent(), v.getIdUser(), test.getTestEigenschaften().getIdKlassenbeurteilung(), schema);
        }
        if (test.getTestEigenschaften().getIdBeurteilung() > 0) {
            ConfigApplication.services.beurteilungService.saveInBeurteilung(v.getSymbol(), v.getProzent(), v.getIdUser(), test.getTestEigenschaften().getIdBeurteilung(), schema);
        }
        // Anonymisierung: dem Benutzer bleibt ein leerer abgeschlossener Versuch,
        // der bewertete Versuch wird vom Benutzer gelöst
        if (test.getTestEigenschaften().isAnonym() && closeVersuch) {
            TestVersuchDto vAnonym = new TestVersuchDto();
            vAnonym.setIdUser(v.getIdUser());
            vAnonym.setIdTest(test.getIdTest());
            vAnonym.setIdTestGruppe(v.getIdTestGruppe());
            vAnonym.setStartDatum(v.getStartDatum());
            vAnonym.setFinished(true);
            ObjAndMsg<TestVersuchDto> ret = saveTestVersuch(vAnonym);
            if (!ret.isOk()) return new ObjAndMsg<>("Anonymer Versuch konnte nicht gespeichert werden");
            v.setIdUser(0);
            v.setFinished(true);
            saveTestVersuch(v);
            if (!ret.isOk()) return new ObjAndMsg<>("Versuch konnte ncht anonymisiert werden"); else return ret;
        } else {
            ObjAndMsg<TestVersuchDto> ret = saveTestVersuch(v);

            // Gruppenname ergänzen
            if (schema.isGruppierung()) {
                Map<Integer, StudentGroupDto> mapGruppen = ConfigApplication.repos.beurteilungsRepository.findStudentGroups(test.getTestEigenschaften().getIdLk()).stream()
                        .collect(Collectors.toMap(g-> g.getIdUser(), g-> g, (g1, g2) -> g2));
                if (mapGruppen.containsKey(v.getIdUser())) {
                    v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
                }
            }
            if (!ret.isOk()) return ret;
            if (closeVersuch & !v.isFinished()) return new ObjAndMsg<>(null, "Testversuch konnte nicht korrekt abgeschlossen werden: v.id = "+v.getId());
            return new ObjAndMsg<>(v);
        }
    }

    /**
     * Unpacks the result configuration, rescores, and maps the saved attempt into a result-table
     * row. Failures pass on only the message.
     */
    public ObjAndMsg<VersuchResultDto> rescoreTestVersuchResult(ResultsConfigDto conf) {
        int idTestVersuch = conf.getIdTestVersuch();
        int idTest = conf.getIdTest();
        boolean closeVersuch = conf.isCloseVersuch();
        boolean rescoreTestQuestions = conf.isRescoreTestQuestions();
        boolean rescoreNotScored = conf.isRescoreNotScored();
        boolean clearLehrerBeurteilung = conf.isClearLehrerBeurteilung();
        ObjAndMsg<TestVersuchDto> ret = rescoreTestVersuch(idTestVersuch, idTest, closeVersuch, rescoreTestQuestions, rescoreNotScored, clearLehrerBeurteilung, conf.getConfig());
        if (ret.isOk()) {
            VersuchResultDto v = mapToResult(ret.object, loadTestInhalt(idTest), conf.isShowNoGroups());
            return new ObjAndMsg<>(v);
        } else {
            return new ObjAndMsg<>(ret.msg.getMeldung());
        }
    }

    /**
     * Überprüft, ob neu gecheckt werden kann
     */
    public boolean isCheckPossible(int idTest, TestVersuchDto v, InputQuestion inputQuestion) {
        if (isCheckPossibleForTest(idTest)) {
            if (inputQuestion==null) return true;
            QuestionType typ = inputQuestion.getAngabe().getQuestionType();
            if (typ == QuestionType.MoodleEssay) return false;
            TestEigenschaftsDto test = loadTestInhalt(idTest).getTestEigenschaften();
            if (isAnswerPossible(inputQuestion.getTestDetail(), v, test) && !test.isOnRamp()
                    && !test.isAbzugBeiMehrfachantwort() && Cmd.isEmpty(inputQuestion.getErgebnis().getAbzug())) return true;
        }
        return false;
    }

    /**
     * Prüft ob der Test überhaupt im Check-Modus ist
     */
    public boolean isCheckPossibleForTest(int idTest) {
        // A schema missing for the course returns false. When the mode is not in the schema, the
        // grading type is loaded by its identifier and put into the schema's map. This changes the
        // schema object that the cache handed out, so later lookups find the mode directly.
        TestEigenschaftsDto test = loadTestInhalt(idTest).getTestEigenschaften();
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(test.getIdLk());
        if (test == null) return true;
        if (schema == null) return false;
        String mode = test.getMode();
        BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
        if (ba == null) {
            // Beurteilungsart nicht im Schema: über den Bezeichner laden
            ba = ConfigApplication.services.beurteilungConfigServiceDatabase.loadBeurteilungsartByBezeichner(mode);
            if (ba == null) return false;
            schema.getBeurteilungsartHash().put(mode, ba);
        }
        return ba.getBeurteilungsart().isCheckPossible();
    }

    /**
     * Öffnet einen geschlossenen Versuch wieder
     */
    public ObjAndMsg<VersuchResultDto> reOpenTestVersuch(ResultsConfigDto conf) {
        // Reopens a finished attempt: it is marked unfinished, the focus lock is cleared, and an
        // "O:" line with the time is added to the protocol before saving. Afterwards, answers to
        // questions that may no longer be checked lose their score. Points become 0 and every
        // sub-answer becomes NotScored, so the student must answer them again.
        int idVersuch = conf.getIdTestVersuch();
        boolean showNoGroups = conf.isShowNoGroups();
        TestInhaltDto t = loadTestInhalt(conf.getIdTest());
        TestEigenschaftsDto test = t.getTestEigenschaften();
        TestVersuchDto v = loadTestVersuchSimple(idVersuch);
        v.setFinished(false);

        // Da Test nun wieder geöffnet wird, muss die Option "Mehrfaches fehlerloses Betreten des Tests"
        // auf true gesetzt werden, da sonst wieder durch den Fokus-Verlust der Test geblockt wird!
        v.setFocusLostCleared(true);
        v.setFocusLost(false);

        String protokoll = v.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        // O:Optionen für klebrigen Fokus aktualisiert (Klebriger Fokus aus, Mehrfacher Fokusverlust erlaubt)
        protokoll += "O:"+Datum.simpleTimeFormat.format(new Date())+"\n";
        v.setFocusLostProtokoll(protokoll);

        ObjAndMsg<TestVersuchDto> ret = saveTestVersuch(v);
        if (!ret.isOk()) { return new ObjAndMsg<>(ret.getMsg()); }
        v = ret.object;

        // The return value is ignored because loadDetailsInTestVersuch fills v's areas in place.
        // finalV exists because the lambda below needs an effectively final reference.
        loadDetailsInTestVersuch(v, t);
        TestDetailServiceDatabase tdService = ConfigApplication.services.tdService;
        TestVersuchDto finalV = v;
        // Antworten von Fragen, die nicht mehr gecheckt werden dürfen, werden auf unbewertet zurückgesetzt
        v.getBereiche().stream()
                .map(b -> b.getTestDetails())
                .flatMap(List::stream)
                .forEach(td -> {
                    if (td.getTestAntwort() != null) {
                        ObjAndMsg<InputQuestion> retQ = tdService.loadTestQuestion(td, t.getIdTest());
                        if (retQ.isOk()) {
                            InputQuestion q = retQ.object;
                            TestAntwortDto a = q.getInput();
                            if (!isCheckPossible(test.getId(), finalV, q)) {
                                a.setManuellScored(false);
                                a.setPoints(0.0);
                                a.setBewertung(Score.NotScored);
                                a.getSqAntworten().forEach(sq -> {
                                    sq.setScored(Score.NotScored);
                                    sq.setIst(0.0);
                                });
                                tdService.saveStudentAnswerToDB(a);
                            }
                            td.setTestAntwort(a);
                        }
                    }
                });

        return new ObjAndMsg<>(mapToResult(v, loadTestInhalt(v.getIdTest()), showNoGroups));
    }

    /**
     * Schließt einen TestVersuch
     */
    public ObjAndMsg<VersuchResultDto> sperrenTestVersuch(ResultsConfigDto conf) {
        // Manually closes an attempt: marked finished and focus-lost, focus-clearing turned off,
        // and an "S:" line added to the protocol. It is then saved and returned as a result row.
        // No rescoring happens here.
        int idVersuch = conf.getIdTestVersuch();
        boolean showNoGroups = conf.isShowNoGroups();
        TestVersuchDto v = loadTestVersuchSimple(idVersuch);
        v.setFinished(true);

        // Da Test nun manuell geschlossen wird, muss die Option "Mehrfaches fehlerloses Betreten des Tests"
        // auf false gesetzt werden, da sonst bei einem Öffnen nochmals der Versuch gesperrt wird....
        v.setFocusLostCleared(false);
        v.setFocusLost(true);

        String protokoll = v.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        // S:Der Test wurde manuell geschlossen
        protokoll += "S:"+Datum.simpleTimeFormat.format(new Date())+"\n";
        v.setFocusLostProtokoll(protokoll);

        ObjAndMsg<TestVersuchDto> ret = saveTestVersuch(v);
        if (!ret.isOk()) { return new ObjAndMsg<>(ret.getMsg()); }
        return new ObjAndMsg<>(mapToResult(ret.object, loadTestInhalt(v.getIdTest()), showNoGroups));
    }

    /**
     * Builds one result-table row. The row gets one empty slot per header column of the attempt's
     * group. Each detail goes to the column that findFragenPos reports for its question. If that
     * slot is taken, as with the several slots of a counted grouping, the next free slot to the
     * right is used. A detail with no free slot or no column is left out. An attempt whose group
     * has no header keeps an empty detail list.
     */
    private VersuchResultDto mapToResult(TestVersuchDto v, TestInhaltDto t, boolean showNoGroups) {
        VersuchResultDto vResult = new VersuchResultDto(
                v.getId(),
                v.getIdLk(),
                v.getIdUser(),
                v.getIdTestGruppe(),
                v.getFullname(),
                v.getSokratesId(),
                "",
                v.getSchuelergruppe(),
                v.isFinished(),
                v.getPunkteIst(),
                v.getPunkteSoll(),
                v.getProzent(),
                v.getNote(),
                Datum.formatDateTime(v.getStartDatum()),
                Datum.formatDateTime(v.getStopDatum()),
                v.isFocusLost(),
                v.isFocusLostCleared(),
                v.getFocusLostProtokoll(),
                v.getIndexStartQuestion(),
                v.getReihenfolge(),
                new Vector<>());


        List<TestGruppeResultsDto> gruppenListe = loadHeader(t, showNoGroups);
        Map<Integer, TestGruppeResultsDto> mapGroupById = gruppenListe.stream().collect(Collectors.toMap(g -> g.getIdGruppe(), g -> g));
        TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdTestGruppe());
        if (gruppe != null) {
            vResult.setDetails(getEmptyList(gruppe.getHeader().size()));
            v.getBereiche().stream().map(b->b.getTestDetails())
                    .flatMap(List::stream)
                    .forEach(td -> {
                        int pos = gruppe.findFragenPos(td.getIdTestFrage());
                        if (pos >= 0) {
                            DetailResultlDto tdRes = mapTo(td);
                            tdRes.setUser(v.getFullname());
                            if (vResult.getDetails().get(pos) == null) {
                                vResult.getDetails().set(pos, tdRes);
                            } else {
                                while ((pos < vResult.getDetails().size()) && (vResult.getDetails().get(pos) != null)) pos++;
                                if (pos < vResult.getDetails().size()) vResult.getDetails().set(pos, tdRes);
                            }
                        }
                    });

        }
        // Adds the student's group name when the course configuration asks for it. The flag this
        // returns is not used here.
        addGruppenInfo(vResult, t.getTestEigenschaften().getId());
        return vResult;
    }

    /**
     * holt die Id der als erstes anzuzeigenden Frage (fix bei Fixreihenfolge).
     * Lädt auch indexStartQuestion und setzt es anschließend auf leer.
     * @param v TestVersuchDto
     * @param t TestInhaltDto
     * @return id der ersten Frage
     */
    public int getIdNextDetail(TestVersuchDto v, TestInhaltDto t) {
        // Only tests with a fixed question order use a start position. All other tests, and any
        // failure below, fall back to the first detail of the first area, or 0 when there is none.
        if (t.getTestEigenschaften().isFixReihenfolge()) {
            String index = v.getIndexStartQuestion();
            if (Cmd.isEmpty(index)) {
                // For tests that forbid leaving, the detail with the newest answer timestamp is
                // returned, since the comparator orders the newest first. If no answer exists yet,
                // the first unanswered detail is returned. Other tests also go straight to the
                // first unanswered detail.
                if (t.getTestEigenschaften().isDontLeave()) {
                    // zuletzt beantwortete Frage
                    Optional<TestDetailDto> last = v.getBereiche().stream()
                            .map(b -> b.getTestDetails())
                            .flatMap(List::stream)
                            .filter(td -> td.getTestAntwortJson() != null)
                            .sorted((td1, td2) -> {
                                TestAntwortDto a1 = JSON.jsonToObj(td1.getTestAntwortJson(), TestAntwortDto.class);
                                TestAntwortDto a2 = JSON.jsonToObj(td2.getTestAntwortJson(), TestAntwortDto.class);
                                return a2.getTimestamp().compareTo(a1.getTimestamp());
                            })
                            .findFirst();
                    if (last.isPresent()) {
                        return last.map(td -> td.getId()).orElse(0);
                    } else {
                        // Es wurde noch keine Antwort gespeichert => erste unbeantwortete Frage
                        return v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(List::stream)
                                .filter(td -> td.getTestAntwortJson() == null || td.getTestAntwortJson().isEmpty())
                                .findFirst().map(td -> td.getId()).orElse(0);
                    }
                } else {
                    return v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(List::stream)
                            .filter(td -> td.getTestAntwortJson() == null || td.getTestAntwortJson().isEmpty())
                            .findFirst().map(td -> td.getId()).orElse(0);
                }
            } else {
                // index schon befüllt ==> Zum Index springen
                // Index zurücksetzen
                saveTestVersuchStartPos(v.getId(), "");

                try {
                    // The index is 1-based, in the form "area-question". "2-3" selects the third
                    // detail of the second area, and "4" selects the fourth detail of the first
                    // area. Values that are not numbers or out of range are swallowed, and the
                    // method falls through to the default.
                    String[] x = index.split("-");
                    int ber = 0;
                    int i = 0;
                    if (x.length == 2) {
                        ber = Integer.parseInt(x[0]) - 1;
                        i = Integer.parseInt(x[1]) - 1;
                    } else if (x.length == 1) {
                        // Index ohne Bereichsangabe: erster Bereich
                        i = Integer.parseInt(x[0]) - 1;
                    }
                    if ((i >= 0) && (ber >= 0)) {
                        return v.getBereiche().get(ber).getTestDetails().get(i).getId();
                    }
                } catch (Exception ignore) {}
            }
        }
        return v.getBereiche().stream().findFirst().map(b -> b.getTestDetails().stream().findFirst().map(td -> td.getId()).orElse(0)).orElse(0);
    }

   /**
    * Null-safe: a missing question or a missing sub-question list does nothing. Otherwise every
    * sub-question is reset.
    */
   public static void clearAnswers(InputQuestion q) {
       if ((q == null) || (q.getSubQuestions()==null)) return;
       q.getSubQuestions().forEach(sq -> {
               sq.resetSubQuestion();
           });
   }

    public String loadDatasetString(int idQuestion, int selektor) {
        return ConfigApplication.services.testsServiceDatabase.loadDatasetString(idQuestion, selektor);
    }

    public void saveTestVersuchStartPos(int idVersuch, String pos) {
        ConfigApplication.services.testsServiceDatabase.saveTestVersuchStartPos(idVersuch, pos);
    }

    /**
     * Result table without input placeholders.
     */
    public TestResultsDto loadTestResults(ResultsConfigDto conf) {
        return loadTestResults(conf.getIdTest(), conf.isAllStudents(), false, conf.isShowNoGroups());
    }

    /**
     * Same table, but students without an attempt get empty placeholder details, so their points
     * can be typed in.
     */
    public TestResultsDto loadTestResultsInput(ResultsConfigDto conf) {
        return loadTestResults(conf.getIdTest(), conf.isAllStudents(), true, conf.isShowNoGroups());
    }

    /**
     * Assembles the full result table. Steps: load content and grades, keep only attempts of
     * students in the course, and make sure every detail's answer is present as JSON (writing
     * missing ones back). Then fill one column list per test group, optionally add empty rows for
     * students without an attempt, and apply the group filter. Finally each attempt's details are
     * placed by their stored order and header position, and each group's rows are sorted by name.
     */
    private TestResultsDto loadTestResults(int idTest, boolean allStudents, boolean inputTable, boolean showNoGroups) {
        TestDetailRepository tdRepository = ConfigApplication.repos.tdRepository;
        BeurteilungsRepository beurteilungsRepo = ConfigApplication.repos.beurteilungsRepository;
        TestDetailServiceDatabase tdService = ConfigApplication.services.tdService;

        TestInhaltDto t = loadTestInhalt(idTest);
        System.out.println("Testinhalt geladen");

        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(t.getTestEigenschaften().getIdLk());
        TestEigenschaftsDto test = t.getTestEigenschaften();
        int idLk = test.getIdLk();
        // Only the class assessment is used here to find a missing course id. Unlike
        // loadTestEigenschaften, the single assessment is not consulted.
        if (idLk <= 0) {
            if (test.getIdKlassenbeurteilung() > 0) {
                idLk = ConfigApplication.services.beurteilungService.findIdLk(test.getIdKlassenbeurteilung());
                test.setIdLk(idLk);
            }
        }
        List<TestVersuchDto> versuche = ConfigApplication.repos.testsRepository.findTestVersucheByTestId(idTest);
        System.out.println(versuche.size() +" Testversuche geladen");

        versuche.forEach(v -> {
            try {
                if (v.getPunkteSoll() <= 0) {
                    v.setProzent(0.0);
                } else {
                    v.setProzent(v.getPunkteIst()/v.getPunkteSoll());
                }
                v.setNoteAndSymbol(getTestNote(v, t.getTestEigenschaften(), schema));
            } catch (Exception e) {
                v.setProzent(0.0);
            }
        });

        List<StudentDto> students = beurteilungsRepo.findStudents(idLk);
        // Attempts of users not enrolled in the course, including anonymised attempts with user 0
        // unless such a student exists, are dropped from the table.
        List<VersuchResultDto> vers = versuche.stream()
                        .filter(v -> students.stream().anyMatch(s -> s.getId()==v.getIdUser()))
                        .map(v -> {
                            Optional<StudentDto> s = students.stream().filter(st -> st.getId()==v.getIdUser()).findFirst();
                            if (s.isPresent()) {
                                return new VersuchResultDto(
                                        v.getId(),
                                        v.getIdLk(),
                                        v.getIdUser(),
                                        v.getIdTestGruppe(),
                                        v.getFullname(),
                                        v.getSokratesId(),
                                        "",
                                        v.getSchuelergruppe(),
                                        v.isFinished(),
                                        v.getPunkteIst(),
                                        v.getPunkteSoll(),
                                        v.getProzent(),
                                        v.getNote(),
                                        Datum.formatDateTime(v.getStartDatum()),
                                        Datum.formatDateTime(v.getStopDatum()),
                                        v.isFocusLost(),
                                        v.isFocusLostCleared(),
                                        v.getFocusLostProtokoll(),
                                        v.getIndexStartQuestion(),
                                        v.getReihenfolge(),
                                        new Vector<>());
                            } else {
                                return null;
                            }
                        })
                        .filter(v -> v != null)
                        .collect(Collectors.toList());

        System.out.println(vers.size() +" Testversuche umgewandelt in VersuchsResult");
        List<TestDetailDto> tds = tdRepository.findTestDetailsByTestId(idTest);
        System.out.println(tds.size() +" TestDetails geladen");

        // TestAntworten lesen
        tds.stream().filter(td -> !Cmd.isEmpty(td.getTestAntwortJson())).forEach(td -> td.getTestAntwort());

        // Laden der fehlenden Testantworten
        Set<Integer> idsMissingAnswers = tds.stream().filter(td -> Cmd.isEmpty(td.getTestAntwortJson())).map(td -> td.getId()).collect(Collectors.toSet());
        List<TestAntwortDto> answers = ConfigApplication.services.tdService.findMissingTestAnswers(idsMissingAnswers);
        System.out.println(answers.size() +" Testantworten geladen");

        // In die Datenbank auch zurückspeichern
        Map<Integer, TestDetailDto> tdMapId = tds.stream().collect(Collectors.toMap(td->td.getId(), td -> td));
        for (TestAntwortDto answer: answers) {
            if (answer != null) {
                TestDetailDto td = tdMapId.get(answer.getIdDetail());
                if (td != null) {
                    td.setTestAntwort(answer);
                    td.setTestAntwortJson(JSON.objToJson(answer));
                    tdService.saveTestDetailAnswer(td);
                }
            }
        }
        System.out.println("Testdetails JSON Answer in DB gespeichert");

        List<TestGruppeResultsDto> gruppenListe = loadHeader(t, showNoGroups);
        Map<Integer, TestGruppeResultsDto> mapGroupById = gruppenListe.stream().collect(Collectors.toMap(g -> g.getIdGruppe(), g -> g));
        // Rows whose group id has no header group are kept in the list but appear under no group.
        for (VersuchResultDto v : vers) {
            if (mapGroupById.containsKey(v.getIdGruppe())) {
                mapGroupById.get(v.getIdGruppe()).getVersuche().add(v);
            }
        }

        TestGruppeResultsDto firstGroup = gruppenListe.get(0);
        if (allStudents) {
            System.out.println(students.size() +" Studenten geladen");
            if ((allStudents) && (firstGroup != null)) {
                // Studenten ohne Testversuch kommen mit einem leeren Versuch in die erste Gruppe
                List<VersuchResultDto> leereVersuche = students.stream()
                                                                .filter(s -> versuche.stream().noneMatch(v -> v.getIdUser()==s.getId()))
                                                                .map(s -> {
                                                                    VersuchResultDto v = new VersuchResultDto();
                                                                    v.setIdUser(s.getId());
                                                                    v.setFullname(s.getFullName2());
                                                                    v.setSokratesId(s.getSokratesID());
                                                                    // Im Tabelleneingabemodus werden leere Detailfragen angelegt
                                                                    if (inputTable) {
                                                                        v.setDetails(firstGroup.getHeader().stream()
                                                                                .filter(h -> (h.getFragen() != null) && (h.getFragen().size() > 0))
                                                                                .map(h -> {
                                                                                    FrageResultDto tf = h.getFragen().get(0);
                                                                                    return new DetailResultlDto(  0,
                                                                                            0,
                                                                                            tf.getIdFrage(),
                                                                                            h.getIdGruppeFragen(),
                                                                                            "",
                                                                                            (double) 0,
                                                                                            0,
                                                                                            tf.getFragenName(),
                                                                                            "",
                                                                                            new Vector<>(),
                                                                                            new Vector<>(),
                                                                                            new Vector<>(),
                                                                                            v.getFullname());
                                                                                })
                                                                                .collect(Collectors.toList()));
                                                                    }
                                                                    return v;
                                                                }).collect(Collectors.toList());
                firstGroup.getVersuche().addAll(leereVersuche);
                vers.addAll(leereVersuche);
                System.out.println(leereVersuche.size()+" Leere Versuche angelegt");
            }
        }

        // Gruppeninfo ergänzen
        boolean gruppenInfo = addGruppenInfo(t.getTestEigenschaften().getIdLk(), vers);

        System.out.println("Beginn Einbauen der TestDetails in die Testversuche");

        // Each row gets a slot list as long as its group's header, ready for placement by position
        // below.
        vers.forEach(v -> {
                                TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
                                if (gruppe != null) v.setDetails(getEmptyList(gruppe.getHeader().size()));
        });
        // Rows are indexed by attempt id. If several rows share an id, the first one is kept.
        Map<Integer, VersuchResultDto> mapVersuche = vers.stream().collect(Collectors.toMap(VersuchResultDto::getId, v -> v, (v1, v2) -> v1));
        System.out.println(mapVersuche.size()+"TestVersuchsMap");

        {
            Map<Integer, List<TestDetailDto>> mapIdVersuchToTds = tds.stream().collect(Collectors.groupingBy(d -> d.getIdTestVersuch()));
            mapVersuche.values().forEach(v -> {
                List<TestDetailDto> d = mapIdVersuchToTds.get(v.getId());
                if (d != null) {
                    List<TestDetailDto> sorted = new Vector<>();
                    // The stored order holds one list per area, joined by ';'. Each list indexes
                    // this attempt's details in that area. Indices that are out of range or not
                    // numbers are skipped.
                    TestGruppeDto gr = t.getTestGruppen().stream().filter(g -> g.getId() == v.getIdGruppe()).findFirst().orElse(null);
                    String[] teile = v.getReihenfolge().split(";");
                    for (int b = 0; gr != null && b < gr.getBereiche().size() && b < teile.length; b++) {
                        List<Integer> ids = gr.getBereiche().get(b).getGruppierungen().stream().map(gr1 -> gr1.getTestFragen()).flatMap(List::stream).map(tf -> tf.getId()).collect(Collectors.toList());
                        List<TestDetailDto> dB = d.stream().filter(td -> ids.contains(td.getIdTestFrage())).collect(Collectors.toList());
                        // Example: the area's details [X, Y] with the part "[1, 0]" give [Y, X].
                        // The result replaces the repository's grouping for this attempt, so
                        // details not named in the order are missing from the sorted list.
                        for (String p : teile[b].replaceAll("\\[", "").replaceAll("\\]", "").split(",")) {
                            try {
                                // Testdetails korrekt positionieren
                                int x = Integer.parseInt(p.trim());
                                if (dB.get(x) != null) sorted.add(dB.get(x));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    mapIdVersuchToTds.put(v.getId(), sorted);
                }
            });

            tds.forEach(td -> {
                if (mapVersuche.containsKey(td.getIdTestVersuch())) {
                        VersuchResultDto v = mapVersuche.get(td.getIdTestVersuch());
                        TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
                        if (gruppe != null) {
                            int pos = gruppe.findFragenPos(td.getIdTestFrage());
                            // damit sollte die Bpnummer der Testantwort auch dem Schülers passen
                            td.setBpNrSchueler(mapIdVersuchToTds.get(v.getId()).indexOf(td) + 1);
                            if (pos >= 0) {
                                DetailResultlDto tdRes = mapTo(td);
                                tdRes.setUser(v.getFullname());
                                if (v.getDetails().get(pos) == null) {
                                    v.getDetails().set(pos, tdRes);
                                } else {
                                    while ((pos < v.getDetails().size()) && (v.getDetails().get(pos) != null)) pos++;
                                    if (pos < v.getDetails().size()) v.getDetails().set(pos, tdRes);
                                }
                            }
                        }
                }
            });
        }
        System.out.println("Ende: "+gruppenListe.size()+" -- "+gruppenListe.get(0).getHeader());
        // The shared collator is set to secondary strength before each sort, so case differences
        // do not split names, while accents still do.
        collator.setStrength(Collator.SECONDARY);
        gruppenListe.stream().forEach(g -> {
            g.setVersuche(g.getVersuche().stream()
                    .sorted(Comparator.comparing(VersuchResultDto::getFullname, collator)).collect(Collectors.toList()));
        });
        return new TestResultsDto(gruppenListe, t.getTestEigenschaften().getName(), gruppenInfo);
    }

    /**
     * Reads the course configuration as a bracketed, comma-separated list, for example "[groups,
     * grSel:G1]". "groups" turns on group names and "grSel:" names a filter. Without a
     * configuration, the schema's grouping flag decides. With a filter, a row stays only if the
     * filter text starts with its group name: "G1" keeps group "G1" and drops "G2". A row without
     * a group name makes startsWith throw, which is swallowed, so that row stays.
     */
    private boolean addGruppenInfo(int idLk, List<VersuchResultDto> versuche) {
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(idLk);
        String lkConf = ConfigApplication.repos.beurteilungsRepository.findConfig(idLk);
        boolean gruppenInfo = false;
        String groupFilter = "";
        if (!Cmd.isEmpty(lkConf)) {
            lkConf = lkConf.replaceAll("^\\[", "").replaceAll("\\]$", "");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            gruppenInfo = showTestModes.contains("groups");
            groupFilter = showTestModes.stream().filter(c -> (c.startsWith("grSel:"))).findFirst().orElse("").replaceAll("grSel:", "").trim();
        } else {
            gruppenInfo = schema.isGruppierung();
        }
        BeurteilungsRepository beurteilungsRepo = ConfigApplication.repos.beurteilungsRepository;
        if (gruppenInfo) {
            // Gruppen-Name
            Map<Integer, StudentGroupDto> mapGruppen = beurteilungsRepo.findStudentGroups(idLk).stream()
                    .collect(Collectors.toMap(g-> g.getIdUser(), g-> g, (g1, g2) -> g2));
            versuche.forEach(v -> {
                if (mapGruppen.containsKey(v.getIdUser())) {
                    v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
                }
            });

        }
        if (!Cmd.isEmpty(groupFilter)) {
            // nur bestimmte Gruppen anzeigen
            Iterator<VersuchResultDto> iter = versuche.iterator();
            while (iter.hasNext()) {
                if (iter.hasNext()) {
                    VersuchResultDto v = iter.next();
                    try {
                        if (!groupFilter.startsWith(v.getSchuelergruppe())) iter.remove();
                    } catch (Exception ignore) { }
                }
            }
        }
        return gruppenInfo;
    }

    /**
     * Single-row variant: the configuration only decides whether the group name is filled in. The
     * returned flag is always the schema's grouping setting, or false when no schema exists.
     */
    private boolean addGruppenInfo(VersuchResultDto v, int idTest) {
        int idLk = loadTestInhalt(idTest).getTestEigenschaften().getIdLk();
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(idLk);
        if (schema==null) return false;
        String lkConf = ConfigApplication.repos.beurteilungsRepository.findConfig(idLk);
        boolean showGroups=false;
        if (!Cmd.isEmpty(lkConf)) {
            lkConf = lkConf.replaceAll("^\\[", "").replaceAll("\\]$", "");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            showGroups = showTestModes.contains("groups");
        } else {
            showGroups = schema.isGruppierung();
        }
        boolean gruppenInfo = schema.isGruppierung();
        BeurteilungsRepository beurteilungsRepo = ConfigApplication.repos.beurteilungsRepository;
        if (showGroups) {
            // Gruppen-Name
            Map<Integer, StudentGroupDto> mapGruppen = beurteilungsRepo.findStudentGroups(idLk).stream()
                    .collect(Collectors.toMap(g-> g.getIdUser(), g-> g, (g1, g2) -> g2));
            if (mapGruppen.containsKey(v.getIdUser())) {
                    v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
            }
        }
        return gruppenInfo;
    }


    /**
     * Shared by all instances. The sorting methods set its strength before use.
     */
    private static Collator collator = Collator.getInstance(Locale.GERMAN);

    /**
     * A list of n null slots, so that result details can be placed by column index with set().
     */
    private <T> List<T> getEmptyList (int n) {
        List<T> erg = new Vector<>(n);
        for (int i=0; i<n; i++) {
            erg.add(null);
        }
        return erg;
    }

    /**
     * Converts a detail into a result cell. It adds a URL for any feedback document, the colour
     * and points from the answer, and the student's question number. File paths are rewritten to
     * be relative to the submission folder; this also replaces the detail's own file list.
     */
    private DetailResultlDto mapTo(TestDetailDto td) {
        DetailResultlDto res = new DetailResultlDto();
        res.setId(td.getId());
        res.setIdTestVersuch(td.getIdTestVersuch());
        res.setIdTestFrage(td.getIdTestFrage());
        res.setFragenName(td.getFragenname());
        if (!Cmd.isEmpty(td.getFeedbackFilename())) {
            res.setFeedbackDocument(ConfigApplication.imageService.getURL(td.getFeedbackFilename()));
        }
        String path = completePath("pathProjektAbgaben");
        td.setFiles(
                td.getFiles().stream().map(f -> {
                    // Backslashes become forward slashes first, so the slash-based prefixes in
                    // removeLocalProjectPath match paths stored in Windows form.
                    f = f.replaceAll("\\\\", "/");
                    String school = ConfigApplication.leTToProperties.propertyString("school");
                    return path+removeLocalProjectPath(f, school);
                }).collect(Collectors.toList()));
        res.setFiles(td.getFiles());
        res.setBpNr(td.getBpNrSchueler());
        res.setColorClass(getFeedbackColor(td.getTestAntwort()));
        res.setPoints((td.getTestAntwort()!=null?td.getTestAntwort().getPoints():null));
        return res;
    }

    /**
     * Strips the known local installation prefixes, with and without a drive letter, including the
     * school-specific storage folder, and leaves the project-relative part. The order matters: the
     * short patterns at the end would otherwise match inside the longer prefixes and leave pieces
     * of them behind. The school value is inserted into the regex as given.
     */
    public static String removeLocalProjectPath(String f, String school) {
        return f.replaceAll("[Cc]:/opt/letto/projekte/", "")
                .replaceAll("/opt/letto/projekte/", "")
                .replaceAll("[Cc]:/opt/letto/docker/storage/projekte/"+school+"/", "")
                .replaceAll("/opt/letto/docker/storage/projekte/"+school+"/", "")
                .replaceAll("[Cc]:/opt/letto/projekt/", "")
                .replaceAll("/opt/letto/projekt/", "")
                .replaceAll("/opt/letto/projekte", "")
                .replaceAll("/opt/letto/projekt", "");
    }

    /**
     * Reads a configured path and makes sure it ends with "/", so a plain file name can be
     * appended: "abc" becomes "abc/".
     */
    private String completePath(String prop) {
        String path = ConfigApplication.leTToProperties.propertyString(prop);
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * erzeugt eine Liste mit Überschriften (gruppiert nach den Testgruppen).
     * Gruppierungen werden als Gruppenspalten angezeigt, außer bei showNoGroups,
     * dann wird jede Testfrage einzeln angezeigt.
     * @param t TestInhaltDto
     * @param showNoGroups boolean
     * @return List<TestGruppeResultsDto>
     */
    private List<TestGruppeResultsDto> loadHeader(TestInhaltDto t, boolean showNoGroups) {
        List<TestGruppeResultsDto> gruppen = new Vector<>();
        t.getTestGruppen().forEach(g -> {
            TestGruppeResultsDto gr = new TestGruppeResultsDto();
            gr.setName(g.getGruppenName());
            gr.setIdGruppe(g.getId());
            int i = 0;
            int countGroup = 0;
            for (TestBereichDto b : g.getBereiche()) {
                for (FragenGruppierung fg : b.getGruppierungen()) {
                    if ((fg.getAnz()==0) || (showNoGroups)) {
                        for (TestFrageDto tf : fg.getTestFragen()) {
                            gr.getHeader().add(new HeaderResultsDto(tf, i++));
                        }
                    } else {
                        countGroup++;
                        for (int j=0; j<fg.getAnz(); j++) {
                            gr.getHeader().add(new HeaderResultsDto(fg, i++, countGroup, (j+1)));
                        }
                    }
                }
            }
            gruppen.add(gr);
        });
        return gruppen;
    }

    /**
     * Puts the attempts into the groups of the loaded content object and returns it. With
     * allStudents, students without an attempt get an empty attempt in the first group (group id 0
     * when the test has no groups). With gruppenInfo, group names are set, and duplicate user
     * entries keep the first group. Details are attached without rebuilding an unshuffled order.
     */
    public TestInhaltDto loadTestResultsOld(int idTest, boolean allStudents, boolean gruppenInfo) {
        BeurteilungsRepository beurteilungsRepo = ConfigApplication.repos.beurteilungsRepository;
        TestInhaltDto t = loadTestInhalt(idTest);
        int idLk = t.getTestEigenschaften().getIdLk();
        List<TestVersuchDto> versuche = ConfigApplication.repos.testsRepository.findTestVersucheByTestId(idTest);
        if (allStudents || gruppenInfo) {
            List<StudentDto> students = beurteilungsRepo.findStudents(idLk);
            if (allStudents) {
                // für alle Studenten ohne Testversuch wird ein leerer Versuch angelegt
                versuche.addAll(students.stream()
                        .filter(s -> versuche.stream().noneMatch(v -> v.getIdUser() == s.getId()))
                        .map(s -> {
                            TestVersuchDto v = new TestVersuchDto();
                            v.setIdUser(s.getId());
                            v.setFullname(s.getFullName());
                            v.setIdTestGruppe(t.getTestGruppen().stream().findFirst().map(g -> g.getId()).orElse(0 ));
                            return v;
                        })
                        .collect(Collectors.toList()));
            }
            if (gruppenInfo) {
                // Gruppen-Name
                Map<Integer, StudentGroupDto> mapGruppen = beurteilungsRepo.findStudentGroups(idLk).stream()
                        .collect(Collectors.toMap(g-> g.getIdUser(), g-> g, (g1, g2) -> g1));
                versuche.forEach(v -> {
                    if (mapGruppen.containsKey(v.getIdUser())) {
                        v.setGruppenName(mapGruppen.get(v.getIdUser()).getGruppenName());
                    }
                });

            }
        }
        List<TestDetailDto> tds = ConfigApplication.repos.tdRepository.findTestDetailsByTestId(idTest);
        Map<Integer, List<TestDetailDto>> tdMap = tds.stream().collect(Collectors.groupingBy(TestDetailDto::getIdTestVersuch));
        versuche.forEach(v -> loadDetailsInTestVersuch(v, t, tdMap.get(v.getId()), false));
        Map<Integer, List<TestVersuchDto>> mapGruppeVersuche = versuche.stream().collect(Collectors.groupingBy(v -> v.getIdTestGruppe()));
        t.getTestGruppen().forEach(g -> {
            g.getVersuche().addAll(mapGruppeVersuche.getOrDefault(g.getId(), new Vector<>()));
        });
        return t;
    }


    /**
     * Passes a single test id to the database service, which inserts the attempts students need.
     */
    public void insertTestVersucheForAllStudents(int idTests) {
        Set<Integer> ids = new HashSet<>();
        ids.add(idTests);
        ConfigApplication.services.testsServiceDatabase.insertNotwendigeSchuelerVersuche(ids);
    }


    /**
     * Point values of zero or less are ignored. For a question inside a counted grouping, every
     * question of that grouping gets the new value. Each of them is then rescored across all
     * attempts, which also rebuilds the result table once per question. A single question is only
     * updated and not rescored. The cache is cleared at the end so the next load sees the new
     * points.
     */
    public void changePunkteTestFrage(TestFrageDto testfrage, int idTest, boolean allStudents, boolean showNoGroups, LettoConfigDto config) {
        TestInhaltDto test = loadTestInhalt(idTest);
        if (testfrage.getPointsInput() <= 0) return; // Null Punkte dürfen nicht gespeichert werden
        double points = testfrage.getPointsInput();
        if (testfrage.getAnzahlInGruppe() > 0) {
            // Gruppierung: alle Fragen der Gruppierung erhalten dieselbe Punkteanzahl und werden neu bewertet
            test.getTestGruppen().stream()
                .map(g -> g.getBereiche())
                .flatMap(List::stream)
                .map(b -> b.getGruppierungen())
                .flatMap(List::stream)
                .filter(gr -> gr.getTestFragen().stream().anyMatch(f -> f.getId()==testfrage.getId()))
                .map(gr -> gr.getTestFragen())
                .flatMap(List::stream)
                .forEach(tf -> {
                    updateTestFragePoints(tf, points);
                    rescoreQuestion(tf.getId(), false, test.getId(), allStudents, showNoGroups, config);
                });
        } else {
            updateTestFragePoints(testfrage, points);
        }
        clearTestCache(idTest);
    }

    /**
     * Rescores every stored detail of one test question in reScore mode. A manually scored answer
     * is saved only when clearLehrerBeurteilung is set. Each affected attempt's sums and grade are
     * then rebuilt without closing or further rescoring. A failed scoring prints its message and
     * skips that attempt. The refreshed result table for the whole test is returned.
     */
    public TestResultsDto rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung, int idTest, boolean allStudents, boolean showNoGroups, LettoConfigDto config) {
        LeTToLogger.logTestsLogger("rescoreQuestion START;tf="+idTestFrage+";t="+idTest);
        TestDetailServiceDatabase tdService = ConfigApplication.services.tdService;
        TestInhaltDto test = loadTestInhalt(idTest);
        ConfigApplication.repos.tdRepository.findTestDetailsByTestFrageId(idTestFrage)
                .forEach(td -> {
                    TestAntwortDto a = tdService.loadAntwortForTestDetail(td, idTest);
                    ObjAndMsg<TestAntwortDto> ret = tdService.score(AnswerMode.reScore, a, -1L, clearLehrerBeurteilung, test.getTestEigenschaften());
                    if (ret != null) {
                        if (ret.isOk()) {
                            a = ret.object;
                            if (!a.isManuellScored() || clearLehrerBeurteilung) tdService.saveStudentAnswerToDB(a);
                            rescoreTestVersuch(td.getIdTestVersuch(), idTest, false, false, false, false, config);
                        } else {
                            System.out.println(ret.getMsg());
                        }
                    }
                });
        ResultsConfigDto conf = new ResultsConfigDto(-1, idTest, showNoGroups);
        conf.setAllStudents(allStudents);
        TestResultsDto ret = loadTestResults(conf);
        LeTToLogger.logTestsLogger("rescoreQuestion END;tf="+idTestFrage+";t="+idTest);
        return ret;
    }

    private boolean check(TestAntwortDto a, boolean clearLehrerBeurteilung) {
        if (a == null) return false;
        if (!a.isManuellScored()) return true;
        if (clearLehrerBeurteilung) return true;
        return false;
    }

    public void updateTestFragePoints(TestFrageDto tf, double points) {
        // Writes the points with a direct update query. Only on success does the DTO's point value
        // take over its input value.
        ObjAndMsg ret =  ConfigApplication.repos.testsRepository.execUpdate("update TestFrage set points = :points where id = :id", new JpaParam("points", points), new JpaParam("id", tf.getId()));
        Msg.handleObjAndMsg(ret);
        if (ret.isOk()) tf.setPoints(tf.getPointsInput());
   }

    /**
     * Löscht den Testversuch und setzt den Eintrag in der (Klassen-)Beurteilung zurück,
     * damit der Schüler den Test nochmals machen kann.
     */
    public ObjAndMsg<VersuchResultDto> delTestVersuch(int id) {
        ConfigApplication.repos.testsRepository.em.getEntityManagerFactory().getCache().evictAll();
        TestVersuch v = ConfigApplication.repos.testsRepository.findTestVersuchById(id).orElse(null);
        if (v==null) return new ObjAndMsg<>("Testversuch wurde in DB nicht gefunden");
        v = ConfigApplication.repos.testsRepository.deleteEntity(v).object;
        if (v==null) return new ObjAndMsg<>("Testversuch konnte nicht gelöscht werden!");

        TestEigenschaftsDto t = ConfigApplication.services.testsService.loadTestEigenschaften(v.getTest().getId()).orElse(null);
        if (t==null) throw new RuntimeException("Test zu Testversuch existert nicht!");
        // Beurteilungsschema laden
        BeurteilungsconfigDTO schema = ConfigApplication.beurtConfigCache.loadData(t.getIdLk());
        if (t.getIdKlassenbeurteilung() > 0) {
            ConfigApplication.services.beurteilungService.saveInKlassenBeurteilung("", 0.0, v.getUser().getId(), t.getIdKlassenbeurteilung(), schema);
        }
        if (t.getIdBeurteilung() > 0) {
            ConfigApplication.services.beurteilungService.saveInBeurteilung("", 0.0, v.getUser().getId(), t.getIdBeurteilung(), schema);
        }

        VersuchResultDto vers= new VersuchResultDto();
        vers.setFullname(v.getUser().getFullName2());
        vers.setSokratesId(v.getUser().getSokratesID());
        vers.setIdUser(v.getUser().getId());
        return new ObjAndMsg<>(vers);
    }

    /**
     * Gives the German feedback text for a score. Teacher scores are marked as such. Null or
     * unlisted scores give an empty string.
     */
    public String getFeedback(Score bewertung) {
        if (bewertung == null) return "";
        if (bewertung == Score.FALSCH) return "Falsch";
        if (bewertung == Score.OK) return "Richtig";
        if (bewertung == Score.TEILWEISE_OK) return "Teilweise Richtig";
        if (bewertung == Score.EINHEITENFEHLER) return "Einheitenfehler";
        if (bewertung == Score.FALSCH_Lehrer) return "Falsch (vom Lehrer beurteilt)";
        if (bewertung == Score.OK_Lehrer ) return "Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.TEILWEISE_OK_Lehrer) return "Teilweise Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.EINHEITENFEHLER_Lehrer) return "Einheitenfehler (vom Lehrer beurteilt)";
        if (bewertung == Score.MEHRFACHANTWORT_OK) return "Richtig nach mehrfacher Beantwortung";
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG) return "Teiweise Richtig nach mehrfacher Beantwortung";
        return "";
    }

    /**
     * Gives the CSS background colour of a result cell for each score. The OK check with zero
     * points is tested first but returns the same colour as OK. A missing answer, a missing score,
     * or an unlisted score gives an empty string.
     */
    public String getFeedbackColor(TestAntwortDto answer) {
        if (answer == null) return "";
        Score bewertung = answer.getBewertung();
        if (bewertung == null) return "";
        double points = answer.getPoints();
        if ((points <= 0.0001) && (bewertung==Score.OK)) return "#E5FFDA";
        if (bewertung == Score.NotScored) return "#DDDDDD";
        if (bewertung == Score.ANGABEFEHLER_EH) return "#DDDDFF";
        if (bewertung == Score.FALSCH)   return "#FFDDDD";
        if (bewertung == Score.OK)  return "#E5FFDA";
        if (bewertung == Score.TEILWEISE_OK)   return "#FFFFBB";
        if (bewertung == Score.EINHEITENFEHLER)   return "#FFFFBB";
        if (bewertung == Score.FALSCH_Lehrer)   return "#FF9999";
        if (bewertung == Score.OK_Lehrer)    return "#99FF99";
        if (bewertung == Score.TEILWEISE_OK_Lehrer)   return "#FFFF99";
        if (bewertung == Score.EINHEITENFEHLER_Lehrer)   return "#FFFF99";
        if (bewertung == Score.MEHRFACHANTWORT_OK)   return "#E5FFDA";
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG)   return "#FFFFBB";
        return "";
    }

    public ObjAndMsg<VersuchResultDto> blockTestVersuch(ResultsConfigDto conf) {
        int idUser = conf.getIdUser();
        int idTest = conf.getIdTest();
        TestInhaltDto test = loadTestInhalt(idTest);
        // Picks a random test group index between 0 and size-1 (with 3 groups, 0 to 2). It then
        // creates a blocked attempt, finished with -1 points, that shows as a result row.
        int gruppenNr = getRandom(0, test.getTestGruppen().size() -1);
        int idGruppe = test.getTestGruppen().get(gruppenNr).getId();
        TestVersuchDto testVersuch = createTestVersuch(test, idUser, idGruppe, true);
        return new ObjAndMsg<>(mapToResult(testVersuch, test, conf.isShowNoGroups()));
    }


    /**
     * erzeugt einen neuen TestVersuch mit Rückgabe als TestResult
     */
    public ObjAndMsg<VersuchResultDto> createTestVersuchResult(ResultsConfigDto conf) {
        int idUser = conf.getIdUser();
        int idTest = conf.getIdTest();
        TestInhaltDto test = loadTestInhalt(idTest);
        // Same random group choice as blockTestVersuch, but the attempt is created open and
        // unblocked.
        int gruppenNr = getRandom(0, test.getTestGruppen().size() -1);
        int idGruppe = test.getTestGruppen().get(gruppenNr).getId();
        TestVersuchDto testVersuch = createTestVersuch(test, idUser, idGruppe, false);
        return new ObjAndMsg<>(mapToResult(testVersuch, test, conf.isShowNoGroups()));
    }

    /**
     * speichert die Punkte in der Ergebnistabelle
     * wenn noch kein Testversuch vorhanden ist, wird ein neuer Testversuch angelegt.
     * Anschließend wird der Testversuch neu bewertet.
     */

    public ObjAndMsg<VersuchResultDto> editInputResultsTable(EditResultsDto edit) {
        int idUser = edit.getIdUser();
        int idVersuch = edit.getIdVersuch();
        int idTestFrage = edit.getIdTestFrage();
        int idTest = edit.getIdTest();
        double points = edit.getPoints();
        int idLehrer = edit.getIdLehrer();

        TestInhaltDto test = loadTestInhalt(idTest);
        // Id 0 means the student has no attempt yet, so one is created in the first test group.
        // Otherwise the stored attempt is loaded without the focus check.
        TestVersuchDto v = idVersuch == 0 ?
                createTestVersuch(test, idUser, test.getTestGruppen().get(0).getId(), false) :
                loadTestVersuch(idVersuch, test, false);

        boolean found = false;
        TestDetailDto td = null;
        for (TestBereichDetailsDto b : v.getBereiche()) {
            for (TestDetailDto d : b.getTestDetails()) {
                if (d.getIdTestFrage() == idTestFrage) {
                    found = true;
                    td = d;
                    break;
                }
                if (found) break;
            }
        }
        // The typed points are stored as a manual teacher score. The grade is OK when the
        // shortfall is below 1% of the maximum: with 4 possible points, 3.97 counts as OK, 2 as
        // partially right, and 0 as wrong. A partial score on an answer previously marked as a
        // unit error stays a unit error. The attempt is then rescored and returned as a row.
        if (found) {
            TestAntwortDto a = td.getTestAntwort();
            if (a == null) a = new TestAntwortDto();
            a.setIdDetail(td.getId());
            a.setPoints(points);
            a.setManuellScored(true);
            a.setUserReScore(idLehrer);
            // Bewertung aus den vergebenen Punkten ableiten
            Score bewertung = Score.FALSCH_Lehrer;
            if ((td.getPoints() - a.getPoints()) < (0.01 * td.getPoints())) bewertung = Score.OK_Lehrer;
            else if (a.getPoints() > 0) bewertung = Score.TEILWEISE_OK_Lehrer;
            if (a.getBewertung() == Score.EINHEITENFEHLER) {
                if (bewertung == Score.TEILWEISE_OK_Lehrer) {
                    bewertung = Score.EINHEITENFEHLER_Lehrer;
                }
            }
            a.setBewertung(bewertung);
            ConfigApplication.services.tdService.saveStudentAnswerToDB(a);
            ResultsConfigDto c = new ResultsConfigDto(idTest, -1
                    , v.getId()
                    , true, false
                    , false, false
                    , true, true, edit.getConfig());
            return rescoreTestVersuchResult(c);
        }
        return new ObjAndMsg<>("Testfrage konnte nicht gefunden werden, bitte nochmals probieren!");
    }


    /**
     * Rendert alle Testfragen zum Testen
     * (die Testfragen werden geladen und das Rendern angestoßen)
     **/
    public void prepareTestFragen(int idTest, InfoObject info, LettoConfigDto config) {
        TestInhaltDto test = loadTestInhalt(idTest);
        String fileMessages = ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(test.getTestEigenschaften().getIdAcitiviy());
        File f = new File(fileMessages);
        f.mkdirs();
        try {
            if (f.exists()) f.delete();
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileMessages, true));
            // schreibe Header
            bw.write("<h3>Rendern der Testfragen für "+test.getTestEigenschaften().getName()+"</h3>Start: "+Datum.formatDateTime(new Date())+"<br/><br/>");
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Questions are visited per grouping, so a question used in several groupings is processed
        // again. withCounter numbers them from 0, and the text shows them starting at 1.
        test.getTestGruppen().stream()
            .map(g -> g.getBereiche())
            .flatMap(List::stream)
            .map(b -> b.getGruppierungen())
            .flatMap(List::stream)
            .map(tf -> tf.getTestFragen())
            .flatMap(List::stream)
            .map(tf -> tf.getIdQuestion())
            .forEach(withCounter((nr, idQ) -> {
                int id = Math.toIntExact(idQ);
                // The question is removed from the question cache so that loading below renders it
                // fresh.
                TestDetailServiceDatabase.questionCache.cache.remove(id);

                String qName = "";
                boolean random = false;
                Vector<Integer> err = new Vector<>();
                // Tries datasets 0 to 39. The first random-data question ends the loop and is
                // reported as random. Otherwise every dataset with a calculation error is
                // collected, and the name comes from the last dataset that loaded.
                for (int i = 0; i<40; i++) {
                    try {
                        QuestionInfo q = TestDetailServiceDatabase.questionCache.load(id, i, "", config);
                        if (q.getHtmlDto().isRandomDataset()) {
                            random = true;
                            break;
                        } else {
                            if (q.isCalcError()) err.add(i);
                            qName = q.getHtmlDto().getName();
                        }
                    } catch (Exception ignore) {}
                }
                String res = (nr+1)+". Frage: <b>"+qName+"</b>: "+(err.isEmpty()?random?"<span style='color:blue'>Zufällige Variable</span><br/>":"<span style='color:green'>OK</span><br/>":"<span style='color:red'>Fehlerhaft: Datensatz "+err.toString()+"</span><br/>");

                // The file is reopened in append mode for each line, so that progress already
                // written stays in the file if a later question fails.
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(fileMessages, true));
                    bw.write(res);
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println(res);
                info.setInfo(res);
            }));
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileMessages, true));
            // schreibe Footer
            bw.write("<h4 style='color:blue'>Testfragen vorbereiten abgeschlossen</h4>Ende: "+Datum.formatDateTime(new Date()));
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every attempt of each test as finished and saves it without rescoring. The grades
     * computed while loading are not stored by this method.
     */
    public void closeTestVersuche(Set<Integer> idTests) {
        idTests.forEach(id -> {
            List<TestVersuchDto> vers = loadTestVersucheSimple(id);
            vers.forEach(v -> {
                v.setFinished(true);
                saveTestVersuch(v);
            });
        });
    }


    /**
     * Wraps a two-argument action so that it receives a running index starting at 0 with each
     * item. The counter belongs to the returned consumer, so a sequential stream sees 0, 1, 2 and
     * so on.
     */
    public static <T> Consumer<T> withCounter(BiConsumer<Integer, T> consumer) {
        AtomicInteger counter = new AtomicInteger(0);
        return item -> consumer.accept(counter.getAndIncrement(), item);
    }

}
