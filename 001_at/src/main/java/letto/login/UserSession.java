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
}
