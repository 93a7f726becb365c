/*
 * Gives vectors and matrices a shared base whose element-wise work all goes through the abstract
 * map, which applies a function to every element and builds a new container. The static
 * rechneAlgebra dispatches binary operators on these containers. "=" and "#" compare text, and "."
 * forms matrix, matrix-vector and dot products. Other operators work element by element on equal
 * shapes, and a scalar partner is applied to every element. Mismatched shapes yield a CalcError
 * from fehler.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;

import java.util.Vector;
import java.util.function.UnaryOperator;

/** Vektoren und Matrizen, deren Elemente beliebige Ergebnisse sind */
public abstract class CalcNumericAlgebra extends CalcErgebnis {

    /** wendet f auf jedes Element an */
    abstract CalcNumericAlgebra map(UnaryOperator<CalcErgebnis> f);

    /**
     * All three delegate per element through map, so the kind of container is decided by the
     * subclass's map.
     */
    @Override public CalcErgebnis insertVars(VarHash vars, CalcParams cp) { return map(e -> e.insertVars(vars, cp)); }
    @Override public CalcErgebnis optimize(VarHash vars, CalcParams cp) { return map(e -> e.optimize(vars, cp)); }
    @Override public CalcErgebnis entferneEinheit(CalcParams cp) { return map(e -> e.entferneEinheit(cp)); }

    @Override
    public Vector<String> varsVector() {
        Vector<String> ret = new Vector<>();
        // Here map serves only to visit every element: the lambda returns each element unchanged
        // and the container map builds is dropped. Names keep their first-seen order without
        // duplicates, e.g. elements over [x,y] and [y,z] give [x,y,z].
        map(e -> { for (String v : e.varsVector()) if (!ret.contains(v)) ret.add(v); return e; });
        return ret;
    }

    static CalcErgebnis rechneAlgebra(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // Checked before any type test, so any two results can be compared; they count as equal
        // only when their toString texts match exactly.
        if (op.equals("=") || op.equals("#")) return new CalcBoolean(op.equals("=") == a.toString().equals(b.toString()));
        if (a instanceof CalcMatrix && b instanceof CalcMatrix) {
            CalcMatrix x = (CalcMatrix) a, y = (CalcMatrix) b;
            if (op.equals(".")) {
                // A product needs the column count of x to equal the row count of y and has x's
                // rows by y's columns, e.g. 2×3 times 3×4 gives 2×4.
                if (x.getSpalten() != y.getZeilen()) return fehler(op, a, b);
                CalcErgebnis[][] m = new CalcErgebnis[x.getZeilen()][y.getSpalten()];
                for (int i = 0; i < m.length; i++)
                    for (int j = 0; j < m[i].length; j++) {
                        CalcErgebnis s = new CalcLong(0);
                        // Each sum starts at the exact CalcLong 0 and adds the products through
                        // the general rechne, so the element types decide the arithmetic rather
                        // than plain doubles.
                        for (int k = 0; k < x.getSpalten(); k++) s = CalcErgebnis.rechne("+", s, CalcErgebnis.rechne("*", x.get(i, k), y.get(k, j), cp), cp);
                        m[i][j] = s;
                    }
                return new CalcMatrix(m);
            }
            // Every other operator needs identical shapes and is applied position by position.
            if (x.getZeilen() != y.getZeilen() || x.getSpalten() != y.getSpalten()) return fehler(op, a, b);
            CalcErgebnis[][] m = new CalcErgebnis[x.getZeilen()][x.getSpalten()];
            for (int i = 0; i < m.length; i++)
                for (int j = 0; j < m[i].length; j++) m[i][j] = CalcErgebnis.rechne(op, x.get(i, j), y.get(i, j), cp);
            return new CalcMatrix(m);
        }
        if (a instanceof CalcMatrix && b instanceof CalcVector && op.equals(".")) {
            // The vector becomes an n×1 column matrix, or an empty matrix for an empty vector. A
            // matrix result is turned back into a vector, while an error result is passed through.
            CalcErgebnis r = rechneAlgebra(op, a, new CalcMatrix(((CalcVector) b).toArray().length == 0 ? new CalcErgebnis[0][0] : spalte((CalcVector) b)), cp);
            return r instanceof CalcMatrix ? ((CalcMatrix) r).spalteAlsVektor() : r;
        }
        if (a instanceof CalcVector && b instanceof CalcMatrix && op.equals(".")) {
            // The vector becomes a 1×n row matrix, and row 0 of the product is returned as the
            // vector result.
            CalcErgebnis r = rechneAlgebra(op, new CalcMatrix(new CalcErgebnis[][]{a.toArray()}), b, cp);
            return r instanceof CalcMatrix ? ((CalcMatrix) r).getZeile(0) : r;
        }
        if (a instanceof CalcVector && b instanceof CalcVector) {
            CalcErgebnis[] x = a.toArray(), y = b.toArray();
            // Two vectors need equal length; "." sums the pairwise products, e.g. [1,2].[3,4] =
            // 3+8 = 11, and two empty vectors give 0.
            if (x.length != y.length) return fehler(op, a, b);
            if (op.equals(".")) {
                CalcErgebnis s = new CalcLong(0);
                for (int i = 0; i < x.length; i++) s = CalcErgebnis.rechne("+", s, CalcErgebnis.rechne("*", x[i], y[i], cp), cp);
                return s;
            }
            CalcErgebnis[] r = new CalcErgebnis[x.length];
            for (int i = 0; i < r.length; i++) r[i] = CalcErgebnis.rechne(op, x[i], y[i], cp);
            return new CalcVector(r);
        }
        // A scalar on either side is applied to each element with the operand order kept, so
        // 2-[1,3] gives [1,-1].
        if (a instanceof CalcNumericAlgebra && !(b instanceof CalcNumericAlgebra))
            return ((CalcNumericAlgebra) a).map(e -> CalcErgebnis.rechne(op, e, b, cp));
        if (b instanceof CalcNumericAlgebra && !(a instanceof CalcNumericAlgebra))
            return ((CalcNumericAlgebra) b).map(e -> CalcErgebnis.rechne(op, a, e, cp));
        return fehler(op, a, b);
    }

    /**
     * Builds a v.getDimension()×1 array holding the vector as a single column.
     */
    private static CalcErgebnis[][] spalte(CalcVector v) {
        CalcErgebnis[][] m = new CalcErgebnis[v.getDimension()][1];
        for (int i = 0; i < m.length; i++) m[i][0] = v.get(i);
        return m;
    }

    private static CalcError fehler(String op, CalcErgebnis a, CalcErgebnis b) {
        return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Dimensionen passen nicht: " + a + op + b);
    }
}
