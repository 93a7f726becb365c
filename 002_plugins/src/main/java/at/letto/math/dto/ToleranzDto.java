package at.letto.math.dto;

import at.letto.math.enums.TOLERANZMODE;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Transfer form of a tolerance: a value and whether it is absolute or relative (default 1 % relative). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToleranzDto {

    /**
     * The no-args constructor keeps these defaults; 0.01 together with RELATIV means 1 %.
     */
    private double toleranz = 0.01;

    private TOLERANZMODE mode = TOLERANZMODE.RELATIV;

    /**
     * Every mode other than RELATIV, null included, counts as not relative.
     */
    public boolean relativ() {
        return mode == TOLERANZMODE.RELATIV;
    }
}
