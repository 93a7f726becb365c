/*
 * Plain data holder that pairs a grading-group definition with its weight.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class BeurtGruppeDTO {
    private int id;
    private BeurtGruppenDefDTO beurtGruppenDef;
    private double gewichtung;
}
