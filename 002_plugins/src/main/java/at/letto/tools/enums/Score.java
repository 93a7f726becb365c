package at.letto.tools.enums;

/** Bewertung einer Antwort, die Werte mit _Lehrer wurden vom Lehrer gesetzt */
public enum Score {
    NotScored, OK, TEILWEISE_OK, FALSCH, EINHEITENFEHLER, ANGABEFEHLER_EH, MEHRFACHANTWORT_OK, MEHRFACHANTWORT_TW_RICHTIG,
    PARSERFEHLER_SYSTEM, NichtEntschieden, OK_Lehrer, TEILWEISE_OK_Lehrer, FALSCH_Lehrer, EINHEITENFEHLER_Lehrer,
    /**
     * A new constant falls to black in getScoreTexColor unless it is added to the switch.
     */
    MEHRFACHANTWORT_OK_LEHRER, MEHRFACHANTWORT_TW_RICHTIG_LEHRER;

    /** öffnet in LaTeX eine Gruppe mit der Textfarbe der Bewertung, der Aufrufer schließt sie mit } */
    public String getScoreTexColor() {
        // The returned text opens a group without closing it. The caller must add } after the
        // colored text, or the rest of the document takes the color.
        switch (this) {
            case OK: case OK_Lehrer: case MEHRFACHANTWORT_OK: case MEHRFACHANTWORT_OK_LEHRER:
                return "{\\color{coloroktext}";
            case TEILWEISE_OK: case TEILWEISE_OK_Lehrer: case MEHRFACHANTWORT_TW_RICHTIG: case MEHRFACHANTWORT_TW_RICHTIG_LEHRER:
            // Unit errors count as partly right and get that color.
            case EINHEITENFEHLER: case EINHEITENFEHLER_Lehrer:
                return "{\\color{colortextteilrichtig}";
            case FALSCH: case FALSCH_Lehrer: case PARSERFEHLER_SYSTEM:
                return "{\\color{red}";
            case ANGABEFEHLER_EH:
                return "{\\color{blue}";
            default:
                return "{\\color{black}";
        }
    }
}
