/*
 * Mutable data holder for the computed results of a question for one dataset; both lists start
 * empty and abzug starts as an empty string, while unitPenalty is a boxed Double that can stay
 * null.
 */
package at.letto.testquestion.dto.renderedQuestion.erg;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** berechnete Ergebnisse einer Frage für einen Datensatz */
@Getter
@Setter
@NoArgsConstructor
public class ErgQuestionDto {
    private String abzug = "";
    private double punkte;
    private Double unitPenalty;
    private boolean streng;
    private boolean useSymbolicMode;
    private List<LettoDatasetDefinition> lettoDatasetDefinitions = new ArrayList<>();
    private VarHash maximaConst;
    private List<ErgSubquestionDto> ergSubquestions = new ArrayList<>();
}
