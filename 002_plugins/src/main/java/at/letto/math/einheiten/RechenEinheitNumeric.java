package at.letto.math.einheiten;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Numeric unit of a calculated value: exponents of the SI base dimensions (m, kg, s, A, K, mol, cd)
 * and the factor of the unit it was made from (e.g. 1000 for kOhm). Products, quotients and powers
 * combine both; getOptEinheit finds a readable SI unit for the dimension.
 */
public class RechenEinheitNumeric extends RechenEinheit {

    /**
     * Dimensionless, with factor 1.
     */
    public static final RechenEinheitNumeric EINS = new RechenEinheitNumeric(new double[EinheitenParser.BASIS.length], 1);

    private final double[] dim;

    private final double faktor;

    public RechenEinheitNumeric(Einheit e) {
        // A null unit counts as dimensionless with factor 1.
        this(e == null ? new double[EinheitenParser.BASIS.length] : e.calcDimension(), e == null ? 1 : e.calcFaktor());
    }

    /** dim: exponents of m, kg, s, A, K, mol, cd */
    public RechenEinheitNumeric(double[] dim, double faktor) {
        // Copies the array, padding missing exponents with 0 and cutting extra ones, so dim always
        // has BASIS.length entries.
        this.dim = Arrays.copyOf(dim, EinheitenParser.BASIS.length);
        this.faktor = faktor;
    }

    @Override
    public List<Double> getDimension() {
        List<Double> ret = new ArrayList<>();
        // Adding 0.0 turns -0.0 into 0.0, because Double.equals, which equalsDimension relies on,
        // tells the two apart.
        for (double d : dim) ret.add(d + 0.0);
        return ret;
    }

    @Override
    public double getFaktor() { return faktor; }

    @Override
    public boolean isEins() {
        for (double d : dim) if (d != 0) return false;
        return true;
    }

    @Override
    public Einheit getOptEinheit() {
        return EinheitenParser.optEinheit(dim);
    }

    @Override
    public RechenEinheitNumeric mul(RechenEinheit r) {
        return combine(r, 1);
    }

    @Override
    public RechenEinheitNumeric div(RechenEinheit r) {
        return combine(r, -1);
    }

    @Override
    public RechenEinheitNumeric pow(double exponent) {
        double[] d = new double[dim.length];
        for (int i = 0; i < d.length; i++) d[i] = dim[i] * exponent;
        // The factor is raised as well, e.g. kOhm squared has factor 1e6.
        return new RechenEinheitNumeric(d, Math.pow(faktor, exponent));
    }

    private RechenEinheitNumeric combine(RechenEinheit r, int sign) {
        double[] d = dim.clone();
        List<Double> o = r.getDimension();
        // r must have at least BASIS.length exponents.
        for (int i = 0; i < d.length; i++) d[i] += sign * o.get(i);
        // Division divides the factors, e.g. kOhm / mA gives 1000 / 0.001 = 1e6.
        return new RechenEinheitNumeric(d, sign > 0 ? faktor * r.getFaktor() : faktor / r.getFaktor());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RechenEinheitNumeric && equalsDimension((RechenEinheitNumeric) o)
                && ((RechenEinheitNumeric) o).faktor == faktor;
    }

    @Override
    public int hashCode() {
        // The factor is left out. Units that are equal share their dimension, so this stays
        // consistent with equals.
        return getDimension().hashCode();
    }

    /** the SI unit, preceded by the factor when it is not 1, e.g. "1000*Ohm" */
    @Override
    public String toString() {
        String e = getOptEinheit().toString();
        if (faktor == 1) return e;
        // Twelve significant digits are used; an empty unit text leaves only the factor, e.g.
        // "1000".
        return new PrintPrecision(12).toString(faktor) + (e.isEmpty() ? "" : "*" + e);
    }
}
