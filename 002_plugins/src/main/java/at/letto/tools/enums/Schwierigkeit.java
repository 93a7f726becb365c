package at.letto.tools.enums;

import java.util.Arrays;
import java.util.List;

/** Strenge der Bewertung bei Auswahl- und Zuordnungsfragen */
public enum Schwierigkeit {
    Normal, Mild, Streng, HundertProz;

    public int getId() {
        return ordinal();
    }

    /** Wert zur Id, ungültige Ids ergeben Normal */
    public static Schwierigkeit getType(int id) {
        // Ids are ordinals: Normal 0 up to HundertProz 3. Anything else gives Normal.
        return id >= 0 && id < values().length ? values()[id] : Normal;
    }

    /** die beim Modus der Teilfrage wirksamen Einstellungen, HundertProz gibt es nur bei Mehrfachauswahl */
    public static List<Schwierigkeit> getSchwierigkeiten(SQMODE mode) {
        if (mode == SQMODE.MULTICHOICE) return Arrays.asList(values());
        // Single choice and matching offer every level except HundertProz; all other modes offer
        // only Normal.
        if (mode == SQMODE.SINGLECHOICE || mode == SQMODE.ZUORDNUNG) return Arrays.asList(Normal, Mild, Streng);
        return Arrays.asList(Normal);
    }
}
