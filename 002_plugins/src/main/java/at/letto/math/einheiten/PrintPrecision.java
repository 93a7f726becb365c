package at.letto.math.einheiten;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Precision for printing numbers: a number of significant digits (REL, the default) or of digits
 * after the decimal point (ABS). Formats a double as text or as TeX; trailing zeros are dropped and
 * very large or small values are written with a power of ten.
 */
public class PrintPrecision {

    public enum PRECISIONMODE { REL, ABS }

    public static final int DEFAULT_DIGITS = 4;

    private final PRECISIONMODE mode;

    private final int digits;

    public PrintPrecision() {
        this(PRECISIONMODE.REL, DEFAULT_DIGITS);
    }

    /** digits significant digits */
    public PrintPrecision(int digits) {
        this(PRECISIONMODE.REL, digits);
    }

    public PrintPrecision(PRECISIONMODE mode, int digits) {
        this.mode = mode == null ? PRECISIONMODE.REL : mode;
        // REL needs at least one digit, since a MathContext of 0 digits does not round at all; ABS
        // allows 0, which rounds to whole numbers.
        this.digits = Math.max(this.mode == PRECISIONMODE.REL ? 1 : 0, digits);
    }

    public PRECISIONMODE getMode() { return mode; }

    public int getDigits() { return digits; }

    /** the value rounded to this precision */
    public double round(double w) {
        // NaN, infinities and zero come back unchanged.
        if (Double.isNaN(w) || Double.isInfinite(w) || w == 0) return w;
        return toBigDecimal(w).doubleValue();
    }

    /** the value as text, e.g. 1234.5678 with 4 digits gives "1235", 1.5e-7 gives "1.5E-7" */
    public String toString(double w) {
        String[] p = split(w);
        return p[1] == null ? p[0] : p[0] + "E" + p[1];
    }

    /** the value as TeX, e.g. 1.5e-7 gives "1.5\cdot 10^{-7}" */
    public String toTex(double w) {
        String[] p = split(w);
        if (p[1] == null) return p[0].equals("Infinity") ? "\\infty" : p[0].equals("-Infinity") ? "-\\infty" : p[0];
        // A mantissa of exactly 1 or -1 is left out, e.g. 1e-7 gives "10^{-7}".
        return (p[0].equals("1") ? "" : p[0].equals("-1") ? "-" : p[0] + "\\cdot ") + "10^{" + p[1] + "}";
    }

    @Override
    public String toString() {
        return mode + "" + digits;
    }

    private BigDecimal toBigDecimal(double w) {
        // The exact binary value is rounded, so 2.675, which is stored just below, gives 2.67 with
        // ABS 2.
        BigDecimal b = new BigDecimal(w);
        if (mode == PRECISIONMODE.ABS) return b.setScale(digits, RoundingMode.HALF_UP);
        return b.round(new MathContext(digits, RoundingMode.HALF_UP));
    }

    /** mantissa text and exponent text (null for plain decimal notation) */
    private String[] split(double w) {
        if (Double.isNaN(w) || Double.isInfinite(w)) return new String[]{Double.toString(w), null};
        if (w == 0) return new String[]{"0", null};
        BigDecimal b = toBigDecimal(w);
        // Rounding can give zero, e.g. 0.0004 with ABS 2.
        if (b.signum() == 0) return new String[]{"0", null};
        // Decimal exponent of the leading digit: 1.5e-7 has precision 2 and scale 8, so exp = 2 -
        // 8 - 1 = -7.
        int exp = b.precision() - b.scale() - 1;
        // ABS is always plain. REL is plain from 1e-4 up to below 10^max(6, digits), so 1234567
        // with 4 digits becomes "1.235E6".
        if (mode == PRECISIONMODE.ABS || (exp >= -4 && exp < Math.max(6, digits)))
            return new String[]{strip(b), null};
        return new String[]{strip(b.movePointLeft(exp)), Integer.toString(exp)};
    }

    private static String strip(BigDecimal b) {
        String s = b.stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
