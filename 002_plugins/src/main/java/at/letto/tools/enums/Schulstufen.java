package at.letto.tools.enums;

/** Jahrgänge einer Schule, der erste Jahrgang ist die 9. Schulstufe */
public enum Schulstufen {
    /**
     * Jahrgang1 has ordinal 0, so school level = ordinal + 9. Jahrgang5 is level 13.
     */
    Jahrgang1, Jahrgang2, Jahrgang3, Jahrgang4, Jahrgang5
}
