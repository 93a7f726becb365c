// Stand-in for the login (token) service client (login service not available here): opens no connection.
package at.letto.login.restclient;

import at.letto.security.LettoToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** gibt keinen Login-Token aus (das Programm prüft dann das Passwort selbst), Temp-Tokens bleiben im Speicher */
public class RestLoginService implements LoginService {

    private static final long TEMP_MILLIS = 60 * 1000;
    private static final Map<String, Object[]> tempTokens = new ConcurrentHashMap<>();

    public RestLoginService(String uri) { }

    @Override
    public LettoToken jwtLogin(String username, String password, String school, String secret) { return null; }

    @Override
    public LettoToken jwtRefresh(LettoToken token, String secret) { return token; }

    @Override
    public String jwtGetTempToken(LettoToken token, String secret) {
        if (token == null || !token.isValid()) return null;
        tempTokens.values().removeIf(t -> (long) t[1] < System.currentTimeMillis());
        String temp = UUID.randomUUID().toString();
        tempTokens.put(temp, new Object[]{token.getToken(), System.currentTimeMillis() + TEMP_MILLIS});
        return temp;
    }

    @Override
    public String jwtTokenFromTempToken(String tempToken, String secret) {
        Object[] t = tempToken == null ? null : tempTokens.remove(tempToken);
        return t == null || (long) t[1] < System.currentTimeMillis() ? null : (String) t[0];
    }
}
