package at.letto.tools.dto;

/** Einheit einer Bildbreite */
public enum IMAGEUNIT {
    /**
     * The constants are lowercase, so name() and valueOf use exactly these spellings.
     */
    px, percent, cm
}
