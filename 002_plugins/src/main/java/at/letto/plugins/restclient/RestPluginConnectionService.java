/*
 * Implements the plugin calls over HTTP. Each method packs its arguments into a PluginRequestDto,
 * posts it with the inherited post to a fixed path, and returns the answer read as the declared
 * type. The plugin list and the general info per type are cached after the first non-null answer,
 * and only these two methods are synchronized; every other call reaches the server each time.
 * Array answers become lists or vectors, with a null answer turned into an empty one.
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
import at.letto.service.rest.BaseRestClient;
import at.letto.tools.dto.ImageBase64Dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Verbindung zu einem Plugin-Server über REST. Jeder Aufruf wird als POST mit einem
 * PluginRequestDto an den Endpunkt der Methode gesendet.
 */
public class RestPluginConnectionService extends BaseRestClient implements PluginConnectionService {

    public RestPluginConnectionService(String baseURI) {
        super(baseURI);
    }

    public RestPluginConnectionService(String baseURI, String user, String password) {
        super(baseURI, user, password);
    }

    /** Parameter eines Plugin-Aufrufes */
    @Data
    @NoArgsConstructor
    public static class PluginRequestDto {
        /**
         * One request shape serves all endpoints. Each method sets only the fields it needs, and
         * the rest keep their Java defaults of null, 0 or 0.0.
         */
        private String typ;
        private String name;
        private String config;
        private String params;
        private PluginQuestionDto q;
        private int nr;
        private PluginMaximaCalcModeDto pluginMaximaCalcMode;
        private VarHashDto vars;
        private CalcParamsDto cp;
        private CalcErgebnisDto[] p;
        private String[] einheiten;
        private PluginDto pluginDto;
        private String antwort;
        private ToleranzDto toleranz;
        private PluginAnswerDto answerDto;
        private double grade;
        private String jsResult;

        /**
         * Shortcut for the four fields every call sets. The no-args constructor is still used for
         * the plugin-list request, which sends no fields.
         */
        PluginRequestDto(String typ, String name, String config, String params) {
            this.typ = typ;
            this.name = name;
            this.config = config;
            this.params = params;
        }

        /**
         * Returns this so it can be chained, as in req(typ, name, config, params).q(q).
         */
        PluginRequestDto q(PluginQuestionDto q) {
            this.q = q;
            return this;
        }
    }

    /** Liste aus der Antwort, leer wenn der Server nicht geantwortet hat */
    private static <T> List<T> list(T[] a) {
        // Arrays.asList gives a fixed-size view of the array, so generateDatasets returns a list
        // that cannot grow or shrink. getVars and getImageTemplates copy it into a Vector.
        return a == null ? new ArrayList<>() : Arrays.asList(a);
    }

    private static PluginRequestDto req(String typ, String name, String config, String params) {
        return new PluginRequestDto(typ, name, config, params);
    }

    /** Plugin-Liste und allgemeine Informationen werden nach der ersten Abfrage vom Server gemerkt */
    private List<String> pluginList = null;
    /**
     * Keyed by typ, and only non-null answers are stored; nothing in this class clears this map or
     * pluginList.
     */
    private final HashMap<String, PluginGeneralInfo> generalInfos = new HashMap<>();

    @Override
    public synchronized List<String> getPluginList() {
        if (pluginList == null) {
            // A null answer returns a new empty list without caching it, so the next call asks the
            // server again.
            String[] list = post("/pluginlist", new PluginRequestDto(), String[].class);
            if (list == null) return new ArrayList<>();
            pluginList = Arrays.asList(list);
        }
        return pluginList;
    }

    @Override
    public synchronized PluginGeneralInfo getPluginGeneralInfo(String typ) {
        if (!generalInfos.containsKey(typ)) {
            // Only typ matters for this request; name, config and params are sent as empty
            // strings.
            PluginGeneralInfo info = post("/generalinfo", req(typ, "", "", ""), PluginGeneralInfo.class);
            if (info == null) return null;
            generalInfos.put(typ, info);
        }
        return generalInfos.get(typ);
    }

    @Override
    public String getHTML(String typ, String name, String config, String params, PluginQuestionDto q) {
        return post("/html", req(typ, name, config, params).q(q), String.class);
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return post("/image", req(typ, name, config, params).q(q), ImageBase64Dto.class);
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q) {
        return post("/imagedescription", req(typ, name, config, params).q(q), String.class);
    }

    @Override
    public String getAngabe(String typ, String name, String config, String params) {
        return post("/angabe", req(typ, name, config, params), String.class);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return post("/modifyangabe", req(typ, name, config, text).q(q), String.class);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return post("/modifyangabetextkomplett", req(typ, name, config, text).q(q), String.class);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        PluginRequestDto r = req(typ, name, config, params).q(q);
        // The calc mode has no constructor slot, so it is set before posting, like nr, vars, cp
        // and the other extra fields below.
        r.setPluginMaximaCalcMode(pluginMaximaCalcMode);
        return post("/maxima", r, String.class);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        return list(post("/datasets", req(typ, name, config, ""), PluginDatasetDto[].class));
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        return new Vector<>(list(post("/vars", req(typ, name, config, ""), String[].class)));
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        // The server answers with a two-dimensional array, one String[] per template.
        return new Vector<>(list(post("/imagetemplates", req(typ, name, config, ""), String[][].class)));
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        PluginRequestDto r = req(typ, name, config, params).q(q);
        r.setNr(nr);
        return post("/loadplugindto", r, PluginDto.class);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p) {
        PluginRequestDto r = req(typ, name, config, "");
        r.setVars(vars);
        r.setCp(cp);
        // The varargs array is sent as it is; with no results given it is an empty array, not
        // null.
        r.setP(p);
        return post("/parserplugin", r, CalcErgebnisDto.class);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String... p) {
        PluginRequestDto r = req(typ, name, config, "");
        // The unit strings go in the einheiten field, not in p, which holds CalcErgebnisDto
        // values.
        r.setEinheiten(p);
        return post("/parserplugineinheit", r, String.class);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        PluginRequestDto r = req(typ, name, config, "");
        r.setPluginDto(pluginDto);
        r.setAntwort(antwort);
        r.setToleranz(toleranz);
        // The question variables use the vars field, the same one parserPlugin fills.
        r.setVars(varsQuestion);
        r.setAnswerDto(answerDto);
        r.setGrade(grade);
        return post("/score", r, PluginScoreInfoDto.class);
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        PluginRequestDto r = req(typ, name, config, pluginDef);
        r.setJsResult(jsResult);
        return post("/updatepluginstringjavascript", r, String.class);
    }
}
