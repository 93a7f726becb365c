/*
 * Wraps a Complex value as a calculation result and prints it as cartesian re±im j or as polar
 * magnitude∠angle° text or TeX. The print mode stored in the Complex decides the form unless a
 * ZielEinheit supplies a non-standard mode. format, mode and kopie are shared with
 * CalcComplexEinheit, which first converts its SI value and then calls format.
 */
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** komplexe Zahl, j ist die imaginäre Einheit */
public class CalcComplex extends CalcNumber {
    private final Complex wert;

    public CalcComplex(Complex wert) { this.wert = wert; }

    /**
     * Evaluates the expression text with Calculate and keeps the complex value of its result.
     */
    public CalcComplex(String s) { this(Calculate.calculate(s).toComplex()); }

    @Override public Complex toComplex() { return wert; }
    /** neues Objekt, weil der Druckmodus der komplexen Zahl veränderlich ist */
    @Override public CalcErgebnis optimize(at.letto.math.VarHash vars, at.letto.math.calculate.params.CalcParams cp) { return new CalcComplex(kopie(wert)); }

    /**
     * Copies real part, imaginary part and printmode into a new Complex, so changing the print
     * mode of the copy leaves the original untouched.
     */
    static Complex kopie(Complex c) {
        Complex k = new Complex(c.getReal(), c.getImag());
        k.printmode = c.printmode;
        return k;
    }
    @Override public double toDouble() {
        // A number with a non-zero imaginary part is rejected rather than losing that part; 3+0j
        // gives 3.0.
        if (wert.getImag() != 0) throw new RuntimeException(this + " ist keine reelle Zahl");
        return wert.getReal();
    }
    @Override boolean isComplex() { return true; }
    @Override public boolean isNull() { return wert.getReal() == 0 && wert.getImag() == 0; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.COMPLEX; }
    /**
     * No PrintPrecision is passed, so format writes both parts with Double.toString at full
     * precision.
     */
    @Override public String toString() { return format(wert, null, false, wert.printmode); }
    @Override public String toString(PrintPrecision pp) { return format(wert, pp, false, wert.printmode); }
    @Override public String toTex(PrintPrecision pp) { return format(wert, pp, true, wert.printmode); }
    /**
     * A null ZielEinheit falls back to the number's own print mode; otherwise its precision is
     * used and mode() supplies the target's complex mode.
     */
    @Override public String toString(ZielEinheit ze) { return ze == null ? toString() : format(wert, ze.getPrintPrec(), false, mode(ze)); }
    @Override public String toTex(ZielEinheit ze) { return ze == null ? toTex() : format(wert, ze.getPrintPrec(), true, mode(ze)); }

    /**
     * Maps the standard mode to null, so that format falls back to the printmode of the number
     * itself.
     */
    static ZielEinheit.COMPLEXMODE mode(ZielEinheit ze) { return ze.getComplexMode() == ZielEinheit.COMPLEXMODE.standard ? null : ze.getComplexMode(); }

    /** kartesisch re+im j oder polar betrag∠winkel° ; ohne PrintPrecision mit voller Genauigkeit */
    static String format(Complex c, PrintPrecision pp, boolean tex, ZielEinheit.COMPLEXMODE mode) {
        // Example: 3-4j with mode poldeg and no pp prints 5.0∠, then an angle of about -53.13,
        // then °. Any other mode takes the cartesian branch below.
        if (mode == null) mode = c.printmode;
        if (mode == ZielEinheit.COMPLEXMODE.poldeg) {
            double b = c.getAbs(), w = Math.toDegrees(c.getArg());
            // TeX output needs a PrintPrecision, so a default one is created when pp is null.
            if (tex) return (pp == null ? new PrintPrecision() : pp).toTex(b) + "\\angle " + (pp == null ? new PrintPrecision() : pp).toTex(w) + "^\\circ ";
            return (pp == null ? Double.toString(b) : pp.toString(b)) + "∠" + (pp == null ? Double.toString(w) : pp.toString(w)) + "°";
        }
        double re = c.getReal(), im = c.getImag();
        String r = pp == null ? Double.toString(re) : tex ? pp.toTex(re) : pp.toString(re);
        // The sign is written separately, so the imaginary part is formatted as an absolute value;
        // 3-4j gives 3.0-4.0j.
        String i = pp == null ? Double.toString(Math.abs(im)) : tex ? pp.toTex(Math.abs(im)) : pp.toString(Math.abs(im));
        String j = tex ? "\\,\\mathrm{j}" : "j";
        // A zero real part is left out, so 0-2j prints as -2.0j; a zero imaginary part is still
        // printed, as in 3.0+0.0j.
        if (re == 0) return (im < 0 ? "-" : "") + i + j;
        return r + (im < 0 ? "-" : "+") + i + j;
    }
}
