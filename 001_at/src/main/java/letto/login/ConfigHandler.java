/*
 * Runs a school setup wizard in which uploaded CSV, JPEG and ZIP files become departments,
 * subjects, classes, teachers, lessons, students, login names and photos. init logs out users who
 * are not admins, seeds lookup tables into an empty database, loads the current school year and
 * lets initStatus mark the first step whose data is still missing as active. Each upload handler
 * parses its file, mostly through ConfigImportService, into the shared preview fields impObjects,
 * errObjects and cols, which the page reads through the getters. saveToDatabase or
 * saveToDatabaseSimple then writes that preview, reloads the school and calls init again, so an
 * import must run before a save. The older stream-based import methods build entities in memory
 * and share the schule field and the neueGegenstaende map with saveToDatabaseSimple.
 */
package letto.login;

import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.LehrerImportDto;
import at.letto.config.dto.LehrerImportSimpleDto;
import at.letto.config.dto.SchuelerName;
import at.letto.config.dto.StudentImportDto;
import at.letto.config.service.ConfigImportService;
import at.letto.config.service.ImportData;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.enums.Encoding;
import at.letto.tools.Cmd;
import at.letto.tools.DataParser;
import at.letto.tools.FileMethods;
import at.letto.tools.LicenseKey;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Info;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.imp.ImportDatabaseException;
import letto.imp.InitDB;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.apache.commons.io.FileUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

/**
 * Registered under the name config with one instance per HTTP session, so the preview lists and
 * the wizard flags survive between the requests of one user; session-scoped beans must be
 * Serializable.
 */
@Named("config")
@SessionScoped
public class ConfigHandler implements Serializable {

    /**
     * Steps of the wizard; initStatus sets the first one whose data is missing, and reEnable sets
     * one on request.
     */
    public enum Aktiv { Admin, Abteilungen, Gegenstand, Klassen, Lehrer, Unterricht, Schuelerdaten, Dorreza};

    @Inject private ConfigApplication confAppl;
    @Inject private ConfigBean conf;
    @Inject private Login login;
    @Inject private moodle m;

	private static final long serialVersionUID = -2400871801641955363L;
	/**
	 * One persistence context serves every query here and is also handed to ConfigImportService in
	 * init.
	 */
	@PersistenceContext
    private EntityManager em;
	/**
	 * Transactions are bean-managed: every write below is wrapped in begin and commit, with a
	 * rollback in the failure path.
	 */
	@Resource
	private UserTransaction utx;

	/**
	 * Copied from the login at the end of init and passed to the simple teacher import and the
	 * Sokrates student import.
	 */
	private int idSchule;
	/**
	 * Each of these flags is true when the school already has data of that kind; reEnable clears
	 * one to open its step again.
	 */
	private boolean admin;
	private boolean abteilungen;
	private boolean gegenstand;
    private boolean klassen;
	private boolean lehrer;
	private boolean unterricht;
    private boolean dorreza;
	private boolean schueler;

    /**
     * Charset for the CSV readers in importLehrerUserNames, importSchuelerUserNames and
     * importSchueler; the stream-based imports take theirs as a parameter.
     */
    private Encoding encoding = Encoding.ISO;
    /**
     * Charsets offered for selection, filled by the constructor.
     */
    private ArrayList<Encoding>encs;
    /**
     * Used as the argument of String.split, so it is read as a regular expression.
     */
    private String csvTrennZeichen = ";";
    /**
     * Replaced by the service message after each importSchuelerList call.
     */
    private String errMsg = ";";

    /**
     * When true, importKlassen creates a SchulTyp for each unknown type code, and saveToDatabase
     * passes the flag on to saveKlassen.
     */
    private boolean useSchulTyp;
    /**
     * Current school year set by init; classes, lessons and student enrolments are all imported
     * into this year.
     */
    private Schuljahr sj;
    private List<Schuljahr> schuljahre;

    public List<Encoding> getEncodings() {return encs;}
    /**
     * null means no step is chosen yet; initStatus only assigns it while it is null, so the first
     * missing step in its order wins.
     */
    private Aktiv active = null;

    private List<Abteilung>abteilungsList;
    private List<SchulTyp>schultypList;
    private Abteilung selAbteilung;

    /**
     * Created in init with the same EntityManager and UserTransaction, so it shares this bean's
     * persistence context.
     */
    ConfigImportService configImportService;
    /**
     * Rows of the current preview; saveToDatabase picks its save method from the class of the
     * first element.
     */
    private List<?> impObjects;
    /**
     * Entries that could not be imported, for example the raw CSV lines that the stream-based
     * imports could not resolve.
     */
    private List<?> errObjects;
    /**
     * Column titles of the preview in insertion order; getColName resolves a column number to the
     * title at that position.
     */
    private LinkedHashMap<String, Integer> cols = null;
    /**
     * Subjects that insEintragLehrfaecher had to create, keyed by abbreviation so each one is
     * created only once; saveToDatabaseSimple persists them.
     */
    private HashMap<String, Gegenstand> neueGegenstaende = new HashMap<>();
    /**
     * When true, teacher names get the prefix "l-"; the teacher imports store it under the config
     * key addLehrerKuerzel, and init reads it back.
     */
    private boolean addLehrerL = false;
    /**
     * Chooses how initUser and the student services build login names.
     */
    private SchuelerName schuelerLoginName = SchuelerName.Vorname_Nachname;
    /**
     * Stored under schuelerPhoto; init maps the string "SokratesID" to SokratesID and any other
     * string to Vorname_Nachname.
     */
    private SchuelerName schuelerFoto = SchuelerName.SokratesID;
    /**
     * Charset used to decode the entry names of uploaded photo ZIP files.
     */
    private String zipEncoding = "Cp437";

    /**
     * School that getAbteilungen, initKlasse, initUser and saveToDatabaseSimple work on;
     * importSchueler loads it, and it must be set before those methods run.
     */
    private Schule schule;
    /**
     * Both lists are only reset, to empty lists, at the start of saveToDatabase.
     */
    private List<String> importErr = null;
    private List<String> importOK = null;
    public Aktiv getActive() { return active; }
	public void setActive(Aktiv active) { this.active = active; }

    /**
     * The charset choices are listed in the order UTF8, ISO, UTF16.
     */
    public ConfigHandler() {
        encs = new ArrayList<Encoding>();
        encs.add(Encoding.UTF8);
        encs.add(Encoding.ISO);
        encs.add(Encoding.UTF16);
    }

    public void schnellImport() {
        m.setViewName("config/importSimple", "form_breadcrumbs,navigation_test",
                    "config", "navigateTo");
    }

    /**
     * Runs after injection and again after each save. It resets the import service, the school
     * year, the lists, the flags and the neueGegenstaende map.
     */
    @PostConstruct
    public void init() {
        configImportService = new ConfigImportService(em, utx);
        // Users that are neither global nor admin and have a non-empty name are logged out, and
        // init stops there. Any exception in this check, for example when no user is set, is
        // swallowed and init goes on.
        try {
            User u = login.getUser();
            if(!u.getIsGlobal() && !u.getIsAdmin() && !u.getName().isEmpty()) {
                login.logout();
                return;
            }
        } catch (Exception e) {}
        // Seeds the fixed lookup rows only when the ActivityType table is still empty.
        if(!isTablesInit()) {
            initTables();
        }

        // The school year is read inside its own transaction. On failure init rolls back and
        // returns, which leaves sj, the lists and the flags as they were.
        try {
            utx.begin();
            sj = Import.getCurrentSchuljahr(new Date(), em);
            utx.commit();
        } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e1) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) { }
            e1.printStackTrace();
            return;
        }
        setSchuljahre(em.createNamedQuery("Schuljahr.findAll",Schuljahr.class).getResultList());

        // Must run after sj is set, because the class, lesson and student counts are filtered by
        // that year.
        initStatus();
        // Missing config keys or values of another type throw here and are swallowed, so the
        // defaults stay in place.
        try {
            addLehrerL = (boolean)conf.get("addLehrerKuerzel");
            schuelerFoto = ((String)conf.get("schuelerPhoto")).equals("SokratesID") ? SchuelerName.SokratesID : SchuelerName.Vorname_Nachname;
        } catch (Exception e) {}
        // abteilungsList is filled by initStatus; its first entry becomes the preselected
        // department.
        if(abteilungsList.size()>0)
            selAbteilung = abteilungsList.get(0);
        // Neue Gegenstände initialisieren
        neueGegenstaende = new HashMap<>();

        // Taken from the login after the school checks, so the import handlers get the school of
        // the current session.
        idSchule = login.getIdSchule();
    }

    /**
     * Runs a counting query for each step in the order Admin, Abteilungen, Gegenstand, Klassen,
     * Lehrer, Unterricht, Schuelerdaten and then Dorreza, and sets the matching flag to count > 0.
     * For example, if admins exist but no department does, active becomes Abteilungen, and the
     * later checks leave it unchanged because it is no longer null.
     */
    public void initStatus() {
        Schule schule = login.getUser().getSchule();
        long anzAdmin = em.createQuery("SELECT count(u) FROM User u where u.isAdmin = true and u.schule = :schule",Long.class)
                .setParameter("schule", schule).getSingleResult();
        admin = anzAdmin>0;
        if(!admin && active == null) active = Aktiv.Admin;
        long anz = em.createQuery("select count(a) from Abteilung a where a.schule = :schule" ,Long.class)
            .setParameter("schule", login.getSchule()).getSingleResult();
        abteilungen = anz>0;
        if(!abteilungen && active == null) active = Aktiv.Abteilungen;
        // Loads the whole result of the named query and uses its size as the count.
        anz = em.createNamedQuery("Gegenstand.findAll").getResultList().size();
        gegenstand = anz>0;
        if(!gegenstand && active == null) active = Aktiv.Gegenstand;
        anz = em.createQuery("select count(k) from Klasse k join k.abteilung a where k.schuljahr =:sj and a.schule = :schule",Long.class)
            .setParameter("schule", schule)
            .setParameter("sj",sj)
            .getSingleResult();
        klassen = anz>0;
        if(!klassen && active == null) active = Aktiv.Klassen;
        anz = em.createQuery("SELECT count(u) FROM User u where u.isTeacher = true and u.schule = :schule",Long.class)
                .setParameter("schule", schule).getSingleResult();
        lehrer = anz>0;
        if(!lehrer && active == null) active = Aktiv.Lehrer;
        anz = em.createQuery("SELECT count(lk) FROM LehrerKlasse lk join lk.user u join lk.klasse k where k.schuljahr = :sj and u.schule = :schule",Long.class)
                .setParameter("schule", schule)
                .setParameter("sj",sj)
                .getSingleResult();
        unterricht = anz>0;
        if(!unterricht && active == null) active = Aktiv.Unterricht;
        anz = em.createQuery("SELECT count(sk) FROM SchuelerKlasse sk join sk.user u join sk.klasse k where k.schuljahr = :sj and u.schule = :schule",Long.class)
                .setParameter("schule", schule)
                .setParameter("sj",sj)
                .getSingleResult();
        schueler = anz>0;
        if(!schueler && active == null) active = Aktiv.Schuelerdaten;
        // Abteilungen laden
        abteilungsList = login.getSchule()!=null ? (Abteilung.findAbteilungenBySchule(login.getSchule().getId(), em))
                : (new Vector<>());
        // Schultypen laden
        schultypList = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();

        // Pruefe Lehrpläne
        anz = em.createNamedQuery("Dorreza.findAll").getResultList().size();
        dorreza = anz>0;
        if(!dorreza && active == null) active = Aktiv.Dorreza;
    }

    /**
     * true as soon as any ActivityType row exists; init uses it to decide whether to seed the
     * tables.
     */
    public boolean isTablesInit() {
        List<?> x = em.createNamedQuery("ActivityType.findAll").getResultList();
        return x.size()>0;
    }

    /**
     * Inserts the fixed lookup rows in one transaction. The order matters, because later rows
     * refer to the ids of earlier ones: beurtGruppe rows refer to beurtGruppenDef and to config
     * row 6167759, beurteilungsart rows refer to the config, the global types and the groups, and
     * bewertungen rows refer to beurteilungsart ids.
     */
    public void initTables() {
        try {
            utx.begin();
            String sql = "INSERT INTO `activitytype` (`ID`, `DESCRIPTION`, `IMAGENAME`) VALUES\n" +
                    "(1, 'Projekt', 'projekt.svg'),\n" +
                    "(2658, 'Test', 'test.jpg'),\n" +
                    "(87551, 'Folder', 'folder.png'),\n" +
                    "(100401, 'Dokument', 'pdf-24.png'),\n" +
                    "(100402, 'Abgabe', 'abgabe.png'),\n" +
                    "(100403, 'InetLink', 'link.svg');";
            // activitytype
            em.createNativeQuery(sql).executeUpdate();
            //beurteilungsconfig
            sql = "INSERT INTO `beurteilungsconfig` (`ID`, `BESCHREIBUNG`, `CALCNOTE`, `DEFAULTSCHEMA`, `GEGENSTAENDE`, `NAME`, `SCHULSTUFEN`, `idUser`, `ANZEIGEKATALOG`, `SCHOWNOTENSCHUELER`, `MINPROZENT`) VALUES\n" +
                    "(6167759, '', 1, 1, NULL, 'default', NULL, NULL, 0, 0, 37.5); ";
            em.createNativeQuery(sql).executeUpdate();
            // beurtGruppenDef
            sql = "INSERT INTO `beurtGruppenDef` (`ID`, `GRUPPE`) VALUES\n" +
                    "  (7768329, 'Mitarbeitsgruppe'),\n" +
                    "  (7768330, 'Prüfungsgruppe'),\n" +
                    "  (7768331, 'Hausübungsgruppe'); ";
            em.createNativeQuery(sql).executeUpdate();
            // beurtGruppe
            sql = "INSERT INTO `beurtGruppe` (`ID`, `GEWICHTUNG`, `BEURTGRUPPENDEF_ID`, `BEURTEILUNGSCONFIG_ID`) VALUES\n" +
                    "  (7768342, 2, 7768329, 6167759),\n" +
                    "  (7768343, 5, 7768330, 6167759),\n" +
                    "  (7768344, 1, 7768331, 6167759); ";
            em.createNativeQuery(sql).executeUpdate();

            // beurteilungsartGlobal
            sql = "INSERT INTO `beurteilungsartGlobal` (`ID`, `NAME`) VALUES\n" +
                    "  (3456, 'Werkstätte'),\n" +
                    "  (73301, 'Prüfung'),\n" +
                    "  (73302, 'Mitarbeit'),\n" +
                    "  (73303, 'SMÜ'),\n" +
                    "  (73304, 'Test'),\n" +
                    "  (1134564, 'Allgemeines'),\n" +
                    "  (1134567, 'Projekt'),\n" +
                    "  (2376432, 'Labor'),\n" +
                    "  (6167751, 'Prüfung'),\n" +
                    "  (6167752, 'Mitarbeit'),\n" +
                    "  (6167753, 'SMÜ'),\n" +
                    "  (6167754, 'Test'),\n" +
                    "  (6167755, 'Hausübung'),\n" +
                    "  (6167756, 'Labor'),\n" +
                    "  (6167757, 'Allgemeines'),\n" +
                    "  (6167758, 'Projekt'),\n" +
                    "  (6167759, 'Werkstätte'),\n" +
                    "  (12376432, 'Labor'),\n" +
                    "  (21134563, 'Werkstätte'),\n" +
                    "  (211345633, 'Hausübung');";
            em.createNativeQuery(sql).executeUpdate();

            // beurteilungsart
            sql = "INSERT INTO `beurteilungsart` (`ID`, `GEWICHTUNG`, `PROZANZEIGE`, `PROZVISIBLE`, `SUBBEURTEILUNGEN`, `ZWISCHENNOTEN`, `idConfig`, `idBeurteilungsart`, `beurteilungsarten_ORDER`, `BEZEICHNUNG`, `BEURTGRUPPE_ID`) VALUES\n" +
                    "  (6167760, 5, 0, 1, '', 1, 6167759, 6167751, 1, '', 7768343),\n" +
                    "  (6167766, 1, 0, 1, '', 0, 6167759, 6167752, 2, '', 7768342),\n" +
                    "(6167780, 1, 0, 0, '', 0, 6167759, 6167755, 3, '', 7768344),\n" +
                    "(6167785, 2, 0, 1, 'Prüfung,Mitarbeit,!Protokoll', 1, 6167759, 6167756, 4, '', 7768343),\n" +
                    "(6167792, 0, 0, 0, '', 1, 6167759, 6167757, 5, '', NULL),\n" +
                    "(6167799, 3, 0, 1, 'Mitarbeit, !Protokoll', 1, 6167759, 6167758, 6, '', 7768342),\n" +
                    "(6671147, 1, 0, 1, '', 1, 6167759, 6167759, 0, '', 7768343),\n" +
                    "(8237106, 2, 0, 1, '', 0, 6167759, 6167753, 7, '', 7768342),\n" +
                    "(8237114, 5, 0, 1, '', 1, 6167759, 6167754, 8, '', 7768343);";
            em.createNativeQuery(sql).executeUpdate();

            // bewertungen
            sql = "INSERT INTO `bewertungen` (`ID`, `MINPROZENT`, `PROZENT`, `SYMBOL`, `TEXT`, `idBeurteilungsart`, `bewertungen_ORDER`) VALUES\n" +
                    "(6167761, 89, 100, '1', 'Sehr Gut', 6167760, 0),\n" +
                    "(6167762, 76, 81, '2', 'Gut', 6167760, 1),\n" +
                    "(6167763, 61, 69, '3', 'Befriedigend', 6167760, 2),\n" +
                    "(6167764, 50.1, 57, '4', 'Genügend', 6167760, 3),\n" +
                    "(6167765, 0, 42, '5', 'Nicht Genügend', 6167760, 4),\n" +
                    "(6167767, 87.5, 100, '+', '+', 6167766, 0),\n" +
                    "(6167768, 75, 80, '+~', '+~', 6167766, 1),\n" +
                    "(6167769, 62.5, 67, '~', '~', 6167766, 2),\n" +
                    "(6167781, 80, 100, '+', '+', 6167780, 0),\n" +
                    "(6167782, 50, 75, '~', '~', 6167780, 1),\n" +
                    "(6167783, 0, 38, '-', '-', 6167780, 2),\n" +
                    "(6167784, 0, 0, '¥', 'HÜ fehlt', 6167780, 3),\n" +
                    "(6167786, 87.5, 100, '1', '1', 6167785, 0),\n" +
                    "(6167787, 75, 81, '2', '2', 6167785, 1),\n" +
                    "(6167788, 62.5, 69, '3', '3', 6167785, 2),\n" +
                    "(6167789, 50, 57, '4', '4', 6167785, 3),\n" +
                    "(6167790, 0, 42, '5', '5', 6167785, 4),\n" +
                    "(6167791, 0, -1, '¥', '¥', 6167785, 5),\n" +
                    "(6167793, 0, -1, 'E', 'Elterngespräch', 6167792, 0),\n" +
                    "(6167794, 0, -1, 'T', 'Telefonat', 6167792, 1),\n" +
                    "(6167795, 0, -1, 'K', 'Längere Krankheit', 6167792, 2),\n" +
                    "(6167796, 0, -1, 'D', 'Disziplin', 6167792, 3),\n" +
                    "(6167797, 0, -1, 'F', 'Frühwarnungsgespräch', 6167792, 4),\n" +
                    "(6167798, 0, -1, 'X', 'Sonstiges', 6167792, 5),\n" +
                    "(6167800, 90, 100, '1', 'Sehr Gut', 6167799, 0),\n" +
                    "(6167801, 80, 85, '2', 'Gut', 6167799, 1),\n" +
                    "(6167802, 66, 75, '3', 'Befriedigend', 6167799, 2),\n" +
                    "(6167803, 50, 55, '4', 'Genügend', 6167799, 3),\n" +
                    "(6167804, 0, 38, '5', 'Nicht genügend', 6167799, 4),\n" +
                    "(6195713, 50, 55, '~-', '~-', 6167766, 3),\n" +
                    "(6195714, 0, 38, '-', '-', 6167766, 4),\n" +
                    "(6196504, 0, 0, '¥', NULL, 6167799, 5),\n" +
                    "(6671290, 87.5, 100, '1', 'Sehr Gut', 6671147, 0),\n" +
                    "(6671291, 75, 81, '2', 'Gut', 6671147, 1),\n" +
                    "(6671292, 62.5, 69, '3', 'Befriedigend', 6671147, 2),\n" +
                    "(6671293, 50.1, 57, '4', 'Genügend', 6671147, 3),\n" +
                    "(6671294, 0, 42, '5', 'Nicht Genügend', 6671147, 4),\n" +
                    "(6671295, 0, -1, '¥', NULL, 6671147, 5),\n" +
                    "(8237107, 87.5, 100, '+', '+', 8237106, 0),\n" +
                    "(8237108, 75, 80, '+~', '+~', 8237106, 1),\n" +
                    "(8237109, 62.5, 67, '~', '~', 8237106, 2),\n" +
                    "(8237110, 50, 55, '~-', '~-', 8237106, 3),\n" +
                    "(8237111, 0, 38, '-', '-', 8237106, 4),\n" +
                    "(8237115, 89, 100, '1', 'Sehr Gut', 8237114, 0),\n" +
                    "(8237116, 76, 81, '2', 'Gut', 8237114, 1),\n" +
                    "(8237117, 61, 69, '3', 'Befriedigend', 8237114, 2),\n" +
                    "(8237118, 50.1, 57, '4', 'Genügend', 8237114, 3),\n" +
                    "(8237119, 0, 42, '5', 'Nicht Genügend', 8237114, 4);";
            em.createNativeQuery(sql).executeUpdate();

            // schultyp
            sql = "INSERT INTO `schultyp` (`ID`, `BESCHREIBUNG`, `STARTSCHULSTUFE`, `TYP`) VALUES\n" +
                    "  (2130500, NULL, 0, 'Gymnasium Unterstufe'),\n" +
                    "  (2130501, NULL, 0, 'Gymnasium Oberstufe'),\n" +
                    "  (2130505, NULL, 0, 'Mittelschule'),\n" +
                    "  (2130506, NULL, 0, 'Berufsschule'),\n" +
                    "  (2130502, NULL, 0, 'Abendschule'),\n" +
                    "  (2130503, NULL, 0, 'Fachschule'),\n" +
                    "  (2130504, NULL, 0, 'Höhere'),\n" +
                    "  (2130507, NULL, 0, 'Hochschule'),\n" +
                    "  (2130508, NULL, 0, 'Universität');";
            em.createNativeQuery(sql).executeUpdate();
            // info
            sql = "INSERT INTO `Info` (`ID`, `NAME`, `WERT`) VALUES\n" +
                    "  (1, 'version', '203.0.113.80,Mon May 04 19:13:14 CEST 2015'),\n" +
                    "  (4, 'db_change', '11'),\n" +
                    "  (10, 'init', '');";
            em.createNativeQuery(sql).executeUpdate();
            // symbolicrexeep
            sql = "INSERT INTO `symbolicrexexp` (`ID`, `HELP`, `NAME`, `REXEXP`) VALUES (1, NULL, 'Einfachbruch', 'regexp Einfachbruch'), (2, NULL, 'Keine Klammern', 'regExp keine Klammern'); ";
            em.createNativeQuery(sql).executeUpdate();

            // category
            sql = "INSERT INTO `category` (`ID`, `IDSCHOOL`, `NAME`, `idParent`, `categories_ORDER`, `EINHEITENKORRTEXT`, `EINHEITENKORR`, `USEINTERNALCALC`) VALUES\n" +
                    "  (2651, 0, '', NULL, NULL, NULL, NULL, 0),\n" +
                    "  (2652, 0, '_temp', 2651, 1, NULL, NULL, 0),\n" +
                    "  (2653, 0, 'Antriebstechnik', 2651, 2, NULL, NULL, 0),\n" +
                    "  (2654, 0, 'Automatisierungstechnik', 2651, 3, NULL, NULL, 0),\n" +
                    "  (2655, 0, 'Elektronik', 2651, 4, NULL, NULL, 0),\n" +
                    "  (2656, 0, 'Energiesysteme', 2651, 5, NULL, NULL, 0),\n" +
                    "  (2657, 0, 'Informatik', 2651, 6, NULL, NULL, 0),\n" +
                    "  (2658, 0, 'Mechatronik', 2651, 7, NULL, NULL, 0),\n" +
                    "  (2659, 0, 'Physik', 2651, 8, NULL, NULL, 0),\n" +
                    "  (2660, 0, 'CPE', 2651, 9, NULL, NULL, 0),\n" +
                    "  (2661, 0, 'Labor', 2651, 10, NULL, NULL, 0); ";
            em.createNativeQuery(sql).executeUpdate();
            // ids that the program generates later start above the fixed ids of these rows
            em.createNativeQuery("UPDATE SEQUENCE SET SEQ_COUNT = ? WHERE SEQ_NAME = 'SEQ_GEN' AND SEQ_COUNT < ?")
                    .setParameter(1, 211345633).setParameter(2, 211345633).executeUpdate();

            // Commits every seed statement together, so a failure leaves none of these rows
            // behind.
            utx.commit();
        } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            Msg.err("Fehler beim Import","");
            e.printStackTrace();
        }
    }

    /**
     * Walks the keys of cols in insertion order and returns the key at position nr, or "" when nr
     * is out of range. The stored integers are ignored. For example, importSchueler puts Name,
     * Vorname, Nachname and Email=5, so getColName(3) returns "Email".
     */
    public String getColName(int nr) {
        int i=0;
        for(String key : cols.keySet()) {
            if(i==nr) return key;
            i++;
        }
        return "";
    }

    /**
     * Calls init first, which resets the preview state. If no school exists yet, a placeholder
     * school "Schul-Name" is persisted together with the Info and activity type rows. Each CSV
     * line then becomes an Abteilung attached to the school in memory only; nothing is persisted
     * here.
     */
    public void importAbteilungen(InputStream inputStream,EntityManager em, Encoding encode, boolean spaltenFaecher)
            throws ImportDatabaseException {
        init();
        final String [] colNames = new String[] {"KurzBezeichnung","Name"};

        List<Schule> schulList = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
        Schule schule;
        if(schulList.isEmpty()) {
            // SCHULE WURDE NICHT ANGELEGT -> zuerst anlegen
            schule = new Schule();
            schule.setName("Schul-Name");
            try {
                utx.begin();
                em.persist(schule);
                InitDB.createInfo(em);
                InitDB.createActivityTypes(em);
                utx.commit();
                login.setSchule(schule);
            } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        } else {
            schule = login.getSchule();
        }

        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            int ln = 0;
            String s;
            // In header mode the first line must contain the columns KurzBezeichnung and Name.
            // Otherwise column 0 is the abbreviation and column 1 is the name.
            if(spaltenFaecher) {
                s = datei.readLine();
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                // An empty file raises error code 1.
                if(s==null) {
                    throw new ImportDatabaseException(1);
                }
                cols = Import.checkColumns(s,colNames);
            } else {
                cols = new LinkedHashMap<String,Integer>();
                cols.put("KurzBezeichnung",0);
                cols.put("Name",1);
            }
            ArrayList<Abteilung>impArrays = new ArrayList<Abteilung>();
            while ((s = datei.readLine()) != null) {
                // Because ln is still 0, this cleanup reaches only the first data line, and only
                // when there is no header line.
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                Abteilung a = (Abteilung)Import.createDatabaseObject("Abteilung", s, cols, csvTrennZeichen);
                a.setSchule(schule);
                schule.getAbteilungs().add(a);
                impArrays.add(a);
            }
            impObjects = impArrays;

        } catch (IOException  e) {
            throw new ImportDatabaseException(4);
        }

    }

    /**
     * The upload handlers below pass the uploaded stream to ConfigImportService and copy its three
     * result lists into the preview fields. Any exception is printed and leaves the previous
     * preview in place.
     */
    public void importAbteilungen(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        try {
            ImportData data = configImportService.importAbteilungen(event.getFile().getInputStream());
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
    }

    public void importGegenstand(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        try {
            ImportData data = configImportService.importGegenstaende(event.getFile().getInputStream());
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Needs sj and the login school to be set; a null value ends in the swallowed exception.
     */
    public void importKlassen(FileUploadEvent event) {
        try {
            ImportData data = configImportService.importKlassen(event.getFile().getInputStream(),sj.getId(),login.getSchule().getId());
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Stores addLehrerL in the config before parsing, so the choice is still there at the next
     * init.
     */
    public void importLehrer(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        conf.set("addLehrerKuerzel",addLehrerL,null);
        try {
            ImportData data = configImportService.importLehrer(event.getFile().getInputStream(),addLehrerL,sj.getId());
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Uses the abbreviation of the selected department, which enableLehrerImport requires. The
     * dialog opens even when the import failed, and then shows the previous preview.
     */
    public void importLehrerSimple(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException, ImportDatabaseException, IOException {
        conf.set("addLehrerKuerzel",addLehrerL,null);
        try {
            ImportData data = configImportService.importLehrerSimple(event.getFile().getInputStream(),idSchule,sj.getId(),selAbteilung.getKurzBezeichnung());
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
        PrimeFaces.current().executeScript("openDialog('impObjects')");
    }

    public void importUnterricht(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        try {
            ImportData data = configImportService.importUnterricht(event.getFile().getInputStream(),sj.getId(),login.getSchule().getId(),addLehrerL);
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Lets the service parse the file, then makes the login names in the preview unique before
     * showing it. Any exception only shows its message, and the dialog opens only on success.
     */
    public void importSchuelerSokrates(FileUploadEvent event) throws IOException {
        final int idSchuljahr = sj.getId();
        try {
            ImportData data = configImportService.importSchueler(event.getFile().getInputStream(),idSchuljahr,schuelerLoginName,idSchule);
            // Duplikate entfernen
            Map<String, Integer> usernames = new HashMap<>();
            data.getImpObjects().stream().forEach(s-> {
                StudentImportDto imp = (StudentImportDto)s;
                if (!usernames.containsKey(imp.getName())) {
                    usernames.put(imp.getName(), 1);
                } else {
                    int anz = usernames.get(imp.getName());
                    anz++;
                    String name = imp.getName() + anz;
                    while (usernames.containsKey(name)) {
                        anz++;
                        name = imp.getName() + anz;
                    }
                    usernames.put(imp.getName(), anz);
                    imp.setName(name);
                }
            });
            impObjects = data.getImpObjects();
            errObjects = data.getErrObjects();
            cols = data.getColumns();
            PrimeFaces.current().executeScript("openDialog('impObjects')");
        } catch (Exception e) {
            Msg.err(e.getMessage(),"");
        }
    }

    /**
     * Has no local error handling: exceptions from the service or from reading the upload reach
     * the caller. The service message is kept in errMsg.
     */
    public void importSchuelerList(FileUploadEvent event) throws IOException {
        final int idSchuljahr = sj.getId();
        ObjAndMsg<ImportData>ret = configImportService.importSchuelerSimple(event.getFile().getInputStream(),idSchuljahr,schuelerLoginName);
        errMsg = ret.msg.getMeldung();
        ImportData data = ret.object;
        impObjects = data.getImpObjects();
        errObjects = data.getErrObjects();
        cols = data.getColumns();
        PrimeFaces.current().executeScript("openDialog('impObjects')");
    }

    /**
     * Calls init, then reads subject rows with a header (Kuerzel, Name) or with fixed columns 0
     * and 1. When a subject with the same abbreviation exists, the managed entity gets the new
     * name and goes into the preview; otherwise the new object does.
     */
    public void importGegenstand(InputStream inputStream,EntityManager em, Encoding encode,boolean spaltenFaecher)
            throws ImportDatabaseException {
        init();
        final String [] colNames = new String[] {"Kuerzel","Name"};
        ArrayList<Gegenstand>impGegenstand = new ArrayList<Gegenstand>();
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            int ln = 0;
            String s;
            if(spaltenFaecher) {
                s = datei.readLine();
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                if(s==null) {
                    throw new ImportDatabaseException(1);
                }
                cols = Import.checkColumns(s,colNames);
            } else {
                cols = new LinkedHashMap<String,Integer>();
                cols.put("Kuerzel",0);
                cols.put("Name",1);
            }
            while ((s = datei.readLine()) != null) {
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                Gegenstand g  = (Gegenstand) Import.createDatabaseObject("Gegenstand", s, cols, csvTrennZeichen);
                Gegenstand dbGegenstand = Gegenstand.find(g.getKuerzel(), em);
                if(dbGegenstand!=null) {
                    dbGegenstand.setName(g.getName());
                    impGegenstand.add(dbGegenstand);
                } else {
                    impGegenstand.add(g);
                }
            }
            impObjects = impGegenstand;
        } catch (IOException  e) {
            throw new ImportDatabaseException(4);
        }
    }

    /**
     * Gets or creates the class through initKlasse and gives it the department. The subject is
     * looked up in the database first, then in neueGegenstaende, and is created only when both
     * miss. The new LehrerKlasse is added to the collections of the user, the class and the
     * subject; nothing is persisted.
     */
    private void insEintragLehrfaecher(User u, String klasse, Abteilung abteilung,String fach,HashMap<String, Klasse>klassen) {
        Klasse k = initKlasse(klasse, klassen, true);
        k.setAbteilung(abteilung);
        Gegenstand g = Gegenstand.findAbk(fach, em);
        if(g==null) g = neueGegenstaende.get(fach);
        if(g==null) {
            g = new Gegenstand();
            g.setKuerzel(fach);
            g.setName(fach);
            neueGegenstaende.put(fach,g);
        }
        LehrerKlasse lk = new LehrerKlasse(u,k,g);
        u.getLehrerKlasses().add(lk);
        k.getLehrerKlasses().add(lk);
        g.getLehrerKlasses().add(lk);
    }


    /**
     * Reads teacher rows at fixed positions: 0 short name, 1 surname, 3 social security number, 28
     * first name, and 32 optional mail. Rows that are too short or have an empty first or last
     * name are skipped without an error entry.
     */
    public void importLehrer(InputStream inputStream,EntityManager em, Encoding encode,boolean spaltenFaecher)
            throws ImportDatabaseException {
        conf.set("addLehrerKuerzel",addLehrerL,null);
        init();

        ArrayList<User>impUser = new ArrayList<>();
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            int ln = 0;
            String s;
            while ((s = datei.readLine()) != null) {
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                String [] fields =  s.replaceAll("\"","").split(csvTrennZeichen);
                try {
                    String name = fields[0];
                    // The prefix is added before lowercasing, so "ABC" becomes "l-abc".
                    if (addLehrerL) name = "l-" + name;
                    name = name.toLowerCase().trim();
                    User u = User.findUser(name,login.getSchule(),em);
                    if(u== null) {
                        u = new User();
                        u.setName(name);
                    }
                    String nachname  = fields[1];
                    String vorname   = fields[28];
                    if(vorname.length()>0 && nachname.length()>0) {
                        String mail;
                        try {
                            mail = fields[32];
                        } catch (Exception e) {
                            mail = "";
                        }
                        String svn = fields[3];
                        if (svn.length() > 10) svn = svn.substring(0, 10);

                        u.setName(name);
                        u.setVorname(vorname);
                        u.setNachname(nachname);
                        u.setEmail(mail);
                        u.setIsTeacher(true);
                        // Only users without a password get one: the encoded lowercase surname
                        // becomes the temporary password and the regular one is cleared. Existing
                        // passwords are kept.
                        if (Cmd.isEmpty(u.getPassword())) {
                            String pwd = Login.passwordEncoder().encode(nachname.toLowerCase());
                            u.setPasswort("");
                            u.setTempPasswort(pwd);
                        }
                        impUser.add(u);
                    }
                } catch (Exception e) {
                }
            }

            impObjects = impUser;

        } catch (IOException  e) {
            throw new ImportDatabaseException(4);
        }
        // Preview columns are set only after a successful read; an IOException leaves the old
        // cols.
        cols = new LinkedHashMap<String,Integer>();
        cols.put("Name",0);
        cols.put("Vorname",1);
        cols.put("Nachname",2);
        cols.put("Email",3);

    }

    /**
     * Updates the LDAP name and optionally the mail of existing users, matched by their Untis
     * short name with the "l-" prefix applied like in the teacher import. Each user is saved in
     * its own transaction, so a failed update is reported while the loop goes on.
     */
    public void importLehrerUserNames(FileUploadEvent event) {
        InputStream inputStream = null;
        try {
            inputStream = event.getFile().getInputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        EntityManager em = this.em;
        Encoding encode = this.encoding;
        ProcessInfo info = new ProcessInfo();
        final String [] colNames = new String[] {"untis","ldap","?mail"};
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            HashMap<String, Integer> cols=null;
            String s = datei.readLine();
            if(s==null) {
                Msg.err("Erste Zeile konnte nicht gelesen werden","");
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            s = FileMethods.removeUnknownStartingChars(s);
            s = s.replaceAll("\"", "");
            try {
                cols = Import.checkColumns(s,colNames);
            } catch (ImportDatabaseException e) {
                Msg.err("Fehlende Spalte im CSV-File: "+e.getInfo(),"Inhalt 1. Zeile:"+s);
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", login.getSchule()).getResultList();
            HashMap<String, User> usersByName = new HashMap<>();
            for (User u : userList) {
                usersByName.put(u.getName(), u);
            }
            while ((s = datei.readLine()) != null) {
                s = s.replaceAll("\"", "");
                try {
                    // Adds the byte length of each line to the progress counter of the local
                    // ProcessInfo.
                    info.done += (long) s.getBytes().length;
                    HashMap<String, String> f = Import.getFields("", s, cols);

                    // Benutzer suchen
                    String name = f.get("untis");
                    if (addLehrerL) name = "l-" + name;
                    name = name.toLowerCase().trim();
                    String ldapName = f.get("ldap");
                    String mail = "";
                    try {
                        mail = f.get("mail");
                    } catch (Exception e) {
                    }

                    User u = usersByName.get(name);
                    if (u != null) {
                        try {
                            utx.begin();
                            u.setActiveDirectoryName(ldapName);
                            // An empty mail value keeps the stored address.
                            if(!mail.isEmpty()) u.setEmail(mail);
                            em.merge(u);
                            utx.commit();
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (IllegalStateException | SecurityException | SystemException e1) {
                            }
                            Msg.err(e.getMessage(),e.getStackTrace().toString());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // A line that cannot be parsed ends the whole loop through the outer catch;
                    // updates that were already committed stay.
                    throw new ImportDatabaseException(4);
                }
            }
        } catch (Exception e) {
            Msg.err("Fehler beim Import", e.toString());
            return;
        }
        Msg.info("Benutzerdaten wurden importiert", "");
        schueler = true;
    }

    /**
     * Maps lines to lessons, using a header with the columns Klasse, Lehrer and Gegenstand or the
     * fixed columns 4, 5 and 6. Class, teacher and subject are found with getSingleResult, which
     * throws when no row matches, so each unresolved line goes to the error list.
     */
    public void importUnterricht(InputStream inputStream,EntityManager em, Encoding encode,boolean spaltenUnterricht)
            throws ImportDatabaseException {
        final String [] colNames = new String[] {"Klasse","Lehrer","Gegenstand"};

        ArrayList<String>impErrors = new ArrayList<String>();
        ArrayList<LehrerKlasse>impLehrerKlasse = new ArrayList<LehrerKlasse>();
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            int ln = 0;
            LinkedHashMap<String, Integer> cols=null;
            String s;
            if(spaltenUnterricht) {
                s = datei.readLine();
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                if(s==null) {
                    throw new ImportDatabaseException(1);
                }
                cols = Import.checkColumns(s,colNames);
            } else {
                cols = new LinkedHashMap<String,Integer>();
                cols.put("Klasse",4);
                cols.put("Lehrer",5);
                cols.put("Gegenstand",6);
            }
            while ((s = datei.readLine()) != null) {
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                try {
                    String [] fields =  s.replaceAll("\"","").split(csvTrennZeichen);
                    String klasse = fields[cols.get("Klasse")];
                    String lehrer = fields[cols.get("Lehrer")].toLowerCase().trim();
                    try {
                        if (addLehrerL) lehrer = "l-" + lehrer;
                    } catch (Exception e) {
                    }
                    // The subject is uppercased and the teacher name lowercased, so lookups ignore
                    // the case used in the file.
                    String geg    = fields[cols.get("Gegenstand")].toUpperCase();

                    Klasse k = (Klasse) em.createNamedQuery("Klasse.find")
                                .setParameter("schule", login.getSchule())
                                .setParameter("name", klasse)
                                .setParameter("sj", sj)
                                .getSingleResult();
                    User u = (User) em.createNamedQuery("User.find")
                            .setParameter("name", lehrer)
                            .setParameter("schule", login.getSchule())
                            .getSingleResult();

                    // The subject code ORD does not create a lesson: it stores the teacher's id as
                    // idKV on the class.
                    if(geg.equals("ORD")) {
                        k.setIdKV(u.getId());
                    } else {
                        Gegenstand g = (Gegenstand) em.createNamedQuery("Gegenstand.find")
                                .setParameter("kuerzel", geg)
                                .getSingleResult();
                        LehrerKlasse lehrerklasse;
                        // Reuses an existing LehrerKlasse for the same class, teacher and subject.
                        // When none exists, getSingleResult throws and an unsaved new link is
                        // built.
                        try {
                            lehrerklasse = (LehrerKlasse) em.createNamedQuery("LehrerKlasse.find")
                                    .setParameter("klasse", k)
                                    .setParameter("lehrer", u)
                                    .setParameter("geg", g)
                                    .getSingleResult();
                        } catch (Exception e) {
                            lehrerklasse = new LehrerKlasse();
                            lehrerklasse.setGegenstand(g);
                            lehrerklasse.setKlasse(k);
                            lehrerklasse.setUser(u);

                        }
                        impLehrerKlasse.add(lehrerklasse);
                    }
                } catch (Exception e) {
                    impErrors.add(s);
                }
            }

        } catch (IOException  e) {
            e.printStackTrace();
            throw new ImportDatabaseException(4);
        }
        // The method-local cols declared at the top of the try block shadows the field, and its
        // scope has ended here, so this assignment sets the preview columns of the field.
        cols=new LinkedHashMap<String,Integer>();
        cols.put("Import Klassenzuordnung",0);
        impObjects = impLehrerKlasse;
        errObjects = impErrors;
    }


    /**
     * Clears the second-level cache so that classes, departments and types are read fresh, then
     * builds or updates one class in sj per line. Short lines keep "" for the missing fields, and
     * the class still gets imported.
     */
    public void importKlassen(InputStream inputStream,EntityManager em, Encoding encode,boolean spaltenFaecher)
            throws ImportDatabaseException {
        init();
        ArrayList<String>impErrors = new ArrayList<String>();
        Schuljahr lastSj = Schuljahr.last(em);
        em.getEntityManagerFactory().getCache().evictAll();
        List<Abteilung> abt = login.getSchule().getAbteilungs();
        List<SchulTyp> schultypen = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();

        ArrayList<Klasse>impKlasse = new ArrayList<Klasse>();
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            int ln = 0;

            String s;
            while ((s = datei.readLine()) != null) {
                if(ln==0) s = FileMethods.removeUnknownStartingChars(s);
                ln++;
                Klasse k = null;
                String [] fields =  s.replaceAll("\"","").split(csvTrennZeichen);
                String name = "";
                String abtStr = "";
                String typStr = "";
                String alias = "";
                try {
                    name = fields[0];
                    abtStr = fields[14];    // UntisSchule$
                    typStr = fields[21];    // !MinistryOfEducationDepartmentCode
                    alias = fields[28];     // LongName
                } catch (Exception e) {
                    // nur file mit 2 Werten ist in Ordnung
                }
                try {
                    if(name.equals("1AHET")) {
                        System.out.println(name);
                    }
                    // The first character must be a digit: "3AHIT" gives year 3, while "AHIT"
                    // throws and the line goes to the error list.
                    int jahrgang = Integer.parseInt(name.substring(0,1));
                    int schulstufe = -1;
                    try {
                        // Column 13 holds the school level; a missing or non-numeric value keeps
                        // -1.
                        schulstufe = Integer.parseInt(fields[13]);
                    } catch(Exception e) { }

                    // SchulTyp suchen und anhängen
                    SchulTyp typ = null;
                    if(typStr!=null & typStr.trim().length()>0) {
                        typ = searchSchulTyp(schultypen, typStr);
                        // New types are added to the local list, so later lines with the same code
                        // reuse them.
                        if(useSchulTyp && typ==null) {
                            typ = new SchulTyp();
                            typ.setTyp(typStr);
                            schultypen.add(typ);
                        }
                    }

                    // An existing class of the same name in sj is updated in place; otherwise a
                    // new one is attached to sj.
                    k = sj.findKlasse(name);
                    if(k==null) {
                        k = new Klasse();
                        k.setSchuljahr(sj);
                        sj.getKlasses().add(k);
                    }
                    k.setJahrgang(jahrgang);
                    k.setSchulstufe(schulstufe);
                    k.setName(name);
                    k.setAlias(alias);
                    if(typ!=null) {
                        if(!typ.getKlassen().contains(k) || k.getId()==0) typ.getKlassen().add(k);
                        k.setSchultyp(typ);
                    }
                    // Abteilung suchen und anhängen
                    Abteilung a = searchAbteilung(abt,abtStr);
                    // When the abbreviation matches no department but the school has exactly one,
                    // that one is used.
                    if(a==null && abt.size()==1) {
                        a = abt.get(0);
                    }
                    if(a!=null) {
                        k.setAbteilung(a);
                        if(!a.getKlasses().contains(k)) a.getKlasses().add(k);
                    }
                    // DORREZA UND SCHULTYP SUCHEN
                    k.setDorreza(null);
                    if(a!=null) {
                        for(Dorreza lp : a.getLehrplaene()) {
                            // Zuweisung schultyp und wenn identisch auch Dorreza zuweisen
                            if(lp.getSchultyp().equals(k.getSchultyp())) {
                                if(lp.isValid(sj,k.getJahrgang())) {
                                    k.setDorreza(lp);
                                    if(k.getId()==0 || !lp.getKlassen().contains(k)) lp.getKlassen().add(k);
                                }
                            }
                        }
                    }

                    // Dorreza und Schultyp der gleichnamigen Klasse aus dem letzten Schuljahr übernehmen
                    if(lastSj!=null) {
                        Klasse oldKlasse = lastSj.findKlasse(name);
                        if(oldKlasse!=null) {
                            k.setDorreza(oldKlasse.getDorreza());             // Zuweisung
                            k.setSchultyp(oldKlasse.getSchultyp());
                        }
                    }
                    impKlasse.add(k);
                } catch (Exception e) {
                    impErrors.add(s);
                }
            }
            impObjects = impKlasse;
            errObjects = impErrors;
        } catch(IOException e) {
            throw new ImportDatabaseException(4);
        }
        cols=new LinkedHashMap<String,Integer>();
        cols.put("Name",0);
        cols.put("Jahrgang",1);
        cols.put("Schulstufe",2);
        cols.put("Schultyp",3);
        cols.put("Schuljahr",4);
        cols.put("Dorreza",5);

    }

    /**
     * Both searches return the first exact match, or null. searchSchulTyp calls equals on the
     * searched name, so an entry whose type is null never matches.
     */
    private Abteilung searchAbteilung(List<Abteilung>abt, String name) {
        for(Abteilung a : abt) {
            if(a.getKurzBezeichnung().equals(name)) return a;
        }
        return null;
    }
    private SchulTyp searchSchulTyp(List<SchulTyp>typ, String name) {
        for(SchulTyp t : typ) {
            if(name.equals(t.getTyp())) return t;
        }
        return null;
    }

    public List<SchuelerName> getSchuelerNames() {
        return Arrays.asList(SchuelerName.values());
    }

    /**
     * Lowercases the entry name and turns underscores into dots, so "Max_Muster_JPG" becomes
     * "max.muster.jpg". An entry whose resolved path does not lie inside the target directory
     * throws an IOException, which stops the rest of the ZIP.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        name = name.toLowerCase();
        name = name.replace("_",".");
        File destFile = new File(destinationDir, name);
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    /**
     * Stores the photo naming choice, then saves the upload into the directory from the property
     * pathUserPhotos. A single .jpg is copied under its upload name, each entry of a .zip is
     * extracted and scaled to width 150, and any other file name only shows an error. The ending
     * check is case-sensitive, so ".JPG" is rejected.
     */
    public void importSchuelerFotos(FileUploadEvent event) throws IOException {
        conf.set("schuelerPhoto",schuelerFoto.toString(),null);
        InputStream inputStream = event.getFile().getInputStream();
        byte[] buffer = new byte[1024];
        // Ziel-Path
        File destDir = new File(ConfigApplication.leTToProperties.propertyString("pathUserPhotos"));
        // Fails when the directory already exists; that error is ignored on purpose.
        try{Files.createDirectory(destDir.toPath());}catch (Exception e){}

        if(event.getFile().getFileName().endsWith(".jpg")) {
            File newFile = new File(destDir, event.getFile().getFileName());
            String destDirPath = destDir.getCanonicalPath();
            // The upload name is resolved against the target directory, and a path outside it is
            // refused.
            if (!newFile.getCanonicalPath().startsWith(destDirPath + File.separator)) {
                throw new IOException("File is outside of the target dir: " + event.getFile().getFileName());
            }
            InputStream is = event.getFile().getInputStream();
            FileUtils.copyInputStreamToFile(is, newFile);

        } else  if(event.getFile().getFileName().endsWith(".zip")) {
            ZipInputStream zis = new ZipInputStream(inputStream, Charset.forName(zipEncoding));
            // get the zipped file list entry
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                File newFile = newFile(destDir, zipEntry);
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                // Bild verkleinern
                compressImage(newFile,150,-1);
                // Nexter Eintrag
                zipEntry = zis.getNextEntry();
            }
            // Streams schließen
            zis.closeEntry();
            zis.close();

        } else {
            Msg.err("Falscher Datentyp!","Bilder konnten nicht importiert werden!");
        }
    }

    /**
     * Scales an image and writes it back as JPEG to the same file. A height of -1 keeps the aspect
     * ratio, both for getScaledInstance and for the computed canvas height: a 600×800 image at
     * width 150 gets height 800/600·150 = 200. Read and write errors are swallowed and leave the
     * file unchanged.
     */
    public static void compressImage(File img, int width, int height) {
        try {
            BufferedImage image = ImageIO.read(img);
            // Verkleinere Bild
            Image tmp = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            // Erzeuge Image im neuen Format
            if(height==-1) height = (int)((double)image.getHeight() / (double)image.getWidth() * width);
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2d = resized.createGraphics();
            g2d.drawImage(tmp, 0, 0, null);
            g2d.dispose();
            File output  = new File(img.getAbsolutePath());
            // Neuen Bild überschreiben
            ImageIO.write(resized, "jpg", output);
        } catch (IOException ex) {
        }
    }

    /**
     * Writes the image back to the same file as JPEG, with explicit compression quality faktor on
     * the writer's 0.0 to 1.0 scale.
     */
    public static void compressImage(File img,float faktor) {
        try {
            BufferedImage image = ImageIO.read(img);
            File compressedImageFile = new File(img.getAbsolutePath());
            OutputStream os = new FileOutputStream(compressedImageFile);

            Iterator<ImageWriter> writers =  ImageIO.getImageWritersByFormatName("jpg");
            ImageWriter writer = writers.next();

            ImageOutputStream ios = ImageIO.createImageOutputStream(os);
            writer.setOutput(ios);

            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(faktor*1.0f);

            writer.write(null, new IIOImage(image, null, null), param);

            ios.close();
            os.close();
            writer.dispose();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renames users that are matched by SokratesID to the login name given in the file. The header
     * must contain SokratesID and Loginname, and users without a SokratesID are never matched.
     */
    public void importSchuelerUserNames(FileUploadEvent event) throws IOException {
        InputStream inputStream = event.getFile().getInputStream();
        EntityManager em = this.em;
        Encoding encode = this.encoding;
        ProcessInfo info = new ProcessInfo();
        final String [] colNames = new String[] {"SokratesID","Loginname"};
        try {
            BufferedReader datei = Import.getReader(inputStream, encode);
            HashMap<String, Integer> cols=null;
            String s = datei.readLine();
            if(s==null) {
                Msg.err("Erste Zeile konnte nicht gelesen werden","");
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            s = FileMethods.removeUnknownStartingChars(s);
            s = s.replaceAll("\"", "");
            try {
                cols = Import.checkColumns(s,colNames);
            } catch (ImportDatabaseException e) {
                Msg.err("Fehlende Spalte im CSV-File: "+e.getInfo(),"Inhalt 1. Zeile:"+s);
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", login.getSchule()).getResultList();
            HashMap<String, User> usersBySokrates = new HashMap<>();
            for (User u : userList) {
                if(u.getSokratesID()!=null && u.getSokratesID().length()>0)
                    usersBySokrates.put(u.getSokratesID(), u);
            }
            String errImp = "";
            String errImpAd = "";
            while ((s = datei.readLine()) != null) {
                s = s.replaceAll("\"", "");
                try {
                    info.done += (long) s.getBytes().length;
                    HashMap<String, String> f = Import.getFields("", s, cols);

                    // Benutzer suchen
                    String sokratesID = f.get("SokratesID");
                    String userName = f.get("Loginname");

                    User u = usersBySokrates.get(sokratesID);
                    if (u != null) {
                        String usernameOld = u.getName();
                        // The rename runs in its own transaction. When it fails, a second
                        // transaction keeps the old login name and stores the new name only as the
                        // AD name.
                        try {
                            utx.begin();
                            u.setName(userName);
                            em.merge(u);
                            utx.commit();
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (IllegalStateException | SecurityException | SystemException e1) {
                            }
                            // Im Fehlerfall nur AD speichern und keinen Usernamen ändern
                            try {
                                utx.begin();
                                // After the rollback the entity object still holds the new name,
                                // so the old one is set back before the merge.
                                u.setName(usernameOld);
                                u.setActiveDirectoryName(userName);
                                em.merge(u);
                                utx.commit();
                            } catch (Exception e1) {
                                try {
                                    utx.rollback();
                                } catch (IllegalStateException | SecurityException | SystemException e2) {
                                }
                                // errImpAd lists users for whom even the AD update failed, and
                                // errImp lists every user whose rename failed.
                                errImpAd += u.getName() + "(" + userName + ") \n";
                            }
                            e.printStackTrace();
                            errImp += u.getName() + "(" + userName + ") \n";
                        }
                    }
                } catch (Exception e) {
                    throw new ImportDatabaseException(4);
                }
            }
            // Fehler überprüfen
            if (!Cmd.isEmpty(errImp)) {
                String errMsg = errImpAd.isEmpty() ? "" : "ACHTUNG FEHLER: \n" + errImpAd + "\n\n";
                errMsg += "WARNUNG: Nur der AD-Name konnte geändert werden (keine Änderung im Login-Namen!)\n" + errImp;
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Import-Fehler bei folgenden Benutzern", errMsg);
                PrimeFaces.current().dialog().showMessageDynamic(message);
            }
        } catch (Exception e) {
            Msg.err("Fehler beim Import", e.toString());
            return;
        }
        Msg.info("Benutzerdaten wurden importiert", "");
        schueler = true;
    }

	/**
	 * Loads the departments of the login school. When there are none, it creates one named after
	 * the school with the first three characters as abbreviation, for example "HTL Wien" becomes
	 * "HTL"; names of up to two characters are used whole. The returned map is keyed by
	 * abbreviation, and schule must be set before the call.
	 */
	private HashMap<String, Abteilung>getAbteilungen() {
        List<Abteilung>abt = Abteilung.findAbteilungenBySchule(login.getSchule().getId(),em);
	    if(abt.size() == 0) {
	        Abteilung a = new Abteilung();
	        a.setName(schule.getName());
	        if(schule.getName().length()>2) a.setKurzBezeichnung(schule.getName().substring(0,3));
	        else a.setKurzBezeichnung(schule.getName());
	        schule.getAbteilungs().add(a);
	        a.setSchule(schule);
	        try {
                utx.begin();
                // Assumes the merge also saves the new department through the school's collection;
                // the merged copy then replaces the school in the login.
                schule = em.merge(schule);
                utx.commit();
                login.setSchule(schule);
                confAppl.initSchulen();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (Exception e1) { }
	            Msg.err("Abteilung konnte nicht erstellt werden",e.getMessage());
            }
        }
        HashMap<String,Abteilung>abteilungen = new HashMap<>();
        for(Abteilung a : abt) abteilungen.put(a.getKurzBezeichnung(), a);
        return abteilungen;
    }

    // Klassen einlesen
    private HashMap<String,Klasse> getKlassen() {
        getAbteilungen();
	    List<Klasse> kl = em.createQuery("select k from Klasse k where k.schuljahr = :sj and k.abteilung.schule =:schule",Klasse.class)
            .setParameter("schule", schule)
            .setParameter("sj",sj)
            .getResultList();
	    HashMap<String,Klasse>klassen = new HashMap<String,Klasse>();
	    for(Klasse k : kl) {
	        klassen.put(k.getName(),k);
	        if(k.getAlias()!=null && !k.getAlias().isEmpty()) klassen.put(k.getAlias(),k);
        }
	    return klassen;
    }

	/**
	 * Without erzeugeKlasse an unknown name returns null. Otherwise a new class is created in sj
	 * under the first department of schule and added to the map, so later lines reuse it.
	 */
	private Klasse initKlasse(String klasse,HashMap<String,Klasse> klassen,boolean erzeugeKlasse) {
	    Klasse k = klassen.get(klasse);
        if(!erzeugeKlasse && k==null) return k;
        Abteilung a = null;
        if(k != null) a=k.getAbteilung();
        if(a==null) a = schule.getAbteilungs().get(0);

		if(k == null) {
			k = new Klasse();
			k.setName(klasse);
            k.setAbteilung(a);
            a.getKlasses().add(k);
            k.setSchuljahr(sj);
			k.setSchuelerKlasses(new ArrayList<SchuelerKlasse>());
			klassen.put(klasse,k);
		}
		return k;
	}


	/**
	 * Builds or updates one student from a CSV row and enrols them in the row's class. It returns
	 * null only when the class is unknown and may not be created, and the caller counts that as an
	 * error line.
	 */
	private User initUser(HashMap<String,String> f,
                          HashMap<String,Klasse> klassen,boolean erzeugeKlasse,
                          HashMap<String, User> usersByName,HashMap<String, User> usersByVorNachGeb,HashMap<String, User> usersBySokrates) {
    	User u = null;
		// Removes semester marks from the class name: "4AHIT_WS" becomes "4AHIT", and "4ahitss"
		// becomes "4ahit"; the ws/ss removal applies only at the end and only in lowercase.
		String klasse = f.get("Klasse").trim()
                .replaceAll("_WS","")
                .replaceAll("_SS","")
                .replaceAll("ws$","")
                .replaceAll("ss$","");
		Klasse k = initKlasse(klasse,klassen,erzeugeKlasse);
		if(k==null) return null;
   		String	vorname = f.get("Vorname");
		String	nachname = f.get("Familienname");
        String sokratesID = "";
        try { sokratesID = f.get("Schülerkennzahl"); } catch (Exception e) { }
		String mail = "";
        try {
            mail = f.get("Mailadresse 1 (Grunddaten)");
        } catch (Exception e) {
        }

		String name = vorname+"."+nachname;
		name = name.toLowerCase().trim();
        name = Tools.removeUmlaute(name);
		String ersterVorname = vorname.split(" ")[0];
		String ersterNachname = nachname.split(" ")[0];

        String sollName = "";
        // In SokratesID mode the last six characters are used, so "1234567890" gives "567890".
        // With an empty id the case falls through to the name rule, which takes the first word of
        // each name, so "Anna Maria" and "Berger Huber" give "anna.berger" before umlauts are
        // removed.
        switch(schuelerLoginName) {
            case SokratesID:
                if(sokratesID.length()>0) {
                    sollName= sokratesID.substring(Math.max(0, sokratesID.length()-6));
                    break;
                }
            case Vorname_Nachname:
            default:
                sollName = ersterVorname+"."+ersterNachname;
                sollName = sollName.toLowerCase().trim();
                sollName = Tools.removeUmlaute(sollName);
                break;
        }
        // SOKRATES-ID erzeugen wenn keiner angegeben ist
        if(sokratesID.isEmpty()) {
            // Without a SokratesID an id is derived: non-word characters are stripped from school
            // name plus login name, the rest is parsed as a base-36 number, and its decimal form
            // is used. The same school and login name therefore always give the same id.
            String fullName = schule.getName() + sollName;
            fullName = fullName.replaceAll("[^\\w]", "");
            fullName = fullName.replaceAll("\\s+", "");
            BigInteger number = new BigInteger(fullName, 36);
            sokratesID = number.toString();
        }

        // Benutzer suchen
        u = usersBySokrates.get(sokratesID);
        // Only new users get a free login name: a counter goes into the first name, so
        // "anna.berger" becomes "anna1.berger" and then "anna2.berger", or it is appended to the
        // six-digit id. A user found by SokratesID keeps their name.
        if(u==null) {
            // Neuer Benutzer
            u = new User();
            int i = 1;
            while(usersByName.containsKey(sollName)) {
                switch (schuelerLoginName) {
                    case SokratesID:
                        sollName = sokratesID.substring(Math.max(0, sokratesID.length() - 6)) + i;
                        break;
                    case Vorname_Nachname:
                    default:
                        sollName = ersterVorname + i + "." + ersterNachname;
                        sollName = sollName.toLowerCase().trim();
                        sollName = Tools.removeUmlaute(sollName);
                        break;
                }
                i++;
            }
            u.setName(sollName);
        }
        // Registers the name so later rows of the same file see it as taken.
        if(!usersByName.containsKey(sollName)) usersByName.put(sollName,u);
        u.setVorname(vorname);
        u.setNachname(nachname);
        u.setSokratesID(sokratesID);
		// As with teachers, only users without a password get a temporary password from their
		// lowercase surname.
		if(Cmd.isEmpty(u.getPassword())) {
			String pwd = Login.passwordEncoder().encode(nachname.toLowerCase());
            u.setPasswort("");
			u.setTempPasswort(pwd);
		}
		// These flags are overwritten for every imported user, so a matched account becomes a
		// student only.
		u.setIsAdmin(false); 	u.setIsStudent(true); 	u.setIsTeacher(false); u.setSchule(schule); u.setEmail(mail);
		SchuelerKlasse schuelerklasse = null;
		List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find",SchuelerKlasse.class).setParameter("klasse", k).setParameter("schueler", u).getResultList();

        Integer katNr=0;
        try {
            katNr = DataParser.parseInt(f.get("Katalognummer"));
        } catch (Exception e) { }
        // A missing, unparsable or zero catalogue number becomes the class size plus one, so a
        // class with 12 students gives 13.
        if(katNr==0) katNr = k.getSchuelerKlasses().size() + 1;

		// A new enrolment is added to both the user and the class. An existing one only gets its
		// catalogue number updated.
		if(sk.size() == 0) {
			schuelerklasse = new SchuelerKlasse();
			LicenseKey lic = login.licence;
			schuelerklasse.setKlasse(k);		schuelerklasse.setUser(u);
            schuelerklasse.setKatNr(katNr);
            u.getSchuelerKlasses().add(schuelerklasse);
			k.getSchuelerKlasses().add(schuelerklasse);


		} else {
			schuelerklasse = sk.get(0);
            schuelerklasse.setKatNr(katNr);
		}
    	return u;
    }



	
	/**
	 * Imports students from a CSV whose header must contain colNames, decoded with the encoding
	 * field. Each line goes through initUser with indexes of the school's users by name, by first
	 * name plus surname plus birth date, and by SokratesID. Lines that initUser rejects go to the
	 * error list, and the preview dialog opens at the end.
	 */
	public 	void	importSchueler(InputStream inputStream, final String [] colNames,boolean erzeugeKlassen,ProcessInfo info) {
		info.done = 0;
		ArrayList<String>impErrors = new ArrayList<String>();
		ArrayList<User>impSchueler = new ArrayList<User>();
		schule = Schule.find(login.getSchule().getId(), em);

		try {
			BufferedReader datei = Import.getReader(inputStream, encoding);
			HashMap<String,Integer> cols=null;
			String s = datei.readLine();
            if(s==null) {
                Msg.err("Erste Zeile konnte nicht gelesen werden","");
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            s = FileMethods.removeUnknownStartingChars(s);
            s = s.replaceAll("\"", "");

			try {
                cols = Import.checkColumns(s,colNames);
            } catch (ImportDatabaseException e) {
                // The reader is closed before the early return because the rest of the file is not
                // read.
                datei.close();
                Msg.err("Fehlende Spalte im CSV-File: "+e.getInfo(),"Inhalt 1. Zeile:"+s);
                PrimeFaces.current().ajax().update("msg");
                return;
            }
            HashMap<String,Klasse>klassen = new HashMap<String,Klasse>();

            // Suche Abteilung
            getAbteilungen();

            // With erzeugeKlassen only the classes of the first department in sj are preloaded,
            // and unknown classes are created there. Without it the school's classes are looked up
            // by name or alias, and unknown ones are rejected.
            if(erzeugeKlassen) {
                // Nehme nur die erste Abteilung
                for(Klasse k : schule.getAbteilungs().get(0).getKlasses()) {
                   if(k.getSchuljahr().equals(sj)) klassen.put(k.getName(),k);
                }
            }
            else klassen=getKlassen();
            List<User> userList = em.createNamedQuery("User.findSchule",User.class).setParameter("schule",schule).getResultList();
            HashMap<String, User>    usersByName = new HashMap<>();         // Name, User
            HashMap<String, User>    usersByVorNachGeb = new HashMap<>();   // Vorname+Nachname+Geb
            HashMap<String, User>    usersBySokrates = new HashMap<>();     // SokratesID
            for(User u : userList) {
                usersByName.put(u.getName(),u); // Name
                usersByVorNachGeb.put(u.getVorname()+u.getNachname()+u.getBirthdate(),u); // Vorname+Nachname+Geb
                if(u.getSokratesID()!=null && u.getSokratesID().length()>0)
                    usersBySokrates.put(u.getSokratesID(),u); // SokratesID
            }

			while ((s = datei.readLine()) != null) {

                s = s.replaceAll("\"", "");

				// Progress is counted in bytes of the lines after the quotes are removed.
				info.done += s.getBytes().length;
				HashMap<String, String> f= Import.getFields("",s, cols);
				User u = initUser(f,klassen,erzeugeKlassen, usersByName, usersByVorNachGeb, usersBySokrates );
				if(u != null) impSchueler.add(u); else impErrors.add(s);
			}
		} catch (Exception e) {
		    Msg.err(e.toString(),"Fehler beim Import");
		    return;
        }

		impObjects = impSchueler;
		errObjects = impErrors;

		cols=new LinkedHashMap<String,Integer>();
		cols.put("Name",0);
		cols.put("Vorname",1);
		cols.put("Nachname",2);
		// Email sits at the fourth position in this map; getColName goes by position, so the
		// stored 5 does not affect the preview.
		cols.put("Email",5);

        PrimeFaces.current().executeScript("openDialog('impObjects')");
	}

	/**
	 * Sends the preview to the save method chosen by the simple class name of its first element.
	 * An empty preview returns before anything else, without init. The school id falls back to 0
	 * when the login has no school.
	 */
	public void saveToDatabase() {
	    int idSchule = 0;
	    try {
            idSchule = login.getSchule().getId();
        } catch (Exception e) {}

	    importErr = new ArrayList<>();
	    importOK = new ArrayList<>();
	    em.getEntityManagerFactory().getCache().evictAll();
        if(impObjects.isEmpty()) return;
        String className = impObjects.get(0).getClass().getSimpleName();
        if(className.equals("GegenstandImportDto")) {
            configImportService.saveGegenstaende((List<GegenstandImportDto>)impObjects);

        } else if(className.equals("AbteilungDto")) {
            configImportService.saveAbteilungen((List<AbteilungDto>)impObjects, idSchule);

        } else if(className.equals("KlasseImportDto")) {
            configImportService.saveKlassen((List<KlasseImportDto>)impObjects,idSchule,sj.getId(),useSchulTyp);

        } else if(className.equals("LehrerImportDto")) {
            configImportService.saveLehrer((List<LehrerImportDto>)impObjects, idSchule,sj.getId());

        } else if(className.equals("LehrerImportSimpleDto")) {
            configImportService.saveLehrerSimple((List<LehrerImportSimpleDto>)impObjects, idSchule,sj.getId());

        } else if(className.equals("UnterrichtImportDto")) {
            configImportService.saveUnterrichte((List)impObjects, idSchule,sj.getId());

        } else if(className.equals("StudentImportDto")) {
            configImportService.saveSchueler((List)impObjects, idSchule,sj.getId());

        } else if(className.equals("StudentImportSimpletDto")) {
            configImportService.saveSchuelerSimple((List)impObjects, idSchule,sj.getId(),selAbteilung.getKurzBezeichnung());

        }

        // Aktualisiere Schule vom Login
        Schule schule = Schule.find(login.getSchule().getId(),em);
        login.setSchule(schule);

        init();
		// Reset after init so the next initStatus call picks the next missing step.
		active = null;
    }

    /**
     * Saves the in-memory objects of the stream-based imports in one transaction: new subjects are
     * persisted first so merged lessons can refer to them, then the school and each preview object
     * are merged. Any failure rolls back the whole save.
     */
    public void saveToDatabaseSimple() {
        try {
            utx.begin();
            for(String key : neueGegenstaende.keySet()){
                em.persist(neueGegenstaende.get(key));
            }
            schule = em.merge(schule);

            for(Object a : impObjects) {
                em.merge(a);
            }
            utx.commit();
            login.setSchule(schule);
            confAppl.initSchulen();
            Msg.info("Alle Benutzer wurden importiert","");

            // Jetzt kann man auch alle Gegenstände für Klassen zuordnen
            confAppl.set("alleGegenstaende",true,false,false,
                    "Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ",false,schule,false);
            confAppl.init();
            init();
            active = null;

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            Msg.err("Abteilung konnte nicht erstellt werden",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the Info row named init to "OK", creating the row if it is missing, in its own
     * transaction.
     */
    private void setConfigOK() {
        try {
            utx.begin();
            List<Info> info = em.createNamedQuery("Info.find", Info.class).setParameter("name", "init").getResultList();
            if(info.size()==0) {
                Info i  = new Info("init","OK");
                em.persist(i);
            } else {
                Info i = info.get(0);
                i.setWert("OK");
                em.merge(i);
            }
            utx.commit();
        } catch (Exception e) {
            try{
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) { }

            e.printStackTrace();
        }

    }

    /**
     * The simple teacher import and the simple student save both use the abbreviation of the
     * selected department, so this step stays closed until one is chosen.
     */
    public void enableLehrerImport() {
	    if(selAbteilung==null) {
	        Msg.err("Sie haben keine Abteilung für den Import gewählt!","Bitte wählen Sie eine Abteilung aus.");
	        return;
        }
        reEnable("Lehrer");
    }

    public void enableSchuelerImport() {
        if(selAbteilung==null) {
            Msg.err("Sie haben keine Abteilung für den Import gewählt!","Bitte wählen Sie eine Abteilung aus.");
            return;
        }
        reEnable("Schueler");
    }

	/**
	 * Reopens a step by name and clears its flag. "Schueler" maps to Schuelerdaten, and any other
	 * name, Admin included, leaves the state unchanged.
	 */
	public void reEnable(String what) {
		switch(what) {
			case "Abteilungen":
				active = Aktiv.Abteilungen;
			    abteilungen = false; break;
			case "Gegenstand":
				active = Aktiv.Gegenstand;
			    gegenstand = false; break;
            case "Klassen":	
				active = Aktiv.Klassen;
            	klassen   = false; break;
			case "Lehrer":	
				active = Aktiv.Lehrer;
            	lehrer   = false; break;
            case "Unterricht":
				active = Aktiv.Unterricht;
                unterricht   = false; break;
            case "Schueler":
                schueler   = false; active = Aktiv.Schuelerdaten; break;
                case "Dorreza":
                    dorreza = false; active = Aktiv.Dorreza; break;
			default:
				break;
		}	
	}

	/**
	 * A numeric fieldName is first turned into the column title at that position, so "2" becomes
	 * the third key of cols. A null value gives "", and a failed lookup gives obj.toString().
	 */
	@SuppressWarnings("rawtypes")
	public String fieldInDatabaseObject(Object obj,String fieldName)  {
        try {
            int i = Integer.parseInt(fieldName);
            fieldName = getColName(i);
        } catch(Exception e) { }
	    try {
	        Object o = Import.getFieldInDatabaseObject(obj, fieldName);
	        return o!=null ? o.toString() : "";
        } catch (ImportDatabaseException e) {
	        return obj.toString();
        }
	}


	
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(boolean abteilungen) {
		this.abteilungen = abteilungen;
	}

	public boolean isGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(boolean gegenstand) {
		this.gegenstand = gegenstand;
	}

	public boolean isKlassen() {
		return klassen;
	}

	public void setKlassen(boolean klassen) {
		this.klassen = klassen;
	}

	public boolean isLehrer() {
		return lehrer;
	}

	public void setLehrer(boolean lehrer) {
		this.lehrer = lehrer;
	}

	public boolean isSchueler() {
		return schueler;
	}

	public void setSchueler(boolean schueler) {
		this.schueler = schueler;
	}

	public boolean isUnterricht() {
		return unterricht;
	}

	public void setUnterricht(boolean unterricht) {
		this.unterricht = unterricht;
	}


    /**
     * Read by the preview table for its column titles.
     */
    public LinkedHashMap<String, Integer> getCols() {
        return cols;
    }

    public void setCols(LinkedHashMap<String, Integer> cols) {
        this.cols = cols;
    }

    /**
     * Rows of the preview that saveToDatabase writes.
     */
    public List<?> getImpObjects() {
        return impObjects;
    }

    public void setImpObjects(List<?> impObjects) {
        this.impObjects = impObjects;
    }

    public List<?> getErrObjects() {
        return errObjects;
    }

    public void setErrObjects(List<?> errObjects) {
        this.errObjects = errObjects;
    }

    public boolean isDorreza() {
        return dorreza;
    }

    public void setDorreza(boolean dorreza) {
        this.dorreza = dorreza;
    }

    public List<Abteilung> getAbteilungsList() {
        return abteilungsList;
    }

    public void setAbteilungsList(List<Abteilung> abteilungsList) {
        this.abteilungsList = abteilungsList;
    }

    public Abteilung getSelAbteilung() {
        return selAbteilung;
    }

    public void setSelAbteilung(Abteilung selAbteilung) {
        this.selAbteilung = selAbteilung;
    }

    public List<SchulTyp> getSchultypList() {
        return schultypList;
    }

    public void setSchultypList(List<SchulTyp> schultypList) {
        this.schultypList = schultypList;
    }

    public List<Schuljahr> getSchuljahre() {
        return schuljahre;
    }

    public void setSchuljahre(List<Schuljahr> schuljahre) {
        this.schuljahre = schuljahre;
    }

    public Schuljahr getSj() { return sj; }

    public void setSj(Schuljahr sj) { this.sj = sj; }

    public Encoding getEncoding() { return encoding; }

    public void setEncoding(Encoding encoding) { this.encoding = encoding; }

    public boolean isUseSchulTyp() { return useSchulTyp; }

    public void setUseSchulTyp(boolean useSchulTyp) { this.useSchulTyp = useSchulTyp; }

    public SchuelerName getSchuelerLoginName() {
        return schuelerLoginName;
    }

    public void setSchuelerLoginName(SchuelerName schuelerLoginName) {
        this.schuelerLoginName = schuelerLoginName;
    }

    public String getCsvTrennZeichen() {
        return csvTrennZeichen;
    }

    public void setCsvTrennZeichen(String csvTrennZeichen) {
        this.csvTrennZeichen = csvTrennZeichen;
    }

    /**
     * The last message from importSchuelerList; its initial value is ";".
     */
    public String getErrMsg() {
        return errMsg;
    }

    public boolean isAddLehrerL() {
        return addLehrerL;
    }

    public void setAddLehrerL(boolean addLehrerL) {
        this.addLehrerL = addLehrerL;
    }

    public SchuelerName getSchuelerFoto() {
        return schuelerFoto;
    }

    public void setSchuelerFoto(SchuelerName schuelerFoto) {
        this.schuelerFoto = schuelerFoto;
    }

    public String getZipEncoding() {
        return zipEncoding;
    }

    public void setZipEncoding(String zipEncoding) {
        this.zipEncoding = zipEncoding;
    }


}
