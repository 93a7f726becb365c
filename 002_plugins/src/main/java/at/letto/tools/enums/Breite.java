package at.letto.tools.enums;

/** Einheit der Breite eines Bildes */
public enum Breite {
    /**
     * Only percent and pixels; IMAGEUNIT also has cm.
     */
    Prozent, Pixel
}
