package at.letto;

import at.letto.globalinterfaces.ImageService;

/**
 * Konfiguration des laufenden Servers, die Anwendung setzt beim Start ihre Implementierung in service
 */
public abstract class ServerConfiguration {

    /**
     * Static and shared by the whole process; it stays null until the application sets its
     * implementation.
     */
    public static ServerConfiguration service;

    /** Text der Ressource mit dem Schlüssel key */
    public abstract String Res(String key);

    /** Bildverwaltung der Fragen */
    public abstract ImageService getImageService();

    /** Bildverwaltung der Plugins */
    public abstract ImageService getPluginImageService();

    /** Bildverwaltung der Benutzerfotos */
    public abstract ImageService getFotoImageService();

    /** Information über den Server für Meldungen */
    public abstract String getServerInfo();

    /**
     * Lets callers choose between Linux and other platform behaviour.
     */
    public abstract boolean isLinux();
}
