/*
 * Routes every plugin call to one of several registered connections, chosen by plugin type. A type
 * resolves to the first registered connection whose type list contains it. A connection whose list
 * call throws is passed over. The type-specific calls go through pcs, which throws for an unknown
 * type, and forward their arguments unchanged. The JavaScript library lists are merged over all
 * JavaScript plugins. saveJsLibs copies the local libraries into a temporary directory, whose path
 * getPublicJs and isPublicJs then report.
 */
package at.letto.plugins.restclient;

import at.letto.globalinterfaces.ImageService;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.service.PluginResource;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.ImageBase64Dto;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Plugin-Manager: hält die registrierten Verbindungen und leitet jeden Aufruf an die Verbindung weiter,
 * die den Plugin-Typ anbietet. Bei mehreren Verbindungen mit demselben Typ gilt die zuerst registrierte.
 */
public class BasePluginManagerService implements PluginManagerService {

    /**
     * Registration order is lookup priority: lookups walk this list front to back, so an earlier
     * connection wins for a type offered twice. Adding the same connection twice is not rejected.
     */
    private final List<PluginConnectionService> connections = new Vector<>();

    /** Verzeichnis der gespeicherten lokalen Javascript-Bibliotheken, null wenn keines angelegt ist */
    private String publicJs = null;

    @Override
    public void registerPluginConnectionService(PluginConnectionService pluginConnectionService) {
        connections.add(pluginConnectionService);
    }

    /**
     * Returns the first connection whose type list contains typ, or null. Each call asks every
     * connection afresh, so a connection that threw before is tried again.
     */
    @Override
    public PluginConnectionService getPluginConnectionService(String typ) {
        for (PluginConnectionService pcs : connections) {
            try {
                if (pcs.getPluginList().contains(typ)) return pcs;
            } catch (Exception e) {
                // nicht erreichbare Verbindung überspringen
            }
        }
        return null;
    }

    /**
     * Strict lookup used by all forwarding methods: an unknown or unreachable type becomes an
     * IllegalArgumentException instead of a null connection.
     */
    private PluginConnectionService pcs(String typ) {
        PluginConnectionService pcs = getPluginConnectionService(typ);
        if (pcs == null) throw new IllegalArgumentException("Plugin " + typ + " ist nicht registriert!");
        return pcs;
    }

    @Override
    public List<String> getPluginList() {
        // Merges the type lists in connection order without duplicates. If A offers [x, y] and B
        // offers [y, z], the result is [x, y, z], and y is served by A.
        List<String> ret = new ArrayList<>();
        for (PluginConnectionService pcs : connections) {
            try {
                for (String typ : pcs.getPluginList()) if (!ret.contains(typ)) ret.add(typ);
            } catch (Exception e) {
                // nicht erreichbare Verbindung überspringen
            }
        }
        return ret;
    }

    @Override
    public PluginGeneralInfo getPluginGeneralInfo(String typ) {
        // Uses the lenient lookup, so an unknown type gives null rather than an exception and
        // javascriptLibraries can skip it.
        PluginConnectionService pcs = getPluginConnectionService(typ);
        return pcs == null ? null : pcs.getPluginGeneralInfo(typ);
    }

    @Override
    public List<JavascriptLibrary> getJavascriptLibraries() {
        return javascriptLibraries(false);
    }

    @Override
    public List<JavascriptLibrary> getJavascriptLibrariesLocal() {
        return javascriptLibraries(true);
    }

    /** Bibliotheken aller Javascript-Plugins ohne doppelte Namen */
    private List<JavascriptLibrary> javascriptLibraries(boolean local) {
        // names records the library names already taken, while ret keeps the libraries themselves
        // in plugin order.
        List<JavascriptLibrary> ret = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String typ : getPluginList()) {
            PluginGeneralInfo info = getPluginGeneralInfo(typ);
            if (info == null || !info.isJavaScript()) continue;
            List<JavascriptLibrary> libs = local ? info.getJavascriptLibrariesLocal() : info.getJavascriptLibraries();
            if (libs != null) for (JavascriptLibrary lib : libs) {
                // The first plugin offering a name wins, and a later library with the same name is
                // dropped.
                if (!names.contains(lib.getName())) {
                    names.add(lib.getName());
                    ret.add(lib);
                }
            }
        }
        return ret;
    }

    /**
     * Speichert die lokalen Javascript-Bibliotheken der Plugins, die als Ressource vorhanden sind,
     * in einem eigenen Verzeichnis, das über getPublicJs abgefragt werden kann.
     */
    public void saveJsLibs() {
        try {
            // Every call creates a new temporary directory, so a repeated call copies everything
            // again and points publicJs at the new directory.
            Path dir = Files.createTempDirectory("pluginjs");
            for (JavascriptLibrary lib : getJavascriptLibrariesLocal()) {
                try (InputStream in = PluginResource.getResourceAsStream(lib.getName())) {
                    if (in == null) continue;
                    Path file = dir.resolve(lib.getName()).normalize();
                    // The name is resolved against the directory and normalized, and a name that
                    // would land outside it, for example through '..' segments, is skipped.
                    if (!file.startsWith(dir)) continue;
                    // Names may contain subdirectories, so the parent folders are created before
                    // copying.
                    Files.createDirectories(file.getParent());
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // This is set only after every library has been handled. An exception anywhere above,
            // even from copying one file, jumps to the catch and leaves publicJs at its previous
            // value, which is null on the first call.
            publicJs = dir.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPublicJs() {
        return publicJs;
    }

    @Override
    public boolean isPublicJs() {
        return publicJs != null;
    }

    @Override
    public String getHTML(String typ, String name, String config, String params, PluginQuestionDto q) {
        // All type-specific calls below follow this pattern: resolve the connection with pcs, then
        // pass every argument through unchanged, including typ, which the connection needs to pick
        // the plugin.
        return pcs(typ).getHTML(typ, name, config, params, q);
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return pcs(typ).getImage(typ, name, config, params, q);
    }

    @Override
    public ImageBase64Dto getImage(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q) {
        // The plain getImage above does the rendering; this overload only adds the storing step,
        // and a null result is returned without storing.
        ImageBase64Dto dto = getImage(typ, name, config, params, q);
        // Bild zusätzlich im ImageService ablegen, ein Fehler dabei ändert das Ergebnis nicht
        if (imageService != null && dto != null) try {
            imageService.saveBase64Image(dto.getBase64Image(), "png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dto;
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q) {
        return pcs(typ).getPluginImageDescription(typ, name, config, params, q);
    }

    @Override
    public String getAngabe(String typ, String name, String config, String params) {
        return pcs(typ).getAngabe(typ, name, config, params);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return pcs(typ).modifyAngabe(typ, name, config, text, q);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return pcs(typ).modifyAngabeTextkomplett(typ, name, config, text, q);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        return pcs(typ).getMaxima(typ, name, config, params, q, pluginMaximaCalcMode);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        return pcs(typ).generateDatasets(typ, name, config);
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        return pcs(typ).getVars(typ, name, config);
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        return pcs(typ).getImageTemplates(typ, name, config);
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        return pcs(typ).loadPluginDto(typ, name, config, params, q, nr);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p) {
        return pcs(typ).parserPlugin(typ, name, config, vars, cp, p);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String... p) {
        return pcs(typ).parserPluginEinheit(typ, name, config, p);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        return pcs(typ).score(typ, name, config, pluginDto, antwort, toleranz, varsQuestion, answerDto, grade);
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        return pcs(typ).updatePluginstringJavascript(typ, name, config, pluginDef, jsResult);
    }
}
