package letto.login.pam;

/** Anmeldung an einem LDAP-Server mit uid=user,Basis-DN der URL */
public class PAMLDAP extends PamConnector {

	public PAMLDAP(String server) { super(server); }

	@Override
	protected String principal(String user) {
		// A name containing "=" is used as a complete DN.
		if (user.contains("=")) return user;
		String base = baseDN();
		return "uid=" + user + (base.isEmpty() ? "" : "," + base);
	}
}
