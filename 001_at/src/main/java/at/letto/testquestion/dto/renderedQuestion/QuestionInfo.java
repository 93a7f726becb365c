/*
 * Bundles one question's id, data set and its number, decrypt and licence keys, rendered HTML,
 * computed results and calculation error state into a single object. Every field is set only
 * through the constructor and read through Lombok getters, with no setters; id serves IdEntity.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.globalinterfaces.IdEntity;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgQuestionDto;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;

import lombok.Getter;

@Getter
public class QuestionInfo implements IdEntity {
    private int id;
    private String dataset;
    private int dsNr;
    private String decryptKey;
    private String licenceKey;
    private QuestionHtmlDTO htmlDto;
    private ErgQuestionDto ergDto;
    private boolean calcError;
    private String errMsg;

    public QuestionInfo(int id, String dataset, int dsNr, String decryptKey, String licenceKey, QuestionHtmlDTO htmlDto, ErgQuestionDto ergDto, boolean calcError, String errMsg) {
        this.id = id;
        this.dataset = dataset;
        this.dsNr = dsNr;
        this.decryptKey = decryptKey;
        this.licenceKey = licenceKey;
        this.htmlDto = htmlDto;
        this.ergDto = ergDto;
        this.calcError = calcError;
        this.errMsg = errMsg;
    }
}
