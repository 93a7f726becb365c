package at.letto.tools.logging;

import at.letto.tools.Datum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;

/**
 * Einfacher Logger, der jede Meldung ab der eingestellten Stufe als Zeile an eine Logdatei anhängt
 */
public class EasyLeTToLogger {

    private final String filename;
    private final String name;
    private final LogLevel level;

    /**
     * level must not be null, since log compares its ordinal.
     */
    public EasyLeTToLogger(String filename, String name, LogLevel level) {
        this.filename = filename;
        this.name = name;
        this.level = level;
    }

    /** schreibt msg in die Logdatei, wenn level mindestens die Stufe des Loggers hat, Fehler werden ignoriert */
    public synchronized void log(LogLevel level, String msg) {
        // Filtering follows the LogLevel order: a logger at ERROR drops DEBUG messages.
        if (level.ordinal() < this.level.ordinal()) return;
        try {
            File f = new File(filename);
            // Missing directories are created on every call. A bare file name has no parent and is
            // written in the working directory.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // One line per message, with date, level and logger name. IO errors are ignored.
            Files.write(f.toPath(), List.of(Datum.simpleDateFormat.format(new Date()) + " " + level + " " + name + " : " + msg),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
        }
    }
}
