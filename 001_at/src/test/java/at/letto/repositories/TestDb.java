/*
 * Static helpers that open the program database on localhost, hand out its EntityManager with a
 * matching UserTransaction, and create persisted schools, school years, classes, subjects and
 * users with unique names. Each factory commits its entity at once through persist. Tests call
 * clear before reading so that queries reach the database rather than cached entities.
 */
package at.letto.repositories;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LettoDatabase;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Datenbank des Programms für Tests; Namen tragen eine eindeutige Kennung, da andere Läufe dieselbe Datenbank nutzen */
public class TestDb {
    /**
     * A random run id in base 36, appended to every name by name().
     */
    public static final String ID = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
    /**
     * A counter that keeps names unique within a run: name("l") gives l plus ID plus 0, and the
     * next call ends in 1.
     */
    private static int n;
    private static boolean offen;

    public static EntityManager em() throws SQLException {
        // The database is initialised, creating or extending its tables, only on the first call of
        // this class; later calls reuse it.
        if (!offen) LettoDatabase.initDatabase("create-or-extend-tables", "localhost", "letto", "");
        offen = true;
        return LettoDatabase.em();
    }

    public static UserTransaction utx() throws SQLException {
        // Each call creates a new wrapper around the EntityManager that em() returns.
        return new LocalUserTransaction(em());
    }

    public static String name(String s) {
        return s + ID + (n++);
    }

    /** speichert die Entities in einer Transaktion */
    public static void persist(Object... entities) throws SQLException {
        EntityManager em = em();
        em.getTransaction().begin();
        // All given entities are committed together in one transaction.
        for (Object e : entities) em.persist(e);
        em.getTransaction().commit();
    }

    /** vergisst alle geladenen Entities, damit danach aus der Datenbank gelesen wird */
    public static void clear() throws SQLException {
        em().clear();
        // The shared second-level cache is evicted as well, so later finds load fresh rows.
        em().getEntityManagerFactory().getCache().evictAll();
    }

    public static Date date(int y, int m, int d) {
        // Midnight in the system time zone, so date(2031, 11, 1) is the local start of 1 Nov 2031.
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Schuljahr ab 1.9. des Jahres mit Semesterwechsel am 1.2. */
    public static Schuljahr schuljahr(int jahr) throws SQLException {
        Schuljahr sj = new Schuljahr();
        sj.setName(name(jahr + "/"));
        sj.setVon(date(jahr, 9, 1));
        sj.setSemester(date(jahr + 1, 2, 1));
        sj.setBis(date(jahr + 1, 8, 31));
        persist(sj);
        return sj;
    }

    public static Schule schule() throws SQLException {
        Schule s = new Schule();
        s.setName(name("Schule"));
        Abteilung a = new Abteilung();
        a.setKurzBezeichnung(name("A"));
        a.setName(a.getKurzBezeichnung());
        // The list is set before addAbteilung; klasse() and the tests use element 0 as the
        // school's department.
        s.setAbteilungs(new ArrayList<>());
        s.addAbteilung(a);
        persist(s);
        return s;
    }

    public static Klasse klasse(Schule s, Schuljahr sj, String name) throws SQLException {
        Klasse k = new Klasse();
        k.setName(name);
        k.setSchuljahr(sj);
        k.setAbteilung(s.getAbteilungs().get(0));
        persist(k);
        return k;
    }

    public static Gegenstand gegenstand() throws SQLException {
        Gegenstand g = new Gegenstand();
        g.setKuerzel(name("G"));
        g.setName(g.getKuerzel());
        persist(g);
        return g;
    }

    public static User user(Schule s, String name, boolean teacher) throws SQLException {
        User u = new User();
        u.setName(name);
        u.setNachname(name);
        u.setVorname("V");
        u.setSchule(s);
        u.setIsTeacher(teacher);
        // The teacher and student flags are always set opposite to each other.
        u.setIsStudent(!teacher);
        persist(u);
        return u;
    }
}
