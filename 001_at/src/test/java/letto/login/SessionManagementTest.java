package letto.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class SessionManagementTest {

	/** a session with the id and timeout (seconds): setAttribute stores into the map; any other call than
	 *  getId/getMaxInactiveInterval on it once past its timeout ends it, as the container does, which the map records */
	private static HttpSession session(String id, int timeout, Map<String, Object> attributes) {
		long start = System.currentTimeMillis();
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getId")) return id;
					if (method.getName().equals("getMaxInactiveInterval")) return timeout;
					// Past its timeout, any other call only records "ended"; before that every
					// such call is treated as setAttribute(args[0], args[1]).
					if (System.currentTimeMillis() - start >= timeout * 1000L) attributes.put("ended", true);
					else attributes.put((String) args[0], args[1]);
					return null;
				});
	}

	@Test
	void loginMarksTheUsersOlderSessionsAndDropsOnePastItsTimeoutUntouched() throws InterruptedException {
		SessionManagement sm = new SessionManagement();
		Map<String, Object> expired = new HashMap<>(), older = new HashMap<>();
		HttpSession now = session("now", 1800, new HashMap<>());
		sm.loginUser(session("expired", 1, expired), "lehrer", null);
		sm.loginUser(session("older", 1800, older), "lehrer", null);
		// Waits longer than the 1-second timeout so that "expired" has ended by the next login.
		Thread.sleep(1100);
		sm.loginUser(now, "lehrer", null);
		sm.markDoubleLogin(now, "lehrer");
		// Only the live older session gets the flag; the expired one is dropped from the sessions
		// without being touched.
		assertEquals(Map.of("doubleLogin", true), older);
		assertEquals(Map.of(), expired);
		assertEquals(Set.of("older", "now"), sm.getSessions().keySet());
	}
}
