package at.letto.plugins.restclient;

import at.letto.globalinterfaces.ImageService;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.ImageBase64Dto;

import java.util.List;

/**
 * Plugin-Manager: verteilt alle Plugin-Aufrufe über den Plugin-Typ auf die registrierten Verbindungen
 */
public interface PluginManagerService extends PluginConnectionService {

    /**
     * When several registered connections offer the same type, the one registered first handles
     * it.
     */
    void registerPluginConnectionService(PluginConnectionService pluginConnectionService);

    /** Verbindung, über die der Plugin-Typ erreichbar ist, oder null */
    PluginConnectionService getPluginConnectionService(String typ);

    /** Bild erzeugen und im ImageService ablegen */
    ImageBase64Dto getImage(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q);

    /** externe Javascript-Bibliotheken aller Plugins */
    List<JavascriptLibrary> getJavascriptLibraries();

    /** lokale Javascript-Bibliotheken aller Plugins */
    List<JavascriptLibrary> getJavascriptLibrariesLocal();

    /** Verzeichnis, in dem die lokalen Javascript-Bibliotheken der Plugins abgelegt sind */
    String getPublicJs();

    /**
     * True exactly when getPublicJs returns a directory.
     */
    boolean isPublicJs();
}
