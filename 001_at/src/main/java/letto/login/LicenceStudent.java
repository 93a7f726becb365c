package letto.login;

import daten.database.LehrerKlasse;
import daten.database.User;

import java.util.Date;

import javax.persistence.EntityManager;

import letto.Log;

/**
 * Stand-in der Abrechnung: Lernzeitkonten-Lizenzen externer Benutzer. Der Kauf eines Kurses wird über den Lizenzserver abgewickelt,
 * der die Lizenzschlüssel ausstellt; lokal wird kein Schlüssel erzeugt.
 */
public class LicenceStudent {

	/**
	 * Kauf eines Kurses: ohne Verbindung zum Lizenzserver wird keine Lizenz ausgestellt
	 * @return Lizenzschlüssel oder null, wenn keine Lizenz angelegt werden konnte
	 */
	public static String payLicence(User u, LehrerKlasse kurs, double betrag, int tage) {
		// Always only writes to the log and returns null. The amount and the days appear only in
		// the log.
		Log.lettoLog("licence.log", "Kurskauf " + (kurs == null ? "" : kurs.getId()) + " für " + (u == null ? "" : u.getName())
				+ " (" + betrag + "/" + tage + ") nicht möglich: kein Lizenzserver für Kurslizenzen verfügbar");
		return null;
	}

	/** lädt die Lizenzen des Benutzers: abgelaufene Kurs-Abonnements werden entfernt */
	public static void loadLicence(String licence, User u, EntityManager em) {
		if (u == null) return;
		Date now = new Date();
		// Subscriptions without an end date are kept; those that ended before now are removed.
		u.getSubscription().removeIf(s -> s.getBis() != null && s.getBis().before(now));
	}
}
