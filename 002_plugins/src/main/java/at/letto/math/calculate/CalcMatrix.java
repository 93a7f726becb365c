/*
 * Stores a matrix as an array of rows, each an array of results of equal length. Constructors
 * accept raw rows, a vector of row vectors, or an expression text. Printing and comparison go
 * through the row vectors built by getZeile. Determinant and inverse are computed with rechne, so
 * entries may be numbers, quantities with units or symbols.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.enums.CALCERGEBNISTYPE;

import java.util.function.UnaryOperator;

/** Matrix, zB matrix([1,2],[3,4]) */
public class CalcMatrix extends CalcNumericAlgebra {
    private final CalcErgebnis[][] werte;

    public CalcMatrix(CalcErgebnis[][] werte) {
        // Each row array is cloned so that later changes to the caller's rows do not reach the
        // matrix. Every row must be as long as row 0, and an empty outer array gives a 0×0 matrix.
        this.werte = new CalcErgebnis[werte.length][];
        for (int i = 0; i < werte.length; i++) {
            if (werte[i].length != werte[0].length) throw new RuntimeException("Zeilen der Matrix sind verschieden lang");
            this.werte[i] = werte[i].clone();
        }
    }

    /** Zeilen aus einem Vektor von Vektoren, ein einfacher Vektor wird eine Zeile */
    public CalcMatrix(CalcVector v) { this(zeilen(v.isMatrix() ? toVectors(v.toArray()) : new CalcVector[]{v})); }

    public CalcMatrix(CalcVector[] zeilen) { this(zeilen(zeilen)); }

    public CalcMatrix(String s) { this(matrix(Calculate.calculate(s))); }

    private static CalcErgebnis[][] matrix(CalcErgebnis e) {
        // A matrix is used directly, and a vector is turned into rows the same way as in the
        // CalcVector constructor.
        if (e instanceof CalcMatrix) return ((CalcMatrix) e).werte;
        if (e instanceof CalcVector) return new CalcMatrix((CalcVector) e).werte;
        throw new RuntimeException(e + " ist keine Matrix");
    }

    private static CalcVector[] toVectors(CalcErgebnis[] e) {
        CalcVector[] r = new CalcVector[e.length];
        // Each element must be a CalcVector; otherwise the cast throws ClassCastException.
        for (int i = 0; i < r.length; i++) r[i] = (CalcVector) e[i];
        return r;
    }

    private static CalcErgebnis[][] zeilen(CalcVector[] z) {
        CalcErgebnis[][] m = new CalcErgebnis[z.length][];
        for (int i = 0; i < z.length; i++) m[i] = z[i].toArray();
        return m;
    }

    public CalcErgebnis get(int zeile, int spalte) { return werte[zeile][spalte]; }

    public int getZeilen() { return werte.length; }

    public int getSpalten() { return werte.length == 0 ? 0 : werte[0].length; }

    public CalcVector getZeile(int i) { return new CalcVector(werte[i]); }

    CalcVector spalteAlsVektor() {
        CalcErgebnis[] r = new CalcErgebnis[werte.length];
        // Takes only column 0.
        for (int i = 0; i < r.length; i++) r[i] = werte[i][0];
        return new CalcVector(r);
    }

    CalcMatrix transpose() {
        // With zero rows getSpalten is 0, so the transpose is 0×0 as well.
        CalcErgebnis[][] m = new CalcErgebnis[getSpalten()][getZeilen()];
        for (int i = 0; i < getZeilen(); i++) for (int j = 0; j < getSpalten(); j++) m[j][i] = werte[i][j];
        return new CalcMatrix(m);
    }

    /** Determinante nach dem Entwicklungssatz */
    public CalcErgebnis determinante(CalcParams cp) {
        if (getZeilen() != getSpalten()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Matrix ist nicht quadratisch");
        return det(werte, cp);
    }

    private static CalcErgebnis det(CalcErgebnis[][] m, CalcParams cp) {
        int n = m.length;
        // The empty matrix has determinant 1, and a 1×1 matrix returns its entry itself.
        if (n == 0) return new CalcLong(1);
        if (n == 1) return m[0][0];
        CalcErgebnis s = new CalcLong(0);
        // Expands along row 0 with alternating signs, so the work grows factorially with n.
        // Example [[1,2],[3,4]]: j=0 adds 1·4 and j=1 subtracts 2·3, giving -2.
        for (int j = 0; j < n; j++) {
            CalcErgebnis[][] u = new CalcErgebnis[n - 1][n - 1];
            // Builds the minor by dropping row 0 and column j.
            for (int i = 1; i < n; i++) for (int k = 0, c = 0; k < n; k++) if (k != j) u[i - 1][c++] = m[i][k];
            CalcErgebnis t = CalcErgebnis.rechne("*", m[0][j], det(u, cp), cp);
            s = CalcErgebnis.rechne(j % 2 == 0 ? "+" : "-", s, t, cp);
        }
        return s;
    }

    /** Inverse über die Adjunkte */
    CalcErgebnis invert(CalcParams cp) {
        CalcErgebnis d = determinante(cp);
        // A failed or zero determinant yields a CalcError rather than a division by zero.
        if (d instanceof CalcError || d.isNull()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Matrix ist nicht invertierbar");
        int n = getZeilen();
        CalcErgebnis[][] r = new CalcErgebnis[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                CalcErgebnis[][] u = new CalcErgebnis[n - 1][n - 1];
                for (int a = 0, x = 0; a < n; a++) {
                    if (a == i) continue;
                    // Builds the minor without row i and column j.
                    for (int b = 0, y = 0; b < n; b++) if (b != j) u[x][y++] = werte[a][b];
                    x++;
                }
                CalcErgebnis c = det(u, cp);
                // Applies the cofactor sign (-1)^(i+j).
                if ((i + j) % 2 == 1) c = CalcErgebnis.rechne("*", new CalcLong(-1), c, cp);
                // Storing at [j][i] transposes the cofactors into the adjugate before dividing by
                // the determinant. For a 1×1 matrix the minor is empty, det gives 1 and the result
                // is 1/d.
                r[j][i] = CalcErgebnis.rechne("/", c, d, cp);
            }
        return new CalcMatrix(r);
    }

    /**
     * Returns the rows as vectors, so equals in CalcErgebnis compares matrices row by row.
     */
    @Override public CalcErgebnis[] toArray() {
        CalcErgebnis[] r = new CalcErgebnis[werte.length];
        for (int i = 0; i < r.length; i++) r[i] = getZeile(i);
        return r;
    }

    @Override
    CalcMatrix map(UnaryOperator<CalcErgebnis> f) {
        CalcErgebnis[][] m = new CalcErgebnis[getZeilen()][getSpalten()];
        // Applies f to every entry and builds a new matrix, leaving this one unchanged.
        for (int i = 0; i < m.length; i++) for (int j = 0; j < m[i].length; j++) m[i][j] = f.apply(werte[i][j]);
        return new CalcMatrix(m);
    }

    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.MATRIX; }

    @Override public String toString() { return text(null); }
    @Override public String toString(PrintPrecision pp) { return text(pp == null ? new PrintPrecision() : pp); }

    private String text(PrintPrecision pp) {
        StringBuilder sb = new StringBuilder("matrix(");
        // Rows are written as bracketed lists separated by commas, e.g. matrix([1,2],[3,4]).
        for (int i = 0; i < werte.length; i++) sb.append(i > 0 ? "," : "").append(getZeile(i).liste(pp, false, "[", ",", "]"));
        return sb.append(")").toString();
    }

    @Override
    public String toTex(PrintPrecision pp) {
        StringBuilder sb = new StringBuilder("\\begin{pmatrix}");
        // Within a pmatrix environment, entries are separated by & and rows by a TeX double
        // backslash.
        for (int i = 0; i < werte.length; i++) sb.append(i > 0 ? "\\\\" : "").append(getZeile(i).liste(pp, true, "", "&", ""));
        return sb.append("\\end{pmatrix}").toString();
    }
}
