/*
 * Outcome of a password check. It starts as PASSWORD_FAIL with empty texts, so only an explicit OK
 * counts as success.
 */
package letto.login.pam;

/** Ergebnis einer Passwortprüfung an einem Authentifizierungsserver */
public class AuthenticationResult {
	public enum RESULT { OK, PASSWORD_FAIL, SERVER_NOT_FOUND }

	public RESULT result = RESULT.PASSWORD_FAIL;
	public String msg = "";
	public String info = "";

	public boolean ok() { return result == RESULT.OK; }

	@Override
	public String toString() { return info + " : " + result + " " + msg; }
}
