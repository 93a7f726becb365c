/*
 * Runs after each view is restored and decides whether the request may go on. It updates the
 * session's last access in SessionManagement and sends a session flagged doubleLogin to that page.
 * Public pages pass, but are sent to database setup while no user exists. Config pages pass until
 * a global user exists. Any other request from someone not logged in has its URL saved on Login
 * and is sent to logout.
 */
package letto.login;

import javax.faces.application.NavigationHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogCheck implements PhaseListener {
    private static final long serialVersionUID = 1L;

    @Inject
    private Login login;
    @PersistenceContext
    private EntityManager em;
    @Inject
    private SessionManagement sessionManagement;

    /**
     * Hooking only RESTORE_VIEW means afterPhase sees the restored view id before any page logic
     * runs.
     */
    @Override
    public PhaseId getPhaseId() {
        return PhaseId.RESTORE_VIEW;
    }

    @Override
    public void beforePhase(PhaseEvent event) {
    }

    @Override
    public void afterPhase(PhaseEvent event) {
        FacesContext fc = event.getFacesContext();
        ExternalContext context = fc.getExternalContext();
        NavigationHandler nh = fc.getApplication().getNavigationHandler();
        HttpSession session = (HttpSession) context.getSession(false);
        String viewName = fc.getViewRoot().getViewId();
        // Ids that SessionManagement does not hold are ignored, so only logged-in sessions get an
        // access time.
        if (null != session) sessionManagement.access(session.getId());
        // A flagged session goes to doubleLogin unless it is already viewing that page, which
        // would otherwise navigate again on every request.
        if (null != session && null != session.getAttribute("doubleLogin") &&
                viewName.lastIndexOf("doubleLogin") <= -1) {
            nh.handleNavigation(fc, null, "doubleLogin");
            return;
        }
        // Matching is by substring anywhere in the view id, so e.g. /admin/errorList.xhtml also
        // counts as public because it contains error.
        boolean loginPage = viewName.lastIndexOf("login") > -1;
        if (!loginPage && viewName.lastIndexOf("ping") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("db_read") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("db_write") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("loginMobile") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("loginLti") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("loginToken") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("loginService") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("error") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("loginCreatePwd") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("register") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("registrate") > -1) {
            loginPage = true;
        }
        if (!loginPage && viewName.lastIndexOf("licence") > -1) {
            loginPage = true;
        }
        // With one or more global users, e.g. /config.xhtml requires a login like any other page;
        // with none it needs no login.
        boolean configPage = viewName.lastIndexOf("config") > -1;
        if (configPage) {
            Long userAnz = em.createQuery("SELECT count(u) FROM User u where u.isGlobal = true",
                    Long.class).getSingleResult();
            if (userAnz > 0) {
                configPage = false;
            }
        }
        // Public pages go to dbConfig only while the User table is empty; otherwise the request
        // proceeds with no login check.
        if (loginPage) {
            Long userAnz = em.createQuery("SELECT count(u) FROM User u", Long.class).getSingleResult();
            if (userAnz == 0) {
                nh.handleNavigation(fc, null, "dbConfig");
            }
            return;
        }
        if (!loginPage && !configPage && (login == null || !login.isLoggedIn())) {
            // The requested URI with its query string, e.g. /letto/test.jsf?id=5, is stored on
            // login before navigating to logout.
            HttpServletRequest origRequest = (HttpServletRequest) fc.getExternalContext().getRequest();
            String reqString = origRequest.getRequestURI();
            String queryString = origRequest.getQueryString();
            if (queryString != null) reqString += "?" + queryString;
            login.setUrl(reqString);
            nh.handleNavigation(fc, null, "logout");
        }
    }
}
