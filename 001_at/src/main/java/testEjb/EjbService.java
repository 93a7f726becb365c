package testEjb;

import javax.ejb.Stateless;

import letto.Log;

/** EJB, die nach dem Aktualisieren der Datenbankstruktur beim Start aufgerufen wird */
@Stateless
public class EjbService {

	/** protokolliert den Abschluss des Datenbank-Updates */
	public void update() {
		// Only writes a log line; nothing in the database is changed here.
		Log.lettoDatabaseLog("Datenbank-Update abgeschlossen");
	}
}
