/*
 * Carries one teacher's point entry for a question of an attempt; points is a boxed Double that
 * may be null, and the all-args constructor follows field order.
 */
package at.letto.testquestion.dto.testresult;

import at.letto.tools.LettoConfigDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Punkteeingabe eines Lehrers in der Ergebnistabelle */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EditResultsDto {
    private int idUser;
    private int idVersuch;
    private int idTestFrage;
    private int idTest;
    private Double points;
    private int idLehrer;
    private boolean showNoGroups;
    private LettoConfigDto config;
}
