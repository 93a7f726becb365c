/*
 * Holds one student's grading entry, which can form a tree through parent and subBeurteilungen and
 * can reference a KlassenBeurteilungDTO. setBeurteilungsart copies in the schema's grading type.
 * The mark methods then compare the sub-gradings, by position, with the schema's list of
 * sub-gradings to set fehlendeUnterbeurteilung and forced. Both flags change only when mark runs,
 * so they reflect the notes and percentages in subBeurteilungen at that moment.
 */
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Beurteilung eines Schülers. beurteilungsart ist der Name der globalen Beurteilungsart,
 * bezeichnerBeurteilungsart die Bezeichnung der Beurteilungsart im Schema.
 */
@Getter
@Setter
@NoArgsConstructor
public class BeurteilungDTO {
    private int id;
    private Integer idLk;
    private Integer idUser;
    private int idKlassenbeurteilung;
    private Integer idParent;
    private Integer idActivity = 0;
    private String activityName = "";
    private boolean actVisisible;
    private String beurteilungsart = "";
    private String bezeichnerBeurteilungsart = "";
    private Date datum;
    private String fragetext;
    private String fremdLehrer;
    private int idFremdLehrer;
    private double gewicht = 1;
    private String input = "";
    private String note;
    private Double prozent;
    private List<KompetenzBeurteilungsDTO> kompetenzen = new ArrayList<>();
    private BeurteilungDTO parent;
    private List<BeurteilungDTO> subBeurteilungen = new ArrayList<>();
    private KlassenBeurteilungDTO klassenbeurteilung;
    private boolean dateOK = true;
    private boolean fehlendeUnterbeurteilung;
    private boolean forced;
    private boolean testAllowed;

    /**
     * Sets only the global name; bezeichnerBeurteilungsart stays unchanged, unlike the overload
     * below.
     */
    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    /** übernimmt die globale Art und die Bezeichnung der Beurteilungsart des Schemas, liefert eine Fehlermeldung oder "" */
    public String setBeurteilungsart(BeurteilungsartDTO ba) {
        if (ba == null) return "Keine Beurteilungsart gewählt!";
        // Without a global type, getName of the schema type is used, which yields its bezeichnung
        // or an empty string.
        this.beurteilungsart = ba.getBeurteilungsart() != null ? ba.getBeurteilungsart().getName() : ba.getName();
        this.bezeichnerBeurteilungsart = ba.getBezeichnung();
        return "";
    }

    /** Ein Lehrer, der nicht der Klassenlehrer ist, wird als Fremdlehrer eingetragen */
    public void setFremdlehrer(int idUser, int idKlassenLehrer, String name) {
        if (idUser != idKlassenLehrer) {
            idFremdLehrer = idUser;
            fremdLehrer = name;
        } else {
            idFremdLehrer = 0;
            fremdLehrer = null;
        }
    }

    /** Liste der Unterbeurteilungen einer Beurteilungsart, verpflichtende beginnen oder enden mit "!" */
    public static List<String> erzwungeneBeurteilung(String subBeurteilungen) {
        if (subBeurteilungen == null || subBeurteilungen.trim().isEmpty()) return new ArrayList<>();
        // Semicolons count as commas and entries are trimmed, but inner empty entries are kept:
        // "!A; B,,C!" gives ["!A", "B", "", "C!"], while trailing empty entries vanish through
        // split.
        return Arrays.stream(subBeurteilungen.replaceAll(";", ",").split(",")).map(String::trim).collect(Collectors.toList());
    }

    public void mark(BeurteilungsconfigDTO schema) {
        // A null schema or a missing type ends in mark(null), which only resets both flags.
        BeurteilungsartDTO ba = schema == null ? null : schema.getBeurteilungsart(this);
        mark(ba == null ? null : erzwungeneBeurteilung(ba.getSubBeurteilungen()));
    }

    public void mark(Map<String, List<String>> erzwungen) {
        // The schema-specific bezeichner is the map key, and the global name is used when it is
        // null or empty; a key with no entry resets both flags.
        String key = bezeichnerBeurteilungsart != null && !bezeichnerBeurteilungsart.isEmpty() ? bezeichnerBeurteilungsart : beurteilungsart;
        mark(erzwungen.get(key));
    }

    /**
     * Eine verpflichtende Unterbeurteilung, die fehlt oder unter 50% liegt, markiert die
     * Beurteilung als unvollständig, ein nicht durchgeführter Test ("*") als erzwungen.
     */
    private void mark(List<String> subBew) {
        // Resetting first means a result from an earlier call never survives a call with fewer or
        // no mandatory entries.
        fehlendeUnterbeurteilung = false;
        forced = false;
        if (subBew == null) return;
        // Entries are paired by index, and only indexes present in both lists are checked, so
        // surplus entries on either side are ignored.
        for (int i = 0; i < subBew.size() && i < subBeurteilungen.size(); i++) {
            String bew = subBew.get(i);
            if (!bew.startsWith("!") && !bew.endsWith("!")) continue;
            BeurteilungDTO s = subBeurteilungen.get(i);
            if (s.getNote() == null) {
                fehlendeUnterbeurteilung = true;
                return;
            }
            // The "*" check comes before the percentage check, so a test that was not taken sets
            // forced even when its percentage is low or missing.
            if (s.getNote().startsWith("*")) {
                forced = true;
                return;
            }
            // Example: a mandatory entry whose sub-grading has note "3" and prozent 45 sets
            // fehlendeUnterbeurteilung and stops the loop; at exactly 50 the loop moves on.
            if (s.getProzent() == null || s.getProzent() < 50) {
                fehlendeUnterbeurteilung = true;
                return;
            }
        }
    }
}
