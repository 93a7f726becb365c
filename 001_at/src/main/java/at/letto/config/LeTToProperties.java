/*
 * Builds one string map of settings in three layers: defaults derived from the base folder, then
 * the caller's global parameters, then the properties file in the base folder. Each later layer
 * overwrites keys set by an earlier one. The typed getters fall back to 0 or null instead of
 * throwing. setPropertyString updates the map and rewrites only its one key in the file, so the
 * file's other entries are kept and defaults never get written into it.
 */
package at.letto.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Einstellungen des Programms: Standardwerte, darüber die globalen Konfigurationswerte aus der
 * Datenbank und darüber die Datei letto.properties im Basisverzeichnis. Das Basisverzeichnis ist
 * die System-Property bzw. Umgebungsvariable LETTO_BASE, sonst ${user.home}/letto.
 */
public class LeTToProperties {
    public static final String FILENAME = "letto.properties";

    /**
     * Insertion order is kept, so defaults come first when iterating; getPropertyMap hands out a
     * copy of this map.
     */
    public final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Fixed at construction; setPropertyString always writes back to this same file.
     */
    private final File file;

    public LeTToProperties(Map<String, String> globalParams) {
        // The base folder is resolved once and used both for the default paths and for locating
        // the file, so the two agree.
        String base = baseFolder();
        defaults(base);
        // Entries with a null key or value are skipped; all other entries override the defaults.
        if (globalParams != null) globalParams.forEach((k, v) -> { if (k != null && v != null) properties.put(k, v); });
        file = new File(base, FILENAME);
        // A missing or unreadable file is not an error; the defaults and global values then stand
        // alone.
        if (file.canRead()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                // Read through a UTF-8 reader, because Properties.load on a raw stream would
                // assume ISO-8859-1.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A file that exists but cannot be read or parsed aborts construction instead of
                // silently leaving the defaults.
                throw new RuntimeException("Einstellungen konnten nicht aus " + file + " gelesen werden: " + e.getMessage(), e);
            }
            // File values are trimmed and override global parameters that have the same key.
            p.stringPropertyNames().forEach(k -> properties.put(k, p.getProperty(k).trim()));
        }
    }

    /** Basisverzeichnis mit / am Ende */
    public static String baseFolder() {
        // The system property wins over the environment variable, and blank values count as unset.
        String base = System.getProperty("LETTO_BASE");
        if (base == null || base.trim().isEmpty()) base = System.getenv("LETTO_BASE");
        if (base == null || base.trim().isEmpty()) base = System.getProperty("user.home") + File.separator + "letto";
        // Backslashes become slashes so the paths built by appending segments are uniform; for
        // example C:\data\ becomes C:/data/.
        base = base.trim().replace('\\', '/');
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Filesystem defaults are the base folder plus a subpath; for example base /opt/b/ gives
     * TempPath /opt/b/tmp/.
     */
    private void defaults(String base) {
        properties.put("school", "letto");
        properties.put("servername", "localhost");
        properties.put("server_name", "localhost");
        properties.put("local", "true");
        properties.put("docker", "false");
        properties.put("useEdit", "true");
        properties.put("maximaPath", "maxima");
        properties.put("TempPath", base + "tmp/");
        properties.put("WatchdogFile", base + "watchdog.txt");
        properties.put("script_path", base + "scripts/");
        properties.put("pathImages", base + "images/");
        properties.put("pathImagesPhotos", base + "images/photos/");
        properties.put("pathImagesPlugins", base + "images/plugins/");
        properties.put("pathUserPhotos", base + "photos/");
        properties.put("pathProjektAbgaben", base + "projekte/");
        properties.put("webPathImages", "/images/");
        properties.put("webPathImagesPhotos", "/images/photos/");
        properties.put("webPathImagesPlugins", "/images/plugins/");
        properties.put("javascriptWebPath", "/javascript/");
    }

    public Map<String, String> getPropertyMap() {
        return new LinkedHashMap<>(properties);
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    /** Wert oder null, wenn der Schlüssel nicht gesetzt ist */
    public String propertyString(String key) {
        return properties.get(key);
    }

    /** Wert als Zahl, 0 wenn er fehlt oder keine Zahl ist */
    public int propertyInteger(String key) {
        try {
            // A missing key throws NullPointerException and non-numeric text throws
            // NumberFormatException, and both are caught; for example " 42 " gives 42 and "abc"
            // gives 0.
            return Integer.parseInt(properties.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** true/1/yes bzw. false/0/no, null wenn der Schlüssel fehlt oder der Wert nicht passt */
    public Boolean propertyBoolean(String key) {
        String v = properties.get(key);
        if (v == null) return null;
        // Case and surrounding spaces are ignored, so " YES " gives true, while "on" gives null.
        v = v.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no")) return false;
        return null;
    }

    /** setzt den Wert und speichert ihn in der Datei letto.properties */
    public void setPropertyString(String key, String value) {
        // The map keeps the value as given, possibly null, whereas the file stores null as an
        // empty string.
        properties.put(key, value);
        Properties p = new Properties();
        try {
            // The current file is reloaded first so that the rewrite changes only this key, and
            // defaults and global values never end up in the file.
            if (file.canRead()) try (InputStream in = new FileInputStream(file)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            p.setProperty(key, value == null ? "" : value);
            // Creates the base folder if it is missing, so the first write can succeed.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // A null comment means no comment header; Properties.store still adds its date
                // line and escapes keys and values.
                p.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Einstellung " + key + " konnte nicht in " + file + " gespeichert werden: " + e.getMessage(), e);
        }
    }
}
