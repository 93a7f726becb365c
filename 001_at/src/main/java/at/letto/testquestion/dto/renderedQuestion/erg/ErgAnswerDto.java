/*
 * Mutable data holder without logic that bundles one answer's computed result with its unit,
 * tolerance and score fraction; every field starts null or zero until set.
 */
package at.letto.testquestion.dto.renderedQuestion.erg;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** berechnetes Ergebnis einer Antwort mit Einheit, Toleranz und Bewertungsanteil */
@Getter
@Setter
@NoArgsConstructor
public class ErgAnswerDto {
    private String text;
    private String einheit;
    private CalcErgebnis erg;
    private String feedback;
    private double fraction;
    private CalcToleranz toleranz;
    private ZielEinheit zielEinheit;
}
