package letto.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class SessionManagementTest {

	/** a session with the id: setAttribute stores into the map, or throws as one past its timeout does */
	private static HttpSession session(String id, Map<String, Object> attributes) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getId")) return id;
					if (attributes == null) throw new IllegalStateException("setAttribute: Session already invalidated");
					attributes.put((String) args[0], args[1]);
					return null;
				});
	}

	@Test
	void loginMarksTheUsersOlderSessionsAndDropsAnExpiredOne() {
		SessionManagement sm = new SessionManagement();
		Map<String, Object> older = new HashMap<>();
		HttpSession now = session("now", new HashMap<>());
		sm.loginUser(session("expired", null), "lehrer", null);
		sm.loginUser(session("older", older), "lehrer", null);
		sm.loginUser(now, "lehrer", null);
		sm.markDoubleLogin(now, "lehrer");
		assertEquals(true, older.get("doubleLogin"));
		assertEquals(Set.of("older", "now"), sm.getSessions().keySet());
	}
}
