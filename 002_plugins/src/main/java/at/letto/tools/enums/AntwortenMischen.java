package at.letto.tools.enums;

import java.util.Arrays;
import java.util.List;

/** Zufällige Reihenfolge der Antworten, die Id entspricht dem Moodle-Wert shuffleanswers (0/1) */
public enum AntwortenMischen {
    /**
     * Ids are ordinals, so the order must not change: Nicht_mischen is 0, Mischen 1.
     */
    Nicht_mischen, Mischen, Nur_links_mischen, Nur_rechts_mischen;

    public int getId() {
        return ordinal();
    }

    /** Wert zur Id, ungültige Ids ergeben Mischen */
    public static AntwortenMischen getType(int id) {
        // Example: getType(7) and getType(-1) both give Mischen.
        return id >= 0 && id < values().length ? values()[id] : Mischen;
    }

    /** die beim Modus der Teilfrage möglichen Einstellungen, links/rechts gibt es nur bei Zuordnungen */
    public static List<AntwortenMischen> getAntwortenMischen(SQMODE mode) {
        if (mode == SQMODE.ZUORDNUNG) return Arrays.asList(values());
        return Arrays.asList(Mischen, Nicht_mischen);
    }
}
