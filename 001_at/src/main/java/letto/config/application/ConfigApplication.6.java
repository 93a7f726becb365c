package letto.config.application;

import at.letto.ServerConfiguration;
import at.letto.config.LeTToProperties;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.lti.service.LTIservice;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.ConfigService;
import daten.database.GlobalConfig;
import daten.database.Image;
import daten.database.Schule;
import daten.database.TestDetail;
import daten.database.TestVersuch;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.components.Msg;
import org.primefaces.event.FileUploadEvent;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	public static ConfigService configService;
	public static String restKey = "";
	
	
	public static LeTToProperties leTToProperties = null;

	// Konfiguration je Schul-Id, -1 steht für die globalen Einstellungen
	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
	private int schulanzahl;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	private String schulImage = "";

	public GlobalConfig get(String key, Schule schule) {
		// With exactly one school and a "lizenz" property set, the property wins over any stored
		// config and a new, detached GlobalConfig is returned.
		if (key.equals("lizenz") && schulanzahl == 1 && leTToProperties.propertyString("lizenz")!=null) {
			GlobalConfig g = new GlobalConfig();
			g.setName("lizenz");
			g.setText(leTToProperties.propertyString("lizenz"));
			return g;
		} else try {
			GlobalConfig ret = null;
			try {
				// A school without its own map throws here; the exception is swallowed, so lookup
				// falls through to the global map (-1). Null is returned only if the key is
				// missing globally too.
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

	public void put(GlobalConfig c) {
		// Configs without a school are stored under -1, the global settings.
		Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
		if (!conf.containsKey(schulId)) conf.put(schulId, new ConcurrentHashMap<>());
		conf.get(schulId).put(c.getName(), c);

	}

	/**
	 * A missing school map is ignored silently.
	 */
	public void remove(GlobalConfig c) {
		try {
			Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
			conf.get(schulId).remove(c.getName());
		} catch (Exception e) {
		}
	}
	
	public String uploadTempImage(FileUploadEvent event) {
 		try {
			InputStream input = event.getFile().getInputStream();
			try {
				byte[] fileContent = new byte[(int) event.getFile().getSize()];
				input.read(fileContent);
				// The whole upload is kept in memory as a Base64 string in schulImage.
				schulImage = Base64.getEncoder().encodeToString(fileContent);
			} finally {
				if (input!=null) input.close();
			}
		} catch (Exception e) {  e.printStackTrace(); }
		return "";

	}


	public List<String> getKeys() {
		// Only global keys, sorted by name.
		List<String> l = new ArrayList<String>(conf.get(-1).keySet());
		Collections.sort(l);
		return l;
	}


	public List<GlobalConfig> loadSchulConfig(int idSchule) {
		List<GlobalConfig> cx = conf.get(-1).values().stream().sorted(new Comparator<GlobalConfig>() {
			@Override
			public int compare(GlobalConfig o1, GlobalConfig o2) {
				try {
					return o1.getName().compareTo(o2.getName());
				} catch (Exception e) {
					// A null name makes the comparison throw, and such entries then compare as
					// smaller.
					return -1;
				}

			}
		}).collect(Collectors.toList());
		if (idSchule == -1)
			return cx;
		List<GlobalConfig> c = new ArrayList<GlobalConfig>();
		// Only keys present in the global map are listed, in name order. A school value overrides
		// the global one, and entries marked disableSchoolEdit are left out entirely.
		cx.stream().map(ca -> ca.getName()).collect(Collectors.toList()).forEach(k -> {
			GlobalConfig x = conf.get(idSchule).get(k);
			if (x == null)
				x = conf.get(-1).get(k);
			if (x != null && !x.isDisableSchoolEdit())
				c.add(x);
		});

		return c;
	}

	public void DatenbankBereinigen() {
		// DB bereinigen
		try {
			// Each cleanup step runs in its own transaction, so a failure rolls back only that
			// step and the following steps still run.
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

		// The left join with a null id selects images that no Moodle file refers to.
		List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null", Image.class).getResultList();
		Iterator<Image> iterImg = img.iterator();
		try {
			utx.begin();
			while (iterImg.hasNext()) {
				// The entities were loaded outside the transaction; merge returns a managed
				// instance, which remove requires.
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
	LTIservice ltiService = null;
	String msg = "";

	public void defineLtiKeys() {
		// Public- und Private-Key Erstellen
		KeyPair keys = null;
		try {
			// Every call creates a fresh RSA key pair and overwrites both stored keys.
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
			// running service and the login URL is kept nowhere else.
			startLtiService();
			setLtiLoginUrl("https://"+context.getRequestServerName()+context.getRequestContextPath()+"/loginLti.jsf");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public void startLtiService() {
		// Returns silently when no REST key is stored or the port is 0, which is what getLtiPort
		// yields for a missing or non-numeric value.
		if (getLtiRestKey() == null || getLtiRestKey().isEmpty()) {
			return;
		}
		if (getLtiPort() == 0) {
			return;
		}
		String restKey = getLtiRestKey();
		if (restKey == null || restKey.isEmpty()) {
			// Messages are appended to msg here, whereas updateLetto replaces it.
			msg+=err("LTI-Service konnte nicht korrekt gestartet werden. Die notwendigen Schl\u00fcssel wurden nicht korrekt erzeugt!");
			ltiService = null; // Service kann ohne Schlüssel nicht gestartet werden
		} else {
			// On a failed ping or an exception, ltiService is reset to null, so every null check
			// elsewhere also means "not reachable at start".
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
		if (ltiService==null) return;
		// PlattformService Dialog erstellen
		ltiService.setSelectedPlattform(new LTIplatformDTO()); // Dummy-Plattform für neue Definition
	}

	/**
	 * Assumes a started service; ltiService must not be null.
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
		// The endpoints are derived from the issuer by appending fixed paths. For example, an
		// issuer value X gives X + "/mod/lti/auth.php".
		pf.setOidcEndpoint(pf.getIss()+"/mod/lti/auth.php");
		pf.setJwksEndpoint(pf.getIss()+"/mod/lti/certs.php");
		pf.setOauth2TokenUrl(pf.getIss()+"/mod/lti/token.php");
	}

	public void stopLtiService() {
		// Only drops the reference; the methods that check ltiService for null then treat the
		// service as not started.
		ltiService=null;
	}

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

	public String executeLti() {
		String msg = "";
		// An empty command is rejected before checking the service.
		if (getConfigService().getCmd().isEmpty()) {
			msg = "ERROR : Das Eingabefeld f\u00fcr den auszuf\u00fchrenden Befehl darf nicht leer sein!";
		} else if (ltiService==null) {
			msg = "ERROR : Das LTI-Service ist nicht gestartet oder fehlerhaft verbunden!";
		} else {
			// The command passes through HTMLtool.XMLToString before it is sent.
			msg = ltiService.callCommand(HTMLtool.XMLToString(getConfigService().getCmd()));
		}
		getConfigService().setMsg(msg);
		return msg;
	}
	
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

	private long lastrestart = 0;
	public String restartDatabase() {
		String msg = "";
		// The LTI service is preferred; the local script is only a fallback, and only on Linux.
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
						// The timestamp is set before the backup check, so a restart refused
						// because a backup is running still blocks further attempts for 2 minutes
						// (2*60*1000 = 120000 ms). This field is shared by every user of the
						// application-scoped bean.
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

	public String getLtiPublicKey() {
		// The empty default only applies when the lookup throws; a null from propertyString is
		// returned as is.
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
	 * Returns 0 when the property is missing or not a number.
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

	public String getLtiLoginUrl() {
		if (ltiService==null) return "";
		return ltiService.getLettoServerLTIurl();
	}

	public String getRsaPublicKey() {
		if (ltiService==null) return "";
		// Only the key with kid "OWNKEY" counts. Without a service or without that key, "" is
		// returned.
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
	
}
