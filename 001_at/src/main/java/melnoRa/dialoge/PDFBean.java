package melnoRa.dialoge;

import java.util.Vector;

/** Hilfsfunktionen für den PDF-Druck */
public class PDFBean {

	/** wandelt eine Liste wie "1,3-5" in die Datensatznummern 1,3,4,5 um, ungültige Einträge werden übergangen */
	public static Vector<Integer> getDatasetNumbers(String s) {
		Vector<Integer> r = new Vector<>();
		if (s == null) return r;
		// "1,3-5" gives 1,3,4,5. "5-3" adds nothing, and "x" or "-2" are skipped.
		for (String p : s.split("[,;\\s]+")) {
			try {
				String[] b = p.split("-");
				int von = Integer.parseInt(b[0].trim());
				int bis = b.length > 1 ? Integer.parseInt(b[1].trim()) : von;
				for (int i = von; i <= bis; i++) r.add(i);
			} catch (NumberFormatException e) { }
		}
		return r;
	}
}
