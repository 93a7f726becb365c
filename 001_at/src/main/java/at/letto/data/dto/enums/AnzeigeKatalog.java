package at.letto.data.dto.enums;

/** Darstellung im Kompetenzkatalog, gespeichert als Ordinalzahl */
public enum AnzeigeKatalog {
    /**
     * The only constant and the default in BeurteilungsconfigDTO. Add new ones after it to keep
     * stored ordinals.
     */
    Kreisdarstellung
}
