/*
 * Carries a failed calculation as a result value with an error kind and a message; rechne passes
 * it on unchanged when it appears as an operand.
 */
package at.letto.math.calculate;

import at.letto.math.enums.CALCERGEBNISTYPE;

/** Fehler bei einer Berechnung */
public class CalcError extends CalcErgebnis {

    public enum Fehler { BERECHNUNGSFEHLER, MUSTERFEHLER, PARSERFEHLER }

    private final Fehler fehler;
    private final String meldung;

    /**
     * Without an explicit kind, the error counts as BERECHNUNGSFEHLER.
     */
    public CalcError(String meldung) { this(Fehler.BERECHNUNGSFEHLER, meldung); }

    public CalcError(Fehler fehler, String meldung) { this.fehler = fehler; this.meldung = meldung; }

    public String getMeldung() { return meldung; }

    /**
     * Using an error as a number throws with its message, while as a truth value it counts as
     * false.
     */
    @Override public double toDouble() { throw new RuntimeException(meldung); }
    @Override public boolean toBoolean() { return false; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.ERROR; }
    @Override public String toString() { return fehler + ": " + meldung; }
    @Override public String toTex(at.letto.math.einheiten.PrintPrecision pp) { return "\\text{" + toString() + "}"; }
}
