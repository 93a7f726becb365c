package at.letto.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Umwandlung von Texten aus Importdateien */
public class DataParser {

    /** Datum im Format yyyy-MM-dd oder dd.MM.yyyy, null wenn es nicht gelesen werden kann */
    public static Date parseDate(String date) {
        if (date == null) return null;
        // yyyy-MM-dd is tried first; a text that fits neither format gives null.
        for (String format : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(format);
                // Non-lenient, so "31.02.2020" is rejected instead of rolling over into March.
                df.setLenient(false);
                return df.parse(date.trim());
            } catch (ParseException e) {
            }
        }
        return null;
    }

    /** ganze Zahl, ein leerer Text ergibt 0, ungültige Texte werfen eine NumberFormatException */
    public static int parseInt(String s) {
        // null and blank give 0; surrounding spaces are trimmed before parsing.
        if (s == null || s.isBlank()) return 0;
        return Integer.parseInt(s.trim());
    }
}
