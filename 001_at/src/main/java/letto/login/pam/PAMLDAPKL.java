/*
 * Binds as user@domain with a trimmed domain. Names already containing @, or any name when the
 * domain is empty, are passed unchanged.
 */
package letto.login.pam;

/** Anmeldung am LDAP des Klassenservers mit user@domain */
public class PAMLDAPKL extends PamConnector {
	private final String domain;

	public PAMLDAPKL(String domain, String url) {
		super(url);
		this.domain = domain == null ? "" : domain.trim();
	}

	@Override
	protected String principal(String user) {
		return domain.isEmpty() || user.contains("@") ? user : user + "@" + domain;
	}
}
