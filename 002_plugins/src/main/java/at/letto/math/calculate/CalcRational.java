/*
 * Holds a fraction as two longs. The constructor stores the values as given, while
 * CalcNumerical.make reduces them and makes the denominator positive first. exakt hands both
 * numbers to the exact arithmetic path.
 */
package at.letto.math.calculate;

import at.letto.math.enums.CALCERGEBNISTYPE;

/** gekürzter Bruch zweier ganzer Zahlen */
public class CalcRational extends CalcNumber {
    private final long zaehler, nenner;

    CalcRational(long zaehler, long nenner) { this.zaehler = zaehler; this.nenner = nenner; }

    @Override public double toDouble() { return (double) zaehler / nenner; }
    @Override public boolean isDouble() { return true; }
    @Override public boolean isNull() { return zaehler == 0; }
    @Override long[] exakt() { return new long[]{zaehler, nenner}; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.RATIONAL; }
    @Override public String toString() { return zaehler + "/" + nenner; }
    @Override public String toTex(at.letto.math.einheiten.PrintPrecision pp) {
        // The sign is written before the fraction, e.g. -3/4 becomes -\frac{3}{4}.
        return (zaehler < 0 ? "-" : "") + "\\frac{" + Math.abs(zaehler) + "}{" + nenner + "}";
    }
}
