/*
 * Appends timestamped lines to per-topic log files under LOG_PATH. Each public log method targets
 * one file and routes through logToLogfile. setThreadLogger instead registers a leveled logger for
 * the thread log with TimerCall.
 */
package at.letto;

import at.letto.tools.Datum;
import at.letto.tools.logging.EasyLeTToLogger;
import at.letto.tools.logging.LogLevel;
import at.letto.tools.threads.TimerCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class LeTToLogger {

    public static String LOG_PATH = "/opt/letto/log";
    /**
     * These paths are built from LOG_PATH once, at class initialization, so reassigning LOG_PATH
     * later does not move them.
     */
    public static String QUESTION_LOGGER_FILE = LOG_PATH + "/question.log";
    public static String TESTS_LOGGER_FILE = LOG_PATH + "/tests.log";
    public static String BEURTEILUNGS_LOGGER_FILE = LOG_PATH + "/beurteilung.log";
    public static String LOGIN_LOGGER_FILE = LOG_PATH + "/login.log";
    public static String CALCMAXIMA_LOGGER_FILE = LOG_PATH + "/calc.log";
    public static String THREAD_LOGGER_FILE = LOG_PATH + "/thread.log";

    public static String logDate() {
        return Datum.simpleDateFormat.format(new Date());
    }

    /**
     * Creates the directory and the file if they are absent, then appends one UTF-8 line "date :
     * msg" followed by a line separator. Any IOException is discarded, so callers never see a
     * failure.
     */
    private static void logToLogfile(final String msg, final String filename) {
        String logMsg = logDate() + " : " + msg;
        File f;
        f = new File(LOG_PATH);
        try {
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(filename);
            List<String> log = new Vector<>();
            log.add(logMsg);
            if (!f.exists()) {
                // APPEND without CREATE requires an existing file, so the file is created first.
                f.createNewFile();
            }
            Files.write(f.toPath(), log, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException e) {
        }
    }

    public static void logQuestionLogger(final String msg) {
        logToLogfile(msg, QUESTION_LOGGER_FILE);
    }

    public static void logTestsLogger(final String msg) {
        logToLogfile(msg, TESTS_LOGGER_FILE);
    }

    public static void logBeurteilungsLogger(final String msg) {
        logToLogfile(msg, BEURTEILUNGS_LOGGER_FILE);
    }

    public static void logLoginLogger(final String msg) {
        logToLogfile(msg, LOGIN_LOGGER_FILE);
    }

    public static void logCalcMaximaLogger(final String msg) {
        logToLogfile(msg, CALCMAXIMA_LOGGER_FILE);
    }

    public static void logThreadLogger(final String msg) {
        logToLogfile(msg, THREAD_LOGGER_FILE);
    }

    public static void setThreadLogger(){
        // Is given the same file path as logThreadLogger, at level DEBUG.
        EasyLeTToLogger logger = new EasyLeTToLogger(THREAD_LOGGER_FILE, "TimerThreadLogger", LogLevel.DEBUG);
        TimerCall.setLeTToLogger(logger);
    }
}
