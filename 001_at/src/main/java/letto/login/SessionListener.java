/*
 * When the container ends an HTTP session, removes that session's id from ConfigApplication's
 * session records; creating a session needs no action.
 */
package letto.login;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import letto.config.application.ConfigApplication;

public class SessionListener implements HttpSessionListener {
    @Inject
    ConfigApplication configApplication;

    public void sessionCreated(HttpSessionEvent event) {
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        synchronized (this) {
            configApplication.removeSession(session.getId());
        }
    }

}
