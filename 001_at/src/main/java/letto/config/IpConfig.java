/*
 * View-scoped bean behind the server IP and licensing setup page. init builds a license-server
 * client from the static ConfigApplication.restKey, fetches the server info into the address, DNS
 * and info fields, and records a status text, a ping result and host details. requestRestKey
 * either updates the server data at the license server, when a key exists, or requests a new key
 * and stores it in both the static field and the encrypted config. requestNewRestKey always
 * requests a new key and then sets up a license for every school in the database. setAdmin
 * validates the form, calls requestRestKey, persists a global user in a JTA transaction and logs
 * that user in through the Login bean.
 */
package letto.config;

import at.letto.lettolicense.RestParameter;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import daten.database.Schule;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import melnoRa.dialoge.ConfigBean;

/**
 * ---------------------------------------------------- \n
 * FILENAME    : IpConfig.java
 * BESCHREIBUNG: Managed Bean für die IP-Konfiguration des Servers
 * ---------------------------------------------------- \n
 */
@Named("ip")
@ViewScoped
public class IpConfig implements Serializable {
	
	@Inject private ConfigApplication conf;
	@Inject private ConfigBean configBean;
	@Inject private Login login;
	
	private static final long serialVersionUID = 1L;
	/**
	 * The address and info fields are filled from the server info in init, edited on the page, and
	 * sent to the license server by getRestKey and updateServerInfo; setAdmin needs at least one
	 * of the four addresses to be non-empty.
	 */
	private String ip1 		= "";
	private String ip2 		= "";
	private String dns1 	= "";
	private String dns2 	= "";
	private String info     = "";
	/**
	 * Holds either a readable message or, after getRestKey, the enum name of its result such as
	 * "OK"; setAdmin tests for exactly that string.
	 */
	private String status   = "";
	private String licenseserver = "";
	private String serverstatus = "";
	private String loginName = "";
	/**
	 * pwd and pwdWH must be equal and non-empty for setAdmin to proceed; pwd is cleared once it
	 * has been handed to Login.
	 */
	private String pwd = "";
	private String pwdWH = "";
	
	@PersistenceContext private EntityManager em;
		
	@Resource private javax.transaction.UserTransaction utx;


	@PostConstruct public void init() {
		// trim is called on the static key before any null check, so a null key throws
		// NullPointerException here.
		BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());

		// Serverinfo anfragen
		LettoServerDTO info = lizenzCheck.getServerInfo();
		// Ping and host details are computed before the info result is checked, so the page shows
		// them even when the license server cannot be reached.
		ping();
		calcserverstatus();

		if (info!=null) {
			// Only a result of "ok", in any letter case, fills the fields; any other result text
			// becomes the status and the fields stay empty.
			if (info.getResult().equalsIgnoreCase("ok")) {
				ip1  = info.getIp1();
				ip2  = info.getIp2();
				dns1 = info.getDomainname1();
				dns2 = info.getDomainname2();
				this.info = info.getInfo();
				status = "Rest-Key korrekt installiert";
			} else {
				status = info.getResult();
			}
		} else {
			status = "keine Verbindung zum Lizenzserver";
		}
	}

	public void calcserverstatus() {
		serverstatus = "BS:"+ServerStatus.getBetriebssystem()+" home:"+ServerStatus.getSystemHome()+" userdir:"+ServerStatus.getUserDir()+" username:"+ServerStatus.getServerUsername();
	}

	public void ping() {
		licenseserver = RestParameter.getUriLizenzserver()+" - Ping "+(RestParameter.pingLicenseServer()?"OK":"nicht erfolgreich!");
	}

	/**
	 * Returns a JSF outcome: "" keeps the user on the page after a Msg.err, otherwise whatever
	 * login.doLogin returns. requestRestKey runs first, so the key request happens even when a
	 * later field check fails.
	 */
	public String setAdmin() {
		requestRestKey();
		// Compares against the enum name written by the new-key branch of requestRestKey; the
		// update branch does not change status.
		if (!status.equals("OK")) {
			Msg.err("Die IP-Konfiguration ist nicht korrekt. Es konnte kein REST-KEY bezogen werden",status);
			return "";
		}
		if (loginName.length()==0) {
			Msg.err("Das Login-Feld darf nicht leer sein!","");
			return "";
		}
		if (pwd.length()==0 || pwdWH.length()==0) {
			Msg.err("Die Passwort-Felder dürfen nicht leer sein und müssen das gleiche Passwort enthalten!","");
			return "";
		}
		if (!pwd.equals(pwdWH)) {
			Msg.err("Die Passwort-Felder dürfen nicht leer sein und müssen das gleiche Passwort enthalten!","");
			return "";
		}
		
		// The info field describes how the server is operated and is sent to the license server
		// along with the addresses.
		if (info.isEmpty()) {
			Msg.err("Das Info-Feld mit Angaben zum Betrieb des Servers muss ausgefüllt sein.","");
			return "";
		}
		if (dns1.isEmpty() && dns2.isEmpty() && ip1.isEmpty() && ip2.isEmpty()) {
			Msg.err("Eine IP-Adresse oder ein DNS-Eintrag muss gesetzt sein!","");
			return "";
		}
		
		// Admin-User anlegen
		daten.database.User u = new daten.database.User();
		// The password is stored encoded by Login.passwordEncoder in password, while the separate
		// passwort field is set empty.
		u.setName(loginName);
		u.setPasswort("");
		u.setPassword(Login.passwordEncoder().encode(pwd));
		u.setIsAdmin(false);
		u.setIsGlobal(true);
		// The user is persisted in its own user transaction; on failure a rollback is attempted
		// and stack traces are printed, and the method still goes on to the login below.
		try {	
			utx.begin();
			em.persist(u);
			utx.commit();
		}
		catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) {e1.printStackTrace();}
			e.printStackTrace();
		}
		// Admin-User im Loginbean speichern
		login.setUserName(loginName);
		login.setPwd(pwd);
		pwd = "";
		
		return login.doLogin();
	}


	/**
	 * Requests a new key regardless of whether one is already set, unlike requestRestKey; returns
	 * true only for the OK result.
	 */
	public boolean requestNewRestKey() {
		BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
			GetServerRestKeyResponseDTO ret = lizenzCheck.getRestKey(ip1, ip2, dns1, dns2, info);
			status = ret.getResult().toString();
			switch(ret.getResult()){
				case CONNECTIONERROR:
					Msg.err("Verbindungsfehler: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case FAIL:
					Msg.err("FAIL: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case IP_ODER_DNS_VORHANDEN:
					Msg.err("IP oder DNS-Eintrag bereits vorhanden",ret.getRestkey());
					return false;
				case KEYCHECKER_FALSCH:
					Msg.err("KEYCHECKER: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case OK:{
					// The key is kept unencrypted in the static field for the running application
					// and stored encrypted under "restKey" in the configuration.
					ConfigApplication.restKey = ret.getRestkey();
					conf.set("restKey", ENCRYPT.enc(ret.getRestkey()), false, false, "Identification für Lizenz-Server");
					Msg.info("Rest-Key wurde erfolgreich geladen","");


					// jetzt alle vorhandenen Lizenzen anlegen

					List<Schule> schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
					BaseAdminService adminService = new BaseAdminService(ConfigApplication.restKey.trim());
					for (Schule s : schulen) {
						configBean.get("lizenz",s);
						String key = configBean.get("lizenz",s);
						if (key==null || key.isEmpty()){
							SchuleDTOL schulDTO = adminService.getSchule(s, true);
							String msg ="";
							switch (schulDTO.getReststatus().getReststatus()) {
								case OK:
								case CREATED: // Schule wurde in der Lizenzverwaltung neu angelegt
									String lizenz = schulDTO.getCurrentLicense();
									Conf.setLizenz(lizenz,s);
									break;
								case NOTFOUND:
								case DELETED:
								case FORBIDDEN:
								case INKONSISTENT:
								case NOCONNECTION:
								case RESTKEYFAIL:
								case UNDEFINED:
								case UNIQUEFAIL:
								case UPDATED: // Schule wurde aktualisiert in der Lizenzverwaltung
									msg = schulDTO.getReststatus().getReststatus()+": "+ schulDTO.getReststatus().getMessage();
									Msg.err(msg,"");
									break;
							}
						} else {
							// The existing license is rebuilt with the new rest key and school and
							// server ids set to 0, then encrypted before it is sent for checking.
							LicenseKey license = new LicenseKey(key);
							license.setRestkey(ConfigApplication.restKey);
							license.setIdSchule(0);
							license.setIdServer(0);
							key = ENCRYPT.enc(license.toString());
							BaseLizenzCheck baseLizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
							// Student and teacher counts for this school are sent with the license
							// check.
							int schuelerAnz = conf.countSchueler(s.getId());
							int lehrerAnz = conf.countLehrer(s.getId());
							LizenzCheckSchuleDTO check = baseLizenzCheck.lizenzCheckSchule(key, s.getId(), schuelerAnz, lehrerAnz);
							// OK and updated store the returned license; every other result only
							// shows an error naming the school.
							switch (check.getResult()) {
								case OK:
								case updated:
									Conf.setLizenz(check.getLicense(),s);
									break;
								case abgelaufen:
								case connectionerror:
								case fehlerhafter_Restkey:
								case new_demolicense_generated:
								case old:
								case schule_nicht_vorhanden:
								case undefiniert:
								case ungueltig:
								case ungueltiges_Lizenzpacket:
								case wrongApplicationName:
								case zu_viele_Schueler:
									Msg.err("Schule: "+s.getName(),check.getResult()+"");
									break;
							}
							adminService.getSchule(s, false);
						}
					}
					return true;
				}
			}
		// Reached only for result values the switch does not list.
		return false;
	}

	/**
	 * Returns true after a successful update of the server data or after receiving a new key,
	 * false otherwise.
	 */
	public boolean requestRestKey() {
		BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
		// With a key present, the current addresses, info and total student and teacher counts are
		// sent to the license server; failure is reported as a wrong key.
		if (ConfigApplication.restKey!=null && !ConfigApplication.restKey.isEmpty()) {
			// Restkey ist bereits gesetzt: Serverdaten am Lizenzserver aktualisieren
			if (!lizenzCheck.updateServerInfo(ip1, ip2, dns1, dns2, info,conf.countSchueler(),conf.countLehrer() )) {
				Msg.err("falscher Rest-Key Lizenzserver kann nicht verbinden!","");
				return false;
			} else {
				Msg.info("Serverdaten wurden erfolgreich aktualiesiert!","");
				return true;
			}
		} else {
			// Without a key, a new one is requested and handled as in requestNewRestKey, but no
			// school licenses are set up.
			GetServerRestKeyResponseDTO ret = lizenzCheck.getRestKey(ip1, ip2, dns1, dns2, info);
			status = ret.getResult().toString();
			switch(ret.getResult()){
				case CONNECTIONERROR:
					Msg.err("Verbindungsfehler: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case FAIL:
					Msg.err("FAIL: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case IP_ODER_DNS_VORHANDEN:
					Msg.err("IP oder DNS-Eintrag bereits vorhanden",ret.getRestkey());
					return false;
				case KEYCHECKER_FALSCH:
				Msg.err("KEYCHECKER: REST-Key konnte nicht geladen werden",ret.getRestkey());
					return false;
				case OK:
					ConfigApplication.restKey = ret.getRestkey();
					conf.set("restKey", ENCRYPT.enc(ret.getRestkey()),false,false, "Identification für Lizenz-Server");
					Msg.info("Rest-Key wurde erfolgreich aktualiesiert","");
					return true;
			}
			return false;
		}
	}

	public boolean actualSchullizenzen() {
		// alle vorhandenen Lizenzen am Lizenzserver aktualisieren
		BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
		// A non-empty string from aktualisiereSchullizenzen counts as failure and is shown as an
		// error; null or "" counts as success.
		String m = conf.aktualisiereSchullizenzen(lizenzCheck);
		if (m != null && m.length()>0) {
			Msg.err(m,"");
			return false;
		}
		Msg.info("Schullizenzen wurden aktualisiert!","");
		return true;
	}


	public ConfigApplication getConf() {
		return conf;
	}

	public ConfigBean getConfigBean() {
		return configBean;
	}

	public Login getLogin() {
		return login;
	}

	public String getIp1() {
		return ip1;
	}

	public String getIp2() {
		return ip2;
	}

	public String getDns1() {
		return dns1;
	}

	public String getDns2() {
		return dns2;
	}

	public String getInfo() {
		return info;
	}

	public String getStatus() {
		return status;
	}

	public String getLicenseserver() {
		return licenseserver;
	}

	public String getServerstatus() {
		return serverstatus;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPwd() {
		return pwd;
	}

	public String getPwdWH() {
		return pwdWH;
	}

	public EntityManager getEm() {
		return em;
	}

	public javax.transaction.UserTransaction getUtx() {
		return utx;
	}

	public void setConf(ConfigApplication conf) {
		this.conf = conf;
	}

	public void setConfigBean(ConfigBean configBean) {
		this.configBean = configBean;
	}

	public void setLogin(Login login) {
		this.login = login;
	}

	public void setIp1(String ip1) {
		this.ip1 = ip1;
	}

	public void setIp2(String ip2) {
		this.ip2 = ip2;
	}

	public void setDns1(String dns1) {
		this.dns1 = dns1;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLicenseserver(String licenseserver) {
		this.licenseserver = licenseserver;
	}

	public void setServerstatus(String serverstatus) {
		this.serverstatus = serverstatus;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setPwdWH(String pwdWH) {
		this.pwdWH = pwdWH;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setUtx(javax.transaction.UserTransaction utx) {
		this.utx = utx;
	}
}
