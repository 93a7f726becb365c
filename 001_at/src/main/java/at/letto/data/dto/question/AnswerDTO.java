/*
 * Carries one answer of a sub-question, with text, fraction, tolerance, unit and feedback; parent
 * points back to a SubQuestionDTO and is kept out of JSON.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AnswerDTO {
    private int id;
    @JsonIgnore
    private SubQuestionDTO parent;
    private boolean check;
    private double fraction;
    private String format;
    private String text;
    private String feedback;
    private String tolerance;
    private String einheit;
    private int correctAnswerFormat;
    private int correctAnswerLength;
    private String maxima;
    private String answer;
}
