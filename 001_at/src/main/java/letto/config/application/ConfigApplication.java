/*
 * Holds the server-wide configuration as one application-scoped bean and runs the whole server
 * start-up in init(): SQL scripts, default settings, the settings cache, schools, properties,
 * Javascript and image paths, versioned database migrations, the LTI service, CPU monitoring and
 * licence timers, in that order. Settings live in the conf cache, keyed first by school id (-1 for
 * global entries) and then by name. get() looks in the school map first and falls back to the
 * global one, while set(), save(), insert() and delete() write through a UserTransaction and then
 * update the cache with put() or remove(). Global settings are also read through the static
 * leTToProperties, which only init() and reloadLettoProperties() rebuild from the cache, so a
 * value written with set() reaches the property getters only after such a rebuild. Many fields are
 * static and read elsewhere, and saveSchule() and deleteSchule() rerun init() to refresh all of
 * them.
 */
package letto.config.application;
import at.letto.ServerConfiguration;
import at.letto.beurteilung.BeurtConfigCache;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.Pair;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.ConfigTyp;
import at.letto.globalinterfaces.ImageService;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.SchuleLizenzDTO;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.lti.service.LTIservice;
import at.letto.math.CalcMaxima;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.service.MicroServiceConfiguration;
import at.letto.service.base.BaseImageService;
import at.letto.service.base.TempImageService;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.LicenseKey;
import at.letto.tools.LogService;
import at.letto.tools.ServerStatus;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.JS_Library_Status;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.ConfigService;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;
import daten.database.Abteilung;
import daten.database.Activity;
import daten.database.Answer;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.Cpu;
import daten.database.FragenGruppe;
import daten.database.GlobalConfig;
import daten.database.Gruppierung;
import daten.database.Image;
import daten.database.Info;
import daten.database.Question;
import daten.database.QuestionTextHistory;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.Conf;
import letto.Log;
import letto.ServerConfigurationLettoserver;
import letto.components.Msg;
import letto.imp.InitDB;
import letto.login.Login;
import letto.login.SessionManagement;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

import testEjb.EjbService;

/**
 * Diese Klasse ist eine Anwendungs bzw. Applikation Scope Managed Bean.
 *
 * Anwendungs-Scope bedeutet das das Bean nur einmal erstellt wird und dann innerhalb der Anwendung zur
 * Verfügung steht.
 */
/** Hier werden die zentralen Konfigurationen für ganze Server gespeichert
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable{

	private static final long serialVersionUID = 8158853096779322861L;

	/**
	 * Set in init() and reloadLettoProperties() only when the properties contain a licenseGlobal
	 * key and the lookup there is not null; otherwise it keeps its last value, which is false at
	 * start.
	 */
	public static boolean licenseGlobal = false;
	public static BeurtConfigCache<BeurteilungsconfigDTO> beurtConfigCache;
	/**
	 * services and repos are replaced at the start of every init() run, including the reruns
	 * triggered by saveSchule() and deleteSchule().
	 */
	public static ServicesGlobal services;
	public static ReposGlobal repos;

	/**
	 * Default web base. init() replaces it with the LETTO_BASE system property whenever that
	 * property is set and not empty.
	 */
	@Getter private String lettoBase = "letto/";

	/**
	 * Set by initImagesFromWeb() and left unchanged when its construction throws. init() calls
	 * initImagesFromWeb() before updateDatabase(), whose step below version 27 writes every stored
	 * image through this service.
	 */
	public static ImageService imageService;
	public static boolean relativeCheck = false;
	/**
	 * The plugin, photo and temporary plugin image services are all built with imageService in
	 * initImagesFromWeb(). Each is built in its own try block, so one failure leaves only that
	 * field unset.
	 */
	public static ImageService pluginImageService;
	public static ImageService fotoImageService;
	public static TempImageService pluginTempImageService;
	
	/**
	 * Created in init() from getScriptPath(). startWatchdog(), the update methods, executeLti()
	 * and restartDatabase() write into it, so it has to exist before init() calls startWatchdog().
	 */
	public static ConfigService configService;

	/**
	 * Read from the forceJavascriptPath property in init() and turned into "" when missing. A
	 * non-empty value skips the local web server probe, becomes jsPathLocal and marks every
	 * Javascript library as local without checking any URL.
	 */
	private String forcedJsPath;          // Pfad auf andere Library-Files, überschreibt jsPathLocal
	/**
	 * tempWebPath and tempFilePath are both set at the end of initImagesFromWeb(): the web path as
	 * server plus webPathImages plus "/plugins/temp", the file path as pathImages plus
	 * "/plugins/temp".
	 */
	public static String tempWebPath; // Pfad zu den tempor√§ren Web-Dateien
	public static String tempFilePath; // Pfad zu den temp Files fuer programm-interne generierte Files
	/**
	 * Built in init() as a name-to-text map of all global entries and extended with the first
	 * school's licence. It is then replaced by the property map of the LeTToProperties made from
	 * it.
	 */
	public static Map<String, String> globalParams;

	// RestKey, zum ueberpruefen ob REST oder Client
	public static String restKey = "";


	/**
	 * Null until init() builds it. Getters that wrap the lookup in try/catch return their default
	 * before that; the others need init() to have run.
	 */
	public static LeTToProperties leTToProperties=null;
	
	@Inject
	private SessionManagement sessionManagement;
	
	/*
	 * Hier werden die Properties als ConcurrentHashMap als Map gespeichert (Cached).
	 * Das hat den vorteil, dass die Property nicht immer in der Datenbank gesucht werden muss.
	 *
	 */
	/**
	 * Key -1 holds the global configs, other keys are school ids; the inner map is keyed by config
	 * name.
	 */
	// Konfiguration je Schul-Id, -1 steht für die globalen Einstellungen
	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>>();
	/**
	 * Number of all Schule rows, including those whose name starts with "#", which initSchulen()
	 * hides. It is set as the last step of init(), so it is 0 during init() and the single-school
	 * licence shortcut in get() stays off until then.
	 */
	private int schulanzahl;
	/** Versionsnummer des MicroService Programmes */
	@Getter @Setter
	private String version;
	@Getter @Setter
	private Log log;
	/*
	 * Damit die Entityklasse GlobalConfig in die Datenbank gespeichert werden kann muss
	 * ein EntityManager zur Verfuegung stehen.
	 */
	@PersistenceContext private EntityManager em;
	/**
	 * Container transaction for the writes in this class. Each write is wrapped in begin/commit,
	 * with a rollback on failure whose own exceptions are ignored.
	 */
	@Resource private UserTransaction utx;

	/** Schlüssel zum MicroSernvice */
	@Getter @Setter
	private String key = "";
	/** ausgewählten globale Konfiguration */
	@Getter @Setter
	private GlobalConfig selConf;
	/** Serienschlüssel des MicroServices */
	@Getter	@Setter
	private String insKey;
	/** Schulen  */
	@Getter	@Setter
	private List<Schule> schulen = new ArrayList<Schule>();
	/** ausgewählte Schule */
	@Getter	@Setter
	private Schule selSchule;
	/** ausgewählter Schuladministrator für Schuländerung */
	@Getter	@Setter
	private User adminSelSchule;
	/** Schultypen  */
	@Setter
	private List<SchulTyp> schultypen;

	private final static Class<?>[] parameters = new Class[]{URL.class};
	/** aktuelle CPU Histoty */
	@Getter	@Setter
	private Vector<Double> cpuTimeCurrent = new Vector<Double>();
	/** Onlinetest-Beurteilungsart  */
	@Getter	@Setter
	private List<BeurteilungsartGlobal> onlineTests;
    // CPU-Ermittlung
	@Getter	@Setter
	private OperatingSystemMXBean osBean;
	/**
	 * Static, so the TimerTask in init() and every saveCPU() call share the method found by the
	 * reflection search. It stays null when no getSystemCpuLoad method was found, and saveCPU()
	 * then returns null.
	 */
	@Getter	@Setter
	private static Method sytemCPU;
	@Getter	@Setter
	private static EntityManager entityManager;
	/**
	 * Counts saveCPU() calls since the last stored average and returns to 0 when it reaches 60.
	 */
	@Getter	@Setter
	private int count = 0;
	@Getter	@Setter
	private String applicationName = "";

	/**
	 * Base64 text of the selected school's image. changeSchule() loads it from the "image" entry,
	 * newSchule() clears it, uploadTempImage() replaces it and saveSchule() writes it back with
	 * setParam().
	 */
	@Getter	@Setter
	private String schulImage = "";
	/**
	 * In saveSchule() it decides whether a newly entered admin password is stored as the temporary
	 * password or as the password. changeSchule() and newSchule() reset it to false.
	 */
	@Getter	@Setter
	private boolean tempPasswort; // wird im login auf true gesetzt, wenn der Admin vom Letto das Passwort
	// zurueckgesetzt hat und der Benutzer daher ein neues Passwort eingeben muss
	private WatchdogConfig watchdogConfig;
	/**
	 * Takes the result of activateLettoWatchdog() in startWatchdog(); stopWatchdog() deactivates
	 * the watchdog only while it is true.
	 */
	@Getter	private boolean watchdogStarted;
	/**
	 * Mirrors the "lizenzAutomatic" entry, where "1" means on. init() creates that entry as on
	 * when it is missing, and the daily licence task reads it again before every run.
	 */
	@Getter	@Setter
	private boolean automaticLicence = false;
	/**
	 * First line of the revision.txt resource: "" when the resource is missing and null when it is
	 * empty.
	 */
	@Getter private String revNr;
	/**
	 * Host name of the request that was active during init(). downloadJsLibs() and
	 * downloadCodePrettifyLibs() refresh it from the current request.
	 */
	@Getter private String serverPath;
	/**
	 * Prefix made of the Protokoll text, a host and javascriptWebPath, to which library names are
	 * appended. jsPathLocalTemp takes the host from the serverPath field, jsPathLocal from the
	 * argument of initLocalWebserver(), and a forced Javascript path replaces jsPathLocal.
	 */
	@Getter	private String jsPathLocal;
	@Getter private String jsPathLocalTemp;

	@EJB
	private EjbService ejbService;

	/**
	 * Null until startLtiService() gets a ping answer. It is set back to null when the ping fails
	 * or throws, and by stopLtiService(). Several methods check it before calling the service.
	 */
	@Getter LTIservice ltiService = null;

	/**
	 * Filled at the end of init() from getMicroServiceConfiguration(). getPathPublicJs() and
	 * isPublicJs() read it, so they need init() to have finished.
	 */
	public static MicroServiceConfiguration staticMicroServiceConfiguration=null;
	/**
	 * Created lazily and only once from leTToProperties, so a later reloadLettoProperties() does
	 * not rebuild it.
	 */
	private MicroServiceConfiguration microServiceConfiguration=null;
	
	/**
	 * Makes updateSql() run dbChanges.sql at most once per bean instance, although init() may run
	 * several times.
	 */
	private boolean sqlUpdate=false;

	/**
	 * timerLizenz and timerCpu are created only when null, so reruns of init() do not start a
	 * second licence or CPU schedule.
	 */
	private Timer timerLizenz;
	private Timer timerCpu;
	/**
	 * HTML status of the last init() run or image set-up, built from the ok() and err() div
	 * blocks.
	 */
	@Getter String msg="";
	
	// Global counter
	public static int countTest=1;

	/**
	 * Counts failed CPU writes. On the third one saveCPU() tries restartDatabase() and resets the
	 * counter to 0; a successful write does not reset it.
	 */
	int countCpuErr=0;
	/**
	 * Time in milliseconds of the last script-based database restart. restartDatabase() refuses
	 * another one within two minutes of it.
	 */
	private long lastrestart=0;


    /**
     * Java Script Libraries
     **/
	@Getter private List<JavascriptLibrary> javascriptLibs=new Vector<JavascriptLibrary>();
	/**
	 * javascriptLibs is rebuilt on each initJavascriptLibraries() call; cssLibs only gets entries
	 * in its Docker branch.
	 */
	@Getter private List<JavascriptLibrary> cssLibs=new Vector<JavascriptLibrary>();	

	/**
	 * True when the fixed file /opt/letto/public/werbung.html exists, whatever the school setting
	 * is.
	 */
	public boolean isWerbungSchule() {
		return new File("/opt/letto/public/werbung.html").exists();
	}


	public String getPathWerbung() {
		String path=null;
		try {
			String name = leTToProperties.propertyString("servername");
			if (!name.endsWith("/")) name+="/";
			path=name+"public/"+leTToProperties.propertyString("school")+"/";
		} catch (Exception e1) {
		}
		
		if (path == null) {
			return "";
		}

		if (isWerbungSchule() && path!=null) {
			return path+"werbung.html";
		}
		else {
			return "";
		}
	}

	public boolean isLicenseGlobal() {
		return licenseGlobal;
	}

	

	public ConfigService getConfigService() {
		return configService;
	}


	public String loadLeTToProperty(String key) {
		return leTToProperties.propertyString(key);
	}

	//~ GETTER - SETTER
	//~ ----------------------------------------------------------------------------------------------------------------------------------

	public SessionManagement getSessionManagement() {
		return sessionManagement;
	}
	

	/***
	 * ermittle das JS Pfad auf dem Server
	 */
	public String getPathPublicJs() {
		// Takes the folder from the plugin manager of the static configuration, which exists only
		// after init() finished.
		String folderName = staticMicroServiceConfiguration.getPluginManagerService().getPublicJs();
		return folderName;
	}

	public boolean isPublicJs(){
		return staticMicroServiceConfiguration.getPluginManagerService().isPublicJs();
	}
	
	/**
	 * Loads all school types once. An empty result is not kept as loaded, so an empty table is
	 * queried again on each call.
	 */
	public List<SchulTyp> getSchultypen() {
		if (schultypen==null || schultypen.size() == 0) schultypen = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		return schultypen;
	}
	
	public void removeSession(String id) {
		sessionManagement.removeSession(id);		
	}

	public MicroServiceConfiguration getMicroServiceConfiguration(){
		if (microServiceConfiguration==null){
			microServiceConfiguration = new MicroServiceConfiguration(leTToProperties);
		}
		return microServiceConfiguration;
	}
	
	
	/**
	 * One-line property reads; each needs init() to have set leTToProperties.
	 */
	public String loadString(String key) { return leTToProperties.propertyString(key); }
	public Integer loadInt(String key) { return leTToProperties.propertyInteger(key); }
	public Boolean loadBoolean(String key) { return leTToProperties.propertyBoolean(key); }
	/**
	 * Returns the first assessment type in the onlineTests list loaded by init() that allows 0
	 * attempts. Without one it falls back to the first entry, and to null when the list is empty.
	 */
	public BeurteilungsartGlobal getUebungsMode() { 
		for (BeurteilungsartGlobal mode:onlineTests) {
			if (mode.getErlaubteVersuche()==0) return mode;
		}
		return onlineTests.size()>0 ? onlineTests.get(0) : null;
	}


	/***
	 * Fuehre alle Datenbank Anpassungen gegen die Datenbank durch ....
	 */
	public void updateSql() {
		// The flag is set before the script runs, so even a failing run is not repeated.
		if (sqlUpdate) {
			return;
		}
		sqlUpdate=true;
		updateSql("sql/dbChanges.sql");
	}

	/**
	 * Runs each non-empty line of a classpath resource as one native SQL statement in its own
	 * transaction. A failing statement is rolled back and skipped silently, so the remaining lines
	 * still run. A statement spread over several lines is sent as separate pieces.
	 */
	public void updateSql(String filename) {
		ClassLoader classLoader = getClass().getClassLoader();
		java.net.URL resource = classLoader.getResource(filename);

		if (resource == null) {
			throw new IllegalArgumentException("file is not found!");
		}

		// The File is built from the URL path, so the resource has to exist as a plain file.
		// Otherwise Scanner throws FileNotFoundException, which is only printed, and no line runs.
		java.io.File f = new java.io.File(resource.getFile());

		try {
			@SuppressWarnings("resource")
			Scanner fr = new Scanner(f);
			while (fr.hasNextLine())
			{
				String sql = fr.nextLine();
				if (!sql.isEmpty()) {
					try {

						utx.begin();
						em.createNativeQuery(sql).executeUpdate();
						utx.commit();
						System.out.println("DONE - " + sql);
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	public void setRevision() {
		String s="";
		try {
		    InputStream res = getResourceAsStream("revision.txt");
		    // Without the resource revNr becomes "". An empty resource makes readLine() return
		    // null, and that null becomes revNr.
		    if(res != null) {
		        BufferedReader br = new BufferedReader(new InputStreamReader(res));
		        s=br.readLine();
		        br.close();
		    }
		}catch(IOException e) {
		}
		revNr=s;
	}
	
	/**
	 * The leading "/" makes the name absolute on the classpath instead of relative to this class's
	 * package.
	 */
	public static InputStream getResourceAsStream(String Resource) {
	    return letto.config.application.ConfigApplication.class.getResourceAsStream("/" +Resource);
	}
	

    /**
     * err() and ok() wrap a status line in a div with class err or ok. init(), initImagesFromWeb()
     * and the LTI start append these blocks to msg.
     */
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
            // Removes the whole preparetest directory on every init() run; a failure is only
            // printed.
            FileUtils.deleteDirectory(new File("/opt/letto/preparetest/"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // weitereinitialisierungen auf die Microservice-Conf:
        repos = new ReposGlobal(em,utx);
        services = new ServicesGlobal(em,utx);
		// correctCategoryOrder() and setRevision() need only the EntityManager and the classpath,
		// so they run before any configuration is loaded.
		correctCategoryOrder();
        setRevision();
        // A new cache on every init() run, so cached assessment configurations are dropped. The
        // value 500 is passed to its constructor.
        beurtConfigCache = new BeurtConfigCache<>(500);

        // Static copy of the injected EntityManager, exposed through the static getter.
        entityManager = em;
        System.out.println("Start Init Application LETTO");

        // Installs a fresh ServerConfigurationLettoserver as the static service. restartDatabase()
        // asks that service whether the host runs Linux.
        ServerConfiguration.service = new ServerConfigurationLettoserver(); // Leere aber initialisierte Version eines ServerConfigurationService
        try {
            // Outside a JSF request getCurrentInstance() returns null and the exception is
            // swallowed, leaving applicationName as "". Otherwise the context path without its
            // leading slash becomes the name ("/letto" gives "letto"); saveCPU() stores that name
            // and watchDog() appends it to the file name.
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            applicationName = ec.getRequestContextPath().replaceAll("^/", "");
        } catch (Exception e) {
        }

        // Status text starts empty on each run, so it shows only this run's steps.
        msg = "";

        // SQL-Scripte updaten
        TimerCall.CallResult ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "updateSql");
        // TimerCall runs the named public method under the interrupt timer. Any result other than
        // OK is reported as a timer abort, and init() goes on with the next step either way.
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler beim Ausführen der SQL-Update-Scripts (Timer-Abbruch)"); else msg+=ok( "SQL-Update-Scripts OK");

        // Setup initialisieren
        initSetup();

        // Konfiguration laden
        conf = GlobalConfig.load(em);
        // initSetup() has just deleted global entries with empty text and merged duplicates by
        // name, which keeps Collectors.toMap from meeting a null value or a repeated key here. The
        // global map exists because initSetup() writes global defaults.
        globalParams = conf.get(-1).values().stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getText()));

        // Schulen laden und initialisiere
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initSchulen");
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Schul-Initialisierung (Timer-Abbruch)"); else msg+=ok( "Schul-Initialisierung OK");

        // Only the first school's licence is copied into globalParams as "lizenz"; a school without
        // a "lizenz" entry has no licence yet.
        if (schulen.size()>0) {
            // Konfiguration um erste Schul-Config erweiteren
            int idSchule = schulen.get(0).getId();
            // The licence has to be in globalParams before LeTToProperties is built from it below,
            // because get("lizenz") reads it from the properties when the server has a single
            // school.
            if (conf.get(idSchule)!=null && conf.get(idSchule).get("lizenz")!=null) {
                String lizenz = conf.get(idSchule).get("lizenz").getText();
                globalParams.put("lizenz", lizenz);
            }
        }

        // tmp files löschen
        LogService.clearTmpFile();

        try {
            // The properties are built from the cached global texts, and globalParams then
            // switches to their map. Every cached global entry with a matching name takes the
            // property's value, so the cache shows what the properties return. Exceptions in this
            // block are swallowed.
            leTToProperties = new LeTToProperties(globalParams);
            globalParams = leTToProperties.getPropertyMap();
            if (leTToProperties.containsKey("licenseGlobal")) {
                Boolean b = leTToProperties.propertyBoolean(key);
                if (b!=null) licenseGlobal = b;
            }
            // relookup für globale Configs
            for (String key : leTToProperties.properties.keySet()) {
                // Only names that already exist among the cached global entries are updated;
                // property names without a database entry are not added to the cache.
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
        // The JSF request has to be a servlet request here. Its host name becomes serverPath for
        // the Javascript set-up below.
        serverPath = ((HttpServletRequest) context.getRequest()).getServerName();

        // Direkte JSPath Angabe
        forcedJsPath = leTToProperties.propertyString("forceJavascriptPath");
        // Empty string instead of null, so the isEmpty() checks below and in
        // initJavascriptLibraries() work.
        if (forcedJsPath==null) forcedJsPath="";

        // With a forced path no local web server probe is made, and jsPathLocal is taken from the
        // forced path later.
        if (forcedJsPath.isEmpty()) {
            // Javascript-Pfad, prüfe Apache Webserver
            ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initLocalWebserver", serverPath);
            if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler beim Zugriff auf WebServer (Timer-Abbruch)"); else msg+=ok( "Lokaler Apache-Web-Server OK");
        }

        // Javascript-Pfad, prüfe Library-Pfad
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "initJavascriptLibraries", serverPath,false);
        // initWebserver is false because the probe above has either run already or been skipped
        // for a forced path.
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Javascript-Initialisierung (Timer-Abbruch)"); else msg+=ok( "Javascript-Initialisierung OK");


        String server = context.getRequestServerName();
        // Uses the request server name rather than serverPath, and the Maxima timer instead of the
        // interrupt timer. It has to come before updateDatabase(), because one migration writes
        // images through imageService.
        ret = TimerCall.exec(this,LettoTimer.getOnMaximaTimer(), "initImagesFromWeb", server);
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)"); else msg+=ok( "Initialisierung der Bildverwaltung OK");

        // Runs the versioned migrations; an exception is printed and start-up continues.
        try {updateDatabase(); } catch (Exception e) { e.printStackTrace(); }


        // bind Schule Wechsel
        ret = TimerCall.exec(this,LettoTimer.getInterruptTimer(), "changeSchule");
        // Loads the admin and the image of the school that initSchulen() selected.
        if (ret.status!=TimerCall.RESULT.OK) msg+=err( "Fehler bei EventHandler Schulwechsel (Timer-Abbruch)"); else msg+=ok( "EventHandler Schulwechsel OK");

        // configService has to exist before the LTI start below, since startWatchdog() writes the
        // watchdog time and URL into it.
        configService = new ConfigService(getScriptPath());
        msg+=ok( "Config-Service OK");


        try {
            // The watchdog starts only when the LTI service answered its ping.
            startLtiService();
            if (ltiService!=null) startWatchdog();
        } catch (Exception e) { msg+=err( "Fehler : LTI-Service konnte nicht gestartet werden!");}

        try {
            // onlineTests feeds getUebungsMode() and getNonTest(). If this query throws, the rest
            // of this block is skipped and only a rollback is tried.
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
        // Searches the public methods of the platform bean's implementation class, inherited ones
        // included, for a getSystemCpuLoad* method. setAccessible is needed because that class itself
        // may not be accessible. If nothing matches, sytemCPU stays null.
        for (Method method : osBean.getClass().getMethods()) {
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

        // A TimerTask calls saveCPU() every second after a one-second delay. Since saveCPU()
        // stores an average on every 60th call, a Cpu row is written about once a minute.
        if (timerCpu == null) {
        timerCpu = new Timer();
        timerCpu.scheduleAtFixedRate(new TimerTask() {
            // jede Sekunde: saveCPU speichert jede Minute den Mittelwert der letzten 60 Werte
            @Override
            public void run() {
                saveCPU();
            }
        }, 1000, 1000);
        }


        try {
            // REST-Keys
            restKey = leTToProperties.propertyString("restKey");
            // The stored restKey is decrypted. Any failure leaves restKey as "" and adds an error
            // line.
            restKey = ENCRYPT.dec(restKey);
            msg+=ok( "REST-Keys geladen");
        } catch (Exception e) { restKey = "";msg+=err( "REST-Keys geladen");}

        try {
            // Daten an Lizenzserver
            automaticLicence = true;

            // A missing "lizenzAutomatic" entry is created as a global-only Boolean stored as "1",
            // which keeps automaticLicence true. An existing entry sets the flag by whether its
            // text is "1".
            GlobalConfig autLiz= get("lizenzAutomatic", null);
            if (autLiz==null) {
                set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
            } else automaticLicence = autLiz.getText().equals("1");
            // In Docker no licence server call is made at start-up. The daily task below is
            // scheduled in every case.
            if(!isDocker()) {
                BaseLizenzCheck baseLizenzCheck= new BaseLizenzCheck(restKey.trim());
                try {
                    // Sends the per-school licence-user and teacher counts. A false result and an
                    // exception are reported with different texts.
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
            // First run two minutes after start-up, then every 24 hours, on the timer's own
            // thread.
            if(timerLizenz == null) {
                timerLizenz = new Timer();
                timerLizenz.scheduleAtFixedRate(new TimerTask() {
                    // wird einmal am Tag alle Lizenzen abfragen und diese aktualisieren, wenn sich etwas geändert hat.
                    @Override
                    public void run() {
                        // The flag is read again on each run, so switching lizenzAutomatic takes
                        // effect without a restart; a missing entry counts as off.
                        BaseLizenzCheck baseLizenzCheck=new BaseLizenzCheck(restKey.trim());
                        GlobalConfig autLiz= get("lizenzAutomatic", null);
                        automaticLicence = autLiz == null ? false : autLiz.getText().equals("1");
                        if (automaticLicence) {
                            // aktualisiereSchullizenzen() returns "" when it got the licences, and
                            // a message otherwise.
                            String m = aktualisiereSchullizenzen(baseLizenzCheck);
                            if (m != null && m.length() > 0)
                                System.out.println(m);
                            else System.out.println("Schullizenzen wurden aktualisiert.");
                        }
                    }
                }, 2 * 60 * 1000, 24 * 60 * 60 * 1000);
            }
        } catch (Exception e) { msg+=err( "Lizenzserver ist nicht erreichbar!");}

        // Refreshes schultypen, which getSchultypen() returns without a new query while it is not
        // empty.
        initSchulTypen();

        // LETTO_BASE overrides the default base only when it is set and not empty.
        String base = System.getProperty("LETTO_BASE");
        if (!Cmd.isEmpty(base))
            lettoBase = base;

        // Schulanzahl lesen
        schulanzahl = em.createQuery("select s from Schule s",Schule.class).getResultList().size();

        msg+=ok( "Konfiguration ABGESCHLOSSEN");
    }

    /**
     * Rebuilds globalParams and leTToProperties from the cached global entries, as init() does,
     * but without the first school's licence. defineLtiKeys() calls it so the values it just
     * stored with set() become visible to the property getters.
     */
    public void reloadLettoProperties(){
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
        // Without a reachable protocol both paths keep their previous values. The method always
        // returns "".
        if (protokoll != null) {
            String javascriptWebPath = leTToProperties.propertyString("javascriptWebPath");
            // For the same host both prefixes are equal; they differ only when the argument
            // differs from the serverPath field.
            jsPathLocalTemp = protokoll.getProtokoll()+this.serverPath+javascriptWebPath;
            jsPathLocal = protokoll.getProtokoll()+serverPath+javascriptWebPath;
        }
        return "";
    }

    /**
     * Stores the current automaticLicence as the global-only "lizenzAutomatic" entry: "1" for
     * true, "0" for false.
     */
    public void setAutomaticLicence (){
        set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
    }

    /**
     * Counts, per school id, the distinct users who are linked through lehrerKlasses to a class of
     * the current school year. Each result Pair carries the school id in a and the count in b, and
     * the merge function keeps the first value if an id repeats. Schools with no such user are
     * absent from the map.
     */
    public Map<Integer,Long> countLehrer() {
        return em.createQuery("select new at.letto.data.dto.Pair(s.id, count(distinct u.id)) from User u join u.schule s join u.lehrerKlasses lk  join lk.klasse k join k.schuljahr sj where sj = :sj group by s.id", Pair.class)
                .setParameter("sj", Schuljahr.current(em))
                .getResultStream()
                .collect(Collectors.toMap(i->(Integer)i.a, i->(Long)i.b,  (i1,i2) -> i1));
    }

    /**
     * Counts, per school id, the distinct users with useSchoolLicence set, without any filter on
     * role or school year.
     */
    public Map<Integer,Long> countSchueler() {
        return em.createQuery("select new at.letto.data.dto.Pair(s.id, count(distinct u.id)) from User u join u.schule s where u.useSchoolLicence = true group by s.id", Pair.class)
                .getResultStream()
                .collect(Collectors.toMap(i->(Integer)i.a, i->(Long)i.b,  (i1,i2) -> i1));
    }

    /**
     * For a school absent from the map, get() returns null, unboxing throws and the method returns
     * 0. The full map is queried on every call.
     */
    public int countSchueler(int idSchule) {
        long anz = 0;
        try {
             anz = countSchueler().get(idSchule);
            return (int)anz;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same for teachers: a school without entries gives 0.
     */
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
        // Fetches the licence list and reports the current counts. For each school whose stored
        // "lizenz" text differs from the received key, it replaces that entry. A school id unknown
        // to the database makes getSingleResult() throw; like any other exception, this ends the
        // loop and yields the "not reachable" message.
        String msg = "";
        if (baseLizenzCheck != null) {
            try {
                List<SchuleLizenzDTO> schulelizenzen = baseLizenzCheck.getSchullizenzen();
                baseLizenzCheck.updateServerInfo(countSchueler(), countLehrer());
                boolean licenseUpdate = false;

                if (schulelizenzen != null) {
                    for (SchuleLizenzDTO schullizenz : schulelizenzen) {
                        Schule schule = em.createQuery("select s from Schule s where s.id = :id", Schule.class).setParameter("id", schullizenz.getIdschuleletto()).getSingleResult();
                        String oldLicense ="";
                        try {
                            // Without a stored entry oldLicense stays "", so any received key
                            // counts as changed.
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
                            // new key ends later than the old one. The reset runs in its own
                            // transaction before the entry is saved.
                            if(oldLic.getIdLicense() != newLic.getIdLicense() && oldLic.getLicenceEnd().before(newLic.getLicenceEnd())){
                                System.out.println("Lizenzupdate hat ein Rücksetzen des Studenten-Lizenzen erfordert!");
                                resetStudentLicenses(schule.getId(),em,utx);
                            }
                            String data = schullizenz.getLizenz();
                            String key = "lizenz";

                            // An existing entry from get() is updated in place; otherwise a new
                            // one is built. Either way it is tied to the school before save()
                            // merges it and puts it into the cache.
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
                    // With no list from the server only this message is returned and nothing is
                    // changed.
                    msg += "Schullizenzen können nicht vom Lizenzserver geladen werden!";
                }
                return msg;
            } catch (Exception e) {
            }
        }
        // Reached when no checker is given or any exception occurred above.
        System.out.println("Lizenzserver nicht erreichbar!");
        return "Lizenzserver nicht erreichbar!";
    }

    /**
     * Turns off useSchoolLicence for every user of the school in one native update. The method is
     * static and takes its EntityManager and transaction as arguments.
     */
    public static void resetStudentLicenses(int idSchule, EntityManager em, UserTransaction utx) {
        try {
            utx.begin();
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
        // Checks the service and the URL before storing anything, so a failed check leaves the
        // stored watchdog settings unchanged.
        if (ltiService == null) {
            Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
            return;
        }
        // Testlink prüfen
        if (!ltiService.testLettoWatchdog(checkUrl)) {
            Msg.err("Watchdog bekam vom angeforderten Testlink keine Antwort!","Watchdog-Parameter wurden nicht gespeichert und Watchdog konnte nicht gestartet werden.");
            return;
        }
        // Stored as JSON in the global-only "lti_watchdog_info" entry. startWatchdog() reads it
        // back through the properties.
        WatchdogConfig watchdogConfig = new WatchdogConfig(timeSeconds, checkUrl);
        setWatchdogInfo(JSON.objToJson(watchdogConfig));
        // starte den watchdog
        startWatchdog();
    }




    /**
     * Reads the stored JSON settings; a missing or unreadable value leaves watchdogConfig null and
     * nothing is activated. Otherwise the time and URL go into configService first, then the URL
     * is tested and the LTI service is asked to activate the watchdog.
     */
    public void startWatchdog() {
        if (ltiService==null) {
            Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
            return;
        }
        //watchdog info abrufen
        watchdogConfig=null;
        try {
            watchdogConfig=JSON.jsonToObj(getWatchdogInfo(),WatchdogConfig.class);
        } catch (Exception e) {}
        if (watchdogConfig!=null) {
            getConfigService().setWatchdogTime(watchdogConfig.getTimeSeconds());
            getConfigService().setWatchdogURL(watchdogConfig.getCheckurl());
            if (!ltiService.testLettoWatchdog(watchdogConfig.getCheckurl())) {
                Msg.err("Watchdog URL ist nicht erreichbar!!","Watchdog konnte nicht gesetzt werden!");
                return;
            }
            watchdogStarted=ltiService.activateLettoWatchdog(watchdogConfig.getTimeSeconds(),watchdogConfig.getCheckurl());
        }
        if (watchdogStarted) msg += ok("Watchdog gestartet");
    }
    public void stopWatchdog() {
        if (watchdogStarted && ltiService!=null) ltiService.deactivateLettoWatchdog();
    }

    /**
     * True only for the exact text "true"; a missing property or "TRUE" gives false.
     */
    public boolean isDocker() {
        return leTToProperties.propertyString("docker")!=null && leTToProperties.propertyString("docker").equals("true");
    }

    public boolean isEditFrontend() {
        return leTToProperties.propertyString("useEdit")!=null && leTToProperties.propertyString("useEdit").equals("true");
    }

    /**
     * Builds the Javascript library list. In Docker a fixed list of URLs under the server is used
     * and nothing is checked. Otherwise plugin libraries come first, and MathJax and code-prettify
     * fallbacks are added when no library of that name exists. Each library reachable under
     * jsPathLocalTemp, or every library when a path is forced, is then marked LOCAL.
     */
    public void initJavascriptLibraries(String serverpath, Boolean initWebserver) {
        // Wenn leTTo auf dem eigenen Web-Server installiert wurde, dann sollen die Javascript-Libraries ebenfalls auf dem eigenen Server
        // lokal installiert werden. Die verwendeten Pfade stehen in den Properties
        //      javascriptFilesystemPath
        //      javascriptWebPath
        javascriptLibs = new Vector<>();
        // wenn docker, dann werden alle Javascript-Libs über URLs auf dem Server geladen,
        // beim eigenen Server werden die Libs bei Überprüfung des Servers lokal heruntergeladen
        String server="https://" + serverpath;
        String server_name=leTToProperties.propertyString("server_name");
        if (!Cmd.isEmpty(server_name)) server = "https://" + server_name;
        // Returns before the local path handling, so jsPathLocal and Download.state are not
        // touched in Docker.
        if (isDocker()) {
            // URLs ungeändert verwenden
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/react-with-addons.js"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/react-dom.js"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/js/literallycanvas.min.js"));
            cssLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/css/literallycanvas.css"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/mathjax/MathJax.js?config=TeX-MML-AM_CHTML"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/google-code-prettify/1.0.5/bin/run_prettify.min.js"));
            return;
        }
        // sonst lokale Installation
        javascriptLibs.addAll(getJavascriptLibsPlugins());
        // The probe runs here only when requested and no path is forced; init() passes false
        // because it has already probed.
        if (initWebserver && forcedJsPath.isEmpty()) initLocalWebserver(serverpath);
        if (!forcedJsPath.isEmpty()) {
            // Override Webpath fuer die JSlibraries
            jsPathLocal=forcedJsPath;
        }
        String mathjaxPath=leTToProperties.propertyString("mathjaxPath");
        if (Cmd.isEmpty(mathjaxPath))
        {
            if (!javascriptLibs.stream().anyMatch(l -> l.getName().equals("mathjax/MathJax.js?config=TeX-MML-AM_CHTML"))) {
                javascriptLibs.add(new JavascriptLibrary("https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/",
                        "mathjax/MathJax.js?config=TeX-MML-AM_CHTML", "MathJax.js?config=TeX-MML-AM_CHTML"));
            }
        }
        else {
            javascriptLibs.add(new JavascriptLibrary("https://"+mathjaxPath,"MathJax.js?config=TeX-MML-AM_CHTML"));
        }
        // A download-server copy of code-prettify is added when no library has that name.
        if (!javascriptLibs.stream().anyMatch(l -> l.getName().equals("google-code-prettify/run_prettify.js"))) {
            javascriptLibs.add(new JavascriptLibrary("https://downloads.example/download/public/javascript/",
                    "google-code-prettify/run_prettify.js"));
        }

        // Pfade entsprechend anpassen
        javascriptLibs.forEach(lib -> {
            // The check uses jsPathLocalTemp plus the library name. Libraries not found keep the
            // status they were built with, and lookup exceptions are ignored.
            try {
                if (!forcedJsPath.isEmpty()||Download.checkUrl(jsPathLocalTemp + lib.getName(), Protokoll.HTTPS)!=null) {
                    lib.setLocal(JS_Library_Status.LOCAL);
                }
            } catch (Exception e) {}
        });
        getPluginCss().forEach(lib -> {
            try {
                if (Download.checkUrl(jsPathLocalTemp + lib.getName(), Protokoll.HTTPS)!=null) {
                    lib.setLocal(JS_Library_Status.LOCAL);
                } else Download.state +=lib.getName();
            } catch (Exception e) {}
        });

        // Code-Prettify nachladen, wenn es lokal nicht verfügbar ist
        if (Download.checkUrl(jsPathLocalTemp + "google-code-prettify/run_prettify.js"
                , Protokoll.HTTPS) == null)
            downloadCodePrettifyLibs();

        try {
            String jsPath = leTToProperties.propertyString("javascriptWebPath");
            String path = "https://"+serverpath + jsPath;

            // The install hint is appended only when some library name was recorded in
            // Download.state.
            if (!Download.state.isEmpty()) Download.state+=" nicht lokal verfügbar.<br/>Sie können hier die Biblitheken lokal installieren!";
        } catch (Exception e) {e.printStackTrace();}

    }

    private String loadWebPath(String server) {
        String jsPath = leTToProperties.propertyString("javascriptWebPath");
        String webpath = "https://"+server + jsPath;
        webpath = webpath + (webpath.endsWith("/") ? "" : "/");
        return webpath;
    }

    /**
     * Returns the Protokoll under which the server, or else localhost, serves test.txt from
     * javascriptWebPath, or null. A missing filesystem directory is created if possible, but that
     * call still returns null, so the directory counts only from the next call on. get() has to
     * find javascriptFilesystemPath, which initSetup() defines.
     */
    private Protokoll localWebServerProtokoll () {
        String filepath = get("javascriptFilesystemPath", null).getText();
        filepath = filepath+(filepath.endsWith("/") ? "":"/");
        File f = new File(filepath);
        if (!f.isDirectory()) {
            // versuche directory zu erstellen
            if (!f.mkdirs()) Download.state="Der Pfad '"+filepath+"' ist nicht verfügbar! <br/>" +
                    "Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
            return null;
        }
        try {
            // check auf den WEB-Server auf dem leTTo läuft
            String webpath = loadWebPath(serverPath+"");
            // The configured host is tried first, then localhost.
            Protokoll prot = Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS);
            if (prot!=null) return prot;
            // 2) test auf localhost
            webpath = loadWebPath("localhost");
            return Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a HEAD request and accepts only status 200; any exception gives false.
     */
    public static boolean isValid(String url) {
        try {
            // ohne curl
            URL ur = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) ur
                    .openConnection();
            huc.setRequestMethod("HEAD");

            int responseCode = huc.getResponseCode();

            if (responseCode == 200) return true;

        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the Javascript directory with a trailing slash when an empty test.txt written there
     * is also reachable over HTTPS under the request host. Otherwise it records the reason in
     * Download.state and returns null. It needs a current JSF request.
     */
    private String prepareDownload() {
        String filepath = get("javascriptFilesystemPath",null).getText();
        filepath = filepath+(filepath.endsWith("/") ? "":"/");
        String jsPath = leTToProperties.propertyString("javascriptWebPath");
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String webpath = "https://"+request.getServerName() + jsPath;
        webpath=webpath+(webpath.endsWith("/") ? "":"/");

        File f = new File(filepath);
        if (!f.isDirectory()) {
            // versuche directory zu erstellen
            if (!f.mkdirs()) Download.state="Der Pfad '"+filepath+"' ist nicht verfügbar! <br/>" +
                    "Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
            return null;
        }
        try { // einfaches test.txt auf filepath schreiben
            // Creating the FileWriter creates or empties test.txt, and closing it at once leaves
            // an empty file.
            new FileWriter(filepath+"test.txt").close();
            // test.txt auch über Webserver verfügbar
            if (Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS)!=null) {
                return filepath;
            } else {
                Download.state="Testdaten wurden erfolgreich auf '"+filepath+"test.txt' geschrieben <br/>" +
                        "Die Testdatei konnten aber nicht nicht korrekt gelesen werden von: <b>"+webpath+"test.txt </b>";
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Download.state="Der Pfad '"+webpath+"' ist nicht korrekt verfügbar! <br/>" +
                    "Die Testdatei konnte nicht korrekt geschrieben werden: "+filepath+"test.txt";
            return null;
        }
    }

    /**
     * Does nothing when the directory test fails or the download reports false. After a download,
     * the host is read from the current request and the library list is rebuilt without a new
     * probe.
     */
    public void downloadJsLibs() {
        String filepath= prepareDownload();
        if (filepath==null) return;

        if (!Download.downloadJsLibs(filepath)) {
            return;
        }
        serverPath = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getServerName();
        initJavascriptLibraries(serverPath, false);
    }

    /**
     * Same sequence as downloadJsLibs(), but only for code-prettify. initJavascriptLibraries()
     * calls it when the local copy is missing, which needs a JSF request.
     */
    public void downloadCodePrettifyLibs() {
        String filepath= prepareDownload();
        if (filepath==null) return;

        if (!Download.downloadJsLibCodePrettify(filepath)) return;
        serverPath = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getServerName();
        initJavascriptLibraries(serverPath, false);
    }

    /**
     * Status text shared through the static Download.state, so every session sees the same value.
     */
    public String getStatus() {
        return Download.state;
    }
    public void setStatus(String msg) {
        Download.state = msg;
    }

    public String getJavascriptFilePath() {
        return get("javascriptFilesystemPath",null).getText();
    }
    public void setJavascriptFilePath(String path) {
    }

    public String getJavascriptWebPath() {
        return leTToProperties.propertyString("javascriptWebPath");
    }
    public void setJavascriptWebPath(String path) {
    }

    /**
     * Bildverwaltung.
     * Initialisierung über einen Timer ausführen, damit ein Hängenbleiben abgebrochen wird
     */
    public void initImageService() {
        // Resets msg and runs initImagesFromWeb() under the Maxima timer for the current request
        // host, as init() does.
        msg = "";
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        String server = context.getRequestServerName();
        TimerCall.CallResult ret = TimerCall.exec(this,LettoTimer.getOnMaximaTimer(), "initImagesFromWeb",new Object[]{server});
        if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
        else msg += ok("Initialisierung der Bildverwaltung OK");
    }

    /**
     * Derives file and web paths from the image properties and builds the four image services.
     * With pathImages "/opt/letto/images" and school "abc", the paths are ".../images/" for files,
     * ".../images/plugins/" for plugins, ".../plugins/tmp/" for temporary plugin files and
     * ".../images/photos/abc" for photos, each used unless its own property is set. Web paths get
     * the server name put in front without a protocol.
     */
    public String initImagesFromWeb(String server) {
        String imgPath = leTToProperties.propertyString("pathImages");
        if (!imgPath.endsWith("/")) imgPath=imgPath+"/";

        String webPath = leTToProperties.propertyString("webPathImages");

        String school = getMicroServiceConfiguration().getSchule();
        // A non-empty school name gets a leading slash so it can be appended to the photo paths;
        // an empty one adds nothing.
        if (school.length()>0) school = "/"+school;
        String imgPathPlugins = leTToProperties.propertyString("pathImagesPlugins");
        if (imgPathPlugins == null) imgPathPlugins = imgPath + "plugins/";
        String tempImgPathPlugins = imgPathPlugins + "tmp/";
        String imgPathPhotos = leTToProperties.propertyString("pathImagesPhotos");
        if (imgPathPhotos == null) imgPathPhotos = imgPath + "photos"+school;
        String webPathPlugins = leTToProperties.propertyString("webPathImagesPlugins");
        if (webPathPlugins == null) webPathPlugins = webPath + "plugins/";
        String tempWebPathPlugins = webPathPlugins + "tmp/";
        if (tempWebPathPlugins == null) webPathPlugins = webPath + "plugins/tmp/";
        String webPathPhotos = leTToProperties.propertyString("webPathImagesPhotos");
        if (webPathPhotos == null) webPathPhotos = webPath + "/photos"+school;
        msg += ok(String.format("Request-Server-Name: %s", server));
        // For example, server "host" and webPathImages "/images/" give "host/images/".
        String imgWeb = server + webPath;
        msg += ok(String.format("Pfad am Filesystem: %s, Web-Path: %s", imgPath, imgWeb));
        try {
            // Each service is built in its own try block, so a failing path only leaves that
            // static field at its earlier value.
            imageService = new BaseImageService(imgPath, imgWeb, true);
            LogService.logToTmpFile("Init ImageService: imgPath: " + imgPath + ", Url-Path: " + imgWeb);
            msg += ok("Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service: Fehler: ") + e.getMessage());
        }
        try {
            pluginImageService = new BaseImageService(imgPathPlugins, server + webPathPlugins, true);
            LogService.logToTmpFile("Init Plugin-ImageService: imgPath-Plugins: " + imgPathPlugins + ", Url-Path-Plugins: " + server + webPathPlugins);
            msg += ok("Plugin-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Plugins: Fehler: ") + e.getMessage());
        }
        try {
            fotoImageService = new BaseImageService(imgPathPhotos, server + webPathPhotos, false);
            LogService.logToTmpFile("Init Foto-ImageService: imgPath-Fotos: " + imgPathPhotos + ", Url-Path-Fotos: " + server + webPathPhotos);
            msg += ok("Schülerfotos-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Schülerfotos: Fehler: ") + e.getMessage());
        }
        try {
            // The file name passed here is built from the current time in milliseconds.
            pluginTempImageService = new TempImageService(tempImgPathPlugins, server + tempWebPathPlugins, "tmp" + new Date().getTime() + ".png");
            LogService.logToTmpFile("Init Temp-Plugin-ImageService: imgPath: " + tempImgPathPlugins + ", Url-Path-Plugins: " + server + tempWebPathPlugins);
            msg += ok("Plugin-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Plugins: Fehler: ") + e.getMessage());
        }
        tempWebPath = server + webPath + "/plugins/temp";
        tempFilePath = imgPath + "/plugins/temp";
        // The result also goes into the static Messages.msgImages, which getMsgImages() returns.
        Messages.msgImages = msg.isEmpty()?"<div style='color:green'>Image-Test-File konnte vom Web-Server geladen werden.</div>"
                                                    +"<div style='color:green'>Bildverwaltung OK</div>":"<div style='color:red'> "+msg+"</div>";
        return Messages.msgImages;
    }

    public String getMsgImages() {
        return Messages.msgImages;
    }
    public void setMsgImages(String msg) {
        Messages.msgImages=msg;
    }

    /**
     * Returns the script_path property as it is, including null. "/opt/letto" is returned only
     * when the lookup throws, for example before init().
     */
    public String getScriptPath() {
        try {
            return leTToProperties.propertyString("script_path");
        }
        catch (Exception e) {
            return "/opt/letto";
        }
    }

    /**
     * Deletes "<WatchdogFile>.<app>", for example "/opt/letto/lettowatchdog.letto" for application
     * name "letto". Nothing happens without a file setting or an application name. saveCPU() calls
     * it about once a minute.
     */
    public void watchDog() {
        try {
            String filename = leTToProperties.propertyString("WatchdogFile");
            String app = applicationName.trim().toLowerCase();
            if (filename!=null && filename.length()>0 && app.length()>0) {
                filename += "."+app;
                File f = new File(filename);
                if (f.exists()) f.delete();
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the system CPU load through the reflected method and keeps the last 60 values. On
     * every 60th call it also runs watchDog() and stores their mean as a Cpu row; other calls
     * return the value at once. Returns null when reading or storing fails.
     */
    public Double saveCPU() {
        Double load = null;
        try {
            load = (Double) sytemCPU.invoke(osBean);
        } catch (Exception e1) {
            return null;
        }

        try {
            cpuTimeCurrent.add(load);
            while (cpuTimeCurrent.size() > 60) cpuTimeCurrent.remove(0);
            // Calls 1 to 59 return here. Call 60 makes count 60, stores the mean and resets count.
            if (++count < 60) {
                return load;
            }
            watchDog();  // Watchdog für diese App ausführen
            count = 0;
            double mean = 0;
            for (Double x : cpuTimeCurrent) mean += x;
            // The window holds at most 60 values; for example, 60 readings of 0.25 give a mean of
            // 0.25.
            mean /= cpuTimeCurrent.size();
            Cpu cpu = new Cpu(new Date(), mean, applicationName);
            try {
                utx.begin();
                em.persist(cpu);
                utx.commit();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                System.out.println("CPU kann nicht geschrieben werden!");
                countCpuErr++;
                // The third failed write since the last reset tries a database restart.
                if (countCpuErr > 2) {
                    System.out.println("Schreibzugriff auf SQL-Server wegen hängender Transaktion nicht möglich!");
                    try {
                        restartDatabase();
                    } catch (Exception ex) {
                        System.out.println("Datenbank neu starten nicht erfolgreich!!");
                    }
                    countCpuErr = 0;
                }
                return null;
            }
        } catch (Exception e1) {
            return null;
        }
        return load;
    }

	/**
	 * Walks the given files, descending into directories, and links each file to a TestDetail.
	 * Every "_<digits>_" part of the file name is tried as a TestDetail id, and it matches when
	 * the name also contains the name of that attempt's user. For example, "abgabe_1234_user1.pdf"
	 * is added to TestDetail 1234 if its user is "user1". Files without a match are printed as NOT
	 * FOUND.
	 */
	public void updateFilesToTestDetail(File[] files) {
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) {
				String filename = file.getName();
				Pattern r = Pattern.compile("\\_(\\d+)\\_");
				Matcher m = r.matcher(filename);
				boolean found = false;
				// Stops at the first matching id. A lookup that throws, for example for an unknown
				// id, moves on to the next number.
				while (m.find()) {
					try {
						int idTestDetail = Integer.parseInt(m.group(1));
						TestDetail td = em.createNamedQuery("TestDetail.find", TestDetail.class).setParameter("id", idTestDetail).getSingleResult();
						String user = td.getTestVersuch().getUser().getName();
						if (filename.contains(user)) {
							System.out.println(idTestDetail + " - " + filename);
							found = true;
							try {
								// The path is added before begin() and stored by merge(). A
								// failing merge is only printed, and the file still counts as
								// found.
								td.getFiles().add(file.getAbsolutePath());
								utx.begin();
								td = em.merge(td);
								utx.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					} catch (Exception ignored) {
					}
				}
				if (!found) System.out.println("NOT FOUND: " + file.getAbsolutePath());
			} else {
				updateFilesToTestDetail(file.listFiles());
			}
		}
	}

	/**
	 * Unlike getUebungsMode(), it also requires the type to be online and has no fallback, so it
	 * returns null when none matches.
	 */
	public BeurteilungsartGlobal getNonTest() {
		for (BeurteilungsartGlobal bew : onlineTests) {
			if (bew.getErlaubteVersuche() == 0&&bew.isOnline()) return bew;
		}
		return null;
	}

	public void initSchulTypen() {
		setSchultypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
	}
	/**
	 * Reloads all schools except those whose name starts with "#" and keeps the selection by list
	 * position. If the third school was selected and the new list has at least three, the third
	 * school in the new list is selected. Otherwise the first is selected, or a new Schule when
	 * the list is empty.
	 */
	public void initSchulen() {
		int pos = -1;
		try {
			pos = schulen.indexOf(selSchule);
		} catch (Exception ignored) {}
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList().stream().filter(s->!s.getName().startsWith("#")).collect(Collectors.toList());
		selSchule = schulen.size()>0 ? schulen.get(0) : new Schule();
		if (pos>=0&&schulen.size()>pos) selSchule = schulen.get(pos);
	}

	/**
	 * Takes the first admin of the selected school, or a new User when there is none. It also
	 * reads the school's "image" entry, "" when absent.
	 */
	public void changeSchule() {
		List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule", User.class)
				.setParameter("schule", selSchule)
				.getResultList();
		if (admins.size()==0) {
			adminSelSchule = new User();
		} else {
			adminSelSchule = admins.get(0);
		}
		tempPasswort = false;
		schulImage = em.createQuery("SELECT c.text FROM GlobalConfig c where c.schule = :schule and c.name = :name", String.class)
				.setParameter("name", "image").setParameter("schule", selSchule).getResultList().stream().findFirst().orElse("");
	}

	/**
	 * Encodes the plain password held in passwort and stores the hash as both password and
	 * temporary password. It then clears the plain field and marks the user as admin of the
	 * selected school.
	 */
	public void saveAdmin() {
		try {
			utx.begin();
			String pwd = Login.passwordEncoder().encode(adminSelSchule.getPasswort());
			adminSelSchule.setPassword(pwd);
			adminSelSchule.setTempPasswort(pwd);
			adminSelSchule.setPasswort("");
			adminSelSchule.setSchule(selSchule);
			adminSelSchule.setIsAdmin(true);
			adminSelSchule = em.merge(adminSelSchule);
			utx.commit();
			Msg.info("Administratordaten wurden gespeichert", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void newSchule() {
		selSchule = new Schule();
		adminSelSchule = new User();
		schulImage = "";
		tempPasswort = false;
	}

	/**
	 * Reloads the school by id before merging and removing it. On success, init() reruns to
	 * refresh schools, settings and services.
	 */
	public void deleteSchule(Schule s) {
		s = Schule.find(s.getId(), em);
		try {
			utx.begin();
			s = em.merge(s);
			em.remove(s);
			utx.commit();
			init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/**
	 * True for null or ""; text of only blanks counts as not empty.
	 */
	public static boolean isEmpty(String txt) {
		if (txt==null||txt.isEmpty()) return true;
		else return false;
	}

	/**
	 * Stores one school-specific setting directly in the database. Without an entry for the
	 * school, the global entry of that name is cloned with id 0, so merge() inserts a new row for
	 * the school; without a global entry nothing happens. The conf cache is not updated here.
	 */
	public void setParam(String key, String val, Schule schule) {
		GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule = :schule and c.name = :name", GlobalConfig.class)
				.setParameter("name", key).setParameter("schule", schule).getResultList().stream().findFirst().orElse(null);
		if (glob==null) {
			glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule is null and c.name = :name", GlobalConfig.class)
					.setParameter("name", key).getResultList().stream().findFirst().orElse(null);
			if (glob == null) return;
			glob = glob.clone();
			glob.setId(0);
			glob.setSchule(schule);
		}
		try {
			glob.setText(val);
			utx.begin();
			glob = em.merge(glob);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the school record from the licence server with the rest key and acts on its status.
	 * For OK or CREATED it saves the school, adding a default department if it has none, and its
	 * admin. It then writes the image and school name settings, copies contact and head data into
	 * the staff list, sends the record back, stores the licence and reruns init(). Any other
	 * status is shown as an error.
	 */
	public void saveSchule() {
		PrimeFaces.current().executeScript("PF('schulDialog').hide(); ");
		if (selSchule == null) return;
		try {
			BaseAdminService adminService = new BaseAdminService(restKey.trim());
			SchuleDTOL ret = adminService.getSchule(selSchule, true);
			String msg = "";
			switch (ret.getReststatus().getReststatus()) {
				case OK:
				case CREATED:
					// An id of 0 marks a school not yet stored; it is checked before merge().
					boolean newSchool = selSchule.getId()==0;
					String lizenz = ret.getCurrentLicense();
					utx.begin();
					// make sure, that there is an "Abteilung" define
					if (selSchule.getAbteilungs().size()==0) {
						// Default department named after the school, with the first five
						// characters at most as short name; "Sample School" gives "Sampl".
						Abteilung a = new Abteilung();
						a.setName(selSchule.getName());
						a.setKurzBezeichnung(a.getName().substring(0, Math.min(5, a.getName().length())));
						a.setSchule(selSchule);
						selSchule.getAbteilungs().add(a);
					}
					selSchule = em.merge(selSchule);
					// The plain text from the admin's tempPasswort field is encoded when not
					// empty. It is stored as the temporary password when the tempPasswort flag is
					// set, otherwise as the password.
					String pwd = adminSelSchule.getTempPasswort();
					if (!isEmpty(pwd)) {
						pwd = Login.passwordEncoder().encode(pwd);
						adminSelSchule.setPasswort("");
						if (tempPasswort) adminSelSchule.setTempPasswort(pwd);
						else adminSelSchule.setPassword(pwd);
					}
					adminSelSchule.setSchule(selSchule);
					adminSelSchule.setIsAdmin(true);
					adminSelSchule = em.merge(adminSelSchule);
					utx.commit();
					// Image-Werte in der GlobalConfig:
					setParam("image", schulImage, selSchule);
					// setParam() runs after the commit, each call in its own transaction.
					setParam("schulname", selSchule.getName(), selSchule);

					// Staff entries whose position starts with "letto" get the school's e-mail and
					// contact name, and those starting with "direktor" get the head's name, but
					// only values that are not blank are copied. The flags record whether such
					// entries exist.
					boolean ap = false, dir = false;
					for (MitarbeiterDTOL ma : ret.getMitarbeiterList()) {
						if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("letto")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getEmail().trim().length()>0) {
								person.setEmail(selSchule.getEmail());
							}
							if (selSchule.getAnsprechpartner().trim().length()>0) {
								person.setNachname(selSchule.getAnsprechpartner());
							}
							ap = true;
						} else if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("direktor")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getDirektor().trim().length()>0) {
								person.setNachname(selSchule.getDirektor());
							}
							dir = true;
						}
					}
					if (!ap&&selSchule.getAnsprechpartner().trim().length()>0) {
						// A missing entry is appended by copying the array one element longer and
						// filling the new last slot.
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Letto Verantwortlicher");
						ma.getPersonDTO().setNachname(selSchule.getAnsprechpartner());
						ma.getPersonDTO().setEmail(selSchule.getEmail());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					if (!dir&&selSchule.getDirektor().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Direktor");
						ma.getPersonDTO().setNachname(selSchule.getDirektor());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					// store new schuleDTO with letto data
					ret.getSchuleDTO().setIdschuleletto(selSchule.getId());
					// The record sent back carries the local school id and info.
					ret.getSchuleDTO().setInfo(selSchule.getInfo());
					adminService.updateSchule(ret);
					Conf.setLizenz(lizenz,selSchule);
					// A new school also gets "schulname" through set(), which updates the cache as
					// well; setParam() above wrote only the database.
					if (newSchool) {
						// store school name in config data
						set("schulname",selSchule.getName(),false,false,"Schulbezeichnung, die links oben im Hauptfenster angezeigt wird",true,selSchule,false);
					}
					// Rebuilds the cache and all derived state with the saved school.
					init();
					PrimeFaces.current().executeScript("PF('schulDialog').hide();");
					break;
				case NOTFOUND:
				case DELETED:
				case FORBIDDEN:
				case INKONSISTENT:
				case NOCONNECTION:
				case RESTKEYFAIL:
				case UNDEFINED:
				case UNIQUEFAIL:
				case UPDATED:
					// Status and server message are shown together as one error text.
					msg = ret.getReststatus().getReststatus()+": "+ret.getReststatus().getMessage();
					Msg.err(msg, "");
					break;
			}

		} catch (Exception e) {
			// Also reached for failures after the commit, where rollback() throws
			// IllegalStateException, which is ignored.
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/**
	 * set() shorthands: init defaults to false, with no school and not global-only.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help) {
		set(key, obj, edit, visible, help, false);
	}

	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init) {
		set(key, obj, edit, visible, help, init, null, false);
	}

	/**
	 * Creates or updates a setting and saves it. The value's runtime type sets the config type:
	 * Double, Integer and String are stored as text, Boolean as "1" or "0", and any other type
	 * stores null text. With init true, an existing entry keeps its text, flags and type, and only
	 * help and the global-only flag are refreshed; this lets initSetup() lay down defaults without
	 * overwriting changes. A school together with onlyGlobal is refused.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
		if (schule != null&&onlyGlobal) {
			Msg.err("Globale Parameter dürfen keiner Schule zugeordnet sein!", "");
			return;
		}
		ConfigTyp typ = null;
		String data = null;
		if (obj!=null) {
			switch (obj.getClass().getSimpleName()) {
				case "Double":
					typ = ConfigTyp.DOUBLE;
					data = Double.toString((Double)obj);
					break;
				case "Integer":
					typ = ConfigTyp.INT;
					data = Integer.toString((Integer)obj);
					break;
				case "String":
					typ = ConfigTyp.TEXT;
					data = (String)obj;
					break;
				case "Boolean":
					typ = ConfigTyp.BOOLEAN;
					data = (boolean)obj==true ? "1" : "0";
					break;
			}
		}
		GlobalConfig toSave = get(key, schule);

		if (schule != null&&toSave != null) {				// if there is an entry with key, but not for schule, then toSave cannot used
			if (toSave.getSchule()==null) toSave=null;
		}
		if (toSave != null) {
			if (help != null) toSave.setHelp(help);

			// For example, set("Toleranz", "2%", ...) with init false replaces the text of an
			// existing entry. With data null the entry keeps its text.
			if (data != null && !init && toSave != null) {
				toSave.setText(data);
				toSave.setEditable(edit);
				toSave.setVisible(visible);
				toSave.setTyp(typ);
			}
		} else {
			// A new entry is made even when init is true; its name, type, flags and school come
			// from the arguments.
			toSave = new GlobalConfig();
			toSave.setText(data);
			toSave.setName(key);
			toSave.setTyp(typ);
			toSave.setEditable(edit);
			toSave.setVisible(visible);
			toSave.setSchule(schule);
			if (help != null) toSave.setHelp(help);
		}
		toSave.setDisableSchoolEdit(onlyGlobal);
		save(toSave);
	}

	public void remove(String key) {

	}

	/**
	 * Equal within 0.00001: eq(1.0, 1.000001) is true and eq(1.0, 1.0001) is false.
	 */
	public static boolean eq(double z1, double z2) {
		return Math.abs(z1-z2)<0.00001;
	}

	public void initMaxima() {
	}

	/**
	 * merge() returns the managed copy, and that copy goes into the cache. A null entry only shows
	 * an error.
	 */
	public void save(GlobalConfig c) {
		if (c==null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * The cache entry is removed only after the commit succeeded.
	 */
	public void delete(GlobalConfig c) {
		try {
			utx.begin();
			c = em.merge(c);
			em.remove(c);
			utx.commit();
			remove(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the form-bound fields: key names the setting and insKey holds the new help text. A
	 * setting that is not found shows a warning.
	 */
	public void changeHelp(Schule schule) {
		GlobalConfig c = get(key, schule);
		if (c==null) {
			Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		String help = insKey;
		c.setHelp(help);
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", "");
			ex.printStackTrace();
		}
	}

	/**
	 * Creates an empty setting named by insKey for the school, or a global one for null. The
	 * duplicate check looks only in the cache.
	 */
	public void insert(Schule schule) {
		String key = insKey;
		// -1 is the cache key for global entries; a school without entries yet gets its map on the first one.
		Integer schuleId = schule == null ? -1 : schule.getId();

		GlobalConfig c = conf.containsKey(schuleId) ? conf.get(schuleId).get(key) : null;
		if (c != null) {
			Msg.err("Dieser Eintrag existiert schon!", "Bitte wählen Sie einen anderen Eintrag aus.");
			return;
		}
		c = new GlobalConfig(key, "");
		c.setSchule(schule);
		try {
			utx.begin();
			em.persist(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Changes only the in-memory school; saveSelSchule() or saveSchule() writes it.
	 */
	public void addSchultyp(SchulTyp typ) {
		if (!selSchule.getSchulTypen().contains(typ)) {
			selSchule.getSchulTypen().add(typ);
		}
	}

	// removes the SchulTyp from the selected school
	public void delSchultyp(SchulTyp typ) {
		// The school is merged to get a managed instance, the type is removed and the school is
		// merged again. After the commit, the type's own list is updated in memory and the school
		// list is reloaded, this time without the "#" filter of initSchulen().
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			selSchule.getSchulTypen().remove(typ);
			selSchule = em.merge(selSchule);
			utx.commit();
			typ.getSchulen().remove(selSchule);
			schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Merges the selected school and reloads the full school list, including names starting with
	 * "#".
	 */
	public void saveSelSchule() {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			utx.commit();
			schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Builds an img tag at half width with the Base64 text as a data URI.
	 */
	public String getImage(String img) {
		return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
	}

	/**
	 * Looks up a setting: the school's entry if there is one, else the global entry, else null.
	 * When the server has one school and the properties hold "lizenz", that key returns a new,
	 * unsaved entry with the property text instead, whatever school is passed. For example,
	 * get("Toleranz", school 5) returns school 5's entry when present, otherwise the global one.
	 */
	public GlobalConfig get(String key, Schule schule) {
		if (key.equals("lizenz") && schulanzahl == 1 && leTToProperties.propertyString("lizenz")!=null) {
			GlobalConfig g = new GlobalConfig();
			g.setName("lizenz");
			g.setText(leTToProperties.propertyString("lizenz"));
			return g;
		} else try {
			GlobalConfig ret = null;
			try {
				// A school without a map throws here; the exception is swallowed, so the global
				// entry is used.
				if (schule != null)
					ret = conf.get(schule.getId()).get(key);
			} catch (Exception e) {
            }
			if (ret != null) return ret;
			return conf.get(-1).get(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Files the entry under its school id (-1 for global), creating the school's map on its first
	 * entry. An existing entry of the same name is replaced.
	 */
	public void put(GlobalConfig c) {
		Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
		if (!conf.containsKey(schulId)) conf.put(schulId, new ConcurrentHashMap<>());
		conf.get(schulId).put(c.getName(), c);

	}

	/**
	 * Absent maps are ignored.
	 */
	public void remove(GlobalConfig c) {
		try {
			Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
			conf.get(schulId).remove(c.getName());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the upload into a byte array of the reported size with one read() call and keeps it as
	 * Base64 in schulImage, which saveSchule() stores. Always returns "".
	 */
	public String uploadTempImage(FileUploadEvent event) {
 		try {
			InputStream input = event.getFile().getInputStream();
			try {
				byte[] fileContent = new byte[(int) event.getFile().getSize()];
				input.read(fileContent);
				schulImage = Base64.getEncoder().encodeToString(fileContent);
			} finally {
				if (input!=null) input.close();
			}
		} catch (Exception e) {  e.printStackTrace(); }
		return "";

	}


	/**
	 * Names of all global settings, sorted.
	 */
	public List<String> getKeys() {
		List<String> l = new ArrayList<String>(conf.get(-1).keySet());
		Collections.sort(l);
		return l;
	}


	/**
	 * Returns the settings a school may see: global entries sorted by name, each replaced by the
	 * school's own entry when present, skipping those marked disableSchoolEdit. For -1 the sorted
	 * global list comes back unfiltered. Names that exist only for the school are not listed.
	 */
	public List<GlobalConfig> loadSchulConfig(int idSchule) {
		List<GlobalConfig> cx = conf.get(-1).values().stream().sorted(new Comparator<GlobalConfig>() {
			@Override
			public int compare(GlobalConfig o1, GlobalConfig o2) {
				try {
					return o1.getName().compareTo(o2.getName());
				} catch (Exception e) {
					return -1;
				}

			}
		}).collect(Collectors.toList());
		if (idSchule == -1)
			return cx;
		List<GlobalConfig> c = new ArrayList<GlobalConfig>();
		cx.stream().map(ca -> ca.getName()).collect(Collectors.toList()).forEach(k -> {
			GlobalConfig x = conf.containsKey(idSchule) ? conf.get(idSchule).get(k) : null;
			if (x == null)
				x = conf.get(-1).get(k);
			if (x != null && !x.isDisableSchoolEdit())
				c.add(x);
		});

		return c;
	}

	/**
	 * Clears CPU samples and log entries, then removes images without moodleFiles, test details
	 * without an attempt, and attempts without user or test. Each group is its own transaction, so
	 * a failure rolls back only that group and the next one still runs.
	 */
	public void DatenbankBereinigen() {
		// DB bereinigen
		try {
			utx.begin();
			Query q1 = em.createQuery("DELETE FROM Cpu");
			Query q2 = em.createQuery("DELETE FROM LogMsg");
			q1.executeUpdate();
			q2.executeUpdate();
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		// The left join with mf.id null selects images that no moodleFile refers to.
		List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null", Image.class).getResultList();
		Iterator<Image> iterImg = img.iterator();
		try {
			utx.begin();
			while (iterImg.hasNext()) {
				Image v = em.merge(iterImg.next());
				em.remove(v);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		List<TestDetail> tds = em.createQuery("select td from TestDetail td where td.testVersuch is null", TestDetail.class).getResultList();
		Iterator<TestDetail> iterDetail = tds.iterator();
		try {
			utx.begin();
			while (iterDetail.hasNext()) {
				TestDetail v = em.merge(iterDetail.next());
				em.remove(v);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		List<TestVersuch> vl = em.createQuery("select v from TestVersuch v  where v.user = null or v.test = null", TestVersuch.class).getResultList();
		Iterator<TestVersuch> iter1 = vl.iterator();
		try {
			utx.begin();
			while (iter1.hasNext()) {
				final TestVersuch v = em.merge(iter1.next());
				em.remove(v);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

	}

	// -------------- LTI-Service Funktionen ----------------------

	public void defineLtiKeys() {
		// Public- und Private-Key Erstellen
		KeyPair keys = null;
		try {
			keys = ENCRYPT.generateRSAkeypair();
			String publicKey = ENCRYPT.publicKeyBase64FromRSAkeypair(keys);
			String privateKey = ENCRYPT.privateKeyBase64FromRSAkeypair(keys);
			setLtiPublicKey(publicKey);
			setLtiPrivateKey(privateKey);
			// REST-Key für die Kommunikation
			String restKey = getLtiRestKey();
			if (restKey == null || restKey.isEmpty()) {
				restKey = ENCRYPT.generateKey(40);
				setLtiRestKey(restKey);
			}
			setLtiPort(9090);
			// LoginURL und Umleitungsurl setzen
			ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
			String umleitung = "https://"+context.getRequestServerName()+"/lti3";
			setLtiUmleitungsUrl(umleitung);
			setLtiToolUrl(umleitung);
			String anmeldung = "https://"+context.getRequestServerName()+"/oidc/login_initiations";
			setLtiAnmeldeUrl(anmeldung);
			// Must run before setLtiLoginUrl, because that setter only forwards the URL to a
			// running service and the login URL is kept nowhere else. The service is started with
			// the keys just stored, which the properties only hold after a reload.
			reloadLettoProperties();
			startLtiService();
			setLtiLoginUrl("https://"+context.getRequestServerName()+context.getRequestContextPath()+"/loginLti.jsf");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a REST key or with port 0. Otherwise it builds the client for that port
	 * and keeps it only if ping() answers, then passes the public key, REST key and login URL to
	 * it.
	 */
	public void startLtiService() {
		if (getLtiRestKey() == null || getLtiRestKey().isEmpty()) {
			return;
		}
		if (getLtiPort() == 0) {
			return;
		}
		String restKey = getLtiRestKey();
		if (restKey == null || restKey.isEmpty()) {
			msg+=err("LTI-Service konnte nicht korrekt gestartet werden. Die notwendigen Schl\u00fcssel wurden nicht korrekt erzeugt!");
			ltiService = null; // Service kann ohne Schlüssel nicht gestartet werden
		} else {
			ltiService = new LTIservice(getLtiRestKey(), getLtiPort());
			try {
				if (ltiService.ping()) {
					msg+=ok("LTI-Service: Ping war erfolgreich!");
					ltiService.setLettoPublicKey(getLtiPublicKey());
					ltiService.setRestKey(getLtiRestKey());
					ltiService.setLettoServerLTIurl(getLtiLoginUrl());
					msg+=ok("LTI-Service wurde erfolgreich gestartet");
				} else {
					ltiService = null; // Server hat den PING nicht zurückgesendet
					msg+=err("LTI-Service: Ping war nicht erfolgreich!");
				}
			} catch (Exception e) {
				ltiService = null; // Server ist nicht erreichbar
				msg+=err("LTI-Service: Ping war nicht erfolgreich!");
			}
		}
	}

	/**
	 * Reports the ping result as a message; nothing is sent without a service.
	 */
	public void pingLtiService() {
		if (ltiService == null) {
			Msg.err("LTI-Service ist nicht gestartet!", "Ping konnte nicht ausgef\u00fchrt werden");
			return;
		}
		if (!ltiService.ping()) {
			Msg.err("Ping war nicht erfolgreich!", "");
		} else {
			Msg.info("Ping war erfolgreich!", "");
		}
	}

	/** erzeugt ein Dummy-Plattform-Service, um neue Plattformen zu erstellen **/
	public void createNewPlatform() {
		// Without a running service no dummy platform is prepared.
		if (ltiService==null) return;
		// PlattformService Dialog erstellen
		ltiService.setSelectedPlattform(new LTIplatformDTO()); // Dummy-Plattform für neue Definition
	}

	/**
	 * Assumes ltiService is set; it pushes the stored REST key and public key to the service.
	 */
	public void saveLtiBasisConfig() {
		ltiService.setRestKey(getLtiRestKey()); // Sendet den RestKey an LTI-Service um die Kommunikation zu ändern
		ltiService.setLettoPublicKey(getLtiPublicKey());
	}

	public void savePlatform(LTIplatformDTO ltIplatformDTO) {
		ltiService.setPlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null, true); // markiere die Bearbeitung als beendet
	}

	public void saveRSA(String kid, boolean tool, String privKey, String publKey) {
		ltiService.setRSAkey(kid, tool, privKey, publKey);
		ltiService.setSelectedRSA(null, true); // markiere die Bearbeitung als beendet
	}

	public void deletePlatform(LTIplatformDTO ltIplatformDTO) {
		ltiService.removePlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null, true); // markiere die Bearbeitung als beendet
	}

	public void deleteRSA(LtiRsaKeyDTO dto) {
		ltiService.removeRSAkey(dto);
		ltiService.setSelectedRSA(null, true); // markiere die Bearbeitung als beendet
	}

	public void createNewRSA() {
		if (ltiService==null) return;
		// Dialog erstellen
		ltiService.setSelectedRSA(new LtiRsaKeyDTO()); // Dummy-RSA-Key für neue Definition
	}

	public void onChangeURL() {
		// den Rest automatisch Aktualisieren
		LTIplatformDTO pf = ltiService.getSelectedPlattform();
		pf.setOidcEndpoint(pf.getIss()+"/mod/lti/auth.php");
		pf.setJwksEndpoint(pf.getIss()+"/mod/lti/certs.php");
		pf.setOauth2TokenUrl(pf.getIss()+"/mod/lti/token.php");
	}

	/**
	 * Only drops the reference; nothing is called on the service.
	 */
	public void stopLtiService() {
		ltiService=null;
	}

	/**
	 * Works only through a reachable LTI service; the result text goes into msg and into
	 * configService.
	 */
	public String updateLetto() {
		if (ltiService!=null && ltiService.ping()) {
			msg = ok(ltiService.updateLetto(configService.getRevNr()));
		} else {
			msg = err("Update kann nur \u00fcber das TI-Service durchgef\u00fchrt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	public String updateStable() {
		if (ltiService!=null && ltiService.ping()) {
			ltiService.updateLetto(configService.getRevNr());
		} else {
			msg = err("Update kann nur \u00fcber das TI-Service durchgef\u00fchrt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	/**
	 * Read from the properties, so a value written by setWatchdogInfo() appears here only after
	 * the properties are rebuilt.
	 */
	public String getWatchdogInfo() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_watchdog_info");
		} catch (Exception e) {
		}
		return key;
	}
	public void setWatchdogInfo(String ltiWatchdogInfo) {
		set("lti_watchdog_info", ltiWatchdogInfo, false, false, "Watchdog-Informationen f\u00fcr die \u00dcberwachung aus dem LTI-Service heraus", false, null, true);
	}

	/**
	 * Sends the command from configService through HTMLtool.XMLToString() to the LTI service. An
	 * empty command or a missing service gives an error text, and every result goes into
	 * configService.
	 */
	public String executeLti() {
		String msg = "";
		if (getConfigService().getCmd().isEmpty()) {
			msg = "ERROR : Das Eingabefeld f\u00fcr den auszuf\u00fchrenden Befehl darf nicht leer sein!";
		} else if (ltiService==null) {
			msg = "ERROR : Das LTI-Service ist nicht gestartet oder fehlerhaft verbunden!";
		} else {
			msg = ltiService.callCommand(HTMLtool.XMLToString(getConfigService().getCmd()));
		}
		getConfigService().setMsg(msg);
		return msg;
	}
	
	/**
	 * Three states: no client, a client answering ping, or a client not answering.
	 */
	public String ltiStatus () {
		if (ltiService==null) return "LTI nicht verbunden!";
		if (ltiService.ping())
			return "LTI Ping OK";
		else
			return "LTI verbunden aber nicht erreichbar!";
	}

	public void ltiPing() {
		if (ltiService!=null) {
			ltiService.ping();
		}
	}

	/**
	 * Restarts the database through the LTI service when it answers; otherwise, on Linux, by
	 * running restartdatabase.sh. The script runs at most once per two minutes and not while the
	 * backup flag file exists. After a restart at time t, a call at t+90 s is refused and one at
	 * t+130 s runs. The message goes to configService and is returned.
	 */
	public String restartDatabase() {
		String msg = "";
		if (ltiService!=null && ltiService.ping()) {
			msg = ltiService.restartDatabase();
		} else {
			File restartdatabasefile = new File("/opt/letto/restartdatabase.sh");
			if (ServerConfiguration.service.isLinux()) {
				if (restartdatabasefile.exists() && ServerConfiguration.service.isLinux()) {
					long t = System.currentTimeMillis();
					if (t<lastrestart+2*60*1000) {
						// nur alle 2 Minuten neu starten
						msg = "kein Neustart da der letzte Neustart innerhalb der letzten 2 Minuten erfolgte!";
					} else {
						// The time is recorded before the backup check, so a call refused because
						// of a running backup also starts a new two-minute window.
						lastrestart = t;
						File f = new File("/sicherung/sqlsicherungaktiv");
						if (f.exists()) {
							// wenn die Sicherung die Datenbank gerade sichert
							msg = "kein Neustart der Datenbank, da der SQL-Server gerade sichert!";
						} else {
							msg = Cmd.systemcallbatch("/opt/letto/restartdatabase.sh", "/opt/letto");
						}
					}
				} else {
					msg = "ERROR : Database-Restart-Script /opt/letto/restartdatabase.sh nicht installiert!";	
				}	
			} else {
				msg = "ERROR : Database-Restart nur unter Linux m\u00f6glich!";		
			}
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	/**
	 * The lti_* getters read leTToProperties and return their default when the lookup throws. The
	 * setters write global-only entries through set(), which these getters see only after the
	 * properties are rebuilt.
	 */
	public String getLtiPublicKey() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_public_key");
		} catch (Exception e) {
		}
		return key;
	}

	public void setLtiPublicKey(String ltiPublicKey) {
		set("lti_public_key", ltiPublicKey, false, false, "Public-Key f\u00fcr Kommunikation mit LTI/Moodle", false, null, true);
	}

	public String getLtiPrivateKey() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_private_key");
		} catch (Exception e) {
		}
		return key;
	}

	public void setLtiPrivateKey(String ltiPrivateKey) {
		set("lti_private_key", ltiPrivateKey, false, false, "Private-Key f\u00fcr Kommunikation mit LTI/Moodle", false, null, true);
	}

	/**
	 * Missing or non-numeric text gives 0, which makes startLtiService() return without starting.
	 */
	public int getLtiPort() {
		int port = 0;
		try {
			port = Integer.parseInt(leTToProperties.propertyString("lti_port"));
		} catch (Exception e) {
		}
		return port;
	}

	public void setLtiPort(int lti_port) {
		set("lti_port", lti_port, false, false, "Port des LTI-Services", false, null, true);
	}

	/**
	 * Read from the running service, not from the settings; "" without a service.
	 */
	public String getLtiLoginUrl() {
		if (ltiService==null) return "";
		return ltiService.getLettoServerLTIurl();
	}

	/**
	 * Public key of the service's RSA entry with kid "OWNKEY", or "" when there is none.
	 */
	public String getRsaPublicKey() {
		if (ltiService==null) return "";
		LtiRsaKeyDTO rsa = ltiService.getRSAkeys().stream().filter(r->r.getKid().equals("OWNKEY")).findFirst().orElse(null);
		return rsa==null ? "" : rsa.getPublicKey();
	}
	
	public void setLtiLoginUrl(String ltiLoginUrl) {
		if (ltiService!=null) ltiService.setLettoServerLTIurl(ltiLoginUrl);
	}

	public String getLtiAnmeldeUrl() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_anmelde_url");
		} catch (Exception e) {
		}
		return key;
	}

	public void setLtiAnmeldeUrl(String ltiLoginUrl) {
		set("lti_anmelde_url", ltiLoginUrl, false, false, "Anmelde-URL f\u00fcr LTI", false, null, true);
	}

	public String getLtiToolUrl() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_tool_url");
		} catch (Exception e) {
		}
		return key;
	}

	public void setLtiToolUrl(String ltiToolUrl) {
		set("lti_tool_url", ltiToolUrl, false, false, "Tool-URL f\u00fcr LTI", false, null, true);
	}

	public String getLtiUmleitungsUrl() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_umleitungs_url");
		} catch (Exception e) {
		}
		return key;
	}
	public void setLtiUmleitungsUrl(String ltiUmleitungsUrl) {
		set("lti_umleitungs_url", ltiUmleitungsUrl, false, false, "LTI-Umleitungs-URL", false, null, true);
	}

	public String getLtiRestKey() {
		String key = "";
		try {
			key = leTToProperties.propertyString("lti_rest_key");
		} catch (Exception e) {
		}
		return key;
	}
	public void setLtiRestKey(String ltiRestKey) {
		set("lti_rest_key", ltiRestKey, false, false, "REST-Key f\u00fcr Kommunkation mit LTI-Service", false, null, true);
	}
	

	public ConfigTyp[] getConfigTypes() { return ConfigTyp.values(); }


	/**
	 * Wenn mehrere Kategorien mit demselben Parent dieselbe Order haben, werden diese korrigiert
	 */
	public void correctCategoryOrder() {
		// Finds parents that have two or more children with the same order value and renumbers all
		// children of each such parent 0, 1, 2, … in the order getCategories() returns them, one
		// transaction per parent. For example, orders 0, 1, 1, 2 become 0, 1, 2, 3.
		String sql = "select distinct c.idParent from category c group by c.idParent, c.categories_ORDER having count(*) > 1";
		List<?> res = em.createNativeQuery(sql).getResultList();
		List<Integer> idParents = new ArrayList<>();
		for (Object id : res) {
			idParents.add((Integer)id);
		}
		// Nothing to correct when no parent repeats a value.
		if (idParents.size() == 0) return;
		sql = "select c from Category c where c.id in :ids";
		List<daten.database.Category> cats = em.createQuery(sql, daten.database.Category.class).setParameter("ids",idParents).getResultList();
		for (daten.database.Category c : cats) {
			try {
				utx.begin();
				int i=0;
				for (daten.database.Category child : c.getCategories()) {
					sql = "update category set categories_ORDER = "+ i++ + " where id="+child.getId();
					em.createNativeQuery(sql).executeUpdate();
				}
				utx.commit();
			} catch (Exception e) {
				try { utx.rollback(); } catch (Exception e1) { }
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method and getJavascriptLibsPlugins() return an empty list when the plugin manager
	 * cannot be reached, after printing the exception.
	 */
	public List<JavascriptLibrary> getLocalJavascriptLibs() {
		try {
			PluginManagerService pm = getMicroServiceConfiguration().getPluginManagerService();
			List<JavascriptLibrary> libs = pm.getJavascriptLibrariesLocal();
			return libs;
		} catch (Exception ex) { ex.printStackTrace(); return new ArrayList<>();}
	}

	public List<JavascriptLibrary> getJavascriptLibsPlugins() {
		try {
			PluginManagerService pm = getMicroServiceConfiguration().getPluginManagerService();
			List<JavascriptLibrary> libs = pm.getJavascriptLibraries();
			return libs;
		} catch (Exception ex) { ex.printStackTrace(); return new ArrayList<>();}
	}

	public List<JavascriptLibrary> getPluginCss() {
		// css-Bibliotheken von Plugins werden noch nicht unterstützt
		return new ArrayList<>();
	}

	/**
	 * Adds a trailing slash if there is none: "/opt/x" becomes "/opt/x/".
	 */
	private String completePath(String prop) {
		String path = leTToProperties.propertyString(prop);
		if (!path.endsWith("/")) path+="/";		// abschließenden / hinzufügen
		return path;
	}


	/**
	 * Runs fixed corrections, then the versioned migrations keyed by the "db_change" Info row.
	 * verNr is read once, so every step compares against the version stored at the start. A
	 * database at 36 runs the steps for 37, 38, 40, 41 and 6505 in that order, each writing its
	 * number when it succeeds. Some failing steps end the method with return, which also skips
	 * ejbService.update(); others only print and go on with the version unchanged.
	 */
	public void updateDatabase() {

		try {
			utx.begin();
			em.createQuery("UPDATE Category SET parent = null WHERE id = 2651").executeUpdate();
			List<Test> open = em.createQuery("select t from Test t where t.gruppierung is null", Test.class).getResultList();
			// Each test without grouping gets a new Gruppierung and its attempts are marked
			// through markTestVersuche(em, false). The whole loop is one transaction together with
			// the category update above.
			for ( Test t : open ) {
				Gruppierung g = new Gruppierung();
				t.setGruppierung(new Gruppierung());
				g.getTests().add(t);
				em.merge(t);
				t.markTestVersuche(em, false);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}

		/*
		 * Jetzt wird mit Datenbankversion nr. größer 12 die Datenbank angepasst
		 */
		Info i = em.createQuery("select i from Info i where i.name like 'db_change'", Info.class).getResultStream().findFirst().orElse(null);

		// A database that already holds categories but was not set up by the first configuration
		// (ConfigHandler.initTables) gets InitDB's info rows and activity types now; the versioned steps then
		// run from the next start on. A new database gets them with the rest of its first set-up.
		if (i == null && em.createQuery("select count(c) from Category c", Long.class).getSingleResult() > 0) try {
			utx.begin();
			InitDB.createInfo(em);
			InitDB.createActivityTypes(em);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) {}
			e.printStackTrace();
		}

		// Without the Info row no versioned step runs. The version text is parsed with
		// Integer.parseInt; a non-numeric value throws out of updateDatabase(), and init() catches
		// that.
		if (  i != null) {

			// prueft die aktuelle Datenbankversion
			Integer verNr = Integer.parseInt(i.getWert());

			/*
			 * Neue Datenbankversion 13
			 */

			if ( verNr < 13 ) {
				try {
					// UpdateBewertung receives em and utx and does its own work; the version is
					// then written in a separate transaction.
					UpdateBewertung.doUpdate(em, utx);
					utx.begin();
					i.setWert("13");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					Msg.err(e.getMessage(), e.getStackTrace().toString());
					e.printStackTrace();
				}
			}

			/*
			 * Neue Datenbankversion 14
			 */

			if ( verNr < 14 ) {
				try {
					UpdateBewertung.doUpdate14(em, utx);
					utx.begin();
					i.setWert("14");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			/*
			 * Neue Datenbankversion 15
			 */

			if ( verNr < 15 ) {
				try {
					UpdateBewertung.doUpdate15(em, utx);
					utx.begin();
					i.setWert("15");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 18 ) {
				// Every user without an SVN password gets one from User.createPassword(); the
				// changes to managed users are written at commit.
				try {
					utx.begin();
					// fehlende SVN-Passwoerter der User setzen
					List<User> users = em.createQuery("select u from User u",User.class).getResultList();
					for ( User user : users ) {
						if ( user.getSvnPasswort() == null || user.getSvnPasswort().isEmpty() )
							user.setSvnPasswort(User.createPassword());
					}
					i.setWert("18");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 19 ) {
				try {
					// A directory that does not exist makes listFiles() return null, which
					// updateFilesToTestDetail() ignores. A missing pathProjektAbgaben entry throws
					// into the empty outer catch, and the version stays below 19.
					String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
					File[] files = (new File(pfad)).listFiles();
					updateFilesToTestDetail(files);

					try {
						utx.begin();
						i.setWert("19");
						em.merge(i);
						utx.commit();
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {}
						e.printStackTrace();
					}
				} catch ( Exception e) {

				}
			}

			if ( verNr < 20 ) {
				try {
					try {
						utx.begin();
						System.out.println("Question Update start");
						List<Category> cats = em.createNamedQuery("Category.findAll",Category.class).getResultList();
						for ( Category category : cats ) {
						}
						System.out.println("Question Update before commit");
						i.setWert("20");
						em.merge(i);
						utx.commit();
						System.out.println("Question Update DONE");
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {}
						e.printStackTrace();
						return;
					}

				} catch (Exception e) {
				}
			}

			if ( verNr < 21 ) {
				// The copy and the version write are separate transactions, so the version becomes
				// 21 even when the copy failed.
				try {
					utx.begin();
					System.out.println("Question Update Subqu. start");
					String sql = "select q from Question q where q.shuffleAnswers is not null";
					List<Question> questions = em.createQuery(sql, Question.class).getResultList();
					for ( Question q : questions ) {
						List<SubQuestion> subs = q.getSubQuestions();
						for ( SubQuestion sq : subs ) {
							sq.setShuffleAnswers(q.getShuffleAnswers());
						}
					}
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					}
				try {
					utx.begin();
					i.setWert("21");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 22 ) {
				// Multichoice questions get a first subquestion in MULTICHOICE mode, with shuffle
				// mode Mischen and a difficulty taken by name from shuffleAnswers (Mild, Normal or
				// Streng; any other name gives Normal). Matching questions get ZUORDNUNG with
				// Mild. As in step 21, the version is written separately.
				try {
					utx.begin();

					String sql = "select q from Question q where q.questionType = :qTyp ";
					List<Question> questions = em.createQuery(sql, Question.class).setParameter("qTyp",QuestionType.MoodleMultichoice).getResultList();
					for ( Question q : questions ) {
						SubQuestion sq = q.getFirstSubquestion();
						Schwierigkeit schwierigkeit;
						switch ( q.getShuffleAnswers().name() ) {
							case "Mild": schwierigkeit = Schwierigkeit.Mild; break;
							case "Normal": schwierigkeit = Schwierigkeit.Normal; break;
							case "Streng": schwierigkeit = Schwierigkeit.Streng; break;
							default: schwierigkeit = Schwierigkeit.Normal; break;
						}
						sq.setMode(SQMODE.MULTICHOICE);
						sq.setSchwierigkeit(schwierigkeit);
						sq.setShuffleAnswers(AntwortenMischen.Mischen);
					}

					sql = "select q from Question q where q.questionType = :qTyp ";
					questions = em.createQuery(sql, Question.class).setParameter("qTyp",QuestionType.MoodleMatching).getResultList();
					for ( Question q : questions ) {
						SubQuestion sq = q.getFirstSubquestion();
						sq.setMode(SQMODE.ZUORDNUNG);
						sq.setSchwierigkeit(Schwierigkeit.Mild);
					}
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
				try {
					utx.begin();
					i.setWert("22");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 23 ) {
				// Questions in two or more old categories get a persisted clone for each old
				// category other than their current one. For example, current category A with old
				// categories A, B, C gives clones in B and C. A failure rolls back and ends
				// updateDatabase().
				try {
					utx.begin();
					System.out.println("Question Update start");
					List<Question> open = em.createNamedQuery("Question.findAll",Question.class).getResultList();
					for ( Question q : open ) {
						if ( q.getId() == 7613911L ) {
							System.out.println();
						}
						if ( q.getCategoriesOld().size()>=2 ) {
							for ( Category c : q.getCategoriesOld() ) {
								if ( q.getCategory().getId()!=c.getId() ) {
									Question qx = q.clone();
									qx.setCategory(c);
									em.persist(qx);
								}
							}
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("23");
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr < 24 ) {
				// Essay questions with exactly one subquestion get a second, IMAGE-mode
				// subquestion named "Qimg" with grade 0.
				try {
					utx.begin();
					String sql = "select q from Question q where q.questionType = :typ";
					List<Question> questions = em.createQuery(sql,Question.class).setParameter("typ",QuestionType.MoodleEssay).getResultList();
					for ( Question q : questions ) {
						if ( q.getSubQuestions().size()==1 ) {
							SubQuestion sq = new SubQuestion(q, new Answer());
							sq.setMode(SQMODE.IMAGE);
							sq.setName("Qimg");
							sq.setGrade((double)0);
							q.getSubQuestions().add(sq);
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("24");
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<25 ) {
				// Questions come ordered by test group and old group number. Within one test
				// group, each old number maps to one new FragenGruppe, created on first sight with
				// Anzahl 1 and Nr set to that number, and the map starts fresh when the test group
				// id changes. For example, old numbers 1, 1, 2 in group 7 give two FragenGruppe
				// objects, the first shared by two questions.
				try {
					utx.begin();
					String sql = "select f from TestFrage f join f.testGruppe g where f.fragenGruppe is not null order by g.id, f.fragenGruppe";
					List<TestFrage> fragen = em.createQuery(sql, TestFrage.class).getResultList();
					int id = 0;
					HashMap<Integer, FragenGruppe> gruppen = new HashMap<Integer, FragenGruppe>();
					for ( TestFrage f: fragen ) {
						if ( id != f.getTestGruppe().getId() ) {
							gruppen = new HashMap<Integer, FragenGruppe>();
							id = f.getTestGruppe().getId();
						}
						if ( !gruppen.containsKey(f.getFragenGruppeOld()) ) {
							FragenGruppe g = new FragenGruppe();
							g.setAnzahl(1);
							g.setNr(f.getFragenGruppeOld());
							gruppen.put(f.getFragenGruppeOld(), g);
						}
						f.setGruppeVonFragen(gruppen.get(f.getFragenGruppeOld()));
					}
					System.out.println("Update FragenGruppen before commit");
					i.setWert("25");
					em.merge(i);
					utx.commit();
					System.out.println("Update FragenGruppen DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<27 ) {
				/*
				 * Die vorhandenen Bilder sollen als Datei gespeichert werden
				 */
				List<Image> imgs = em.createNamedQuery("Image.findAll",Image.class).getResultList();
				// Image contents are written as files through imageService outside any
				// transaction; only the version write is transactional.
				for ( Image img : imgs ) {
					String name = img.getFileName();
					imageService.saveImage(img.getInhaltImg(),name);
				}

				try {
					utx.begin();
					i.setWert("27");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<28 ) {
				// Copies each subquestion's name into subQuest of its answers, then clears all
				// idSubQuestion links, both in one transaction.
				try {
					utx.begin();
					em.createNativeQuery("update testAnswerSubQuestion tas join subquestion sq on tas.idSubQuestion = sq.id set tas.subQuest = sq.name where sq.name not like ''").executeUpdate();
					em.createNativeQuery("update testAnswerSubQuestion tas set tas.idSubQuestion = null").executeUpdate();
					i.setWert("28");
					em.merge(i);
					utx.commit();
					System.out.println("Update FragenGruppen DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<29) {
			}

			if ( verNr<30) {
				// The same doUpdate15 as for version 15 runs again in the steps below 30, 31 and
				// 32.
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					i.setWert("30");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr<31) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 32) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					i.setWert("32");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr<33 ) {
				// update der QuestionTextHistory - die ersten Einträge müssen gesetzt werden
				try {
					utx.begin();
					String sql = "select new daten.database.QuestionTextHistory(q.id, t.text) from Question q join q.moodleTexte t where INDEX(t) = 0 ";
					List<QuestionTextHistory> qt = em.createQuery(sql, QuestionTextHistory.class).getResultList();
					qt.forEach(qt2 -> em.persist(qt2));
					i.setWert("33");
					em.merge(i);

					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr< 35 ) {
				System.out.println("LehrerKlasse: Gewichtung auf 1 setzen");
				// Sets gewichtung to 1.0 on every LehrerKlasse.
				try {
					utx.begin();
					String sql = "update LehrerKlasse lk set lk.gewichtung = 1.0";
					em.createQuery(sql).executeUpdate();
					i.setWert("35");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr< 36 ){
				System.out.println("Tests anpassen an ID des LK-Objekts");
				// Activities without idLk get their path recomputed through definePath().
				try {
					utx.begin();
					String sql = "select a from Activity a where a.idLk is null";
					List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
					for(Activity a : empt_act){
						a.definePath();
						em.merge(a);
					}
					i.setWert("36");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<37 ){
				System.out.println("Activity-Path setzen");
				// One fixed activity and all activities with an empty path get definePath(), in
				// one transaction together with the version.
				try {
					utx.begin();
					String sql;
					sql = "select a from Activity a where a.id = 94596113";
					em.createQuery(sql, Activity.class).getResultStream().findFirst().ifPresent(a ->{
						a.definePath();
						em.merge(a);
					});


					sql = "select a from Activity a where a.path = ''";
					List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
					for(Activity a : empt_act){
						a.definePath();
						em.merge(a);
					}


					i.setWert("37");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<38 ){
				System.out.println("Cloze-Questions Fehlerbehebung");
				// Each cloze question's text with answers is escaped with escapeJavaScript, and
				// its subquestions are rebuilt from the result.
				try {
					utx.begin();
					String sql;
					sql = "select q from Question q where q.questionType = at.letto.dto.enums.QuestionType.MoodleCloze";
					em.createQuery(sql, Question.class).getResultStream().forEach(q ->{
						String txt = q.getTextWithAnswers();
						txt = StringEscapeUtils.escapeJavaScript(txt);
						q.setSubQuestionsFromText(txt);
					});
					i.setWert("38");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			// Each question with a licence key is cloned and test-decrypted. Only when that
			// reports an error are text and Maxima code decrypted with the fixed key and the
			// question encrypted again, in its own transaction. A value from ENCRYPT.md5falsch
			// that differs from the second ";" field of the licence key is only printed. The
			// version is written afterwards regardless.
			if (verNr<40 ){
				System.out.println("Anpassung Fragenverschlüsselung");
				String licInfo = "SRDP-Mathe=LeTTo";
				String key = "LeTTo";
				em.createQuery("select q from Question q where q.licenceKey is not null and q.licenceKey <> '' ", Question.class).
				getResultStream().forEach(q ->{
					Question q1 = q.clone();
					q1.decryptQuestion(key);
					if ( q1.isDecryptError() ) {
						try {
							String txt = q.getQuestionText().getText();
							txt = ENCRYPT.decrypt(txt, key.toCharArray());
							String maxima = ENCRYPT.decrypt(q.getMaxima(), key.toCharArray());
							String md5 = q.getLicenceKey().split(";")[1];
							String md5_N = ENCRYPT.md5falsch(txt);
							q.getQuestionText().setText(txt);
							q.setMaxima(maxima);
							q.encryt("SRDP-Mathe", "LeTTo", true);
							utx.begin();
							em.merge(q);
							utx.commit();
							if (!md5.equals(md5_N)) {
								System.out.println(q.getName() + " konnte eventuell nicht entschlüsselt werden");
							}
						} catch (Exception e3) {
							try {
								utx.rollback();
							} catch (IllegalStateException | SecurityException | SystemException e4) {
							}
							e3.printStackTrace();
						}
					}
				});


				try {
					utx.begin();
					i.setWert("40");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<41 ){
				// Adds the HtmlQuestion activity type through InitDB.
				System.out.println("Neuer Activity-Typ HTML-Question");
				try {
					utx.begin();
					InitDB.createActivityType(em, "HtmlQuestion","htmlquestion.png");
					i.setWert("41");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			// Runs changes6500.sql line by line through updateSql(). Failing statements there are
			// swallowed, so the version is written regardless.
			if (verNr<6505 ){
				System.out.println("Update für > Rev. 6500");
				updateSql("sql/changes6500.sql");
				try {
					utx.begin();
					i.setWert("6505");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
		}
		// Reached only when no migration step returned early.
		ejbService.update();
	}

	/**
	 * Initialer Setup
	 */
	public void initSetup() {
		// Cleans the global settings, reloads the cache and writes the defaults. Entries with
		// empty text are deleted. Of several entries with one name, the first is kept and takes
		// "1" if any further Boolean entry is not "0", and the rest are deleted; "registrierung"
		// rows "0" and "1" leave one row "1". Defaults are written with init true, so existing
		// texts stay.
		var x=em.createQuery("select c from GlobalConfig c where c.schule is null",GlobalConfig.class).getResultStream().collect(Collectors.groupingBy(GlobalConfig::getName));
		for (var k: x.keySet()) {
			// bereinigen
			var i=x.get(k).iterator();
			while (i.hasNext()) {
				var c=i.next();
				if (c!=null) {
					if (c.getText()==null || c.getText().isEmpty()) {
						// delete() also removes the entry from the cache, which at this point may
						// still be empty; remove() ignores that.
						delete(c);
						i.remove();
					}
				}
			}
			List<GlobalConfig> list = x.get(k);
			// After the cleaning, the list may be down to one entry or none, and then nothing is
			// merged.
			if (list.size()>1) {
				i=list.iterator();
				GlobalConfig main=i.next();
				while (i.hasNext()) {
					GlobalConfig c=i.next();
					if (c.getTyp()!=null && c.getText()!=null && c.getTyp().equals(ConfigTyp.BOOLEAN)) {
						if (!c.getText().equals("0")) main.setText("1");
					}
					delete(c);
					i.remove();
				}
				save(main);
			}
		}
		// Reloaded so that the set() calls below find the cleaned entries and do not create
		// duplicates.
		conf=GlobalConfig.load(em);

		InputStream mac = Conf.getResourceAsStream("moodle.mac");
		String moodleMac = new BufferedReader(new InputStreamReader(mac)).lines().collect(Collectors.joining("\n"));
		// Doubles single quotes: "a'b" becomes "a''b".
		moodleMac=moodleMac.replaceAll("'","''"); // einfache Hochkommas verdoppeln
		set("moodle.mac",moodleMac,false,false,"Package-Daten, die für Maxima geladen werden sollen",true);

		// Pfad-Variablen
		set("pathProjektAbgaben","/opt/letto/projekt/",false,false,"Pfad, unter dem Projekt-Abgaben von Schülern gespeichert werden",true);
		set("pathUserPhotos","/opt/letto/images/photos/",false,false,"Pfad, unter dem Fotos von Schülern unter ihrer Sokrates-ID gespeichert sind",true);
		set("pathImages","/opt/letto/images/",false,false,"Pfad, unter dem die Dateien der Testfragen gespeichert sind",true);
		set("webPathImages","/images/",false,false,"Webpfad, unter dem die Dateien aufrufbr sind",true);
		set("pathDatabaseBackup","/opt/letto/backup/",false,false,"Pfad, unter dem Datenbank-Backups gespeichert werden",true);
		set("pathTex","/opt/letto/tex/",false,false,"Pfad, unter dem Tex-Daten gespeichert werden",true);
		set("schuelerPhoto","SokratesID",false,false,"Import von Schüler-Bildern nach Sokrates-ID oder Voname.Nachname",true);

		set("configFile","/opt/letto/config.json",false,false,"Konfigurationsdatei für globale Einstellungen",true,null,true);
		set("maximaPath","maxima",false,false,"Anwendungspfad von Maxima",true,null,true);
		set("javascriptWebPath","/js/",false,false,"Web-Pfad, unter dem die lokale Javascript-Library verfügbar ist",true,null,true);
		set("javascriptFilesystemPath","/opt/letto/js/",false,false,"Pfad zu lokalem Javascript-Verzeichnis",true,null,true);
		set("forceJavascriptPath","",false,false,"Web-Pfad zu allen notwendigen JS-Libraries, es erfolgt keine Kontrolle der Verfügbarkeit, wenn dieser Wert gesetzt ist!",true,null,true);

		// allgemeine Optionen
		set("registrierung"	,false,false,false,"Selbstregistrierung über mail-Adresse erlauben",true,null,false);
		set("registrierungKurs"	,false,false,false,"Selbstregistrierung nur mit gültigem Kurs-Key",true,null,false);
		set("BewertungsGruppen","Prüfung;Hausübung;Mitarbeit;Referat",false,false,"Mögliche Gruppierungen von Beurteilungen",true);
		set("pluginpath"	,"/opt/letto/plugins",false,false,"Pfad für Plugins am Server",true,null,true);
		set("userBewertungen" ,"",true,false,"Beurteilungen für User, wird für jeden User überschrieben",true);
		set("addLehrerKuerzel" ,false,false,false,"Lehrer beim Import mit l- am Beginn ergänzen",true);
		set("testBereiche","*Reading-30-0, Listening-30-0, Writing-40-0*Typ1 Aufgaben-60-0, Typ2 Aufgaben-40-0",false,false,"Definition der möglichen Testbereiche wie Reading, Listening, ...",true);

		// Bild am Hauptschirm als Base64
		ClassLoader classLoader = getClass().getClassLoader();
		// letto.gif is read as a file from the classpath and stored as Base64 in the "image"
		// default. A read failure is only printed and leaves "".
		String lettoImg ="";
		try {
			File inputFile = new File(classLoader.getResource("letto.gif").getFile());
			InputStream finput = new FileInputStream(inputFile);
			byte[] imageBytes = new byte[(int)inputFile.length()];
			finput.read(imageBytes, 0, imageBytes.length);
			finput.close();
			lettoImg = Base64.getEncoder().encodeToString(imageBytes);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		set("image",lettoImg,false,false,"Angezeigtes Bild am Hauptschirm, Typ muss auf Image gesetzt werden",true);
		set("schulname","LeTTo",false,false,"Schulbezeichnung, die links oben im Hauptfenster angezeigt wird",true);
		set("startSchulstufe",9,false,false,"Schulstufe, die in der ersten Klasse vorliegt. (HTL: 9, AHS, NMS: 5, Volksschule: 1)",true);


		// allgemeine Fragen-Parameter
		set("EH_Fehler",0.1,true,true,"Abzüge bei Einheitenfehler ",true);
		set("Toleranz","1%",true,true,"Default-Wert für Toleranz",true);
		set("SQ_Prozent","50%",true,true,"Prozentwert bei hinzugefügter Teilantwort ",true);
		set("AllowEmptyQuest",1,true,true,"Definiert, ob Fragen unvollständig gespeichert werden dürfen (0:nein/1:ja) ",true);
		set("ShowWarningEmptyQuest",0,true,true,"Definiert, ob bei unvollständigen Fragen eine Warnung angezeigt wird (0:nein/1:ja) ",true);
		set("DocEnd","\n\\end{document}\n",true,true,"Definiert das Ende eines Tex-Documents",true);
		set("DocInit","\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{Prof. Max Mustermann\n}",true,true,"Definiert die Startseite eines TEX-Dokuments",true);
		set("DocInitQuestion","\\documentclass[11pt,german,a4paper]{article}\n\\def\\name{Prof. Max Mustermann}\n",true,true,"Beginn des Dokuments mit Definition der Dokumentklasse",true);
		set("DocInitTest","\\documentclass[11pt,german,a4paper]{article}",true,true,"Testdefinition mit Definition der Dokumentklasse",true);
		set("DocStart","\\PageNormal\n\\begin{document}",true,true,"TEX-Definitonen bis incl. \\begindocument",true);
		set("DocStartQuestion","\\PageQuestion\n\\begin{document}",true,true,"TEX-Definitonen für eine Question bis inkl. \\begindocument",true);
		set("DocStartTest","\\PageTest\n\\begin{document}",true,true,"TEX-Definitonen für einen Test bis inkl. \\begindocument",true);

		set("TEX_Parameter","-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f",false,false,"TEX-Paramter für LATEX",true);
		set("TEX_Compiler","pdflatex",false,false,"Commandline-Aufruf der TEX-Compilers",true,null,true);
		set("TexDocs","/opt/letto/tex",false,false,"Pfad für die Tex Dateien",true,null,true);
		set("PDFPfad","/opt/letto/pdf",false,false,"Pfad für die PDF-Dateien",true,null,true);
		set("DefaultPfad","/opt/letto/xml",false,false,"Pfad für die XML-Export-Dateien",true,null,true);
		set("ExportPfad","/opt/letto/export",false,false,"Pfad für die Export-Dateien",true,null,true);
		set("ImagePfad","/opt/letto/img",false,false,"Pfad für die Bild-Dateien beim Erzeugen von Tex-Dokumenten",true,null,true);
		set("TempPath","/opt/letto/tmp",false,false,"Pfad für temporäre Dateien",true,null,true);

		set("script_path", "/opt/letto", false, false, "Pfad für alle Scripts zum Update/Starten/Stoppen/... des Servers", false, null, true);
		remove("restartServer"); // Konfiguration entfernen
		remove("updateServer"); // Konfiguration entfernen

		set("WatchdogFile","/opt/letto/lettowatchdog",false,false,"Datei für den Watchdog vom Betriebssystem",true,null,true);

		set("LDAPServer","",false,false,"Bezeichnung des LDAP-Servers",true,null,true);
		set("LDAPparams","",false,false,"Parameter der LDAP Verbindung (Strichpunkt-getrennt: par1=wert1;par2=wert2",true,null,true);

		set("restKey","",false,false,"Identification für Lizenz-Server",true,null,true);

		set("showTestResults",true,false, true,"Anzeige der Testergebisse mit Lösungen freischalten",true,null,false);

		set("mailParams"	,"mail.smtp.host=smtp.gmail.com;mail.smtp.socketFactory.port=465;mail.smtp.socketFactory.class=javax.net.ssl.SSLSocketFactory;mail.smtp.auth=true;mail.smtp.port=465",false,false,"Parameter zur Konfiguration des Mail-Servers, Konfiguration bitte über Globale Mail-Einstellungen",true,null,true);
		set("exchange",false,false,false,"Daten-Austausch-Server",true,null,false);
		set("ADServer","",false,false,"Name des Active-Directory-Servers",true,null,true);
		set("domain","meineDomain.local",false,false,"Domain-Bezeichnung (zB.: meineschule.example",true,null,true);
		set("maximaForSave",true, true,true,"1: Maxima wird vor dem Speichern der Frage aufgerufen; 0: Kein Maxima-Aufruf",true );
		set("questChangeTestSolved",0,true,false,"Angabe, ob Fragen auch in bereits gespeicherten Tests verändert werden dürfen: 0:Ja, 1:Rückfrage, 2:Nein",true );
		set("angezeigteBeurteilungen","[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Schularbeit, Mahnung, Noten]",true,false,"Angabe, welche Beurteilungsarten im Katalog angezeigt werden sollen. Einstellbar über den Katalog und den Setup-Button",true);
		set("lastSelectedCategory","",true,false,"Zuletzt vom Benutzer ausgewählte Kategorie",true);
		set("defaultTestConfig","",true,false,"Benutzerdefinierte Testeinstellungen",true);

		set("datasetDefault","default;;0;I1-10\n" +
				"R;Ohm;0;E12:1k-100k\n" +
				"L;H;0;1m-100m\n" +
				"C;F;0;E12:1n-100n\n",true,false,"Angaben, welche Werte und Einheiten Datensätze zugewiesen bekommen",true);
		set("dialogSize", "1000;600", true, true, "Größe des Fragen-Vorschau-Dialoges im Format Breite;Höhe", true);
		set("focusLostBySizeChange", false,false, false, "Fokus-Lost-Event bei Tests auch durch Größenänderung", true);
		set("showQuestionCount", false, true, true, "Anzeige der Anzahl an Fragen bei jeder Kategorie ", true);
		set("alleGegenstaende", false, false, false, "Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ", true);
		set("privateKategorien", false, false, false, "Benutzer können Kategorien für andere Benutzer unsichtbar machen (private Kategorien) ", true);
		set("exportFormat", "ISO", true,true, "Codierung von exportierten Dateien: UTF8 oder ISO", true);
		set("csvTrennzeichen", ";", true,true, "CSV-Trennzeichen", true);
		set("csvKomma", "", true,true, "CSV-Zahlenformat, Leer: Systemeinstellungen", true);


		// Fehlermeldungen
		set("errTimerCalcErg","Fehler beim Berechnen der Lösung für die Frage",false,false,"Fehlermeldung bei Lösungsberechnung",true,null,true);
		set("errTimerAngabe","Fehler beim Rendern des Angabetextes",false,false,"Fehlermeldung bei AngabeMitZahlen",true,null,true);
		set("errTimerAntwort","Fehler beim Rendern von Antworten",false,false,"Fehlermeldung beim Rendern von Antworten",true,null,true);

		set("rdpfragen.sty","% =============================================================================\n" +
				"% Maturafragen                                      DI Max Beispiel, 7.6.2016\n" +
				"% =============================================================================\n" +
				"%\\documentclass[11pt]{article}\n" +
				"\n" +
				"\\usepackage{amssymb}\n" +
				"\\usepackage[T1]{fontenc}\n" +
				"\\usepackage[utf8]{inputenc}\n" +
				"\\usepackage[american,naustrian]{babel}\n" +
				"\\usepackage{makeidx}\n" +
				"\\usepackage{color}\n" +
				"\\usepackage{xcolor}\n" +
				"\\usepackage{listings}\n" +
				"\\usepackage{float}\n" +
				"\\usepackage{latexsym}\n" +
				"\\usepackage{array}\n" +
				"\\usepackage{longtable}\n" +
				"\\usepackage{tabularx}\n" +
				"\\usepackage{textcomp}\n" +
				"\\usepackage{verbatim}\n" +
				"\\usepackage{ifthen}\n" +
				"\\usepackage{hyperref}\n" +
				"\\usepackage{multirow}\n" +
				"\\usepackage{pdfpages}\n" +
				"\\usepackage{marvosym}\n" +
				"\\usepackage{twoopt}\n" +
				"\\usepackage{picinpar}\n" +
				"\\usepackage{graphicx}\n" +
				"\\usepackage{ulem}\n" +
				"\\usepackage[a4paper,width=186mm,height=276mm,hmargin=6.5mm,vmargin=10mm]{geometry}\n" +
				"\\usepackage{tikz}\n" +
				"\\usetikzlibrary{calc}\n" +
				"\\usepackage{amsmath}\n" +
				"\n" +
				"% Variable Textbausteine:\n" +
				"% -----------------------\n" +
				"\\def\\schule{~}\n" +
				"\\def\\Schule#1{\\def\\schule{#1}}\n" +
				"\\def\\pruefungsgebiet{~}\n" +
				"\\def\\Pruefungsgebiet#1{\\def\\pruefungsgebiet{#1}}\n" +
				"\\def\\pruefer{~}\n" +
				"\\def\\Pruefer#1{\\def\\pruefer{#1}}\n" +
				"\\def\\beisitzer{~}\n" +
				"\\def\\Beisitzer#1{\\def\\beisitzer{#1}}\n" +
				"\\def\\jahrgang{~}\n" +
				"\\def\\Jahrgang#1{\\def\\jahrgang{#1}}\n" +
				"\\def\\datum{~}\n" +
				"\\def\\Datum#1{\\def\\datum{#1}}\n" +
				"\\def\\themenbereich{~}\n" +
				"\\def\\Themenbereich#1{\\def\\themenbereich{#1}}\n" +
				"\\def\\kandidat{~}\n" +
				"\\def\\Kandidat#1{\\def\\kandidat{#1}}\n" +
				"\\def\\kategorie{~}\n" +
				"\\def\\Kategorie#1{\\def\\kategorie{#1}}\n" +
				"\\def\\katD{D}\n" +
				"\\def\\katE{E}\n" +
				"\\def\\katSF{SF}\n" +
				"\\def\\katWF{WF}\n" +
				"\\def\\katKP{KP}\n" +
				"\\def\\katLFS{LFS}\n" +
				"\\def\\termin{~}\n" +
				"\\def\\Termin#1{\\def\\termin{#1}}\n" +
				"\n" +
				"% Farben:\n" +
				"% -------\n" +
				"\\definecolor{colx}{RGB}{38,80,164}\n" +
				"\\definecolor{grau}{rgb}{0.8,0.8,0.8}\n" +
				"\n" +
				"% Schriftarten:\n" +
				"% -------------\n" +
				"\\newfont{\\fontbigbold}{phvb8t scaled 1200}\n" +
				"\\newfont{\\fontbold}{phvb8t scaled 1000}\n" +
				"\\newfont{\\fontnormal}{phvr8t scaled 1000}\n" +
				"\\newfont{\\fontsmall}{phvr8t scaled 900}\n" +
				"\\newfont{\\fontverysmall}{phvr8t scaled 750}\n" +
				"\\newfont{\\fonttiny}{phvr8t scaled 600}\n" +
				"\n" +
				"% Linienbreiten:\n" +
				"% --------------\n" +
				"\\tikzset{w1/.style={line width=0.2mm}}\n" +
				"\\tikzset{w2/.style={line width=0.45mm}}\n" +
				"\\tikzset{w3/.style={line width=0.9mm}}\n" +
				"\n" +
				"% ------------------------------------------------------------------------\n" +
				"\\long\\def\\Aufgabenstellung#1{\\newpage\n" +
				"% ------------------------------------------------------------------------\n" +
				"\\begin{tikzpicture}[x=1mm,y=1mm]\n" +
				"\\def\\breite{185}\n" +
				"\\def\\hoehe{275}\n" +
				"\n" +
				"% Koordinaten:\n" +
				"% ------------\n" +
				"\\coordinate (lu) at (0,0);\n" +
				"\\coordinate (ru) at (\\breite,0);\n" +
				"\\coordinate (lo) at (0,\\hoehe);\n" +
				"\\coordinate (ro) at (\\breite,\\hoehe);\n" +
				"\\coordinate (l1) at (0,6);\n" +
				"\\coordinate (l2) at (0,18);\n" +
				"\\coordinate (l3) at (0,57);\n" +
				"\\coordinate (l4) at ($(l3)+(0,12.5)$);\n" +
				"\\coordinate (l5) at ($(l3)+(0,20)$);\n" +
				"\\coordinate (l6) at ($(l5)+(0,12.5)$);\n" +
				"\\coordinate (l7) at ($(l5)+(0,20)$);\n" +
				"\\coordinate (l8) at ($(l7)+(0,7.5)$);\n" +
				"\\coordinate (l9) at ($(l8)+(0,7.5)$);\n" +
				"\\coordinate (a7) at ($(l7)+0.167*(\\breite,0)$);\n" +
				"\\coordinate (b7) at ($(l7)+0.333*(\\breite,0)$);\n" +
				"\\coordinate (c7) at ($(l7)+0.5*(\\breite,0)$);\n" +
				"\\coordinate (d7) at ($(l7)+0.667*(\\breite,0)$);\n" +
				"\\coordinate (e7) at ($(l7)+0.833*(\\breite,0)$);\n" +
				"\\coordinate (a3) at ($(l3)+(54,0)$);\n" +
				"\\coordinate (l15) at ($(lo)-(0,15)$);\n" +
				"\\coordinate (l14) at ($(l15)-(0,6)$);\n" +
				"\\coordinate (l13) at ($(l14)-(0,7.5)$);\n" +
				"\\coordinate (l12) at ($(l13)-(0,7.5)$);\n" +
				"\\coordinate (l11) at ($(l12)-(0,7.5)$);\n" +
				"\\coordinate (l10) at ($(l11)-(0,12)$);\n" +
				"\\coordinate (a15) at ($(l15)+(36,0)$);\n" +
				"\\coordinate (d15) at ($(l15)+(\\breite,0)-(30,0)$);\n" +
				"\\coordinate (e15) at ($(l15)+(\\breite,0)-(15,0)$);\n" +
				"\\coordinate (b15) at ($(l15)!0.333!(e15)$);\n" +
				"\\coordinate (c15) at ($(l15)!0.667!(e15)$);\n" +
				"\\coordinate (b11) at (l11-|b15);\n" +
				"\\coordinate (c11) at (l11-|c15);\n" +
				"\\coordinate (e11) at (l11-|e15);\n" +
				"\\coordinate (l111) at ($(l11)!0.167!(b11)$);\n" +
				"\\coordinate (l112) at ($(l11)!0.333!(b11)$);\n" +
				"\\coordinate (l113) at ($(l11)!0.5!(b11)$);\n" +
				"\\coordinate (l114) at ($(l11)!0.667!(b11)$);\n" +
				"\\coordinate (l115) at ($(l11)!0.833!(b11)$);\n" +
				"\n" +
				"% Linien:\n" +
				"% -------\n" +
				"\\fill [grau] (l14) rectangle (e15) (l12-|b11) rectangle (l13-|c11)\n" +
				"             (l8) rectangle (ru|-l9) (l6) rectangle (ru|-l7);\n" +
				"\\draw [w3] (lu) rectangle (ro);\n" +
				"\\draw [w2] (l15)--+(\\breite,0) (l11)--+(\\breite,0) (a15)--(a15|-lo)\n" +
				"           (d15)--(d15|-lo) (b11)--(b15) (c11)--(c15);\n" +
				"\\draw [w1] (e11)--(e15) (l14)--(l14-|e15) (l13-|b15)--(l13-|e15)\n" +
				"           (l12)--(l12-|e15) (l10)--+(\\breite,0) (l111)--(l111|-l12)\n" +
				"           (l112)--(l112|-l12) (l113)--(l113|-l12) (l114)--(l114|-l12)\n" +
				"           (l115)--(l115|-l12);\n" +
				"\\draw [w2] (l2)--+(\\breite,0) (l7)--+(\\breite,0) (l9)--+(\\breite,0)\n" +
				"           (e7)--(e7|-l2) (l3)--(l3-|e7) (l5)--(l5-|e7);\n" +
				"\\draw [w1] (l8)--+(\\breite,0) (l6)--+(\\breite,0) (l4)--+(\\breite,0)\n" +
				"           (l3-|e7)--(l3-|ru) (a3)--(a3|-l4) (a7)--(a7|-l8) (b7)--(b7|-l8)\n" +
				"           (c7)--(c7|-l8) (d7)--(d7|-l8) (e7)--(e7|-l8) (l1)--+(\\breite,0);\n" +
				"\n" +
				"% HTL-Logo:\n" +
				"% ---------\n" +
				"\\begin{scope}[yshift=-10.5mm,xshift=-13mm,y=0.12pt,x=0.12pt]\n" +
				"\\path[fill=black,nonzero rule] (430.6450,6465.1800) -- (430.6450,6465.1800) -- (429.8400,6461.1600) -- (429.0310,6457.1400)\n" +
				"-- (428.2270,6453.9300) -- (425.8090,6451.5200) -- (424.1990,6449.1000) -- (420.9770,6447.5000) -- (418.5630,6446.6900)\n" +
				"-- (411.3130,6446.6900) -- (406.4800,6449.1000) -- (406.4800,6446.6900) -- (396.0080,6446.6900) -- (396.0080,6495.7200)\n" +
				"-- (406.4800,6495.7200) -- (406.4800,6478.8400) -- (412.1170,6482.0500) -- (414.5350,6482.8600) -- (417.7580,6483.6600)\n" +
				"-- (420.1720,6482.8600) -- (423.3950,6482.0500) -- (425.0080,6480.4500) -- (427.4220,6478.8400) -- (428.2270,6475.6300)\n" +
				"-- (429.8400,6472.4100) -- (430.6450,6465.1800) -- cycle(419.3670,6465.1800) -- (419.3670,6465.1800) -- (418.5630,6469.2000)\n" +
				"-- (417.7580,6472.4100) -- (415.3400,6474.0200) -- (412.9260,6474.8200) -- (409.7030,6474.0200) -- (406.4800,6473.2100)\n" +
				"-- (406.4800,6454.7300) -- (414.5350,6454.7300) -- (416.9490,6457.1400) -- (418.5630,6460.3600) -- (419.3670,6465.1800);\n" +
				"\\path[fill=black,nonzero rule] (450.7810,6487.6800) -- (439.5040,6487.6800) -- (439.5040,6495.7200) -- (450.7810,6495.7200)\n" +
				"-- (450.7810,6487.6800) -- cycle(450.7810,6446.6900) -- (439.5040,6446.6900) -- (439.5040,6482.0500) -- (450.7810,6482.0500);\n" +
				"\\path[fill=black,nonzero rule] (462.0550,6446.6900) -- (473.3323,6446.6900) -- (473.3323,6495.7173) -- (462.0550,6495.7173)\n" +
				"-- (462.0550,6446.6900) -- cycle;\n" +
				"\\path[fill=black,nonzero rule] (516.8280,6446.6900) -- (505.5510,6446.6900) -- (505.5510,6450.7100) -- (503.1330,6449.1000)\n" +
				"-- (500.7190,6447.5000) -- (498.3050,6445.8900) -- (492.6640,6445.8900) -- (489.4450,6447.5000) -- (487.8320,6449.1000)\n" +
				"-- (485.4140,6450.7100) -- (483.8050,6453.9300) -- (483.0000,6457.1400) -- (482.1950,6460.3600) -- (482.1950,6468.3900)\n" +
				"-- (483.0000,6472.4100) -- (484.6090,6475.6300) -- (486.2190,6478.0400) -- (488.6370,6480.4500) -- (491.0550,6482.0500)\n" +
				"-- (494.2730,6482.8600) -- (496.6910,6483.6600) -- (501.5230,6482.8600) -- (505.5510,6481.2500) -- (505.5510,6495.7200)\n" +
				"-- (516.8280,6495.7200) -- (516.8280,6446.6900) -- cycle(505.5510,6456.3400) -- (505.5510,6474.0200) -- (503.9410,6474.8200)\n" +
				"-- (497.4960,6474.8200) -- (495.0820,6472.4100) -- (493.4690,6469.2000) -- (493.4690,6459.5500) -- (495.0820,6457.1400)\n" +
				"-- (496.6910,6454.7300) -- (503.1330,6454.7300) -- (505.5510,6456.3400);\n" +
				"\\path[fill=black,nonzero rule] (561.1290,6446.6900) -- (549.8520,6446.6900) -- (549.8520,6450.7100) -- (545.0200,6447.5000)\n" +
				"-- (542.6020,6445.8900) -- (539.3790,6445.8900) -- (534.5470,6446.6900) -- (532.9380,6447.5000) -- (531.3280,6449.1000)\n" +
				"-- (529.7150,6450.7100) -- (528.9100,6453.1200) -- (528.1050,6459.5500) -- (528.1050,6482.0500) -- (539.3790,6482.0500)\n" +
				"-- (539.3790,6460.3600) -- (540.1880,6457.1400) -- (541.7970,6455.5300) -- (544.2150,6454.7300) -- (547.4340,6455.5300)\n" +
				"-- (549.8520,6457.1400) -- (549.8520,6482.0500) -- (561.1290,6482.0500);\n" +
				"\\path[fill=black,nonzero rule] (606.2340,6446.6900) -- (594.9570,6446.6900) -- (594.9570,6469.2000) -- (594.1520,6471.6100)\n" +
				"-- (592.5430,6474.0200) -- (586.9020,6474.0200) -- (583.6800,6472.4100) -- (583.6800,6446.6900) -- (572.4060,6446.6900)\n" +
				"-- (572.4060,6482.0500) -- (583.6800,6482.0500) -- (583.6800,6478.8400) -- (589.3160,6482.0500) -- (591.7340,6482.8600)\n" +
				"-- (594.9570,6483.6600) -- (599.7890,6482.8600) -- (601.4020,6481.2500) -- (603.0120,6479.6400) -- (604.6210,6478.0400)\n" +
				"-- (605.4300,6475.6300) -- (606.2340,6470.0000);\n" +
				"\\path[fill=black,nonzero rule] (648.9220,6450.7100) -- (648.9220,6446.6900) -- (648.1170,6442.6700) -- (646.5040,6439.4600)\n" +
				"-- (644.0900,6437.0500) -- (641.6720,6435.4400) -- (638.4530,6434.6400) -- (630.3980,6433.8300) -- (623.9570,6433.8300)\n" +
				"-- (618.3160,6435.4400) -- (618.3160,6444.2800) -- (619.9260,6444.2800) -- (621.5390,6443.4800) -- (623.9570,6442.6700)\n" +
				"-- (626.3670,6441.8700) -- (628.7850,6441.8700) -- (633.6170,6442.6700) -- (636.8440,6444.2800) -- (637.6450,6446.6900)\n" +
				"-- (638.4530,6450.7100) -- (638.4530,6451.5200) -- (633.6170,6448.3000) -- (631.2030,6447.5000) -- (625.5660,6447.5000)\n" +
				"-- (623.1480,6448.3000) -- (620.7300,6449.9100) -- (618.3160,6452.3200) -- (616.7070,6454.7300) -- (615.8980,6457.9500)\n" +
				"-- (615.0940,6461.1600) -- (614.2890,6465.9800) -- (615.0940,6469.2000) -- (615.8980,6473.2100) -- (616.7070,6476.4300)\n" +
				"-- (619.1210,6478.8400) -- (620.7300,6480.4500) -- (623.9570,6482.0500) -- (626.3670,6482.8600) -- (629.5940,6483.6600)\n" +
				"-- (634.4260,6482.8600) -- (638.4530,6480.4500) -- (638.4530,6482.0500) -- (648.9220,6482.0500) -- (648.9220,6450.7100)\n" +
				"-- cycle(638.4530,6457.9500) -- (638.4530,6474.0200) -- (636.0350,6474.8200) -- (630.3980,6474.8200) -- (627.9800,6472.4100)\n" +
				"-- (626.3670,6469.2000) -- (625.5660,6465.1800) -- (626.3670,6461.1600) -- (627.1760,6458.7500) -- (629.5940,6456.3400)\n" +
				"-- (635.2300,6456.3400) -- (638.4530,6457.9500);\n" +
				"\\path[fill=black,nonzero rule] (725.4450,6446.6900) -- (725.4450,6469.2000) -- (724.6450,6472.4100) -- (723.0350,6474.0200)\n" +
				"-- (718.1840,6474.0200) -- (714.9690,6472.4100) -- (714.9690,6446.6900) -- (703.6910,6446.6900) -- (703.6910,6472.4100)\n" +
				"-- (702.0820,6474.0200) -- (698.8630,6474.0200) -- (696.4450,6473.2100) -- (694.0310,6472.4100) -- (694.0310,6446.6900)\n" +
				"-- (682.7540,6446.6900) -- (682.7540,6482.0500) -- (694.0310,6482.0500) -- (694.0310,6478.8400) -- (698.8630,6482.0500)\n" +
				"-- (701.2770,6482.8600) -- (704.5000,6483.6600) -- (707.7190,6482.8600) -- (710.1370,6482.0500) -- (712.5550,6479.6400)\n" +
				"-- (714.1680,6477.2300) -- (719.7890,6482.0500) -- (723.0350,6482.8600) -- (725.4450,6483.6600) -- (730.2660,6482.8600)\n" +
				"-- (731.8750,6481.2500) -- (733.4800,6480.4500) -- (735.9220,6476.4300) -- (735.9220,6446.6900);\n" +
				"\\path[fill=black,nonzero rule] (759.2850,6487.6800) -- (747.2030,6487.6800) -- (747.2030,6495.7200) -- (759.2850,6495.7200)\n" +
				"-- (759.2850,6487.6800) -- cycle(758.4490,6446.6900) -- (747.2030,6446.6900) -- (747.2030,6482.0500) -- (758.4490,6482.0500);\n" +
				"\\path[fill=black,nonzero rule] (783.4220,6446.6900) -- (777.7970,6446.6900) -- (775.3870,6447.5000) -- (773.7810,6449.1000)\n" +
				"-- (772.1720,6450.7100) -- (771.3400,6452.3200) -- (770.5350,6457.9500) -- (770.5350,6474.8200) -- (766.5160,6474.8200)\n" +
				"-- (766.5160,6482.0500) -- (770.5350,6482.0500) -- (770.5350,6492.5000) -- (781.8160,6492.5000) -- (781.8160,6482.0500)\n" +
				"-- (792.2930,6482.0500) -- (792.2930,6474.8200) -- (781.8160,6474.8200) -- (781.8160,6458.7500) -- (782.6170,6456.3400)\n" +
				"-- (784.2270,6454.7300) -- (787.4690,6453.9300) -- (789.0780,6453.9300) -- (791.4880,6454.7300) -- (792.2930,6454.7300)\n" +
				"-- (792.2930,6447.5000) -- (788.2730,6446.6900) -- (783.4220,6446.6900);\n" +
				"\\path[fill=black,nonzero rule] (850.3010,6446.6900) -- (819.6720,6446.6900) -- (819.6720,6453.9300) -- (836.6090,6474.0200)\n" +
				"-- (820.4770,6474.0200) -- (820.4770,6482.0500) -- (850.3010,6482.0500) -- (850.3010,6474.8200) -- (832.5590,6455.5300)\n" +
				"-- (850.3010,6455.5300);\n" +
				"\\path[fill=black,nonzero rule] (892.1760,6446.6900) -- (880.8910,6446.6900) -- (880.8910,6450.7100) -- (875.2660,6447.5000)\n" +
				"-- (872.8240,6445.8900) -- (869.6090,6445.8900) -- (864.7930,6446.6900) -- (863.1840,6447.5000) -- (861.5740,6449.1000)\n" +
				"-- (860.7420,6450.7100) -- (859.1330,6453.1200) -- (858.3320,6459.5500) -- (858.3320,6482.0500) -- (869.6090,6482.0500)\n" +
				"-- (869.6090,6460.3600) -- (870.4180,6457.1400) -- (872.0230,6455.5300) -- (875.2660,6454.7300) -- (877.6760,6455.5300)\n" +
				"-- (880.8910,6457.1400) -- (880.8910,6482.0500) -- (892.1760,6482.0500);\n" +
				"\\path[fill=black,nonzero rule] (938.8980,6446.6900) -- (925.2070,6446.6900) -- (916.3400,6461.9600) -- (914.7340,6460.3600)\n" +
				"-- (914.7340,6446.6900) -- (903.4490,6446.6900) -- (903.4490,6495.7200) -- (914.7340,6495.7200) -- (914.7340,6468.3900)\n" +
				"-- (925.2070,6482.0500) -- (938.0980,6482.0500) -- (925.2070,6466.7900);\n" +
				"\\path[fill=black,nonzero rule] (978.3670,6446.6900) -- (967.0820,6446.6900) -- (967.0820,6450.7100) -- (962.2340,6447.5000)\n" +
				"-- (959.0160,6445.8900) -- (956.6090,6445.8900) -- (951.7810,6446.6900) -- (949.3400,6447.5000) -- (947.7340,6449.1000)\n" +
				"-- (946.9340,6450.7100) -- (946.1330,6453.1200) -- (945.3240,6459.5500) -- (945.3240,6482.0500) -- (955.8010,6482.0500)\n" +
				"-- (955.8010,6464.3800) -- (956.6090,6460.3600) -- (956.6090,6457.1400) -- (958.2150,6455.5300) -- (961.4260,6454.7300)\n" +
				"-- (963.8670,6455.5300) -- (967.0820,6457.1400) -- (967.0820,6482.0500) -- (978.3670,6482.0500);\n" +
				"\\path[fill=black,nonzero rule] (1022.6500,6446.6900) -- (1012.1800,6446.6900) -- (1012.1800,6464.3800) -- (1011.3700,6469.2000)\n" +
				"-- (1011.3700,6471.6100) -- (1009.7600,6474.0200) -- (1004.1300,6474.0200) -- (1000.9300,6472.4100) -- (1000.9300,6446.6900)\n" +
				"-- (989.6410,6446.6900) -- (989.6410,6482.0500) -- (1000.9300,6482.0500) -- (1000.9300,6478.8400) -- (1005.7400,6482.0500)\n" +
				"-- (1008.9600,6482.8600) -- (1012.1800,6483.6600) -- (1016.2100,6482.8600) -- (1018.6300,6481.2500) -- (1020.2400,6479.6400)\n" +
				"-- (1021.0400,6478.0400) -- (1021.8400,6475.6300) -- (1022.6500,6470.0000);\n" +
				"\\path[fill=black,nonzero rule] (1056.4900,6487.6800) -- (1054.0700,6487.6800) -- (1051.6700,6488.4800) -- (1048.4300,6487.6800)\n" +
				"-- (1046.8200,6486.8800) -- (1046.0100,6485.2700) -- (1046.0100,6482.0500) -- (1054.0700,6482.0500) -- (1054.0700,6474.8200)\n" +
				"-- (1046.0100,6474.8200) -- (1046.0100,6446.6900) -- (1034.7300,6446.6900) -- (1034.7300,6474.8200) -- (1030.7100,6474.8200)\n" +
				"-- (1030.7100,6482.0500) -- (1034.7300,6482.0500) -- (1034.7300,6482.8600) -- (1035.5300,6489.2900) -- (1037.1400,6490.8900)\n" +
				"-- (1038.7800,6493.3100) -- (1040.3800,6494.1100) -- (1042.8000,6495.7200) -- (1048.4300,6496.5200) -- (1053.2700,6495.7200)\n" +
				"-- (1056.4900,6495.7200);\n" +
				"\\path[fill=black,nonzero rule] (1075.8000,6446.6900) -- (1069.3800,6446.6900) -- (1067.7700,6447.5000) -- (1065.3600,6449.1000)\n" +
				"-- (1064.5500,6450.7100) -- (1063.7100,6452.3200) -- (1062.9200,6457.9500) -- (1062.9200,6474.8200) -- (1058.0900,6474.8200)\n" +
				"-- (1058.0900,6482.0500) -- (1062.9200,6482.0500) -- (1062.9200,6492.5000) -- (1073.3900,6492.5000) -- (1073.3900,6482.0500)\n" +
				"-- (1083.8700,6482.0500) -- (1083.8700,6474.8200) -- (1073.3900,6474.8200) -- (1073.3900,6458.7500) -- (1074.1900,6456.3400)\n" +
				"-- (1075.8000,6454.7300) -- (1079.0500,6453.9300) -- (1081.4600,6453.9300) -- (1083.0700,6454.7300) -- (1083.8700,6454.7300)\n" +
				"-- (1083.8700,6447.5000) -- (1080.6600,6446.6900) -- (1075.8000,6446.6900);\n" +
				"\\path[fill=colx,nonzero rule] (781.0120,6562.0200) -- (1073.3900,6562.0200) .. controls (1082.0700,6562.0200) and (1089.1100,6555.0100)\n" +
				".. (1089.1100,6546.3500) .. controls (1089.1100,6537.7000) and (1082.0700,6530.6800) .. (1073.3900,6530.6800) -- (781.0120,6530.6800)\n" +
				".. controls (772.3320,6530.6800) and (765.2970,6537.7000) .. (765.2970,6546.3500) .. controls (765.2970,6555.0100) and (772.3320,6562.0200)\n" +
				".. (781.0120,6562.0200);\n" +
				"\\path[fill=colx,nonzero rule] (816.4570,6603.4100) -- (1065.3600,6603.4100) .. controls (1072.4600,6603.4100) and (1078.2400,6597.6600)\n" +
				".. (1078.2400,6590.5500) .. controls (1078.2400,6583.4500) and (1072.4600,6577.7000) .. (1065.3600,6577.7000) -- (816.4570,6577.7000)\n" +
				".. controls (809.3550,6577.7000) and (803.5700,6583.4500) .. (803.5700,6590.5500) .. controls (803.5700,6597.6600) and (809.3550,6603.4100)\n" +
				".. (816.4570,6603.4100);\n" +
				"\\path[fill=colx,nonzero rule] (853.5080,6639.5800) -- (1067.7700,6639.5800) .. controls (1073.5500,6639.5800) and (1078.2400,6634.9000)\n" +
				".. (1078.2400,6629.1300) .. controls (1078.2400,6623.3600) and (1073.5500,6618.6800) .. (1067.7700,6618.6800) -- (853.5080,6618.6800)\n" +
				".. controls (847.7230,6618.6800) and (843.0310,6623.3600) .. (843.0310,6629.1300) .. controls (843.0310,6634.9000) and (847.7230,6639.5800)\n" +
				".. (853.5080,6639.5800);\n" +
				"\\path[fill=colx,nonzero rule] (896.1910,6668.5200) -- (1079.8500,6668.5200) .. controls (1083.8300,6668.5200) and (1087.0800,6665.2800)\n" +
				".. (1087.0800,6661.2900) .. controls (1087.0800,6657.2900) and (1083.8300,6654.0500) .. (1079.8500,6654.0500) -- (896.1910,6654.0500)\n" +
				".. controls (892.2070,6654.0500) and (888.9570,6657.2900) .. (888.9570,6661.2900) .. controls (888.9570,6665.2800) and (892.2070,6668.5200)\n" +
				".. (896.1910,6668.5200);\n" +
				"\\path[fill=colx,nonzero rule] (934.0510,6693.8300) -- (1093.5400,6693.8300) .. controls (1096.8800,6693.8300) and (1099.5800,6691.1300)\n" +
				".. (1099.5800,6687.8000) .. controls (1099.5800,6684.4800) and (1096.8800,6681.7800) .. (1093.5400,6681.7800) -- (934.0510,6681.7800)\n" +
				".. controls (930.7070,6681.7800) and (928.0080,6684.4800) .. (928.0080,6687.8000) .. controls (928.0080,6691.1300) and (930.7070,6693.8300)\n" +
				".. (934.0510,6693.8300);\n" +
				"\\path[fill=black,nonzero rule] (393.5940,6527.8700) -- (393.5940,6736.8300) -- (452.3910,6736.8300) -- (452.3910,6670.1300)\n" +
				"-- (459.6410,6674.1400) -- (467.6910,6678.1600) -- (474.9410,6679.7700) -- (483.8050,6680.5700) -- (493.4690,6679.7700)\n" +
				"-- (503.1330,6677.3600) -- (507.9690,6675.7500) -- (511.9920,6673.3400) -- (516.8280,6670.1300) -- (520.0510,6666.9100)\n" +
				"-- (524.0780,6662.8900) -- (527.2970,6658.0700) -- (530.5200,6653.2400) -- (532.9380,6647.6200) -- (534.5470,6641.1900)\n" +
				"-- (536.1560,6633.9600) -- (536.9650,6625.9200) -- (536.9650,6527.8700) -- (477.3590,6527.8700) -- (477.3590,6608.2300)\n" +
				"-- (476.5550,6616.2700) -- (475.7500,6619.4900) -- (474.1410,6622.7000) -- (472.5270,6624.3100) -- (470.9180,6625.9200)\n" +
				"-- (467.6910,6626.7200) -- (465.2810,6627.5300) -- (462.0550,6626.7200) -- (459.6410,6625.9200) -- (458.0310,6624.3100)\n" +
				"-- (455.6130,6622.7000) -- (454.8050,6619.4900) -- (454.0040,6616.2700) -- (453.1950,6608.2300) -- (453.1950,6527.8700);\n" +
				"\\path[fill=black,nonzero rule] (641.6720,6625.9200) -- (609.4570,6625.9200) -- (609.4570,6592.9700) -- (610.2620,6588.9500)\n" +
				"-- (611.8710,6584.9300) -- (613.4800,6581.7100) -- (616.7070,6580.1100) -- (619.9260,6578.5000) -- (623.9570,6577.7000)\n" +
				"-- (641.6720,6577.7000) -- (641.6720,6527.8700) -- (605.4300,6527.8700) -- (593.3440,6529.4800) -- (587.7070,6530.2800)\n" +
				"-- (582.8750,6531.8800) -- (578.0430,6533.4900) -- (573.2110,6535.9000) -- (569.1800,6539.1200) -- (565.1560,6542.3300)\n" +
				"-- (561.9340,6546.3500) -- (558.7110,6551.1800) -- (556.2930,6556.0000) -- (553.8790,6561.6300) -- (552.2700,6567.2500)\n" +
				"-- (550.6560,6574.4800) -- (549.8520,6581.7100) -- (549.8520,6736.8300) -- (609.4570,6736.8300) -- (609.4570,6677.3600)\n" +
				"-- (641.6720,6677.3600);\n" +
				"\\path[fill=black,nonzero rule] (661.8090,6527.8700) -- (721.4145,6527.8700) -- (721.4145,6736.8350) -- (661.8090,6736.8350)\n" +
				"-- (661.8090,6527.8700) -- cycle;\n" +
				"\\end{scope}\n" +
				"\n" +
				"% Beschriftung:\n" +
				"% -------------\n" +
				"\\node [yshift=2.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}\\schule};\n" +
				"\\node [yshift=-3.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}Reife- und Diplompr\\\"ufung};\n" +
				"\\node at ($(l14)!0.5!(b15)$) {\\fontsmall\\vphantom{(}Pr\\\"ufungsgebiet};\n" +
				"\\node at ($(b11|-l12)!0.5!(c11|-l13)$) {\\fontsmall\\vphantom{(}Beisitzer/in bzw.~2.~Pr\\\"ufer/in};\n" +
				"\\node at ($(b15)!0.5!(c15|-l14)$) {\\fontsmall\\vphantom{(}Pr\\\"ufer/in};\n" +
				"\\node at ($(c15)!0.5!(e15|-l14)$) {\\fontsmall\\vphantom{(}Kandidat/Kandidatin};\n" +
				"\\node [right] at ($(l13-|c11)!0.5!(l12-|c11)$) {\\fontsmall\\vphantom{(}Jahrgang};\n" +
				"\\node [right] at ($(l12-|c11)!0.5!(l11-|c11)$) {\\fontsmall\\vphantom{(}Datum};\n" +
				"\\node [below right] at (d15|-lo) {\\fontsmall\\vphantom{(}Pr\\\"ufung Nr.};\n" +
				"\\node at ($(l12)!0.5!(l111)$) {\\fontsmall\\vphantom{(}D$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node at ($(l111)!0.5!(l112|-l12)$) {\\fontsmall\\vphantom{(}E$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node at ($(l112)!0.5!(l113|-l12)$) {\\fontsmall\\vphantom{(}SF$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node at ($(l113)!0.5!(l114|-l12)$) {\\fontsmall\\vphantom{(}WF$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node at ($(l114)!0.5!(l115|-l12)$) {\\fontsmall\\vphantom{(}KP$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node at ($(l115)!0.5!(b11|-l12)$) {\\fontsmall\\vphantom{(}LFS$^{\\hbox{\\fonttiny 1)}}$};\n" +
				"\\node [below] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall\\vphantom{(}Termin$^{\\hbox{\\fonttiny 2)}}$};\n" +
				"\\node [below,yshift=-6mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 1~(H)};\n" +
				"\\node [below,yshift=-11mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 2~(W)};\n" +
				"\\node [below,yshift=-16mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 3~(W)};\n" +
				"\\node [below,yshift=-21mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 4~(W)};\n" +
				"\\node [below right] at (l11) {\\fontnormal Themenbereich};\n" +
				"\\node [below right] at (l10) {\\fontnormal Aufgabenstellung};\n" +
				"\\node at ($(l8)!0.5!(l9-|ru)$) {\\fontnormal\\vphantom{(}Vorbereitungs- und Pr\\\"ufungszeiten};\n" +
				"\\node at ($(l7)!0.5!(l8-|a7)$) {\\fontverysmall\\vphantom{(}Beginn der Vorbereitung};\n" +
				"\\node at ($(l7-|b7)!0.5!(l8-|c7)$) {\\fontverysmall\\vphantom{(}Beginn der Pr\\\"ufung};\n" +
				"\\node at ($(l7-|d7)!0.5!(l8-|e7)$) {\\fontverysmall\\vphantom{(}Ende der Pr\\\"ufung};\n" +
				"\\node at ($(l6-|ru)!0.5!(e7)$) {\\fontsmall\\vphantom{(}Unterschriften};\n" +
				"\\node at ($(l6)!0.5!(e7)$) {\\fontbold\\vphantom{(}Beurteilung};\n" +
				"\\node [right,yshift=3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}1)\n" +
				"      Zutreffendes ankreuzen! D -- Deutsch, E -- Englisch,\n" +
				"      SF -- Schwerpunktfach, WF -- Wahlfach, KP -- Kompensationspr\\\"ufung,\n" +
				"      LFS -- Fachpr\\\"ufung in lebender Fremdsprache abgelegt};\n" +
				"\\node [right] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}2) Angabe des Termins\n" +
				"      bezogen auf die Kandidatin/den Kandidaten: 1~(H)\\dots\\ Haupttermin,\n" +
				"      2~(W), 3~(W), 4~(W) \\dots\\ Wiederholungstermine --- Zutreffendes ankreuzen!};\n" +
				"\\node [right,yshift=-3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}F\\\"ur eine\n" +
				"      Beurteilung mit \\glqq Nicht gen\\\"ugend\\grqq\\ ist die Begr\\\"undung auch\n" +
				"      im Pr\\\"ufungskatalog einzutragen!};\n" +
				"\\node [right] at ($(lu)!0.5!(l1)$) {\\fontsmall\\vphantom{(}Dokumentversion: Letto (\\LaTeX)};\n" +
				"\\node [below right] at (l3) {\\fontsmall Anmerkungen/Begr\\\"undungen};\n" +
				"\\node [below right] at (l6-|e7) {\\fontsmall Pr\\\"ufer/Pr\\\"uferin};\n" +
				"\\node [below right] at (l3-|e7) {\\fontsmall Vorsitzende/r};\n" +
				"\\node [below right] at (l4) {\\fontsmall M\\\"undliche Pr\\\"ufung};\n" +
				"\\node [below right] at (l4-|a3) {\\fontsmall Gesamtbeurteilung der Klausurpr\\\"ufung};\n" +
				"\\node [below right] at (l4-|e7) {\\fontsmall Beisitzende/r};\n" +
				"\\node [below right] at (l6) {\\fontsmall Beurteilungsantrag (in Worten)};\n" +
				"\\node at ($(l4)!0.5!(l5-|e7)$) {\\fontsmall\\vphantom{(} Beurteilungsantrag -- Kompensationspr\\\"ufung};\n" +
				"\n" +
				"% Ausfuellen:\n" +
				"% -----------\n" +
				"\\node at ($(l14)!0.5!(l12-|b15)$) {\\fontbold\\vphantom{(}\\pruefungsgebiet};\n" +
				"\\node at ($(l14-|b15)!0.5!(l13-|c15)$) {\\fontbold\\vphantom{(}\\pruefer};\n" +
				"\\node at ($(l12-|b15)!0.5!(l11-|c15)$) {\\fontbold\\vphantom{(}\\beisitzer};\n" +
				"% \\node at ($(l14-|c15)!0.5!(l13-|e15)$) {\\fontbold\\vphantom{(}\\kandidat};\n" +
				"\\node at ($(l13-|c15)!0.5!(l12-|e15)$) {\\fontbold\\vphantom{(}\\jahrgang};\n" +
				"\\node at ($(l12-|c15)!0.5!(l11-|e15)$) {\\fontbold\\vphantom{(}\\datum};\n" +
				"\\node at ($(l10)!0.5!(l11-|ro)$) {\\fontbold\\vphantom{(}\\themenbereich};\n" +
				"\\ifx\\kategorie\\katD\\draw [w1] ($(l12)!0.5!(l111)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifx\\kategorie\\katE\\draw [w1] ($(l111)!0.5!(l112|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifx\\kategorie\\katSF\\draw [w1] ($(l112)!0.5!(l113|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifx\\kategorie\\katWF\\draw [w1] ($(l113)!0.5!(l114|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifx\\kategorie\\katKP\\draw [w1] ($(l114)!0.5!(l115|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifx\\kategorie\\katLFS\\draw [w1] ($(l115)!0.5!(b11|-l12)$) ++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifnum\\termin=1\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-8.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifnum\\termin=2\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-13.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifnum\\termin=3\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-18.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\ifnum\\termin=4\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-23.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
				"\\node [below right] at ($(l10)+(5mm,-8mm)$) {\\parbox{170mm}{#1}};\n" +
				"\\end{tikzpicture}}\n" +
				"% ------------------------------------------------------------------------\n" +
				"\n" +
				"\n" +
				"%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
				"% ------------------------------- HAA.sty\n" +
				"%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Tabulatoraehnliche Umgebung (aus KOMA)                             1.7.1996\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\newenvironment{tabulator}[2][]\n" +
				"               {\\def\\sc@septext{#1}\n" +
				"                \\list{}{\\settowidth{\\labelwidth}{#2#1}\n" +
				"                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
				"                        \\let\\makelabel\\tabulatorlabel}}\n" +
				"               {\\endlist}\n" +
				"\\newenvironment{Zerotabulator}[2][]\n" +
				"               {\\def\\sc@septext{#1}\n" +
				"                \\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\settowidth{\\labelwidth}{#2#1}\n" +
				"                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
				"                        \\let\\makelabel\\tabulatorlabel}}\n" +
				"               {\\endlist}\n" +
				"\\newcommand\\tabulatorlabel[1]{#1\\hfil\\sc@septext}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Zentriert hervorheben                                             30.6.1996\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\def\\Emph#1{\\par\\medskip\\centerline{\\large\\bfseries#1}}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Description Umgebung ohne Leerraum zwischen den Items              3.3.1996\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\makeatletter\n" +
				"\\newenvironment{zerodescription}\n" +
				"   {\\list{}{\\topsep0pt\\itemsep0pt\\topsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
				"   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
				"\\newenvironment{Zerodescription}\n" +
				"   {\\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
				"   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
				"\\makeatother\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Enumerate Umgebung ohne Leerraum zwischen den Items                3.3.1996\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\makeatletter\n" +
				"\\newenvironment{zeroenumerate}\n" +
				"   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
				"   {\\end{list}}\n" +
				"\\newenvironment{Zeroenumerate}\n" +
				"   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\itemsep0pt}}\n" +
				"   {\\end{list}}\n" +
				"\\makeatother\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Itemize Umgebung ohne Leerraum zwischen den Items                 27.6.1996\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\makeatletter\n" +
				"\\newenvironment{zeroitemize}\n" +
				"   {\\begin{list}{$\\bullet$}{\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
				"   {\\end{list}}\n" +
				"\\newenvironment{Zeroitemize}\n" +
				"   {\\begin{list}{$\\bullet$}{\\parsep0pt\\itemsep0pt}}\n" +
				"   {\\end{list}}\n" +
				"\\makeatother\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Markierung mit kleinen Boxen                                     30.12.1995\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\def\\xbbox{{\\setbox0\\hbox{x}\\rule{\\ht0}{\\ht0}}}\n" +
				"\\def\\Xbbox{{\\setbox0\\hbox{X}\\rule{\\ht0}{\\ht0}}}\n" +
				"\\def\\xwbox{{\\fboxsep0pt\\setbox0\\hbox{x}\\dimen0\\ht0\\advance\n" +
				"    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom x}}}\n" +
				"\\def\\Xwbox{{\\fboxsep0pt\\setbox0\\hbox{X}\\dimen0\\ht0\\advance\n" +
				"    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom X}}}\n" +
				"\\def\\xgbox{{\\fboxsep0pt\\setbox1\\hbox{x}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
				"    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom x}}}}\n" +
				"\\def\\Xgbox{{\\fboxsep0pt\\setbox1\\hbox{X}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
				"    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom X}}}}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Ueberschrift (dreiteilig: links,Mitte,rechts; mit zwei Querbalken) 7.11.94\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\long\\def\\header#1#2#3{\\par\\hrule\\smallskip{\\large\\bf\n" +
				"         \\hbox to\\textwidth{\\rlap{#1}\\hfill{#2}\\hfill\\llap{#3}}}\n" +
				"         \\smallskip\\hrule\\par\\bigskip}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Einbinden von PCX-Bildern:\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\\def\\pcxget#1#2#3#4#5{\\hbox to #2{\\hskip#3%   zum Einbinden von PCX-Files\n" +
				"\\vbox to #4{\\vskip#5\\special{em:graph #1}\\vss}\\hss}}\n" +
				"\\def\\pcx#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n" +
				"{\\parbox{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
				"\\vspace{-#5}\\vspace{#4}}}\n" +
				"\\def\\pcxt#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n" +
				"{\\parbox[t]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
				"\\vspace{-#5}\\vspace{#4}}}\n" +
				"\\def\\pcxb#1#2#3#4#5%  Einlesen von PCX-Files, HAA,15.10.1993\n" +
				"{\\parbox[b]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
				"\\vspace{-#5}\\vspace{#4}}}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Positionierung von Texten:\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\n" +
				"\\newbox\\insertbox\n" +
				"\\long\\def\\position#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
				"\\hskip#2\\makebox[0pt][l]{%\n" +
				"\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
				"\\unskip\\hskip-#2}}%\n" +
				"\\long\\def\\positionc#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
				"\\hskip#2\\makebox[0pt][c]{%\n" +
				"\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
				"\\unskip\\hskip-#2}}%\n" +
				"\\def\\xposition#1#2{\\makebox[0mm][l]{\\hskip#1#2}}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Beschriften von 70x73mm Etiketten\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\n" +
				"\\newdimen\\ypos\\newdimen\\xpos\n" +
				"\\long\\def\\Label#1#2#3{%\n" +
				"   \\ypos37.125mm\\multiply\\ypos by#1\\advance\\ypos by -37.125mm\n" +
				"   \\xpos70.000mm\\multiply\\xpos by#2\\advance\\xpos by -70.000mm\n" +
				"   \\advance\\ypos by21.00mm\\advance\\xpos by 5mm\n" +
				"   \\position{\\ypos}{\\xpos}{$\\vcenter{\n" +
				"   \\begin{minipage}{60mm}#3\\end{minipage}}$}}\n" +
				"\n" +
				"% ---------------------------------------------------------------------------\n" +
				"% Diverse Definitionen:\n" +
				"% ---------------------------------------------------------------------------\n" +
				"\n" +
				"% Schleife als \\long\\def:\n" +
				"\\long\\def\\LOOP#1\\repeat{\\long\\def\\iterate{#1\\relax\\expandafter\\iterate\\fi}%\n" +
				"\\iterate\\let\\iterate\\relax}\n" +
				"\n" +
				"\\def\\topfraction{1}\n" +
				"\\def\\bottomfraction{1}\n" +
				"\\def\\textfraction{0}\n" +
				"\n" +
				"\\def\\circled#1{\\bigcirc\\mkern-9mu\\hbox to 0pt{\\footnotesize\\hss#1\\hss}\\mkern9mu}\n" +
				"\\def\\1{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
				"\\def\\2{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
				"\n" +
				"\\def\\eq{&\\!\\!\\!\\!=\\!\\!\\!\\!&}\n" +
				"\\def\\nn{\\nonumber}\n" +
				"\\def\\MM{\\mbox{}}\n" +
				"\\def\\LL{{\\cal L}}\n" +
				"\\def\\unit#1{\\>{\\rm #1}}\n" +
				"\\def\\formelbox#1{\\fbox{$\\DD{\\VV\\quad#1\\quad}$}}\n" +
				"\\def\\promille{\\,\\, ^{\\rm o}\\mkern-1\\thinmuskip/_{\\mkern-1\\thinmuskip\\rm oo}}\n" +
				"\\def\\entspricht{=^{\\mkern-4.8\\thinmuskip^\\wedge}}\n" +
				"\\def\\eff{_{\\rm eff}}\n" +
				"\\def\\d{{\\rm d}}\n" +
				"\\def\\dd{\\,{\\rm d}}\n" +
				"\\def\\VERT{\\mathclose{\\,\\V{\\int}\\vrule\\,}}\n" +
				"\n" +
				"\\def\\bmatrix#1{\\left[\\matrix{#1}\\right]}\n" +
				"\\def\\UB#1#2{\\mathinner{\\underbrace{#1}_{#2}}}\n" +
				"\\def\\OB#1#2{\\mathinner{\\overbrace{#1}_{#2}}}\n" +
				"\n" +
				"\\def\\UU#1{\\underline{#1}}\n" +
				"\\def\\UUU#1{\\underline{\\underline{#1}}}\n" +
				"\\def\\TT#1{{\\textstyle{#1}}}\n" +
				"\\def\\DD#1{{\\displaystyle{#1}}}\n" +
				"\\def\\SS#1{{\\scriptstyle{#1}}}\n" +
				"\\def\\SSS#1{{\\scriptscriptstyle{#1}}}\n" +
				"\\def\\VV{\\vphantom{{(\\over(}}}\n" +
				"\\def\\H#1{{\\hphantom{#1}}}\n" +
				"\\def\\V#1{{\\vphantom{#1}}}\n" +
				"\n" +
				"\\def\\N{\\noalign{\\smallskip}}\n" +
				"\\def\\NN{\\noalign{\\medskip}}\n" +
				"\\def\\NNN{\\noalign{\\bigskip}}\n" +
				"\n" +
				"\\def\\Re{\\mathop{\\rm Re}\\nolimits}\n" +
				"\\def\\Im{\\mathop{\\rm Im}\\nolimits}\n" +
				"\\def\\e#1{\\mathinner{\\mathop{\\rm e}^{#1}\\nolimits}}\n" +
				"\\def\\arg{\\mathop{\\rm arg}\\nolimits}\n" +
				"\n" +
				"\\let\\theta=\\vartheta\n" +
				"\\let\\epsilon=\\varepsilon\n" +
				"\\let\\phi=\\varphi\n" +
				"\n" +
				"\\def\\symboltable{%\n" +
				"\\begin{tabular}{|c||c|c|c|c|c|c|c|c|c|c|}\n" +
				"\\hline &$0$&$1$&$2$&$3$&$4$&$5$&$6$&$7$&$8$&$9$ \\\\\\hline\\hline\n" +
				"$000$&\\symbol{000} &\\symbol{001} &\\symbol{002} &\\symbol{003} &\\symbol{004} &\\symbol{005} &\\symbol{006} &\\symbol{007} &\\symbol{008} &\\symbol{009} \\\\ \\hline\n" +
				"$010$&\\symbol{010} &\\symbol{011} &\\symbol{012} &\\symbol{013} &\\symbol{014} &\\symbol{015} &\\symbol{016} &\\symbol{017} &\\symbol{018} &\\symbol{019} \\\\ \\hline\n" +
				"$020$&\\symbol{020} &\\symbol{021} &\\symbol{022} &\\symbol{023} &\\symbol{024} &\\symbol{025} &\\symbol{026} &\\symbol{027} &\\symbol{028} &\\symbol{029} \\\\ \\hline\n" +
				"$030$&\\symbol{030} &\\symbol{031} &\\symbol{032} &\\symbol{033} &\\symbol{034} &\\symbol{035} &\\symbol{036} &\\symbol{037} &\\symbol{038} &\\symbol{039} \\\\ \\hline\n" +
				"$040$&\\symbol{040} &\\symbol{041} &\\symbol{042} &\\symbol{043} &\\symbol{044} &\\symbol{045} &\\symbol{046} &\\symbol{047} &\\symbol{048} &\\symbol{049} \\\\ \\hline\n" +
				"$050$&\\symbol{050} &\\symbol{051} &\\symbol{052} &\\symbol{053} &\\symbol{054} &\\symbol{055} &\\symbol{056} &\\symbol{057} &\\symbol{058} &\\symbol{059} \\\\ \\hline\n" +
				"$060$&\\symbol{060} &\\symbol{061} &\\symbol{062} &\\symbol{063} &\\symbol{064} &\\symbol{065} &\\symbol{066} &\\symbol{067} &\\symbol{068} &\\symbol{069} \\\\ \\hline\n" +
				"$070$&\\symbol{070} &\\symbol{071} &\\symbol{072} &\\symbol{073} &\\symbol{074} &\\symbol{075} &\\symbol{076} &\\symbol{077} &\\symbol{078} &\\symbol{079} \\\\ \\hline\n" +
				"$080$&\\symbol{080} &\\symbol{081} &\\symbol{082} &\\symbol{083} &\\symbol{084} &\\symbol{085} &\\symbol{086} &\\symbol{087} &\\symbol{088} &\\symbol{089} \\\\ \\hline\n" +
				"$090$&\\symbol{090} &\\symbol{091} &\\symbol{092} &\\symbol{093} &\\symbol{094} &\\symbol{095} &\\symbol{096} &\\symbol{097} &\\symbol{098} &\\symbol{099} \\\\ \\hline\n" +
				"$100$&\\symbol{100} &\\symbol{101} &\\symbol{102} &\\symbol{103} &\\symbol{104} &\\symbol{105} &\\symbol{106} &\\symbol{107} &\\symbol{108} &\\symbol{109} \\\\ \\hline\n" +
				"$110$&\\symbol{110} &\\symbol{111} &\\symbol{112} &\\symbol{113} &\\symbol{114} &\\symbol{115} &\\symbol{116} &\\symbol{117} &\\symbol{118} &\\symbol{119} \\\\ \\hline\n" +
				"$120$&\\symbol{120} &\\symbol{121} &\\symbol{122} &\\symbol{123} &\\symbol{124} &\\symbol{125} &\\symbol{126} &\\symbol{127} &\\symbol{128} &\\symbol{129} \\\\ \\hline\n" +
				"$130$&\\symbol{130} &\\symbol{131} &\\symbol{132} &\\symbol{133} &\\symbol{134} &\\symbol{135} &\\symbol{136} &\\symbol{137} &\\symbol{138} &\\symbol{139} \\\\ \\hline\n" +
				"$140$&\\symbol{140} &\\symbol{141} &\\symbol{142} &\\symbol{143} &\\symbol{144} &\\symbol{145} &\\symbol{146} &\\symbol{147} &\\symbol{148} &\\symbol{149} \\\\ \\hline\n" +
				"$150$&\\symbol{150} &\\symbol{151} &\\symbol{152} &\\symbol{153} &\\symbol{154} &\\symbol{155} &\\symbol{156} &\\symbol{157} &\\symbol{158} &\\symbol{159} \\\\ \\hline\n" +
				"$160$&\\symbol{160} &\\symbol{161} &\\symbol{162} &\\symbol{163} &\\symbol{164} &\\symbol{165} &\\symbol{166} &\\symbol{167} &\\symbol{168} &\\symbol{169} \\\\ \\hline\n" +
				"$170$&\\symbol{170} &\\symbol{171} &\\symbol{172} &\\symbol{173} &\\symbol{174} &\\symbol{175} &\\symbol{176} &\\symbol{177} &\\symbol{178} &\\symbol{179} \\\\ \\hline\n" +
				"$180$&\\symbol{180} &\\symbol{181} &\\symbol{182} &\\symbol{183} &\\symbol{184} &\\symbol{185} &\\symbol{186} &\\symbol{187} &\\symbol{188} &\\symbol{189} \\\\ \\hline\n" +
				"$190$&\\symbol{190} &\\symbol{191} &\\symbol{192} &\\symbol{193} &\\symbol{194} &\\symbol{195} &\\symbol{196} &\\symbol{197} &\\symbol{198} &\\symbol{199} \\\\ \\hline\n" +
				"$200$&\\symbol{200} &\\symbol{201} &\\symbol{202} &\\symbol{203} &\\symbol{204} &\\symbol{205} &\\symbol{206} &\\symbol{207} &\\symbol{208} &\\symbol{209} \\\\ \\hline\n" +
				"$210$&\\symbol{210} &\\symbol{211} &\\symbol{212} &\\symbol{213} &\\symbol{214} &\\symbol{215} &\\symbol{216} &\\symbol{217} &\\symbol{218} &\\symbol{219} \\\\ \\hline\n" +
				"$220$&\\symbol{220} &\\symbol{221} &\\symbol{222} &\\symbol{223} &\\symbol{224} &\\symbol{225} &\\symbol{226} &\\symbol{227} &\\symbol{228} &\\symbol{229} \\\\ \\hline\n" +
				"$230$&\\symbol{230} &\\symbol{231} &\\symbol{232} &\\symbol{233} &\\symbol{234} &\\symbol{235} &\\symbol{236} &\\symbol{237} &\\symbol{238} &\\symbol{239} \\\\ \\hline\n" +
				"$240$&\\symbol{240} &\\symbol{241} &\\symbol{242} &\\symbol{243} &\\symbol{244} &\\symbol{245} &\\symbol{246} &\\symbol{247} &\\symbol{248} &\\symbol{249} \\\\ \\hline\n" +
				"$250$&\\symbol{250} &\\symbol{251} &\\symbol{252} &\\symbol{253} &\\symbol{254} &\\symbol{255} &             &             &             &             \\\\ \\hline\n" +
				"\\end{tabular}\n" +
				"}\n" +
				"\n" +
				"% Cloze-Fragen-Platzhalter\n" +
				"\\def\\clozequestion{\n" +
				"\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
				"\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
				"}\n" +
				"%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
				"\n" +
				"%--------------------------------Einstellungen\n" +
				"\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
				"\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
				"\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
				"\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
				"\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
				"\\pagestyle{empty}\n" +
				"\n" +
				"%------------------------------------------------------------------------------------\n" +
				"\\newcounter{bspnummer}\n" +
				"\\def\\v1{\\smallskip\\par}\n" +
				"\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
				"\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
				"\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
				"\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
				"\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
				"\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
				"\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
				"\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
				"\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
				"\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
				"\n" +
				"    %  Punkte Angabe\n" +
				"%-----------------------------------------------------------------------------------\n" +
				"% Gruppe als Parameter\n" +
				"\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
				"\\hline\n" +
				"Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
				"\\hline\n" +
				"\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
				"\\hline\n" +
				"\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
				"%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
				"%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
				"}\n" +
				"%---------------------------------\n" +
				"%Beispielkopf\n" +
				"\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
				"\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
				"}\n" +
				"%---------------------------------\n" +
				"% -------------------------------- Source - Code - Formatierung----------------\n" +
				"\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
				"\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
				"\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
				"\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
				"\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
				"\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
				"  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
				"  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
				"  stringstyle=\\ttfamily\\color{Orange}}\n" +
				"\\lstset{literate=\n" +
				"    {Ö}{{\\\"O}}1\n" +
				"    {Ä}{{\\\"A}}1\n" +
				"    {Ü}{{\\\"U}}1\n" +
				"    {ß}{{\\ss}}1\n" +
				"    {ü}{{\\\"u}}1\n" +
				"    {ä}{{\\\"a}}1\n" +
				"    {ö}{{\\\"o}}1\n" +
				"    {~}{{\\textasciitilde}}1\n" +
				"} \n" +
				"\n" +
				"% ------------------------- Sonderzeichen ------------------------------------\n" +
				"\\def\\bs{$\\backslash$}             \n" +
				"\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
				"\\def\\rgk{$\\rbrace$}      \n" +
				"\\def\\tild{$\\sim$}                 % Tilde\n" +
				"\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
				"\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
				"\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
				"\\def\\dach{$^\\wedge$}  \t\n" +
				"\\def\\dollar{\\$}\n" +
				"\\def\\raute{$\\sharp$}\n" +
				"%größer  $>$\n" +
				"%kleiner $<$\n" +
				"%senktrechter Strich $\\mid$\n" +
				"%---------------------------------- Pfeile\n" +
				"\\def\\pfeillr{$\\longleftrightarrow$}\n" +
				"\\def\\pfeil{$\\Rightarrow$}\n" +
				"\n" +
				"% ------------------------ Textformatierungen --------------------------------\n" +
				"%---------------------------------- Blickfangpunkte\n" +
				"\\def\\bitem{\\begin{itemize} \\item}\n" +
				"\\def\\eitem{\\end{itemize}}\n" +
				"\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
				"%---------------------------------- Einrücken\n" +
				"\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
				"\\def\\tabe{\\tab{0.1}}\n" +
				"\\def\\tabm{\\tab{0.3}}\n" +
				"\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
				"%----------------------------------------------------\n" +
				"\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
				"\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
				"\n" +
				"\\begin{document}\n" +
				"",false,false,"Style-Information für Reifeprüfungsangabe (mündlich)",true);
		set("moodle.sty","\\usepackage{amssymb}\n" +
				"\\usepackage[utf8]{inputenc}\n" +
				"\\usepackage[american,naustrian]{babel}\n" +
				"\\usepackage{makeidx}\n" +
				"\\usepackage{color}\n" +
				"\\usepackage{xcolor}\n" +
				"\\usepackage{listings}\n" +
				"\\usepackage{float}\n" +
				"\\usepackage{latexsym}\n" +
				"\\usepackage{array}\n" +
				"\\usepackage{longtable}\n" +
				"\\usepackage{tabularx}\n" +
				"\\usepackage{textcomp}\n" +
				"\\usepackage{verbatim}\n" +
				"\\usepackage{ifthen}\n" +
				"\\usepackage{hyperref}\n" +
				"\\usepackage{multirow}\n" +
				"\\usepackage{pdfpages}\n" +
				"\\usepackage{marvosym}\n" +
				"\\usepackage{twoopt}\n" +
				"\\usepackage{picinpar}\n" +
				"\\usepackage{graphicx}\n" +
				"\\usepackage{ulem}\n" +
				"\\usepackage{amsmath}\n" +
				"\\usepackage[left]{eurosym}\n" +
				"\\DeclareUnicodeCharacter{20AC}{\\text{\\euro}}\n" +
				"\n" +
				"%-------------------------------- Seitenformatierungen\n" +
				"\\def\\PageTest{\n" +
				"\t\\voffset -10.5mm             \\advance\\voffset        by -20mm\n" +
				"\t\\hoffset -0.5mm\n" +
				"\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -20mm\n" +
				"\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -20mm\n" +
				"\t\\textwidth150mm              \\advance\\textwidth      by  40mm\n" +
				"\t\\textheight640pt             \\advance\\textheight     by  40mm\n" +
				"\t\\parskip3pt plus2pt\n" +
				"\t\\parindent0pt\n" +
				"\t\\pagestyle{empty}\n" +
				"}\n" +
				"\\def\\PageQuestion{\n" +
				"\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
				"\t\\hoffset -0.5mm\n" +
				"\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
				"\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
				"\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
				"\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
				"\t\\parskip3pt plus2pt\n" +
				"\t\\parindent0pt\n" +
				"\t%\\pagestyle{empty}\n" +
				"\t\\setcounter{page}{1}\n" +
				"\t\\pagenumbering{arabic}\n" +
				"\t\\pagestyle{plain}\n" +
				"}\n" +
				"\\def\\PageNormal{\n" +
				"\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
				"\t\\hoffset -0.5mm\n" +
				"\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
				"\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
				"\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
				"\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
				"\t\\parskip3pt plus2pt\n" +
				"\t\\parindent0pt\n" +
				"\t\\setcounter{page}{1}\n" +
				"\t\\pagenumbering{arabic}\n" +
				"\t\\pagestyle{plain}\n" +
				"}\n" +
				"\n" +
				"% ------------------------ allgemeine Definitionen ----------------------------\n" +
				"\\def\\titel#1{\n" +
				"  \\pagenumbering{roman}\t\n" +
				"  \\title{#1} \n" +
				"  \\author{\\name}\n" +
				"  \\maketitle\n" +
				"  \\setcounter{page}{1} \n" +
				"  \\tableofcontents\n" +
				"  \\clearpage\n" +
				"  \\pagenumbering{arabic}\n" +
				"}\n" +
				"\n" +
				"% Cloze-Fragen-Platzhalter\n" +
				"\\def\\clozequestion{\n" +
				"\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
				"\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
				"}\n" +
				"%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
				"\n" +
				"%--------------------------------Einstellungen\n" +
				"\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
				"\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
				"\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
				"\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
				"\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
				"\\addtolength{\\topmargin}{-20pt}\n" +
				"\\addtolength{\\textheight}{10pt}\t \n" +
				"\\pagestyle{empty}\n" +
				"%------------------------------------------------------------------------------------\n" +
				"\\def\\Klasse{}\n" +
				"\\def\\Gegenstand{}\n" +
				"\\def\\Arbeit{Bezeichnung}\n" +
				"\\def\\Testnummer{1.}\n" +
				"\\def\\Datum{}\n" +
				"%------------------------------------------------------------------------------------\n" +
				"\\newcounter{bspnummer}\n" +
				"\\def\\v1{\\smallskip\\par}\n" +
				"\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
				"\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
				"\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
				"\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
				"\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
				"\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
				"\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
				"\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
				"\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
				"\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
				"\n" +
				"    %  Punkte Angabe\n" +
				"%-----------------------------------------------------------------------------------\n" +
				"% Gruppe als Parameter\n" +
				"\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
				"\\hline\n" +
				"Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
				"\\hline\n" +
				"\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
				"\\hline\n" +
				"\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
				"%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
				"%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
				"}\n" +
				"%---------------------------------\n" +
				"%Beispielkopf\n" +
				"\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
				"\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
				"}\n" +
				"%---------------------------------\n" +
				"% -------------------------------- Source - Code - Formatierung----------------\n" +
				"\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
				"\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
				"\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
				"\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
				"\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
				"\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
				"  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
				"  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
				"  stringstyle=\\ttfamily\\color{Orange}}\n" +
				"\\lstset{literate=\n" +
				"    {Ö}{{\\\"O}}1\n" +
				"    {Ä}{{\\\"A}}1\n" +
				"    {Ü}{{\\\"U}}1\n" +
				"    {ß}{{\\ss}}1\n" +
				"    {ü}{{\\\"u}}1\n" +
				"    {ä}{{\\\"a}}1\n" +
				"    {ö}{{\\\"o}}1\n" +
				"    {~}{{\\textasciitilde}}1\n" +
				"} \n" +
				"\n" +
				"% ------------------------- Sonderzeichen ------------------------------------\n" +
				"\\def\\bs{$\\backslash$}             \n" +
				"\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
				"\\def\\rgk{$\\rbrace$}      \n" +
				"\\def\\tild{$\\sim$}                 % Tilde\n" +
				"\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
				"\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
				"\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
				"\\def\\dach{$^\\wedge$}  \t\n" +
				"\\def\\dollar{\\$}\n" +
				"\\def\\raute{$\\sharp$}\n" +
				"%größer  $>$\n" +
				"%kleiner $<$\n" +
				"%senktrechter Strich $\\mid$\n" +
				"%---------------------------------- Pfeile\n" +
				"\\def\\pfeillr{$\\longleftrightarrow$}\n" +
				"\\def\\pfeil{$\\Rightarrow$}\n" +
				"\n" +
				"% ------------------------ Textformatierungen --------------------------------\n" +
				"%---------------------------------- Blickfangpunkte\n" +
				"\\def\\bitem{\\begin{itemize} \\item}\n" +
				"\\def\\eitem{\\end{itemize}}\n" +
				"\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
				"%---------------------------------- Einrücken\n" +
				"\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
				"\\def\\tabe{\\tab{0.1}}\n" +
				"\\def\\tabm{\\tab{0.3}}\n" +
				"\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
				"%----------------------------------------------------\n" +
				"\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
				"\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
				"\n" +
				"%------------------- Literaturverzeichniseintrag\n" +
				"\\def\\Autor#1{{#1:}}\n" +
				"\\def\\Titel#1{{\\sl #1.}}\n" +
				"\\def\\Verlag#1{#1.}\n" +
				"\\def\\literatur#1#2#3#4{\\bibitem{#1}{#2:}{\\sl #3.}#4.}\n" +
				"\\makeindex  \n" +
				"\n" +
				"",false,false,"Tex-Packages, die für die Erzeugung von PDF-Dokumneten geladen werden",true);
	}

}

/* EOF */
