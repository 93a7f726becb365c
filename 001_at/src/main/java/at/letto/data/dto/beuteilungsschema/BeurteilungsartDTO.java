/*
 * Converts percentages to grade symbols and symbols back to percentages for one grading type of a
 * schema, based on its BewertungDTO list. Without zwischennoten, getSymbol takes the reached
 * Bewertung with the highest minimum. With them, it scans notenzuordnungen, which adds
 * intermediate symbols between neighbouring grades. getProz reads the reverse table from
 * getProzentzuordnungen. Both tables are built on first use and then cached, so later changes to
 * bewertungen or zwischennoten only take effect after the cached field is set to null.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Beurteilungsart eines Schemas mit ihren Bewertungen. Die Zuordnungen von Notensymbolen (auch
 * Zwischennoten) zu Prozenten werden wie in der Entity Beurteilungsart bei Bedarf aufgebaut.
 */
@Getter
@Setter
@NoArgsConstructor
public class BeurteilungsartDTO {
    private int id;
    private List<BewertungDTO> bewertungen = new ArrayList<>();
    private BeurteilungsconfigDTO beurteilungsConfig;
    private BeurtGruppeDTO beurtGruppe;
    private BeurteilungsartGlobalDTO beurteilungsart;
    private double gewichtung;
    private boolean prozVisible;
    private boolean prozAnzeige;
    private String subBeurteilungen = "";
    private boolean showFragenText;
    private boolean zwischennoten;
    private String bezeichnung = "";
    private boolean useMinProz;
    private LinkedHashMap<String, Double> notenzuordnungen;
    private LinkedHashMap<String, Double> prozentzuordnungen;

    /**
     * Matches exactly one digit, so only single-digit symbols enter the percentage table.
     */
    private static final Pattern noteNumeric = Pattern.compile("^\\d$");

    public String getName() {
        if (bezeichnung != null && !bezeichnung.isEmpty()) return bezeichnung;
        return beurteilungsart == null ? "" : beurteilungsart.getName();
    }

    public boolean isEmpty() {
        return bewertungen == null || bewertungen.isEmpty();
    }

    private static double min(BewertungDTO b) {
        return b.getMinProzent() == null ? 0 : b.getMinProzent();
    }

    public BewertungDTO getBewertung(String symbol) {
        for (BewertungDTO b : bewertungen)
            if (b.getSymbol() != null && b.getSymbol().equals(symbol)) return b;
        return null;
    }

    /** höchste Bewertung, deren Mindestprozent erreicht ist */
    public BewertungDTO getBewertung(double prozent) {
        // Sorts by ascending minimum, keeps the grades that are reached and takes the last one.
        // With minimums 0, 50 and 75, a value of 60 gives the grade at 50; below every minimum the
        // result is null, and among equal minimums the later list entry wins.
        return bewertungen.stream().sorted(Comparator.comparingDouble(BeurteilungsartDTO::min))
                .filter(b -> prozent >= min(b))
                .reduce((first, second) -> second)
                .orElse(null);
    }

    public HashMap<String, Double> getNotenzuordnungen() {
        if (notenzuordnungen == null) {
            notenzuordnungen = new LinkedHashMap<>();
            BewertungDTO old = null;
            // Walks from the highest minimum down, so insertion order runs from the best grade to
            // the worst, and getSymbol relies on that order.
            for (BewertungDTO b : bewertungen.stream().sorted(Comparator.<BewertungDTO>comparingDouble(BeurteilungsartDTO::min).reversed()).collect(Collectors.toList())) {
                if (b.getSymbol() == null || b.getSymbol().equals("¥") || min(b) < 0) continue;
                double lower = b.getProzent();
                if (zwischennoten && old != null && bewertungen.size() > 1) {
                    double max = old.getProzent();
                    double mean = min(old);
                    // diff is one eighth of the gap between the two prozent values: 100 and 84
                    // give 2. It lowers the previous grade's threshold and each of the three
                    // intermediate values.
                    double diff = (max - lower) / 8;
                    notenzuordnungen.put(old.getSymbol(), notenzuordnungen.get(old.getSymbol()) - diff);
                    // The clamp to 48 runs after diff is computed, so it affects only the midpoint
                    // fallback and the "+" value.
                    if (lower < 50) lower = 48;
                    if (mean < 0.1) mean = (max - lower) / 2 + lower;
                    notenzuordnungen.put(old.getSymbol() + "-", max - (max - mean) / 2 - diff);
                    notenzuordnungen.put(old.getSymbol() + "-" + b.getSymbol(), mean - diff);
                    notenzuordnungen.put("+" + b.getSymbol(), mean - (mean - lower) / 2 - diff);
                }
                notenzuordnungen.put(b.getSymbol(), min(b));
                old = b;
            }
        }
        return notenzuordnungen;
    }

    public LinkedHashMap<String, Double> getProzentzuordnungen() {
        if (prozentzuordnungen == null) {
            prozentzuordnungen = new LinkedHashMap<>();
            BewertungDTO old = null;
            // Follows the list order of bewertungen, stores each grade at its prozent rather than
            // its minimum, and applies no diff and no clamp. Example: "2" with prozent 87 and
            // minimum 75, followed by "3" with prozent 74, gives "2-" 81, "2-3" 75, "+3" 74.5 and
            // "3" 74.
            for (BewertungDTO b : bewertungen) {
                if (b.getSymbol() == null || !noteNumeric.matcher(b.getSymbol()).matches()) continue;
                double lower = b.getProzent();
                if (zwischennoten && old != null && bewertungen.size() > 1) {
                    double max = old.getProzent();
                    double mean = min(old);
                    if (mean < 0.1) mean = (max - lower) / 2 + lower;
                    prozentzuordnungen.put(old.getSymbol() + "-", max - (max - mean) / 2);
                    prozentzuordnungen.put(old.getSymbol() + "-" + b.getSymbol(), mean);
                    prozentzuordnungen.put("+" + b.getSymbol(), mean - (mean - lower) / 2);
                }
                prozentzuordnungen.put(b.getSymbol(), lower);
                old = b;
            }
        }
        return prozentzuordnungen;
    }

    public Double getProz(String symbol) {
        return getProzentzuordnungen().get(symbol);
    }

    /** Notensymbol zu einer Prozentzahl, "---" wenn keine Note passt */
    public String getSymbol(double prozent) {
        if (zwischennoten) {
            String erg = null, min = null;
            for (Map.Entry<String, Double> e : getNotenzuordnungen().entrySet()) {
                if (erg == null && e.getValue() <= prozent) erg = e.getKey();
                if (min == null || e.getValue() < notenzuordnungen.get(min)) min = e.getKey();
            }
            // If no threshold is reached, the symbol with the smallest value is returned, so "---"
            // appears only for an empty table.
            return erg != null ? erg : min != null ? min : "---";
        }
        BewertungDTO bew = getBewertung(prozent);
        return bew != null ? bew.getSymbol() : "---";
    }

    /** Notentext und Symbol zu einer Prozentzahl */
    public NoteAndSymbol getNoteAndSymbol(double prozent) {
        String symbol = getSymbol(prozent);
        BewertungDTO b = getBewertung(symbol);
        // Intermediate symbols and "---" have no Bewertung of their own, so the one reached by the
        // percentage is used; if there is none, the symbol also serves as the note text.
        if (b == null) b = getBewertung(prozent);
        String note = b != null && b.getText() != null && !b.getText().isEmpty() ? b.getText() : symbol;
        return new NoteAndSymbol(note, symbol);
    }
}
