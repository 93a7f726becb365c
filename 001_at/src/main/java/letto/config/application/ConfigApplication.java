package letto.config.application;
import at.letto.beurteilung.BeurtConfigCache;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.lti.service.LTIservice;
import at.letto.service.MicroServiceConfiguration;
import at.letto.service.base.TempImageService;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.service.ConfigService;
import daten.database.BeurteilungsartGlobal;
import daten.database.GlobalConfig;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.Log;
import letto.login.SessionManagement;

import testEjb.EjbService;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable{

	private static final long serialVersionUID = 8158853096779322861L;

	public static boolean licenseGlobal = false;
	public static BeurtConfigCache<BeurteilungsconfigDTO> beurtConfigCache;
	public static ServicesGlobal services;
	public static ReposGlobal repos;

	private String lettoBase = "letto/";

	public static ImageService imageService;
	public static boolean relativeCheck = false;
	public static ImageService pluginImageService;
	public static ImageService fotoImageService;
	public static TempImageService pluginTempImageService;
	
	public static ConfigService configService;

	private String forcedJsPath;
	public static String tempWebPath; // Pfad zu den tempor√§ren Web-Dateien
	public static String tempFilePath; // Pfad zu den temp Files fuer programm-interne generierte Files
	public static Map<String, String> globalParams;

	// RestKey, zum ueberpruefen ob REST oder Client
	public static String restKey = "";


	public static LeTToProperties leTToProperties=null;
	
	@Inject
	private SessionManagement sessionManagement;
	
	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>>();
	private int schulanzahl;
	private String version;
	private Log log;
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;

	private String key = "";
	private GlobalConfig selConf;
	private String insKey;
	private List<Schule> schulen = new ArrayList<Schule>();
	private Schule selSchule;
	private User adminSelSchule;
	private List<SchulTyp> schultypen;

	private final static Class<?>[] parameters = new Class[]{URL.class};
	private Vector<Double> cpuTimeCurrent = new Vector<Double>();
	private List<BeurteilungsartGlobal> onlineTests;
	private OperatingSystemMXBean osBean;
	private static Method sytemCPU;
	private static EntityManager entityManager;
	private int count = 0;
	private String applicationName = "";

	private String schulImage = "";
	private boolean tempPasswort; // wird im login auf true gesetzt, wenn der Admin vom Letto das Passwort
	// zurueckgesetzt hat und der Benutzer daher ein neues Passwort eingeben muss
	private WatchdogConfig watchdogConfig;
	private boolean watchdogStarted;
	private boolean automaticLicence = false;
	private String revNr;
	private String serverPath;
	private String jsPathLocal;
	private String jsPathLocalTemp;

	@EJB
	private EjbService ejbService;

	LTIservice ltiService = null;

	public static MicroServiceConfiguration staticMicroServiceConfiguration=null;
	private MicroServiceConfiguration microServiceConfiguration=null;
	
	private boolean sqlUpdate=false;

	private Timer timerLizenz;
	String msg="";
	
	// Global counter
	public static int countTest=1;

	int countCpuErr=0;
	private long lastrestart=0;


	private List<JavascriptLibrary> javascriptLibs=new Vector<JavascriptLibrary>();
	private List<JavascriptLibrary> cssLibs=new Vector<JavascriptLibrary>();	


	/**
	 * Checks one fixed local path, the same for every school.
	 */
	public boolean isWerbungSchule() {
		return new File("/opt/letto/public/werbung.html").exists();
	}


	/**
	 * With servername "s" and school "a" this gives "s/public/a/werbung.html". The result is "" if
	 * a property lookup throws or the file is absent.
	 */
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
		String folderName = staticMicroServiceConfiguration.getPluginManagerService().getPublicJs();
		return folderName;
	}

	public boolean isPublicJs(){
		return staticMicroServiceConfiguration.getPluginManagerService().isPublicJs();
	}
	
	public List<SchulTyp> getSchultypen() {
		// The result is cached only when it is non-empty. An empty table is queried again on every
		// call.
		if (schultypen==null || schultypen.size() == 0) schultypen = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		return schultypen;
	}
	
	public void removeSession(String id) {
		sessionManagement.removeSession(id);		
	}

	public MicroServiceConfiguration getMicroServiceConfiguration(){
		if (microServiceConfiguration==null){
			// Built lazily from the static leTToProperties, which must be set before the first
			// call.
			microServiceConfiguration = new MicroServiceConfiguration(leTToProperties);
		}
		return microServiceConfiguration;
	}
	
	
	public String loadString(String key) { return leTToProperties.propertyString(key); }
	public Integer loadInt(String key) { return leTToProperties.propertyInteger(key); }
	public Boolean loadBoolean(String key) { return leTToProperties.propertyBoolean(key); }
	/**
	 * Prefers the first mode with zero allowed attempts, otherwise the first entry. Returns null
	 * when the list is empty. onlineTests must already be set, or this throws.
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
		// The flag is set before the script runs, so only the first call on this bean executes it.
		// Later calls return at once, even if that first run failed partway.
		if (sqlUpdate) {
			return;
		}
		sqlUpdate=true;
		updateSql("sql/dbChanges.sql");
	}

	/**
	 * Each non-empty line of the classpath resource is sent as one native SQL statement in its own
	 * transaction. A line that fails is rolled back and skipped, and the following lines still
	 * run. A missing resource throws IllegalArgumentException. A file that cannot be opened only
	 * prints a stack trace.
	 */
	public void updateSql(String filename) {
		ClassLoader classLoader = getClass().getClassLoader();
		java.net.URL resource = classLoader.getResource(filename);

		if (resource == null) {
			throw new IllegalArgumentException("file is not found!");
		}

		java.io.File f = new java.io.File(resource.getFile());

		try {
			@SuppressWarnings("resource")
			Scanner fr = new Scanner(f);
			while (fr.hasNextLine())
			{
				String sql = fr.nextLine();
				// Only truly empty lines are skipped. A line of spaces is still sent as a
				// statement.
				if (!sql.isEmpty()) {
					try {

						utx.begin();
						em.createNativeQuery(sql).executeUpdate();
						utx.commit();
						System.out.println("DONE - " + sql);
					} catch (Exception e) {
						// Errors during rollback are dropped so the loop can go on with the next
						// line.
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

	/**
	 * Stores the first line of revision.txt. The result is "" if the resource is missing or
	 * reading fails, and null if the file is empty.
	 */
	public void setRevision() {
		String s="";
		try {
		    InputStream res = getResourceAsStream("revision.txt");
		    if(res != null) {
		        BufferedReader br = new BufferedReader(new InputStreamReader(res));
		        s=br.readLine();
		        br.close();
		    }
		}catch(IOException e) {
		}
		revNr=s;
	}
	
	public static InputStream getResourceAsStream(String Resource) {
	    // The leading "/" resolves the name from the classpath root instead of this class's
	    // package.
	    return letto.config.application.ConfigApplication.class.getResourceAsStream("/" +Resource);
	}
	

}

/* EOF */
