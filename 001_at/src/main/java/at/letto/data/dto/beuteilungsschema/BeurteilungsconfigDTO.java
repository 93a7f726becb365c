/*
 * Holds an assessment scheme with its assessment types, groups and display settings, and works out
 * which BeurteilungsartDTO applies to a grade or class grade. Both entity overloads pass their
 * global type name and designation to the three-argument lookup. That lookup scans
 * beurteilungsarten and may fall back once to defaultConfig.
 */
package at.letto.data.dto.beuteilungsschema;

import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.enums.AnzeigeKatalog;
import at.letto.globalinterfaces.IdEntity;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Beurteilungsschema mit seinen Beurteilungsarten, nach Namen auffindbar */
@Getter
@Setter
@NoArgsConstructor
public class BeurteilungsconfigDTO implements IdEntity {
    private int id;
    private String name;
    private String beschreibung;
    private AnzeigeKatalog anzeigeKatalog = AnzeigeKatalog.Kreisdarstellung;
    private List<BeurteilungsartDTO> beurteilungsarten = new ArrayList<>();
    private List<BeurtGruppeDTO> beurtGruppen = new ArrayList<>();
    private List<String> showTestModes = new ArrayList<>();
    private String usedModes;
    private boolean calcNote;
    private boolean schowNotenSchueler;
    private boolean gruppierung;
    private boolean summeLehrer;
    private boolean defaultSchema;
    private String gegenstaende;
    private String schulstufen;
    private double minProzent;
    /**
     * Scheme consulted when nothing matches here; the lookup skips it when it is null or this
     * object itself.
     */
    private BeurteilungsconfigDTO defaultConfig;
    private Map<String, BeurteilungsartDTO> beurteilungsartHash = new HashMap<>();

    public BeurteilungsartDTO getBeurteilungsart(BeurteilungDTO b) {
        return getBeurteilungsart(b.getBeurteilungsart(), b.getBezeichnerBeurteilungsart(), true);
    }

    public BeurteilungsartDTO getBeurteilungsart(KlassenBeurteilungDTO kb) {
        return getBeurteilungsart(kb.getBeurteilungsart(), kb.getBezeichnerBeurteilungsart(), true);
    }

    /**
     * Sucht zuerst nach der Bezeichnung (bzw. der globalen Art, wenn beide Bezeichnungen leer sind),
     * dann nach der globalen Art und zuletzt, wenn searchDefault gesetzt ist, im Default-Schema.
     */
    public BeurteilungsartDTO getBeurteilungsart(String global, String bez, boolean searchDefault) {
        // Null and empty bez count the same. Example: global "SA" with bez "" returns the first
        // type with an empty Bezeichnung whose global name is "SA". bez "Test1" returns the first
        // type whose getName() is "Test1".
        boolean bezLeer = bez == null || bez.isEmpty();
        for (BeurteilungsartDTO b : beurteilungsarten) {
            String bBez = b.getBezeichnung();
            if (bezLeer && (bBez == null || bBez.isEmpty()) && globalName(b) != null && globalName(b).equals(global)) return b;
            if (!bezLeer && bez.equals(b.getName())) return b;
        }
        // Second pass ignores bez and Bezeichnung, so a type whose global name equals global is
        // still returned when the first pass found nothing.
        for (BeurteilungsartDTO b : beurteilungsarten)
            if (globalName(b) != null && globalName(b).equals(global)) return b;
        // The recursive call passes false, so the fallback goes at most one level deep even if
        // defaultConfig has its own default.
        if (searchDefault && defaultConfig != null && defaultConfig != this)
            return defaultConfig.getBeurteilungsart(global, bez, false);
        return null;
    }

    /**
     * Null-safe name of the linked global type; types without one can match only through their
     * name.
     */
    private static String globalName(BeurteilungsartDTO b) {
        return b.getBeurteilungsart() == null ? null : b.getBeurteilungsart().getName();
    }
}
