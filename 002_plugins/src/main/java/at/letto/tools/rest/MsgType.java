package at.letto.tools.rest;

/** Art einer Meldung */
public enum MsgType {
    /**
     * Msg(String) yields only OK or ERROR; WARNING must be passed explicitly.
     */
    OK, WARNING, ERROR
}
