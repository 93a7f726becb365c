package at.letto.math.enums;

/** Purpose of a calculation: checking an answer (EQUALS), computing a solution (LOESUNG), Maxima-compatible evaluation (MAXIMA) or display only (VIEW). */
public enum CALCMODE {
    /**
     * The order sets ordinals and compareTo; appending keeps existing ordinals.
     */
    EQUALS, LOESUNG, MAXIMA, VIEW
}
