/*
 * Stands for a named function call whose arguments are kept as a read-only list of expressions.
 * Variable insertion and unit removal rebuild the call from the transformed arguments. optimize
 * hands the name and arguments to Calculate.function, so its result need not be a SymbolFunction.
 * Output is plain text of the form name(a,b), or TeX with special forms for one-argument sqrt and
 * abs.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** Funktionsaufruf, der (noch) nicht ausgerechnet werden kann */
public class SymbolFunction extends CalcSymbol {
    private final String name;
    private final List<CalcErgebnis> params;

    public SymbolFunction(String name, CalcErgebnis... params) {
        this.name = name;
        // The varargs array is cloned before it is wrapped, so later changes to the caller's array
        // do not alter the arguments, and the wrapped list rejects modification.
        this.params = Collections.unmodifiableList(Arrays.asList(params.clone()));
    }

    public String getName() { return name; }

    public List<CalcErgebnis> getParams() { return params; }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        // For names accepted by Calculate.isBindend, the arguments are returned untouched, so
        // variables inside them are not replaced.
        if (Calculate.isBindend(name)) return this;
        CalcErgebnis[] p = new CalcErgebnis[params.size()];
        for (int i = 0; i < p.length; i++) p[i] = params.get(i).insertVars(vars, cp);
        return new SymbolFunction(name, p);
    }

    @Override
    public CalcErgebnis entferneEinheit(CalcParams cp) {
        // Unlike insertVars, this rewrites the arguments even for names accepted by isBindend.
        return new SymbolFunction(name, params.stream().map(p -> p.entferneEinheit(cp)).toArray(CalcErgebnis[]::new));
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        // The arguments are passed as stored, without optimizing them here first.
        return Calculate.function(name, params.toArray(new CalcErgebnis[0]), vars, cp);
    }

    @Override
    public Vector<String> varsVector() {
        Vector<String> ret = new Vector<>();
        // Merges the argument variable lists in first-seen order without duplicates; for example,
        // f(x,y,x) gives [x, y].
        for (CalcErgebnis p : params) for (String v : p.varsVector()) if (!ret.contains(v)) ret.add(v);
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.size(); i++) sb.append(i > 0 ? "," : "").append(params.get(i));
        return sb.append(')').toString();
    }

    @Override
    public String toTex(PrintPrecision pp) {
        if (name.equals("sqrt") && params.size() == 1) return "\\sqrt{" + params.get(0).toTex(pp) + "}";
        if (name.equals("abs") && params.size() == 1) return "\\left|" + params.get(0).toTex(pp) + "\\right|";
        // Names accepted by isTexFunction become a TeX command made of a backslash and the name;
        // other names are set upright.
        StringBuilder sb = new StringBuilder(Calculate.isTexFunction(name) ? "\\" + name : "\\mathrm{" + name + "}").append("\\left(");
        for (int i = 0; i < params.size(); i++) sb.append(i > 0 ? "," : "").append(params.get(i).toTex(pp));
        return sb.append("\\right)").toString();
    }
}
