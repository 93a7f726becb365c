/*
 * Import error whose message is taken from a fixed table by number, with optional detail text
 * appended.
 */
package letto.imp;

/** Fehler beim Import von Daten (CSV, Excel) in die Datenbank */
public class ImportDatabaseException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final String[] MELDUNGEN = {
		"Fehler beim Import", "Die Importdatei ist leer oder unvollständig", "Ungültiger Eintrag in der Importdatei",
		"Die Importdatei enthält keine Daten", "Fehler beim Lesen oder Speichern der Daten",
		"Ungültiges Datenformat", "Das Datenbankobjekt kann nicht bearbeitet werden"};

	private final int nr;
	private final String info;

	public ImportDatabaseException(int nr) { this(nr, ""); }

	public ImportDatabaseException(int nr, String info) {
		// An out-of-range nr uses the first message but is still stored; for example, nr 2 with
		// info "Zeile 5" gives "Ungültiger Eintrag in der Importdatei: Zeile 5".
		super(MELDUNGEN[nr >= 0 && nr < MELDUNGEN.length ? nr : 0] + (info == null || info.isEmpty() ? "" : ": " + info));
		this.nr = nr;
		this.info = info;
	}

	public int getNr() { return nr; }

	public String getInfo() { return info; }
}
