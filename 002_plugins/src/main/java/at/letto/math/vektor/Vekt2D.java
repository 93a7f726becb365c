package at.letto.math.vektor;

/** Immutable vector in the plane with double coordinates, e.g. a point on the screen. */
public class Vekt2D {

    /**
     * Final fields; every operation returns a new vector.
     */
    public final double x, y;

    public Vekt2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** x rounded to whole pixels */
    public int Xi() { return (int) Math.round(x); }

    /** y rounded to whole pixels */
    public int Yi() { return (int) Math.round(y); }

    /**
     * (3,4) gives 5; hypot avoids overflow of the intermediate squares.
     */
    public double abs() { return Math.hypot(x, y); }

    public Vekt2D add(Vekt2D v) { return new Vekt2D(x + v.x, y + v.y); }

    public Vekt2D sub(Vekt2D v) { return new Vekt2D(x - v.x, y - v.y); }

    /**
     * Scales both coordinates, e.g. (3,4).mult(2) is (6,8).
     */
    public Vekt2D mult(double f) { return new Vekt2D(x * f, y * f); }

    /** the vector turned by 90 degrees (same length) */
    public Vekt2D normal() { return new Vekt2D(-y, x); }

    @Override
    public String toString() { return "(" + x + "," + y + ")"; }
}
