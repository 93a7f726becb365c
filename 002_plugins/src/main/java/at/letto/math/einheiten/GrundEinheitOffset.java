package at.letto.math.einheiten;

import java.util.Collections;

/**
 * A single unit whose zero point is shifted against SI, e.g. °C (SI value = value + 273.15 K).
 * Only a unit standing alone gets the offset; in a product such as °C/s it counts as a difference.
 */
public class GrundEinheitOffset extends Einheit {

    /**
     * Exactly one part; getOffset reads its offset.
     */
    GrundEinheitOffset(Teil teil) {
        super(Collections.singletonList(teil));
    }

    /** SI value of the zero point of this unit, e.g. 273.15 for °C */
    public double getOffset() {
        return teile.get(0).def.offset;
    }

    @Override
    public double SIwertToWertMitEinheit(double siWert) {
        // Inverse of wertToSIwert: 293.15 K with factor 1 and offset 273.15 gives 20 °C.
        return (siWert - getOffset()) / calcFaktor();
    }

    @Override
    public double wertToSIwert(double wert) {
        // The offset is added after scaling, e.g. 20 °C gives 20 * 1 + 273.15 = 293.15.
        return wert * calcFaktor() + getOffset();
    }
}
