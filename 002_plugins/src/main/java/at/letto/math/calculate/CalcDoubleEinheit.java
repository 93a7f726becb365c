/*
 * Holds a real quantity with a unit: the value is stored in SI and the dimension in the inherited
 * RechenEinheitNumeric, while the Einheit only decides how the value is printed. Each public
 * constructor converts its input or passes it through to the package constructor, which also sets
 * ehForce. Output converts the SI value back with SIwertToWertMitEinheit into ausgabeEinheit. With
 * a ZielEinheit of matching dimension it converts into that unit instead, optionally with an
 * automatically chosen SI prefix.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;

/** reelle Zahl mit Einheit, der Wert ist in SI gespeichert */
public class CalcDoubleEinheit extends CalcPhysical {
    private final double wert;

    /** Wert in der angegebenen Einheit, zB 4.7,"kOhm" */
    public CalcDoubleEinheit(double wert, String einheit) { this(wert, parse(einheit)); }

    /** Wert in der angegebenen Einheit */
    public CalcDoubleEinheit(double wert, Einheit einheit) { this(einheit.wertToSIwert(wert), new RechenEinheitNumeric(einheit), einheit); }

    /** SI-Wert mit der Dimension re */
    public CalcDoubleEinheit(double siWert, RechenEinheitNumeric re) { this(siWert, re, null); }

    /** SI-Wert mit der Dimension re, ausgegeben in der Einheit einheit */
    public CalcDoubleEinheit(double siWert, RechenEinheitNumeric re, Einheit einheit) { this(siWert, re, einheit, false); }

    CalcDoubleEinheit(double siWert, RechenEinheitNumeric re, Einheit einheit, boolean ehForce) {
        super(re, einheit, ehForce);
        this.wert = siWert;
    }

    public double getSIWertD() { return wert; }

    @Override public double toDouble() { return wert; }
    @Override public boolean isDouble() { return true; }
    @Override public boolean isNull() { return wert == 0; }
    @Override public CalcErgebnis entferneEinheit(at.letto.math.calculate.params.CalcParams cp) { return new CalcDouble(wert); }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.DOUBLEEINHEIT; }

    /**
     * With a unit of the same dimension only the output unit changes and the SI value stays.
     * Otherwise the base class reinterprets the SI number as a value given in e.
     */
    @Override
    public CalcErgebnis setEinheit(Einheit e, boolean ehforce) {
        if (e != null && e.equalsDimension(re.getOptEinheit())) return new CalcDoubleEinheit(wert, re, e, ehforce);
        return super.setEinheit(e, ehforce);
    }

    /**
     * trim drops the trailing blank when the unit prints as empty text.
     */
    @Override public String toString() { return (Double.toString(ausgabeEinheit().SIwertToWertMitEinheit(wert)) + " " + ausgabeEinheit()).trim(); }

    @Override public String toString(PrintPrecision pp) { return toString(pp, ausgabeEinheit(), false); }

    @Override public String toTex(PrintPrecision pp) { return toString(pp, ausgabeEinheit(), true); }

    @Override
    public String toString(ZielEinheit ze) {
        if (ze == null) return toString();
        return toString(ze.getPrintPrec(), einheit(ze), false);
    }

    @Override
    public String toTex(ZielEinheit ze) {
        if (ze == null) return toTex();
        return toString(ze.getPrintPrec(), einheit(ze), true);
    }

    /** Einheit der Ausgabe: die Zieleinheit bei passender Dimension, sonst die eigene; PREFIX wählt einen passenden SI-Präfix */
    private Einheit einheit(ZielEinheit ze) {
        Einheit e = ze.getEinheit();
        // A target unit of another dimension is ignored, and the object's own output unit is used
        // instead.
        if (e == null || !e.equalsDimension(re.getOptEinheit())) e = ausgabeEinheit();
        if (ze.getPrintmode() == ZielEinheit.PRINTMODE.NOPREFIX) return e.calcEinheitWithoutPrefix();
        // Zero is excluded because log10(0) would be negative infinity. Example: 4700 in Ohm gives
        // a log10 of about 3.67, floor(3.67/3)=1, so exp is 3 and the index 3/3+5=6 in the prefix
        // string selects k.
        if (ze.getPrintmode() == ZielEinheit.PRINTMODE.PREFIX && wert != 0) {
            Einheit basis = e.calcEinheitWithoutPrefix();
            int exp = (int) Math.floor(Math.log10(Math.abs(basis.SIwertToWertMitEinheit(wert))) / 3) * 3;
            // The index exp/3+5 is clamped to 0..9, so values beyond the ends of the prefix string
            // get its first or last prefix; exp -6 and exp 0 are handled directly.
            String prefix = exp == 0 ? "" : exp == -6 ? "µ" : "fpnµm kMGT".substring(Math.max(0, Math.min(9, exp / 3 + 5)), Math.max(0, Math.min(9, exp / 3 + 5)) + 1).trim();
            // Only units written purely with letters or Ω get a prefix; if parsing the prefixed
            // name fails, the unit without prefix is returned.
            try { if (basis.toString().matches("[A-Za-zΩ]+")) return Einheit.parseEinheit(prefix + basis); } catch (RuntimeException ex) { /* ohne Präfix */ }
            return basis;
        }
        return e;
    }

    private String toString(PrintPrecision pp, Einheit e, boolean tex) {
        if (pp == null) pp = new PrintPrecision();
        // Converts the SI value into e before formatting; a null pp becomes a default
        // PrintPrecision.
        double w = e.SIwertToWertMitEinheit(wert);
        return (tex ? pp.toTex(w) + "\\," + e.toTex() : pp.toString(w) + " " + e).trim();
    }
}
