package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;

/** Protokoll in der Datei letto.log im temporären Verzeichnis */
public class LogService {

    /**
     * The path is fixed when the class loads; later changes to java.io.tmpdir don't move it.
     */
    private static final File TMPLOG = new File(System.getProperty("java.io.tmpdir"), "letto.log");

    /** hängt msg mit Datum an das Protokoll an */
    public static synchronized void logToTmpFile(String msg) {
        try {
            // Each call appends one line and creates the file if needed. Write errors are dropped,
            // so logging never fails the caller.
            Files.write(TMPLOG.toPath(), List.of(Datum.formatSimple(new Date()) + " : " + msg), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
        }
    }

    /** leert das Protokoll */
    public static synchronized void clearTmpFile() {
        try {
            // Writing zero bytes with the default options truncates the file or creates it empty.
            Files.write(TMPLOG.toPath(), new byte[0]);
        } catch (IOException e) {
        }
    }
}
