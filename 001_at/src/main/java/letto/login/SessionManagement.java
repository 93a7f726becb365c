package letto.login;

import at.letto.LeTToLogger;
import at.letto.security.LettoToken;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.rest.MsgException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.ejb.Singleton;
import javax.servlet.http.HttpSession;

import letto.config.application.ConfigApplication;

import lombok.Data;

/**
 * Singleton registry of sessions by session id, holding each session's user name, token and last
 * access.
 */
@Singleton
@Data
public class SessionManagement implements Serializable {

	@Inject
	private ConfigApplication configApplication;
	private Map<String,UserSession> sessions = new ConcurrentHashMap<>();

	private static final int refreshTime = 5;
	@PostConstruct
	public void init() {
		// refresh the tokens of all sessions every five minutes
		Timer t = new Timer();
		// 5 * 60 * 1000 = 300000 ms, used both as the first delay and as the period.
		long delay = refreshTime*60*1000;
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshTokens();
			}
		}, delay, delay);
	}

	public void refreshTokens() {
		MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
		if (mc == null) return;
		Date d = new Date();
		for (UserSession s : this.sessions.values()) {
			if (s.getToken() != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(s.getToken().getExpirationDate());
				c.add(Calendar.MINUTE, 10);
				// A token is refreshed up to 10 minutes past its expiry. One expired 9 minutes ago
				// is refreshed. One expired 11 minutes ago is left as it is, and its entry stays
				// in the map.
				if (c.getTime().after(d)) {
					try {
						LettoToken token = mc.getLoginService().jwtRefresh(s.getToken(), mc.getJwtSecret());
						s.setToken(token);
					} catch (Exception e) {
						// keep the current token and try again at the next refresh
					}
				}
			}
		}
	}

	public void loginUser(HttpSession session, String name, LettoToken token) {
		if (session == null) throw new MsgException("errSessionNotFound");
		// An earlier entry under the same session id is replaced, so a re-login starts a new
		// record.
		sessions.put(session.getId(), new UserSession(session,null,null, new Date()));
		UserSession userSession = sessions.get(session.getId());
		if (userSession==null) throw new MsgException("errSessionNotFound");
		userSession.setToken(token);
		userSession.setUser(name);
	}

	/** an older session of the same user is sent to the doubleLogin page (LogCheck); one past its timeout is dropped
	 *  untouched, as touching it makes the container end it inside this request, and with it this request's session context */
	public void markDoubleLogin(HttpSession session, String name) {
		for (Map.Entry<String,UserSession> e : sessions.entrySet())
			if (e.getValue().getSession() != session && name.equals(e.getValue().getUser())) {
				if (e.getValue().isExpired()) sessions.remove(e.getKey());
				else e.getValue().getSession().setAttribute("doubleLogin", true);
			}
	}

	/** a request of the session (LogCheck): its last access, as the container counts it for the timeout */
	public void access(String id) {
		UserSession userSession = sessions.get(id);
		if (userSession != null) userSession.setLastAccess(System.currentTimeMillis());
	}

	/**
	 * An unknown id does nothing and logs nothing.
	 */
	public void removeSession(String id) {
		if (sessions.containsKey(id)) {
			LeTToLogger.logLoginLogger("Logout-"+ sessions.get(id).getUser());
			sessions.remove(id);
		}
	}
	
	public int getAnzahlUser() {
		return sessions.size();
	}

	public List<String> getCurrentUsers() {
		// Lists each user once even with several sessions, while getAnzahlUser counts sessions.
		return sessions.values().stream().map(u -> u.getUser()).distinct().collect(Collectors.toList());
	}
	
}
