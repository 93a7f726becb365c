package at.letto.tools.enums;

/** Art eines Kommentars zu einer Frage und damit sein Icon */
public enum IconType {
    /**
     * The order fixes the ordinals, so new kinds belong at the end.
     */
    WARNING, PROCESSING, REVIEWED, BLOCKED
}
