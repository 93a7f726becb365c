/*
 * Builds two HTML tables for the students of one LehrerKlasse from their test attempts. The
 * constructor loads the attempts once, and both reports read that list. showErgebnisse puts one
 * percentage per student and test name in the table. showKompetenzen adds up the achieved and
 * required points of the answered subquestions per student and competence. Each report returns its
 * markup in an Ergebnis.
 */
package letto;

import daten.database.BeurteilungsartGlobal;
import daten.database.KompetenzSubquestion;
import daten.database.LehrerKlasse;
import daten.database.SubQuestion;
import daten.database.TestAnswerSubQuestion;
import daten.database.TestDetail;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;

/** Ergebnis- und Kompetenzübersicht der Schüler einer LehrerKlasse als HTML-Tabelle */
public class CalcErgebnisse {

	/** Ergebnis einer Auswertung */
	public static class Ergebnis {
		/**
		 * Holds the complete table markup once a report has filled it, and is empty before that.
		 */
		public String txt = "";
	}

	/**
	 * Filled once in the constructor and never reloaded, so attempts added later are not shown by
	 * this instance.
	 */
	private final List<TestVersuch> versuche;

	public CalcErgebnisse(LehrerKlasse lk, EntityManager em) {
		// Loads only attempts marked usedForKatalog that belong to tests of activities of this
		// LehrerKlasse, sorted by surname and then given name, which sets the row order of both
		// tables.
		versuche = em.createQuery("select v from TestVersuch v join v.test t join t.activity a where a.idLk = :idLk and v.usedForKatalog = true order by v.user.nachname, v.user.vorname", TestVersuch.class)
				.setParameter("idLk", lk.getId()).getResultList();
	}

	private static String name(User u) { return esc(u.getNachname() + " " + u.getVorname()); }

	/**
	 * Replaces the ampersand first so the entities added for < and > are not escaped again; null
	 * becomes an empty string.
	 */
	private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	/**
	 * Example: 12.34 becomes "12.3%"; the decimal separator follows the default locale.
	 */
	private static String proz(double p) { return String.format("%.1f%%", p); }

	private List<TestVersuch> filter(BeurteilungsartGlobal mode) {
		List<TestVersuch> r = new ArrayList<>();
		// A null mode keeps every attempt; otherwise only attempts whose test mode equals mode are
		// kept.
		for (TestVersuch v : versuche) if (mode == null || mode.equals(v.getTest().getMode())) r.add(v);
		return r;
	}

	/** Tabelle Schüler × Tests mit den Prozenten der gewerteten Testversuche (mode null: alle Beurteilungsarten) */
	public Ergebnis showErgebnisse(BeurteilungsartGlobal mode) {
		// Column list in the order test names first appear; names are compared as strings, so two
		// tests with the same name share one column.
		List<String> tests = new ArrayList<>();
		Map<User, Map<String, Double>> tab = new LinkedHashMap<>();
		for (TestVersuch v : filter(mode)) {
			String t = v.getTest().getName();
			if (!tests.contains(t)) tests.add(t);
			// A second attempt of the same user at the same test name overwrites the earlier
			// value, so the attempt that comes later in the list is shown.
			tab.computeIfAbsent(v.getUser(), k -> new LinkedHashMap<>()).put(t, v.getProzTestVersuch());
		}
		StringBuilder sb = new StringBuilder("<table class=\"ergebnisse\"><tr><th>Name</th>");
		for (String t : tests) sb.append("<th>").append(esc(t)).append("</th>");
		sb.append("</tr>\n");
		tab.forEach((n, row) -> {
			sb.append("<tr><td>").append(name(n)).append("</td>");
			// A student without an attempt at a test gets an empty cell in that column.
			for (String t : tests) sb.append("<td>").append(row.containsKey(t) ? proz(row.get(t)) : "").append("</td>");
			sb.append("</tr>\n");
		});
		Ergebnis e = new Ergebnis();
		e.txt = sb.append("</table>").toString();
		return e;
	}

	/**
	 * Erreichte Prozent je Schüler und Kompetenz der Fragen
	 * @param komp  true: je Kompetenz eine Spalte, false: nur der Gesamtwert über alle Kompetenzen
	 * @param mode  Beurteilungsart der Tests (null oder alle=true: alle)
	 * @param alle  alle Beurteilungsarten verwenden
	 * @param sort  Kompetenzen alphabetisch sortieren
	 */
	public Ergebnis showKompetenzen(boolean komp, BeurteilungsartGlobal mode, boolean alle, boolean sort) {
		Map<User, Map<String, double[]>> tab = new LinkedHashMap<>();
		// Used as an ordered set of column names: a TreeMap sorts them alphabetically, a
		// LinkedHashMap keeps the order they first appear in.
		Map<String, Boolean> kompetenzen = sort ? new TreeMap<>() : new LinkedHashMap<>();
		// alle takes precedence over mode and selects attempts of every assessment type.
		for (TestVersuch v : filter(alle ? null : mode)) {
			// Each attempt's user gets a row here, even one with no scored subquestion, whose
			// cells then stay empty.
			Map<String, double[]> row = tab.computeIfAbsent(v.getUser(), k -> new LinkedHashMap<>());
			for (TestDetail d : v.getTestDetails()) {
				// Test details without a last answer add nothing.
				if (d.getLastAnswer() == null) continue;
				// A subquestion is matched to an answer by name; answers with no target points or
				// zero target points are skipped, so every stored sum has positive target points.
				for (SubQuestion sq : d.getFrage().getQuestion().getSubQuestions())
					for (TestAnswerSubQuestion tas : d.getLastAnswer().getAntwortenSubquestions())
					if (sq.getName().equals(tas.getSubQuest()) && tas.getSoll() != null && tas.getSoll() > 0)
					for (KompetenzSubquestion ks : sq.getKompetenzenLink()) {
						double soll = tas.getSoll(), ist = tas.getIst() == null ? 0 : tas.getIst();
						String k = komp ? ks.getKompetenz().getKompetenz() : "Kompetenzen";
						kompetenzen.put(k, true);
						// s[0] is the sum of achieved points and s[1] the sum of target points.
						double[] s = row.computeIfAbsent(k, x -> new double[2]);
						s[0] += ist;
						s[1] += soll;
					}
			}
		}
		StringBuilder sb = new StringBuilder("<table class=\"kompetenzen\"><tr><th>Name</th>");
		for (String k : kompetenzen.keySet()) sb.append("<th>").append(esc(k)).append("</th>");
		sb.append("</tr>\n");
		tab.forEach((n, row) -> {
			sb.append("<tr><td>").append(name(n)).append("</td>");
			for (String k : kompetenzen.keySet()) {
				double[] s = row.get(k);
				// Example: achieved 6 of 8 and 3 of 4 gives 100 * 9 / 12 = "75.0%". s[1] cannot be
				// zero here because only positive target points were added.
				sb.append("<td>").append(s == null ? "" : proz(100 * s[0] / s[1])).append("</td>");
			}
			sb.append("</tr>\n");
		});
		Ergebnis e = new Ergebnis();
		e.txt = sb.append("</table>").toString();
		return e;
	}
}
