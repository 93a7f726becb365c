/*
 * Immutable list of results that also serves as matrix rows when every element is a vector of the
 * same length. The constructor and toArray copy the array but not the elements. Element-wise work
 * goes through map, and the three text forms share liste with different brackets and separators.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.enums.CALCERGEBNISTYPE;

import java.util.function.UnaryOperator;

/** Vektor bzw. Liste von Ergebnissen, zB [1,2,3] */
public class CalcVector extends CalcNumericAlgebra {
    private final CalcErgebnis[] werte;

    public CalcVector(CalcErgebnis[] werte) { this.werte = werte == null ? new CalcErgebnis[0] : werte.clone(); }

    /**
     * Evaluates the text with the math constants, so "[1,2,3]" and the top-level list "1,2,3" give
     * the same vector.
     */
    public CalcVector(String s) { this(Calculate.calculate(s).toArray()); }

    public CalcErgebnis get(int i) { return werte[i]; }

    public int getDimension() { return werte.length; }

    /** alle Elemente sind Vektoren gleicher Länge, also die Zeilen einer Matrix */
    public boolean isMatrix() {
        // An empty vector is never a matrix; every element must be a vector as long as the first
        // one.
        if (werte.length == 0) return false;
        for (CalcErgebnis e : werte)
            if (!(e instanceof CalcVector) || ((CalcVector) e).getDimension() != ((CalcVector) werte[0]).getDimension()) return false;
        return true;
    }

    /**
     * Returns a copy so callers cannot change this vector's array.
     */
    @Override public CalcErgebnis[] toArray() { return werte.clone(); }

    @Override
    CalcVector map(UnaryOperator<CalcErgebnis> f) {
        CalcErgebnis[] r = new CalcErgebnis[werte.length];
        for (int i = 0; i < r.length; i++) r[i] = f.apply(werte[i]);
        return new CalcVector(r);
    }

    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.VECTOR; }

    @Override public String toString() { return liste(null, false, "[", ",", "]"); }
    @Override public String toString(PrintPrecision pp) { return liste(pp, false, "[", ",", "]"); }
    @Override public String toTex(PrintPrecision pp) { return liste(pp, true, "\\begin{pmatrix}", "\\\\", "\\end{pmatrix}"); }

    String liste(PrintPrecision pp, boolean tex, String auf, String trenn, String zu) {
        StringBuilder sb = new StringBuilder(auf);
        // Without a precision, the plain toString is used even when tex is set. The TeX form uses
        // pmatrix with row breaks, so a vector prints as a column.
        for (int i = 0; i < werte.length; i++)
            sb.append(i > 0 ? trenn : "").append(pp == null ? werte[i].toString() : tex ? werte[i].toTex(pp) : werte[i].toString(pp));
        return sb.append(zu).toString();
    }
}
