package at.letto.plugins.service;

import java.io.InputStream;

/**
 * Zugriff auf die Ressourcen der Plugins (Hilfe-Dateien, Bilder, Javascript)
 */
public class PluginResource {

    /** Ressource aus dem Klassenpfad, null wenn sie nicht vorhanden ist */
    public static InputStream getResourceAsStream(String name) {
        // ClassLoader names carry no leading slash, so "/plugins/x.html" is looked up as
        // "plugins/x.html".
        return PluginResource.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }

    private static final String[][] UMLAUTE = {
            {"ä", "&auml;"}, {"ö", "&ouml;"}, {"ü", "&uuml;"},
            {"Ä", "&Auml;"}, {"Ö", "&Ouml;"}, {"Ü", "&Uuml;"}, {"ß", "&szlig;"}};

    /** ersetzt die Umlaute durch HTML-Entities */
    public static String replaceUmlautHTML(String s) {
        // null in gives null out.
        if (s == null) return null;
        for (String[] u : UMLAUTE) s = s.replace(u[0], u[1]);
        return s;
    }
}
