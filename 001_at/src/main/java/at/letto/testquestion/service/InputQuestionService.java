package at.letto.testquestion.service;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgQuestionDto;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgSubquestionDto;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.tools.enums.QuestionType;

import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

/** Methoden um aus einem HTML und den alten Antworten eine InputQuestion zu erzeugen */
public class InputQuestionService {

    /** liefert alle Daten für die Frage inkl. der Angabe zurück, mit der die Formularantworten überprüft werden können */
    public static InputQuestion loadQuestion(int idDetail, QuestionHtmlDTO angabe) {
        return loadQuestion(idDetail, angabe, null);
    }

    /** liefert alle Daten für die Frage inkl. der Angabe und Antwort, mit der die Formularantworten überprüft werden können
     *  @param idDetail idDetail entspricht der Id des TestDetails in der UserDB oder 1.
     *                  Wenn ein angemeldeter User eine Frage bearbeitet fungiert sie als Schlüssel zu den Fragedaten in der UserDB. */
    public static InputQuestion loadQuestion(int idDetail, QuestionHtmlDTO angabe, TestAntwortDto inp) {
        InputQuestion q = new InputQuestion();
        q.setIdTestDetail(idDetail);
        q.setAngabe(angabe);

        if (inp == null) {
            // Without stored answers an empty one is created, with one entry for each named
            // subquestion.
            inp = InputQuestionService.neueTestAntwort(angabe, idDetail);
        }

        try {
            // Any exception here is swallowed, for example when there are no subquestion answers
            // and get(0) fails.
            if (!angabe.getQuestionType().equals(QuestionType.MoodleClozeCalc))
                // außer bei MoodleClozeCalc heißt die erste Teilfragen-Antwort immer "Q0"
                inp.getSqAntworten().get(0).setSq("Q0");
        } catch (Exception e) {}

        q.setInput(inp);
        // The copy keeps the state before editing so later changes can be compared against it.
        q.setInputOld(inp.clone());

        q.setSubQuestions(new Vector<>());
        // Duplicate subquestion names keep the first answer; the merge function prevents the
        // IllegalStateException toMap would throw.
        Map<String, TestAntwortSqDto> ans = inp.getSqAntworten().stream().collect(Collectors.toMap(ta -> ta.getSq(), ta -> ta, (ta1, ta2) -> ta1));
        // Hier wird speziell angenommen, dass es nicht mehrere Antworten zur gleichen Teilfrage geben kann; darum ist das erste Element das richtige
        for (SubQuestionHtmlDTO sqHtml : angabe.getSubQuestions()) {
            int answers = sqHtml.getAnswers().size();
            // Subquestions without a name get no answer object, and ans.get(null) gives them a
            // null input.
            if (sqHtml.getName() != null && !ans.containsKey(sqHtml.getName())) {
                // fehlt die Antwort zu einer benannten Teilfrage, wird eine leere angelegt
                TestAntwortSqDto newAns = new TestAntwortSqDto(sqHtml.getName(), answers, inp);
                ans.put(sqHtml.getName(), newAns);
                inp.getSqAntworten().add(newAns);
            }
            // Answers created here are also added to inp, so the InputQuestion and its input stay
            // consistent.
            q.getSubQuestions().add(new InputSubQuestion(sqHtml, ans.get(sqHtml.getName()), q));
        }
        return q;
    }

    /** liefert alle Daten für die Frage inkl. der Angabe, Antwort und Ergebnisse, mit der die Formularantworten überprüft und bewertet werden können */
    public static InputQuestion loadQuestion(TestDetailDto td, QuestionHtmlDTO angabe, TestAntwortDto inp, ErgQuestionDto ergebnis) {
        // Needs a TestDetail, because addErgebnis writes pointsQuestion into it.
        InputQuestion q = loadQuestion(td.getId(), angabe, inp);
        q.setTestDetail(td);
        addErgebnis(q, ergebnis);
        return q;
    }

    /** lädt die Ergebnisse in die einzelnen Antworteingaben */
    public static void addErgebnis(InputQuestion q, ErgQuestionDto erg) {
        if (erg == null) return;
        q.setErgebnis(erg);
        /** Notenfaktor. Die Ergebnisse sind in Punkten.
         *  Diese müssen mit faktor auf die aktuelle Note umgerechnet werden. */
        double faktor = 1;
        double pointsQuestion = 0;

        //### Punkte für die Frage (entspricht 100%)
        for (ErgSubquestionDto sq : erg.getErgSubquestions()) {
            if (sq.getGrade() > 0)
                pointsQuestion += sq.getGrade();
        }
        // Falls back to the total points of the result and finally to 1, so the division below
        // never divides by zero.
        if (pointsQuestion == 0)
            pointsQuestion = erg.getPunkte();
        if (pointsQuestion == 0) {
            pointsQuestion = 1;
        }
        q.getTestDetail().setPointsQuestion(pointsQuestion);

        try {
            // Example: a TestDetail worth 10 points and a question worth 4 points give faktor 2.5,
            // so a subquestion grade of 2 becomes a target of 5.
            faktor = q.getTestDetail().getPoints() / pointsQuestion;
        } catch (Exception ignored) {
        }

        final double finalFaktor = faktor;
        erg.getErgSubquestions().forEach(ergSq -> {
            for (InputSubQuestion sq : q.getSubQuestions()) {
                try {
                    // Results are matched to subquestions by name; only the first match is used.
                    if (sq.getInput() != null && sq.getInput().getSq() != null && sq.getInput().getSq().equals(ergSq.getSqName())) {
                        sq.setErgebnis(ergSq);
                        double points = ergSq.getGrade();
                        sq.getInput().setSoll(points * finalFaktor);
                        for (int i = 0; i < sq.getAnswers().size(); i++) {
                            // Result answers are matched by position; extra input answers get no
                            // result.
                            if (ergSq.getErgAnswers().size() > i) {
                                sq.getAnswers().get(i).setErg(ergSq.getErgAnswers().get(i));
                            }
                        }
                        break;
                    }
                } catch (Exception e) { // bei Fehlern mit der nächsten Teilfrage weitermachen
                }
            }
            // Runs once for each result subquestion, and for other question types makes sure the
            // first subquestion has a positive target, falling back to the full points of the
            // TestDetail.
            if(!q.getAngabe().getQuestionType().equals(QuestionType.MoodleClozeCalc) && !q.getAngabe().getQuestionType().equals(QuestionType.MoodleCloze)) {
                Double soll = null;
                try {
                    soll = q.getFirstSubquestion().getInput().getSoll();
                } catch (Exception e) { }
                if (soll == null || soll <= 0.00000001) {
                    if(q.getFirstSubquestion().getInput()==null)
                        q.getFirstSubquestion().setInput(new TestAntwortSqDto());
                    q.getFirstSubquestion().getInput().setSoll(q.getTestDetail().getPoints());
                }
            }
        });
    }

    /**
     * Returns a question with no subquestions or input, only marked as failing to decrypt.
     */
    public static InputQuestion loadDecryptError() {
        InputQuestion inputQuestion = new InputQuestion();
        QuestionHtmlDTO angabe = new QuestionHtmlDTO();
        angabe.setDecryptError(true);
        inputQuestion.setAngabe(angabe);
        return inputQuestion;
    }

    /** fügt eine neue Antwort in die Frage ein */
    public static void addAnswerToQuestion(InputQuestion q, TestAntwortDto a) {
        // Answers for unnamed subquestions or unknown names are ignored; answer values are matched
        // by position.
        q.setInput(a);
        a.getSqAntworten().forEach(aSq -> {
            for (InputSubQuestion sq : q.getSubQuestions()) {
                if (sq.getAngabe().getName() != null && sq.getAngabe().getName().equals(aSq.getSq())) {
                    sq.setInput(aSq);
                    for (int i = 0; i < sq.getAnswers().size(); i++) {
                        if (aSq.getAntworten().size() > i) {
                            sq.getAnswers().get(i).setInput(aSq.getAntworten().get(i));
                        }
                    }
                    break;
                }
            }
        });
    }

    /** erzeugt ein leeres Antwort-Objekt */
    public static TestAntwortDto neueTestAntwort(QuestionHtmlDTO angabe, int idDetail) {
        TestAntwortDto inp = new TestAntwortDto();
        inp.setTimestamp(new Date());
        inp.setSqAntworten(angabe.getSubQuestions().stream()
                .filter(sq -> sq.getName() != null)
                .map(sq -> new TestAntwortSqDto(sq.getName(), sq.getAnswers().size(), inp))
                .collect(Collectors.toList()));
        inp.setIdDetail(idDetail);
        return inp;
    }

    /** erzeugt ein neues Antwort-Objekt aus dem Ergebnis-Objekt */
    public static TestAntwortDto neueTestAntwort(ErgQuestionDto ergebnisse, int idDetail) {
        TestAntwortDto inp = new TestAntwortDto();
        inp.setTimestamp(new Date());
        inp.setSqAntworten(ergebnisse.getErgSubquestions().stream()
                .map(sq -> new TestAntwortSqDto(sq.getSqName(), sq.getErgAnswers().size(), inp, sq.getGrade()))
                .collect(Collectors.toList()));
        inp.setIdDetail(idDetail);
        return inp;
    }

}
