/*
 * Holds one subquestion's result: its name, grade, difficulty and per-answer results, with
 * Lombok-generated accessors and constructors.
 */
package at.letto.testquestion.dto.renderedQuestion.erg;

import at.letto.tools.enums.Schwierigkeit;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ErgSubquestionDto {
    private String sqName;
    private double       grade;
    private Schwierigkeit schwierigkeit;
    /**
     * This field is package-private, but the class-level Lombok annotations still give it a getter
     * and setter.
     */
    List<ErgAnswerDto>  ergAnswers;
}
