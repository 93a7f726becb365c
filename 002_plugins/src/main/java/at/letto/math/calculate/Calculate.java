/*
 * Turns formula text into a CalcErgebnis tree and evaluates it. parse runs the recursive-descent
 * parser Formel, whose levels from loosest to tightest are: or, and, not, relations, sums,
 * products with the ∠ polar form, signs, the dot product, powers, postfix factorial and primaries.
 * Parsed trees are cached by their text. calculate then either only inserts variables or optimizes
 * the tree, depending on CalcParams.optmode. function and the private rechne evaluate built-in
 * functions after their arguments are optimized, leaving the call symbolic when an argument is
 * still symbolic or the name is not handled.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.calculate.symbolic.SymbolGleichung;
import at.letto.math.calculate.symbolic.SymbolInfix;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.parser.FormelParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Formelrechner: liest Formeln in Maxima-ähnlicher Schreibweise mit Einheiten (zB 1kOhm, 50Hz, 3.3 kV),
 * komplexen Zahlen (j oder i), Vektoren [a,b], Matrizen matrix([..],[..]), Vergleichen und Funktionen
 * und rechnet sie mit den Variablen einer VarHash aus. Nicht berechenbare Teile bleiben symbolisch.
 */
public class Calculate {

    /** Gruppen von Konstanten */
    public enum CONST { MATH, PHYSIC }

    /**
     * Shared by all threads and keyed by the exact formula text, so repeated text returns the same
     * tree object.
     */
    private static final Map<String, CalcErgebnis> CACHE = new ConcurrentHashMap<>();

    /** Formel ohne Variablen (nur mit den mathematischen Konstanten) numerisch ausrechnen */
    public static CalcErgebnis calculate(String formel) {
        // Binds only pi, e, i and j, so any other name stays symbolic.
        return calculate(formel, getConstants(CONST.MATH), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
    }

    /** Formel parsen und mit den Variablen ausrechnen */
    public static CalcErgebnis calculate(String formel, VarHash vars, CalcParams cp) {
        if (cp == null) cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        CalcErgebnis e = parse(formel);
        // NONE only substitutes variables; every other mode runs the full optimize.
        if (cp.optmode == ZielEinheit.OPTMODE.NONE) return e.insertVars(vars, cp);
        return e.optimize(vars, cp);
    }

    /** Formel in einen Ausdrucksbaum übersetzen (mit Zwischenspeicher) */
    static CalcErgebnis parse(String formel) {
        // Parse errors come from Formel as FormelParserException and reach the caller.
        if (formel == null) throw new FormelParserException("keine Formel");
        CalcErgebnis e = CACHE.get(formel);
        if (e == null) {
            e = new Formel(formel).parseAll();
            // Once more than 20000 entries are held, the whole cache is emptied before the new
            // tree is stored.
            if (CACHE.size() > 20000) CACHE.clear();
            CACHE.put(formel, e);
        }
        return e;
    }

    /** Zwischenspeicher der geparsten Formeln leeren */
    public void evictAll() { CACHE.clear(); }

    /** der Formelrechner selbst, er liefert die Hilfe */
    public static Calculate getParser() { return ParserCache.getCache(); }

    /** Konstanten einer Gruppe als VarHash */
    public static VarHash getConstants(CONST c) {
        VarHash v = new VarHash();
        // The MATH group takes its values from konstante; any other group gets the unit-bearing
        // physical set, each value built from its unit string.
        if (c == CONST.MATH) {
            for (String k : new String[]{"pi", "e", "i", "j"}) v.put(k, konstante(k));
        } else {
            v.put("c0", new CalcDoubleEinheit(299792458, "m/s"));
            v.put("mu0", new CalcDoubleEinheit(4e-7 * Math.PI, "Vs/Am"));
            v.put("eps0", new CalcDoubleEinheit(8.8541878128e-12, "As/Vm"));
            v.put("qe", new CalcDoubleEinheit(1.602176634e-19, "C"));
            v.put("me", new CalcDoubleEinheit(9.1093837015e-31, "kg"));
            v.put("kB", new CalcDoubleEinheit(1.380649e-23, "J/K"));
            v.put("NA", new CalcDoubleEinheit(6.02214076e23, "mol-1"));
            v.put("hP", new CalcDoubleEinheit(6.62607015e-34, "Js"));
            v.put("g0", new CalcDoubleEinheit(9.80665, "m/s^2"));
        }
        return v;
    }

    /** mathematische Konstante (pi, e, i, j und die Maxima-Formen %pi, %e, %i) oder null */
    public static CalcErgebnis konstante(String name) {
        // Also knows inf, true and false, which getConstants does not bind; any other name gives
        // null.
        switch (name) {
            case "pi": case "%pi": return new CalcDouble(Math.PI);
            case "e": case "%e": return new CalcDouble(Math.E);
            case "i": case "j": case "%i": return new CalcComplex(new Complex(0, 1));
            case "inf": return new CalcDouble(Double.POSITIVE_INFINITY);
            case "true": return new CalcBoolean(true);
            case "false": return new CalcBoolean(false);
        }
        return null;
    }

    /**
     * Each row is syntax and description; the operators are HTML-escaped because getHelp writes
     * them into the table as they are.
     */
    private static final String[][] HILFE = {
            {"+ - * / ^", "Grundrechnungsarten und Potenz"}, {".", "Skalarprodukt, Matrizenprodukt"},
            {"= # &lt; &gt; &lt;= &gt;=", "Gleichung und Vergleiche"}, {"and or not", "logische Verknüpfungen"},
            {"[a,b,c]", "Vektor"}, {"matrix([a,b],[c,d])", "Matrix"}, {"\"Text\"", "Text"},
            {"1kOhm, 50Hz, 3.3 kV", "Zahl mit Einheit"}, {"3+4j, 3+4i", "komplexe Zahl"},
            {"pi, e, i, j", "Konstanten"},
            {"sqrt abs exp ln log log10 sin cos tan asin acos atan sinh cosh tanh", "Funktionen"},
            {"atan2(y,x) mod(a,b) min max round floor ceil sign float", "Funktionen"},
            {"re im arg conj cabs", "komplexe Funktionen"},
            {"determinant transpose invert length", "Vektoren und Matrizen"},
            {"if(b,x,y)", "x wenn b wahr ist, sonst y"}, {"csin(A,f)", "Sinussignal A*sin(2*pi*f*t)"}, {"ev(f,x=1,...)", "f mit den angegebenen Werten"}};

    /** Hilfe zur Syntax als HTML-Tabelle */
    public String getHelp() {
        StringBuilder sb = new StringBuilder("<table>");
        for (String[] h : HILFE) sb.append("<tr><td>").append(h[0]).append("</td><td>").append(h[1]).append("</td></tr>");
        return sb.append("</table>").toString();
    }

    // ================================================================== Funktionen

    /** Funktionen, deren Parameter nicht vorher ausgewertet werden */
    public static boolean isBindend(String name) { return name.equals("if") || name.equals("ev"); }

    private static final java.util.Set<String> TEX = new java.util.HashSet<>(java.util.Arrays.asList(
            "sin", "cos", "tan", "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh", "exp", "ln", "log", "min", "max", "arg", "det"));

    /** Funktionsname mit eigenem TeX-Befehl */
    public static boolean isTexFunction(String name) { return TEX.contains(name); }

    /** Funktion mit bereits ausgewerteten Parametern berechnen */
    static CalcErgebnis function(String name, CalcErgebnis[] p, CalcParams cp) {
        // No variables are passed, so "if" and "ev" evaluate their parts without bindings.
        return function(name, p, null, cp);
    }

    /** Funktion berechnen, die Parameter werden mit vars ausgewertet */
    public static CalcErgebnis function(String name, CalcErgebnis[] params, VarHash vars, CalcParams cp) {
        if (name.equals("if")) {
            // Only the condition is evaluated first. A condition that stays an equation is turned
            // into a "=" comparison. A still-symbolic condition keeps the whole call symbolic with
            // its branches unevaluated. Otherwise only the chosen branch is evaluated, and a
            // missing else gives false.
            if (params.length < 2) return new CalcError("if braucht 2 oder 3 Parameter");
            CalcErgebnis b = params[0].optimize(vars, cp);
            if (b instanceof SymbolGleichung) b = CalcErgebnis.rechne("=", ((SymbolGleichung) b).getLinks(), ((SymbolGleichung) b).getRechts(), cp);
            if (b instanceof CalcSymbol) return new SymbolFunction(name, params);
            if (b.toBoolean()) return params[1].optimize(vars, cp);
            return params.length > 2 ? params[2].optimize(vars, cp) : new CalcBoolean(false);
        }
        if (name.equals("ev")) {
            // Starts from a copy of the outer variables. Each later argument of the form
            // name=value binds name to the value evaluated with the outer variables, not with
            // earlier bindings, and other arguments are ignored. Example ev(x^2, x=3) gives 9.
            VarHash v = new VarHash();
            if (vars != null) v.addHashtableCalcErgebnis(vars);
            for (int i = 1; i < params.length; i++)
                if (params[i] instanceof SymbolGleichung && ((SymbolGleichung) params[i]).getLinks() instanceof SymbolVariable)
                    v.put(((SymbolVariable) ((SymbolGleichung) params[i]).getLinks()).getName(), ((SymbolGleichung) params[i]).getRechts().optimize(vars, cp));
            return params[0].optimize(v, cp);
        }
        CalcErgebnis[] p = new CalcErgebnis[params.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = params[i].optimize(vars, cp);
            // The first argument that evaluates to an error ends the call with that error.
            if (p[i] instanceof CalcError) return p[i];
        }
        if (name.equals("csin") && p.length == 2) {
            // Sinussignal csin(Amplitude, Frequenz) über der Zeit t
            VarHash v = getConstants(CONST.MATH);
            // The arguments get prefixed names so they cannot clash with a user's variables. Only
            // the math constants and these two are bound, so t stays symbolic in the result.
            v.put("csin_A", p[0]);
            v.put("csin_f", p[1]);
            return calculate("csin_A*sin(2*pi*csin_f*t)", v, cp);
        }
        // An optional plugin from the parameters gets the evaluated arguments first, and a
        // non-null answer wins even over built-in names.
        CalcErgebnis pi = cp == null || cp.q == null ? null : cp.q.parserPlugin(name, vars, cp, p);
        if (pi != null) return pi;
        // Any symbolic argument keeps the call symbolic, so no numeric code below meets a value
        // without a number.
        for (CalcErgebnis x : p) if (x instanceof CalcSymbol) return new SymbolFunction(name, p);
        try {
            // rechne returns null for names or argument counts it does not handle, which keeps the
            // call symbolic. Runtime errors such as bad casts, a missing argument or "keine
            // Matrix" become a CalcError naming the function.
            CalcErgebnis r = rechne(name, p, cp);
            return r == null ? new SymbolFunction(name, p) : r;
        } catch (RuntimeException e) {
            return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, name + ": " + e.getMessage());
        }
    }

    /**
     * Multi-argument and structural names are handled first, then single numeric arguments. The
     * result is null when nothing matches.
     */
    private static CalcErgebnis rechne(String name, CalcErgebnis[] p, CalcParams cp) {
        switch (name) {
            case "matrix": {
                CalcVector[] z = new CalcVector[p.length];
                // Every argument must be a vector, one per row; anything else fails the cast and
                // the caller reports it as an error.
                for (int i = 0; i < p.length; i++) z[i] = (CalcVector) p[i];
                return new CalcMatrix(z);
            }
            case "determinant": case "determinante": case "det": return matrix(p[0]).determinante(cp);
            // A plain vector is treated as a one-row matrix, so its transpose is a column.
            case "transpose": return p[0] instanceof CalcVector ? new CalcMatrix(new CalcVector[]{(CalcVector) p[0]}).transpose() : matrix(p[0]).transpose();
            case "invert": return matrix(p[0]).invert(cp);
            case "length": return new CalcLong(p[0].toArray().length);
            case "min": case "max": {
                // A single argument supplies its elements, otherwise the arguments themselves are
                // compared. A candidate replaces best only when strictly smaller or larger, so
                // ties keep the earlier one. Example max(3,7,5): 7>3 takes 7, and 5>7 does not. An
                // empty list fails on w[0] and becomes an error in the caller.
                CalcErgebnis[] w = p.length == 1 ? p[0].toArray() : p;
                CalcErgebnis best = w[0];
                for (CalcErgebnis x : w) {
                    CalcErgebnis v = CalcErgebnis.rechne(name.equals("min") ? "<" : ">", x, best, cp);
                    if (v instanceof CalcError) return v;
                    if (v.toBoolean()) best = x;
                }
                return best;
            }
            // The argument order is y then x, and the angle is in radians.
            case "atan2": return winkel(Math.atan2(p[0].toDouble(), p[1].toDouble()));
            case "mod": {
                // Computes a - b·floor(a/b) through the general operators so units carry through,
                // e.g. 7.5 mod 2 = 7.5 - 2·3 = 1.5. Two CalcLong values use floorMod instead, so
                // mod(-7,3) is 2.
                CalcErgebnis q = CalcErgebnis.rechne("/", p[0], p[1], cp);
                CalcErgebnis f = CalcErgebnis.rechne("*", p[1], new CalcDouble(Math.floor(q.toDouble())), cp);
                CalcErgebnis r = CalcErgebnis.rechne("-", p[0], f, cp);
                return p[0] instanceof CalcLong && p[1] instanceof CalcLong ? new CalcLong(Math.floorMod(p[0].toLong(), p[1].toLong())) : r;
            }
            // Anything other than a boolean gives null and so stays symbolic.
            case "is": return p[0] instanceof CalcBoolean ? p[0] : null;
            case "polar": {
                // The angle must be unitless. The magnitude's unit is kept, and the angle is
                // passed to the Complex constructor converted to degrees.
                if (p.length != 2 || !(p[0] instanceof CalcNumerical) || !p[1].rechenEinheit().isEins()) return null;
                CalcNumerical r = (CalcNumerical) p[0];
                Complex c = new Complex(r.toDouble(), Math.toDegrees(p[1].toDouble()), false);
                return r.rechenEinheit().isEins() ? new CalcComplex(c) : new CalcComplexEinheit(c, r.rechenEinheit(), r.originalEinheit());
            }
        }
        // Every name below takes exactly one argument.
        if (p.length != 1) return null;
        CalcErgebnis x = p[0];
        // Vectors and matrices are handled element by element through function, e.g. sin([0,pi])
        // maps sin over both entries.
        if (x instanceof CalcNumericAlgebra) return ((CalcNumericAlgebra) x).map(e -> function(name, new CalcErgebnis[]{e}, cp));
        if (!(x instanceof CalcNumerical)) return null;
        CalcNumerical n = (CalcNumerical) x;
        RechenEinheitNumeric re = n.rechenEinheit();
        Complex c = n.toComplex();
        double[] z = {c.getReal(), c.getImag()};
        // Counts as complex only when the imaginary part is non-zero, so 2+0j takes the real
        // branches.
        boolean cx = n.isComplex() && z[1] != 0;
        switch (name) {
            // Goes through the power 1/2 so units and negative values follow the power rules, e.g.
            // sqrt(-4) gives 2j.
            case "sqrt": return CalcErgebnis.rechne("^", x, new CalcRational(1, 2), cp);
            case "abs": case "cabs": return CalcNumerical.make(Math.hypot(z[0], z[1]), 0, false, re, n.originalEinheit());
            case "re": case "realpart": return CalcNumerical.make(z[0], 0, false, re, n.originalEinheit());
            case "im": case "imagpart": return CalcNumerical.make(z[1], 0, false, re, n.originalEinheit());
            case "conj": case "conjugate": return CalcNumerical.make(z[0], -z[1], true, re, n.originalEinheit());
            case "arg": case "carg": return winkel(Math.atan2(z[1], z[0]));
            case "float": return cx ? x : CalcNumerical.make(z[0], 0, false, re, n.originalEinheit());
            // Without a unit the result is an exact CalcLong; with a unit, the stored value is
            // rounded as a double and the original unit is dropped.
            case "round": return re.isEins() ? new CalcLong(Math.round(z[0])) : CalcNumerical.make(Math.rint(z[0]), 0, false, re, null);
            case "floor": return re.isEins() ? new CalcLong((long) Math.floor(z[0])) : CalcNumerical.make(Math.floor(z[0]), 0, false, re, null);
            case "ceil": case "ceiling": return re.isEins() ? new CalcLong((long) Math.ceil(z[0])) : CalcNumerical.make(Math.ceil(z[0]), 0, false, re, null);
            // Ignores the unit and the imaginary part.
            case "sign": case "signum": return new CalcLong((long) Math.signum(z[0]));
        }
        // All remaining functions need a unitless argument.
        if (!re.isEins()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Funktion " + name + " braucht einen Wert ohne Einheit: " + x);
        double v = z[0];
        // Complex arguments, and real ones outside the real domain, use the complex formulas, e.g.
        // ln(-1) gives 0 + πi. Names without a complex formula give null and stay symbolic.
        if (cx || ((name.equals("ln") || name.equals("log") || name.equals("log10")) && v < 0) || ((name.equals("asin") || name.equals("acos")) && Math.abs(v) > 1)) {
            double[] r = komplex(name, z);
            return r == null ? null : CalcNumerical.make(r[0], r[1], true, RechenEinheitNumeric.EINS, null);
        }
        switch (name) {
            case "exp": return new CalcDouble(Math.exp(v));
            case "ln": case "log": return new CalcDouble(Math.log(v));
            case "log10": case "lg": return new CalcDouble(Math.log10(v));
            case "ld": case "log2": return new CalcDouble(Math.log(v) / Math.log(2));
            case "sin": return new CalcDouble(Math.sin(v));
            case "cos": return new CalcDouble(Math.cos(v));
            case "tan": return new CalcDouble(Math.tan(v));
            case "cot": return new CalcDouble(1 / Math.tan(v));
            case "asin": case "arcsin": return new CalcDouble(Math.asin(v));
            case "acos": case "arccos": return new CalcDouble(Math.acos(v));
            case "atan": case "arctan": return new CalcDouble(Math.atan(v));
            case "sinh": return new CalcDouble(Math.sinh(v));
            case "cosh": return new CalcDouble(Math.cosh(v));
            case "tanh": return new CalcDouble(Math.tanh(v));
            // The inverse hyperbolic functions are computed from their logarithm formulas.
            case "asinh": return new CalcDouble(Math.log(v + Math.sqrt(v * v + 1)));
            case "acosh": return new CalcDouble(Math.log(v + Math.sqrt(v * v - 1)));
            case "atanh": return new CalcDouble(0.5 * Math.log((1 + v) / (1 - v)));
            case "deg": return new CalcDouble(Math.toDegrees(v));
            case "rad": return new CalcDouble(Math.toRadians(v));
            case "factorial": return fakultaet(x);
        }
        return null;
    }

    private static CalcErgebnis winkel(double w) { return new CalcDouble(w); }

    /**
     * Accepts a matrix, or a vector whose elements form equal-length rows; the exception is turned
     * into an error by function.
     */
    private static CalcMatrix matrix(CalcErgebnis e) {
        if (e instanceof CalcMatrix) return (CalcMatrix) e;
        if (e instanceof CalcVector && ((CalcVector) e).isMatrix()) return new CalcMatrix((CalcVector) e);
        throw new RuntimeException(e + " ist keine Matrix");
    }

    static CalcErgebnis fakultaet(CalcErgebnis x) {
        long n = x.toLong();
        if (n < 0) throw new RuntimeException("Fakultät einer negativen Zahl");
        // 20! is the largest factorial that fits in a long, so larger n give a double from exp(ln
        // n!). A negative n throws and becomes an error in function.
        if (n > 20) return new CalcDouble(Math.exp(lgamma(n + 1.0)));
        long f = 1;
        for (long i = 2; i <= n; i++) f *= i;
        return new CalcLong(f);
    }

    private static double lgamma(double x) {
        double s = 0;
        // Sums ln i for i from 2 up to below x, so with x = n+1 the result is ln(n!), e.g. x = 22
        // sums ln 2 through ln 21.
        for (int i = 2; i < x; i++) s += Math.log(i);
        return s;
    }

    /** komplexe Fortsetzung der Funktionen */
    private static double[] komplex(String name, double[] z) {
        // Complex forms on {real, imaginary} pairs: tan and tanh as quotients, sinh(z) =
        // -i·sin(iz), cosh(z) = cos(iz), and acos = π/2 - asin. Names without a formula give null.
        double[] i = {0, 1}, eins = {1, 0};
        switch (name) {
            case "exp": { double b = Math.exp(z[0]); return new double[]{b * Math.cos(z[1]), b * Math.sin(z[1])}; }
            case "ln": case "log": return new double[]{Math.log(Math.hypot(z[0], z[1])), Math.atan2(z[1], z[0])};
            case "log10": case "lg": { double[] l = komplex("ln", z); return new double[]{l[0] / Math.log(10), l[1] / Math.log(10)}; }
            case "sin": return new double[]{Math.sin(z[0]) * Math.cosh(z[1]), Math.cos(z[0]) * Math.sinh(z[1])};
            case "cos": return new double[]{Math.cos(z[0]) * Math.cosh(z[1]), -Math.sin(z[0]) * Math.sinh(z[1])};
            case "tan": return CalcNumerical.complexOp("/", komplex("sin", z), komplex("cos", z));
            case "sinh": return CalcNumerical.complexOp("*", new double[]{0, -1}, komplex("sin", CalcNumerical.complexOp("*", i, z)));
            case "cosh": return komplex("cos", CalcNumerical.complexOp("*", i, z));
            case "tanh": return CalcNumerical.complexOp("/", komplex("sinh", z), komplex("cosh", z));
            case "asin": case "arcsin": {
                // -i*ln(i*z+sqrt(1-z^2))
                double[] w = CalcNumerical.complexOp("^", CalcNumerical.complexOp("-", eins, CalcNumerical.complexOp("*", z, z)), new double[]{0.5, 0});
                return CalcNumerical.complexOp("*", new double[]{0, -1}, komplex("ln", CalcNumerical.complexOp("+", CalcNumerical.complexOp("*", i, z), w)));
            }
            case "acos": case "arccos": {
                double[] a = komplex("asin", z);
                return new double[]{Math.PI / 2 - a[0], -a[1]};
            }
            case "atan": case "arctan": {
                // i/2*ln((i+z)/(i-z))
                double[] q = CalcNumerical.complexOp("/", CalcNumerical.complexOp("+", i, z), CalcNumerical.complexOp("-", i, z));
                return CalcNumerical.complexOp("*", new double[]{0, 0.5}, komplex("ln", q));
            }
        }
        return null;
    }

    // ================================================================== Parser

    /** rekursiver Parser einer Formel */
    static class Formel {
        /**
         * pos is the read cursor that every reader advances, so a Formel object parses its text
         * once.
         */
        private final String s;
        private int pos;

        Formel(String s) { this.s = s; }

        String rest() { return s.substring(Math.min(pos, s.length())); }

        CalcErgebnis parseAll() {
            CalcErgebnis e = parseAnfang();
            skip();
            // The whole text must be used up; anything left after the expression is an error.
            if (pos < s.length()) throw fehler("unerwartetes Zeichen '" + s.charAt(pos) + "'");
            return e;
        }

        /** liest einen Ausdruck (oder eine durch Kommas getrennte Liste) vom Anfang */
        CalcErgebnis parseAnfang() {
            skip();
            if (pos >= s.length()) throw fehler("leere Formel");
            CalcErgebnis e = expr();
            skip();
            // A top-level comma list becomes a vector, so "1,2,3" parses like [1,2,3].
            if (pos < s.length() && s.charAt(pos) == ',') {
                List<CalcErgebnis> l = new ArrayList<>();
                l.add(e);
                while (eat(",")) l.add(expr());
                return new CalcVector(l.toArray(new CalcErgebnis[0]));
            }
            return e;
        }

        private FormelParserException fehler(String m) { return new FormelParserException(m + " an Position " + pos + " in " + s); }

        private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        /**
         * Skips whitespace before matching the plain prefix, so the caller's order decides which
         * of two overlapping operators is taken.
         */
        private boolean eat(String t) {
            skip();
            if (s.startsWith(t, pos)) { pos += t.length(); return true; }
            return false;
        }

        /**
         * The word must not be followed by a name character, so "order" is not read as "or".
         */
        private boolean eatWort(String w) {
            skip();
            int e = pos + w.length();
            if (s.startsWith(w, pos) && (e >= s.length() || !isIdent(s.charAt(e)))) { pos = e; return true; }
            return false;
        }

        /**
         * '%' counts as a name character so the %pi style names are read whole.
         */
        private static boolean isIdent(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == '%'; }

        private CalcErgebnis expr() {
            // Both "or" and "and" are left-associative, and "and" binds tighter.
            CalcErgebnis l = and();
            while (eatWort("or")) l = SymbolInfix.create("or", l, and());
            return l;
        }

        private CalcErgebnis and() {
            CalcErgebnis l = not();
            while (eatWort("and")) l = SymbolInfix.create("and", l, not());
            return l;
        }

        private CalcErgebnis not() {
            // "not" nests to the right; the unary form is a SymbolInfix with a null left operand.
            if (eatWort("not")) return new SymbolInfix("not", null, not());
            return relation();
        }

        private CalcErgebnis relation() {
            CalcErgebnis l = summe();
            // Two-character operators are tried first so "<=" is not read as "<". "!=" and "=="
            // are normalized to "#" and "=". Only one relation is read, so a<b<c is rejected at
            // the second "<".
            for (String op : new String[]{"<=", ">=", "!=", "==", "=", "#", "<", ">"}) {
                if (eat(op)) {
                    String o = op.equals("!=") ? "#" : op.equals("==") ? "=" : op;
                    CalcErgebnis r = summe();
                    // "=" builds an equation object instead of an infix operation.
                    return o.equals("=") ? new SymbolGleichung(null, l, r) : SymbolInfix.create(o, l, r);
                }
            }
            return l;
        }

        private CalcErgebnis summe() {
            // Left-associative, so 1-2-3 is (1-2)-3.
            CalcErgebnis l = produkt();
            while (true) {
                if (eat("+")) l = SymbolInfix.create("+", l, produkt());
                else if (eat("-")) l = SymbolInfix.create("-", l, produkt());
                else return l;
            }
        }

        private CalcErgebnis produkt() {
            CalcErgebnis l = vorzeichen();
            while (true) {
                skip();
                // A "**" belongs to the power level and is left unread so "*" here cannot take
                // half of it.
                if (s.startsWith("**", pos)) return l;
                if (eat("∠")) {
                    int start = pos;
                    CalcErgebnis w = vorzeichen();
                    // The angle is read as a signed factor. Unless its raw text mentions ° or rad,
                    // it is taken as degrees and multiplied by π/180. Example 10∠90 gives
                    // polar(10, 90·π/180).
                    String t = s.substring(start, pos);
                    // Winkel ohne Einheit in Grad
                    if (!t.contains("°") && !t.contains("rad")) w = SymbolInfix.create("*", w, new CalcDouble(Math.PI / 180));
                    l = new SymbolFunction("polar", l, w);
                } else if (eat("*")) l = SymbolInfix.create("*", l, vorzeichen());
                else if (eat("/")) l = SymbolInfix.create("/", l, vorzeichen());
                else return l;
            }
        }

        private CalcErgebnis vorzeichen() {
            if (eat("-")) {
                CalcErgebnis r = vorzeichen();
                // A negated number is folded at once into a literal. Since signs sit below powers,
                // -2^2 is -(2^2).
                if (r instanceof CalcNumerical) return ((CalcNumerical) r).neg();
                return new SymbolInfix("-", null, r);
            }
            if (eat("+")) return vorzeichen();
            return punkt();
        }

        private CalcErgebnis punkt() {
            CalcErgebnis l = potenz();
            while (true) {
                skip();
                // A dot counts as the product operator only when no digit follows, so ".5" stays a
                // number.
                if (pos + 1 < s.length() && s.charAt(pos) == '.' && !Character.isDigit(s.charAt(pos + 1))) {
                    pos++;
                    l = SymbolInfix.create(".", l, potenz());
                } else return l;
            }
        }

        private CalcErgebnis potenz() {
            CalcErgebnis l = postfix();
            // The exponent is read through vorzeichen, which allows signs like 2^-1 and makes
            // powers right-associative: 2^3^2 is 2^(3^2).
            if (eat("^") || eat("**")) return SymbolInfix.create("^", l, vorzeichen());
            return l;
        }

        private CalcErgebnis postfix() {
            CalcErgebnis l = primary();
            while (true) {
                skip();
                // "!" after a value is factorial, but "!=" is left for the relation level.
                if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                    pos++;
                    l = new SymbolFunction("factorial", l);
                } else return l;
            }
        }

        private CalcErgebnis primary() {
            skip();
            if (pos >= s.length()) throw fehler("unerwartetes Ende");
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                CalcErgebnis e = expr();
                if (!eat(")")) throw fehler("es fehlt )");
                // A parenthesised expression may carry a unit, e.g. (1+2)kV.
                return einheit(e);
            }
            if (c == '[') {
                pos++;
                List<CalcErgebnis> l = new ArrayList<>();
                // "[]" gives an empty vector; otherwise the list needs a closing bracket.
                if (!eat("]")) {
                    do l.add(expr()); while (eat(","));
                    if (!eat("]")) throw fehler("es fehlt ]");
                }
                return new CalcVector(l.toArray(new CalcErgebnis[0]));
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length() && s.charAt(pos) != '"') {
                    // A backslash makes the next character literal, and a string without a closing
                    // quote is an error.
                    if (s.charAt(pos) == '\\' && pos + 1 < s.length()) pos++;
                    sb.append(s.charAt(pos++));
                }
                if (pos >= s.length()) throw fehler("es fehlt \"");
                pos++;
                return new CalcString(sb.toString());
            }
            // A number may start with a dot, as in .5, and may be followed by a unit.
            if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) return einheit(zahl());
            if (Character.isLetter(c) || c == '_' || c == '%') {
                int start = pos;
                while (pos < s.length() && isIdent(s.charAt(pos))) pos++;
                String name = s.substring(start, pos);
                // Only a name followed, possibly after spaces, by "(" is a call. Otherwise the
                // cursor returns to just after the name; true and false become booleans, and other
                // names become variables whose values come from the VarHash later.
                int p = pos;
                skip();
                if (pos < s.length() && s.charAt(pos) == '(') {
                    pos++;
                    List<CalcErgebnis> l = new ArrayList<>();
                    if (!eat(")")) {
                        do l.add(expr()); while (eat(","));
                        if (!eat(")")) throw fehler("es fehlt ) bei " + name);
                    }
                    return new SymbolFunction(name, l.toArray(new CalcErgebnis[0]));
                }
                pos = p;
                if (name.equals("true")) return new CalcBoolean(true);
                if (name.equals("false")) return new CalcBoolean(false);
                return new SymbolVariable(name);
            }
            throw fehler("unerwartetes Zeichen '" + c + "'");
        }

        private CalcErgebnis zahl() {
            int start = pos;
            if (s.startsWith("0x", pos) || s.startsWith("0b", pos)) {
                // A 0x or 0b prefix counts only with at least one digit and no name character
                // after it; otherwise the text is read as a decimal number.
                int p = pos + 2;
                String ziffern = s.charAt(pos + 1) == 'x' ? "0123456789abcdefABCDEF" : "01";
                while (p < s.length() && ziffern.indexOf(s.charAt(p)) >= 0) p++;
                if (p > pos + 2 && (p >= s.length() || !isIdent(s.charAt(p)))) {
                    long w = Long.parseLong(s.substring(pos + 2, p), s.charAt(pos + 1) == 'x' ? 16 : 2);
                    pos = p;
                    return new CalcLong(w);
                }
            }
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            boolean ganz = true;
            // A dot followed by '*' or '.' is not a decimal point and is left for the operators.
            if (pos < s.length() && s.charAt(pos) == '.' && !(pos + 1 < s.length() && (s.charAt(pos + 1) == '*' || s.charAt(pos + 1) == '.'))) {
                ganz = false;
                pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            }
            // The exponent is taken only when digits follow, so in "2e" the "e" is left for the
            // unit or implicit-product step.
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int p = pos + 1;
                if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) p++;
                if (p < s.length() && Character.isDigit(s.charAt(p))) {
                    ganz = false;
                    pos = p;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
            }
            String t = s.substring(start, pos);
            if (ganz) {
                // Text without a point or exponent becomes a CalcLong; a value too large for a
                // long is read as a double.
                try { return new CalcLong(Long.parseLong(t)); } catch (NumberFormatException e) { /* zu groß */ }
            }
            return new CalcDouble(Double.parseDouble(t));
        }

        private static boolean isEinheitZeichen(char c) {
            return Character.isLetterOrDigit(c) || "µμΩ°%‰²³".indexOf(c) >= 0;
        }

        /** eine Einheit oder imaginäre Einheit direkt nach einer Zahl oder Klammer, zB 1kOhm, 3.3 kV, 4j */
        private CalcErgebnis einheit(CalcErgebnis wert) {
            int p0 = pos;
            skip();
            if (pos >= s.length()) return wert;
            char c = s.charAt(pos);
            // Only a letter or unit symbol after the value can start a unit; otherwise the cursor
            // is restored, including skipped spaces.
            if (!(Character.isLetter(c) || "µμΩ°%‰".indexOf(c) >= 0)) { pos = p0; return wert; }
            int start = pos;
            int end = start, tiefe = 0;
            List<Integer> enden = new ArrayList<>();
            // Scans at most 40 characters for a unit candidate. It accepts unit characters, "/",
            // "*" and "·" before a letter or "(", "^" with a digit or minus, "-" between a letter
            // and a digit, and parentheses opened after an operator. Every balanced point not
            // followed by a name character is recorded as a possible end.
            while (end < s.length() && end - start < 40) {
                char x = s.charAt(end);
                if (isEinheitZeichen(x)) end++;
                else if ((x == '/' || x == '*' || x == '·') && end + 1 < s.length() && (Character.isLetter(s.charAt(end + 1)) || s.charAt(end + 1) == '(')) end++;
                else if (x == '^' && end + 1 < s.length() && (Character.isDigit(s.charAt(end + 1)) || s.charAt(end + 1) == '-')) end += 2;
                else if (x == '-' && end > start && Character.isLetter(s.charAt(end - 1)) && end + 1 < s.length() && Character.isDigit(s.charAt(end + 1))) end++;
                else if (x == '(' && end > start && "/*·".indexOf(s.charAt(end - 1)) >= 0) { tiefe++; end++; }
                else if (x == ')' && tiefe > 0) { tiefe--; end++; }
                else break;
                if (tiefe == 0 && (end >= s.length() || !isIdent(s.charAt(end)))) enden.add(end);
            }
            String wort = s.substring(start, identEnde(start));
            // The logic words are never units, so "1 and x" keeps its operator.
            if (wort.equals("and") || wort.equals("or") || wort.equals("not")) { pos = p0; return wert; }
            // The longest candidate is tried first, then shorter ones.
            for (int i = enden.size() - 1; i >= 0; i--) {
                String e = s.substring(start, enden.get(i));
                if (e.equals("j") || e.equals("i") || e.equals("%i")) {
                    pos = enden.get(i);
                    // An imaginary unit multiplies the value by i and is optimized at once, so 4j
                    // becomes a complex number.
                    return SymbolInfix.create("*", wert, new CalcComplex(new Complex(0, 1))).optimize(null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                }
                int q = enden.get(i);
                while (q < s.length() && Character.isWhitespace(s.charAt(q))) q++;
                // A candidate followed by "(" is a function name, not a unit.
                if (q < s.length() && s.charAt(q) == '(') continue;
                try {
                    Einheit eh = Einheit.parseEinheit(e);
                    // Candidates that do not parse, or that parse to null or the plain EINS unit,
                    // are skipped in favour of shorter ones.
                    if (eh == null || eh.equals(Einheit.EINS)) continue;
                    pos = enden.get(i);
                    return mitEinheit(wert, eh);
                } catch (RuntimeException ex) { /* keine Einheit */ }
            }
            // implizite Multiplikation, zB 4j oder 2pi
            if (wort.length() > 0 && !(identEnde(start) < s.length() && s.charAt(skipFrom(identEnde(start))) == '(')) {
                // A name followed by "(" is excluded here as well.
                pos = identEnde(start);
                return SymbolInfix.create("*", wert, new SymbolVariable(wort));
            }
            // Nothing fitted, so the value is returned and the cursor restored.
            pos = p0;
            return wert;
        }

        private int identEnde(int p) { while (p < s.length() && isIdent(s.charAt(p))) p++; return p; }

        /**
         * The index is clamped to the last character so the charAt check in einheit stays in
         * range.
         */
        private int skipFrom(int p) { while (p < s.length() - 1 && Character.isWhitespace(s.charAt(p))) p++; return Math.min(p, s.length() - 1); }

        private static CalcErgebnis mitEinheit(CalcErgebnis wert, Einheit eh) {
            // A plain number gets the unit directly. A dimensionless unit is folded into its SI
            // value as a CalcDouble. A symbolic value, or one that already has a unit, is
            // multiplied by 1 of the unit, e.g. (1+x)kV becomes (1+x)·1kV.
            if (wert instanceof CalcNumerical && !(wert instanceof CalcPhysical)) {
                Complex c = wert.toComplex();
                if (((CalcNumerical) wert).isComplex()) return new CalcComplexEinheit(c, eh);
                return new RechenEinheitNumeric(eh).isEins() ? new CalcDouble(eh.wertToSIwert(c.getReal())) : new CalcDoubleEinheit(c.getReal(), eh);
            }
            return SymbolInfix.create("*", wert, new CalcDoubleEinheit(1, eh));
        }
    }
}
