package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** komplexe Zahl mit Einheit, der Wert ist in SI gespeichert */
public class CalcComplexEinheit extends CalcPhysical {
    private final Complex wert;

    /** Wert in der angegebenen Einheit */
    public CalcComplexEinheit(Complex wert, Einheit einheit) {
        this(new Complex(einheit.wertToSIwert(wert.getReal()), wert.getImag() * einheit.calcFaktor()), new RechenEinheitNumeric(einheit), einheit);
    }

    /** SI-Wert mit der Dimension re, ausgegeben in der Einheit einheit */
    public CalcComplexEinheit(Complex siWert, RechenEinheitNumeric re, Einheit einheit) { this(siWert, re, einheit, false); }

    CalcComplexEinheit(Complex siWert, RechenEinheitNumeric re, Einheit einheit, boolean ehForce) {
        super(re, einheit, ehForce);
        this.wert = siWert;
    }

    @Override public Complex toComplex() { return wert; }
    @Override public double toDouble() {
        if (wert.getImag() != 0) throw new RuntimeException(this + " ist keine reelle Zahl");
        return wert.getReal();
    }
    @Override boolean isComplex() { return true; }
    @Override public boolean isNull() { return wert.getReal() == 0 && wert.getImag() == 0; }
    @Override public CalcErgebnis entferneEinheit(at.letto.math.calculate.params.CalcParams cp) { return new CalcComplex(wert); }
    @Override public CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.COMPLEXEINHEIT; }

    @Override public String toString() { return "(" + format(null, false) + ") " + ausgabeEinheit(); }
    @Override public String toString(PrintPrecision pp) { return "(" + format(pp == null ? new PrintPrecision() : pp, false) + ") " + ausgabeEinheit(); }
    @Override public String toTex(PrintPrecision pp) {
        return "\\left(" + format(pp == null ? new PrintPrecision() : pp, true) + "\\right)\\," + ausgabeEinheit().toTex();
    }

    private String format(PrintPrecision pp, boolean tex) {
        double f = ausgabeEinheit().calcFaktor();
        return CalcComplex.format(ausgabeEinheit().SIwertToWertMitEinheit(wert.getReal()), wert.getImag() / f, pp, tex);
    }
}
