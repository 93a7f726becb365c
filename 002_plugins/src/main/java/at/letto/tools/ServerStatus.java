package at.letto.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Informationen über den Server, auf dem die Anwendung läuft */
public class ServerStatus {

    /** Debug-Modus (zb. Test-Plugin registrieren) */
    public static boolean isDebug = false;
    /** lokale Entwicklungsumgebung (lokaler Lizenzserver) */
    public static boolean isLocal = false;

    public static String getBetriebssystem() {
        // Three properties joined by spaces: name, version and architecture of the operating
        // system.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /** Name und Version des Java-EE-Servers, soweit er sie in den System-Properties angibt */
    public static String getServerVersion() {
        String s = System.getProperty("product.name");
        // Servers that don't set product.name give "unbekannt".
        return s != null ? s : "unbekannt";
    }

    public static String getHostname() {
        try {
            // If the local host can't be resolved, this gives an empty string, not an exception.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static String getIP() {
        try {
            // Same fallback as getHostname: an unresolvable local host gives an empty string.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static String getServerUsername() {
        return System.getProperty("user.name");
    }

    public static String getSystemHome() {
        return System.getProperty("user.home");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }
}
