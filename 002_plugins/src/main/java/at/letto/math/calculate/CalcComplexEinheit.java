/*
 * Holds a complex quantity with a unit, keeping the value in SI and the dimension in the inherited
 * RechenEinheitNumeric. Constructors convert from the given unit into SI. text converts back into
 * ausgabeEinheit, hands the number to CalcComplex.format and appends the unit. The two parts are
 * converted differently: the real part goes through wertToSIwert and SIwertToWertMitEinheit, while
 * the imaginary part is only multiplied or divided by calcFaktor.
 */
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** komplexe Zahl mit Einheit, der Wert ist in SI gespeichert */
public class CalcComplexEinheit extends CalcPhysical {
    private final Complex wert;

    /** Wert in der angegebenen Einheit */
    public CalcComplexEinheit(Complex wert, Einheit einheit) {
        this(si(wert, einheit), new RechenEinheitNumeric(einheit), einheit);
    }

    /**
     * Example: with calcFaktor 1000, an imaginary part of 2 is stored as 2000. The printmode is
     * carried over so that the output form survives the conversion.
     */
    private static Complex si(Complex w, Einheit e) {
        Complex c = new Complex(e.wertToSIwert(w.getReal()), w.getImag() * e.calcFaktor());
        c.printmode = w.printmode;
        return c;
    }

    /** SI-Wert mit der Dimension re, ausgegeben in der Einheit einheit */
    public CalcComplexEinheit(Complex siWert, RechenEinheitNumeric re, Einheit einheit) { this(siWert, re, einheit, false); }

    CalcComplexEinheit(Complex siWert, RechenEinheitNumeric re, Einheit einheit, boolean ehForce) {
        super(re, einheit, ehForce);
        this.wert = siWert;
    }

    @Override public Complex toComplex() { return wert; }
    @Override public CalcErgebnis optimize(at.letto.math.VarHash vars, at.letto.math.calculate.params.CalcParams cp) {
        // Copies the Complex so that a later change of its printmode cannot reach this object;
        // unit, dimension and ehForce stay the same.
        return new CalcComplexEinheit(CalcComplex.kopie(wert), re, einheit, ehForce);
    }
    @Override public double toDouble() {
        if (wert.getImag() != 0) throw new RuntimeException(this + " ist keine reelle Zahl");
        return wert.getReal();
    }
    @Override boolean isComplex() { return true; }
    @Override public boolean isNull() { return wert.getReal() == 0 && wert.getImag() == 0; }
    /**
     * Drops the unit and keeps the SI numbers, giving a plain CalcComplex in SI.
     */
    @Override public CalcErgebnis entferneEinheit(at.letto.math.calculate.params.CalcParams cp) { return new CalcComplex(wert); }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.COMPLEXEINHEIT; }

    /**
     * Passing null as precision makes format print at full Double.toString precision, while the pp
     * overloads below substitute a default PrintPrecision.
     */
    @Override public String toString() { return text(null, false, null); }
    @Override public String toString(PrintPrecision pp) { return text(pp == null ? new PrintPrecision() : pp, false, null); }
    @Override public String toTex(PrintPrecision pp) { return text(pp == null ? new PrintPrecision() : pp, true, null); }
    @Override public String toString(ZielEinheit ze) { return ze == null ? toString() : text(ze.getPrintPrec(), false, CalcComplex.mode(ze)); }
    @Override public String toTex(ZielEinheit ze) { return ze == null ? toTex() : text(ze.getPrintPrec(), true, CalcComplex.mode(ze)); }

    private String text(PrintPrecision pp, boolean tex, ZielEinheit.COMPLEXMODE mode) {
        Einheit e = ausgabeEinheit();
        double f = e.calcFaktor();
        // Reverses si(): with calcFaktor 1000, a stored imaginary part of 2000 prints as 2.
        Complex c = new Complex(e.SIwertToWertMitEinheit(wert.getReal()), wert.getImag() / f);
        c.printmode = wert.printmode;
        String z = CalcComplex.format(c, pp, tex, mode);
        // Output is the number in parentheses, then a blank and the unit, as in (1.0+2.0j)
        // followed by the unit. In TeX it is the parenthesised number, a thin space and the unit's
        // TeX.
        return tex ? "\\left(" + z + "\\right)\\," + e.toTex() : "(" + z + ") " + e;
    }
}
