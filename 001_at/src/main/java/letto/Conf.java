/*
 * Holds the program's configuration as a static key-to-text map and gives access to the text and
 * help resource bundles, to classpath resources and to local files. Init builds the map lazily in
 * three steps: built-in defaults from InitTemplate, then values from config/config.xml, then the
 * change and removal lists from the packaged config.xml, after which writeConf saves the result.
 * Outside server mode, Init also creates folders, template files and a start script, and runs
 * setup on first start. Set and setGlobal first hand values to a CDI bean named configuser and
 * fall back to the map only when that fails. Get, by contrast, reads from the application
 * properties, not from the map. The web update part reads the newest build number from a remote
 * page, downloads the jar and regenerates the start script that swaps it in.
 */
package letto;

import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.Cmd;
import at.letto.tools.Install;
import at.letto.tools.MessageFrame;
import at.letto.tools.RegExp;
import at.letto.tools.ServerStatus;

import daten.database.Schule;

import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.MatchResult;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.swing.ImageIcon;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import letto.config.application.ConfigApplication;

import melnoRa.dialoge.ConfigBean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
  ConfigurationsKlasse für Config-Files
  Zugriff auf Ressourcen
  Zugriff auf lokale Dateien
*/
@Named("conf")
@ApplicationScoped
public class Conf {
    /**
     * Injected per instance and used only by the instance method Get(Key, schule); none of the
     * static methods can reach it.
     */
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    // Konstanten
    private static final String LettoURL = "https://updates.example/currentVersion/";  // URL zum Update

    // Allgemeines
    private static LinkedHashMap<String, String> Config = null;			        // alle Konfigurationsdateien mit Zugriffsstruktur
    /**
     * Snapshot taken by SaveBackup; it is null whenever no backup is pending, for example after
     * RestoreBackup has handed it back.
     */
    private static LinkedHashMap<String, String> ConfigBackup = null;			// Backup aller Konfigurationsdateien mit Zugriffsstruktur
    /**
     * Maps an extension pattern such as "*.jpg" to an application command; it is filled by
     * readFileExtentions and stays null until that has run.
     */
    private static HashMap<String, String> FileExtentions = null;               // liste des Dateitypes und Anwendungsnamen
    /**
     * German/Austria locale shared by both resource bundles; the comment on getLocale ties it to
     * decimal-comma formatting.
     */
    private static Locale loc = new Locale.Builder().setLanguage("de").setRegion("AT").build();
    /**
     * Once setServer has turned this on, nothing in this class turns it off. In server mode Init
     * skips the config rewrite, folder and file creation and setup, and the start script and web
     * update methods do nothing.
     */
    private static boolean isServer = false;                        // Zusatzfunktionen für Serverzugriff
    /**
     * Set by createBatchFile to the absolute path of a newly written script; setup only shows its
     * hint when this holds more than one character.
     */
    private static String startscript = "";                         // Name der Startdatei nach dem Setup

    //--------------------------------------------------------------------------------------------------------------------------------
    //--- Getter und Setter --------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------
    // Schulen für die Lizenzen zur Verfügung stehen.
    public static List<Schule> getSchulen() { return schulen; }
    /**
     * Stores the given list reference itself, so later changes the caller makes to that list are
     * visible through getSchulen.
     */
    public static void setSchulen(List<Schule> schulen) { Conf.schulen = schulen; }
    /**
     * Shared by all callers through the static getter and setter; it starts as an empty list
     * rather than null.
     */
    private static List<Schule> schulen = new ArrayList<>();

    /**
     * Base folder for all the default paths in InitTemplate; "." resolves against the process
     * working directory, so "./xml" becomes DefaultPfad.
     */
    private static String lettoPath = "."; // Ordner, in dem letto läuft
    /**
     * Relative to the working directory; Init creates this folder if it is missing, treats its
     * absence as a first start, and reads config.xml from it.
     */
    private static String configPath = "./config"; // Ordner der Konfigurationsdateien

    //--------------------------------------------------------------------------------------------------------------------------------
    //---- TextRessourcen ------------------------------------------------------------------------------------------------------------
    //------------- zusammengefasst
    //--------------------------------------------------------------------------------------------------------------------------------

    // Variablen für ResourceBundles
    private static ResourceBundle textbundle = null;        // hier werden die Resourcen abgelegt
    /**
     * Loaded lazily by Help on first use and then kept for the life of the class; it is separate
     * from textbundle.
     */
    private static ResourceBundle helpbundle = null;        // hier werden die Hilfestrings abgelegt

    // Getter für ConfigPath
    public static String getConfigPath() { return configPath; }
    //--------------------------------------------------------------------------------------------------------------------------------
    //-- Konfigurationsverwaltung
    //--------------------------------------------------------------------------------------------------------------------------------

    // Zugriff auf locale (besonders DEC -> DEZIMALKOMMA)
    public static Locale getLocale() {
        // Returns the shared instance, so the text bundles and any number formatting use the same
        // de-AT setting.
        return loc;
    }

    // Liest die Datei-Extentions
    public static LinkedHashMap<String, String> readFileExtentions(String fileExtentions) {
        // A LinkedHashMap keeps the extensions in the order they appear in the text, and
        // getFileExtentions later iterates in that order.
        LinkedHashMap<String,String> extentions = new LinkedHashMap<String, String>();
        // Each line has the form "ext1;ext2-->app". For "*.jpg;*.gif-->gimp" the map gets "*.jpg"
        // and "*.gif", both mapped to "gimp". Lines without "-->", such as the leading empty line
        // of the default, are skipped because the split yields only one part.
        for(String Line: fileExtentions.split("\n")) {
            String x[] = Line.split("-->");
            if (x.length>1) {
                String ext[] = x[0].split(";");
                // A later line naming the same extension overwrites the earlier application, so
                // the last mapping wins.
                for(String detail : ext) extentions.put(detail, x[1]);
            }
        }
        // Side effect: the parsed map replaces the static lookup that getApplication and
        // getFileExtentions use.
        FileExtentions=extentions;
        return extentions;
    }

    // liefert alle programme mit Dateiendungen
    public static HashMap<String, String> getFileExtentions() {
        // Inverts the extension map into application → ";"-joined extensions. With "*.jpg"→gimp
        // and "*.gif"→gimp, the result is gimp → "*.jpg;*.gif". It needs readFileExtentions to
        // have run first, because the static map is null before that.
        HashMap<String, String> applications = new HashMap<String, String>();
        for(String ext : FileExtentions.keySet()) {
            String app = FileExtentions.get(ext);
            if (applications.containsKey(app)) {
                String old_ext = applications.get(app);
                applications.put(app, old_ext+";"+ext);
            } else applications.put(app, ext);
        }
        return applications;
    }

    // Speichere Datei Extentions in Config
    public static void writeFileExtentions( HashMap<String, String> FileExtentions) {
        // The parameter shadows the static field, so this groups only the passed map and leaves
        // the static lookup unchanged. Keys are treated as extension text and values as
        // application names.
        HashMap<String, String> applications = new HashMap<String, String>();
        for(String ext : FileExtentions.keySet()) {
            String app = FileExtentions.get(ext);
            if (applications.containsKey(app)) {
                String old_ext = applications.get(app);
                applications.put(app, old_ext+";"+ext);
            } else applications.put(app, ext);
        }
        // Rebuilds the same "exts-->app" line format that readFileExtentions parses, one line per
        // application, in HashMap iteration order.
        StringBuilder b = new StringBuilder();
        for(String app : applications.keySet()) {
            b.append(applications.get(app)+"-->"+app+"\n");
        }
        // Stored through Set, so the text goes to the configuser bean when one is available and
        // into the local map only otherwise.
        Set("FileExtentions", b.toString());
    }

    // liefert Informationen über den Server
    public static String getServerInfo() {
        // The school name comes from Get, which returns "" rather than null when the property is
        // unset.
        return "IP:"+ServerStatus.getIP()+
                " host:"+ServerStatus.getHostname()+
                " bs:"+ServerStatus.getBetriebssystem()+
                " schule:"+Get("schulname");
    }
    // liefert die Anwendung zur Dateiendung
    public static String getApplication(String fileName) {
        // The filename is lower-cased and its last ".word" suffix taken: "Bild.JPG" becomes
        // "*.jpg" for the lookup. With no match, ext stays empty, and the map returns null unless
        // it has a mapping for that key.
        String ext = "";
        for(MatchResult r: RegExp.findMatches("(\\.\\w+)$",fileName.toLowerCase())) {
            ext = "*"+r.group(1);
        }
        return FileExtentions.get(ext);
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //-- Auslesen von Ressourcen
    //--------------------------------------------------------------------------------------------------------------------------------


    // Zugriff auf Texte
    public static String Res(String Key) {
        // Loads the StringRes bundle on first use; if the top-level name fails, it retries under
        // the resources/ prefix, and an exception from that second attempt propagates to the
        // caller.
        String ret = "";
        if (textbundle == null) {
            try {
                textbundle = ResourceBundle.getBundle("StringRes", loc);
            } catch (Exception e) {
                textbundle = ResourceBundle.getBundle("resources/StringRes", loc);
            }
        }
        if (textbundle != null)
            try {
                // A missing key returns the key itself, so the interface shows the key name
                // instead of failing.
                ret = textbundle.getString(Key);
            } catch (MissingResourceException e) { ret = Key; }
        return ret;
    }

    //--- Lizenzstrings

    public enum RES_MODE {SCHULE, UNI};
    // Zugriff auf Lizenztexte
    public static String ResLic(String Key, RES_MODE resMode) {
        // Shares the lazily loaded textbundle with Res, so whichever method runs first loads it
        // for both.
        String ret = "";
        if (textbundle == null) {
            try {
                textbundle = ResourceBundle.getBundle("StringRes", loc);
            } catch (Exception e) {
                textbundle = ResourceBundle.getBundle("resources/StringRes", loc);
            }
        }
        if (textbundle != null)
            try {
                // The enum's name is appended to the key: "Text" with SCHULE looks up
                // "TextSCHULE". If that combined key is missing, the plain key is returned, not
                // its mode-specific form.
                ret = textbundle.getString(Key+resMode);
            } catch (MissingResourceException e) { ret = Key; }
        return ret;
    }

    // Zugriff auf Hilfetexte
    public static String Help(String Key) {
        // Same lazy two-step bundle loading as Res, but for HelpRes and into its own field.
        String ret = "";
        if (helpbundle == null) {
            try {
                helpbundle = ResourceBundle.getBundle("HelpRes", loc);
            } catch (Exception e) {
                helpbundle = ResourceBundle.getBundle("resources/HelpRes", loc);
            }
        }
        if (helpbundle != null)
            try {
                // A missing help key also falls back to returning the key itself.
                ret = helpbundle.getString(Key);
            } catch (MissingResourceException e) { ret = "Letto"; ret=Key; }
        return ret;
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    //--- Zugriff auf Konfigurationsvariablen -------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------

    // holt Konfigurationsvariable
    public static String Get(String Key) {
        // Reads from the application property store, not from the Config map, so values put into
        // the map by the fallback path of set are not returned here. Null becomes "".
        String txt = ConfigApplication.leTToProperties.propertyString(Key);
        return txt==null?"":txt;
    }

    // holt Konfigurationsvariable für Schule
    public String Get(String Key, Schule schule) {
        // The default "" is returned when the query finds no row or more than one, because
        // getSingleResult throws in those cases and the exception is swallowed.
        String erg = "";
        try {
            // Uses "like", so percent or underscore characters in the key act as JPQL wildcards
            // and can match several rows.
            erg = em.createQuery("select cf.text from GlobalConfig cf where cf.name like :key and cf.schule =:schule", String.class)
                .setParameter("key", Key)
                .setParameter("schule", schule)
                .getSingleResult();
        } catch (Exception e) { }
        return erg;
    }

    // setzt Konfigurationsvariable
    public static void Set(String Key, String SetTo) {
        set(Key, SetTo, null);
    }

    // setzt Konfigurationsvariable
    public static void set(String key, Object value, String help) {
        // Looks up the CDI bean named configuser and lets it store the value. Any failure, such as
        // having no CDI container or no bean under that name (next() on an empty iterator throws),
        // falls through to the local map.
        try {
            BeanManager bm = CDI.current().getBeanManager();
            Bean<?> bean = bm.getBeans("configuser").iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            ConfigBean conf = (ConfigBean) bm.getReference(bean, ConfigBean.class, ctx);
            if (conf!=null) {
                // The return means a successful bean call never touches the Config map, so
                // writeConf will not see this value.
                conf.set(key, value, null, help);
                return;
            }
        } catch (Exception e) {
        }
        // Fallback path: the map is initialised on first use, and null values are dropped instead
        // of being stored.
        if (Config == null) Init();
        if (value == null) return;
        Config.put(key, value.toString());
    }


    /**
     * The order is fixed: first the database (per school, then global with a null school), then
     * the remote setup service, and last the property store. An exception from the remote call
     * leaves the property unchanged.
     */
    public static void setLizenz(String lizenz, Schule schule) {
        // Stored once for the given school and once with a null school, so a global licence entry
        // exists as well.
        setGlobal("lizenz",lizenz, schule, "Lizenz-Code"); // als globale Variable speichern
        setGlobal("lizenz",lizenz, null, "Lizenz-Code"); // als globale Lizenz speichern
        // These two reads discard their results; the remote call below takes school and rest key
        // from the MicroServiceConfiguration object instead.
        ConfigApplication.leTToProperties.propertyString("school");
        ConfigApplication.leTToProperties.propertyString("restKey");
        MicroServiceConfiguration mc = ConfigApplication.staticMicroServiceConfiguration;
        mc.getSetupService().setSchoolLicense(mc.getSchule(), mc.getRestkey(), lizenz);
        ConfigApplication.leTToProperties.setPropertyString("lizenz", lizenz); // auch in den Properties setzen
    }

    // setzt Konfigurationsvariable in Datenbank
    public static void setGlobal(String key, Object value, Schule schule, String help) {
        // Same delegation as set, except that the school is passed to the bean; on the fallback
        // path the school is ignored and the value lands under the plain key in the shared map.
        try {
            BeanManager bm = CDI.current().getBeanManager();
            Bean<?> bean = bm.getBeans("configuser").iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            ConfigBean conf = (ConfigBean) bm.getReference(bean, ConfigBean.class, ctx);
            if (conf!=null) {
                conf.set(key, value, null, help, schule);
                return;
            }
        } catch (Exception e) {
        }
        if (Config == null) Init();
        if (value == null) return;
        Config.put(key, value.toString());
    }

    // Sichert die Konfiguration
    public static void SaveBackup() {
        // Copies the current entries into a new map, so later changes to Config do not affect the
        // backup. Config must already be initialised.
        ConfigBackup = new LinkedHashMap<String, String>(Config);
    }
    // Stellt die gesicherte Konfiguration wieder her
    public static void RestoreBackup() {
        // Only one level of backup exists; after a restore the field is cleared, so a second call
        // does nothing.
        if (ConfigBackup == null) return;
        // The backup map object itself becomes the live configuration; no copy is made.
        Config = ConfigBackup;
        ConfigBackup = null;
    }

    public static String getOS() {
        // May be null if the JVM does not set os.name, which isLinux and isWindows would then fail
        // on.
        return System.getProperties().getProperty("os.name");
    }

    public static boolean isLinux() {
        // Lower-casing before matching lets "Linux" match "linux.*"; "Windows 10" matches
        // isWindows in the same way.
        if (getOS().toLowerCase().matches("linux.*")) return true;
        return false;
    }
    public static boolean isWindows() {
        if (getOS().toLowerCase().matches("windows.*")) return true;
        return false;
    }
    public static boolean isServer() { return isServer; }
    public static void setServer() { isServer=true; }
    //--------------------------------------------------------------------------------------------------------------------------------
    //--- Konfiguration in Datei schreiben
    //--------------------------------------------------------------------------------------------------------------------------------

    // Schreiben der Konfigurationsdatei Config.xml
    public static void writeConf() {
        // Initialises the map first if needed; Init itself calls this only after the map has been
        // created, so the two do not recurse.
        if (Config==null) Init();
        String key;
        String content;
        String text;
        String dateiname="";

        // Always written to config.xml under configPath, the same file Init reads back on the next
        // start.
        dateiname = configPath+"/config.xml";

        Vector<String> xml = new Vector<String>();
        xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opt>\n");
        for (Iterator<String> i=Config.keySet().iterator(); i.hasNext(); ) {
            key = i.next();
            content=Config.get(key);
            // Keys become element names and values are inserted as they stand, so a key must be a
            // valid XML element name for Init to parse the file again.
            text="<"+key+">"; text+=content; text+="</"+key+">\n";
            xml.add(text);
        }
        // A single root element, opt, wraps all entries; Init reads the direct children of that
        // root.
        xml.add("</opt> \n");

        // Cmd.writefile receives the chunks in order; each entry already carries its own line
        // break.
        Cmd.writefile(xml, dateiname);
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //--- Konfiguration einlesen
    //--------------------------------------------------------------------------------------------------------------------------------

    // init statische Werte
    public static void InitTemplate() {
        // Config must already exist. Init calls this on a fresh map before reading the file, so
        // file values override these defaults. One unit rule per line with semicolon-separated
        // fields; "\\\\tau" in source yields the text \\tau.
        Config.put("EinheitenKorrText","default;[];0;I1-10\n"+
                "Rth;[K/W];1;\n"+
                "R_{th};[K/W];1;\n"+
                "R;[Ohm, \\Omega];1;E12:1k-100k\n"+
                "B;[T, Vs/m^2];1;\n"+
                "E;[lx, V/m];0;\n"+
                "L;[H];1;1m-100m\n"+
                "C;[F];1;E12:1n-100n\n"+
                "I;[A];1;\n"+
                "U;[V];1;\n"+
                "l;[m];1;\n"+
                "P;[W];1;\n"+
                "W;[Ws, J];1;\n"+
                "M;[Nm];1;\n"+
                "F;[N];1;\n"+
                "t;[s];1;\n"+
                "\\\\tau;[s];1;\n"+
                "n;[s^{-1}];1;\n"+
                "\\\\omega;[s^{-1}];1;\n"+
                "f;[Hz];1;\n"+
                "\\\\lambda;[m];1;\n"+
                "v;[m/s];1;\n"+
                "a;[m/s^2];1;\n"+
                "D;[As/m^2];1;\n"+
                "H;[A/m];1;\n"+
                "\\\\Phi;[Vs, lm];0;\n"+
                "T;[K, °C];1;\n"+
                "Il;[cd];1;\n"+
                "Ll;[W/srm^2];1;\n"+
                "m;[g, t];1;"
        );
        // All default folders are derived from lettoPath: with ".", ImagePfad becomes "./images".
        Config.put("Pfad", lettoPath);
        Config.put("DefaultPfad", lettoPath+"/xml");
        Config.put("ExportPfad", lettoPath+"/export");
        Config.put("TexDocs", lettoPath+"/tex");
        Config.put("ImagePfad", lettoPath+"/images");
        // TempPath is the only path taken from the property store instead of lettoPath.
        Config.put("TempPath", ConfigApplication.leTToProperties.propertyString("TempPath"));
        Config.put("PDFPfad", lettoPath+"/pdf");
        Config.put("ConfigPfad", lettoPath+"/config");
        Config.put("Templates", lettoPath+"/config/template.xml");
        Config.put("Tests", lettoPath+"/config/tests.lto");
        Config.put("moodle_sty", lettoPath+"/config/moodle.sty");
        // test_sty defaults to the same file as moodle_sty, and createFiles fills both from the
        // same template.
        Config.put("test_sty", lettoPath+"/config/moodle.sty");
        Config.put("maxima_configfile", lettoPath+"/config/moodle.mac");
        Config.put("svnpath", lettoPath+"/svn");
        Config.put("HTML_out_path", lettoPath+"/tmp/html");
        Config.put("CSV_Viewer", "ooffice -calc");
        Config.put("PDF_Viewer", "evince");
        Config.put("TEX_Compiler", "pdflatex");
        Config.put("TEX_IDE", "geany");
        Config.put("MAXIMA_BAT", "maxima");
        Config.put("NOTEPAD", "geany");
        // The leading line break produces an empty first line, which readFileExtentions skips.
        Config.put("FileExtentions", "\n"+
                "*.jpg;*.gif;*.bmp-->gimp\n"+
                "*.pdf-->inkscape\n"+
                "*.svg-->inkscape\n"
        );
        Config.put("sql_host", "203.0.113.80");
        Config.put("sql_user", "");
        Config.put("sql_password", "");
        // Semicolon-separated lists are stored as single strings; callers split them.
        Config.put("sql_themen", "_temp;Antriebstechnik;Automatisierungstechnik;Elektronik;Energiesysteme;Informatik");
        Config.put("fragetypen", "MoodleCalculated;MoodleCloze;MoodleDescription;MoodleEssay;MoodleMatching;MoodleMultichoice;MoodleNumerical;MoodleShortAnswer;MoodleTrueFalse;MoodleClozeCalc");
        Config.put("usesql", "0");
        Config.put("questChangeTestSolved", "1");
        Config.put("sql_commit_ask", "0");
        Config.put("Einheiten", "Pa, kg m-1 s-2,1;lumen, lux, 1;%,proz,0.01;");
        Config.put("Plugins", "TestPI,Schaltung,Wsr");
        Config.put("onlineSelectedCategory","");



    }

        // Init Config
    private static void Init() {
        // Set only when the config folder had to be created, which counts as the first program
        // start and later triggers setup.
        boolean startsetup=false;

        // Ordner configPath überprüfen
        File f = new File(configPath);
        if (!f.exists()) {
            f.mkdirs();
            startsetup = true;
        }

        // Init statische Werte
        Config = new LinkedHashMap<String, String>();
        // Defaults are put in first, so the config.xml read next replaces any default whose key it
        // contains.
        InitTemplate();

        // lese Datei config.xml
        Init(configPath+"/config.xml");     // von ConfigVerzeicnis
        // Parses the extension text that is now in the map (a file value or the default) into the
        // static lookup used by getApplication.
        FileExtentions = readFileExtentions(Config.get("FileExtentions"));

        try {

            // In server mode the map is only read, and nothing is written to disk.
            if (!isServer) {
                // ReInit (Config-Datei in Ordner config neu schreiben)
                f = new File(configPath + "/config.xml");
                // ? update config ?
                if (updateConfig() || !f.exists()) {
                    // Rewrites the file when the packaged change list altered the map or when no
                    // file exists yet.
                    writeConf();
                }
                // create paths
                createPfade();
                // create files
                createFiles();

                // Setup beim Aufruf des Programms
                if (startsetup) setup();
            }
        } catch (Exception ignored) {
        }
    }

    // updaet Config
    private static boolean updateConfig() {
        // Returns true only when a change entry was applied or a kill entry removed a key, which
        // tells Init to rewrite the file.
        boolean ret = false;
        int confrevision=0;
        int revision=0;
        try {
            // A missing or non-numeric stored revision counts as 0.
            confrevision=Integer.parseInt(Config.get("revision"));
        } catch (NumberFormatException ignored) {
        }
        try {
            revision=Integer.parseInt(getRevision());
        } catch (NumberFormatException ignored) {
        }
        // The packaged config.xml on the classpath holds the update instructions; it is a
        // different file from the user's config/config.xml.
        InputStream res = getResourceAsStream("config.xml");
        if (res != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // DOCTYPE declarations are refused and entity references are not expanded, so the
                // parser loads no external content.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(res);
                Element frameElement = document.getDocumentElement();

                NodeList nodes = frameElement.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    switch (n.getNodeName()) {
                        // Update per XML-File defined
                        case "aenderung":
                            NodeList anodes = n.getChildNodes();
                            for(int j=0; j<anodes.getLength(); j++) {
                                Node kn = anodes.item(j);
                                if (kn.getNodeType()==Node.ELEMENT_NODE) {
                                    String name = kn.getNodeName();
                                    String text = kn.getTextContent();
                                    // The rev attribute is read from the enclosing aenderung
                                    // element, not from the child, so all children of one block
                                    // share its revision.
                                    NamedNodeMap attr = n.getAttributes();
                                    int rev=-1;
                                    for(int k=0; k<attr.getLength(); k++) {
                                        if (attr.item(k).getNodeType()==Node.ATTRIBUTE_NODE) {
                                            if (attr.item(k).getNodeName().equals("rev")) {
                                                try {rev=Integer.parseInt(attr.item(k).getNodeValue());}catch (NumberFormatException ignored){}
                                            }
                                        }
                                    }
                                    // A block applies only when its rev is above the stored
                                    // revision: with stored 120, rev="130" applies and rev="100"
                                    // is skipped. A block without a parseable rev keeps -1, which
                                    // never exceeds the stored value.
                                    if (name!=null && text!=null && confrevision<rev) { Config.put(name, text); ret=true; }
                                }
                            }
                            break;
                        // Kill Variables
                        case "kill":
                            NodeList knodes = n.getChildNodes();
                            for(int j=0; j<knodes.getLength(); j++) {
                                Node kn = knodes.item(j);
                                if (kn.getNodeType()==Node.ELEMENT_NODE) {
                                    String name = kn.getNodeName();
                                    // Only keys that are actually present are removed and counted
                                    // as changes.
                                    if (name!=null && Config.get(name)!=null) { Config.remove(name);  ret=true; }
                                }
                            }
                            break;
                    }
                }

            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Resource config.xml not found!");
        }
        // The stored revision is always moved to the current one, so each change block is applied
        // once per upgrade. This goes through Set, so it may reach the bean instead of the map.
        Set("revision", getRevision());
        return ret;
    }

    // Lesen der Datei
    private static void Init(String filename) {
        // A missing file is silently ignored and the defaults stay in place.
        File Input = new File(filename);
        if (Input.exists()) {
            try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(Input);
            Element frameElement = document.getDocumentElement();

            // Root Elemente lesen
            NodeList nodes = frameElement.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                // Every direct child of the root is stored under its node name with its text
                // content, including the whitespace text nodes between elements.
                if (n.getNodeName()!=null && n.getTextContent()!=null) Config.put(n.getNodeName(), n.getTextContent());
            }
            // Those whitespace nodes all share the name "#text", so they collapse into one entry,
            // which is removed here.
            Config.remove("#text");

            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // erzeugt einen Pfad
    private static void createPfad(String pfad) {
        // The result of mkdirs is not checked; a folder that cannot be created is simply left
        // missing.
        File f = new File(pfad);
        if (!f.exists()) f.mkdirs();
    }

    // erzeuge Pfade
    private static void createPfade() {
        // Paths come from Get, so the property store, not the Config map, decides which folders
        // are created.
        createPfad(Get("Pfad"));
        createPfad(Get("DefaultPfad"));
        createPfad(Get("ExportPfad"));
        createPfad(Get("TexDocs"));
        createPfad(Get("ImagePfad"));
        createPfad(Get("TempPath"));
        createPfad(Get("PDFPfad"));
        createPfad(Get("ConfigPfad"));
    }

    // Zugriff auf Ressource
    public static InputStream getResourceAsStream(String Resource) {
        InputStream res;
        // The leading "/" makes the name absolute from the classpath root; both branches resolve
        // the same way and return null when the resource is absent.
        if (isServer) res = Conf.class.getResourceAsStream("/"+Resource); // Ordner von Server
        else res = Conf.class.getResourceAsStream("/"+Resource);
        return res;
    }

    // Zugriff auf Ressource
    public static URL getResource(String Resource) {
        URL res;
        // Same root-relative lookup as getResourceAsStream, but it returns a URL, which
        // getImageIcon needs.
        if (isServer) res = Conf.class.getResource("/"+Resource); // Ordner von Server
        else res = Conf.class.getResource("/"+Resource);
        return res;
    }

    // Liest eine Resource, wenn es eine Textdatei ist
    public static Vector<String> readResourceFile(String Resource) {
        // Returns an empty vector, never null, when the resource is missing or reading fails.
        Vector<String> ret = new Vector<String>();
        try {
            InputStream res = getResourceAsStream(Resource);
            if (res!=null) {
                // No charset is given, so the platform default encoding decodes the text.
                BufferedReader br = new BufferedReader(new InputStreamReader(res));
                String s;
                while((s=br.readLine())!=null) {
                    ret.add(s);
                }
                br.close();
            } else {
                System.out.println("Resource "+Resource+" not found!");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // liest/laedt eine Konfigurationsdatei
    public static Vector<String> loadConfigFile(String filename) {
        // Three sources are tried in order: property store, file in the local config folder, then
        // the packaged templates.
        Vector<String> inhalt = new Vector<String>();

        // aus den Properties lesen
        Object erg = Get(filename);
        // Get never returns null, so only a non-empty property value is used; it is split into
        // lines at "\n".
        if (erg!=null && erg.toString().length()>0) {
            for (String s: erg.toString().split("\n")) inhalt.add(s);
            return inhalt;
        }

        // aus config-Ordner lesen
        File f = new File("config/"+filename);
        if (f.exists()) {
            try {
                inhalt = new Vector<String>();
                // The file is read as UTF-8; any read error falls through to the packaged
                // resource.
                BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String s;
                while((s=bf.readLine())!=null) inhalt.add(s);
                bf.close();
                return inhalt;
            } catch (Exception e) { }
        }

        // aus Resource lesen
        inhalt = new Vector<String>();
        // Missing resources yield an empty vector, so callers always get a non-null result.
        inhalt = readResourceFile("templates/" + filename);
        return inhalt;
    }

    // Template von Resource in Datei schreiben
    private static void readTemplate(String filename, String Resource) {
        // Copies only when the target is absent, so a file already on disk, including one with
        // user changes, is never overwritten.
        File f = new File(filename);
        if (!f.exists()) {
            BufferedWriter out = null;
            try {
                // The output file is opened before the resource is checked.
                out = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(filename),"UTF-8"));
                InputStream res = getResourceAsStream(Resource);
                if (res!=null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(res));
                    String s;
                    while((s=br.readLine())!=null) out.write(s+"\n");
                    br.close();
                    out.close();
                } else {
                    System.out.println("Resource "+Resource+" not found!");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Pfad für XSLT-Ausgabe wird initallisiert
    public static void initXsltHtmlFiles() {
        // The folder comes from the HTML_out_path property; mkdir creates only the last folder
        // level, so its parent must already exist.
        File f = new File(Get("HTML_out_path"));
        if (!f.isDirectory()) {
            try {
                f.mkdir();
            } catch(SecurityException se) {
                return;
            }
        }
    }

    // Template-Datender Konfiguration schreiben
    private static void createFiles() {
        // Each target path is read from the property store and filled from the matching packaged
        // template.
        readTemplate(Get("Templates"), "templates/template.xml");
        readTemplate(Get("Tests"), "templates/tests.xml");
        readTemplate(Get("moodle_sty"), "templates/moodle.sty");
        readTemplate(Get("test_sty"),  "templates/moodle.sty");
        readTemplate(Get("maxima_configfile"),  "templates/moodle.mac");
        // Writes the start script only if none exists yet.
        createBatchFile(false);
    }

    // erzeugt ein Batch/Shellfile zum Starten des Programms
    public static void createBatchFile(boolean force) {
        // Server mode never writes a start script.
        if (!isServer) {
            String script;
            // The script is placed in and switches to the current working directory, so it must be
            // run from there or by its full path.
            String actualPath = System.getProperty("user.dir");
            if (isLinux()) {
                File f = new File(actualPath + "/makeletto");
                if (!f.exists() || force) {
                    // On each start the shell script first replaces MakeLetto.jar with
                    // MakeLettoNew.jar when a downloaded version is waiting, then launches the
                    // jar.
                    script = "#!/bin/sh\n" +
                            "cd " + actualPath + "\n" +
                            "if [ -e MakeLettoNew.jar ]\n"+
                            "then\n"+
                            "cp MakeLettoNew.jar MakeLetto.jar\n"+
                            "rm MakeLettoNew.jar -rf\n"+
                            "fi\n"+
                            "java -jar MakeLetto.jar\n";
                    Cmd.writefile(script, actualPath + "/makeletto");
                    // Makes the script executable, which is needed to run it as ./makeletto.
                    Cmd.systemcall("chmod 755 " + actualPath + "/makeletto");
                    System.out.println("Ein neues Startscript wurde in " + f.getAbsolutePath() + " erstellt!");
                    startscript = f.getAbsolutePath();
                }
            }
            if (isWindows()) {
                File f = new File(actualPath + "\\makeletto.bat");
                if (!f.exists() || force) {
                    // The first line switches drive: for a path such as "C:\\Apps\\x",
                    // substring(0,2) gives "C:". The batch file then swaps in MakeLettoNew.jar the
                    // same way the shell script does.
                    script = actualPath.substring(0,2) + "\r\n" +
                            "cd \"" + actualPath + "\"\r\n" +
                            "IF exist MakeLettoNew.jar GOTO COPY\n" +
                            "GOTO START\n" +
                            ":COPY\n" +
                            "del MakeLetto.jar\n" +
                            "move MakeLettoNew.jar MakeLetto.jar\n" +
                            ":START\n"+
                            "\""+Install.findJava(true)+"\" -Dfile.encoding=utf-8 -jar MakeLetto.jar\r\n";
                    Cmd.writefile(script, actualPath + "\\makeletto.bat");
                    System.out.println("Ein neues Startscript wurde in " + f.getAbsolutePath() + " erstellt!");
                    startscript = f.getAbsolutePath();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //-- WebUpdate ---------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------

    // prüft ob neue Updates vorliegen! liefert revision der neuen Version oder 0.
    public static int checkWebUpdate() {
        // Server mode always returns 0, and so does a web revision that is not newer than the
        // local one.
        if (!isServer) {
            int newRevision = 0;
            // The local revision must be numeric here; a non-numeric value from getRevision makes
            // parseInt throw.
            int revision = Integer.parseInt(getRevision());
            newRevision = getWebRevision();
            if (newRevision > revision) return newRevision;
        }
        return 0;
    }

    // liefert die Webrevision ohne sie herunterzuladen
    public static int getWebRevision() {
        // Stays 0 if no line matches or the page cannot be read.
        int newRevision = 0;
        URL u;
        try {
            u = new URL(LettoURL);
            InputStream is = u.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            // Scans every line for a quoted "build-<digits>" token; a line containing "build-512"
            // yields 512, and the last match on the page wins.
            while((s=br.readLine())!=null)
                for(MatchResult m: RegExp.findMatches(".*\"build-(\\d+)\".*",s))
                {
                    String n = m.group(1);
                    newRevision = Integer.parseInt(n);
                }
            br.close();
            is.close();
            return newRevision;
        }  catch (IOException e1) {
            return 0;
        }
    }

    // Download vom Webserver (neue Version)
    public static boolean WebUpdate() {
        if (!isServer) {
            URL u;
            try {
                // The jar is fetched from the same base location as the revision page.
                u = new URL(LettoURL+"MakeLetto.jar");
                InputStream is = u.openStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                String actualPath = System.getProperty("user.dir");
                // The download goes to a temporary name first, so an interrupted transfer never
                // leaves a partial MakeLettoNew.jar for the start script to install.
                File f = new File(actualPath+"/MakeLettoDownload.jar");
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int rb;
                while((rb=bis.read(buffer))>0) {
                    bos.write(buffer, 0, rb);
                }
                bos.close();
                fos.close();
                bis.close();
                is.close();

                // ersetzt eine vorhandene MakeLettoNew.jar durch den Download
                File fnew = new File(actualPath+"/MakeLettoNew.jar");
                // Any older pending MakeLettoNew.jar is removed so the rename can take its place.
                fnew.delete();

                // The jar is not installed here; the start script copies MakeLettoNew.jar over
                // MakeLetto.jar on the next launch.
                f.renameTo(new File(actualPath+"/MakeLettoNew.jar"));

                // Erzeugen eines Batchfiles zum Starten
                createBatchFile(true);

                System.out.println("MakeLettoNew.jar heruntergeladen!");
                return true;
            }
            catch (IOException e) {
                System.out.println("Fehler beim Download!");
                return false;
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //--- Setup -------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------------------

    // Liefert WorkingDirectory
    public static String getActualPath() {
        // Current working directory of the JVM, the same base the start script and web update use.
        return System.getProperty("user.dir");
    }

    // Setup Programm fuer ersten Start.
    private static void setup() {
        // Runs only from Init when the config folder had to be created, and not in server mode.
        System.out.println("Das Programm wurde das erste Mal gestartet! Setup wird ausgeführt!");
        String actualPath = System.getProperty("user.dir");
        System.out.println("Programmpfad:"+actualPath);

        System.out.println("Setup durchsucht das System nach vorhandenen Programmen!");
        System.out.println("Das kann einige Minuten dauern!");

        // Nachrichten
        MessageFrame mf=null;
        // The window is optional: server mode or a headless environment leaves mf null, and the
        // messages then go only to the console.
        try { if (!isServer()) mf = new MessageFrame("MakeLetto - Setup"); }
        catch (HeadlessException he) { mf=null; }
        if (mf!=null) mf.addMsg("Das Programm wurde das erste Mal gestartet! Setup wird ausgeführt!");
        if (mf!=null) mf.addMsg("Setup durchsucht das System nach vorhandenen Programmen!");
        if (mf!=null) mf.addMsg("Das kann einige Minuten dauern!");
        if (startscript.length()>1) {
            if (mf!=null) mf.addMsg("");
            if (mf!=null) mf.addMsg("Es wurde eine Startdatei " + startscript + " im Programmpfad angelegt!");
            if (mf!=null) mf.addMsg("Bitte das nächste mal mit der Startdatei das Programm starten!");
            if (mf!=null) mf.addMsg("");
        }


        // find Programms
        Set("CSV_Viewer", Install.findCalc(false));
        if (mf!=null) mf.addMsg("CSV_Viewer : "+Get("CSV_Viewer"));
        Set("PDF_Viewer", Install.findPDFViewer(false));
        if (mf!=null) mf.addMsg("PDF_Viewer : "+Get("PDF_Viewer"));
        Set("TEX_Compiler", Install.findTex(false));
        if (mf!=null) mf.addMsg("TEX_Compiler : "+Get("TEX_Compiler"));
        Set("TEX_IDE", Install.findTexIDE(false));
        if (mf!=null) mf.addMsg("TEX_IDE : "+Get("TEX_IDE"));
        Set("MAXIMA_BAT", Install.findMaxima(false));
        if (mf!=null) mf.addMsg("MAXIMA_BAT : "+Get("MAXIMA_BAT"));
        Set("NOTEPAD", Install.findTextEditor(false));
        if (mf!=null) mf.addMsg("NOTEPAD : "+Get("NOTEPAD"));

        // find other programs
        HashMap<String, String> ext = getFileExtentions();
        Set<String> keys = ext.keySet();
        // Keys are copied to an array first, because removing from the map while iterating its own
        // key set would throw ConcurrentModificationException.
        String k[] = new String[keys.size()];
        int i = 0;
        for(String key :keys) k[i++]=key;
        for(String key:k) ext.remove(key);
        String inkscape = Install.findInkscape(true);
        // Keys here are ";"-joined extension lists, so writeFileExtentions produces lines such as
        // "*.pdf;*.svg-->path"; programs that were not found (empty result) are left out.
        if (inkscape.length()>0) ext.put("*.pdf;*.svg", inkscape);
        String bitmap = Install.findBitmapViewer(true);
        if (bitmap.length()>0) ext.put("*.jpg;*.gif;*.bmp", bitmap);
        writeFileExtentions(ext);

        // Saves the map so the next start reads the setup results from config.xml.
        writeConf();
        if (mf!=null) mf.addMsg("Installation fertig! Das Fenster kann nun geschlossen werden");
        // The window can be closed only after all messages have been written.
        if (mf!=null) mf.setCloseable();
        System.out.println("Installation fertig!");
    }

    // liefert ImageIcon aus Resource
    public static ImageIcon getImageIcon(String filename) {
        URL url = getResource(filename);
        // A missing resource gives an ImageIcon with no image instead of null, so callers need no
        // null check.
        if (url==null) return new ImageIcon("");
        return new ImageIcon(getResource(filename));
    }

    // Inhalt der revision.txt (= aktuelle Revision)
    public static String getRevision() {
        // Returns the first line of the packaged revision.txt, or null if that file is empty.
        try {
            InputStream res=getResourceAsStream("revision.txt");
            // Returns fixed non-numeric marker strings when the resource is missing or reading
            // fails; updateConfig then treats the revision as 0.
            if (res==null) return "F001";
            BufferedReader br = new BufferedReader(new InputStreamReader(res));
            String s = br.readLine();
            br.close();
            return s;
        } catch (IOException e) { }
        return "F002";
    }

    public static LinkedHashMap<String, String> getConfigBackup() {
        // Returns the live backup map itself, or null when none is pending.
        return ConfigBackup;
    }


} // class Conf
