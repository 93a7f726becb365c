/*
 * Builds per-option answer statistics for the multiple-choice questions of one test.
 * loadErgebnisseProFrage walks groups, sections, groupings and test questions, and the first add
 * overload registers each question that has a multiple-choice subquestion. It then loads every
 * attempt's details, and the second add attaches each detail to its registered question. Last, for
 * each multiple-choice subquestion it tallies the ticks per option, writes the tallies into the
 * first answer and renders an InputQuestion. A HashMap keyed by test-question id carries the state
 * between these steps, so questions must be registered before details are added.
 */
package letto.service;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.testquestion.service.InputQuestionService;
import at.letto.testquestion.service.TestsService;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.SQMODE;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import letto.config.application.ConfigApplication;

public class ErgebisStatistikService {

    /**
     * Loads the rendered question for tf and registers it under the test-question id only if at
     * least one subquestion is MULTICHOICE, so other questions never enter the map.
     */
    public static void add(HashMap<Integer, FrageInfoDto> fragenHash, TestFrageDto tf, LettoConfigDto lettoConfig) {
        QuestionInfo q = ConfigApplication.services.tdService.loadQuestionForDataset(tf.getIdQuestion(), 0, lettoConfig);
        if (q.getHtmlDto().getSubQuestions().stream().anyMatch(sq->sq.getMode()== SQMODE.MULTICHOICE)) {
            FrageInfoDto i = new FrageInfoDto(tf, q);
            fragenHash.put(tf.getId(), i);
        }
    }

    /**
     * Details whose test question was not registered, such as questions without multiple choice,
     * are dropped.
     */
    public static void add(HashMap<Integer, FrageInfoDto> fragenHash, TestDetailDto td) {
        if (fragenHash.containsKey(td.getIdTestFrage())) fragenHash.get(td.getIdTestFrage()).getAntworten().add(td);
    }

    public static List<InputQuestion> loadErgebnisseProFrage(int idTest, EntityManager em, LettoConfigDto lettoConfigDto) {
        HashMap<Integer, FrageInfoDto> fragenHash = new HashMap<>();
        TestInhaltDto test = ConfigApplication.services.testsService.loadTestInhalt(idTest);
        // Alle Fragen mit Mehrfachauswahl und deren QuestionInfo laden
        test.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream).map(b -> b.getGruppierungen()).flatMap(Collection::stream).map(gr -> gr.getTestFragen()).flatMap(Collection::stream).forEach(tf -> {
            add(fragenHash, tf,lettoConfigDto);
        });
        // Die Antworten aller Versuche den Fragen zuordnen
        TestsService testService = ConfigApplication.services.testsService;
        testService.loadTestVersucheSimple(idTest).stream().map(v -> testService.loadDetailsInTestVersuch(v, test)).map(v -> v.getBereiche()).flatMap(Collection::stream).map(b -> b.getTestDetails()).flatMap(Collection::stream).forEach(td -> {
            add(fragenHash, td);
        });
        // die Ergebnisankreuzungen der Mehrfachauswahl statistisch setzen
        fragenHash.values().forEach(i -> {
            // sqNr counts every subquestion, not only multiple-choice ones, so it stays aligned
            // with the index into each answer's getSqAntworten list.
            int sqNr = 0;
            for (SubQuestionHtmlDTO sq : i.getQ().getHtmlDto().getSubQuestions()) {
                if (sq.getMode() == SQMODE.MULTICHOICE) {
                    // Makes one Sum per answer option of this subquestion, in the same order as
                    // the options.
                    List<Sum> sum = sq.getAnswers().stream().map(x -> new Sum()).collect(Collectors.toList());
                    for (TestDetailDto td : i.getAntworten()) {
                        try {
                            // If a detail lacks this subquestion or has more options than Sum
                            // entries, an exception is thrown and the catch skips the rest of that
                            // detail.
                            TestAntwortSqDto inp = td.getTestAntwort().getSqAntworten().get(sqNr);
                            int aNr = 0;
                            for (TestAnswerDetailDto a : inp.getAntworten()) {
                                // Feeds 1 when the server-side checkbox flag is set, else 0, so
                                // two attempts ticking option 0 give that option's Sum two ones.
                                sum.get(aNr++).count(a.isServerCB() ? 1 : 0);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // The first detail serves as the template: its option inputs are overwritten
                    // with the tally strings, so that detail object is changed in place.
                    if (i.getAntworten().size() > 0) try {
                        TestDetailDto td = i.getAntworten().get(0);
                        int j = 0;
                        TestAntwortSqDto sqA = td.getTestAntwort().getSqAntworten().get(sqNr);
                        for (TestAnswerDetailDto a : sqA.getAntworten()) {
                            a.setInput(sum.get(j++).toString());
                        }
                        InputQuestion qx = InputQuestionService.loadQuestion(td, i.getQ().getHtmlDto(), td.getTestAntwort(), i.getQ().getErgDto());

                        // Soll für die InputQuestion auf 0 setzen
                        qx.getInput().getSqAntworten().forEach(sqAnswer -> sqAnswer.setSoll(0.0));

                        i.setInp(qx);
                    } catch (Exception e) {
                    }
                }
                sqNr++;
            }
        });
        // A registered question with no answers never reaches setInp, so its entry in the returned
        // list is null.
        return fragenHash.values().stream().map(i -> i.getInp()).collect(Collectors.toList());
    }


}
