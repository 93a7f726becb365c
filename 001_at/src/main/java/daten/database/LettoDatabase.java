package daten.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import letto.config.application.ConfigApplication;

/**
 * Zugriff auf die Datenbank außerhalb des Applikationsservers (Kommandozeilen-Werkzeuge).
 * Die Verbindung wird über System-Properties oder Umgebungsvariablen eingestellt:
 * letto.db.url / LETTO_DB_URL (Standard jdbc:mariadb://HOST:3306/letto), letto.db.user / LETTO_DB_USER
 * (Standard: der übergebene Benutzer) und letto.db.password / LETTO_DB_PASSWORD (Standard letto).
 */
public class LettoDatabase {

	/**
	 * Shared by all callers. initDatabase replaces it, and em() reuses one EntityManager per
	 * factory.
	 */
	private static EntityManagerFactory emf;
	private static EntityManager em;

	/**
	 * Precedence is system property, then environment variable, then def. An empty value counts as
	 * unset.
	 */
	private static String setting(String property, String env, String def) {
		String v = System.getProperty(property);
		if (v == null || v.isEmpty()) v = System.getenv(env);
		return v == null || v.isEmpty() ? def : v;
	}

	/**
	 * öffnet die Datenbank
	 * @param ddlGeneration Einstellung eclipselink.ddl-generation, z.B. create-or-extend-tables
	 * @param host          Rechner der Datenbank, wenn letto.db.url nicht gesetzt ist
	 * @param user          Benutzer, wenn letto.db.user nicht gesetzt ist
	 * @param password      Platzhalter des Aufrufers, das Passwort kommt aus letto.db.password
	 * @throws SQLException wenn keine Verbindung zur Datenbank möglich ist
	 */
	public static synchronized void initDatabase(String ddlGeneration, String host, String user, String password) throws SQLException {
		String url = setting("letto.db.url", "LETTO_DB_URL", "jdbc:mariadb://" + (host == null || host.isEmpty() ? "localhost" : host) + ":3306/letto");
		String usr = setting("letto.db.user", "LETTO_DB_USER", user == null || user.isEmpty() ? "letto" : user);
		String pwd = setting("letto.db.password", "LETTO_DB_PASSWORD", "letto");
		// A test connection is opened and closed first. Wrong settings therefore throw
		// SQLException here, before the old factory is closed.
		try (Connection c = DriverManager.getConnection(url, usr, pwd)) { }
		Map<String, String> p = new HashMap<>();
		// Local transactions with the JDBC settings below, so the unit works outside an
		// application server.
		p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
		p.put("javax.persistence.jtaDataSource", "");
		p.put("javax.persistence.jdbc.url", url);
		p.put("javax.persistence.jdbc.user", usr);
		p.put("javax.persistence.jdbc.password", pwd);
		p.put("eclipselink.ddl-generation", ddlGeneration);
		// The previous factory is closed before it is replaced. em is cleared so that em() creates
		// a manager from the new factory.
		if (emf != null && emf.isOpen()) emf.close();
		emf = Persistence.createEntityManagerFactory("letto", p);
		em = null;
	}

	/** EntityManager der mit initDatabase geöffneten Datenbank, im Applikationsserver der der Anwendung */
	public static synchronized EntityManager em() throws SQLException {
		// Before initDatabase is called, the application's EntityManager is used if there is one.
		// Once initDatabase has run, its factory takes precedence.
		if (emf == null && ConfigApplication.getEntityManager() != null) return ConfigApplication.getEntityManager();
		if (emf == null) throw new SQLException("Datenbank wurde nicht initialisiert");
		// A closed manager is replaced. Until then the same instance is returned to every caller.
		if (em == null || !em.isOpen()) em = emf.createEntityManager();
		return em;
	}
}
