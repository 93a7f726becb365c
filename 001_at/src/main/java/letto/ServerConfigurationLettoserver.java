/*
 * Supplies the server-wide settings for shared code: resource texts, the three image services held
 * in ConfigApplication, the server name property and an operating-system check.
 */
package letto;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import letto.config.application.ConfigApplication;

/**
 * Konfiguration des LeTTo-Servers: Texte aus den Ressourcen und die Bildverwaltungen der Anwendung
 */
public class ServerConfigurationLettoserver extends ServerConfiguration {

    @Override
    public String Res(String key) {
        // Resource lookup is passed on unchanged to Conf.Res.
        return Conf.Res(key);
    }

    @Override
    public ImageService getImageService() {
        return ConfigApplication.imageService;
    }

    @Override
    public ImageService getPluginImageService() {
        return ConfigApplication.pluginImageService;
    }

    @Override
    public ImageService getFotoImageService() {
        return ConfigApplication.fotoImageService;
    }

    @Override
    public String getServerInfo() {
        // Reads the "servername" entry of the application properties.
        return ConfigApplication.leTToProperties.propertyString("servername");
    }

    @Override
    public boolean isLinux() {
        // True when the lower-cased os.name property contains "linux".
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }
}
