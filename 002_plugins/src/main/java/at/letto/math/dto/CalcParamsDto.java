package at.letto.math.dto;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Transfer form of the parameters of a calculation (optimisation, purpose, tolerance, symbolic and recursive mode). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcParamsDto {

    /**
     * The no-args constructor keeps these defaults; the all-args constructor sets every field,
     * toleranz included, which otherwise starts null.
     */
    private ZielEinheit.OPTMODE optmode = ZielEinheit.OPTMODE.NUMERIC;

    private CALCMODE calcmode = CALCMODE.LOESUNG;

    private ToleranzDto toleranz;

    private boolean symbolicMode;

    private boolean rekursiv;
}
