package at.letto.data.dto;

import at.letto.tools.rest.Msg;
import at.letto.tools.rest.MsgType;

/**
 * Result object with a message: ok when the message type is OK.
 */
public class ObjAndMsg<T> {
    public T object;
    public Msg msg;

    public ObjAndMsg(T object, Msg msg) {
        this.object = object;
        this.msg = msg;
    }

    public ObjAndMsg(T object, String meldung, MsgType msgType) {
        this(object, new Msg(meldung, msgType));
    }

    /** An empty text means success, any other text is an error. */
    public ObjAndMsg(T object, String meldung) {
        // Null or empty text gives OK, and any other text gives ERROR. ObjAndMsg(String) therefore
        // carries a null object.
        this(object, meldung, meldung == null || meldung.isEmpty() ? MsgType.OK : MsgType.ERROR);
    }

    public ObjAndMsg(T object) {
        this(object, "", MsgType.OK);
    }

    public ObjAndMsg(String meldung) {
        this(null, meldung);
    }

    public boolean isOk() {
        // A null msg counts as not ok.
        return msg != null && msg.getMsgType() == MsgType.OK;
    }

    public String getMsg() {
        // Without a msg this is empty rather than null.
        return msg == null ? "" : msg.getMeldung();
    }
}
