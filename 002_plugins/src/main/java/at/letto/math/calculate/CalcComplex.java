package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** komplexe Zahl, j ist die imaginäre Einheit */
public class CalcComplex extends CalcNumber {
    private final Complex wert;

    public CalcComplex(Complex wert) { this.wert = wert; }

    public CalcComplex(String s) { this(Calculate.calculate(s).toComplex()); }

    @Override public Complex toComplex() { return wert; }
    @Override public double toDouble() {
        if (wert.getImag() != 0) throw new RuntimeException(this + " ist keine reelle Zahl");
        return wert.getReal();
    }
    @Override boolean isComplex() { return true; }
    @Override public boolean isNull() { return wert.getReal() == 0 && wert.getImag() == 0; }
    @Override public CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.COMPLEX; }
    @Override public String toString() { return format(wert.getReal(), wert.getImag(), null, false); }
    @Override public String toString(PrintPrecision pp) { return format(wert.getReal(), wert.getImag(), pp, false); }
    @Override public String toTex(PrintPrecision pp) { return format(wert.getReal(), wert.getImag(), pp, true); }

    /** kartesische Darstellung re+im j */
    static String format(double re, double im, PrintPrecision pp, boolean tex) {
        String r = pp == null ? Double.toString(re) : tex ? pp.toTex(re) : pp.toString(re);
        String i = pp == null ? Double.toString(Math.abs(im)) : tex ? pp.toTex(Math.abs(im)) : pp.toString(Math.abs(im));
        String j = tex ? "\\mathrm{j}" : "j";
        if (re == 0) return (im < 0 ? "-" : "") + i + (tex ? "\\," : "") + j;
        return r + (im < 0 ? "-" : "+") + i + (tex ? "\\," : "") + j;
    }
}
