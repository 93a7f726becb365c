/*
 * Computes lazily and stores the results in fields. calcFrequ fills the frequency grid f and the
 * complex values werte, calcBode derives magnitude and phase from werte, and each painting method
 * first runs whichever step is still missing. calcFrequ clears betragDB, so a later paintBode
 * recomputes the Bode data for the new grid. Both plots clear a white area, size the font to the
 * picture, and break the curve at points whose values are infinite or NaN. parseString builds the
 * function from text with the nested RatParser.
 */
package at.letto.math.complex;

import at.letto.math.einheiten.PrintPrecision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

/**
 * Transfer function G(s) of a circuit as rational function in s. calcFrequ computes the frequency
 * response G(j*2*pi*f) over a logarithmic frequency range around the corner frequencies, calcBode
 * magnitude in dB and phase in degrees; paintBode draws the Bode diagram, paintOrtskurve the
 * Nyquist plot (locus of G(j*omega)).
 */
public class Transfer {

    /**
     * Number of samples; all arrays share this length, and paintOrtskurve places its arrow by it.
     */
    private static final int N = 601;

    private final BruchRat G;

    /**
     * Grid in Hz; it stays null until calcFrequ runs, and the other methods test this to decide
     * whether to call it.
     */
    private double[] f;
    private Complex[] werte;
    /**
     * Set by calcBode; a null betragDB means the Bode data is missing or belongs to an older grid.
     */
    private double[] betragDB, phase;

    public Transfer(BruchRat G) {
        this.G = G;
    }

    /**
     * Reads a rational function in the variable var as Maxima prints it, e.g.
     * "(2.0*s)/(1.0e-6*s^2+3.0e-3*s+1)"; null if the text is empty or holds anything other than
     * numbers, var, + - * / ^ and parentheses.
     */
    public static Transfer parseString(String var, String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            // All whitespace is removed first, so "2 * s" and "2*s" parse the same.
            RatParser p = new RatParser(var, s.replaceAll("\\s+", ""));
            BruchRat b = p.expr();
            // Text left over after a complete expression, such as a stray ')', makes the whole
            // input invalid.
            if (p.pos < p.s.length()) return null;
            return new Transfer(b);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** frequency response over about two decades beyond the lowest and highest corner frequency */
    public void calcFrequ() {
        double wmin = Double.MAX_VALUE, wmax = 0;
        // Corner frequency estimate: for each pair of nonzero coefficients in the same polynomial,
        // the omega where both terms have equal magnitude, |p[i]/p[j]|^(1/(j-i)). For example,
        // 1+1e-3*s gives 1000 1/s.
        for (double[] p : new double[][]{G.getZaehler(), G.getNenner()})
            for (int i = 0; i < p.length - 1; i++)
                for (int j = i + 1; j < p.length; j++)
                    if (p[i] != 0 && p[j] != 0) {
                        double w = Math.pow(Math.abs(p[i] / p[j]), 1.0 / (j - i));
                        wmin = Math.min(wmin, w);
                        wmax = Math.max(wmax, w);
                    }
        // With no such pair, as for a constant or a single s term, omega runs from 2*pi to
        // 2*pi*1000 before widening, so the grid spans 0.01 Hz to 100 kHz.
        if (wmax == 0) { wmin = 2 * Math.PI; wmax = 2 * Math.PI * 1e3; }
        // Decade limits in Hz, widened by two decades on each side. For example, omega 1000 alone
        // is about 159 Hz, so d0 = 2-2 = 0 and d1 = 3+2 = 5, giving 1 Hz to 100 kHz.
        double d0 = Math.floor(Math.log10(wmin / (2 * Math.PI))) - 2, d1 = Math.ceil(Math.log10(wmax / (2 * Math.PI))) + 2;
        f = new double[N];
        werte = new Complex[N];
        for (int i = 0; i < N; i++) {
            // Logarithmic spacing: i = 0 gives 10^d0 and i = N-1 gives 10^d1.
            f[i] = Math.pow(10, d0 + (d1 - d0) * i / (N - 1));
            // Evaluates G at s = j*2*pi*f.
            werte[i] = G.eval(new Complex(0, 2 * Math.PI * f[i]));
        }
        // The old Bode data no longer matches the new grid.
        betragDB = null;
    }

    /** magnitude in dB and continuous phase in degrees */
    public void calcBode() {
        if (f == null) calcFrequ();
        betragDB = new double[N];
        phase = new double[N];
        double last = 0;
        for (int i = 0; i < N; i++) {
            // A zero value gives -Infinity dB; such points are skipped when drawing.
            betragDB[i] = 20 * Math.log10(werte[i].getAbs());
            double p = Math.toDegrees(werte[i].getArg());
            // Unwraps the phase by adding the multiple of 360 degrees that brings it closest to
            // the previous point; for example, -179 followed by 179 becomes -181.
            if (i > 0) p += 360 * Math.rint((last - p) / 360);
            phase[i] = last = p;
        }
    }

    /**
     * Bode diagram; mode 0 magnitude, 1 phase, 2 both over f in Hz, 3, 4, 5 the same over omega in 1/s
     */
    public void paintBode(Graphics2D g, int width, int height, int mode) {
        if (betragDB == null) calcBode();
        prepare(g, width, height);
        boolean omega = mode >= 3;
        // For example, mode 4 draws the phase alone over omega.
        int art = mode % 3;
        // Multiplying f by 2*pi only relabels the x axis as omega; the curve shape stays the same.
        double xf = omega ? 2 * Math.PI : 1;
        if (art == 2) {
            // The top half shows the magnitude without x labels and the bottom half shows the
            // phase with labels. The bottom gets height - height/2, so an odd height loses no
            // pixel row.
            diagramm(g, 0, 0, width, height / 2, betragDB, xf, "|G| [dB]", 20, omega, false);
            diagramm(g, 0, height / 2, width, height - height / 2, phase, xf, "φ [°]", 45, omega, true);
        } else if (art == 0) diagramm(g, 0, 0, width, height, betragDB, xf, "|G| [dB]", 20, omega, true);
        else diagramm(g, 0, 0, width, height, phase, xf, "φ [°]", 45, omega, true);
    }

    private void diagramm(Graphics2D g, int x0, int y0, int w, int h, double[] y, double xf, String yName, double yStep, boolean omega, boolean xLabel) {
        int fs = g.getFont().getSize();
        // Plot margins in multiples of the font size; the bottom leaves room for x labels only
        // when they are drawn.
        int l = x0 + fs * 5, r = x0 + w - fs * 2, t = y0 + fs * 2, b = y0 + h - fs * (xLabel ? 3 : 1);
        double lx0 = Math.log10(f[0] * xf), lx1 = Math.log10(f[N - 1] * xf);
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (double v : y) if (!Double.isInfinite(v) && !Double.isNaN(v)) { ymin = Math.min(ymin, v); ymax = Math.max(ymax, v); }
        // With no finite value, a range of one step either side of 0 is used.
        if (ymin > ymax) { ymin = -yStep; ymax = yStep; }
        while ((ymax - ymin) / yStep > 12) yStep *= 2;
        ymin = Math.floor(ymin / yStep) * yStep;
        ymax = Math.ceil(ymax / yStep) * yStep;
        // A flat curve lying exactly on a grid value would have zero height, so the range is
        // widened by one step each way; for example, 20..20 becomes 0..40.
        if (ymax <= ymin) { ymin -= yStep; ymax += yStep; }
        PrintPrecision pp = new PrintPrecision(3);
        g.setStroke(new BasicStroke(1));
        // Vertical grid at k*10^d for k = 1..9 in each decade, with a darker line and a label at
        // each decade start.
        for (int d = (int) Math.floor(lx0); d < lx1; d++)
            for (int k = 1; k < 10; k++) {
                double lx = d + Math.log10(k);
                if (lx < lx0 - 1e-9 || lx > lx1 + 1e-9) continue;
                int px = l + (int) ((lx - lx0) / (lx1 - lx0) * (r - l));
                g.setColor(k == 1 ? Color.GRAY : Color.LIGHT_GRAY);
                g.drawLine(px, t, px, b);
                if (k == 1 && xLabel) {
                    g.setColor(Color.BLACK);
                    String s = pp.toString(Math.pow(10, d));
                    g.drawString(s, px - g.getFontMetrics().stringWidth(s) / 2, b + fs + 2);
                }
            }
        // Half a step of slack keeps the top grid line despite rounding in the repeated additions.
        for (double v = ymin; v <= ymax + yStep / 2; v += yStep) {
            int py = b - (int) ((v - ymin) / (ymax - ymin) * (b - t));
            g.setColor(Color.GRAY);
            g.drawLine(l, py, r, py);
            g.setColor(Color.BLACK);
            String s = pp.toString(v);
            g.drawString(s, l - g.getFontMetrics().stringWidth(s) - fs / 2, py + fs / 3);
        }
        g.setColor(Color.BLACK);
        g.drawRect(l, t, r - l, b - t);
        g.drawString(yName, l, t - fs / 2);
        if (xLabel) {
            String s = omega ? "ω [1/s]" : "f [Hz]";
            g.drawString(s, r - g.getFontMetrics().stringWidth(s), b + 2 * fs + 4);
        }
        Path2D.Double p = new Path2D.Double();
        boolean start = true;
        for (int i = 0; i < N; i++) {
            // A non-finite point ends the current segment; the next finite point starts a new one.
            if (Double.isInfinite(y[i]) || Double.isNaN(y[i])) { start = true; continue; }
            double px = l + (Math.log10(f[i] * xf) - lx0) / (lx1 - lx0) * (r - l);
            double py = b - (y[i] - ymin) / (ymax - ymin) * (b - t);
            if (start) p.moveTo(px, py); else p.lineTo(px, py);
            start = false;
        }
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(Math.max(2, fs / 6f)));
        g.draw(p);
    }

    /** locus of G(j*omega) in the complex plane with equal scales, the arrow shows rising frequency */
    public void paintOrtskurve(Graphics2D g, int width, int height) {
        if (f == null) calcFrequ();
        prepare(g, width, height);
        int fs = g.getFont().getSize();
        // The bounds start at 0, so the origin, and with it both axes, lies inside the plotted
        // range.
        double xmin = 0, xmax = 0, ymin = 0, ymax = 0;
        for (Complex c : werte) {
            if (Double.isInfinite(c.getAbs()) || Double.isNaN(c.getAbs())) continue;
            xmin = Math.min(xmin, c.getReal()); xmax = Math.max(xmax, c.getReal());
            ymin = Math.min(ymin, c.getImag()); ymax = Math.max(ymax, c.getImag());
        }
        // A zero width or height, for example ymin = ymax = 0 when every value is real, is widened
        // by 1 so the scale has no division by zero.
        if (xmax - xmin == 0) { xmin -= 1; xmax += 1; }
        if (ymax - ymin == 0) { ymin -= 1; ymax += 1; }
        int rand = fs * 3;
        // One scale for both axes, the smaller of the two that fit, so circles stay circles; the
        // margin is three font sizes.
        double sc = Math.min((width - 2 * rand) / (xmax - xmin), (height - 2 * rand) / (ymax - ymin));
        // Pixel origin that centres the data range in the free space; y is flipped so positive
        // imaginary values point up.
        double ox = rand + ((width - 2 * rand) - (xmax - xmin) * sc) / 2 - xmin * sc;
        double oy = rand + ((height - 2 * rand) - (ymax - ymin) * sc) / 2 + ymax * sc;
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1));
        g.drawLine(fs, (int) oy, width - fs, (int) oy);
        g.drawLine((int) ox, fs, (int) ox, height - fs);
        g.drawString("Re", width - fs - g.getFontMetrics().stringWidth("Re"), (int) oy - fs / 2);
        g.drawString("Im", (int) ox + fs / 2, fs * 2);
        PrintPrecision pp = new PrintPrecision(3);
        // One tick on the real axis at the power of ten at or below the larger data span; for
        // example, a span of 3.5 gives a tick at 1.
        double tick = Math.pow(10, Math.floor(Math.log10(Math.max(xmax - xmin, ymax - ymin))));
        g.drawLine((int) (ox + tick * sc), (int) oy - fs / 3, (int) (ox + tick * sc), (int) oy + fs / 3);
        g.drawString(pp.toString(tick), (int) (ox + tick * sc) - fs / 2, (int) oy + fs + 2);
        Path2D.Double p = new Path2D.Double();
        boolean start = true;
        for (Complex c : werte) {
            if (Double.isInfinite(c.getAbs()) || Double.isNaN(c.getAbs())) { start = true; continue; }
            double px = ox + c.getReal() * sc, py = oy - c.getImag() * sc;
            if (start) p.moveTo(px, py); else p.lineTo(px, py);
            start = false;
        }
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(Math.max(2, fs / 6f)));
        g.draw(p);
        // The arrow sits at the middle sample and points toward the sample five steps later, that
        // is toward higher frequency; index 305 stays inside the 601 samples.
        int m = N / 2;
        double x1 = ox + werte[m].getReal() * sc, y1 = oy - werte[m].getImag() * sc;
        double x2 = ox + werte[m + 5].getReal() * sc, y2 = oy - werte[m + 5].getImag() * sc;
        double a = Math.atan2(y2 - y1, x2 - x1), al = fs;
        // Coinciding points give no direction, so neither the arrow nor the frequency label is
        // drawn.
        if (Math.hypot(x2 - x1, y2 - y1) > 0) {
            Path2D.Double ar = new Path2D.Double();
            ar.moveTo(x1, y1);
            // The arrowhead's two back corners lie one font size behind the tip, 0.4 rad to either
            // side of the direction.
            ar.lineTo(x1 - al * Math.cos(a - 0.4), y1 - al * Math.sin(a - 0.4));
            ar.lineTo(x1 - al * Math.cos(a + 0.4), y1 - al * Math.sin(a + 0.4));
            ar.closePath();
            g.fill(ar);
            g.drawString("f=" + pp.toString(f[m]) + "Hz", (int) x1 + fs / 2, (int) y1 - fs / 2);
        }
    }

    private static void prepare(Graphics2D g, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // The font scales with the smaller side but is never below 10; for example, 600x400 gives
        // size 13.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, Math.min(width, height) / 30)));
    }

    @Override
    public String toString() {
        return "G(s)=" + G;
    }

    /** recursive descent for + - * / ^ ( ), numbers and one variable */
    private static final class RatParser {
        final String var, s;
        /**
         * Current read position; parseString compares it with s.length() afterwards to detect
         * trailing text.
         */
        int pos = 0;

        RatParser(String var, String s) {
            this.var = var;
            this.s = s;
        }

        BruchRat expr() {
            BruchRat r;
            // A leading sign applies to the first term only; for example, -s+1 is (-s)+1.
            if (peek('-')) { pos++; r = term().neg(); }
            else { if (peek('+')) pos++; r = term(); }
            while (peek('+') || peek('-')) r = s.charAt(pos++) == '+' ? r.add(term()) : r.sub(term());
            return r;
        }

        BruchRat term() {
            BruchRat r = power();
            while (peek('*') || peek('/')) r = s.charAt(pos++) == '*' ? r.mul(power()) : r.div(power());
            return r;
        }

        BruchRat power() {
            // Handles a unary minus inside a product or an exponent, as in 2*-s or s^-1.
            if (peek('-')) { pos++; return power().neg(); }
            BruchRat b = primary();
            if (peek('^')) {
                pos++;
                // The exponent is parsed by power itself, so a^b^c groups as a^(b^c).
                BruchRat e = power();
                double[] z = e.getZaehler(), n = e.getNenner();
                double v = z.length == 0 ? 0 : z[0] / n[0];
                // Only constant integer exponents are accepted, such as s^2 or s^-1; s^0.5 and s^s
                // throw.
                if (z.length > 1 || n.length > 1 || v != Math.rint(v)) throw new IllegalArgumentException("Exponent " + e);
                return b.pow((int) v);
            }
            return b;
        }

        BruchRat primary() {
            if (peek('(')) {
                pos++;
                BruchRat r = expr();
                if (!peek(')')) throw new IllegalArgumentException("')' fehlt");
                pos++;
                return r;
            }
            int st = pos;
            if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                // Exponent part of a number. A 'b' is accepted as well and turned into 'e' before
                // parsing, so 1.5b3 reads as 1500.
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E' || s.charAt(pos) == 'b')) {
                    pos++;
                    if (peek('+') || peek('-')) pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
                return new BruchRat(Double.parseDouble(s.substring(st, pos).replace('b', 'e')));
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '%')) pos++;
            if (s.substring(st, pos).equals(var)) return BruchRat.S;
            throw new IllegalArgumentException("unbekannt: " + s.substring(st, pos));
        }

        boolean peek(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }
    }
}
