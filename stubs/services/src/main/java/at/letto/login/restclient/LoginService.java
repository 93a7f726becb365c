// Stand-in for the login (token) service client (login service not available here): its interface.
package at.letto.login.restclient;

import at.letto.security.LettoToken;

public interface LoginService {
    LettoToken jwtLogin(String username, String password, String school, String secret);
    LettoToken jwtRefresh(LettoToken token, String secret);
    String jwtGetTempToken(LettoToken token, String secret);
    String jwtTokenFromTempToken(String tempToken, String secret);
}
