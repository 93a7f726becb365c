package daten.moodle;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import daten.database.MoodleDatasetDefinition.DATASETTYPE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * zerlegt den Zahlenbereich eines Datensatzes: [:][Typ:]Werte, z.B. "I1-10", "E12:1k-100k", "S:rot,grün",
 * "R3-8:[a-z]+", "sI:1,5,3", "sF:", "sS:", "V3:1-9", "M2x3:1-9", "M3:1-9" (reguläre Matrix), "C:1-10" (Betrag, Winkel
 * zufällig), "C:1-10;0-90" (Betrag;Winkel bzw. bei der Einheit kart Realteil;Imaginärteil).
 * Die Einheit ist eine Komma-Liste aus einer Einheit und optional der Darstellung komplexer Zahlen (standard, kart, poldeg),
 * ein führendes = erzwingt die Einheit.
 */
public class ZahlenBereich {
	public DATASETTYPE modi = DATASETTYPE.DOUBLE;
	/** Werteliste des Bereichs (ohne Typangabe) */
	public String zb;
	/** zweite Werteliste (Winkel bzw. Imaginärteil komplexer Zahlen) */
	public String zbw = "";
	/** Zeilen/Spalten bei Matrizen und Vektoren, minimale/maximale Länge bei regulären Ausdrücken */
	public int m1 = 1, m2 = 1;
	/** Stellen für die Ausgabe der Werte */
	public int ziffern = PrintPrecision.DEFAULT_DIGITS;
	/** Stellen, auf die erzeugte Werte gerundet werden */
	public int ziffernGen = 3;
	/** Einheit der Werte oder null */
	public Einheit einheit;
	public ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;

	/**
	 * Groups: 1 type, 2 and 3 regexp length, 4 vector size, 5 and 6 matrix rows and columns, 7
	 * complex digits, 8 values; DOTALL lets values span lines.
	 */
	private static final Pattern TYP = Pattern.compile("^(sS|sI|sF|S|R(\\d+)?(?:-(\\d+))?|V(\\d+)|M(\\d+)(?:x(\\d+))?|C(\\d*)):(.*)$", Pattern.DOTALL);

	public ZahlenBereich(String zahlenbereich, String einheitString) {
		// A leading colon and the spaces after it are dropped, so ":I1-10" and "I1-10" parse
		// alike.
		String s = zahlenbereich == null ? "" : zahlenbereich.trim().replaceFirst("^:\\s*", "");
		if (s.isEmpty()) throw new IllegalArgumentException("Zahlenbereich fehlt");
		String eh = einheitString == null ? "" : einheitString.trim().replaceFirst("^=", "");
		String ehName = "";
		// Each comma part is either a complex display mode or the unit name; with several unit
		// names the last wins, e.g. "kart,V" gives mode kart and unit V.
		for (String x : eh.split(",")) {
			boolean mode = false;
			for (ZielEinheit.COMPLEXMODE c : ZielEinheit.COMPLEXMODE.values()) if (c.toString().equals(x.trim())) { cm = c; mode = true; }
			if (!mode && !x.trim().isEmpty()) ehName = x.trim();
		}
		// Parsed before the range so that cm is known when the complex type is chosen.
		einheit = ehName.isEmpty() ? null : Einheit.parseEinheit(ehName);
		Matcher m = TYP.matcher(s);
		// Without a type prefix the range stays DOUBLE; "I" or "I:" makes it INT, e.g. "I:1-10"
		// gives zb "I1-10".
		if (!m.matches()) {
			zb = s.replaceFirst("^I:", "I");
			if (s.startsWith("I")) modi = DATASETTYPE.INT;
			return;
		}
		String typ = m.group(1);
		zb = m.group(8);
		if (typ.equals("sS")) modi = DATASETTYPE.SORTEDSTRING;
		else if (typ.equals("sI")) modi = DATASETTYPE.SORTEDINT;
		else if (typ.equals("sF")) modi = DATASETTYPE.SORTEDFLOAT;
		else if (typ.equals("S")) modi = DATASETTYPE.STRING;
		else if (typ.startsWith("R")) {
			modi = DATASETTYPE.REGEXP;
			m1 = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
			// Without numbers length is 1 to 20, one number n means exactly n, and "R3-8" means 3
			// to 8.
			m2 = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(2) != null ? m1 : 20;
		} else if (typ.startsWith("V")) {
			modi = DATASETTYPE.VECTOR;
			m1 = Integer.parseInt(m.group(4));
		} else if (typ.startsWith("M")) {
			m1 = Integer.parseInt(m.group(5));
			// "M2x3" gives a 2 by 3 MATRIX, "M3" a 3 by 3 REGULARMATRIX.
			m2 = m.group(6) == null ? m1 : Integer.parseInt(m.group(6));
			modi = m.group(6) == null ? DATASETTYPE.REGULARMATRIX : DATASETTYPE.MATRIX;
		} else {
			// Digits after C set the rounding, e.g. "C5:" rounds generated values to 5 digits.
			if (!m.group(7).isEmpty()) ziffernGen = Integer.parseInt(m.group(7));
			zb = zb.replace("arg", ";"); // Betrag arg Winkel wie Betrag;Winkel
			int p = zb.indexOf(';');
			// Split at the first semicolon; in kart mode the parts are real;imaginary, otherwise
			// magnitude;angle.
			if (p < 0) modi = DATASETTYPE.COMPLEX;
			else {
				zbw = zb.substring(p + 1).trim();
				zb = zb.substring(0, p).trim();
				modi = cm == ZielEinheit.COMPLEXMODE.kart ? DATASETTYPE.COMPLEXKAR : DATASETTYPE.COMPLEXPOL;
			}
		}
	}
}
