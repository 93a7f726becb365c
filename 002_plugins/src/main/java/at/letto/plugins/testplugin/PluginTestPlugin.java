/*
 * A test plugin that fails or succeeds on demand, hook by hook. The constructor strips double
 * quotes from the inherited config and fills testparams. Each hook method looks up its own key
 * there. If a mode is set, TEST.test() either throws, hangs until interrupted, or returns a flag
 * that picks between the default output and an empty one. Hooks with no entry behave normally, so
 * one config can target single hooks such as paint or html.
 */
package at.letto.plugins.testplugin;

import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.service.BasePlugin;
import at.letto.tools.threads.LettoTimer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginTestPlugin extends BasePlugin {

    private String version = "1.0";
    private String helpfiles[] = new String[]{"plugins/testplugin/TestPlugin.html"};
    private String javascriptLibs[] = new String[]{"plugins/plugintools.js"};
    private String initPluginJS = "initPluginTestPlugin";


    /**
     * Failure modes a hook can be told to trigger. test() returns true only for EXAMPLE and false
     * only for UNTESTED. RUNTIMEEXCEPTION and ERROR throw out of the calling hook. TIMEOUT and
     * STACKOVERFLOW never return normally.
     */
    public enum TEST {
        RUNTIMEEXCEPTION,
        ERROR,
        TIMEOUT,
        STACKOVERFLOW,
        UNTESTED,
        EXAMPLE;

        public boolean test() {
            switch (this) {
                case RUNTIMEEXCEPTION:
                    throw new RuntimeException("Vom Plugin geworfene Runtime Exception!");
                case ERROR:
                    throw new Error("Vom Plugin geworfener Error");
                case STACKOVERFLOW:
                    // overflow() recurses with no base case until the JVM throws
                    // StackOverflowError, so the break below is never reached.
                    overflow();
                    break;
                case TIMEOUT:
                    // Endlosschleife, die nur durch einen Interrupt abgebrochen wird
                    long t = System.currentTimeMillis();
                    for (; ; ) {
                        long t1 = System.currentTimeMillis();
                        // Prints the current time in seconds about once per second; resetting t
                        // makes the next print wait another full second.
                        if (t1 - t > 1000) {
                            System.out.println("TIME: " + t1 / 1000);
                            t = t1;
                        }
                        // This check is the loop's only exit; without an interrupt the hook keeps
                        // the calling thread busy forever.
                        LettoTimer.checkInterrupt();
                    }
                case EXAMPLE:
                    return true;
                case UNTESTED:
                    return false;
            }
            return false;
        }

        private void overflow() {
            overflow();
        }

    }

    /**
     * Maps lowercased hook names to their mode. A name given twice keeps the mode of its last
     * occurrence.
     */
    HashMap<String, TEST> testparams = new HashMap<>();

    // Parameter im Format name:wert bzw. name=wert, getrennt durch ; oder ,
    private static final Pattern pParamWert = Pattern.compile("^(?<name>[^:=]+)[:=](?<wert>[^:=]+)$");

    public PluginTestPlugin(String name, String params) {
        super(name, params);
        // The regex \" matches a plain double quote, so a config like html="r" parses the same as
        // html=r.
        config = config.replaceAll("\\\"", "");
        parseParams(config, testparams);
    }

    /**
     * Splits on ';' or ',' and matches each trimmed piece as name:value or name=value. Name and
     * value are trimmed and lowercased. Pieces with a second ':' or '=' and unknown values are
     * silently skipped. Example: "paint:t; HTML = e" gives paint→TIMEOUT and html→ERROR.
     */
    public static void parseParams(String params, HashMap<String, TEST> testparams) {
        String[] pars = params.split("[;,]");
        for (String p : pars) {
            Matcher m;
            if ((m = pParamWert.matcher(p.trim())).find()) {
                String name = m.group("name").trim().toLowerCase();
                String wert = m.group("wert").trim().toLowerCase();
                if (name.length() > 0) {
                    switch (wert) {
                        case "r":
                        case "runtime":
                            testparams.put(name, TEST.RUNTIMEEXCEPTION);
                            break;
                        case "e":
                        case "error":
                            testparams.put(name, TEST.ERROR);
                            break;
                        case "t":
                        case "timeout":
                            testparams.put(name, TEST.TIMEOUT);
                            break;
                        case "s":
                        case "stack":
                            testparams.put(name, TEST.STACKOVERFLOW);
                            break;
                        case "b":
                        case "beispiel":
                            testparams.put(name, TEST.EXAMPLE);
                            break;
                        case "u":
                        case "ungetestet":
                            testparams.put(name, TEST.UNTESTED);
                            break;
                    }
                }
            }
        }
    }


    // 1. paint -------------------------------------------------------------------------
    @Override
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        TEST t = testparams.get("paint");
        // Draws by default when no mode is set or the mode is EXAMPLE. UNTESTED suppresses the
        // drawing, and the other modes throw or hang before anything is drawn.
        if (t == null || t.test()) {
            g.setColor(Color.blue);
            g.drawRect(100, 100, 400, 400);  // Muster für zu überschreibende Methode
        }
    }

    // 2. drawparams   -------------------------------------------------------------------
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        TEST t = testparams.get("drawparams");
        // The body is empty, so only the side effects of test() matter here (throwing or hanging).
        if (t != null && t.test()) {
        }
    }

    // 3. html        -------------------------------------------------------------------
    @Override
    public String getHTML(String params, PluginQuestionDto q) {
        TEST t = testparams.get("html");
        // Only UNTESTED yields the empty string. EXAMPLE and a missing entry both return the fixed
        // text.
        if (t != null && !t.test()) return "";
        return "HTML Text vom Plugin";
    }

    // 4. maxima       -------------------------------------------------------------------
    @Override
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        TEST t = testparams.get("maxima");
        // Same rule as getHTML: UNTESTED gives "", otherwise the fixed Maxima comment line.
        if (t != null && !t.test()) return "";
        return "//Maxima Code vom Plugin";
    }

    // 5. angabe       -------------------------------------------------------------------
    @Override
    public String getAngabe(String params) {
        TEST t = testparams.get("angabe");
        // UNTESTED returns an empty assignment text; any other mode either throws/hangs or falls
        // through to the default.
        if (t != null && !t.test()) return "";

        return "Angabe vom Plugin";
    }


    // 6. datasets      -------------------------------------------------------------------
    @Override
    public List<PluginDatasetDto> generateDatasets() {
        // Always empty; testparams has no key for this hook, so it can never be made to fail.
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
        return datasetDtoList;
    }


    // 7. vars    ---------------------------------------------------------
    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        // The returned vector stays empty in every case; the key "vars" only decides whether
        // test() throws or hangs first.
        TEST t = testparams.get("vars");
        if (t != null && t.test()) {
        }
        return ret;
    }

    // 8. template      ---------------------------------------------------------
    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>();
        TEST t = testparams.get("template");
        if (t == null || t.test()) {
            // One template entry of three strings. The second embeds the plugin name as "[PIG
            // name""/]"; UNTESTED leaves the list empty.
            ret.add(new String[]{"PIG", "[PIG " + getName() + "\"\"/]", "Graphik"});
        }
        return ret;
    }



    // 9. score      -------------------------------------------------------------------
    @Override
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        // No scoring is done; callers always receive null.
        return null;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String[] getHelpfiles() {
        return helpfiles;
    }

    @Override
    public String[] getJavascriptLibs() {
        return javascriptLibs;
    }

    @Override
    public String getInitPluginJS() {
        return initPluginJS;
    }


}
