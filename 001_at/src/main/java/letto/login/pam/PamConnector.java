/*
 * Base for password checks by LDAP simple bind over JNDI. Each subclass turns the user name into
 * its principal; checkPassword binds with it and sorts the outcome into an AuthenticationResult.
 * The static bind is also called directly by other login code, which closes the returned context
 * itself.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/** Prüfung von Benutzername und Passwort an einem LDAP-Server über JNDI */
public abstract class PamConnector {

	protected final String server;

	/**
	 * A null server becomes empty, which checkPassword reports as SERVER_NOT_FOUND without
	 * connecting.
	 */
	protected PamConnector(String server) { this.server = server == null ? "" : server.trim(); }

	/** Principal, mit dem sich der Benutzer am Server anmeldet */
	protected abstract String principal(String user);

	public AuthenticationResult checkPassword(String user, String password) {
		AuthenticationResult ret = new AuthenticationResult();
		ret.info = getClass().getSimpleName() + ": server:" + server + "  user:" + user;
		if (server.isEmpty()) {
			ret.msg = "Server fehlt";
			ret.result = AuthenticationResult.RESULT.SERVER_NOT_FOUND;
			return ret;
		}
		// A missing user or password keeps the default PASSWORD_FAIL and never contacts the
		// server.
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			ret.msg = "Benutzer oder Passwort fehlt";
			return ret;
		}
		try {
			// The context is opened only to prove the credentials and is closed at once.
			bind(server, principal(user), password).close();
			ret.msg = "ACCEPTED";
			ret.result = AuthenticationResult.RESULT.OK;
		} catch (AuthenticationException e) {
			ret.msg = "Authentication error: " + e.getLocalizedMessage();
		} catch (CommunicationException e) {
			ret.msg = "Server nicht erreichbar: " + e.getLocalizedMessage();
			ret.result = AuthenticationResult.RESULT.SERVER_NOT_FOUND;
		} catch (Exception e) {
			ret.msg = "unknown Authentication error: " + e;
		}
		return ret;
	}

	/** einfache Anmeldung (simple bind) am LDAP-Server url */
	public static DirContext bind(String url, String principal, String password) throws javax.naming.NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url.contains("://") ? url : "ldap://" + url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Connect timeout in milliseconds: an unreachable host fails after five seconds.
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		return new InitialDirContext(env);
	}

	/** Basis-DN aus der URL (ldap://host/dc=schule,dc=at) */
	protected String baseDN() {
		int p = server.indexOf("://");
		int s = server.indexOf('/', p < 0 ? 0 : p + 3);
		return s < 0 ? "" : server.substring(s + 1);
	}
}
