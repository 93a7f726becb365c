/*
 * Keeps a map from plugin type to class name and answers every call by creating a new plugin
 * instance through reflection with (name, config), then forwarding the call to it. No plugin
 * instance is kept between calls, so every call goes through the plugin constructor again. The
 * only shared state is the registry, which keeps registration order, and a cache of general info
 * per type that also remembers types that failed to load.
 */
package at.letto.plugins.restclient;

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
import at.letto.plugins.interfaces.PluginService;
import at.letto.tools.dto.ImageBase64Dto;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Verbindung zu Plugins, die in dieser JVM laufen. Die Plugins werden mit Typ und Klassenname registriert
 * und für jeden Aufruf über ihren Konstruktor (String name, String config) erzeugt.
 */
public class BasePluginConnectionService implements PluginConnectionService {

    /** Plugin-Typ -> Klassenname */
    private final LinkedHashMap<String, String> plugins = new LinkedHashMap<>();

    /**
     * A null value records a type whose plugin could not be created, so the load is not attempted
     * again.
     */
    private final HashMap<String, PluginGeneralInfo> generalInfos = new HashMap<>();

    public void registerPlugin(String typ, String className) {
        // Registering a type again replaces its class name but keeps its first place in the order.
        plugins.put(typ, className);
    }

    /**
     * Erzeugt das Plugin, null wenn der Typ nicht registriert oder die Klasse nicht vorhanden ist.
     * Eine Exception des Konstruktors wird weitergegeben.
     */
    public PluginService createPluginService(String typ, String name, String config) {
        // Unregistered type.
        String className = plugins.get(typ);
        if (className == null) return null;
        try {
            // The class must implement PluginService, or asSubclass throws ClassCastException, and
            // must have a public (String, String) constructor.
            return Class.forName(className).asSubclass(PluginService.class)
                    .getConstructor(String.class, String.class).newInstance(name, config);
        } catch (InvocationTargetException e) {
            // An exception from the plugin's constructor is unwrapped, so callers see the plugin's
            // own RuntimeException; a checked cause is wrapped in a RuntimeException.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            // A missing class or constructor, a class that is not a PluginService or a linkage
            // error all give null instead of an exception.
            return null;
        }
    }

    private PluginService plugin(String typ, String name, String config) {
        PluginService pi = createPluginService(typ, name, config);
        // The forwarding methods turn an unavailable type into an IllegalArgumentException instead
        // of a null result.
        if (pi == null) throw new IllegalArgumentException("Plugin " + typ + " ist nicht verfügbar!");
        return pi;
    }

    @Override
    public List<String> getPluginList() {
        // A copy in registration order, so callers cannot change the registry.
        return new ArrayList<>(plugins.keySet());
    }

    @Override
    public synchronized PluginGeneralInfo getPluginGeneralInfo(String typ) {
        if (!generalInfos.containsKey(typ)) {
            PluginService pi = null;
            try {
                // General info is read from an instance created with empty name and config.
                pi = createPluginService(typ, "", "");
            } catch (RuntimeException e) {
                // A constructor failure is printed and then cached as null, just like an unknown
                // type.
                e.printStackTrace();
            }
            // nicht ladbare Plugins werden nicht nochmals versucht
            generalInfos.put(typ, pi == null ? null : pi.getPluginGeneralInfo());
        }
        // The containsKey check above is needed because null is a stored value; for example an
        // unknown type gets null stored on the first call and is not created again on the second.
        return generalInfos.get(typ);
    }

    @Override
    public String getHTML(String typ, String name, String config, String params, PluginQuestionDto q) {
        // Like every forwarding method, this creates a new plugin instance for the single call and
        // then drops it.
        return plugin(typ, name, config).getHTML(params, q);
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return plugin(typ, name, config).getImage(params, q);
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q) {
        return plugin(typ, name, config).getPluginImageDescription(params, q);
    }

    @Override
    public String getAngabe(String typ, String name, String config, String params) {
        return plugin(typ, name, config).getAngabe(params);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return plugin(typ, name, config).modifyAngabe(text, q);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return plugin(typ, name, config).modifyAngabeTextkomplett(text, q);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        return plugin(typ, name, config).getMaxima(params, q, pluginMaximaCalcMode);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        return plugin(typ, name, config).generateDatasets();
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        return plugin(typ, name, config).getVars();
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        return plugin(typ, name, config).getImageTemplates();
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        return plugin(typ, name, config).loadPluginDto(params, q, nr);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p) {
        // The varargs are passed on as one array.
        return plugin(typ, name, config).parserPlugin(vars, cp, p);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String... p) {
        return plugin(typ, name, config).parserPluginEinheit(p);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        return plugin(typ, name, config).score(pluginDto, antwort, toleranz, varsQuestion, answerDto, grade);
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        return plugin(typ, name, config).updatePluginstringJavascript(pluginDef, jsResult);
    }
}
