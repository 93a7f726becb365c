/*
 * Normalises every value in the constructor. Both polynomials are trimmed of negligible top
 * coefficients, common powers of s are cancelled, and the denominator is scaled so its highest
 * coefficient is 1. The arithmetic methods combine coefficient arrays with pmul and padd and pass
 * the result back through that constructor, so every result is normalised the same way. The arrays
 * are private and the getters return copies, so a value does not change after construction.
 */
package at.letto.math.complex;

import at.letto.math.einheiten.PrintPrecision;

import java.util.Arrays;

/**
 * Rational function in s with real coefficients, Z(s)/N(s), e.g. the impedance or transfer function
 * of a circuit (R, s*L, 1/(s*C), ...). Coefficients are stored with ascending powers of s. Supports
 * the arithmetic needed to combine circuit elements and evaluates at a complex s, e.g. s = j*omega.
 */
public class BruchRat {

    /** the variable s */
    public static final BruchRat S = new BruchRat(new double[]{0, 1}, new double[]{1});

    private final double[] zaehler, nenner;

    public BruchRat(double wert) {
        this(new double[]{wert}, new double[]{1});
    }

    /** zaehler and nenner: coefficients of s^0, s^1, ... */
    public BruchRat(double[] zaehler, double[] nenner) {
        // trim returns new arrays, so later changes to the caller's arrays do not reach this
        // object. An empty or all-zero denominator is rejected.
        double[] z = trim(zaehler), n = trim(nenner);
        if (n.length == 0) throw new ArithmeticException("Nenner ist 0");
        int k = 0;
        while (k < z.length - 1 && k < n.length - 1 && z[k] == 0 && n[k] == 0) k++;
        z = Arrays.copyOfRange(z, k, Math.max(k, z.length));
        n = Arrays.copyOfRange(n, k, n.length);
        // Makes the denominator monic; for example, 2/(2s+4) becomes 1/(s+2).
        double lead = n[n.length - 1];
        for (int i = 0; i < z.length; i++) z[i] /= lead;
        for (int i = 0; i < n.length; i++) n[i] /= lead;
        this.zaehler = z;
        this.nenner = n;
    }

    public double[] getZaehler() { return zaehler.clone(); }

    public double[] getNenner() { return nenner.clone(); }

    public BruchRat add(BruchRat b) {
        // a/b + c/d = (a*d + c*b)/(b*d). No common factors other than powers of s are cancelled,
        // so the degrees can grow.
        return new BruchRat(padd(pmul(zaehler, b.nenner), pmul(b.zaehler, nenner), 1), pmul(nenner, b.nenner));
    }

    public BruchRat sub(BruchRat b) {
        return new BruchRat(padd(pmul(zaehler, b.nenner), pmul(b.zaehler, nenner), -1), pmul(nenner, b.nenner));
    }

    public BruchRat mul(BruchRat b) {
        return new BruchRat(pmul(zaehler, b.zaehler), pmul(nenner, b.nenner));
    }

    public BruchRat mul(double f) {
        return mul(new BruchRat(f));
    }

    public BruchRat div(BruchRat b) {
        // Dividing by the zero function gives an empty denominator, and the constructor then
        // throws an ArithmeticException.
        return new BruchRat(pmul(zaehler, b.nenner), pmul(nenner, b.zaehler));
    }

    public BruchRat inv() {
        // As with div, inverting the zero function throws an ArithmeticException.
        return new BruchRat(nenner, zaehler);
    }

    public BruchRat neg() {
        return mul(-1);
    }

    /** integer power, negative exponents allowed */
    public BruchRat pow(int n) {
        BruchRat r = new BruchRat(1);
        // Uses |n| repeated multiplications; n = 0 gives the constant 1.
        for (int i = 0; i < Math.abs(n); i++) r = r.mul(this);
        return n < 0 ? r.inv() : r;
    }

    /** value at s */
    public Complex eval(Complex s) {
        // Numerator and denominator are evaluated separately with Horner's scheme in peval, then
        // divided.
        return peval(zaehler, s).div(peval(nenner, s));
    }

    public boolean isNull() {
        return zaehler.length == 0;
    }

    /** e.g. "(2*s+1)/(s^2+3*s+1)" */
    @Override
    public String toString() {
        String z = pstring(zaehler), n = pstring(nenner);
        if (n.equals("1")) return z;
        // Parentheses are added around a side that has more than one stored coefficient.
        return (zaehler.length > 1 ? "(" + z + ")" : z) + "/" + (nenner.length > 1 ? "(" + n + ")" : n);
    }

    private static String pstring(double[] p) {
        PrintPrecision pp = new PrintPrecision(6);
        StringBuilder sb = new StringBuilder();
        for (int i = p.length - 1; i >= 0; i--) {
            if (p[i] == 0) continue;
            String c = pp.toString(Math.abs(p[i]));
            // A coefficient of 1 is left out before s; for example, [1, 0, 3] prints like 3*s^2+1.
            String t = i == 0 ? c : (c.equals("1") ? "" : c + "*") + "s" + (i > 1 ? "^" + i : "");
            sb.append(p[i] < 0 ? (sb.length() == 0 ? "-" : "-") : (sb.length() == 0 ? "" : "+")).append(t);
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    /** without leading coefficients that are 0 or negligible against the largest */
    private static double[] trim(double[] p) {
        double max = 0;
        for (double d : p) max = Math.max(max, Math.abs(d));
        int n = p.length;
        while (n > 0 && Math.abs(p[n - 1]) <= max * 1e-14) n--;
        return Arrays.copyOf(p, n);
    }

    private static double[] pmul(double[] a, double[] b) {
        if (a.length == 0 || b.length == 0) return new double[0];
        // The product a[i]*b[j] lands at power i+j, so the result degree is the sum of the two
        // degrees.
        double[] r = new double[a.length + b.length - 1];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b.length; j++) r[i + j] += a[i] * b[j];
        return r;
    }

    private static double[] padd(double[] a, double[] b, int sign) {
        // a is copied at the longer length; sign -1 gives a-b.
        double[] r = Arrays.copyOf(a, Math.max(a.length, b.length));
        for (int i = 0; i < b.length; i++) r[i] += sign * b[i];
        return r;
    }

    private static Complex peval(double[] p, Complex s) {
        Complex r = new Complex(0);
        for (int i = p.length - 1; i >= 0; i--) r = r.mul(s).add(new Complex(p[i]));
        return r;
    }
}
