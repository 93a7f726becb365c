/*
 * Plain data holder for a grading group: an id and its label gruppe.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class BeurtGruppenDefDTO {
    private int id;
    private String gruppe;
}
