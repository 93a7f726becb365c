package at.letto.data.dto.enums;

/** Anzeige der Testergebnisse für Schüler, gespeichert als Ordinalzahl */
public enum ShowTestResults {
    /**
     * Stored by ordinal: KEINE_ERGEBNISSE is 0 and ALLE_ERGEBNISSE is 1. Append only.
     */
    KEINE_ERGEBNISSE, ALLE_ERGEBNISSE
}
