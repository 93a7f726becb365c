/*
 * Static helpers that queue a global JSF message (no client id) at a given severity and, during
 * PrimeFaces Ajax requests, re-render the component with id "msg" so it appears without a page
 * reload.
 */
package letto.components;

import at.letto.data.dto.ObjAndMsg;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.primefaces.PrimeFaces;

public class Msg {

    /**
     * Unwraps a result: returns the wrapped object when it is ok, otherwise queues its message as
     * an error summary with an empty detail and returns null, so callers must handle null.
     */
    public static <T> T handleObjAndMsg(ObjAndMsg<T> objAndMsg) {
        if (objAndMsg.isOk()) {
            return objAndMsg.object;
        } else {
            err(objAndMsg.getMsg(), "");
            return null;
        }
    }

    public static void msg(FacesMessage.Severity severity, String txt1, String txt2) {
        FacesMessage message = new FacesMessage(severity, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest()) PrimeFaces.current().ajax().update("msg");
    }

    /**
     * Unlike msg, warn and info, it requests the "msg" update even when the current request is not
     * an Ajax request.
     */
    public static void err(String txt1,String txt2) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        PrimeFaces.current().ajax().update("msg");
    }

    public static void warn(String txt1,String txt2) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest()) PrimeFaces.current().ajax().update("msg");
    }

    public static void info(String txt1,String txt2) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest()) PrimeFaces.current().ajax().update("msg");
    }

}
