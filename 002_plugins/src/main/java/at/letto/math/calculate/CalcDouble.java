/*
 * Holds a plain real number; the String constructor evaluates an expression with Calculate and
 * keeps its real value. toString() prints at full Double.toString precision, while the
 * PrintPrecision overloads use a default precision when pp is null.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** reelle Zahl */
public class CalcDouble extends CalcNumber {
    private final double wert;

    public CalcDouble(double wert) { this.wert = wert; }

    public CalcDouble(String s) { this(Calculate.calculate(s).toDouble()); }

    @Override public double toDouble() { return wert; }
    @Override public boolean isDouble() { return true; }
    /**
     * Exact comparison, so only 0.0 and -0.0 count as null.
     */
    @Override public boolean isNull() { return wert == 0; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.DOUBLE; }
    @Override public String toString() { return Double.toString(wert); }
    @Override public String toString(PrintPrecision pp) { return (pp == null ? new PrintPrecision() : pp).toString(wert); }
    @Override public String toTex(PrintPrecision pp) { return (pp == null ? new PrintPrecision() : pp).toTex(wert); }
}
