package at.letto.data.dto.enums;

/** Zeichenkodierung einer Importdatei */
public enum Encoding {
    /**
     * nicht_gesetzt has ordinal 0 and marks that no encoding was chosen.
     */
    nicht_gesetzt, UTF8, ISO, UTF16
}
