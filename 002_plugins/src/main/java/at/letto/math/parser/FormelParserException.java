package at.letto.math.parser;

/** Fehler beim Parsen einer Formel */
public class FormelParserException extends RuntimeException {
    /**
     * Unchecked, so parse errors leave Parser.parse without throws clauses.
     */
    public FormelParserException(String meldung) { super(meldung); }
}
