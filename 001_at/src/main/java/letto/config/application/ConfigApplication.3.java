package letto.config.application;

import at.letto.ServerConfiguration;
import at.letto.beurteilung.BeurtConfigCache;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.Pair;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.lettolicense.dto.licensecheck.SchuleLizenzDTO;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.lti.service.LTIservice;
import at.letto.math.CalcMaxima;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LicenseKey;
import at.letto.tools.LogService;
import at.letto.tools.ServerStatus;
import at.letto.tools.service.ConfigService;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;
import daten.database.BeurteilungsartGlobal;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.Schuljahr;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.Log;
import letto.ServerConfigurationLettoserver;
import letto.components.Msg;

import org.apache.commons.io.FileUtils;

/** Hier werden die zentralen Konfigurationen für ganze Server gespeichert
 */
@Named(value = "configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

    public static boolean licenseGlobal = false;
    public static BeurtConfigCache<BeurteilungsconfigDTO> beurtConfigCache;
	public static ServicesGlobal services;
    public static ReposGlobal repos;

    private String lettoBase="letto/";

    public static ConfigService configService;
    private String forcedJsPath;
    public static Map<String,String> globalParams;
    public static String restKey = "";
    public static LeTToProperties leTToProperties = null;
    /**
     * Key -1 holds the global configs, other keys are school ids; the inner map is keyed by config
     * name.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
    private int schulanzahl;
    private String version;
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    private String key = "";
    private List<Schule> schulen = new ArrayList<>();
    private List<BeurteilungsartGlobal> onlineTests;

    // CPU-Ermittlung
	private OperatingSystemMXBean osBean;
    private static Method sytemCPU;

    private static EntityManager entityManager;
    private String applicationName = "";
    private boolean automaticLicence = false;
    private String serverPath;
    private String jsPathLocal;
    private String jsPathLocalTemp;
    LTIservice ltiService = null;
    public static MicroServiceConfiguration staticMicroServiceConfiguration = null;
    private Timer timerLizenz;
    String msg = "";

    private String err(String msg) {return "<div class='err'>"+ msg+"</div>";}
    private String ok(String msg) {return "<div class='ok'>"+ msg+"</div>";}

    /**
     * Methode führt alle Server-Initialisierungen durch.
     * Achtung! Beim Programmcode sorgfältig darauf achten, dass Timer aktiviert werden, da sonst das gesamte Starten des Servers deutlich verzögert oder sogar behindert wird!
     * siehe info zu TimerCall
     */
    @PostConstruct
    public void init() {
        try {
            // A failed delete is only printed and does not stop startup.
            FileUtils.deleteDirectory(new File("/opt/letto/preparetest/"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // weitereinitialisierungen auf die Microservice-Conf:
        repos = new ReposGlobal(em,utx);
        services = new ServicesGlobal(em,utx);
		correctCategoryOrder();
        setRevision();
        beurtConfigCache = new BeurtConfigCache<>(500);

        // Static copy of the injected EntityManager for static access.
        entityManager = em;
        System.out.println("Start Init Application LETTO");

        ServerConfiguration.service = new ServerConfigurationLettoserver(); // Leere aber initialisierte Version eines ServerConfigurationService
        try {
            // Outside a JSF request getCurrentInstance gives null, the exception is swallowed and
            // applicationName stays "".
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            applicationName = ec.getRequestContextPath().replaceAll("^/", "");
        } catch (Exception e) {
        }

        msg = "";

        // SQL-Scripte updaten
        TimerCall.CallResult ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "updateSql");
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler beim Ausführen der SQL-Update-Scripts (Timer-Abbruch)"); else msg+=ok( "SQL-Update-Scripts OK");

        // Setup initialisieren
        initSetup();

        // Konfiguration laden
        conf = GlobalConfig.load(em);
        // Key -1 holds the server-wide configs. If it is missing this throws, and Collectors.toMap
        // throws on a null config text.
        globalParams = conf.get(-1).values().stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getText()));

        // Schulen laden und initialisiere
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initSchulen");
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Schul-Initialisierung (Timer-Abbruch)"); else msg+=ok( "Schul-Initialisierung OK");

        // Only the first school's licence is copied into globalParams as "lizenz". If that school
        // has no "lizenz" entry, the chained get throws.
        if (schulen.size()>0) {
            // Konfiguration um erste Schul-Config erweiteren
            int idSchule = schulen.get(0).getId();
            String lizenz = conf.get(idSchule).get("lizenz").getText();
            globalParams.put("lizenz", lizenz);
        }

        // tmp files löschen
        LogService.clearTmpFile();

        try {
            leTToProperties = new LeTToProperties(globalParams);
            globalParams = leTToProperties.getPropertyMap();
            if (leTToProperties.containsKey("licenseGlobal")) {
                Boolean b = leTToProperties.propertyBoolean(key);
                if (b!=null) licenseGlobal = b;
            }
            // relookup für globale Configs
            for (String key : leTToProperties.properties.keySet()) {
                // Only keys that already exist as global configs are overwritten with the property
                // value. Other property keys are never added to conf.
                if (conf.get(-1).containsKey(key))
                    conf.get(-1).get(key).setText(leTToProperties.propertyString(key));
            }
        } catch (Exception e) {}

        // Local Server aus Konfigurationsvariable local auslesen
        if (leTToProperties.propertyBoolean("local")!=null)
            ServerStatus.isLocal = leTToProperties.propertyBoolean("local");

        // Konfiguration der Maximapfade
        CalcMaxima.setMaximaPath(leTToProperties.propertyString("maximaPath"));

        // Setze den serverPath
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        serverPath = ((HttpServletRequest) context.getRequest()).getServerName();

        // Direkte JSPath Angabe
        forcedJsPath = leTToProperties.propertyString("forceJavascriptPath");
        // Null becomes "" so the isEmpty check works. An empty value means the local web server is
        // probed for the JavaScript path.
        if (forcedJsPath==null) forcedJsPath="";

        if (forcedJsPath.isEmpty()) {
            // Javascript-Pfad, prüfe Apache Webserver
            ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initLocalWebserver", serverPath);
            if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler beim Zugriff auf WebServer (Timer-Abbruch)"); else msg+=ok( "Lokaler Apache-Web-Server OK");
        }

        // Javascript-Pfad, prüfe Library-Pfad
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initJavascriptLibraries", serverPath,false);
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Javascript-Initialisierung (Timer-Abbruch)"); else msg+=ok( "Javascript-Initialisierung OK");


        String server = context.getRequestServerName();
        ret = TimerCall.exec(this,LettoTimer.getOnMaximaTimer(), "initImagesFromWeb", server);
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)"); else msg+=ok( "Initialisierung der Bildverwaltung OK");

        // Errors here are only printed, and startup continues.
        try {updateDatabase(); } catch (Exception e) { e.printStackTrace(); }


        // bind Schule Wechsel
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "changeSchule");
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei EventHandler Schulwechsel (Timer-Abbruch)"); else msg+=ok( "EventHandler Schulwechsel OK");

        configService = new ConfigService(getScriptPath());
        msg+=ok( "Config-Service OK");


        try {
            startLtiService();
            // The watchdog is only started when an LTI service was actually created.
            if (ltiService!=null) startWatchdog();
        } catch (Exception e) { msg+=err( "Fehler : LTI-Service konnte nicht gestartet werden!");}

        try {
            onlineTests =
                    em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests", BeurteilungsartGlobal.class).getResultList();
            msg+=ok( "Online-Tests geladen");

            version = Conf.getRevision();

            // Datenbank LOG Modus setzen
            Log.setDatabaseLogMode(em,utx);

            // Start Maxima um Speicherorganisation zu sichern
            ret = TimerCall.exec(this,LettoTimer.getOnMaximaTimer(), "initMaxima");
            if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Initialisierung von Maxima (Timer-Abbruch)"); else msg+=ok( "Maxima OK");

            msg+=ok( "Start Einheitenparser");
            // EinheitenParser soll sofort gestartet werden !
            CalcDoubleEinheit calcDoubleEinheit = new CalcDoubleEinheit(1.0, Einheit.parseEinheit("Vs/Am"));
            msg+=ok( "Einheitenparser geladen");

        } catch (Exception e) { try {utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {} }

		// bei dynamischen Konfigurationen für micro-services später in aktuelles Objekt der Klasse MicroserviceConfiguration auslesen!
		staticMicroServiceConfiguration = getMicroServiceConfiguration();


        // CPU Monitoring
        osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // Searches the implementation class of the platform bean for a public getSystemCpuLoad*
        // method. setAccessible is needed because that class itself may not be accessible. If
        // nothing matches, sytemCPU stays null.
        for (Method method : osBean.getClass().getDeclaredMethods()) {
            try {
                method.setAccessible(true);
                if (method.getName().startsWith("getSystemCpuLoad")
                        && Modifier.isPublic(method.getModifiers())) {
                    sytemCPU = method;
                    break;
                }
            } catch (Exception e) {
            }
        }
        msg+=ok( "CPU Monitoring gestartet");

        Timer timer = new Timer();


        try {
            // REST-Keys
            restKey = leTToProperties.propertyString("restKey");
            restKey = ENCRYPT.dec(restKey);
            msg+=ok( "REST-Keys geladen");
        } catch (Exception e) { restKey = "";msg+=err( "REST-Keys geladen");}

        try {
            // Daten an Lizenzserver
            automaticLicence = true;

            GlobalConfig autLiz= get("lizenzAutomatic", null);
            if (autLiz==null) {
                set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
            } else automaticLicence = autLiz.getText().equals("1");
            // No licence server contact at startup inside Docker. The daily task below is
            // scheduled either way.
            if(!isDocker()) {
                BaseLizenzCheck baseLizenzCheck= new BaseLizenzCheck(restKey.trim());
                try {
                    if (baseLizenzCheck.updateServerInfo(countSchueler(), countLehrer())){
                        msg+=ok( "Lizenzserver erreichbar!");
                        System.out.println("Lizenzserver ok!");
                    }else {
                        msg+=err( "Fehler beim Lizenzserver!");
                        System.out.println("Fehler beim Lizenzserver!");
                    }
                } catch (Exception e) {
                    msg+=err( "Lizenzserver ist nicht erreichbar!");
                    System.out.println("Lizenzserver nicht erreichbar!");
                }
            }
            // Guards against scheduling a second daily licence task on the same instance.
            if(timerLizenz == null) {
                timerLizenz = new Timer();
                timerLizenz.scheduleAtFixedRate(new TimerTask() {
                    // wird einmal am Tag alle Lizenzen abfragen und diese aktualisieren, wenn sich etwas geändert hat.
                    @Override
                    public void run() {
                        BaseLizenzCheck baseLizenzCheck=new BaseLizenzCheck(restKey.trim());
                        GlobalConfig autLiz= get("lizenzAutomatic", null);
                        // The flag is read again on every run, so a changed setting takes effect
                        // without a restart. A missing entry counts as off.
                        automaticLicence = autLiz == null ? false : autLiz.getText().equals("1");
                        if (automaticLicence) {
                            String m = aktualisiereSchullizenzen(baseLizenzCheck);
                            if (m != null && m.length() > 0)
                                System.out.println(m);
                            else System.out.println("Schullizenzen wurden aktualisiert.");
                        }
                    }
                }, 2 * 60 * 1000, 24 * 60 * 60 * 1000);
            }
        } catch (Exception e) { msg+=err( "Lizenzserver ist nicht erreichbar!");}

        initSchulTypen();

        // The system property LETTO_BASE overrides the default "letto/" when it is not empty.
        String base = System.getProperty("LETTO_BASE");
        if (!Cmd.isEmpty(base))
            lettoBase = base;

        // Schulanzahl lesen
        schulanzahl = em.createQuery("select s from Schule s",Schule.class).getResultList().size();

        msg+=ok( "Konfiguration ABGESCHLOSSEN");
    }

    public void reloadLettoProperties(){
        // Repeats the property step of init; both places must be kept in step.
        globalParams = conf.get(-1).values().stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getText()));
        try {
            leTToProperties = new LeTToProperties(globalParams);
            globalParams = leTToProperties.getPropertyMap();
            if (leTToProperties.containsKey("licenseGlobal")) {
                Boolean b = leTToProperties.propertyBoolean(key);
                if (b!=null) licenseGlobal = b;
            }
            // relookup für globale Configs
            for (String key : leTToProperties.properties.keySet()) {
                if (conf.get(-1).containsKey(key))
                    conf.get(-1).get(key).setText(leTToProperties.propertyString(key));
            }
        } catch (Exception e) {}
    }

    /** ermittelt die lokalen Javascript-Pfade über das aktuelle Protokoll
     */
    public String initLocalWebserver(String serverPath) {
        // Protokoll ermitteln
        Protokoll protokoll = localWebServerProtokoll();
        if (protokoll != null) {
            String javascriptWebPath = leTToProperties.propertyString("javascriptWebPath");
            // jsPathLocalTemp uses the field serverPath and jsPathLocal uses the parameter. init
            // passes the field, so both get the same host there. With no protocol found, both
            // paths keep their previous values.
            jsPathLocalTemp = protokoll.getProtokoll()+this.serverPath+javascriptWebPath;
            jsPathLocal = protokoll.getProtokoll()+serverPath+javascriptWebPath;
        }
        return "";
    }

    public void setAutomaticLicence (){
        set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
    }

    public Map<Integer,Long> countLehrer() {
        // Counts distinct teachers per school who teach a class of the current school year.
        // Schools without such teachers are missing from the map. Grouping by s.id means the merge
        // function never has to resolve a duplicate key.
        return em.createQuery("select new at.letto.data.dto.Pair(s.id, count(distinct u.id)) from User u join u.schule s join u.lehrerKlasses lk  join lk.klasse k join k.schuljahr sj where sj = :sj group by s.id", Pair.class)
                .setParameter("sj", Schuljahr.current(em))
                .getResultStream()
                .collect(Collectors.toMap(i->(Integer)i.a, i->(Long)i.b,  (i1,i2) -> i1));
    }

    public Map<Integer,Long> countSchueler() {
        // Counts users with useSchoolLicence set, per school, across all school years.
        return em.createQuery("select new at.letto.data.dto.Pair(s.id, count(distinct u.id)) from User u join u.schule s where u.useSchoolLicence = true group by s.id", Pair.class)
                .getResultStream()
                .collect(Collectors.toMap(i->(Integer)i.a, i->(Long)i.b,  (i1,i2) -> i1));
    }

    public int countSchueler(int idSchule) {
        long anz = 0;
        try {
             // A school with no row in the map gives null, the unboxing then throws, and the catch
             // turns that into 0.
             anz = countSchueler().get(idSchule);
            return (int)anz;
        } catch (Exception e) {
            return 0;
        }
    }

    public int countLehrer(int idSchule) {
        long anz=0;
        try {
            anz=countLehrer().get(idSchule);
            return (int)anz;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * lädt die Schullizenzen vom Lizenzserver und speichert geänderte Lizenzen bei den Schulen
     */
    public String aktualisiereSchullizenzen(BaseLizenzCheck baseLizenzCheck) {
        String msg = "";
        if (baseLizenzCheck != null) {
            try {
                List<SchuleLizenzDTO> schulelizenzen = baseLizenzCheck.getSchullizenzen();
                baseLizenzCheck.updateServerInfo(countSchueler(), countLehrer());
                boolean licenseUpdate = false;

                if (schulelizenzen != null) {
                    for (SchuleLizenzDTO schullizenz : schulelizenzen) {
                        // getSingleResult throws when no school or more than one matches. The
                        // outer catch then abandons the rest of the list and the method reports
                        // the server as unreachable, although licences saved before that stay
                        // saved.
                        Schule schule = em.createQuery("select s from Schule s where s.id = :id", Schule.class).setParameter("id", schullizenz.getIdschuleletto()).getSingleResult();
                        // Stays "" when the school has no "lizenz" row or the query fails, so the
                        // equals check below still works.
                        String oldLicense ="";
                        try {
                            oldLicense = em.createQuery("select x.text from GlobalConfig x where x.name like 'lizenz' and x.schule =:schule", String.class)
                                    .setParameter("schule", schule).getSingleResult();
                        } catch (Exception e){
                        }

                        String newLicense = schullizenz.getLizenz();
                        if(!oldLicense.equals(newLicense)) {
                            System.out.println("Schullizenz für Schule mit Schule-ID: "+ schullizenz.getIdschuleletto() +
                                    " aktualisiert mit key:" + newLicense);
                            LicenseKey newLic = new LicenseKey(newLicense);
                            LicenseKey oldLic = new LicenseKey(oldLicense);
                            // Student licences are reset only when the licence id changes and the
                            // new licence ends later than the old one.
                            if(oldLic.getIdLicense() != newLic.getIdLicense() && oldLic.getLicenceEnd().before(newLic.getLicenceEnd())){
                                System.out.println("Lizenzupdate hat ein Rücksetzen des Studenten-Lizenzen erfordert!");
                                resetStudentLicenses(schule.getId(),em,utx);
                            }
                            String data = schullizenz.getLizenz();
                            String key = "lizenz";

                            GlobalConfig toSave = get(key, schule);
                            if (toSave==null) {
                                toSave = new GlobalConfig();
                                toSave.setText(data);
                                toSave.setName(key);
                            } else if (data!=null) toSave.setText(data);
                            toSave.setHelp("Lizenz-Code");
                            toSave.setSchule(schule);

                            save(toSave);
                            licenseUpdate = true;
                        }
                    }
                } else {
                    msg += "Schullizenzen können nicht vom Lizenzserver geladen werden!";
                }
                // An empty string means success; the daily task prints its success line only in
                // that case.
                return msg;
            } catch (Exception e) {
            }
        }
        System.out.println("Lizenzserver nicht erreichbar!");
        return "Lizenzserver nicht erreichbar!";
    }

    public static void resetStudentLicenses(int idSchule, EntityManager em, UserTransaction utx) {
        try {
            utx.begin();
            // Runs in its own utx transaction. On failure it rolls back and only prints the error,
            // so the caller cannot tell that it failed.
            em.createNativeQuery("update user set USESCHOOLLICENCE = 0 where idSchule = "+idSchule).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {}
            e.printStackTrace();
        }
    }

    /**
     * Methode um den Watchdog zur Überwachung des lettoTestServers zu starten.
     * Die Parameter werden nur gespeichert, wenn der Testlink checkUrl eine Antwort liefert.
     *
     * @param timeSeconds Zwischenzeit in Sekunden
     * @param checkUrl link der zu überprüfenden letto-test-Instanz
     */
    public void startWatchdog(int timeSeconds, String checkUrl){
        // Without an LTI service nothing is stored and the watchdog is not started.
        if (ltiService == null) {
            Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
            return;
        }
        // Testlink prüfen
        if (!ltiService.testLettoWatchdog(checkUrl)) {
            Msg.err("Watchdog bekam vom angeforderten Testlink keine Antwort!","Watchdog-Parameter wurden nicht gespeichert und Watchdog konnte nicht gestartet werden.");
            return;
        }
        WatchdogConfig watchdogConfig = new WatchdogConfig(timeSeconds, checkUrl);
        setWatchdogInfo(JSON.objToJson(watchdogConfig));
        // starte den watchdog
        startWatchdog();
    }



}
