/*
 * Stands for a named variable in an expression tree. insertVars swaps in a value from the given
 * hash only. optimize also looks in cp.vars and, for names starting with %, in
 * Calculate.konstante, then optimizes the found value further. A per-thread depth counter stops
 * endless substitution chains. TeX output maps a few constant names to symbols and writes names
 * such as x1 or x_1 with a subscript.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Vector;

/** freie Variable */
public class SymbolVariable extends CalcSymbol {
    private final String name;
    /**
     * Depth of nested optimize substitutions on the current thread. It is restored in the finally
     * block, so it goes back down after each chain, even after an exception.
     */
    private static final ThreadLocal<Integer> TIEFE = ThreadLocal.withInitial(() -> 0);

    public SymbolVariable(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        CalcErgebnis e = vars == null ? null : vars.getErgebnis(name);
        return e == null ? this : e;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis e = vars == null ? null : vars.getErgebnis(name);
        if (e == null && cp != null && cp.vars != null) e = cp.vars.getErgebnis(name);
        if (e == null && name.startsWith("%")) e = Calculate.konstante(name);
        // The check e == this catches a variable bound to itself, which would otherwise recurse
        // without end.
        if (e == null || e == this) return this;
        int t = TIEFE.get();
        // After more than 50 nested substitutions, for example a defined as b and b defined as a,
        // the chain is treated as cyclic and an exception is thrown.
        if (t > 50) throw new RuntimeException("Rekursive Definition der Variable " + name);
        TIEFE.set(t + 1);
        try { return e.optimize(vars, cp); } finally { TIEFE.set(t); }
    }

    @Override
    public Vector<String> varsVector() {
        Vector<String> v = new Vector<>();
        v.add(name);
        return v;
    }

    @Override public String toString() { return name; }

    @Override
    public String toTex(PrintPrecision pp) {
        switch (name) {
            case "pi": case "%pi": return "\\pi ";
            case "%i": return "\\mathrm{i}";
            case "%e": return "\\mathrm{e}";
        }
        // Letters, then either an underscore or a following digit, then a tail of letters or
        // digits. For example, x1 gives x_{1} and U_ab gives U_{ab}, while ab has no match and
        // stays ab.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([A-Za-z]+)(?:_|(?=[0-9]))([0-9A-Za-z]+)$").matcher(name);
        if (name.length() > 1 && m.find() && !m.group(1).equals(name)) return m.group(1) + "_{" + m.group(2) + "}";
        return name;
    }
}
