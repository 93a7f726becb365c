package at.letto.math.einheiten;

import java.util.List;

/**
 * Unit of a calculated value as the calculation sees it: the exponents of the SI base dimensions
 * (m, kg, s, A, K, mol, cd) and the factor that converts a value in this unit into SI.
 * RechenEinheitNumeric is the numeric form.
 */
public abstract class RechenEinheit {

    /** exponents of m, kg, s, A, K, mol, cd */
    public abstract List<Double> getDimension();

    /** factor from this unit to SI, e.g. 1000 for kOhm */
    public abstract double getFaktor();

    /** true when the value has no physical dimension */
    public abstract boolean isEins();

    /** the coherent SI unit best suited to print a value of this dimension, e.g. V for kg*m^2/(s^3*A) */
    public abstract Einheit getOptEinheit();

    public abstract RechenEinheit mul(RechenEinheit r);

    public abstract RechenEinheit div(RechenEinheit r);

    /**
     * Exponents are doubles, so a fractional exponent such as 0.5 for a square root is allowed.
     */
    public abstract RechenEinheit pow(double exponent);

    /**
     * Compares exponents only, so kOhm and Ohm have equal dimension; null gives false.
     */
    public boolean equalsDimension(RechenEinheit r) {
        return r != null && getDimension().equals(r.getDimension());
    }
}
