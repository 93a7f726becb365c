package at.letto.testquestion.dto.renderedQuestion;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgQuestionDto;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.service.MatchingService;
import at.letto.tools.enums.Score;

import com.fasterxml.jackson.annotation.JsonIgnore;

import daten.moodle.ScoreInfo;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import letto.config.application.ConfigApplication;

/**
 * InputQuestion enthält das html und die Antworten für eine Aufgabe des Tests.
 * Werden mit JSON serialisiert.
 *
 * DTO für Serialisierung von TestAntwortDto, Übergabe an Client zum Rendern
 * kann aber auch intern so verwendet werden
 */
public class InputQuestion {
    private int idTestDetail;
    private TestAntwortDto input;
    private TestAntwortDto inputOld;
    private ErgQuestionDto ergebnis;
    private QuestionHtmlDTO angabe;
    private TestDetailDto testDetail;
    private TestEigenschaftsDto test;
    private boolean antwortMischen;
    private boolean calcError;
    private List<String> answerTexte;
    private List<InputSubQuestion> subQuestions;
    /**
     * "#" prints no leading zero: 3.5 gives "3.50" and 0.5 gives ".50".
     */
    public static  DecimalFormat df = new DecimalFormat("#.00");

    public List<String> getAnswerTexte() {
        // Built once and then cached. Later changes to angabe are not reflected until
        // setAnswerTexte(null) forces a rebuild. distinct keeps the first occurrence of each text,
        // and shuffling happens only once, so repeated calls return the same order.
        if (answerTexte==null) {
            answerTexte = angabe.getSubQuestions().stream()
                    .map(sq -> sq.getAnswers())
                    .flatMap(Collection::stream)
                    .map(a -> a.getHtmlText()).distinct().collect(Collectors.toList());
            if (antwortMischen) answerTexte = MatchingService.mischen(answerTexte);
        }
        return answerTexte;
    }

    public InputSubQuestion getFirstSubquestion() {
        // The created subquestion is added to the list, so later calls return the same object.
        // subQuestions must not be null.
        if (subQuestions.size()==0) subQuestions.add(new InputSubQuestion(this));  // in einzelnen Fragen ist keine SubQuestion enthalten
        return subQuestions.get(0);
    }

    /**
     * Gibt das Feedback zurück bezogen auf die Bewertung.
     */
    public String getFeedback() {
        return ConfigApplication.services.testsService.getFeedback(input.getBewertung());
    }

    /**
     * Gibt die Farbe zurück bezogen auf die Bewertung.
     */
    public String getFeedbackColor() {
        return ConfigApplication.services.testsService.getFeedbackColor(input);
    }

    /**
     * berechnet die Gesamtpunkte der Frage neu
     */
    public void recalcPointsSubquestions() {
        // Overwrites the stored points with the sum of the subquestion actual values; an empty
        // list gives 0.
        input.setPoints(input.getSqAntworten().stream().mapToDouble( sq -> sq.getIst()).sum());
    }

    /**
     * Liefert die ersten 80 Zeichen der Eingabe einer Frage
     * Es wird nur die erste Eingabe ausgewertet.
     */
    public String getEingabeKurzf() {
        // nur erste Eingabe wird gelesen
        String eingabe =getFirstSubquestion().getInput().getFirstAnswer().getInput();
        // Cuts after 80 UTF-16 chars, so a surrogate pair at the boundary can be split.
        if (eingabe.length()>80) {
            return eingabe.substring(0,80);
        }
        return eingabe;
    }

    /**
     * Liefert die Punkte als zweistelliger String mit "." als Trenner
     */
    public String getPunkte() {
        double points = input.getPoints();
        try {
            // The decimal separator follows the default locale, so a comma is replaced with a dot.
            return df.format(points).replaceAll(",",".");
        } catch (Exception ignore) {
            return "";
        }

    }

    /**
     * Liefert true, wenn die Frage bereits bewertet wurde oder keine Eingabe enthalten ist.
     */
    public boolean isEmpty() {
        // Any score other than NotScored returns true before the input is looked at. A null score
        // is treated like NotScored.
        if (input.getBewertung()!=null && !input.getBewertung().equals(Score.NotScored)) return true;
        // prüfen, ob mindestens eine Eingabe enthalten ist
        return !input.getSqAntworten().stream()
                .anyMatch(sq -> !sq.isEmpty()) || (input.getBewertung()!=null && !input.getBewertung().equals(Score.NotScored));
    }

    public boolean isEmptyAnswer() {
        // Unlike isEmpty, a scored question returns false here, so it is never reported as an
        // empty answer.
        if (input.getBewertung()!=null && !input.getBewertung().equals(Score.NotScored)) return false;
        return !input.getSqAntworten().stream()
                .anyMatch(sq -> !sq.isEmpty());
    }

    /**
     * liefert den Color-String für die Anzeige der Bewertung einer Frage in der Detailansicht: nur die Farbe
     */
    @JsonIgnore
    public String getBewertungsColor() {
        return ScoreInfo.getColorClassString(input.getBewertung(), 1.0);
    }

    /**
     * liefert den Bildnamen für die Anzeige der Bewertung einer Frage in der Detailansicht
     */
    @JsonIgnore
    public String getBewertungsImg() {
        return ScoreInfo.getImageName(input.getBewertung(), 1.0);
    }

    /**
     * liefert den Text für die Anzeige der Bewertung einer Frage in der Detailansicht
     */
    @JsonIgnore
    public String getBewertungsText() {
        return ScoreInfo.getBewertungsString(input.getBewertung(), input.getPoints());
    }


    /**
     * Getter
     */

    public int getIdTestDetail() {
        return idTestDetail;
    }

    public TestAntwortDto getInput() {
        return input;
    }

    public TestAntwortDto getInputOld() {
        return inputOld;
    }

    public ErgQuestionDto getErgebnis() {
        return ergebnis;
    }

    public QuestionHtmlDTO getAngabe() {
        return angabe;
    }

    public TestDetailDto getTestDetail() {
        return testDetail;
    }

    public TestEigenschaftsDto getTest() {
        return test;
    }

    public boolean isAntwortMischen() {
        return antwortMischen;
    }

    public boolean isCalcError() {
        return calcError;
    }

    public List<InputSubQuestion> getSubQuestions() {
        return subQuestions;
    }

    /**
     * Setter
     */

    public void setIdTestDetail(int idTestDetail) {
        this.idTestDetail = idTestDetail;
    }

    public void setInput(TestAntwortDto input) {
        this.input = input;
    }

    public void setInputOld(TestAntwortDto inputOld) {
        this.inputOld = inputOld;
    }

    public void setErgebnis(ErgQuestionDto ergebnis) {
        this.ergebnis = ergebnis;
    }

    public void setAngabe(QuestionHtmlDTO angabe) {
        this.angabe = angabe;
    }

    public void setTestDetail(TestDetailDto testDetail) {
        this.testDetail = testDetail;
    }

    public void setTest(TestEigenschaftsDto test) {
        this.test = test;
    }

    public void setAntwortMischen(boolean antwortMischen) {
        this.antwortMischen = antwortMischen;
    }

    public void setCalcError(boolean calcError) {
        this.calcError = calcError;
    }

    public void setAnswerTexte(List<String> answerTexte) {
        this.answerTexte = answerTexte;
    }

    public void setSubQuestions(List<InputSubQuestion> subQuestions) {
        this.subQuestions = subQuestions;
    }

    /**
     * Konstruktoren
     */

    public InputQuestion(int idTestDetail, TestAntwortDto input, TestAntwortDto inputOld, ErgQuestionDto ergebnis, QuestionHtmlDTO angabe, TestDetailDto testDetail, TestEigenschaftsDto test, boolean antwortMischen, boolean calcError, List<String> answerTexte, List<InputSubQuestion> subQuestions) {
        this.idTestDetail = idTestDetail;
        this.input = input;
        this.inputOld = inputOld;
        this.ergebnis = ergebnis;
        this.angabe = angabe;
        this.testDetail = testDetail;
        this.test = test;
        this.antwortMischen = antwortMischen;
        this.calcError = calcError;
        this.answerTexte = answerTexte;
        this.subQuestions = subQuestions;
    }

    /**
     * Leaves subQuestions and input null, so getFirstSubquestion and the score getters fail until
     * the setters have run.
     */
    public InputQuestion() {}

}
