/*
 * Static number helpers: rounding a value to a preferred-number table, reading numbers with SI
 * prefixes or units, printing them with prefixes, and comparing with relative tolerance. Parsing
 * and printing share the prefix table, and the public, changeable PRINTPREC sets the significant
 * digits printed by w2s.
 */
package at.letto.math;

import at.letto.math.einheiten.PrintPrecision;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Werkzeuge für Zahlenwerte: Normreihen, SI-Präfixe, Parsen und Ausgabe */
public class Werte {

    /** Standard-Anzahl der signifikanten Stellen bei der Ausgabe */
    public static int PRINTPREC = PrintPrecision.DEFAULT_DIGITS;

    /**
     * Each table lists the mantissas of one decade in ascending order, from 1 up to below 10; get
     * scales them by powers of ten.
     */
    public static double[] D2  = {1, 5};
    public static double[] D3  = {1, 2, 5};
    public static double[] D4  = {1, 2, 2.5, 5};
    public static double[] D10 = {1, 1.25, 1.6, 2, 2.5, 3.15, 4, 5, 6.3, 8};
    public static double[] D20 = {1, 1.12, 1.25, 1.4, 1.6, 1.8, 2, 2.24, 2.5, 2.8, 3.15, 3.55, 4, 4.5, 5, 5.6, 6.3, 7.1, 8, 9};
    public static double[] D40 = {1, 1.06, 1.12, 1.18, 1.25, 1.32, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2, 2.12, 2.24, 2.36, 2.5, 2.65, 2.8, 3,
            3.15, 3.35, 3.55, 3.75, 4, 4.25, 4.5, 4.75, 5, 5.3, 5.6, 6, 6.3, 6.7, 7.1, 7.5, 8, 8.5, 9, 9.5};
    public static double[] E3  = {1, 2.2, 4.7};
    public static double[] E6  = {1, 1.5, 2.2, 3.3, 4.7, 6.8};
    public static double[] E12 = {1, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2};
    public static double[] E24 = {1, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2, 2.2, 2.4, 2.7, 3, 3.3, 3.6, 3.9, 4.3, 4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2, 9.1};
    public static double[] E48 = {1, 1.05, 1.1, 1.15, 1.21, 1.27, 1.33, 1.4, 1.47, 1.54, 1.62, 1.69, 1.78, 1.87, 1.96, 2.05, 2.15, 2.26,
            2.37, 2.49, 2.61, 2.74, 2.87, 3.01, 3.16, 3.32, 3.48, 3.65, 3.83, 4.02, 4.22, 4.42, 4.64, 4.87, 5.11, 5.36, 5.62, 5.9,
            6.19, 6.49, 6.81, 7.15, 7.5, 7.87, 8.25, 8.66, 9.09, 9.53};

    /**
     * Parallel to PREFIXEXP: the character at index i has the exponent at index i. Both µ and u
     * therefore read as -6, and no entry has exponent 0.
     */
    private static final String PREFIXE = "yzafpnµumkMGTPEZ";
    private static final int[] PREFIXEXP = {-24, -21, -18, -15, -12, -9, -6, -6, -3, 3, 6, 9, 12, 15, 18, 21};

    /** Exponent eines SI-Präfixzeichens oder 0 wenn es keines ist */
    private static int prefixExponent(char c) {
        int i = PREFIXE.indexOf(c);
        return i < 0 ? 0 : PREFIXEXP[i];
    }

    /**
     * Wert aus der Normreihe R
     * @param mode 0..nächster Wert, &gt;0 aufrunden, &lt;0 abrunden
     */
    public static double get(double w, int mode, double[] R) {
        if (w == 0 || Double.isNaN(w) || Double.isInfinite(w)) return w;
        double sign = Math.signum(w);
        w = Math.abs(w);
        double dek = Math.pow(10, Math.floor(Math.log10(w)));
        double best = Double.NaN;
        // Candidates come from the decades below, at and above w, so rounding up can leave the
        // decade. With E12, rounding 9.6 upwards finds nothing among 1 to 8.2 and returns 10.
        for (int d = -1; d <= 1; d++) {
            double f = dek * Math.pow(10, d);
            for (double r : R) {
                double c = r * f;
                // The 1e-12 relative slack lets a value that equals a table entry up to rounding
                // error count as that entry instead of moving to its neighbour.
                if (mode > 0 && c < w * (1 - 1e-12)) continue;
                if (mode < 0 && c > w * (1 + 1e-12)) continue;
                // Distance is measured as a ratio on a log scale, not as a difference. For 4.0
                // with E6, both 3.3 and 4.7 are 0.7 away, but 4.7/4 is closer to 1 than 4/3.3, so
                // 4.7 wins.
                if (Double.isNaN(best) || Math.abs(Math.log(c / w)) < Math.abs(Math.log(best / w))) best = c;
            }
        }
        return sign * round(best);
    }

    private static double round(double x) {
        return Double.parseDouble(String.format(java.util.Locale.ENGLISH, "%.12g", x));
    }

    /** kleinster Wert der Normreihe, der größer oder gleich w ist */
    public static double getAuf(double w, double[] R) { return get(w, 1, R); }

    /** nächstgelegener Wert der Normreihe */
    public static double getWert(double w, double[] R) { return get(w, 0, R); }

    public static boolean greaterEquals(double a, double b) { return a >= b || equalsRel(a, b); }

    public static boolean lessEquals(double a, double b) { return a <= b || equalsRel(a, b); }

    private static boolean equalsRel(double a, double b) {
        // The tolerance scales with the larger magnitude, so two zeros are equal but 0 and 1e-20
        // are not.
        return Math.abs(a - b) <= 1e-10 * Math.max(Math.abs(a), Math.abs(b));
    }

    /** Winkel im Bogenmaß auf den Bereich 0 bis 2*pi bringen */
    public static double normiereWinkel(double w) {
        // Java's % keeps the sign of w, so a negative angle is shifted up once: -π/2 becomes 3π/2.
        w = w % (2 * Math.PI);
        return w < 0 ? w + 2 * Math.PI : w;
    }

    public static boolean isDouble(String s) {
        try { Double.parseDouble(s.trim()); return true; } catch (Exception e) { return false; }
    }

    private static final Pattern WERT = Pattern.compile("^\\s*([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*(\\S*)\\s*$");
    /**
     * Matches digits, a prefix and digits, as in 4k7, where the prefix takes the place of the
     * decimal point; 4k7 gives 4.7 times 10^3, that is 4700.
     */
    private static final Pattern WERT_PREFIX_DIGIT = Pattern.compile("^\\s*([+-]?\\d+)([" + PREFIXE + "])(\\d+)\\s*$");

    /**
     * Zahl mit optionalem SI-Präfix und Einheit, zB "4.7k", "10mA", "4k7", "1e-3"
     * @throws NumberFormatException wenn kein Wert erkannt wird
     */
    public static double parseWert(String s) {
        if (s == null) throw new NumberFormatException("kein Wert");
        Matcher m = WERT_PREFIX_DIGIT.matcher(s);
        if (m.find()) return Double.parseDouble(m.group(1) + "." + m.group(3)) * Math.pow(10, prefixExponent(m.group(2).charAt(0)));
        m = WERT.matcher(s.replace(',', '.'));
        if (!m.find()) throw new NumberFormatException(s + " ist kein Wert");
        double w = Double.parseDouble(m.group(1));
        String rest = m.group(2);
        // Only the first character of the unit is checked. min and units starting with mol begin
        // with m but are not scaled, so 10mA gives 0.01 while 10min stays 10.
        if (rest.length() > 0 && prefixExponent(rest.charAt(0)) != 0 && !rest.equals("min") && !rest.startsWith("mol")) {
            w *= Math.pow(10, prefixExponent(rest.charAt(0)));
        }
        return w;
    }

    /** kompakte Darstellung einer Zahl, ganze Zahlen ohne Nachkommastellen */
    public static String doubleToString(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }

    /**
     * Zahl mit der angegebenen Genauigkeit
     * @param tex true: Ausgabe als TeX (Zehnerpotenz als \\cdot 10^{..})
     */
    public static String doubleToString(Double d, PrintPrecision pp, boolean tex) {
        if (d == null) return "";
        if (pp == null) pp = new PrintPrecision();
        return tex ? pp.toTex(d) : pp.toString(d);
    }

    /** entfernt nachfolgende Nullen der Mantisse */
    private static String stripZeroes(String s) {
        int e = s.toUpperCase().indexOf('E');
        String mant = e < 0 ? s : s.substring(0, e), exp = e < 0 ? "" : s.substring(e);
        // Zeros are stripped only after a decimal point: 2.500 becomes 2.5 and 3.000 becomes 3.
        if (mant.contains(".")) {
            mant = mant.replaceAll("0+$", "");
            if (mant.endsWith(".")) mant = mant.substring(0, mant.length() - 1);
        }
        return mant + exp;
    }

    /** Wert mit SI-Präfix, zB 0.0025 ergibt "2.5m" */
    public static String w2s(double w) { return w2s(w, ""); }

    /** Wert mit SI-Präfix und Einheit, zB 0.0025,"s" ergibt "2.5ms" */
    public static String w2s(double w, String einheit) {
        if (w == 0 || Double.isNaN(w) || Double.isInfinite(w)) return doubleToString(w) + einheit;
        // The exponent is the multiple of three at or below log10|w|. For 0.0025: log10 is -2.6,
        // divided by 3 is -0.87, floor gives -1, times 3 gives -3, so the prefix is m and the
        // mantissa 2.5.
        int exp = (int) Math.floor(Math.log10(Math.abs(w)) / 3) * 3;
        // Clamping to f up to T leaves values beyond that range with a longer mantissa, for
        // example 1e15 prints as 1000T.
        exp = Math.max(-15, Math.min(12, exp));
        String prefix = exp == 0 ? "" : exp == -6 ? "µ" : String.valueOf(PREFIXE.charAt(indexOfExp(exp)));
        double m = w / Math.pow(10, exp);
        // The number of decimals gives PRINTPREC significant digits in the mantissa. Rounding can
        // cross a prefix step without changing the prefix: with 3 digits, 999.96 prints as 1000,
        // not 1k.
        String s = stripZeroes(String.format(java.util.Locale.ENGLISH, "%." + Math.max(0, PRINTPREC - 1 - (int) Math.floor(Math.log10(Math.abs(m)))) + "f", m));
        return s + prefix + einheit;
    }

    private static int indexOfExp(int exp) {
        for (int i = 0; i < PREFIXEXP.length; i++) if (PREFIXEXP[i] == exp) return i;
        return 0;
    }
}
