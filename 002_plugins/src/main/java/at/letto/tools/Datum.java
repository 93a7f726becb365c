package at.letto.tools;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatierung von Datum und Uhrzeit
 */
public class Datum {

    /** SimpleDateFormat, das gleichzeitig von mehreren Threads verwendet werden kann */
    private static class SyncDateFormat extends SimpleDateFormat {
        SyncDateFormat(String pattern) { super(pattern); }
        /**
         * Only format is synchronized; parse and the setters of the shared instances are not.
         */
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    }

    /** Datum und Uhrzeit, zb. 24.12.2020 18:30:15 */
    public static final SimpleDateFormat simpleDateFormat = new SyncDateFormat("dd.MM.yyyy HH:mm:ss");
    /** Uhrzeit, zb. 18:30:15 */
    public static final SimpleDateFormat simpleTimeFormat = new SyncDateFormat("HH:mm:ss");
    /** Datum für Dateinamen, zb. 2020-12-24 */
    public static final SimpleDateFormat simpleDate = new SyncDateFormat("yyyy-MM-dd");

    /** Datum mit Uhrzeit ohne Sekunden, zb. 24.12.2020 18:30 */
    public static String formatDateTime(Date date) {
        if (date == null) return "";
        // A new instance per call, because SimpleDateFormat is not thread-safe and this pattern
        // has no shared instance.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }

    /** Datum mit Uhrzeit und Sekunden, zb. für Konsolenausgaben */
    public static String formatSimple(Date date) {
        return date == null ? "" : simpleDateFormat.format(date);
    }

    /** Datum ohne Uhrzeit, zb. 24.12.2020 */
    public static String toString(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
