package letto.login;

import at.letto.security.LettoToken;

import java.util.Date;

import javax.servlet.http.HttpSession;

/** angemeldete Sitzung mit Benutzername und Token */
public class UserSession {
	private final HttpSession session;
	private String user;
	private LettoToken token;
	private final Date start;
	/**
	 * The time is in epoch milliseconds, the same unit setLastAccess expects, and starts at
	 * construction.
	 */
	private long lastAccess = System.currentTimeMillis();

	public UserSession(HttpSession session, String user, LettoToken token, Date start) {
		this.session = session;
		this.user = user;
		this.token = token;
		this.start = start;
	}

	public HttpSession getSession() { return session; }

	public String getUser() { return user; }

	public void setUser(String user) { this.user = user; }

	public LettoToken getToken() { return token; }

	public void setToken(LettoToken token) { this.token = token; }

	public Date getStart() { return start; }

	public void setLastAccess(long lastAccess) { this.lastAccess = lastAccess; }

	/** past the session's timeout since its last access (getMaxInactiveInterval does not check the session, as its other getters do) */
	public boolean isExpired() {
		// A negative interval means the session never expires. The interval is in seconds, so 1800
		// gives 1 800 000 ms; 1000L keeps the product in long.
		return session.getMaxInactiveInterval() >= 0 && System.currentTimeMillis() - lastAccess >= session.getMaxInactiveInterval() * 1000L;
	}
}
