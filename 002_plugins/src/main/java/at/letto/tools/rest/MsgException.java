package at.letto.tools.rest;

/** Ausnahme, deren Text eine Meldung bzw. ein Meldungsschlüssel ist */
public class MsgException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods without throws clauses.
     */
    public MsgException(String msg) {
        super(msg);
    }
}
