package at.letto.tools.rest;

import lombok.Getter;

/** Meldung mit ihrer Art */
@Getter
public class Msg {

    private final String meldung;
    private final MsgType msgType;

    public Msg(String meldung, MsgType msgType) {
        this.meldung = meldung;
        this.msgType = msgType;
    }

    /** ein leerer Text bedeutet OK, jeder andere Text einen Fehler */
    public Msg(String meldung) {
        // null and "" give OK; any other text, even a single space, gives ERROR.
        this(meldung, meldung == null || meldung.isEmpty() ? MsgType.OK : MsgType.ERROR);
    }
}
