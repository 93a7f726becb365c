/*
 * Joins, for one answer of a rendered question, the HTML shown to the student, the stored student
 * input and the evaluated result, with a link to the owning InputSubQuestion. The checks and
 * colour-class methods read html and input and, for scoring, erg. toPluginAnswerDto reaches
 * through the parent to its first evaluated answer. Most accessors dereference html or input
 * directly, so both must be set before use.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgAnswerDto;
import at.letto.testquestion.dto.renderedQuestion.html.AnswerHtmlDTO;

import java.util.Objects;

public class InputAnswer {
    private AnswerHtmlDTO html;
    private TestAnswerDetailDto input;
    private ErgAnswerDto erg;
    /**
     * toPluginAnswerDto reads this back-link to take the answer text and target unit from the
     * parent's first evaluated answer.
     */
    private InputSubQuestion parent;   // ValueObjekt muss beim Speichern des InputQuestion verändert werden => ggf als Recordklasse möglich

    /**
     * Each of the three values is read in its own try block. A null at any step or an empty answer
     * list leaves only that value at its default: null result, or "" for text or unit. The DTO is
     * therefore built in every case.
     */
    public PluginAnswerDto toPluginAnswerDto(boolean allowJson) {
        CalcErgebnisDto ergebnis = null;
        String answerText = "";
        String ze = "";
        // verhindern, dass es zu Fehlern kommt, pbs bei allowJson=false
        try {
            ergebnis = getErg().getErg().toCalcErgebnisDto(allowJson);
        } catch (Exception ignore) {}
        try {
            answerText = getParent().getErgebnis().getErgAnswers().get(0).getText();
        } catch (Exception ignore) {}
        try {
            ze = getParent().getErgebnis().getErgAnswers().get(0).getZielEinheit().toString();
        } catch (Exception ignore) {}

        return new PluginAnswerDto(ergebnis,answerText,ze);
    }

    /**
     * Antwort die als HTML übermittelt wird wurde beantwortet
     * @return true wenn Antwort eingegeben wurde
     */
    public boolean isAnswered() {
        // A missing input or an input of only whitespace, for example "  ", counts as not
        // answered.
        if (input==null) return false;
        return (input.getInput() != null && !input.getInput().trim().isEmpty());
    }

    /**
     * Antwort die als HTML übermittelt wird aber nicht als Eingabe
     * @return true wenn Eingabe-Element Text
     */
    public boolean isText() {
        if (html==null) return false;
        return (html.getHtmlText() != null && !html.getHtmlText().trim().isEmpty());
    }

    /**
     * Antwort die als HTML übermittelt wirdein Eingabe-Element ist
     * @return true wenn Eingabe-Element Antwort
     */
    public boolean isAnswer() {
        if (html==null) return false;
        return (html.getHtmlAnswer() != null && !html.getHtmlAnswer().trim().isEmpty());
    }

    /**
     * Only html and input decide equality; erg and parent are ignored, so two answers that differ
     * only in their result are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InputAnswer that = (InputAnswer) o;
        return Objects.equals(html, that.html) && Objects.equals(input, that.input);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, which keeps hash-based collections consistent.
        return Objects.hash(html, input);
    }

    @Override

    public String toString() {
        // A null erg is printed as a space, but html and input must be non-null here.
        return html.getHtmlText()+": "+(erg!=null?erg.getFraction():" ")+": "+input.getInput();

    }

    public String getAnswer() {
        return html.getShortAnswer();
    }

    public String getAnswerImg() {
        return html.getHtmlAnswer();
    }
    public String getAnswerServer() { return input.getInput(); }

    public String getHtmlText() { return html.getHtmlText();}

    public void setAnswerServer(String inputSchueler) { input.setInput(inputSchueler);}

    /**
     * Liefert die Class für die Detailanzeige
     */
    public String getColorClassMatching() {
        return isAnswerMatchingOK() ? "ergTrue" : "ergFalse";
    }

    /**
     * True when the short answer equals the server input, for example "B" and "B". It is also true
     * when both the server input and the HTML text are empty.
     */
    public boolean isAnswerMatchingOK() {
      return (getAnswer().equals(getAnswerServer()) || (getAnswerServer().isEmpty() && getHtmlText().isEmpty()));
    }

    /**
     * Liefert die Class für die Detailanzeige
     */
    public String getColorClass() {
        // keine Anzeige wenn Antwort anderes Format
        if (input.getInput().length()>2) return "";
        // Only inputs of at most two characters reach this line. For example, "ab" is coloured,
        // while "abc" returned "" above.
        return isAnswerOK() ? "ergTrue" : "ergFalse";

    }

    public boolean isAnswerOK() {
        // The cast truncates toward zero, so a fraction of 0.7 becomes 0 and is treated like a
        // wrong answer. The result is true when a positive fraction goes with input.isServerCB()
        // true, or a non-positive fraction with it false.
        int x = (int)erg.getFraction();
        if (x>0 && input.isServerCB()) return true;
        if (x<=0 && !input.isServerCB()) return true;
        return false;
    }

    /**
     * Getter
     */
    public AnswerHtmlDTO getHtml() {
        return html;
    }

    public TestAnswerDetailDto getInput() {
        return input;
    }

    public ErgAnswerDto getErg() {
        return erg;
    }

    public InputSubQuestion getParent() {
        return parent;
    }

    /**
     * Setter
     */
    public void setHtml(AnswerHtmlDTO html) {
        this.html = html;
    }

    public void setInput(TestAnswerDetailDto input) {
        this.input = input;
    }

    public void setErg(ErgAnswerDto erg) {
        this.erg = erg;
    }

    public void setParent(InputSubQuestion parent) {
        this.parent = parent;
    }


    public InputAnswer(AnswerHtmlDTO html, TestAnswerDetailDto input, ErgAnswerDto erg, InputSubQuestion parent) {
        this.html = html;
        this.input = input;
        this.erg = erg;
        this.parent = parent;
    }

    /**
     * Leaves erg null, so setErg must be called before isAnswerOK or getColorClass.
     */
    public InputAnswer(AnswerHtmlDTO html, TestAnswerDetailDto input, InputSubQuestion parent) {
        this.html = html;
        this.input = input;
        this.parent = parent;
    }
}
