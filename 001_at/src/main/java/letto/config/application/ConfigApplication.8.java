package letto.config.application;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.enums.ConfigTyp;
import at.letto.lti.service.LTIservice;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.tools.JavascriptLibrary;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.GlobalConfig;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.User;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;
import letto.Log;
import lombok.Getter;
import lombok.Setter;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements java.io.Serializable {

	@Getter private String lettoBase = "letto/";

	public static LeTToProperties leTToProperties = null;
	/** Versionsnummer des MicroService Programmes */
	@Getter @Setter
	private String version;

	@Getter @Setter
	private Log log;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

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
	private List<Schule> schulen = new ArrayList<>();

	/** ausgewählte Schule */
	@Getter	@Setter
	private Schule selSchule;

	/** ausgewählter Schuladministrator für Schuländerung */
	@Getter	@Setter
	private User adminSelSchule;

	/** Schultypen  */
	@Setter
	private List<SchulTyp> schultypen;

	/** aktuelle CPU Histoty */
	@Getter	@Setter
	private Vector<Double> cpuTimeCurrent = new Vector<>();

	/** Onlinetest-Beurteilungsart  */
	@Getter	@Setter
	private List<BeurteilungsartGlobal> onlineTests;

	@Getter	@Setter
	private OperatingSystemMXBean osBean;

	@Getter	@Setter
	private static Method sytemCPU;

	@Getter	@Setter
	private static EntityManager entityManager;

	@Getter	@Setter
	private int count=0;

	@Getter	@Setter
	private String applicationName = "";

	@Getter	@Setter
	private String schulImage = "";

	@Getter	@Setter
	private boolean tempPasswort;

	@Getter	private boolean watchdogStarted;

	@Getter	@Setter
	private boolean automaticLicence = false;

	@Getter private String revNr;
	@Getter private String serverPath;
	@Getter	private String jsPathLocal;
	@Getter private String jsPathLocalTemp;

	public ConfigTyp[] getConfigTypes() { return ConfigTyp.values(); }

	@Getter LTIservice ltiService = null;
	@Getter String msg = "";

	@Getter private List<JavascriptLibrary> javascriptLibs = new Vector<>();
	@Getter private List<JavascriptLibrary> cssLibs = new Vector<>();

	/**
	 * Wenn mehrere Kategorien mit demselben Parent dieselbe Order haben, werden diese korrigiert
	 */
	public void correctCategoryOrder() {
		// Lists each parent that has at least two children with the same order value; distinct is
		// needed because one parent can match for several duplicated order values.
		String sql = "select distinct c.idParent from category c group by c.idParent, c.categories_ORDER having count(*) > 1";
		List<?> res = em.createNativeQuery(sql).getResultList();
		List<Integer> idParents = new ArrayList<>();
		for (Object id : res) {
			idParents.add((Integer)id);
		}
		// Nothing to repair; returning here also avoids running the IN query with an empty id
		// list.
		if (idParents.size() == 0) return;
		sql = "select c from Category c where c.id in :ids";
		List<daten.database.Category> cats = em.createQuery(sql, daten.database.Category.class).setParameter("ids",idParents).getResultList();
		// Each parent gets its own transaction, so a failure rolls back only that parent's
		// children and the others stay committed.
		for (daten.database.Category c : cats) {
			try {
				utx.begin();
				int i=0;
				for (daten.database.Category child : c.getCategories()) {
					// Children are renumbered 0, 1, 2, … in the order getCategories returns them,
					// e.g. orders 0, 1, 1 become 0, 1, 2.
					sql = "update category set categories_ORDER = "+ i++ + " where id="+child.getId();
					em.createNativeQuery(sql).executeUpdate();
				}
				utx.commit();
			} catch (Exception e) {
				// A failing rollback is ignored so the original exception is still printed.
				try { utx.rollback(); } catch (Exception e1) { }
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any error from the plugin manager yields an empty list instead of an exception.
	 */
	public List<JavascriptLibrary> getLocalJavascriptLibs() {
		try {
			PluginManagerService pm = getMicroServiceConfiguration().getPluginManagerService();
			List<JavascriptLibrary> libs = pm.getJavascriptLibrariesLocal();
			return libs;
		} catch (Exception ex) { ex.printStackTrace(); return new ArrayList<>();}
	}

	/**
	 * Any error from the plugin manager yields an empty list instead of an exception.
	 */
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
	 * Reads the property and ensures a trailing slash, e.g. "js/lib" becomes "js/lib/".
	 */
	private String completePath(String prop) {
		String path = leTToProperties.propertyString(prop);
		if (!path.endsWith("/")) path+="/";		// abschließenden / hinzufügen
		return path;
	}


}
