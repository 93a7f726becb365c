/*
 * Base for real and complex numbers with or without a unit, and home of the numeric arithmetic
 * kernel. rechneNumerisch first derives the SI result unit from both operands, then answers
 * comparisons. Next it tries exact fraction arithmetic on the longs that exakt returns, and
 * otherwise computes in double or, through complexOp, in complex double. make picks the result
 * class: CalcLong or CalcRational for fractions, CalcDouble or CalcComplex without a unit, and the
 * unit variants otherwise. Subclasses opt into the complex and exact paths by overriding isComplex
 * and exakt.
 */
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;

import java.util.List;

/** Zahlenwert mit oder ohne Einheit, reell oder komplex (Werte mit Einheit in SI) */
public abstract class CalcNumerical extends CalcErgebnis {

    @Override public boolean isNumeric() { return true; }

    /** Betrag des Wertes */
    public double doubleNorm() { return toComplex().getAbs(); }

    /**
     * Multiplying by the unitless CalcLong -1 keeps the unit, and exact values stay exact, e.g.
     * 3/4 becomes -3/4; the "*" path always ends in make, so the cast holds.
     */
    public CalcNumerical neg() { return (CalcNumerical) rechneNumerisch("*", new CalcLong(-1), this); }

    /** auf digits signifikante Stellen gerundet */
    public CalcNumerical roundRel(int digits) {
        PrintPrecision pp = new PrintPrecision(digits);
        Complex c = toComplex();
        // Real and imaginary parts are rounded separately and rebuilt through the double form of
        // make, so a rational becomes a CalcDouble and an imaginary part that rounds to 0 gives a
        // real result.
        return make(pp.round(c.getReal()), pp.round(c.getImag()), isComplex(), rechenEinheit(), originalEinheit());
    }

    /**
     * rechneNumerisch and make take their complex paths only when an operand reports true here.
     */
    boolean isComplex() { return false; }

    /** exakter Wert als Bruch {zähler, nenner} oder null */
    long[] exakt() { return null; }

    /** Recheneinheit in SI (Faktor 1) */
    static RechenEinheitNumeric si(RechenEinheit r) {
        // A missing unit counts as dimensionless.
        if (r == null) return RechenEinheitNumeric.EINS;
        List<Double> d = r.getDimension();
        double[] dim = new double[d.size()];
        for (int i = 0; i < dim.length; i++) dim[i] = d.get(i);
        // Only the dimension exponents are copied and the factor is set to 1, so units combine and
        // compare by dimension alone.
        return new RechenEinheitNumeric(dim, 1);
    }

    /** erzeugt das passende Ergebnis aus Real-, Imaginärteil und Einheit */
    static CalcNumerical make(double re, double im, boolean complex, RechenEinheitNumeric e, Einheit original) {
        boolean eins = e == null || e.isEins();
        // A complex flag with a zero imaginary part falls through to the real classes, so 2+0j
        // becomes CalcDouble 2.
        if (complex && im != 0) return eins ? new CalcComplex(new Complex(re, im)) : new CalcComplexEinheit(new Complex(re, im), e, original);
        return eins ? new CalcDouble(re) : new CalcDoubleEinheit(re, e, original);
    }

    static CalcNumerical make(long z, long n) {
        // The sign is moved into the numerator so the denominator is positive before reducing.
        if (n < 0) { z = -z; n = -n; }
        long g = gcd(Math.abs(z), n);
        if (g > 1) { z /= g; n /= g; }
        // Example make(6,-4): the sign move gives -6/4, the gcd is 2, and the result is
        // CalcRational -3/2; a denominator of 1 gives a CalcLong instead.
        return n == 1 ? new CalcLong(z) : new CalcRational(z, n);
    }

    /**
     * Euclid's algorithm, e.g. gcd(6,4): 6%4=2, then 4%2=0, so the result is 2. It returns 1 when
     * both inputs are 0 so make's divisions stay valid.
     */
    static long gcd(long a, long b) { while (b != 0) { long t = a % b; a = b; b = t; } return a == 0 ? 1 : a; }

    static CalcErgebnis rechneNumerisch(String op, CalcNumerical a, CalcNumerical b) {
        // The result unit is fixed first. "*" and "." multiply units and "/" divides them. "^"
        // needs a unitless, non-complex exponent when the base has a unit. Every other operator
        // needs equal dimensions, except that a zero operand with a foreign unit adopts the
        // other's, so 0 + 5V and 5V + 0 both keep V.
        RechenEinheitNumeric ea = si(a.rechenEinheit()), eb = si(b.rechenEinheit()), e;
        switch (op) {
            case "*": case ".": e = si(ea.mul(eb)); break;
            case "/": e = si(ea.div(eb)); break;
            case "^":
                if (!eb.isEins()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Exponent " + b + " hat eine Einheit");
                if (!ea.isEins() && b.isComplex()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "komplexer Exponent bei Einheit");
                e = ea.isEins() ? ea : si(ea.pow(b.toDouble()));
                break;
            default:
                if (!ea.equalsDimension(eb)) {
                    if (a.isNull()) ea = eb;
                    else if (!b.isNull()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Einheiten von " + a + " und " + b + " passen nicht zusammen");
                }
                e = ea;
        }
        // Comparisons run only after the unit check, so mismatched dimensions are reported as an
        // error before anything is compared.
        boolean complex = a.isComplex() || b.isComplex();
        switch (op) {
            case "=": case "#": {
                // Complex values are equal only when both parts match exactly; real values go
                // through CalcErgebnis.equals.
                boolean eq = complex ? a.toComplex().getReal() == b.toComplex().getReal() && a.toComplex().getImag() == b.toComplex().getImag()
                        : CalcErgebnis.equals(a.toDouble(), b.toDouble());
                return new CalcBoolean(op.equals("=") == eq);
            }
            case "<": return new CalcBoolean(a.toDouble() < b.toDouble());
            case ">": return new CalcBoolean(a.toDouble() > b.toDouble());
            case "<=": return new CalcBoolean(a.toDouble() <= b.toDouble());
            case ">=": return new CalcBoolean(a.toDouble() >= b.toDouble());
        }
        long[] x = a.exakt(), y = b.exakt();
        // The exact path needs fractions on both sides and a unitless result. The *Exact methods
        // throw on long overflow, which drops to the double path. Example 1/2 + 1/3: make(1·3 +
        // 1·2, 2·3) = 5/6.
        if (x != null && y != null && e.isEins()) {
            try {
                switch (op) {
                    case "+": return make(Math.addExact(Math.multiplyExact(x[0], y[1]), Math.multiplyExact(y[0], x[1])), Math.multiplyExact(x[1], y[1]));
                    case "-": return make(Math.subtractExact(Math.multiplyExact(x[0], y[1]), Math.multiplyExact(y[0], x[1])), Math.multiplyExact(x[1], y[1]));
                    case "*": case ".": return make(Math.multiplyExact(x[0], y[0]), Math.multiplyExact(x[1], y[1]));
                    case "/":
                        if (y[0] == 0) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Division durch 0");
                        return make(Math.multiplyExact(x[0], y[1]), Math.multiplyExact(x[1], y[0]));
                    case "^":
                        // Only integer exponents up to 64 in size are exact; others fall out of
                        // the switch to the double path. Example (2/3)^-2: z=4, n=9, and the
                        // negative exponent swaps them to make(9,4) = 9/4.
                        if (y[1] == 1 && Math.abs(y[0]) <= 64) {
                            if (x[0] == 0 && y[0] < 0) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Division durch 0");
                            long z = 1, n = 1;
                            for (int i = 0; i < Math.abs(y[0]); i++) { z = Math.multiplyExact(z, x[0]); n = Math.multiplyExact(n, x[1]); }
                            return y[0] >= 0 ? make(z, n) : make(n, z);
                        }
                }
            } catch (ArithmeticException ex) { /* zu groß: weiter mit double */ }
        }
        // A negative real base with a non-integer exponent has no real result, so the complex path
        // takes over.
        if (op.equals("^") && !complex && a.toDouble() < 0 && b.toDouble() != Math.rint(b.toDouble())) complex = true;
        if (!complex) {
            double p = a.toDouble(), q = b.toDouble(), r;
            switch (op) {
                case "+": r = p + q; break;
                case "-": r = p - q; break;
                case "*": case ".": r = p * q; break;
                case "/": r = p / q; break;
                case "^": r = Math.pow(p, q); break;
                default: return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "unbekannter Operator " + op);
            }
            // The double result carries the computed SI unit and no original unit.
            return make(r, 0, false, e, null);
        }
        double[] c = complexOp(op, cx(a), cx(b));
        if (c == null) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "unbekannter Operator " + op);
        return make(c[0], c[1], true, e, null);
    }

    /**
     * Splits any result into a {real, imaginary} pair for complexOp.
     */
    static double[] cx(CalcErgebnis a) { Complex c = a.toComplex(); return new double[]{c.getReal(), c.getImag()}; }

    /**
     * Works on {real, imaginary} pairs and returns null for an unknown operator, which
     * rechneNumerisch turns into an error.
     */
    static double[] complexOp(String op, double[] x, double[] y) {
        switch (op) {
            case "+": return new double[]{x[0] + y[0], x[1] + y[1]};
            case "-": return new double[]{x[0] - y[0], x[1] - y[1]};
            case "*": case ".": return new double[]{x[0] * y[0] - x[1] * y[1], x[0] * y[1] + x[1] * y[0]};
            case "/": {
                // Multiplies by the conjugate and divides by |y|²; a zero divisor gives non-finite
                // parts, not an error.
                double n = y[0] * y[0] + y[1] * y[1];
                return new double[]{(x[0] * y[0] + x[1] * y[1]) / n, (x[1] * y[0] - x[0] * y[1]) / n};
            }
            case "^": {
                // Defines 0^0 as 1 and zero raised to any other power as 0.
                if (x[0] == 0 && x[1] == 0) return new double[]{y[0] == 0 && y[1] == 0 ? 1 : 0, 0};
                if (y[0] == 0.5 && y[1] == 0) {
                    double b = Math.hypot(x[0], x[1]);
                    // Principal square root by the half-angle formulas, with the imaginary sign
                    // taken from x. Example -4: |x|=4, real part √0 = 0, imaginary part √4 = 2,
                    // giving 2i.
                    return new double[]{Math.sqrt((b + x[0]) / 2), (x[1] < 0 ? -1 : 1) * Math.sqrt((b - x[0]) / 2)};
                }
                // Integer exponents up to 64 use repeated multiplication; negative ones take the
                // reciprocal of the positive power.
                if (y[1] == 0 && y[0] == Math.rint(y[0]) && Math.abs(y[0]) <= 64) {
                    double[] r = {1, 0};
                    for (int i = 0; i < Math.abs(y[0]); i++) r = complexOp("*", r, x);
                    return y[0] >= 0 ? r : complexOp("/", new double[]{1, 0}, r);
                }
                // General case e^(y·ln x) with the principal logarithm (ln|x| and atan2 angle).
                double[] l = {Math.log(Math.hypot(x[0], x[1])), Math.atan2(x[1], x[0])};
                double[] m = complexOp("*", y, l);
                double b = Math.exp(m[0]);
                return new double[]{b * Math.cos(m[1]), b * Math.sin(m[1])};
            }
        }
        return null;
    }
}
