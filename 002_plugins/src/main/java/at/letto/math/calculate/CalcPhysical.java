package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheitNumeric;

/** Zahl mit physikalischer Einheit, der Wert ist in SI gespeichert */
public abstract class CalcPhysical extends CalcNumerical {

    /** SI-Dimension */
    protected final RechenEinheitNumeric re;
    /** Einheit, in der der Wert angegeben und ausgegeben wird (oder null) */
    protected final Einheit einheit;
    /** Einheit ist bei der Eingabe erzwungen */
    protected final boolean ehForce;

    protected CalcPhysical(RechenEinheitNumeric re, Einheit einheit, boolean ehForce) {
        // The dimension is normalised to SI with factor 1.
        this.re = si(re);
        // The given unit is kept only if its dimension matches; otherwise it is null and output
        // falls back to getOptEinheit.
        this.einheit = einheit != null && einheit.equalsDimension(this.re.getOptEinheit()) ? einheit : null;
        this.ehForce = ehForce;
    }

    public boolean isEhForce() { return ehForce; }

    @Override public RechenEinheitNumeric rechenEinheit() { return re; }

    @Override public Einheit originalEinheit() { return einheit; }

    /** Einheit für die Ausgabe */
    protected Einheit ausgabeEinheit() { return einheit != null ? einheit : re.getOptEinheit(); }

    static Einheit parse(String einheit) { return Einheit.parseEinheit(einheit); }
}
