package letto;

import at.letto.LeTToLogger;

import daten.database.LogMsg;
import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Protokollierung in Logdateien und (im Datenbank-Logmodus) in der Tabelle LogMsg */
public class Log {

	/**
	 * Both stay null until setDatabaseLogMode is called. The setting is static and applies to
	 * every caller.
	 */
	private static EntityManager em;
	private static UserTransaction utx;
	/**
	 * Supplies the ids for MsgFull when the database is not used. It restarts at 1 with each JVM.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	/** ab jetzt werden die Meldungen von MsgFull in der Datenbank gespeichert */
	public static void setDatabaseLogMode(EntityManager em, UserTransaction utx) {
		Log.em = em;
		Log.utx = utx;
	}

	/** hängt eine Zeile mit Zeitstempel an die Logdatei filename im Logverzeichnis an */
	public static synchronized void lettoLog(String filename, String msg) {
		// synchronized keeps concurrent appends from threads of this JVM from interleaving. The
		// directory is recreated on every call if it is missing.
		File dir = new File(LeTToLogger.LOG_PATH);
		try {
			dir.mkdirs();
			// CREATE plus APPEND adds one line per call without truncating the file.
			Files.write(new File(dir, filename).toPath(),
					Collections.singletonList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " : " + msg),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) { }
	}

	public static void lettoDatabaseLog(String msg) { lettoLog("database.log", msg); }

	public static void lettoStartstopLog(String msg) { lettoLog("startstop.log", msg); }

	public static String getExceptionMessage(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * protokolliert Beginn (idLog null) und Ende (idLog = Rückgabewert des Beginns) einer Aktion
	 * @return Id des Protokolleintrags
	 */
	public static int MsgFull(String msg, Integer idLog, User u, String info) {
		// The database is used only when both fields were set. Any failure rolls back and falls
		// through to the file log.
		if (em != null && utx != null) {
			try {
				utx.begin();
				// An idLog that finds no row starts a new entry instead of ending one.
				LogMsg m = idLog == null ? null : em.find(LogMsg.class, idLog);
				if (m == null) {
					// The user is looked up again here, so the LogMsg refers to a User from this
					// EntityManager.
					m = new LogMsg(msg, u == null ? null : em.find(User.class, u.getId()), info);
					em.persist(m);
				} else m.setEnde(new Date());
				utx.commit();
				return m.getId();
			} catch (Exception e) {
				try { utx.rollback(); } catch (Exception e1) { }
			}
		}
		// Without the database, a START returns the next counter value and an ENDE returns the
		// given id.
		int id = idLog == null ? counter.incrementAndGet() : idLog;
		lettoLog("msg.log", (idLog == null ? "START " : "ENDE  ") + id + " " + msg + " " + (u == null ? "" : u.getName()) + " " + info);
		return id;
	}
}
