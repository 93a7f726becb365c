package at.letto.data.dto.enums;

/** Datentyp eines Konfigurationseintrags, gespeichert als Ordinalzahl */
public enum ConfigTyp {
    /**
     * Stored by ordinal, so append new types. Reordering changes saved values.
     */
    TEXT, INT, DOUBLE, BOOLEAN, IMG
}
