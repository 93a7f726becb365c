/*
 * Backs the licence page for the logged-in user's school. On creation, init reads the request host
 * and context path, loads the school, its departments, its stored licence key and its student
 * count, and rates the key with checkLicence. setLicence checks the edited key against the current
 * request, stores it and redirects. licenseCheck asks a remote licence service and passes any
 * updated key it returns through setLicence. loadSchuelerLizenzen lists the current school year's
 * students for the chosen department or class. The actions other than init work on the school and
 * key that init stored.
 */
package letto.login;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.LicenseKey;

import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;

import melnoRa.dialoge.ConfigBean;

@Named("licence")
@ViewScoped
public class LicenceConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private Login login;
    @Inject
    private ConfigBean conf;
    @Inject
    private ConfigApplication configApplication;

    /**
     * Starts as ungueltig and stays so when init finds no logged-in user; otherwise init replaces
     * it with the checkLicence result, or with undefiniert when that result is null.
     */
    private LicenseState status = LicenseState.ungueltig;
    /**
     * Parsed key as read at init; updateLicense compares it with the newly entered key.
     */
    private LicenseKey licence;
    /**
     * Raw key text bound to the page; setLicence and licenseCheck validate this value, not the
     * parsed licence.
     */
    private String licenceKey = "";
    /**
     * Distinct students in any class of the current school year at this school, computed once in
     * init; the licence checks use schuelerAnz instead.
     */
    private long schuelerInSchuljahr;
    private Schule schule = null;
    /**
     * Request host name from init; checkLicence compares a host with the four hosts held in the
     * key.
     */
    private String server = "";
    /**
     * Context path with its leading slash removed, e.g. /letto becomes letto.
     */
    private String application;
    /**
     * Student count from ConfigApplication, the figure compared with the licence's student limit.
     */
    private int schuelerAnz;
    private List<SchuelerKlasse> schuelerList;
    private List<SchuelerKlasse> selectedSchueler;
    private Abteilung abteilung;
    private Klasse klasse;
    private List<Abteilung> abteilungen;
    private List<Klasse> klassen;

    @PostConstruct
    public void init() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        server = context.getRequestServerName();
        application = context.getRequestContextPath().replaceAll("^/", "");
        User u = login.getUser();
        if (u == null)
            return;
        schule = u.getSchule();
        abteilungen = Abteilung.findAbteilungenBySchule(schule.getId(), em);
        licenceKey = conf.get("lizenz", login.getUser().getSchule());
        licence = new LicenseKey(licenceKey);
        schuelerAnz = configApplication.countSchueler(schule.getId());
        schuelerInSchuljahr = getSchuelerInSchuljahr(schule, em);
        // The school count decides whether the school name in the key must match; it is compared
        // only with more than one school.
        status = checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), schuelerAnz, em);
        if (status == null) {
            status = LicenseState.undefiniert;
        }
    }


    /**
     * Reads host and path from the current request into locals, not from the fields set at init.
     * On any state but OK it shows the error and keeps the stored key. On success it resets
     * student licences where needed and then stores the key for the user's school.
     */
    public void setLicence() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        String server = context.getRequestServerName();
        String application = context.getRequestContextPath().replaceAll("^/", "");
        LicenseState licenceState = checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), schuelerAnz, em);
        if (licenceState != LicenseState.OK) {
            Msg.err("Lizenz ist nicht gültig:", licenceState.toString());
            return;
        }
        LicenseKey newLicence = new LicenseKey(licenceKey);
        updateLicense(licence, newLicence);
        Conf.setLizenz(licenceKey, login.getUser().getSchule());
        // With no users yet, the redirect goes to config.jsf so setup can continue; otherwise it
        // goes to the login page.
        long anzUser = ((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue();
        String path = (anzUser == 0) ? "config.jsf" : "letto/login.jsf";
        Login.redirect(path);
    }

    /**
     * Resets the student licences of the new key's school only for a different licence ID that
     * also ends later, e.g. a new ID ending a year after the old one. Renewing the same ID, or
     * switching to an ID that ends sooner, leaves them.
     */
    private void updateLicense(LicenseKey oldLic, LicenseKey newLic) {
        if (oldLic.getIdLicense() != newLic.getIdLicense() && oldLic.getLicenceEnd().before(newLic.getLicenceEnd())) {
            ConfigApplication.resetStudentLicenses(newLic.getIdSchule(), em, utx);
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides: empty key, host, school name,
     * expiry, student count. With global licensing and a localhost request, only the student count
     * is checked. The limit must exceed the count: a key for 100 students returns
     * zu_viele_Schueler with 100 counted and OK with 99.
     */
    public static LicenseState checkLicence(String licenceKey, String server, String application, Schule schule, int schulAnzahl, int anzSchueler, EntityManager em) {

        if (licenceKey == null || licenceKey.isEmpty()) {
            return LicenseState.undefiniert;
        }
        LicenseKey licence = new LicenseKey(licenceKey);
        if (licence == null) {
            return LicenseState.undefiniert;
        }
        if (ConfigApplication.licenseGlobal && server.equals("localhost")) {
            if (licence.getSchuelerAnz() <= anzSchueler)
                return LicenseState.zu_viele_Schueler;
            return LicenseState.OK;
        }
        // The request host must equal one of the four hosts in the key. A request under any other
        // name or address is ungueltig even if the key is otherwise current.
        if (!licence.getIp1().equals(server) && !licence.getIp2().equals(server)
                && !licence.getIp3().equals(server) && !licence.getIp4().equals(server)) {
            return LicenseState.ungueltig;
        }
        if ((schulAnzahl > 1) && !licence.getSchule().equals(schule.getName())) {
            return LicenseState.ungueltig;
        }
        if (licence.getLicenceEnd().before(new java.util.Date())) {
            return LicenseState.abgelaufen;
        }
        if (licence.getSchuelerAnz() <= anzSchueler) {
            return LicenseState.zu_viele_Schueler;
        }
        return LicenseState.OK;
    }

    /**
     * Counts each user once even when enrolled in several classes of that year. Returns 0 when
     * there is no current school year or it has no name. A count query yields exactly one row,
     * hence get(0).
     */
    private static long getSchuelerInSchuljahr(Schule schule, EntityManager em) {
        Schuljahr sj = Schuljahr.current(em);
        if (sj == null || sj.getName() == null) return 0;
        return em.createQuery("select count(distinct u.id) from User u " +
                        " join u.schuelerKlasses sk" +
                        " join sk.klasse k" +
                        " where k.schuljahr = :sj " +
                        " and u.schule = :schule ",
                Long.class).setParameter("sj", sj).setParameter("schule", schule).getResultList().get(0);

    }


    /**
     * Sends the key and the current student and teacher counts to the remote service,
     * authenticating with the trimmed restKey, and adopts the service's state as status. Only when
     * the state is updated and the service returns a non-empty key different from the current one
     * is that key taken. It then goes through setLicence, which checks it again locally and
     * redirects.
     */
    public void licenseCheck() {
        BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
        long schuelerAnz = configApplication.countSchueler(schule.getId());
        long lehrerAnz = configApplication.countLehrer(schule.getId());
        LizenzCheckSchuleDTO result = lizenzCheck.lizenzCheckSchule(licenceKey,schule.getId(), (int)schuelerAnz, (int)lehrerAnz);
        status = result.getResult();
        if (result.getLicense()!=null && result.getLicense().length()>0 && !result.getLicense().equals(licenceKey) &&
            result.getResult() == LicenseState.updated) {
            String license = result.getLicense();
            setLicenceKey(license);
            setLicence();
        }
    }



    /**
     * Requires a department. It then lists the SchuelerKlasse entries of the current school year
     * at the login's school, narrowed to the selected class if there is one, else to the whole
     * department. Results are ordered by class name, surname and first name.
     */
    public void loadSchuelerLizenzen() {
        Schuljahr schuljahr = Schuljahr.current(em);
        if (abteilung == null) {
            Msg.err("Eine Abteilung muss für die Suche ausgewählt sein!", "");
            return;
        }
        String sql = "SELECT distinct sk FROM User u join  u.schuelerKlasses sk join sk.klasse k" +
                " where u.schule = :schule and k.schuljahr =:sj ";
        if (klasse != null) {
            sql += " and k.id = " + klasse.getId();
        } else if (abteilung != null) {
            sql += " and k.abteilung.id = " + abteilung.getId();
        } else {
            sql += " and k.schuljahr.id = " + schuljahr.getId();
        }
        sql += " order by k.name, u.nachname, u.vorname";
        // Clears the shared entity cache so the list reflects enrolments written since, not
        // entities cached earlier.
        em.getEntityManagerFactory().getCache().evictAll();
        schuelerList = em.createQuery(sql, SchuelerKlasse.class).setParameter("sj", schuljahr).setParameter("schule", login.getSchule()).getResultList();
    }

    /**
     * Returns the department's classes in the current school year, sorted by name. Returns an
     * empty list when no department is given or there is no current year.
     */
    private List<Klasse> loadKlassen(Abteilung abteilung) {
        if (abteilung == null)
            return new ArrayList<>();
        Schuljahr schuljahr = Schuljahr.current(em);
        List<Klasse> klassen;
        if (schuljahr != null && abteilung != null) {
            klassen = em.createQuery("SELECT k FROM Klasse k" +
                    " where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
                    .setParameter("schuljahr", schuljahr)
                    .setParameter("abt", abteilung).getResultList();
        } else {
            klassen = new ArrayList<>();
        }
        return klassen;
    }




    public String getIdschule() {
        return schule.getId() + "";
    }

    /**
     * The setters for idschule and restkey discard their input, so these values stay read-only
     * even when a form submits them.
     */
    public void setRestkey(String s) {
    }

    /**
     * Read from the restKey property on each call, whereas licenseCheck uses
     * ConfigApplication.restKey.
     */
    public String getRestkey() {
        return ConfigApplication.leTToProperties.propertyString("restKey");
    }

    public void setIdschule(String s) {
    }

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public Login getLogin() {
        return login;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public LicenseState getStatus() {
        return status;
    }

    public LicenseKey getLicence() {
        return licence;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public long getSchuelerInSchuljahr() {
        return schuelerInSchuljahr;
    }

    public Schule getSchule() {
        return schule;
    }

    public String getServer() {
        return server;
    }

    public String getApplication() {
        return application;
    }

    public int getSchuelerAnz() {
        return schuelerAnz;
    }

    public List<SchuelerKlasse> getSchuelerList() {
        return schuelerList;
    }

    public List<SchuelerKlasse> getSelectedSchueler() {
        return selectedSchueler;
    }

    public Abteilung getAbteilung() {
        return abteilung;
    }

    public Klasse getKlasse() {
        return klasse;
    }

    public List<Abteilung> getAbteilungen() {
        return abteilungen;
    }

    public List<Klasse> getKlassen() {
        return klassen;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    public void setStatus(LicenseState status) {
        this.status = status;
    }

    public void setLicence(LicenseKey licence) {
        this.licence = licence;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public void setSchuelerInSchuljahr(long schuelerInSchuljahr) {
        this.schuelerInSchuljahr = schuelerInSchuljahr;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setSchuelerAnz(int schuelerAnz) {
        this.schuelerAnz = schuelerAnz;
    }

    public void setSchuelerList(List<SchuelerKlasse> schuelerList) {
        this.schuelerList = schuelerList;
    }

    public void setSelectedSchueler(List<SchuelerKlasse> selectedSchueler) {
        this.selectedSchueler = selectedSchueler;
    }

    public void setAbteilung(Abteilung abteilung) {
        this.abteilung = abteilung;
    }

    public void setKlasse(Klasse klasse) {
        this.klasse = klasse;
    }

    public void setAbteilungen(List<Abteilung> abteilungen) {
        this.abteilungen = abteilungen;
    }

    public void setKlassen(List<Klasse> klassen) {
        this.klassen = klassen;
    }
}
