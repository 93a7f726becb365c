/*
 * Request-scoped bean for testing a directory login. init preloads the AD server, LDAP server,
 * domain and LDAP parameters from the ConfigBean, and the page can override each of them through
 * its setter before calling check. check passes user, password and these four settings to
 * Login.checkAuthenticationParams and sets result from the boolean it returns. It then copies the
 * first four collected AuthenticationResult entries, as strings, into msg1 to msg4.
 */
package letto.config;

import java.io.Serializable;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.login.Login;
import letto.login.pam.AuthenticationResult;

import melnoRa.dialoge.ConfigBean;

/**
 * ---------------------------------------------------- \n
 * FILENAME    : CheckAD.java
 *
 * ---------------------------------------------------- \n
 */

@Named("adCheck")
@RequestScoped
public class CheckAD  implements Serializable {

	private static final long serialVersionUID = 1L;
	private String user;
	private String pwd;

	/**
	 * The message fields start empty so the page can render them before check runs, and they stay
	 * empty when fewer results come back.
	 */
	private String msg1 = "";
	private String msg2 = "";
	private String msg3 = "";
	private String msg4 = "";
	private String result = "";
	
	@Inject private Login login;
	@Inject private ConfigBean conf;

	private String ADServer     = "";
	private String LDAPServer   = "";
	private String domain       = "";
	private String LDAPparams   = "";
	
	
	/**
	 * Runs after injection, so conf is available here; each cast assumes the stored config value
	 * is a String and throws ClassCastException otherwise.
	 */
	@PostConstruct public void init() {
		// Parameter aus Konfiguration vorbesetzen
		ADServer     = (String)conf.get("ADServer");
		LDAPServer   = (String)conf.get("LDAPServer");
		domain       = (String)conf.get("domain");
		LDAPparams   = (String)conf.get("LDAPparams");
	}	
		
	public void check() {
		// A new vector is made per call and passed to checkAuthenticationParams; its entries are
		// read afterwards to fill the message fields.
		Vector<AuthenticationResult> results = new Vector<AuthenticationResult>();
		boolean ok = login.checkAuthenticationParams(user, pwd, false, results, ADServer, LDAPServer, domain, LDAPparams);
		if (ok) result = "LDP Zugang erfolgreich!"; else result = "Achtung: Login über LDAP oder AD gescheitert!";
		// Only the first four entries are shown: with two results, msg1 and msg2 are set while
		// msg3 and msg4 keep their previous values, which are empty on a fresh request bean.
		if (results.size() > 0) msg1 = results.get(0).toString();
		if (results.size() > 1) msg2 = results.get(1).toString();
		if (results.size() > 2) msg3 = results.get(2).toString();
		if (results.size() > 3) msg4 = results.get(3).toString();
	}

	public String getUser() {return user;}
	public void setUser(String user) {this.user = user;}
	public String getPwd() {return pwd;}
	public void setPwd(String pwd) {this.pwd = pwd;}
	public String getMsg1() {return msg1;}
	public void setMsg1(String msg) {this.msg1 = msg;}
	public String getMsg2() {return msg2;}
	public void setMsg2(String msg) {this.msg2 = msg;}
	public String getMsg3() {return msg3;}
	public void setMsg3(String msg) {this.msg3 = msg;}
	public String getMsg4() {return msg4;}
	public void setMsg4(String msg) {this.msg4 = msg;}
	public String getResult() {return result;}
	public void setResult(String result) {this.result = result;}
	public String getADServer() { return ADServer; }
	public void setADServer(String aDServer) { ADServer = aDServer; }
	public String getLDAPServer() { return LDAPServer; }
	public void setLDAPServer(String lDAPServer) { LDAPServer = lDAPServer; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getLDAPparams() { return LDAPparams; }
	public void setLDAPparams(String lDAPparams) { LDAPparams = lDAPparams; }	
	
}
