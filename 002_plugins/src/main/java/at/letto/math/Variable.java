package at.letto.math;

import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PhysicalDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * Vorgaben für neue Datensätze aus dem Text der Einheitenkontrolle einer Kategorie.
 * Format: Einträge "Präfix:Zahlenbereich:Einheit", getrennt durch ; oder Zeilenumbruch, zB
 * "R:1k-10k:Ohm;U:1-100:V;*:1-10:". Es gilt der Eintrag mit dem längsten passenden Präfix des
 * Variablennamens, "*" passt immer.
 */
public class Variable {

    private final String text;
    private final List<String[]> eintraege = new ArrayList<>();

    public Variable(String text) {
        this.text = text == null ? "" : text.trim();
        for (String z : this.text.split("[;\\n]")) {
            // The -1 limit keeps empty trailing fields, so "*:1-10:" yields three fields with an
            // empty unit. Entries with fewer than two fields or an empty prefix are dropped.
            String[] t = z.split(":", -1);
            if (t.length >= 2 && !t[0].trim().isEmpty()) eintraege.add(new String[]{t[0].trim(), t[1].trim(), t.length > 2 ? t[2].trim() : ""});
        }
    }

    /** Einheiten werden kontrolliert, wenn ein Text der Einheitenkontrolle vorhanden ist */
    public boolean isUseEinheiten() { return !text.isEmpty(); }

    private String[] eintrag(String name) {
        String[] best = null;
        // "*" is taken only while nothing has matched yet, and any matching real prefix replaces
        // it. Among real prefixes only a strictly longer one wins, so on equal length the first
        // listed stays. Without a match and without "*" the result is null.
        for (String[] e : eintraege)
            if ((e[0].equals("*") && best == null) || (!e[0].equals("*") && name.startsWith(e[0]) && (best == null || best[0].equals("*") || e[0].length() > best[0].length())))
                best = e;
        return best;
    }

    /** Vorgabe für den Zahlenbereich der Variable */
    public String getDefaultDS(String name) {
        String[] e = eintrag(name);
        return e == null ? "" : e[1];
    }

    /** Vorgabe für die Einheit der Variable, sonst die SI-Einheit der Größe mit diesem Formelzeichen */
    public String getDefaultEH(String name) {
        String[] e = eintrag(name);
        // An entry whose unit field is empty falls back to the SI unit of the symbol.
        if (e != null && !e[2].isEmpty()) return e[2];
        PhysicalDimension d = EinheitenParser.getSIDimension(name);
        return d == null ? "" : d.getGrundEinheit().toString();
    }
}
