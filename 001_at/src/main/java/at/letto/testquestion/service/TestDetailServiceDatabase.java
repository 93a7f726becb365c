/*
 * Loads test questions, renders them into display and result DTOs, and stores, scores and reloads
 * student answers for test details through JPA. A question is decrypted with the first stored
 * license key that works. doPrepareQuestion then computes one dataset into a QuestionInfo, which
 * pairs a QuestionHtmlDTO with an ErgQuestionDto. loadTestQuestion takes such a QuestionInfo from
 * the static questionCache, checks the license when the question carries a licence key, and merges
 * it with the test properties and the stored answer into an InputQuestion. saveAnswer and score
 * check manual scoring and attempt limits, reload the question, attach the answer and grade it
 * through ScoreService. saveStudentAnswerToDB persists the graded answer as a TestAntwort row and
 * as a JSON copy on the test detail.
 */
package at.letto.testquestion.service;

import at.letto.LeTToLogger;
import at.letto.ServerConfiguration;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.ImageService;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.repositories.JpaParam;
import at.letto.testquestion.CacheQuestionCalc;
import at.letto.testquestion.dto.QuestionCacheObject;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgAnswerDto;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgQuestionDto;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgSubquestionDto;
import at.letto.testquestion.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.testquestion.repository.QuestionRepository;
import at.letto.testquestion.repository.TestDetailRepository;
import at.letto.tests.service.ScoreService;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.MsgType;

import daten.database.Dokument;
import daten.database.TestAnswerSubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.User;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLfileLTO;

public class TestDetailServiceDatabase {

    /**
     * Static, so every instance and thread of this class shares one cache; loadTestQuestion and
     * loadHtmlQuestion read their QuestionInfo objects from it.
     */
    public static CacheQuestionCalc questionCache = new CacheQuestionCalc(4000);

    /**
     * Built in the constructor from the same EntityManager and UserTransaction as
     * questionRepository, so both repositories work in the persistence context that em also uses
     * for native updates.
     */
    TestDetailRepository testDetailRepository;

    /**
     * Used directly for the native single-column updates, the Dokument lookup by md5, and passed
     * to ScoreService.score.
     */
    private EntityManager em;

    QuestionRepository questionRepository;

    /**
     * Stays null until setLettoConfigDto is called; the two-argument loadTestQuestion passes it
     * on, and with a null config the license check falls back to the test's own key.
     */
    private LettoConfigDto lettoConfigDto;

    /**
     * splitCloze separates the inputs of consecutive cloze parts and splitAnswer separates several
     * answers inside one subquestion; mapToDto splits "a<n>b<c>c" into ["a<n>b","c"], and an empty
     * stored answer at position 0 then yields answers "a" and "b".
     */
    public static final String splitCloze = "<c>";
    public static final String splitAnswer = "<n>";

    /**
     * utx is only handed to the repositories; the config field is not set here and must come from
     * setLettoConfigDto.
     */
    public TestDetailServiceDatabase(EntityManager em, UserTransaction utx) {
        this.testDetailRepository = new TestDetailRepository(em, utx);
        this.questionRepository = new QuestionRepository(em, utx);
        this.em = em;
    }

    /**
     * Prefers the JSON copy kept on the detail; if it is missing or cannot be parsed (the
     * exception is swallowed and a stays null), it falls back to the newest TestAntwort row.
     * Returns null when neither exists. idTest is not read in the body.
     */
    public TestAntwortDto loadAntwortForTestDetail(TestDetailDto td, int idTest) {
        TestAntwortDto a = null;
        if (td.getTestAntwortJson() != null && !td.getTestAntwortJson().isEmpty()) {
            try {
                a = JSON.jsonToObj(td.getTestAntwortJson(), TestAntwortDto.class);
                // Overwrites whatever detail id the JSON held, so later saving and scoring of this
                // answer target td.
                a.setIdDetail(td.getId());
            } catch (Exception e) {}
        }
        // The fallback answer is written back to the DTO and, through a native update, to the
        // testAntwortJson column, so the next load finds the JSON directly.
        if (a==null) {
            a = findLastTestAntwort(td.getId()).orElse( null);
            if (a != null) {
                a.setIdDetail(td.getId());
                td.setTestAntwortJson(JSON.objToJson(a));
                saveTestDetailAnswer(td);
            }
        }
        return a;
    }

    /**
     * lade InputQuestion zu einem TestDetail
     */
    public ObjAndMsg<InputQuestion> loadTestQuestion(int idTestDetail) {
        // An unknown detail id yields a message-only ObjAndMsg instead of an exception.
        return testDetailRepository.findTestDetail(idTestDetail)
                .map(td -> loadTestQuestion(td,td.getIdTest()))
                .orElse(new ObjAndMsg<>("Zugehörige Frage wurde nicht gefunden"));
    }

    /**
     * Copies only id, question id, points, dataset and selector into a fresh DTO; the answer JSON
     * is not copied, so loading the answer always takes the last-TestAntwort path and rewrites the
     * JSON column when an answer exists.
     */
    public ObjAndMsg<InputQuestion> loadTestQuestion(TestDetail td, int idTest) {
        TestDetailDto d = new TestDetailDto();
        d.setId(td.getId());
        d.setIdQuestion((int) td.getFrage().getQuestion().getId());
        d.setPoints(td.getFrage().getPoints());
        d.setDataset(td.getDataset());
        d.setSelektor(td.getSelektor());
        return loadTestQuestion(d,idTest);
    }

    /**
     * Uses the instance config and always loads the stored answer.
     */
    public ObjAndMsg<InputQuestion> loadTestQuestion(TestDetailDto td, int idTest) {
        return loadTestQuestion(td,idTest,true,lettoConfigDto);
    }

    /**
     * Steps: resolve the test properties, fetch the rendered question from the cache, verify the
     * license, load the answer if asked, build the InputQuestion, then strip local project paths
     * from the file list and fill in the remaining fields.
     */
    public ObjAndMsg<InputQuestion> loadTestQuestion(TestDetailDto td, int idTest, boolean loadAnswer, LettoConfigDto config) {
        InputQuestion inp;

        long idTestDetail = td.getId();
        long idQuestion = td.getIdQuestion();

        TestInhaltDto test = ConfigApplication.services.testsService.loadTestInhalt(idTest);
        // When no test is found, getTestBpSammlung supplies defaults with answer shuffling on and
        // per-question feedback.
        TestEigenschaftsDto t = (test!=null) ? test.getTestEigenschaften() : getTestBpSammlung();

        // doPrepareQuestion returns null when decryption fails, and a null result here is reported
        // with the decrypt error message.
        QuestionInfo qInfo = questionCache.load(td.getIdQuestion(),td.getSelektor(), td.getDataset(), config);
        if (qInfo==null) return new ObjAndMsg<>(InputQuestionService.loadDecryptError());
        // The HTML DTO is cloned because the cached QuestionInfo is shared, and changes made while
        // building this InputQuestion must not reach the cached copy.
        QuestionHtmlDTO html_DTO = qInfo.getHtmlDto().clone();
        ErgQuestionDto ergebnisse = qInfo.getErgDto();
        // Stores the question's maximum points from the result DTO on the detail.
        td.setPointsQuestion(ergebnisse.getPunkte());
        if (html_DTO==null || ergebnisse==null) throw new RuntimeException("Fragedaten konnten nicht geladen werden!");

        // Prüfe Lizenz (LicenseKey)
        if (!Cmd.isEmpty(qInfo.getLicenceKey())) {
            // hole Lizenkey aus config Lettoconfig
            LicenseKey license = config!=null ? config.getLicense() : null;
            // License lookup order: the config's license, then the test's stored key, then a key
            // loaded through the test's idLk.
            if (license==null && t!=null) {
                license = t.getLicenseKey();
                if (license==null) {
                    // Test hat keinen LicenseKey, lade ihn über idLk
                    ConfigApplication.repos.testsRepository.findLicenseForTest(t.getIdLk()).ifPresent(l -> t.setLicenseKey(new LicenseKey(l)));
                    license = t.getLicenseKey();
                }
            }
            // The first ';'-separated part of the question's licence key selects the collection.
            // Only the part of the resulting key before ':' must equal the key that decrypted the
            // question. With a stored key "k1:x", the check compares "k1".
            String param = qInfo.getLicenceKey().split(";")[0];
            String key = license.getKeyForBeispielsammlung(param);
            if (key==null || !key.split(":")[0].equals(qInfo.getDecryptKey())) return new ObjAndMsg<>("DecryptError");
        }
        // With loadAnswer false the question is built without any student input.
        TestAntwortDto a = (loadAnswer) ? loadAntwortForTestDetail(td,idTest) : null;

        // erzeuge InputQuestion mit Fragetext und Frage
        inp = InputQuestionService.loadQuestion(td,html_DTO,a,ergebnisse);

        String school = ConfigApplication.leTToProperties.propertyString("school");
        // Each file path has the local project path for the configured school removed before the
        // detail is attached to the result.
        if (td.getFiles()!=null) td.setFiles(td.getFiles().stream().map(f -> TestsService.removeLocalProjectPath(f, school)).collect(Collectors.toList()));

        // ergänze InputQuestion zu fehlenden DTO Objekten
        inp.setTestDetail(td);
        inp.setAntwortMischen(t.isAntwortMischen());
        // A freshly loaded input counts as unchanged.
        inp.getInput().setChanged(false);
        if (qInfo.isCalcError()) inp.setCalcError(true);
        return new ObjAndMsg<>(inp);
    }

    /**
     * Dataset number 0 with an empty dataset string.
     */
    public QuestionInfo loadHtmlQuestion(long idQuestion, LettoConfigDto config) {
        return TestDetailServiceDatabase.questionCache.load((int) idQuestion,0, "", config);
    }

    /**
     * Parses an XML question and renders dataset 0 without going through the cache or the
     * database. Any parse or preparation exception leaves qInfo null, which is reported as a
     * decrypt error. The parameter shadows the field, so the instance config is not used here.
     */
    public ObjAndMsg<InputQuestion> loadTestQuestionFromXml(String xmlQuestion, LettoConfigDto lettoConfigDto) {
        QuestionInfo qInfo = null;
        XMLconfig xmlConf = new XMLconfig();
        BufferedReader reader = new BufferedReader(new StringReader(xmlQuestion));
        try {
            daten.database.Question qu = (daten.database.Question) XMLfileLTO.loadXML(reader, xmlConf, lettoConfigDto);
            qInfo = this.prepareQuestion(qu,0,"", lettoConfigDto);
        } catch (Exception e) {}
        if (qInfo==null) return new ObjAndMsg<>(InputQuestionService.loadDecryptError());
        QuestionHtmlDTO html_DTO = qInfo.getHtmlDto();
        ErgQuestionDto ergebnisse = qInfo.getErgDto();
        if (html_DTO==null || ergebnisse==null) throw new RuntimeException("Fragedaten konnten nicht geladen werden!");

        // Prüfe Lizenz (LicenseKey)
        if (!Cmd.isEmpty(qInfo.getLicenceKey())) {
            // hole Lizenkey aus config Lettoconfig
            LicenseKey license = lettoConfigDto.getLicense();

            // Unlike the database path, the license is checked only when the config carries one;
            // otherwise the question is shown without a key comparison.
            if (license != null) {
                String param = qInfo.getLicenceKey().split(";")[0];
                String key = license.getKeyForBeispielsammlung(param);
                if (key == null || !key.split(":")[0].equals(qInfo.getDecryptKey())) return new ObjAndMsg<>("DecryptError");
            }
        }
        // No stored answer and an empty detail DTO, so the InputQuestion carries no test context.
        TestAntwortDto a = null;
        TestDetailDto td = new TestDetailDto();

        // erzeuge InputQuestion mit Fragetext und Frage
        InputQuestion inp = InputQuestionService.loadQuestion(td,html_DTO,a,ergebnisse);

        // ergänze InputQuestion zu fehlenden DTO Objekten
        inp.setTestDetail(td);
        inp.getInput().setChanged(false);
        return new ObjAndMsg<>(inp);
    }

    /**
     * Fallback test properties when no test exists: answers are shuffled and feedback is per
     * question; all other fields keep the TestEigenschaftsDto defaults.
     */
    private TestEigenschaftsDto getTestBpSammlung() {
        TestEigenschaftsDto t = new TestEigenschaftsDto();
        t.setAntwortMischen(true);
        t.setFeedback(FeedbackMode.FeedbackQuestion);
        return t;
    }

    /**
     * Returns null when the question does not exist. Otherwise it tries every stored license key,
     * empty ones included, stopping at the first that decrypts. It then renders dataset numbers 0
     * to 39 and keeps only those without calculation errors, keyed by their dataset string. A
     * later dataset with the same string replaces an earlier one.
     */
    public QuestionCacheObject loadQuestionForAllDatasets(int idQuestion, LettoConfigDto config) {
        return questionRepository.findQuestionById(idQuestion).map(q -> {
            if (!Cmd.isEmpty(q.getLicenceKey())) {
                List<String> keys = questionRepository.findLizenzen().stream().map(l -> {
                    String param = q.getLicenceKey().split(";")[0];
                    LicenseKey license = new LicenseKey(l);
                    String key = license.getKeyForBeispielsammlung(param);
                    if (key==null) key = "";
                    return key.split(":")[0];
                } ).collect(Collectors.toList());
                for (String key : keys ) {
                    q.decrytForAnzeige(key);
                    if (!q.isDecryptError()) break;
                }
            }
            // alle Datensätze der Frage aufbereiten
            Map<String, QuestionInfo> qInfos = new ConcurrentHashMap<>();
            for (int i=0; i<40; i++) {
                // prepareQuestion decrypts again through decryptQuestion; if that fails it returns
                // null, and that dataset is left out of the map.
                QuestionInfo qi = prepareQuestion(q,i, "", config);
                if (qi!=null && !qi.isCalcError()) qInfos.put(qi.getDataset(), qi);
            }
            QuestionCacheObject qCache = new QuestionCacheObject(qInfos);
            return qCache;
        }).orElse(null);
    }

    /**
     * Dataset chosen by number only, with an empty dataset string.
     */
    public QuestionInfo loadQuestionForDataset(int idQuestion, int dsNr, LettoConfigDto config) {
        return questionRepository.findQuestionById(idQuestion).map(q -> prepareQuestion(q,dsNr,"", config)).orElse(null);
    }

    public QuestionInfo loadQuestionForDataset(int idQuestion, int dsNr, String dataset, LettoConfigDto config) {
        return (questionRepository.findQuestionById(idQuestion)
                .map(q -> prepareQuestion(q,dsNr,dataset, config)).orElse(null));
    }

    /**
     * For each stored license it derives the key for the collection named by the first ';' part of
     * the licence key, keeping the text before ':'. Null keys become empty and are skipped. It
     * returns the first key with which decryption succeeds. It returns "" when the question has no
     * licence key or no key works, so callers check q.isDecryptError() instead of the returned
     * string.
     */
    private String decryptQuestion(daten.database.Question q) {
            // Prüfe Lizenz (LicenseKey) und dekodiere die Frage
        if (!Cmd.isEmpty(q.getLicenceKey())) {
            List<String> keys = questionRepository.findLizenzen().stream().map(l -> {
                String param = q.getLicenceKey().split(";")[0];
                LicenseKey license = new LicenseKey(l);
                String key = license.getKeyForBeispielsammlung(param);
                if (key==null) key = "";
                return key.split(":")[0];
            } ).collect(Collectors.toList());
            for (String key : keys ) {
                if (!Cmd.isEmpty(key)) {
                    q.decrytForAnzeige(key);
                    // suche nach key, mit dem das Dekodieren funktioniert
                    if (!q.isDecryptError()) return key;
                }
            }
        }
        return "";
    }


    /**
     * Formats a number with a unit. Non-numeric text is silently treated as 0, and an unparsable
     * unit returns the number text unchanged.
     */
    public String getDatasetWert(String zahl, String eh) {
        Einheit e=null;
        double wert=0;
        try {
            wert = Double.parseDouble(zahl);
        } catch (Exception ex) {}
        try {
            e = new ZielEinheit(eh).getEinheit();
        } catch (Exception ex) {
            return zahl+"";
        }
        CalcDoubleEinheit zg = new CalcDoubleEinheit(wert, new RechenEinheitNumeric(e), e);
        return zg.toString();
    }

    /**
     * bereite die Nummer dsNr auf und fülle QuestionInfo
     */
    private QuestionInfo prepareQuestion(daten.database.Question q, int dsNr, String dataset, LettoConfigDto config) {
        QuestionInfo qi = doPrepareQuestion(q, dsNr, dataset, config);
        LeTToLogger.logQuestionLogger("prepare-finished-"+q.getId()+"-"+dsNr);
        return qi;
    }

    /**
     * Returns an error text, and an empty text on success (doPrepareQuestion treats any non-empty
     * result as a calculation error); it runs with a new, empty User.
     */
    public String loadQuestionFull(daten.database.Question q, Integer dsNr, String dataset, LettoConfigDto lettoConfigDto) {
        return q.loadQuestion(dsNr,dataset, false, lettoConfigDto, new User());
    }

    /**
     * Subquestions are named first because the hidden-subquestion step later matches HTML entries
     * to subquestions by name. A single unnamed subquestion becomes "Q0". Otherwise only unnamed
     * ones get "Qx" plus a counter that counts only them, so unnamed, "A", unnamed become Qx0, A,
     * Qx1.
     */
    public QuestionInfo doPrepareQuestion(daten.database.Question q, int dsNr, String dataset, LettoConfigDto lettoConfigDto) {
        LeTToLogger.logQuestionLogger("prepare-"+q.getId()+"-"+dsNr);
        if (q.getSubQuestions()!=null && q.getSubQuestions().size()==1 && Cmd.isEmpty(q.getSubQuestions().get(0).getName())) q.getSubQuestions().get(0).setName("Q0");
        int i=0;
        for (daten.database.SubQuestion subQuestion : q.getSubQuestions()) {
            if (Cmd.isEmpty(subQuestion.getName())) {
                subQuestion.setName("Qx"+i++);
            }
        }
        // dekodiere Rohdaten in Question
        String decryptKey = decryptQuestion(q);

        // Wenn Frage nicht dekodiert werden kann, null zurückgeben
        if (q.isDecryptError()) {
            LeTToLogger.logQuestionLogger("Decrypt-Error-"+q.getId()+"-"+dsNr);
            return null;
        }
        // AtomicBoolean because the flag is set inside the stream lambdas below, which can only
        // capture effectively final variables.
        AtomicBoolean calcError = new AtomicBoolean(false);
        // ermittle Fehler. wenn es eine fehlerhafte Frage ist, brich die Rechnung ab und sende Fehlermeldung zurück
        String errMsg = "";
        // On a calculation error, it returns early with an empty result DTO and the error text as
        // the first subquestion's HTML, flagged as a calculation error; loadQuestionForAllDatasets
        // drops such datasets.
        String err = loadQuestionFull(q,dsNr,dataset, lettoConfigDto);
        if (!Cmd.isEmpty(err)) {
            calcError.set(true);
            errMsg += "<H3>Fehler beim Berechnen der Lösung für die Frage: "+err+"</H3>";
            ErgQuestionDto erg = new ErgQuestionDto();
            QuestionHtmlDTO htmlDTO = new QuestionHtmlDTO();
            htmlDTO.getFirstSubquestion().setHtmlText(errMsg);
            LeTToLogger.logQuestionLogger("ErrCalcResult-"+q.getId()+"-"+dsNr);
            return new QuestionInfo((int)q.getId(),dataset, dsNr, decryptKey, q.getLicenceKey(), htmlDTO, erg, true, errMsg);
        }

        // erzeuge aus der Frage die Musterlösungen
        ErgQuestionDto erg = new ErgQuestionDto();
        erg.setLettoDatasetDefinitions(q.getLettoDatasetDefinitions());
        erg.setMaximaConst(q.getMaximaConst());
        erg.setUseSymbolicMode(q.isUseSymbolicMode());
        erg.setUnitPenalty(q.getUnitPenalty());

        // Normalises the deduction to a percent string: "0.25" becomes "25.0%", "10%" stays as is,
        // and null or non-numeric text (such as "") is kept unchanged.
        String abzug = q.getAbzug();
        if (abzug==null) abzug="";
        if (!abzug.contains("%")) {
            try {
                abzug = (Double.parseDouble(abzug)*100.0)+"%";
            } catch (Exception ex) {}
        }
        erg.setAbzug(abzug);

        // Punkte der Frage, bei MoodleClozeCalc die Summe der Subquestion-Punkte
        erg.setPunkte(q.getPunkte());
        // For MoodleClozeCalc the points are the sum of the subquestion grades, so grades 1.0 and
        // 2.5 give 3.5 instead of the question's own points.
        if (q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) erg.setPunkte(q.getSubQuestions().stream().map(sq -> sq.getGrade()).collect(Collectors.summingDouble(Double::doubleValue)));

        erg.setStreng(q.isStreng());
        // Builds one result DTO per subquestion and answer. The gap-text mode overrides the unit:
        // CaseSensitive sets "=", RegularExpression sets "", and every other mode takes the
        // answer's unit.
        erg.setErgSubquestions(q.getSubQuestions().stream().map(sq -> {
            ErgSubquestionDto ergSq = new ErgSubquestionDto();
            ergSq.setSqName(sq.getName());
            ergSq.setGrade(sq.getGrade());
            ergSq.setSchwierigkeit(sq.getSchwierigkeit());
            ergSq.setErgAnswers(sq.getAnswers().stream().map(a -> {
                ErgAnswerDto ans = new ErgAnswerDto();
                if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.CaseSensitive))  ans.setEinheit("=");
                else if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.RegularExpression))  ans.setEinheit("");
                else ans.setEinheit(a.getEinheit());

                // Any answer whose result is a CalcError marks the whole dataset as erroneous.
                if (a.getErg()!=null && a.getErg() instanceof CalcError) calcError.set(true);
                ans.setErg(a.getErg());

                ans.setFeedback(a.getFeedback());
                ans.setFraction(a.getFraction());
                ans.setText(a.getText());
                // Single-choice answers store their HTML text as the answer text instead of the
                // plain text.
                if (sq.getMode().equals(SQMODE.SINGLECHOICE)) ans.setText(a.getTextHtml());

                ans.setToleranz(a.getToleranz());
                ans.setZielEinheit(a.getZielEinheit());
                return ans;
            }).collect(Collectors.toList()));
            return ergSq;
        }).collect(Collectors.toList()));


        // Set when a rendered cloze text still contains the sequence {=; this marks the dataset as
        // erroneous just like a calculation error.
        AtomicBoolean renderError = new AtomicBoolean(false);
        // erzeuge Question mit Text und fülle SubQuestion Antworten und SubQuestion Inputs
        QuestionHtmlDTO htmlDTO = new QuestionHtmlDTO();
            htmlDTO.setName(q.getName());
            htmlDTO.setPluginDefinition(q.getPlugins());
            htmlDTO.setQuestionType(q.getQuestionType());
            htmlDTO.setSingle(q.getSingle());
            htmlDTO.setAddDocumentsPossible(q.isAddDocumentsPossible());
            htmlDTO.setPlugins(q.getPluginList());
            htmlDTO.setFeedback(q.getTextFeedback());
            htmlDTO.setRandomDataset(q.isRandomDataset());
            // One HTML subquestion per cloze part in text order; a cloze part without a linked
            // subquestion becomes a text-only entry with no mode or answers.
            htmlDTO.setSubQuestions(
                  q.getClozeQuestions().stream().map(cq -> {
                        SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(htmlDTO);
            String angabe = cq.getAngabe();
            if (angabe.contains("{=")) renderError.set(true);
                        sq.setHtmlText(angabe);
                        if (cq.getSq()!=null) {
                            sq.setIdSq((int)cq.getSq().getId());

                            try {
                                sq.setValidierungsInfo(cq.getSq().getFirstAnswer().getErg().getValidationInfo());
                            } catch (Exception e) {}

                            // The same mode override as in the result DTOs: CaseSensitive gives
                            // TEXT, RegularExpression gives REGEXP, and otherwise the
                            // subquestion's own mode is used.
                            if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.CaseSensitive))  sq.setMode(SQMODE.TEXT);
                            else if (q.getSingle()!=null && q.getSingle().equals(LueckentextMode.RegularExpression))  sq.setMode(SQMODE.REGEXP);
                            else                                                            sq.setMode(cq.getSq().getMode());

                            sq.setName(cq.getSq().getName());
                            // The target type is the simple class name of the first answer's
                            // answer object.
                            sq.setZielTyp(cq.getSq().getFirstAnswer().getAnswer().getClass().getSimpleName());
                            sq.setFeedback(cq.getSq().getTextFeedback());
                            sq.setAnswers(cq.getSq().getAnswers().stream().map(a -> {
                                AnswerHtmlDTO an = new AnswerHtmlDTO();
                                an.setHtmlText(a.getTextHtml());
                                an.setHtmlAnswer(a.getAnswerImg());
                                an.setShortAnswer(a.getAnswer());
                                an.setZielEinheit(a.getZielEinheit());
                                an.setFeedback(a.getFeedback());
                                return an;
                            }).collect(Collectors.toList()));
                            sq.setPluginDto(cq.getSq().getPluginDto());
                            sq.setPluginName(cq.getSq().getPluginName());
                            sq.setMatrixInp(cq.getSq().getMatrixInput());

                            // Shuffling comes from the DTO, then from the subquestion; if both are
                            // null it defaults to Mischen for multiple choice, single choice and
                            // Zuordnung, and for MoodleCloze questions in DragAndDrop mode.
                            SQMODE mode = cq.getSq().getMode();
                            AntwortenMischen shuffleAnswers = sq.getAntwortenMischen();
                            if (shuffleAnswers==null) shuffleAnswers = cq.getSq().getShuffleAnswers();
                            if (shuffleAnswers==null && (mode==SQMODE.MULTICHOICE || mode==SQMODE.SINGLECHOICE || mode== SQMODE.ZUORDNUNG ||
                                                        (sq.getParent().getQuestionType()== QuestionType.MoodleCloze && sq.getParent().getSingle()== LueckentextMode.DragAndDrop))) {
                                shuffleAnswers = AntwortenMischen.Mischen;
                            }
                            sq.setAntwortenMischen(shuffleAnswers);
                        }
                        return sq;
                    }).collect(Collectors.toList())
            );

        // ergänze weitere Subquestions, die im Fragetext nicht vorkommen
            htmlDTO.getSubQuestions().addAll(
                    q.getSubQuestions().stream().filter(sq -> htmlDTO.getSubQuestions().stream().noneMatch(x -> x.getName()!=null && x.getName().equals(sq.getName()))).map(cq -> {
                        SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(htmlDTO);
                        sq.setHtmlText("");
                        sq.setVisible(false);
                        sq.setIdSq((int)cq.getId());
                        sq.setMode(cq.getMode());
                        sq.setName(cq.getName());
                        sq.setZielTyp(cq.getFirstAnswer().getAnswer().getClass().getSimpleName());

                        try {
                            sq.setValidierungsInfo(cq.getFirstAnswer().getErg().getValidationInfo());
                        } catch (Exception e) {}

                        sq.setFeedback(cq.getTextFeedback());
                        // Unlike the cloze branch, these answers carry no target unit or feedback.
                        sq.setAnswers(cq.getAnswers().stream().map(a -> {
                            AnswerHtmlDTO an = new AnswerHtmlDTO();
                            an.setHtmlText(a.getTextHtml());
                            an.setHtmlAnswer(a.getAnswerImg());
                            an.setShortAnswer(a.getAnswer());
                            return an;
                        }).collect(Collectors.toList()));
                        sq.setPluginDto(cq.getPluginDto());
                        sq.setPluginName(cq.getPluginName());
                        sq.setMatrixInp(cq.getMatrixInput());

                        SQMODE mode = cq.getMode();
                        AntwortenMischen shuffleAnswers = sq.getAntwortenMischen();
                        if (shuffleAnswers==null) shuffleAnswers = cq.getShuffleAnswers();
                        // The default here omits the DragAndDrop case of the cloze branch.
                        if (shuffleAnswers==null && (mode==SQMODE.MULTICHOICE || mode==SQMODE.SINGLECHOICE || mode== SQMODE.ZUORDNUNG)) {
                            shuffleAnswers = AntwortenMischen.Mischen;
                        }
                        sq.setAntwortenMischen(shuffleAnswers);
                        return sq;
                    }).collect(Collectors.toList())
            );

        // Essay questions always use free-text input on their first subquestion.
        if (q.getQuestionType().equals(QuestionType.MoodleEssay)) htmlDTO.getFirstSubquestion().setMode(SQMODE.FREITEXT);

        // zuerst Fehlermeldungen nach vor schreiben
        if (!Cmd.isEmpty(errMsg)) htmlDTO.getFirstSubquestion().setHtmlText(errMsg + htmlDTO.getFirstSubquestion().getHtmlText());

        // The dataset counts as erroneous when either a calculation or a rendering error was
        // found.
        return new QuestionInfo((int)q.getId(),dataset, dsNr, decryptKey, q.getLicenceKey(), htmlDTO, erg, calcError.get() || renderError.get(), errMsg);
    }

    /**
     *  wandelt eine gespeicherte TestAntwort in ein TestAntwortDto um
     */
    private TestAntwortDto mapToDto(daten.database.TestAntwort ta) {
        TestAntwortSqDto sqAnswer;
        TestAntwortDto a = new TestAntwortDto();
        a.setId(ta.getId());
        a.setPoints((ta.getPoints()!=null) ? ta.getPoints().doubleValue() : 0.0);
        a.setManuellScored(ta.isManellScored());
        a.setUserReScore(ta.getUserReScore());
        a.setBewertung(ta.getBewertung());
        a.setTimestamp(ta.getTimestamp());
        a.setIdDetail(ta.getTestDetail().getId());

        String antwort;
        String answerText = ta.getEingabe();
        if (answerText==null) answerText="";
        boolean newInput = answerText.startsWith("inp:");
        answerText = answerText.replaceAll("^inp:","").replaceAll("^answered","");

        String[] ansTexte = answerText.split(splitCloze);    // Antworten der Cloze-Teile, falls answer leer ist
        int i=0;
        // The counter i pairs each subquestion with the cloze part at the same position, used only
        // when the subquestion's own stored answer is empty.
        for (daten.database.TestAnswerSubQuestion s : ta.getAntwortenSubquestions()) {
            sqAnswer = new TestAntwortSqDto(s.getSubQuest(), a);
            a.getSqAntworten().add(sqAnswer);
            Score sc = s.getScored();
            // A teacher-scored subquestion is re-labelled from its points. With soll 2, ist 1.97
            // exceeds 1.96 and is fully correct, ist 0.01 is wrong, and ist 1.5 is partially
            // correct; other score values keep their status.
            if (s.isLehrerScored()) {
                switch (sc) {
                    case MEHRFACHANTWORT_OK:
                    case MEHRFACHANTWORT_TW_RICHTIG:
                    case EINHEITENFEHLER:
                    case FALSCH:
                    case OK:
                    case TEILWEISE_OK:
                        // Lehrerbeurteilung anhand der vergebenen Punkte
                        double soll = s.getSoll(); double ist = s.getIst();
                        if (ist > soll*0.98)         sc = Score.MEHRFACHANTWORT_OK_LEHRER;
                        else if (ist<0.02)           sc = Score.FALSCH_Lehrer;
                        else                         sc = Score.MEHRFACHANTWORT_TW_RICHTIG_LEHRER;
                        break;
                    default:
                        break;
                }
            }
            try {
                sqAnswer.setScored(sc);
                sqAnswer.setScoreText(s.getScoreText());
                sqAnswer.setScoreInfo(s.getScoreInfo());
                sqAnswer.setInput(s.getAnswer());
                sqAnswer.setIst(s.getIst());
                sqAnswer.setSoll(s.getSoll());
                int pos;
                antwort = s.getAnswer();
                if (Cmd.isEmpty(antwort) && ansTexte.length>i) antwort = ansTexte[i];
                // Everything from ":Rf" onwards is cut off the answer text before splitting.
                if ((pos=antwort.indexOf(":Rf"))>=0) antwort = antwort.substring(0,pos);
                i++;
                // The limit -1 keeps trailing empty entries, so "a<n>" yields the answers "a" and
                // "".
                sqAnswer.setAntworten(Arrays.stream(antwort.split(splitAnswer,-1)).map(ax -> new TestAnswerDetailDto(ax)).collect(Collectors.toList()));
            } catch (Exception e) {
                newInput = false;
                break;
            }
        }
        return a;
    }

    /**
     * Maps the newest stored answer of each given detail id to DTOs.
     */
    public List<TestAntwortDto> findMissingTestAnswers(Set<Integer> ids) {
        return testDetailRepository.findLastTestAntworten(ids).stream().map(ta -> mapToDto(ta)).collect(Collectors.toList());
    }

    public List<TestAntwortDto> findTestAntwortenForDetail(int idDetail) {
        return testDetailRepository.findTestAntworten(idDetail).stream().map(ta -> mapToDto(ta)).collect(Collectors.toList());
    }

    public Optional<TestAntwortDto> findLastTestAntwort(int idTestDetail) {
        return testDetailRepository.findLastTestAntwort(idTestDetail).map(ta -> mapToDto(ta));
    }

    /**
     * An empty answer in nichtBeurteilen mode is not saved when the test has no fixed order, and
     * null is returned. A teacher-scored answer stays unchanged unless clearLehrerBeurteilung is
     * set: reScore returns it silently, and the other modes return it with a message.
     */
    public ObjAndMsg<TestAntwortDto> saveAnswer(AnswerMode mode, TestAntwortDto a, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        String answerString = ScoreService.getAnswerText(a);
        if (answerString.length()==0 && mode == AnswerMode.nichtBeurteilen && !t.isFixReihenfolge()) return null;
        int erlaubteVersuche = (t!=null) ? t.getErlaubteVersuche() : 0;
        // Counts the answers already saved for the detail; a detail id of 0 counts as none.
        long anz = (a.getIdDetail()>0) ? testDetailRepository.countTestAntworten(a.getIdDetail()) : 0;
        if (a.isManuellScored() && !clearLehrerBeurteilung) {
            if (mode==AnswerMode.reScore) return new ObjAndMsg<>(a);
            else return new ObjAndMsg<>(a,new Msg("Testfrage wurde durch den Lehrer beurteilt und kann daher nicht mehr geändert werden"));
        }
        return score(mode, a, anz, clearLehrerBeurteilung, t);
    }

    /**
     * Rejects a new scored attempt when the saved count reaches a positive limit and the test has
     * no deduction for repeated answers. With a limit of 3 and 3 saved answers it refuses; a limit
     * of 0 means unlimited. The question is then reloaded, so the current rendered data is used
     * for scoring.
     */
    public ObjAndMsg<TestAntwortDto> score(AnswerMode mode, TestAntwortDto a, long anz, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        if (a==null) return null;
        a.setIdTest((t!=null) ? t.getId() : 0);
        ObjAndMsg<InputQuestion> ret;
        int erlaubteVersuche = (t!=null) ? t.getErlaubteVersuche() : 0;
        if (mode!=AnswerMode.reScore && a.getBewertung()!=Score.NotScored && anz>=erlaubteVersuche && erlaubteVersuche>0 && !t.isAbzugBeiMehrfachantwort())
            return new ObjAndMsg<>(null,new Msg("Antwort kann nicht mehr gespeichert werden, weil die maximale Anzahl an Versuchen überschritten wurde."));
        ret = loadTestQuestion(a.getIdDetail());
        if (!ret.isOk()) return new ObjAndMsg<>(a,ret.msg);
        final InputQuestion q = ret.object;
        // Keeps the previously stored input before the new answer replaces it.
        q.setInputOld(q.getInput());
        if (mode!=AnswerMode.reScore && a.getBewertung()!=Score.NotScored) {
            // With deduction for repeated answers enabled, exceeding the limit is still refused
            // when the question defines no deduction.
            if (anz >= erlaubteVersuche && erlaubteVersuche>0 && Cmd.isEmpty(q.getErgebnis().getAbzug()) && t.isAbzugBeiMehrfachantwort())
                return new ObjAndMsg<>(null, new Msg("Antwort kann nicht mehr gespeichert werden, weil die maximale Anzahl an Versuchen überschritten wurde."));
            // Id 0 makes saveStudentAnswerToDB insert a new TestAntwort instead of overwriting the
            // previous attempt.
            a.setId(0);
            a.setTimestamp(new Date());
        }
        InputQuestionService.addAnswerToQuestion(q,a);
        if (anz<0) anz = testDetailRepository.countTestAntworten(a.getIdDetail());
        return new ObjAndMsg(score(mode, q, clearLehrerBeurteilung, t));
    }

    /**
     * Only beurteilen and reScore call ScoreService; any other mode leaves the answer NotScored
     * with 0 points. reScore keeps the original timestamp.
     */
    public TestAntwortDto score(AnswerMode mode, InputQuestion q, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        double punkte = 0;
        TestAntwortDto a = q.getInput();
        ScoreInfoDto scoreInfo = (mode == AnswerMode.beurteilen || mode == AnswerMode.reScore) ? ScoreService.score(q,t, em) : null;
        if (scoreInfo==null) a.setBewertung(Score.NotScored);
        else {
            punkte = scoreInfo.punkte;
            a.setBewertung(scoreInfo.status);
        }
        if (mode!=AnswerMode.reScore) a.setTimestamp(new Date());

        if (clearLehrerBeurteilung) a.setManuellScored(false);
        a.setPoints(punkte);
        a.setBewertung((scoreInfo!=null) ? scoreInfo.status : Score.NotScored);
        if (scoreInfo!=null) {
            // Each per-subquestion score info is copied to the first answer entry with the same
            // subquestion.
            for (ScoreInfoDto sub : scoreInfo.getSubInfo().values()) {
                a.getSqAntworten().stream().filter(sq -> sq.getSq().equals(sub.getSq())).findFirst().ifPresent(s -> {
                    s.setScoreInfo(sub.getHtmlScoreInfo());
                    s.setFeedback(sub.getFeedback());
                });
            }
        }
        return a;
    }

    /**
     * Updates the TestAntwort with the answer's id or inserts a new one, then stores the generated
     * id in the DTO before serialising it into the detail's JSON, so the JSON points at the saved
     * row. When the detail does not exist it returns an empty TestAntwortDto with an empty
     * message.
     */
    public ObjAndMsg<?> saveStudentAnswerToDB(TestAntwortDto a) {
        if (a.getIdDetail()==0) return new ObjAndMsg<>("ID TestDetail = 0, das darf nicht sein!");
        return testDetailRepository.findTestDetailEntity(a.getIdDetail()).map(d -> {
            final TestAntwort ta = testDetailRepository.findTestAntwort(a.getId()).orElse(new TestAntwort());
            loadTestAntwort(a, ta, d);
            ObjAndMsg<TestAntwort> erg = testDetailRepository.saveEntity(ta);
            if (erg.isOk()) {
                TestAntwort t_a = erg.object;
                a.setId(t_a.getId());
                d.setTestAntwortJson(JSON.objToJson(a));
                ObjAndMsg<TestDetail> ergTd = testDetailRepository.saveEntity(d);
                if (!ergTd.isOk()) {
                    return new ObjAndMsg(a, ergTd.msg.getMeldung());
                }
                return new ObjAndMsg(a);
            } else {
                return new ObjAndMsg(erg.msg.getMeldung());
            }

        }).orElse(new ObjAndMsg<>(new TestAntwortDto(),""));
    }

    /**
     * Copies the DTO onto the entity. The existing subquestion list is cleared before being
     * replaced by a new list, and a missing ist is stored as -1.0.
     */
    public static void loadTestAntwort(TestAntwortDto a, TestAntwort ta, TestDetail d) {
        ta.setBewertung(a.getBewertung());
        ta.setTestDetail(d);
        ta.setPoints(a.getPoints());
        ta.setManellScored(a.isManuellScored());
        ta.setTimestamp(a.getTimestamp());
        ta.setUserReScore(a.getUserReScore());
        ta.getAntwortenSubquestions().clear();
        ta.setAntwortenSubquestions(a.getSqAntworten().stream().map(aSq -> {
            TestAnswerSubQuestion tas = new TestAnswerSubQuestion();
            tas.setParent(ta);
            tas.setAnswer(ScoreService.getAnswerTextSubQuest(aSq));
            tas.setIst((aSq.getIst()!=null) ? aSq.getIst().doubleValue() : -1.0);
            tas.setLehrerScored(aSq.isLehrerScored());
            tas.setOrigIst(aSq.getOrigIst());
            tas.setScoreAnzahl(aSq.getScoreAnzahl());
            tas.setScored(aSq.getScored());
            tas.setScoreInfo(aSq.getScoreInfo());
            tas.setScoreText(aSq.getScoreText());
            tas.setSoll(aSq.getSoll());
            tas.setSubQuest(aSq.getSq());
            return tas;
        }).collect(Collectors.toList()));

    }

    // Speichern der Dateipfade zum TestDetail
    public void saveTestDetailFilePath(TestDetailDto td) {
        String files = TestDetailDto.getAsString(td.getFiles());
        String sql = "update testDetails set FILESFORDETAIL = ?1 where id = ?2";
        testDetailRepository.execUpdateQuery(() -> em.createNativeQuery(sql).setParameter(1, files).setParameter(2, td.getId()));
    }

    public void saveTestDetailDataset(int id, String dataset) {
        String sql = "update testDetails set DATASET = ?1 where id = ?2";
        testDetailRepository.execUpdateQuery(() -> em.createNativeQuery(sql).setParameter(1, dataset).setParameter(2, id));
    }

    // Speichern der Antwort als JSON im TestDetail
    public void saveTestDetailAnswer(TestDetailDto td) {
        String jsonAnswer = td.getTestAntwortJson();
        String sql = "update testDetails set testAntwortJson = ?1 where id = ?2";
        testDetailRepository.execUpdateQuery(() -> em.createNativeQuery(sql).setParameter(1, jsonAnswer).setParameter(2, td.getId()));
    }

    // speichere Feedback zu Test Detail
    public void saveTestDetailFeedback(int id, String feedback) {
        String sql = "update testDetails set individualFeedback = ?1 where id = ?2";
        testDetailRepository.execUpdateQuery(() -> em.createNativeQuery(sql).setParameter(1, feedback).setParameter(2, id));
    }

    /**
     * Refuses when fewer than two answers exist, so a detail always keeps at least one. After the
     * delete, the JSON copy is rewritten from the now newest answer, so loadAntwortForTestDetail
     * does not return the deleted one. These queries use entity names, not table names.
     */
    public void delTestAntwort(int idTestAntwort, int idDetail) {
        long anz = testDetailRepository.countTestAntworten(idDetail);
        if (anz<2) {
            throw new RuntimeException("Es muss mehr als eine Antwort vorhanden sein. Die letze Antwort kann nicht gelöscht werden");
        }
        String sql = "delete from TestAntwort a where a.id = :id";
        testDetailRepository.execUpdate(sql, new JpaParam("id",idTestAntwort));
        findLastTestAntwort(idDetail).ifPresent(a -> {
            String jsonAnswer = JSON.objToJson(a);
            testDetailRepository.execUpdate("update TestDetail set testAntwortJson = :ta where id = :id"
                    , new JpaParam("id",idDetail), new JpaParam("ta",jsonAnswer));
        });
    }

    /**
     * Stores the file as a Dokument, links it as the detail's feedback document and returns its
     * image URL, built from md5 and type; it returns "" when the detail does not exist.
     */
    public String saveFeedbackFileToTestDetail(int idTestDetail, byte[] fileContent, String filename) {
        return testDetailRepository.findTestDetailEntity(idTestDetail).map(td -> {
            Dokument d = saveFileToDocument(fileContent, filename).object;
            td.setFeedbackDocument(d);
            String webpath = "";
            d.getFilename();
            testDetailRepository.saveEntity(td);
            ImageService imgService = ServerConfiguration.service.getImageService();
            return imgService.getURL(d.getMd5()+"."+d.getTyp());
        }).orElse("");
    }

    /**
     * The extension is the lower-cased text after the last dot, so "Bild.PNG" gives "png" and a
     * name without a dot gives "". A non-empty checkFilesystem result means the file system is
     * unavailable. The bytes are then kept in the entity with a locally computed md5; otherwise
     * the image service stores them and its returned name, minus ".ext", becomes the md5.
     */
    public ObjAndMsg<Dokument> saveFileToDocument(final byte[] fileContent, final String filename) {
        Dokument d = new Dokument();

        String msg="";
        ImageService imgService = ServerConfiguration.service.getImageService();
        String ext = "";
        final Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(filename);
        if (m.find()) ext = m.toMatchResult().group(1).toLowerCase();

        d.setTyp(ext);
        d.setFileSize(fileContent.length);
        d.setFilename(filename);

        // wenn das Filesystem nicht verfügbar ist, wird der Inhalt im Dokument gespeichert
        if (!imgService.checkFilesystem().isEmpty()) {
            msg = "Bild konnte nicht am Filesystem abgelegt werden!";
            d.setContent(fileContent);
            d.setMd5( ENCRYPT.md5(fileContent));
        } else {
            String md5 = imgService.saveByteArrayImage(fileContent, ext);
            md5 = md5.replaceAll("\\."+ext,"");
            d.setMd5(md5);
        }

        // verwende ein vorhandenes Dokument mit gleicher md5, falls es eines gibt
        return new ObjAndMsg(em.createQuery("select d from Dokument d where d.md5 =:md5", Dokument.class).setParameter("md5",d.getMd5()).getResultStream().findFirst().orElse(d), new Msg(msg, MsgType.OK));
    }


    /**
     * Only unlinks the feedback document; the Dokument record itself is not deleted here.
     */
    public void removeFeedbackFileFromTestDetail(int idTestDetail) {
        testDetailRepository.findTestDetailEntity(idTestDetail).ifPresent(td -> {
            td.setFeedbackDocument(null);
            testDetailRepository.saveEntity(td);
        });
    }

    public LettoConfigDto getLettoConfigDto() {
        return lettoConfigDto;
    }

    /**
     * Sets the config that the two-argument loadTestQuestion uses for license lookup.
     */
    public void setLettoConfigDto(LettoConfigDto lettoConfigDto) {
        this.lettoConfigDto = lettoConfigDto;
    }
}
