/*
 * Session-scoped JSF bean that holds one browser session's login state. It signs a user in by one
 * of several routes: a login-service token, a stored-password check (BCrypt hash with an MD5
 * fallback), directory servers, a temporary token, or an LTI launch. It then settles which user is
 * active, which roles they may take and the licence state. init runs once when the session's bean
 * is built; it picks the default school, reads the licence and prepares a browser warning. Every
 * successful login route ends in initUserData, which tidies the stored user record, builds the
 * role list and picks the navigation outcome. The field user is the acting user, which a role
 * change can switch, while loggedUser stays the person who actually signed in.
 */
package letto.login;

import at.letto.LeTToLogger;
import at.letto.ServerConfiguration;
import at.letto.data.dto.ObjAndMsg;
import at.letto.lti.dto.LTIconfigDTO;
import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LoginDataDTO;
import at.letto.lti.service.LTIservice;
import at.letto.security.LettoToken;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LicenseKey;
import at.letto.tools.LogService;
import at.letto.tools.dto.Selectable;
import at.letto.tools.threads.TimerCall;

import daten.database.Abteilung;
import daten.database.Activity;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.pam.AuthenticationResult;
import letto.login.pam.PAMActiveDirectory;
import letto.login.pam.PAMLDAP;
import letto.login.pam.PAMLDAPKL;
import letto.login.pam.PamConnector;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * There is one instance per HTTP session. Because the session scope can passivate its beans, the
 * class must be Serializable, which is why a serialVersionUID is declared below.
 */
@Named
@SessionScoped
public class Login implements Serializable {

    /**
     * Supplies the school setup, student counts, the microservice configuration, the LTI service
     * and per-school configuration entries, which several login routes read.
     */
    @Inject private ConfigApplication configApplication;

    //################## Controler und Objekte ##########################
    @Inject
    private UserAgentProcessor ua;
    /**
     * Key/value configuration lookup. It is read per school ("lizenz"), globally ("ADServer",
     * "LDAPServer", "domain", "LDAPparams") and written per user ("userBewertungen").
     */
    @Inject
    private ConfigBean conf;
    /**
     * Registry of logged-in sessions keyed by HTTP session id. loginUser stores the display name
     * and token, and getLettoToken reads the token back by the current session id.
     */
    @Inject
    private SessionManagement sessionManagement;
    @Inject
    private moodle m;

    private static final long serialVersionUID = 1L;

    /**
     * Last temporary token read from the request parameter "token" in doLoginTempToken.
     */
    private String token = "";
    private String werbungHtml;
    private Schule schule;
    /**
     * Number of schools whose name does not start with "#", set in init. checkLicence runs the
     * licence rules only when this is greater than zero.
     */
    private int schulAnzahl = 0;
    private String schulName = "";
    LicenseKey licence = new LicenseKey("");   // a school without a licence has an empty key
    /**
     * Only checkLicence sets this to true in this class; setLicenceError is the public way to
     * reset it.
     */
    boolean licenceError = false;
    private String KursInfo ;
    private String browserInfos ;
    private String browserWarning ;
    /**
     * Group 4 captures the major version digits after the matched browser name and slash. For
     * example, a user agent containing "Name/120.0.1" for one of the two names yields group 4 =
     * "120".
     */
    private static Pattern checkBrowser = Pattern.compile("((Firefox)|(Chrome))/(\\d+)");

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    /**
     * Acting user, which can differ from loggedUser after changeUserRole switches to another
     * account. Many login routes set it to null on failure.
     */
    private User user = new User();
    /**
     * The account that actually authenticated. Role changes and resetTeacherRole fall back to it.
     */
    private User loggedUser = new User();
    /**
     * Pending ChangeRole dialog. It is non-null while a role switch waits for a user to be picked;
     * changeUserRole consumes it and abortUserRole discards it.
     */
    private ChangeRole role;

    private String userName;
    /**
     * Plain-text form inputs. clearInputPasswords empties pwd, pwdOld and pwdRepeat after each
     * login attempt so they do not stay in the session.
     */
    private String pwd;
    private String pwdRepeat;
    private String pwdOld;
    /**
     * Message shown on the login page. The legacy login route presets it to a generic failure text
     * and replaces it only on specific outcomes.
     */
    private String msg = "";
    private String msg1 = "";
    private String msg2 = "";
    private String msg3 = "";
    private String msg4 = "";
    /**
     * Roles the acting user may switch to, rebuilt by initUserData.
     */
    private List<UserModes> roles;

    /**
     * Role restored by abortUserRole when a pending switch is cancelled. changeRole saves
     * currentRole here before opening a dialog.
     */
    private UserModes currentRoleBackup;
    private UserModes currentRole;

    private String backurl;
    /**
     * Target address after login. initUserData redirects there once and clears it, so a later
     * login returns to the normal outcome.
     */
    private String url;

    /**
     * User who passed the password check but must set or change a password first. doLoginNewPwd
     * completes the login from this object.
     */
    private User userTemp;

    /**
     * Order matters, because changeRole compares ordinals: Global is 0 and the most privileged,
     * Schueler is 4 and the least. getId exposes the ordinal for selection lists, and getText
     * exposes the constant name.
     */
    public static enum UserModes implements Selectable {Global, Admin, Lehrer, Extern, Schueler;
        public String getText() { return this.toString(); }
        public int getId() { return ordinal(); }
    }
    /**
     * Returns 0 while no school has been chosen, for example when every school name starts with
     * "#".
     */
    public int getIdSchule() {
        if (schule==null) return 0;
        return schule.getId();
    }

    public UserModes[] getUserModesList() {
        return UserModes.values();
    }

    /**
     * Each later check overrides the earlier ones, so the priority is Extern over Global over
     * Admin over Lehrer over Schueler. A teacher who is also an admin gives Admin; a global user
     * flagged extern gives Extern. A null user gives null.
     */
    public static UserModes getUserRole(User u) {
        if (u==null) return null;
        UserModes userRole = UserModes.Schueler;
        if (u.getIsTeacher()) userRole=UserModes.Lehrer;
        if (u.getIsAdmin()) userRole=UserModes.Admin;
        if (u.getIsGlobal()) userRole=UserModes.Global;
        if (u.isExtern()) userRole=UserModes.Extern;
        return userRole;
    }

    /**
     * Looks up the session entry without creating a session. A missing session, a missing entry or
     * any other exception yields null instead of an error.
     */
    public LettoToken getLettoToken() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpSession session = (HttpSession) context.getSession(false);
        try {
            return sessionManagement.getSessions().get(session.getId()).getToken();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a redirecting outcome that carries the current view as backurl. Example:
     * gotoView("edit.xhtml") called from view "/main.xhtml" returns
     * "edit.xhtml?faces-redirect=true&backurl=/main.xhtml".
     */
    public static String gotoView(String viewID) {
        String url = FacesContext.getCurrentInstance().getViewRoot().getViewId();
        return viewID+"?faces-redirect=true"+"&backurl="+url;
    }

    /**
     * Students are shown by first and last name; every other role by login name. A null user gives
     * an empty string.
     */
    private String userInfo(User u) { if (u==null) return ""; return (getUserRole(u)==UserModes.Schueler ? u.getVorname() + " " + u.getNachname() : u.getName()); }
    public String getUserInfo() { return ((loggedUser != null) ? userInfo(loggedUser) : "" ); }
    /**
     * Gives text only while the acting user differs from loggedUser, so the page can show whose
     * account is currently in use after a role switch.
     */
    public String getUserRole() { return ((user != null && user!=loggedUser && !user.equals(loggedUser)) ? userInfo(user) : "" ); }

    /**
     * Logged in means an acting user exists and their name is not empty.
     */
    public boolean isLoggedIn() { if (user==null) return false; return !user.getName().isEmpty(); }

    /**
     * Runs once after injection, at the first request of the session, so the school choice,
     * licence warning and browser warning reflect that first request.
     */
    @PostConstruct
    public void init() {
        Conf.setServer(); //Konfiguration laden

        // relativeCheck is static, so the image service URL is adapted from the first session's
        // request URL for the whole application. An exception leaves the flag false, and the next
        // new session tries again.
        if (!ConfigApplication.relativeCheck) {
            try {
                ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
                String app = ec.getRequestContextPath();
                HttpServletRequest request = (HttpServletRequest)ec.getRequest();
                String url = request.getRequestURL().toString();
                ConfigApplication.imageService.adaptUrlToRelative(url);
                ConfigApplication.relativeCheck = true;
            } catch (Exception e) {};
        }

        // Clears the JPA second-level cache so the counts and school list below come from the
        // database rather than stale cached entities.
        em.getEntityManagerFactory().getCache().evictAll();

        // With no users at all, the browser is redirected to config.jsf; the rest of init still
        // runs for this request.
        long anzUser = ((Number)em.createNamedQuery("User.findAnz").getSingleResult()).intValue();
        if (anzUser == 0) redirect("config.jsf");

        configApplication.initSchulen();

        // Schools whose name starts with "#" are hidden. The first remaining school becomes the
        // session's default school.
        List<Schule> schulen = em.createNamedQuery("Schule.findAll", Schule.class)
                .getResultList()
                .stream()
                .filter(s -> !s.getName().startsWith("#"))
                .collect(Collectors.toList());
        if (schulen.size()>0) {
            schule = schulen.get(0);
            try {
                // The licence key comes from the "lizenz" property. When that is empty, it falls
                // back to the GlobalConfig row "lizenz" of the school whose id is in the property
                // "schule_standard_idschule_data".
                String licenceKey=ConfigApplication.leTToProperties.propertyString("lizenz");
                if (Cmd.isEmpty(licenceKey)) {
                    int idSchule=ConfigApplication.leTToProperties.propertyInteger("schule_standard_idschule_data");
                    licenceKey = (String)em.createQuery("select x.text from GlobalConfig x where x.name like 'lizenz' and x.schule.id =:schule", String.class).setParameter("schule",idSchule).getSingleResult();
                }
                licence= new LicenseKey(licenceKey);
                // TimeUnit.convert truncates, so 10.7 days left gives diff = 10 and triggers the
                // warning, because anything under 14 days warns. Any exception (no key, no row,
                // unreadable key) leaves licence as it was and sets no message.
                long diffInMillies = licence.getLicenceEnd().getTime() - (new Date()).getTime();
                long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                if (diff<14) msg = "Die Lizenz läuft in " + diff +" Tagen ab. Bitte kontaktieren Sie den Administrator für weitere Schritte!";
            } catch (Exception e) {};
        }
        schulAnzahl = schulen.size();

        //############### Browser Daten sichten
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        browserInfos = externalContext.getRequestHeaderMap().get("User-Agent");
        // No pattern match at all gives the generic warning for unsupported browsers. A match is
        // graded by version, with threshold 88 for the first name in the pattern and 87 for the
        // second.
        Matcher match = checkBrowser.matcher(browserInfos);
        if (match.find()) {
            int ver = 0;
            try {
                // A version too long for int throws here and leaves ver at 0, which is below both
                // thresholds and so produces the outdated-browser warning.
                ver = Integer.parseInt(match.group(4));
            } catch (Exception e) {}
            // The user agent text is searched for the first name before the second, so a string
            // containing both names is graded by the first name's threshold. For example, version
            // 87 of the first name warns, while version 87 of the second does not.
            if (browserInfos.contains("Firefox") && ver<88)
                browserWarning = "<br><b>Achtung:</b> Sie verwenden einen veralteten Browser (Firefox: Version " + ver + "...)!" + "<br/>" +
                        "Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
            else if (browserInfos.contains("Chrome") && ver<87)
                browserWarning = "<br><b>Achtung:</b> Sie verwenden einen veralteten, chrome-basierenden Browser (Chrome-Version: " + ver + "...)!" + "<br/>" +
                        "Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
        } else {
            browserWarning = "<br><b>Achtung:</b> Sie verwenden einen Browser, der nicht auf Chrome oder Firefox basisert!" + "<br/>" +
                    "Es können somit bei der Verwendung von LeTTo Probleme entstehen.";
        }

    }

    /**
     * Turns the role constant into a resource key by replacing "ue" with "ü", for example Schueler
     * becomes the key "Schüler". Licences with automatic billing use the "_uni" variant, such as
     * "Schüler_uni". An exception, for example a null licence, falls back to the plain key.
     */
    public String loadRoleText(UserModes mode) {
        String key = mode.toString().replaceAll("ue", "ü");
        try {
            return licence.isAutomaticBill() ? ServerConfiguration.service.Res(key + "_uni") : ServerConfiguration.service.Res(key);
        } catch (Exception e) {
            return ServerConfiguration.service.Res(key);
        }
    }
    /**
     * A null licence returns the key itself, without a resource lookup.
     */
    public String loadText(String key) {
        if (licence==null) return key;
        return licence.isAutomaticBill() ? ServerConfiguration.service.Res(key + "_uni") : ServerConfiguration.service.Res(key);
    }

    /**
     * Replaces the session licence with the key stored for the given school, as used by the
     * login-page text lookups.
     */
    public void setLicenceSchule(Schule schule) {
        String licenceKey = conf.get("lizenz", schule);
        this.licence = new LicenseKey(licenceKey);
    }

    /**
     * Reloads the licence from the user's school and counts the students of the session school.
     * LicenceConfig.checkLicence runs only when schools exist. Expired, undefined, invalid or
     * wrong-application licences fail for everyone who reaches this method. "Too many students"
     * rejects only students not yet counted against the school licence, so students already
     * admitted keep access.
     */
    public boolean checkLicence(ExternalContext context, User user) {
        String server = context.getRequestServerName();
        // The context path without its leading slash; for example "/letto" becomes "letto", to
        // compare with the application name in the licence.
        String application = context.getRequestContextPath().replaceAll("^/", "");

        String licenceKey = conf.get("lizenz", user.getSchule());
        licence = new LicenseKey(licenceKey);

        long schuelerAnzahl = configApplication.countSchueler(schule.getId());
        if (schulAnzahl > 0) {
            switch (LicenceConfig.checkLicence(licenceKey, server, application, user.getSchule(), schulAnzahl, (int)schuelerAnzahl, em)) {
                case abgelaufen:
                case undefiniert:
                case ungueltig:
                case wrongApplicationName:
                    licenceError=true;
                    return false;
                case zu_viele_Schueler:
                    if (user.getIsStudent() && !user.isUseSchoolLicence()) {
                        user=null;
                        msg="Lizenzfehler: Es sind zu viele Schüler angemeldet. Kontaktieren Sie bitte den Administrator!";
                        licenceError=true;
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        // A student who passes is flagged as using the school licence and saved, so the next count
        // includes them and the "too many students" case no longer rejects them.
        if (user.getIsStudent() && !user.isUseSchoolLicence()) {
            user.setUseSchoolLicence(true);
            ObjAndMsg<User> ret = ConfigApplication.repos.userRepository.saveEntity(user);
            // The field user takes the managed entity only when the save reports success;
            // otherwise it keeps its previous value.
            if (ret.isOk()) this.user=ret.object;
        }
        return true;
    }

    /**
     * Compares the chosen role with the logged user's own role by ordinal. Example: a Lehrer (2)
     * picking Admin (1) has 2 > 1, so the choice is reset to Lehrer and the browser goes back to
     * the login page. Picking a lower role opens a ChangeRole dialog to choose an account. Picking
     * one's own role, or Admin as a Global user, restores loggedUser directly.
     */
    public void changeRole() {
        UserModes userRole = getUserRole(loggedUser);
        if (userRole.ordinal() >currentRole.ordinal()) {
            currentRole = userRole;
            currentRoleBackup = userRole;
            redirect("letto/login.jsf");
            return;
        }
        currentRoleBackup = currentRole;
        if (currentRole != userRole && !(userRole == UserModes.Global && currentRole == UserModes.Admin)) {
            role = new ChangeRole(em, currentRole, this, m);
        } else {
            role = null;
            user = loggedUser;
            m.init();
        }
        redirect("main.jsf");
    }

    /**
     * Opens a ChangeRole dialog for the current role without the privilege comparison that
     * changeRole performs.
     */
    public void changeTeacher() {
        role = new ChangeRole(em, currentRole, this, m);
    }

    /**
     * Ends any account switch by making the signed-in account the acting user again.
     */
    public void resetTeacherRole() {
        user = loggedUser;
    }

    /**
     * Builds the address from the context path; for example context "/letto" and path "main.jsf"
     * give "/letto/main.jsf". responseComplete stops the JSF lifecycle so no view is rendered
     * after the redirect. An IOException is only printed.
     */
    public static void redirect(String path) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
        FacesContext.getCurrentInstance().getExternalContext().getRequestScheme();
        String base = ec.getRequestContextPath();
        String url = base+"/"+path;
        try {
            ec.redirect(url);
            FacesContext.getCurrentInstance().responseComplete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the login service for a temporary token derived from this session's token and sends the
     * browser to loginToken.jsf on the configured server name, where doLoginTempToken can accept
     * it. Without a login service, an error message is shown instead.
     */
    public void redirectEditService() {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        ec.getRequestContextPath();
        MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
        ConfigApplication.leTToProperties.propertyString("school");
        if (mc!=null && mc.getLoginService()!=null) {
                String server=ConfigApplication.leTToProperties.propertyString("servername");
                String token = mc.getLoginService().jwtGetTempToken(getLettoToken(), mc.getJwtSecret());
                String url = "https://" + server + "/main/loginToken.jsf?token=" + token;
                try {
                    ec.redirect(url);
                    FacesContext.getCurrentInstance().responseComplete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
        }
        Msg.err("Microservices sind nicht konfiguriert oder nicht vorhanden!","Anmeldung nicht möglich.");
    }

    /**
     * Reload-the-current-page hack in JSF2
     */
    public static void reloadPage() {
        try {
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            // getRequestURI excludes the query string, so request parameters are not carried into
            // the reloaded page.
            ec.redirect(((HttpServletRequest)ec.getRequest()).getRequestURI());
        } catch (IOException e) {
            Msg.err("Fehler beim Neu-Laden der Seite","");
        }
    }

    /**
     * Does nothing once someone is logged in. Otherwise a school name from the page is matched
     * with LIKE, and only an unambiguous single match replaces the current school; zero or several
     * matches leave it unchanged.
     */
    public void onload() {
        if (user != null && user.getName() != null && !user.getName().isEmpty()) return;
        if (schulName != null && !schulName.isEmpty()) {
            List<Schule> schulen = em.createQuery("SELECT s FROM Schule s where s.name like :name", Schule.class).setParameter("name", schulName).getResultList();
            if (schulen.size() == 1) {
                schule = schulen.get(0);
                m.refreshImage();
            }
        }
    }

    /**
     * Closes the pending dialog and restores the role saved by changeRole.
     */
    public void abortUserRole() {
        role = null;
        currentRole = currentRoleBackup;
    }

    /**
     * Applies the account chosen in the dialog. If none has been chosen yet, the dialog stays open
     * and nothing changes.
     */
    public void changeUserRole() {
        if (role == null) return;
        User u = role.getCurUser();
        if (u!=null) {
            user = u;
            role=null;
            m.init();
        }
    }

    /**
     * Versucht, voe Username und Passwort anhand in Params übergebener Server zu authentifizieren.
     * @param user               der User-Name
     * @param password           das Passwort
     * @param checkAll alle Server probieren
     * @param results  Liste der Testergebnisse
     * @param ADServer Berechtigungsserver Microsoft
     * @param LDAPServer Berechtigungsserver LDAP
     * @param domain Domname
     * @param LDAPparams SonstigeLDAP Parameter
     * @return true wennd er User authentifiziert werden konnte
     */
    public boolean checkAuthenticationParams(String user, String password, Boolean checkAll, Vector<AuthenticationResult> results, String ADServer, String LDAPServer, String domain, String LDAPparams) {
        // Only the password is masked; the other arguments are printed to standard output.
        System.out.printf("user:%s; pwd:%s, checkAll:%b, res: %d, AD-Server: %s, LDAP-Server: %s, domain: %s, LDAP-Params: %s\n", user, "***", checkAll, results.size(), ADServer, LDAPServer, domain, LDAPparams);
        boolean ok=false;
        //Microsoft Active Directory
        PamConnector c = new PAMActiveDirectory(ADServer);
        results.add(c.checkPassword(user,password));
        if (results.get(results.size()-1).ok()) {
            if (!checkAll) return true;
            ok=true;
        }
        //LDAP Server
        String ldapServer = LDAPServer;
        c = new PAMLDAP(ldapServer);
        results.add(checkLdapUser(user,password,ldapServer));
        if (results.get(results.size()-1).ok()) {
            if (!checkAll) return true;
            ok=true;
        }

        //LDAP Server mit domain\\user als Principal
        String url = LDAPServer;
        // Third check: a simple bind on the same LDAP server address, with the principal written
        // as domain backslash user.
        results.add(checkLdap(user, password,url,domain));
        if (results.get(results.size()-1).ok()) {
            if (!checkAll) return true;
            ok=true;
        }

        //KlassenServer LDAP
        c = new PAMLDAPKL(domain, url);
        results.add(c.checkPassword(user,password));
        if (results.get(results.size()-1).ok()) {
            if (!checkAll) return true;
            ok=true;
        }

        // Reached only when checkAll is true or no check succeeded; ok is then true if any of the
        // four checks succeeded.
        System.out.println("Status: " + ok);
        return ok;
    }

    /**
     * lädt Serverkonfiguration aus Konfigurations Tabelle : ADServer    , LDAPServer   , domain        , LDAPparams
     * ruft checkAuthenticationParams auf
     */
    public boolean checkAuthentication(String user, String password, boolean checkAll, Vector<AuthenticationResult> results)  {
        return checkAuthenticationParams(user,password,checkAll,results,
                    (String)conf.get("ADServer"),
                    (String)conf.get("LDAPServer"),
                    (String)conf.get("domain"),
                    (String)conf.get("LDAPparams"));
    }

    /**
     * Überprüft URL mit domain\\user , und password ab
     * @param url LDAP-URL
     */

    public static AuthenticationResult checkLdap(String user, String password, String url, String domain) {
        // A bind succeeds only when InitialDirContext accepts the credentials. The root attribute
        // read then confirms the connection works. Every exception maps to PASSWORD_FAIL; only the
        // message tells a rejected credential from other errors.
        AuthenticationResult ret = new AuthenticationResult();
        ret.info = "LDAP-Login(old):  url:" + url + "  principal:" + domain + "\\" + user +"  AUTH:simple";
        try {
            Hashtable<String, String> env = new Hashtable();
            // Uses the JNDI LDAP provider with simple authentication, so the password is passed as
            // the credential of the bind itself.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, domain + "\\" + user);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.PROVIDER_URL, url);
            DirContext ctx = new InitialDirContext(env);
            ctx.getAttributes("", null);
            ctx.close();
            ret.msg = "ACCEPTED";
            ret.result = AuthenticationResult.RESULT.OK;
        } catch (Exception ex) {
            if (ex instanceof AuthenticationException) {
                ret.msg = "Authentication error: " +  ex.getLocalizedMessage();
                ret.result = AuthenticationResult.RESULT.PASSWORD_FAIL;
            } else {
                ret.msg = "unknown Authentication error:" + ex.toString();
                ret.result = AuthenticationResult.RESULT.PASSWORD_FAIL;
            }
        }
        return ret;
    }

    /**
     * An empty or missing server gives SERVER_NOT_FOUND without contacting anything. Otherwise
     * LoginLDAP.checkLDAP is tried and, if it refuses, LoginLDAP.checkUser as a second method. Any
     * exception becomes PASSWORD_FAIL.
     */
    public static AuthenticationResult checkLdapUser(String user, String password, String LdapServer) {
        AuthenticationResult ret = new AuthenticationResult();
        try {
            ret.info = "LDAP-Login(KS): server:" + LdapServer +"  user:"+user;
            if (LdapServer==null || LdapServer.isEmpty()) {
                ret.msg="Server fehlt";
                ret.result=AuthenticationResult.RESULT.SERVER_NOT_FOUND;
                return ret;
            }
            if (LoginLDAP.checkLDAP(LdapServer, user, password)) {
                ret.msg = "ACCEPTED checkLDAP";
                ret.result = AuthenticationResult.RESULT.OK;
            } else {
                if (LoginLDAP.checkUser(LdapServer, user, password)) {
                    ret.msg = "ACCEPTED checkUser";
                    ret.result = AuthenticationResult.RESULT.OK;
                } else {
                    ret.msg = "NOT ACCEPTED";
                    ret.result = AuthenticationResult.RESULT.PASSWORD_FAIL;
                }
            }
        } catch (Exception ex) {
            // The inner try guards building the message itself. If getLocalizedMessage throws,
            // toString is used instead.
            try {
                ret.msg = "Authentication error: " + ex.getLocalizedMessage();
            } catch (Exception uu) {
                ret.msg = "unknown Authentication error: " + ex.toString();
            }
            ret.result=AuthenticationResult.RESULT.PASSWORD_FAIL;
        }
        return ret;
    }

    /**
     * Only returns the start page outcome; nothing in the body creates a user.
     */
    public String createAdmin() throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        return "/letto/index.xhtml";
    }

    /**
     * Rejects reusing the old input and mismatching confirmation, each with a message, before
     * anything changes.
     */
    public void changePwd() {
        if (pwd.equals(pwdOld)) {
            Msg.err("Sie dürfen nicht das gleiche Passwort wiederverwenden.", "Bitte wiederholen Sie den Vorgang und definieren Sie bitte ein neues Passwort!");
            return;
        }
        if (!pwd.equals(pwdRepeat)) {
            Msg.err("Die Passwortbestätigung passt nicht mit dem Passwort zusammen! ", "Bitte wiederholen Sie den Vorgang!");
            return;
        }
        // Passwort holds the legacy MD5 value (see checkPasswortMd5) and Password holds the BCrypt
        // hash. Clearing the legacy and temporary fields leaves only the new hash valid.
        user.setTempPasswort("");
        user.setPasswort("");
        user.setPassword( passwordEncoder().encode(pwd) );
        pwd = "";
        saveUser(user);
    }

    /**
     * Completes the forced "create password" step that doLogin starts. Clearing user and
     * loggedUser first and presetting a failure message means every early return leaves the
     * session logged out. Without userTemp from doLogin, it goes straight back to the login page.
     */
    public String doLoginNewPwd() {
        msg1 ="";
        msg2 ="";
        msg3 ="";
        msg4 ="";
        msg="Anmeldung fehlerhaft, bitte Benutzer und Passwort kontrollieren!";
        user=null;
        loggedUser=null;
        if (userTemp==null) return "login.xhtml";

        if (pwd.equals(pwdOld)) {
            msg="Sie dürfen nicht das gleiche Passwort wiederverwenden.<br/>! Bitte wiederhoen Sie den Login-Vorgang und definieren Sie bitte ein neues Passwort!";
            pwd="";
            clearInputPasswords();
            return "loginCreatePwd.xhtml";
        }
        if (!pwd.equals(pwdRepeat)) {
            msg="Die Passwortbestätigung passt nicht mit dem Passwort zusammen! Bitte wiederhoen Sie den Login-Vorgang!";
            clearInputPasswords();
            return "loginCreatePwd.xhtml";
        }

        // The old password may match either the stored hash or the temporary password, because
        // noTemp is false.
        if (!checkPassword(pwdOld, userTemp,false)) {
            msg="FALSCHES KENNWORT! Bitte wiederhoen Sie den Login-Vorgang!";
            clearInputPasswords();
            return "loginCreatePwd.xhtml";
        }
        // Only here does the pending account become both acting and logged-in user, before the new
        // hash is saved and initUserData runs.
        user=userTemp;
        loggedUser=user;
        user.setTempPasswort("");
        this.user.setPasswort("");
        user.setPassword( passwordEncoder().encode(pwd) );
        pwd="";
        saveUser(user);
        return initUserData();
    }

    /**
     * Slashes and backslashes in the course name become " - ", for example "A/B" becomes "A - B".
     * An existing Klasse is reused by LTI course id and a Gegenstand by name (LIKE), and an
     * existing LehrerKlasse by the teacher, class and subject triple; otherwise new ones are
     * built. A failed transaction is rolled back and sets msg, but lk is still returned.
     */
    public LehrerKlasse neuerKurs(String kursName, long moodleId, User u, Abteilung a, Schuljahr sj) {
        kursName = kursName.replaceAll("\\\\"," - ").replaceAll("/"," - ");
        Klasse k = em.createQuery("select k from Klasse k where k.idKursLti = :moodleId", Klasse.class).setParameter("moodleId",moodleId)
                .getResultList()
                .stream()
                .findFirst()
                .orElse(null);
        if (k==null) {
            k = new Klasse();
            k.setName(kursName);
            k.setIdKursLti(moodleId);
            k.setSchuljahr(sj);
            k.setAbteilung(a);
        }
        Gegenstand g = em.createQuery("select g from Gegenstand g where g.name like :name ", Gegenstand.class).setParameter("name",kursName)
                .getResultList()
                .stream()
                .findFirst()
                .orElse(null);
        if (g==null) {
            g = new Gegenstand();
            g.setName(kursName);
            // Names longer than 20 characters are cut to their first 19 for the short code; a name
            // of exactly 20 characters is kept whole.
            g.setKuerzel( (kursName.length()>20) ? kursName.substring(0,19) : kursName );
        }
        List<LehrerKlasse> lks = em.createQuery("select lk from LehrerKlasse lk where lk.gegenstand =:geg and lk.klasse =:klasse and lk.user =:user ", LehrerKlasse.class)
                .setParameter("geg",g)
                .setParameter("klasse",k)
                .setParameter("user",u)
                .getResultList();
        LehrerKlasse lk = (lks.size()>0) ? lks.get(0) : new LehrerKlasse(u, k, g);
        try {
            utx.begin();
            // An id above zero marks an entity already in the database, so it is merged; otherwise
            // it is persisted as new.
            if (g.getId()>0) g=em.merge(g); else em.persist(g);
            if (k.getId()>0) k=em.merge(k); else em.persist(k);
            em.persist(lk);
            utx.commit();
        } catch(Exception e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
            msg="Fehler beim Speichern des Kurses";
        }
        return lk;
    }

    /**
     * The login name is chosen by the school's identifier setting ("moodleName", "email", "name",
     * default username). This mirrors the lookup in doLtiLogin, so the next launch finds the same
     * user. Teachers are created disabled, and doLtiLogin rejects disabled users, so a new teacher
     * cannot finish an LTI login until activated. A failed persist is rolled back silently and the
     * unsaved user is returned.
     */
    private User defineNewLtiUser(LoginDataDTO loginData, LTIconfigDTO ltiConfigDTO) {
        User u = new User();
        switch (ltiConfigDTO.getEindeutigerBezeichner()) {
            case "moodleName": u.setName(loginData.getUsername());break;
            case "email": u.setName(loginData.getEmail());break;
            case "name": u.setName(loginData.getName());break;
            default: u.setName(loginData.getUsername());break;
        }
        u.setNachname(loginData.getFamilienname());
        u.setVorname(loginData.getVorname());
        u.setEmail(loginData.getEmail());
        u.setSokratesID(u.getName());
        u.setSchule(schule);
        if (loginData.hasAdminRole() || loginData.hasInstructorRole()) {
            u.setIsTeacher(true);
            u.setDisabled(true);
        } else {
            u.setIsStudent(true);
        }
        try {
            utx.begin();
            em.persist(u);
            utx.commit();
        } catch(Exception e) {
            try { utx.rollback(); } catch (Exception ignored) {}
        }
        return u;
    }

    /**
     * Token über den Login-Service abrufen
     * @param name UserName
     * @param pwd  Passwort
     * @param msg true: Nachricht ausgeben und im Fehlerfall null liefern - false: Exeption
     * @return Token oder null
     */
    private LettoToken loadToken(String name, String pwd, boolean msg) {
        // The school property goes with the credentials. When the login service is missing and msg
        // is false, the RuntimeException lets doLogin catch it and fall back to the local checks.
        MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
        String school = ConfigApplication.leTToProperties.propertyString("school");
        if (mc!=null && mc.getLoginService()!=null) return mc.getLoginService().jwtLogin(name, pwd, school,mc.getJwtSecret());
        else if (msg) {
            Msg.err("Microservices sind nicht konfiguriert oder nicht vorhanden!","Anmeldung nicht möglich.");
            return null;
        }
        else throw new RuntimeException("noLoginService");
    }

    /**
     * Exchanges the temporary token for a JWT using the server secret, then wraps it with the JWT
     * secret. Without a login service it returns null in both modes; msg only decides whether a
     * message is shown.
     */
    private LettoToken loadTokenFromTemp(String tempToken, boolean msg) {
        MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
        if (mc!=null && mc.getLoginService()!=null) {
            String jwt = mc.getLoginService().jwtTokenFromTempToken(tempToken,mc.getServerSecret());
            return new LettoToken(jwt, mc.getJwtSecret());
        }
        else if (msg) {
            Msg.err("Microservices sind nicht konfiguriert oder nicht vorhanden!","Anmeldung nicht möglich.");
            return null;
        } else return null;
    }


    /**
     * Creates the session if needed. The display name is the login name when no last name is
     * stored, otherwise getFullName2. The field user must be set before calling.
     */
    private void storeTokenInSession(LettoToken token) {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpSession session = (HttpSession) context.getSession(true);
        String name = (Cmd.isEmpty(user.getNachname())) ? user.getName() : user.getFullName2();
        sessionManagement.loginUser(session, name , token);
    }

    /**
     * Requires the "token" request parameter. A valid temp token identifies the user by id, and
     * the token is stored in the session. methodCall loses one enclosing single quote at each end,
     * for example "'list.jsf'" becomes "list.jsf". An empty methodCall redirects to main.jsf. The
     * redirect is issued before initUserData computes the roles.
     */
    public String doLoginTempToken() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, String> params = context.getRequestParameterMap();
        msg="";

        token=params.containsKey("token") ? params.get("token") : "";
        String methodCall=params.containsKey("methodCall") ? params.get("methodCall") : "";
        if (Cmd.isEmpty(token)) {
            msg = "Link enthält nicht die geforderten Request-Parameter<br>Anmeldung nicht möglich.";
            return "";
        }

        LettoToken lettoToken=loadTokenFromTemp(token, true);
        if (lettoToken!=null && lettoToken.isValid()) {
            user=User.findUser(lettoToken.getIdUser(), em);
            if (user == null) {
                LeTToLogger.logLoginLogger("TEMPTOKENLOGIN-" + lettoToken.getUsername() + "-User not found-FAIL");
                msg = "User konnte nicht gefunden werden<br>Anmeldung nicht möglich.";
                return "login.xhtml";
            }
            loggedUser = user;
            LeTToLogger.logLoginLogger("TEMPTOKENLOGIN-" + lettoToken.getUsername() + "-OK");
            storeTokenInSession(lettoToken);
            if (methodCall!=null) methodCall=methodCall.replaceAll("^\'","").replaceAll("\'$","");
            if (Cmd.isEmpty(methodCall)) redirect("main.jsf");
            else redirect(methodCall);
            return initUserData();
        }
        LeTToLogger.logLoginLogger("TEMPTOKENLOGIN-token ungültig-FAIL");
        msg = "TempToken ist ungültig<br>Anmeldung nicht möglich.";
        return "login.xhtml";
    }

    /**
     * Anmeldung, wenn über Kurse aufgrufen (LTI) wurde.
     * Nachfolgende Password-Auswahl wird nicht verwendet !!!
     * ACHTUNG:
     * - Schüler können nur in einen Kurs aufgenommen werden, wenn ein Test dort vorhanden ist
     *   (alternative: es muss Konfigurationen geben, die angeben, dass jeder User entsteht)
     * - eine Klasse (Kurs) kann aus Moodle grundsätzlich nur einmal angelegt werden:
     *   !!! --> in LeTTo kann es aber durchaus mehrere Kurse mit gleicher Lehrer-Kombi geben
     *   Trotzdem steht pro User immer nur die HauptKlasse zur Verfügung, die Zugriff auf den angeklickten Test gewährt
     * !!! In welche Klasse der Schüler genau (und ob er freigeschalten ist) ist in LeTTo abzuprüfen
     * !!! weitere Pwd-Freischaltungen müssen in LeTTo direkt erfolgen...
     * @return weiter
     */
    public String doLtiLogin() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, String> params = context.getRequestParameterMap();
        msg="";

        // Both the signed "token" and the "data" parameter must be present before the LTI service
        // is consulted.
        if (!params.containsKey("token") || !params.containsKey("data")) {
            LeTToLogger.logLoginLogger("LTILOGIN-ungültiger Token-FAIL");
            msg = "Link enthält nicht die geforderten Request-Parameter<br>Anmeldung über LTI nicht möglich.";
            return "";
        }
        String tokenLti=params.get("token");
        String dataLti=params.get("data");

        LTIservice ltiService =  configApplication.getLtiService();

        if (ltiService==null) {
            LeTToLogger.logLoginLogger("LTILOGIN-LTI service not running-FAIL");
            msg = "LTI-Service ist nicht gestartet<br>Anmeldung über LTI nicht möglich.";
            return "";
        }

        LTIconnectionDTO ltiConnection = ltiService.parseLTItoken(tokenLti, dataLti,configApplication.getLtiPrivateKey());
        // A failed parse ends the login unless a "test" parameter is present.
        if (ltiConnection==null && !params.containsKey("test")) {
            LeTToLogger.logLoginLogger("LTILOGIN-cannot get user info from LTI service-FAIL");
            msg = "User-Info konnte über LTI nicht korrekt bezogen werden.<br>Anmeldung über LTI nicht möglich.";
            return "";
        }

        Date d = new Date();
        // A launch is accepted for 5 minutes: 5*60*1000 = 300000 ms after its initial time. A
        // request at initial time plus 301000 ms is rejected as expired.
        if ((ltiConnection.getInitialTime() + 5*60*1000) < d.getTime()) {
            LeTToLogger.logLoginLogger("LTILOGIN-Link expired-FAIL");
            msg = "Gültigkeit des Links ist abgelaufen!<br>Bitte melden Sie sich neu am Moodle-Server an!<br>Anmeldung über LTI nicht möglich.";
            return "";
        }

        LoginDataDTO loginData = ltiConnection!=null ?  ltiConnection.getLoginData() : null;

        //Test-Funktionen, um das spannende Thema der LTI-Entscheidungen besser zu analysieren
        if (params.containsKey("test") && loginData!=null && loginData.hasAdminRole()) {
            int id = Integer.parseInt(params.get("test"));
            List<String> teacherRole=new ArrayList<>(); teacherRole.add("instructor");
            LoginDataDTO teacher = new LoginDataDTO();
            teacher.setRoles(teacherRole);
            teacher.setUsername("lehrerLTI");
            teacher.setVorname("lehrer");
            teacher.setFamilienname("LTI-Lehrer");
            teacher.setEmail("a@b.c");
            LoginDataDTO student = new LoginDataDTO();
            student.setUsername("studentTest");
            student.setVorname("student");
            student.setFamilienname("LTI-Student");
            student.setEmail("a@b.c");
            switch (id) {
                case 0 : //Student , alle auf null, Test mit freigegebenem Test, alter Kurs
                    loginData=student;
                    loginData.setKursname("test:27178745");break;
                case 1 : //Student M21 mit alten und neuern Versionen
                    loginData=student;
                    loginData.setKursname("kurs:638495");break;
                case 2 : //Student BG2GKB7A33 auf BG-01
                    loginData=student;
                    loginData.setKursname("kurs:555555527152391");break;   //Kurs BG-01
                case 3 : //Student ohne Kursname, neuer Kurs
                    loginData=student;
                    loginData.setMoodlekursId(123456L);
                    break;
                case 4 : //Teacher (admin) ohne Kursname, neuer Kurs
                    loginData=teacher;
                    loginData.setMoodlekurs("Mein neuer Kurs");
                    loginData.setMoodlekursId(123456789L);
                    break;
                case 5 : //Teacher (instructor) ohne Kursname, neuer Kurs
                    loginData=teacher;
                    loginData.setMoodlekursId(123456789L);
                    break;
                case 6 : //Teacher lehrerLTI, Kurs ET-01 -> existiert schon in LeTTo
                    loginData=teacher;
                    loginData.setKursname("kurs:27152391");
                    break;
                case 7 : //Teacher lehrerLTI, Test -> existiert schon in LeTTo
                    loginData=teacher;
                    loginData.setKursname("test:27178745");
                    break;
                case 8 : //Lehrer YYY YYYY neu, Abt=_self->ET
                    teacher.setUsername("YYYY");
                    teacher.setVorname("yyyy");
                    teacher.setFamilienname("YYY-TEST-LTI");
                    teacher.setEmail("yyy@test.at");
                    loginData=teacher;
                    loginData.setKursname("_self");
                    loginData.setMoodlekurs("Mein neuer ET-Kurs");
                    loginData.setMoodlekursId(456789012L);
                    break;
                case 9 : //Lehrer YYY YYYY neu, Abt=_self:E370-02
                    teacher.setUsername("lehrerTest2");
                    teacher.setVorname("lehrer2");
                    teacher.setFamilienname("TEST-LTI");
                    teacher.setEmail("test@test.at");
                    loginData=teacher;
                    loginData.setKursname("_self:E370-02");
                    loginData.setMoodlekurs("Mein neuer ET-Kurs");
                    loginData.setMoodlekursId(456789012L);
                    break;
                case 10 : //Lehrer YYY YYYY neu, Abt=_self:XXX
                    loginData=teacher;
                    loginData.setKursname("_self:XXX");
                    loginData.setMoodlekurs("Mein neuer ET-Kurs");
                    loginData.setMoodlekursId(456789012L);
                    break;
            }
        }

        // Covers both a missing parse result in test mode and login data absent from the
        // connection.
        if (loginData==null) {
            LeTToLogger.logLoginLogger("LTILOGIN-cannot get user info from LTI service-FAIL");
            msg = "User-Info konnte über LTI nicht korrekt bezogen werden.<br>Anmeldung über LTI nicht möglich.";
            return "";
        }


        if (loginData.getUsername()==null || loginData.getUsername().isEmpty()) {
            LeTToLogger.logLoginLogger("LTILOGIN-user name empty-FAIL");
            msg = "User-Name darf nicht leer sein!<br>Anmeldung über LTI nicht möglich.";
            return "";
        }

        // Reads the school's LTI settings from the JSON entry "lti_school_config". Any failure
        // keeps the default LTIconfigDTO, whose flags then decide every permission check below.
        LTIconfigDTO ltiConfigDTO=new LTIconfigDTO();
        try {
            String data=configApplication.get("lti_school_config", this.schule).getText();
            ltiConfigDTO= JSON.jsonToObj(data, LTIconfigDTO.class);
        } catch (Exception e) {}

        //Logindaten sind vorhanden, jetzt muss der Rest passen
        String nameKey = "";
        // Must pick the same field as defineNewLtiUser, or a user created there would not be found
        // on the next launch and would be created again.
        switch (ltiConfigDTO.getEindeutigerBezeichner()) {
            case "moodleName": nameKey=loginData.getUsername();break;
            case "email": nameKey=loginData.getEmail();break;
            case "name": nameKey=loginData.getName();break;
            default: nameKey=loginData.getUsername();break;
        }
        // Exact name match, limited to the session school; if several rows match, the first is
        // used.
        User u = em.createQuery("select u from User u where u.name = :name and u.schule = :schule", User.class)
                .setParameter("name", nameKey)
                .setParameter("schule", schule)
                .getResultList()
                .stream()
                .findFirst()
                .orElse(null);

        Klasse k = null;
        Activity a=null;
        String kursInfo = loginData.getKursname();
        kursInfo = (kursInfo == null) ? "" : kursInfo;
        //Student und Teacher müssen der Klasse hinzugefügt werden
        if (kursInfo.startsWith("kurs:")) {
            //Kurs ist vollständig angegeben
            try {
                kursInfo = kursInfo.replaceFirst("kurs:", "");
                k = em.createQuery("select k from Klasse k where k.id = :id", Klasse.class)
                        .setParameter("id", Integer.parseInt(kursInfo))
                        .getResultList()
                        .stream()
                        .findFirst()
                        .orElse(null);
            } catch (Exception e) {
            }
        } else if (kursInfo.startsWith("test:")) {
            //kurs angegeben über Test
            try {
                kursInfo = kursInfo.replaceFirst("test:", "");
                int idAct = Integer.parseInt(kursInfo);
                a = em.createQuery("select a from Activity a where a.id = :id", Activity.class)
                        .setParameter("id", idAct)
                        .getResultList().stream().findFirst().orElse(null);
                if (a != null) {
                    // An existing but invisible activity stops the login for every role, because
                    // this check runs before teacher and student handling split.
                    if (!a.isVisible()) {
                        LeTToLogger.logLoginLogger("LTILOGIN-Test not visible-FAIL");
                        msg = "Der Test ist für Studenten noch nicht sichtbar.";
                        return "";
                    }
                    k = a.getLehrerKlasse().getKlasse();
                }
            } catch (Exception e) {
            }
        } else {
            //noch ungenau angegeben
            try {
                k = em.createQuery("select k from Klasse k where k.idKursLti = :idKursLti", Klasse.class)
                        .setParameter("idKursLti", loginData.getMoodlekursId())
                        .getResultList()
                        .stream()
                        .findFirst()
                        .orElse(null);
            } catch (Exception e) {
            }
        }

        // Teachers and admins of the LTI course may need a new account, a new course or enrolment.
        // Each of these is gated by its own flag in the school's LTI configuration.
        if (loginData.hasInstructorRole() || loginData.hasAdminRole()) {
            //kein Student soll gefunden werden!
            boolean teacherInCourse=false;
            if (!ltiConfigDTO.isAddTeacherUser() && u == null) {
                LeTToLogger.logLoginLogger("LTILOGIN-cannot add new Teacher-FAIL");
                msg = "Laut LTI-Konfiguration kann kein neuer Vortragender über LTI angelegt werden!<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            if (!ltiConfigDTO.isCreateNewCourse() && k == null) {
                LeTToLogger.logLoginLogger("LTILOGIN-Cannot add new course-FAIL");
                msg = "Laut LTI-Konfiguration kann kein neuer Kurs über LTI angelegt werden!<br>Anmeldung über LTI und Kurserzeugung nicht möglich.";
                return "";
            }
            //ab hier: user ist vorhanden, weil er angelegt werden darf, oder schon vorhanden ist
            if (u == null) u = defineNewLtiUser(loginData,ltiConfigDTO);
            Klasse finalK = k;
            // True only when the user already owns a LehrerKlasse of this class. With k null,
            // equals never matches, so it is false.
            teacherInCourse=u.getLehrerKlasses().stream().anyMatch(lk->{return lk.getKlasse().equals(finalK);});
            if (!ltiConfigDTO.isSubscribeCourse() && !ltiConfigDTO.isAddToCourse() && !teacherInCourse) {
                LeTToLogger.logLoginLogger("LTILOGIN-teacher cannot add to course-FAIL");
                msg = "Laut LTI-Konfiguration kann sich kein Lehrer über LTI in einen Kurs einschreiben!<br>Anmeldung über LTI und Kursanmeldung nicht möglich.";
                return "";
            }
            // With addToCourse, the course's first LehrerKlasse is checked for the user as a
            // foreign teacher. If one exists, the user is added as KatalogFremdlehrer; otherwise a
            // new LehrerKlasse is built whose subject comes from the activity, or from a
            // Gegenstand with the class's exact name.
            if (!teacherInCourse && k!=null) {
                LehrerKlasse lk=null;
                KatalogFremdlehrer f=null;
                if (ltiConfigDTO.isAddToCourse()) {
                    //Lehrer aus dem Kurs sollen gefunden werden (es ist egal ob self oder Kurs!!!)
                    lk = k.getLehrerKlasses().stream().findFirst().orElse(null);
                    int uId=u.getId();
                    if (lk!=null) {
                        teacherInCourse=lk.getFremdLehrer().stream().anyMatch(fr->{return fr.getUser().getId()==uId;});
                    }
                }
                if (!teacherInCourse) {
                    if (lk!=null) {
                        f = new KatalogFremdlehrer(u,lk);
                        lk.getFremdLehrer().add(f);
                    } else {
                        lk=new LehrerKlasse(); lk.setKlasse(k); lk.setUser(u); u.getLehrerKlasses().add(lk); k.getLehrerKlasses().add(lk);
                        if (a != null)
                            lk.setGegenstand(a.getLehrerKlasse().getGegenstand());
                        else {
                            //Gegenstand mit Klassennamen muss vorhanden sein!!!
                            Gegenstand g = em.createQuery("select g from Gegenstand g where g.name like :name", Gegenstand.class).setParameter("name", k.getName()).getResultList().stream().findFirst().orElse(null);
                            if (g == null) {
                                LeTToLogger.logLoginLogger("LTILOGIN-cannot find course-FAIL");
                                msg = "Es konnte kein passender Kurs gefunden werden (Klasse und Gegenstand müssen gleich heissen!)<br>Anmeldung über LTI und Kursanmeldung nicht möglich.";
                                return "";
                            }
                            lk.setGegenstand(g);
                        }
                    }
                    try {
                        utx.begin();
                        // Id 0 means the LehrerKlasse was built above and is new, so it is
                        // persisted; an existing one is merged together with the added
                        // foreign-teacher link.
                        if (lk.getId() == 0)
                            em.persist(lk);
                        else
                            em.merge(lk);
                        if (f!=null)
                            em.persist(f);
                        utx.commit();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (Exception ignored) {}
                    }

                }
            }

            // Without a course, "_self" creates one in the school's first department. "_self:ABK"
            // uses the department with short name ABK, so "_self:E370-02" looks up "E370-02". An
            // unknown or empty short name stops with a list of valid short names. Other course
            // names continue with k still null.
            if (k==null) {
                if (loginData.getKursname() != null && loginData.getKursname().startsWith("_self")) {
                    loginData.getKursname();
                    Abteilung abt;
                    if (loginData.getKursname().startsWith("_self:")) {
                        String abtAbk = loginData.getKursname().replace("_self:", "");
                        abt = em.createQuery("select a from Abteilung a where a.kurzBezeichnung like :abt", Abteilung.class).setParameter("abt", abtAbk).getResultList().stream().findFirst().orElse(null);
                        if (abt == null || abtAbk.isEmpty()) {
                            LeTToLogger.logLoginLogger("LTILOGIN-department not available-FAIL");
                            msg = "Geforderte Abteilung <b>" + abtAbk + "</b> existiert nicht!<br>Anmeldung über LTI nicht möglich.";
                            msg += "Mögliche Abteilungen: " + schule.getAbteilungs().stream().map(ab -> ab.getKurzBezeichnung()).collect(Collectors.joining(", "));
                            return "";
                        }
                    } else {
                        abt = schule.getAbteilungs().get(0);
                    }
                    LehrerKlasse lk = neuerKurs(loginData.getMoodlekurs(), loginData.getMoodlekursId(), u, abt, Schuljahr.current(em));
                    k = lk.getKlasse();
                }
            }
        } else { //Student oder Schüler
            if (!ltiConfigDTO.isAddStudentUser() && u==null) {
                LeTToLogger.logLoginLogger("LTILOGIN-cannot add Student-FAIL");
                msg = "Laut LTI-Konfiguration kann kein neuer Student/Schüler über LTI angelegt werden!<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            if (k==null) {
                LeTToLogger.logLoginLogger("LTILOGIN-cannot find course for student-FAIL");
                msg = "Geforderter Kurs konnte nicht gefunden werden<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            //Student kann aufgenommen werden, daher wird Insert/ Update freigegeben
            //ACHTUNG: in diesem Fall wird nicht nach dem Passwort gefragt (kann ja nicht mehr eingegeben werden!)
            //         bzw. kann das Passwort nur in der Anwendung gesetzt werden!
            if (u==null) u = defineNewLtiUser(loginData,ltiConfigDTO);
            Klasse finalK = k;
            boolean studentInCourse=u.getSchuelerKlasses().stream().anyMatch(sk->{return sk.getKlasse().equals(finalK);});
            if (!ltiConfigDTO.isAddStudentsToCourse() && !studentInCourse) {
                LeTToLogger.logLoginLogger("LTILOGIN-cannot add Student to course-FAIL");
                msg = "Laut LTI-Konfiguration können Studenten nicht in einen Kurs eingeschrieben werden!<br>Anmeldung über LTI und Kurserzeugung nicht möglich.";
                return "";
            }
            // Enrolment adds the SchuelerKlasse to both sides of the relation in memory and
            // persists it. A failure is rolled back silently, and the login continues.
            if (!studentInCourse) {
                SchuelerKlasse sk = new SchuelerKlasse();
                sk.setKlasse(k);
                sk.setUser(u);
                u.getSchuelerKlasses().add(sk);
                k.getSchuelerKlasses().add(sk);
                try {
                    utx.begin();
                    em.persist(sk);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (Exception ignored) {}
                }
            }
        }

        // Disabled users, including teachers just created by defineNewLtiUser, are sent to the
        // login page with a message instead of being logged in.
        if (u.isDisabled()) {
            LeTToLogger.logLoginLogger("LTILOGIN-User " + u.getName() + " deactivated-FAIL");
            redirect("letto/login.jsf?msg=Dieser Users ist DEAKTIVIERT, bitte wenden Sie sich an den Administrator!");
            return "";
        }
        String loginfo="User:"+u.getName()+"("+u.getId()+")-";
        if (a!=null) loginfo+="Activity:"+a.getName()+"("+a.getId()+")-";
        if (k!=null) loginfo+="Klasse:"+k.getName()+"("+k.getId()+")-";
        LeTToLogger.logLoginLogger("LTILOGIN-"+loginfo+"-OK");

        loggedUser=u;
        user=u;

        // Redirect priority is the launched activity, then the class, then the main page.
        if (a!=null) redirect("load.jsf?activityID="+a.getId());
        else if (k!=null) redirect("load.jsf?klasseID="+k.getId());
        else redirect("main.jsf");


        // The session token carries a single role, "teacher" for teacher-flagged users and
        // "student" otherwise, together with the user's data and the school properties.
        List<String> roleList = new ArrayList<>(); roleList.add( (u.getIsTeacher()) ? "teacher" : "student");
        LettoToken token =
                new LettoToken("LTI_TOKEN_SECRET_PLACEHOLDER",
                        600000L,u.getName(),u.getVorname(),u.getNachname(),"",u.getEmail(),"de",u.getId(),u.getSchule().getId(),ConfigApplication.leTToProperties.propertyString("school"),ConfigApplication.leTToProperties.propertyString("schule_standard_login_uriextern"),ConfigApplication.leTToProperties.propertyString("local_restkey")
                        ,roleList);
        HttpSession session = (HttpSession) context.getSession(true);
        sessionManagement.loginUser(session, user.getFullName2(), token);
        return initUserData();
    }

    /**
     * Merges the field user, which every caller passes as its argument, and stores the managed
     * copy back into the field. On failure it rolls back, shows a message and returns the field
     * unchanged.
     */
    private User saveUser(User u) {
        try {
            utx.begin();
            user = em.merge(user);
            utx.commit();
            return user;
        } catch (Exception e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
            Msg.err(e.getMessage(), e.getStackTrace().toString()) ;
            e.printStackTrace();
            return user;
        }
    }

    //Kennwortprüfung
    private boolean  checkPassword(String pwd, User u, boolean noTemp) {
        if (u==null) return false;

        String pwdnew = passwordEncoder().encode(pwd);
        boolean pwdcheck = passwordEncoder().matches(pwd, u.getPassword());
        boolean tmpcheck = passwordEncoder().matches(pwd, u.getTempPasswort());

        if (noTemp) return pwdcheck; else return pwdcheck || tmpcheck;
    }

    //sonderfälle Kennwortprüfung: md5 codiertes Verfahren unterstützen
    private boolean checkPasswortMd5(String pwd, User u, boolean noTemp) {
        if (u==null) return false;
        String encPwd = ENCRYPT.md5falsch(pwd);
        boolean pwdcheck = u.getPasswort().equals(encPwd);
        boolean tmpcheck = encPwd.equals(u.getTempPasswort());
        if (noTemp) return pwdcheck; else return pwdcheck || tmpcheck;
    }

    //Kennwortprüfung über Vergleich der codierten Passwörter
    private boolean checkOldPassword(String pwd, User u) {
        String encPwd = passwordEncoder().encode(pwd);
        return (u!=null && (u.getPassword().equals(encPwd) || encPwd.equals(u.getTempPasswort())));
    }

    /**
     * Called after every login attempt so plain-text inputs do not remain in the session bean.
     */
    private void clearInputPasswords() {
        pwd="";
        pwdOld = "";
        pwdRepeat = "";
    }

    /**
     * First tries the login service. A token for a known user with no temporary password finishes
     * the login at once. Any other outcome falls through to the local route: find the user, check
     * the licence, check the password (BCrypt, then MD5, then directories), handle temporary
     * passwords, reject disabled users, and register the session.
     */
    public String doLogin() {
        LettoToken leTToToken=null;
        //Login über den Login-Service
        try {
            // msg is false, so a missing login service throws here; the catch below then moves on
            // to the local route instead of stopping.
            leTToToken=loadToken(userName,pwd,false);
            if (leTToToken==null) {
                LeTToLogger.logLoginLogger("LOGIN-" + userName + "-Loginservice-FAIL");
            } else {
                user = User.findUser(leTToToken.getIdUser(), em);
                if (user == null) {
                    LeTToLogger.logLoginLogger("LOGIN-" + leTToToken.getUsername() + "-Loginservice OK but user not found");
                    msg = "User konnte nicht gefunden werden<br>Anmeldung nicht möglich.";
                    clearInputPasswords();
                    return "";
                }
                // The token is stored even when a temporary password is set; the local route then
                // decides whether a password change is required first.
                storeTokenInSession(leTToToken);
                //kann sich nur im LocalServer anmelden, wenn KEIN (temporäres Passwort) gesetzt ist!
                if (Cmd.isEmpty(user.getTempPasswort())) {
                    loggedUser = user;
                    LeTToLogger.logLoginLogger("LOGIN-" + leTToToken.getUsername() + "-Loginservice OK");
                    return initUserData();
                }
            }
        } catch (Error | RuntimeException e) {
            e.printStackTrace();
        }
        //Altes Login-Verfahren als Backup
        msg1="";
        msg2="";
        msg3="";
        msg4="";
        msg="Anmeldung fehlerhaft, bitte Benutzer und Passwort kontrollieren!";
        // The name is trimmed and lowercased before every local lookup, so login names are matched
        // in that form.
        userName=userName.toLowerCase().trim();
        user=null;
        loggedUser=null;

        // Normaler User
        if (user == null) user = User.findUser(userName, schule, em);

        // AD-User
        if (user == null) user = User.findADUser(userName, schule, em);

        // User als Global-User
        if (user == null) {
            // Global users are matched across all schools by name (LIKE) and password. The first
            // whose password matches is taken.
            List<User> userlist = em.createQuery("SELECT u FROM User u where u.name like :name and u.isGlobal = true ", User.class).setParameter("name", userName.trim()).getResultList();
            for (User u : userlist) if (checkPassword(pwd, u,false)) {
                this.user = u; break;
            }
        }

        if (user==null) {
            LeTToLogger.logLoginLogger("LOGIN-"+userName+"-Not found");
            msg="Benutzer " + userName + " konnte nicht gefunden werden!";
            clearInputPasswords();
            return "login.xhtml";
        }

        // Global users and admins skip the licence check; everyone else must pass checkLicence,
        // which may also mark a student as counted.
        if (!user.getIsGlobal() && !user.getIsAdmin() && !checkLicence(FacesContext.getCurrentInstance().getExternalContext(),user)) {
            //WICHTIG: alte oder falsche Lizenzen können KEINEN Zugriff auf Inhalte gewähren!!!!!!
            LeTToLogger.logLoginLogger("LOGIN-" + userName + "-No License");
            msg = "Lizenz abgelaufen, Schüler können sich deswegen nicht anmelden!";
            user = null;
            return "";
        }
        if (user.getIsStudent() && !user.isUseSchoolLicence()) {
        //das wird in checkLicence bereits gemacht..
        }

        // Set before the password checks, so a later role switch can fall back to this account.
        loggedUser=user; //für den Fall des Schüler-Lehrer-Wechsels!
        boolean pwdOK = checkPassword(pwd ,user,false);
        // When BCrypt fails but a legacy value is stored, the MD5 comparison is tried. A match
        // counts as a valid password and sets a fresh BCrypt hash on the user.
        if (!pwdOK) { //vielleicht im MD5 Format überprüfen
            if (!Cmd.isEmpty(user.getPasswort())) {
                boolean check=checkPasswortMd5(pwd ,user,false);
                if (check) {
                    //ab jetzt gespeichert im neuen Format
                    pwdOK=true;
                    String pwdNew=passwordEncoder().encode(pwd);
                    pwd="";
                    user.setPassword(pwdNew);
                    if (checkPassword(pwd ,user,false)) {
                        user.setPassword(pwdNew); user.setPasswort("");
                        saveUser(user);
                    }
                }
            }
        }

        //Fall 1: TempPasswort ist nicht gesetzt: überprüfe AD - entweder Anmerkung löschen und saveUser oder eintragen des Passworts
        if (Cmd.isEmpty(user.getTempPasswort())) {
            boolean userAD = pwdOK;
            if (!userAD) {
                userAD = checkAdLoginWithTimer(user, pwd);
                if (!userAD) {
                    LeTToLogger.logLoginLogger("LOGIN-" + userName+ "-Active Directory Fail");
                    user = null;
                    return "login.xhtml";
                }
                else {
                    user.setPasswort("");
                    user.setPassword(passwordEncoder().encode(pwd));
                    pwd = ""; //sobald es in der DB abgespeichert wurde, kann es wieder gelöscht werden
                    saveUser(user);
                    LeTToLogger.logLoginLogger("LOGIN-" + userName + "-Active Directory OK");
                }
            }
        } else {
            String tmp=user.getTempPasswort();
            // The marker "change" forces a password change. With a correct password, userTemp
            // takes the account for loginChangePwd.xhtml. The field user is cleared either way,
            // because only the userTemp assignment depends on pwdOK.
            if (tmp.equals("change")) {
                if (pwdOK) LeTToLogger.logLoginLogger("LOGIN-" + userName+ "-Force Password change");
                else LeTToLogger.logLoginLogger("LOGIN-" + userName+ "-FAIL");
                if (pwdOK) userTemp = user; user=null;
                return pwdOK ? "loginChangePwd.xhtml" : "login.xhtml";
            }

            // Here noTemp is true. A match of the real password clears the temporary one and logs
            // in. If only the temporary password matched (pwdOK true), the user must create a new
            // password. If neither matched, a directory success clears the temporary password.
            if (checkPassword(pwd, user, true)) {
                user.setTempPasswort("");
                saveUser(user);
                LeTToLogger.logLoginLogger("LOGIN-" + userName + "-OK");
                return initUserData();
            } else {
                if (pwdOK) {
                    LeTToLogger.logLoginLogger("LOGIN-" + userName+ "-Force Password create");
                    userTemp = user; user=null; msg="";
                    return "loginCreatePwd.xhtml";
                } else {
                    //Überprüfe AD, bei Erfolg temporäres Passwort löschen
                    boolean userAD = checkAdLoginWithTimer(user, pwd);
                    if (!userAD) {
                        LeTToLogger.logLoginLogger("LOGIN-" + userName + "-Active Directory AD-Fail");
                        user = null;
                        return "login.xhtml";
                    } else {
                        LeTToLogger.logLoginLogger("LOGIN-" + userName + "-Active Directory AD-OK");
                        user.setTempPasswort("");
                        saveUser(user);
                    }
                }
            }
        }
        // The disabled check comes after all password handling, so even a correct password for a
        // disabled account ends on the login page.
        if (user.isDisabled()) {
            user = null;
            LeTToLogger.logLoginLogger("LOGIN-" + userName+ "-User disabled");
            msg = "Benutzer " + userName + " wurde deaktiviert! Bitte wenden Sie sich an den Administrator.";
            return "login.xhtml";
        }
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpSession session = (HttpSession) context.getSession(true);
        String name = (Cmd.isEmpty(user.getNachname())) ? user.getName() : user.getFullName2();
        // leTToToken holds the login-service token if one was obtained, otherwise null. When the
        // account does not allow multiple logins, the session is marked for double-login handling.
        sessionManagement.loginUser(session, name , leTToToken);
        if (!user.isMultipleLogin()) sessionManagement.markDoubleLogin(session, name);
        LeTToLogger.logLoginLogger("LOGIN-" + user.getName()+ "-Session Initialized - Login ok");
        return initUserData();
    }

    /**
     * Überprüft Useranme und Passwort für das Active Directory
     * @param user User-Objekt
     * @param password Passwort
     * @return true, wenn das Passwort korrekt ist.
     */
    public boolean checkAdLoginWithTimer(User user, String password) {
        String userName;
        userName = ((user.getActiveDirectoryName()!=null) && !user.getActiveDirectoryName().isEmpty()) ? user.getActiveDirectoryName() : user.getName();
        Vector<AuthenticationResult> results = new Vector<>();
        String adServer =(String)conf.get("ADServer");
        String ldapServer =(String)conf.get("LDAPServer");
        String domain =(String)conf.get("domain");
        String ldapParams =(String)conf.get("LDAPparams");

        TimerCall.CallResult ret = TimerCall.exec(this,1000,"checkAuthenticationParams",new Object[]{userName,password,false, results , adServer,ldapServer,domain,ldapParams});
        if (ret.status== TimerCall.RESULT.OK) {
            return (Boolean) ret.getResult();
        }
        return false;
    }

    /**
     * Creates a new BCrypt encoder on each call; hashes carry their own salt, so matches works
     * with any instance.
     */
    public static PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Keeps the current school if any account with the typed name belongs to it. Otherwise it
     * switches to the first matching account's school that is not hidden by a "#" prefix.
     */
    public void searchSchule() {
        List<User> users = em.createQuery("select u from User u where u.name like :name", User.class).setParameter("name",userName).getResultList();
        for (User u : users) { if (u.getSchule()!=null && u.getSchule().equals(schule)) return; }
        for (User u : users) { Schule s = u.getSchule(); if (s!=null && !s.getName().startsWith("#")) {schule = s;m.refreshImage();break;} }
    }


    /**
     * Only a global user who has no school yet can become that school's admin. After the save
     * attempt, successful or not, the session is logged out so the next login picks up the new
     * roles; the two early returns do not log out.
     */
    public void saveRootAsAdmin(Schule schule) {
        if (user.getIsGlobal()==false) {
            Msg.err("Angemeldeter Benutzer ist kein Globaler Admin!","");
            return;
        }
        if (user.getSchule()!=null) {
            Msg.err("Angemeldeter Benutzer ist bereits einer Schule zugeteilt!","");
            return;
        }
        user.setSchule(schule);
        user.setIsAdmin(true);
        try {
            utx.begin();
            user = em.merge(user);
            utx.commit();
            Msg.info("Globaler Admin wurde als Administratur für die Schule " + schule.getName() + " gespeichert","");
        } catch (Exception e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
            Msg.err(e.getMessage(), e.getStackTrace().toString()) ;
            e.printStackTrace();
        }
        logout();
    }

    /**
     * Shared final step of every successful login. It clears the inputs, removes a legacy MD5
     * value and reloads an extern user's licence. It also ensures an SVN password exists,
     * completes fixed superuser accounts, builds the role list and the current role, and then
     * either redirects to url or returns "mobile" or "default" depending on ua.isMobile().
     */
    private String initUserData() {
        clearInputPasswords();
        if (!Cmd.isEmpty(user.getPasswort())) {
            //altes Verfahren löschen!
            user.setPasswort("");
            saveUser(user);
        }

        LogService.logToTmpFile("*** LOGIN erfolgreich: "+user.getName());

        if (user==null) return "";

        // Lernzeitkontenlizenz nachladen
        if (user.isExtern()) {
            LicenceStudent.loadLicence(user.getLicence(),user,em);
            try {
                utx.begin();
                user = em.merge(user);
                utx.commit();
            } catch (Exception e) {
                try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
                Msg.err(e.getMessage(), e.getStackTrace().toString()) ;
                e.printStackTrace();
            }
        }

        try {
            if (user.getSvnPasswort()==null || user.getSvnPasswort().isEmpty()) {
                user.setSvnPasswort(User.createPassword());
                utx.begin();
                user = em.merge(user);
                utx.commit();
            }
        } catch (Exception e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
            Msg.err(e.getMessage(), e.getStackTrace().toString()) ;
            e.printStackTrace();
        }

        // Superuser vervollständigen
        try {
            // For a global user whose lowercased name is in the fixed list, missing admin, global
            // or teacher flags are set and saved.
            if (user.getIsGlobal() && (user.getName().toLowerCase().equals("l-aaaa") ||
                 user.getName().toLowerCase().equals("l-bbbb") ||
                 user.getName().toLowerCase().equals("bbbb")) &&
                (!user.getIsGlobal() || !user.getIsAdmin() || !user.getIsTeacher())) {
                user.setIsAdmin(true);
                user.setIsGlobal(true);
                user.setIsTeacher(true);
                utx.begin();
                user = em.merge(user);
                utx.commit();
            }
        } catch (Exception e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { };
            Msg.err(e.getMessage(), e.getStackTrace().toString()) ;
            e.printStackTrace();
        }


        if (user!=null) {
            msg ="";
            conf.init();
            // Extern users get only Extern. Admin, Lehrer and Schueler are offered only when the
            // user's school is the session school, and Schueler is offered to teachers too.
            // Example: a global admin teacher of this school gets Global, Admin, Lehrer and
            // Schueler.
            roles = new ArrayList<UserModes>();
            if (user.isExtern()) {
                roles.add(UserModes.Extern);
            } else {
                if (user.getIsGlobal()) roles.add(UserModes.Global);
                if (user.getIsAdmin() && user.getSchule()!=null && user.getSchule().equals(schule)) roles.add(UserModes.Admin);
                if (user.getIsTeacher() && user.getSchule()!=null && user.getSchule().equals(schule)) roles.add(UserModes.Lehrer);
                if ((user.getIsStudent() || user.getIsTeacher()) && user.getSchule()!=null && user.getSchule().equals(schule)) roles.add(UserModes.Schueler);
            }
            // Admins and global users who also teach at this school start in the Lehrer role
            // instead of their highest one.
            currentRole = getUserRole(user);
            if ((currentRole == UserModes.Admin || currentRole == UserModes.Global) && user.getIsTeacher() && user.getSchule()!=null && user.getSchule().equals(schule))
                currentRole = UserModes.Lehrer;

            m.init();

            //URL redirect
            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpSession session = (HttpSession) context.getSession(false);

            // url is cleared before redirecting, so it is used for a single login only, and the
            // empty outcome stops JSF navigation.
            if (url!=null && url.length()>0) {
                String redirect=url;
                url="";
                try {
                    context.redirect(redirect);
                } catch (IOException e) { }
                return "";
            }
            if (ua.isMobile()) return "mobile"; else return "default";
        } else return "login.xhtml";
    }


    /**
     * Saves the given ids as this user's "userBewertungen" setting, then reruns initUserData so
     * the roles and configuration are rebuilt.
     */
    public void storeUserBeurteilungen(String ids) {
        conf.set("userBewertungen", ids, user);
        initUserData();
    }

    public void reloadUserData() {
        reloadUser();
        initUserData();
    }

    /**
     * Rereads the acting user by name within the session school and makes it the logged user too,
     * which also ends any account switch.
     */
    public void reloadUser() {
        userName = this.user.getName();
        user = User.findUser(userName.trim(), schule, em);
        loggedUser=user;
    }

    public void clearSession() {
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
    }

    public String logout() { return logout(""); }

    /**
     * Clears the credentials, invalidates the HTTP session and returns to the login page with the
     * message and school as query parameters. Example: logout("bye") with school "S1" redirects to
     * "letto/login.jsf?msg=bye&schule=S1".
     */
    public String logout(String msg) {
        user = null;
        userName = "";
        pwd = "";
        this.msg = msg;
        String params="?msg="+msg;
        params+= ((schule != null) ? "&schule="+schule.getName() : "");
        clearSession();
        redirect("letto/login.jsf" + params);
        return "";
    }

    /**
     * Combines the servlet container's server info with the implementation title and version from
     * the JSF package manifest.
     */
    public String getVersionInfo() throws UnknownHostException {
        Package p = FacesContext.class.getPackage();
        ServletContext servletContext = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
        return servletContext.getServerInfo() + " " + p.getImplementationTitle() + " " + p.getImplementationVersion();
    }

    /**
     * These checks use the currently chosen role, not the user's stored flags.
     */
    public boolean isAdmin() { if (currentRole == UserModes.Admin) return true; return false; }
    public boolean isLehrer() { if (currentRole == UserModes.Lehrer) return true; return false; }
    public boolean isSchueler() { if (currentRole == UserModes.Schueler) return true; return false; }
    public int getIdUser() { return user.getId(); }

    public String getNameUser() { return user.getName(); }

    /**
     * Global users, admins and users with an empty name pass. Anyone else is logged out, and any
     * exception (for example no user) yields false.
     */
    public boolean checkAdmin() {
        try {
            User u = getUser();
            if (u.getIsGlobal() || u.getIsAdmin() || u.getName().isEmpty()) return true;
            logout();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the user owns the LehrerKlasse or appears among its foreign teachers; a null
     * foreign-teacher list means not a teacher.
     */
    public boolean isTeacher(LehrerKlasse lk) {
        int idUser = user.getId();
        if (lk.getUser().getId() == idUser) return true;
        if (lk.getFremdLehrer()==null) return false;
        return lk.getFremdLehrer().stream().anyMatch(fl -> fl.getUser().getId() == idUser);
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public UserAgentProcessor getUa() {
        return ua;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public SessionManagement getSessionManagement() {
        return sessionManagement;
    }

    public moodle getM() {
        return m;
    }

    public String getWerbungHtml() {
        return werbungHtml;
    }

    public Schule getSchule() {
        return schule;
    }

    public int getSchulAnzahl() {
        return schulAnzahl;
    }

    public String getSchulName() {
        return schulName;
    }

    public String getKursInfo() {
        return KursInfo;
    }

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    /**
     * Acting user, possibly a different account than getLoggedUser after a role switch.
     */
    public User getUser() {
        return user;
    }

    /**
     * The account that actually authenticated in this session.
     */
    public User getLoggedUser() {
        return loggedUser;
    }

    public ChangeRole getRole() {
        return role;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public String getPwdRepeat() {
        return pwdRepeat;
    }

    public String getPwdOld() {
        return pwdOld;
    }

    public String getMsg1() {
        return msg1;
    }

    public String getMsg2() {
        return msg2;
    }

    public String getMsg3() {
        return msg3;
    }

    public String getMsg4() {
        return msg4;
    }

    public List<UserModes> getRoles() {
        return roles;
    }

    public UserModes getCurrentRoleBackup() {
        return currentRoleBackup;
    }

    public UserModes getCurrentRole() {
        return currentRole;
    }

    public String getBackurl() {
        return backurl;
    }

    public String getUrl() {
        return url;
    }

    public User getUserTemp() {
        return userTemp;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    public void setUa(UserAgentProcessor ua) {
        this.ua = ua;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setSessionManagement(SessionManagement sessionManagement) {
        this.sessionManagement = sessionManagement;
    }

    public void setM(moodle m) {
        this.m = m;
    }

    public void setWerbungHtml(String werbungHtml) {
        this.werbungHtml = werbungHtml;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public void setSchulAnzahl(int schulAnzahl) {
        this.schulAnzahl = schulAnzahl;
    }

    public void setSchulName(String schulName) {
        this.schulName = schulName;
    }

    public void setKursInfo(String KursInfo) {
        this.KursInfo = KursInfo;
    }

    public void setBrowserInfos(String browserInfos) {
        this.browserInfos = browserInfos;
    }

    public void setBrowserWarning(String browserWarning) {
        this.browserWarning = browserWarning;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
    }

    public void setRole(ChangeRole role) {
        this.role = role;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setPwdRepeat(String pwdRepeat) {
        this.pwdRepeat = pwdRepeat;
    }

    public void setPwdOld(String pwdOld) {
        this.pwdOld = pwdOld;
    }

    public void setMsg1(String msg1) {
        this.msg1 = msg1;
    }

    public void setMsg2(String msg2) {
        this.msg2 = msg2;
    }

    public void setMsg3(String msg3) {
        this.msg3 = msg3;
    }

    public void setMsg4(String msg4) {
        this.msg4 = msg4;
    }

    public void setRoles(List<UserModes> roles) {
        this.roles = roles;
    }

    public void setCurrentRoleBackup(UserModes currentRoleBackup) {
        this.currentRoleBackup = currentRoleBackup;
    }

    public void setCurrentRole(UserModes currentRole) {
        this.currentRole = currentRole;
    }

    public void setBackurl(String backurl) {
        this.backurl = backurl;
    }

    /**
     * Set before login to have initUserData redirect there once after a successful sign-in.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserTemp(User userTemp) {
        this.userTemp = userTemp;
    }

    /**
     * Licence last loaded by init, setLicenceSchule or checkLicence; the text lookups read its
     * billing mode.
     */
    public LicenseKey getLicence() {
        return licence;
    }

    public void setLicence(LicenseKey licence) {
        this.licence = licence;
    }

    public boolean isLicenceError() {
        return licenceError;
    }

    public void setLicenceError(boolean licenceError) {
        this.licenceError = licenceError;
    }

    public String getBrowserInfos() {
        return browserInfos;
    }

    public String getBrowserWarning() {
        return browserWarning;
    }

    /**
     * Message for the login page, written by the login routes, init's licence warning and logout.
     */
    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }
}
