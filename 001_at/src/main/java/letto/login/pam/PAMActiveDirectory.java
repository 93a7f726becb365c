package letto.login.pam;

/** Anmeldung an einem Microsoft Active Directory mit user@domain */
public class PAMActiveDirectory extends PamConnector {

	public PAMActiveDirectory(String server) { super(server); }

	/** ohne angegebene Domäne wird die Domäne aus dem Rechnernamen des Servers genommen (dc.schule.local → schule.local) */
	@Override
	protected String principal(String user) {
		if (user.contains("@") || user.contains("\\")) return user;
		String host = server.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[:/].*$", "");
		int p = host.indexOf('.');
		// A host without a dot leaves the name unchanged.
		return p < 0 ? user : user + "@" + host.substring(p + 1);
	}
}
