/*
 * Holds, for one test question, the rendered QuestionInfo, the answer details collected for it and
 * the InputQuestion built from their tallies; ErgebisStatistikService fills these in that order.
 */
package letto.service;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;

import java.util.List;
import java.util.Vector;

public class FrageInfoDto {
    private TestFrageDto frage;
    private QuestionInfo q;
    private InputQuestion inp;
    /**
     * Starts as an empty Vector so details can be appended right after construction without a
     * setter call.
     */
    private List<TestDetailDto> antworten = new Vector<>();

    /**
     * inp stays null until the statistics step sets it.
     */
    public FrageInfoDto(TestFrageDto tf, QuestionInfo q) {
        this.frage = tf;
        this.q = q;
    }

    public TestFrageDto getFrage() {
        return frage;
    }

    public QuestionInfo getQ() {
        return q;
    }

    public InputQuestion getInp() {
        return inp;
    }

    public List<TestDetailDto> getAntworten() {
        return antworten;
    }

    public void setFrage(TestFrageDto frage) {
        this.frage = frage;
    }

    public void setQ(QuestionInfo q) {
        this.q = q;
    }

    public void setInp(InputQuestion inp) {
        this.inp = inp;
    }

    public void setAntworten(List<TestDetailDto> antworten) {
        this.antworten = antworten;
    }
}
