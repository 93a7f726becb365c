package letto.config.application;

/** Meldungen der Server-Initialisierung für die Konfigurationsseiten */
public class Messages {

	/** Ergebnis der Initialisierung der Bildverwaltung als HTML */
	public static String msgImages = "";
}
