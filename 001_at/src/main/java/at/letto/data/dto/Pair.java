package at.letto.data.dto;

/** Paar zweier Werte, z.B. als Ergebnis einer Abfrage */
public class Pair<A, B> {
    /**
     * The fields are final but not the objects they point to. There is no equals, so pairs compare
     * by identity.
     */
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
