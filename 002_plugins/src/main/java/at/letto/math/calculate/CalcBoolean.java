/*
 * Holds a truth value as a result; as a number true is 1.0 and false 0.0, and toString prints true
 * or false.
 */
package at.letto.math.calculate;

import at.letto.math.enums.CALCERGEBNISTYPE;

/** Wahrheitswert */
public class CalcBoolean extends CalcErgebnis {
    private final boolean wert;

    public CalcBoolean(boolean wert) { this.wert = wert; }

    @Override public boolean toBoolean() { return wert; }
    @Override public double toDouble() { return wert ? 1 : 0; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.BOOLEAN; }
    @Override public String toString() { return Boolean.toString(wert); }
}
