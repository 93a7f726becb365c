package at.letto.math.complex;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/**
 * Complex number re + j·im (the value never changes) with arithmetic, polar form and text/TeX
 * output. printmode chooses how it is printed: cartesian (kart, also standard) or polar with the
 * angle in degrees (poldeg); results of arithmetic keep the print mode of the left operand.
 */
public class Complex {

    public static final Complex J = new Complex(0, 1);

    private final double re, im;

    /** print form of this number */
    public ZielEinheit.COMPLEXMODE printmode = ZielEinheit.COMPLEXMODE.standard;

    public Complex(double re) {
        this(re, 0);
    }

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /** kartesisch: a is the real and b the imaginary part; otherwise a is the magnitude and b the angle in degrees */
    public Complex(double a, double b, boolean kartesisch) {
        // The angle is in degrees, e.g. (5, 53.13, false) ≈ 3+4j, printed in polar form.
        this(kartesisch ? a : a * Math.cos(Math.toRadians(b)), kartesisch ? b : a * Math.sin(Math.toRadians(b)));
        if (!kartesisch) printmode = ZielEinheit.COMPLEXMODE.poldeg;
    }

    /** magnitude and angle in radians */
    public static Complex polar(double abs, double arg) {
        // The angle is in radians, unlike the three-argument constructor. The result has the
        // standard print mode.
        return new Complex(abs * Math.cos(arg), abs * Math.sin(arg));
    }

    public double getReal() { return re; }

    public double getImag() { return im; }

    public double getAbs() { return Math.hypot(re, im); }

    /** angle in radians, -pi..pi */
    public double getArg() { return Math.atan2(im, re); }

    public boolean isreal() { return im == 0; }

    /**
     * Results take the left operand's print mode through keep.
     */
    public Complex add(Complex c) { return keep(new Complex(re + c.re, im + c.im)); }

    public Complex sub(Complex c) { return keep(new Complex(re - c.re, im - c.im)); }

    public Complex mul(Complex c) { return keep(new Complex(re * c.re - im * c.im, re * c.im + im * c.re)); }

    public Complex mul(double f) { return keep(new Complex(re * f, im * f)); }

    public Complex div(Complex c) {
        // Dividing by 0 gives NaN or infinite parts, not an exception.
        double n = c.re * c.re + c.im * c.im;
        return keep(new Complex((re * c.re + im * c.im) / n, (im * c.re - re * c.im) / n));
    }

    public Complex neg() { return keep(new Complex(-re, -im)); }

    /** 1/z */
    public Complex inv() { return new Complex(1).div(this); }

    public Complex conj() { return keep(new Complex(re, -im)); }

    public Complex exp() { return keep(polar(Math.exp(re), im)); }

    /** natural logarithm, main branch */
    public Complex log() { return keep(new Complex(Math.log(getAbs()), getArg())); }

    /** main value of z^x */
    public Complex pow(double x) {
        // A real base with a non-negative value or an integer exponent stays exactly real.
        // Otherwise the main value is used, e.g. (-8)^(1/3) gives 1+1.732j, not -2.
        if (isreal() && (re >= 0 || x == Math.rint(x))) return keep(new Complex(Math.pow(re, x)));
        return keep(polar(Math.pow(getAbs(), x), getArg() * x));
    }

    public Complex sqrt() { return pow(0.5); }

    private Complex keep(Complex c) {
        c.printmode = printmode;
        return c;
    }

    /** equal within a relative tolerance of the larger magnitude (absolute when both are 0) */
    public boolean equals(Complex c, double relTol) {
        double m = Math.max(getAbs(), c.getAbs());
        // Example: 100 vs 100.5 with relTol 0.01: the difference 0.5 ≤ 1.005, so they are equal.
        return sub(c).getAbs() <= relTol * (m == 0 ? 1 : m);
    }

    @Override
    public boolean equals(Object o) {
        // Exact comparison of both parts; printmode is ignored.
        return o instanceof Complex && ((Complex) o).re == re && ((Complex) o).im == im;
    }

    @Override
    public int hashCode() { return Double.hashCode(re) * 31 + Double.hashCode(im); }

    @Override
    public String toString() { return toString(new PrintPrecision(12)); }

    /** e.g. "3+4j" or, with printmode poldeg, "5∠53.13°" */
    public String toString(PrintPrecision pp) {
        if (printmode == ZielEinheit.COMPLEXMODE.poldeg)
            return pp.toString(getAbs()) + "∠" + pp.toString(Math.toDegrees(getArg())) + "°";
        return kart(pp.toString(re), pp.toString(Math.abs(im)), "j");
    }

    /** e.g. "3+4j" as "3+4\,j" or, with printmode poldeg, "5\angle 53.13^\circ" */
    public String toTex(PrintPrecision pp) {
        if (printmode == ZielEinheit.COMPLEXMODE.poldeg)
            return pp.toTex(getAbs()) + "\\angle " + pp.toTex(Math.toDegrees(getArg())) + "^\\circ ";
        return kart(pp.toTex(re), pp.toTex(Math.abs(im)), "\\,j");
    }

    private String kart(String r, String i, String j) {
        // The imaginary part is left out when it is 0 or prints as "0". A coefficient 1 is
        // omitted, e.g. 3+j or -j.
        if (im == 0 || i.equals("0")) return r;
        String is = (i.equals("1") ? "" : i) + j;
        if (r.equals("0")) return (im < 0 ? "-" : "") + is;
        return r + (im < 0 ? "-" : "+") + is;
    }
}
