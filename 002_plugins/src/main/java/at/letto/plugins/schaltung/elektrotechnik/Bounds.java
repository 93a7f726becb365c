package at.letto.plugins.schaltung.elektrotechnik;

/** Rechteckiger Bereich eines Zeigerdiagramms, beginnend mit einem Punkt */
public class Bounds {
    public double minx, maxx, miny, maxy;

    /**
     * Starts as a single point; callers widen it with min and max.
     */
    public Bounds(double x, double y) { minx = maxx = x; miny = maxy = y; }
}
