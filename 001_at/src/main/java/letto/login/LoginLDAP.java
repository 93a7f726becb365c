/*
 * Checks a user's password against an LDAP server by binding with it. checkLDAP builds the DN from
 * the name and the base DN taken from the server URL. checkUser first searches anonymously for an
 * entry matching the name and then binds with that entry's DN. Both return true only when the bind
 * with the password succeeds, and false on any NamingException.
 */
package letto.login;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import letto.login.pam.PamConnector;

/** Passwortprüfung an einem LDAP-Server (Server-Angabe: ldap://host[:port]/Basis-DN) */
public class LoginLDAP {

	private static String base(String server) {
		int p = server.indexOf("://");
		int s = server.indexOf('/', p < 0 ? 0 : p + 3);
		return s < 0 ? "" : server.substring(s + 1);
	}

	/** Anmeldung mit dem DN uid=user,Basis-DN */
	public static boolean checkLDAP(String server, String user, String password) {
		// An empty password is rejected before any bind, because an LDAP simple bind with an empty
		// password can succeed as an unauthenticated bind.
		if (password == null || password.isEmpty()) return false;
		try {
			String b = base(server);
			PamConnector.bind(server, "uid=" + user + (b.isEmpty() ? "" : "," + b), password).close();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}

	/** sucht den Eintrag des Benutzers (uid, cn oder sAMAccountName) anonym und meldet sich mit seinem DN an */
	public static boolean checkUser(String server, String user, String password) {
		// Names containing parentheses, an asterisk, a backslash or NUL are refused, because these
		// characters have meaning inside a search filter.
		if (password == null || password.isEmpty() || user == null || user.matches(".*[()*\\\\\\x00].*")) return false;
		try {
			DirContext ctx = PamConnector.bind(server, "", "");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// JNDI fills {0} from the argument array, and the first match in the subtree is used.
			NamingEnumeration<SearchResult> r = ctx.search("", "(|(uid={0})(cn={0})(sAMAccountName={0}))", new Object[]{user}, sc);
			String dn = r.hasMore() ? r.next().getNameInNamespace() : null;
			ctx.close();
			if (dn == null) return false;
			// The anonymous context is already closed; only this bind with the found DN and the
			// password decides the result.
			PamConnector.bind(server, dn, password).close();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}
}
