package at.letto.math.einheiten;

import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.complex.Complex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A physical unit as written, e.g. "kOhm", "Vs/Am", "m/s^2" or "°C": a product of named units
 * (V, A, Ohm, m, s, ...) each with an SI prefix and an exponent. Converts values between this unit
 * and SI and prints itself as text, TeX or GUI text. Parse with parseEinheit.
 */
public class Einheit {

    /** no unit */
    public static final Einheit EINS = new Einheit(Collections.emptyList());

    /** one factor of a unit: prefix, named unit and exponent, e.g. k Ohm ^1 */
    static final class Teil {
        final String prefix;
        final EinheitenParser.Def def;
        final double exp;

        Teil(String prefix, EinheitenParser.Def def, double exp) {
            this.prefix = prefix;
            this.def = def;
            this.exp = exp;
        }

        double faktor() {
            // Prefix and unit factor both carry the exponent: km^2 gives (1e3*1)^2 = 1e6, and mg
            // gives 1e-3*1e-3 = 1e-6. The zero offset of °C and °F is not part of this factor.
            return Math.pow(EinheitenParser.PREFIX.get(prefix) * def.faktor, exp);
        }
    }

    final List<Teil> teile;

    Einheit(List<Teil> teile) {
        this.teile = Collections.unmodifiableList(new ArrayList<>(teile));
    }

    /** parses a unit such as "kOhm", "Vs/Am", "m/s^2", "s-1" or "°C"; "" and "1" give EINS; throws IllegalArgumentException otherwise */
    public static Einheit parseEinheit(String s) {
        return EinheitenParser.parseSIEinheit(s);
    }

    /** factor from this unit to SI, e.g. 1000 for kOhm */
    public double calcFaktor() {
        double f = 1;
        for (Teil t : teile) f *= t.faktor();
        return f;
    }

    /** exponents of the SI base dimensions m, kg, s, A, K, mol, cd */
    public double[] calcDimension() {
        double[] d = new double[EinheitenParser.BASIS.length];
        for (Teil t : teile)
            for (int i = 0; i < d.length; i++) d[i] += t.def.dim[i] * t.exp;
        return d;
    }

    public boolean equalsDimension(Einheit e) {
        return e != null && new RechenEinheitNumeric(this).equalsDimension(new RechenEinheitNumeric(e));
    }

    /** SI value into a value in this unit, e.g. 1500 Ohm gives 1.5 for kOhm */
    public double SIwertToWertMitEinheit(double siWert) {
        return siWert / calcFaktor();
    }

    /** value in this unit into SI, e.g. 1.5 kOhm gives 1500 */
    public double wertToSIwert(double wert) {
        return wert * calcFaktor();
    }

    /** a number given in this unit as SI number without unit; complex values stay complex */
    public CalcNumerical wertToSIwert(CalcErgebnis wert) {
        if (wert instanceof CalcComplex || wert instanceof CalcComplexEinheit) {
            Complex c = wert.toComplex();
            Complex si = new Complex(wertToSIwert(c.getReal()), c.getImag() * calcFaktor());
            si.printmode = c.printmode;
            return new CalcComplex(si);
        }
        return new CalcDouble(wertToSIwert(wert.toDouble()));
    }

    /** the same unit without SI prefixes (mass stays in kg), e.g. mA/ms gives A/s */
    public Einheit calcEinheitWithoutPrefix() {
        Map<String, Teil> m = new LinkedHashMap<>();
        for (Teil t : teile) {
            Teil o = m.get(t.def.name);
            // Factors of the same named unit merge whatever their prefix, so km*mm gives m^2. Gram
            // factors take prefix k so mass stays in kg.
            m.put(t.def.name, new Teil(t.def.name.equals("g") ? "k" : "", t.def, t.exp + (o == null ? 0 : o.exp)));
        }
        List<Teil> l = new ArrayList<>();
        // Exponents that cancel drop out; ms/s leaves no factor.
        for (Teil t : m.values()) if (t.exp != 0) l.add(t);
        // The offset form survives only as a single factor.
        return l.size() == 1 && this instanceof GrundEinheitOffset ? new GrundEinheitOffset(l.get(0)) : new Einheit(l);
    }

    /** text that parseEinheit reads back, e.g. "kOhm", "V*s/(A*m)", "m/s^2" */
    @Override
    public String toString() {
        return format(0);
    }

    /** TeX form, e.g. "\mathrm{k\Omega}" */
    public String toTex() {
        return teile.isEmpty() ? "" : "\\mathrm{" + format(1) + "}";
    }

    /** form for the GUI with Unicode symbols, e.g. "kΩ", "m/s²" */
    public String toGUIstring() {
        return format(2);
    }

    /** mode 0 text, 1 TeX, 2 GUI */
    private String format(int mode) {
        List<String> z = new ArrayList<>(), n = new ArrayList<>();
        for (Teil t : teile) {
            if (t.exp == 0) continue;
            String p = t.prefix;
            // u, Greek mu and the micro sign print alike, so units written with either compare
            // equal.
            if (p.equals("u") || p.equals("μ")) p = "µ";
            if (mode == 1 && p.equals("µ")) p = "\\mu ";
            String name = mode == 1 ? t.def.tex : mode == 2 ? t.def.gui : t.def.name;
            String s = p + name + exponent(Math.abs(t.exp), mode);
            (t.exp > 0 ? z : n).add(s);
        }
        String mul = mode == 0 ? "*" : mode == 1 ? "\\cdot " : "·";
        // A pure denominator prints as "1/s", which parseEinheit reads back.
        String ret = z.isEmpty() ? (n.isEmpty() ? "" : "1") : String.join(mul, z);
        if (!n.isEmpty()) ret += "/" + (n.size() > 1 ? "(" + String.join(mul, n) + ")" : n.get(0));
        return ret;
    }

    private static String exponent(double e, int mode) {
        if (e == 1) return "";
        String s = e == Math.rint(e) ? Long.toString((long) e) : Double.toString(e);
        if (mode == 1) return "^{" + s + "}";
        // Superscripts are used for one digit only; m^10 and non-integer exponents keep the ^
        // form.
        if (mode == 2 && s.length() == 1) return String.valueOf("⁰¹²³⁴⁵⁶⁷⁸⁹".charAt(s.charAt(0) - '0'));
        return "^" + s;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by text: V*s equals Vs, and Ohm equals Ω through their shared definition. J
        // and N*m differ, although their dimension is the same.
        return o instanceof Einheit && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
