package at.letto.tools.enums;

/** Art der Eingabe einer Teilfrage */
public enum SQMODE {
    CALCULATED, TEXT, MULTICHOICE, SINGLECHOICE, ZUORDNUNG, SCHIEBER, REGEXP, FREITEXT, MULTIPLECALC, MULTIPLETEXT,
    PLUGIN, BOOLSCH, IMAGE;

    /** Modus aus der Ordnungszahl, ungültige Werte ergeben CALCULATED */
    public static SQMODE parse(int mode) {
        return mode >= 0 && mode < values().length ? values()[mode] : CALCULATED;
    }

    /**
     * Modus aus dem Typ eines Moodle-Lückentext-Feldes (NUMERICAL, SHORTANSWER, MULTICHOICE, ...) oder sonst aus dem
     * Namen, unbekannte Werte ergeben CALCULATED; der Moodle-Typ MULTICHOICE ist eine Einfachauswahl (SINGLECHOICE)
     */
    public static SQMODE parse(String mode) {
        String m = mode == null ? "" : mode.trim().toUpperCase();
        switch (m) {
            case "SHORTANSWER": case "SA": case "MW": case "SHORTANSWER_C": case "SAC": case "MWC":
                return TEXT;
            case "MULTICHOICE": case "MC": case "MCV": case "MCH": case "MCS": case "MULTICHOICE_V": case "MULTICHOICE_H": case "MULTICHOICE_S":
                return SINGLECHOICE;
            case "MULTIRESPONSE": case "MR": case "MRH": case "MRS": case "MULTIRESPONSE_H": case "MULTIRESPONSE_S":
                return MULTICHOICE;
            default:
                for (SQMODE s : values()) if (s.name().equals(m)) return s;
                return CALCULATED;
        }
    }
}
