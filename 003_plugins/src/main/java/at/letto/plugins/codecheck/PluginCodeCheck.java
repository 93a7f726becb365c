/*
 * Scores submitted source code as a question plugin. score restores the quote-masked configuration
 * JSON, parses it with Jackson, adds the question's tolerance, variables and the inputs v1, v2, …
 * and hands it either to the REST evaluation service or to the in-process CodeCheckBewerter, as
 * useRestService selects. The returned rating tree supplies the points, a Score (from the
 * evaluator or from scoreOK) and an HTML breakdown built recursively. testeMustercode prepares the
 * configuration the same way to run the sample solution and returns a plain-text report. The class
 * also lists the editor JavaScript libraries and help file paths for the front end.
 */
package at.letto.plugins.codecheck;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.enums.CALCERGEBNISTYPE;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.dto.BewerteResultDto;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.service.BasePlugin;
import at.letto.plugins.service.RestSourcecodeBewertungService;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.enums.Score;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PluginCodeCheck extends BasePlugin {

    private String version = "1.0";

    private String[] helpfiles = { "plugins/codecheck/CodeCheck.html"};

    private String[] javascriptLibs = { "plugins/codecheck/codecheck.js" };

    /**
     * True sends evaluations to sourcecodeBewertungService; false runs CodeCheckBewerter in this
     * process.
     */
    public boolean useRestService = true;
    /**
     * If this is null while useRestService is true, no evaluation happens and score reports that
     * the dynamic check could not run.
     */
    public RestSourcecodeBewertungService sourcecodeBewertungService =  new RestSourcecodeBewertungService("http://plugin-sourcecode.example:8204");

    private boolean javaScript = true;
    private String initPluginJS = "initPluginCodeCheck";

    public PluginCodeCheck(String name, String params) {
        super(name,params);
    }

    /**
     * Masks every double quote as '#' so the JSON can be stored inside a quoted parameter;
     * reQuoteJSON reverses it, e.g. {"a":1} becomes {'#'a'#':1} and back.
     */
    public static String deQuoteJSON(String json) {
        return json.replace("\"","'#'");
    }

    public static String reQuoteJSON(String json) {
        return json.replace("'#'","\"");
    }

    @Override
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        List<String> begruendung = new ArrayList<String>();
        begruendung.add("Konnte Ergebnis nicht berechnen");
        // Fallback rating with zero points and a generic reason; it is passed to the evaluator and
        // is what remains when no result comes back.
        Bewertung bewertung = new Bewertung("Gesamtbewertung",0,begruendung,grade);
        // Null means scoreOK decides from the points unless the evaluator sets a score.
        Score finalScore = null;
        try{
            ObjectMapper mapper = new ObjectMapper();
            // The stored configuration is quote-masked and must be restored before Jackson can
            // read it.
            String configurationJSON = reQuoteJSON(config);
            BewertungConfiguration bewertungConf = mapper.readValue(configurationJSON, BewertungConfiguration.class);

            // Tolerance and variables of the current question replace whatever the configuration
            // held.
            bewertungConf.setToleranz(toleranz);
            bewertungConf.setVars(varsQuestion);

            // Collects v1, v2, … in order and stops at the first missing index, so with v1, v2 and
            // v4 defined only v1 and v2 become inputs.
            ArrayList<String> inputVariablenList = new ArrayList<>();
            boolean otherVar = true;
            int i = 1;
            while (otherVar) {
                String var = "v" + i;
                if (varsQuestion.getVars().containsKey(var))
                    inputVariablenList.add(varsQuestion.getString(var));
                else otherVar = false;
                i++;
            }
            String[] inputVariablen = new String[inputVariablenList.size()];
            int count = 0;
            for(String var : inputVariablenList) {
                inputVariablen[count] = var;
                count++;
            }
            bewertungConf.setDynamicCheckEingabewerte(inputVariablen);

            // Flags the configuration as a scoring run rather than a sample-code test.
            bewertungConf.setScore(true);

            BewerteResultDto bewerteResultDto = null;
            if(useRestService){
                if(sourcecodeBewertungService != null) {
                    bewerteResultDto = sourcecodeBewertungService.bewerte(bewertungConf.getSprache(),bewertungConf,antwort,bewertung,finalScore,grade);
                }
            }else {
                bewerteResultDto = CodeCheckBewerter.bewerte(bewertungConf.getSprache(),bewertungConf,antwort,bewertung,finalScore,grade);
            }

            // Without a result the fallback rating keeps zero points and gets a reason saying the
            // dynamic check did not run.
            if (bewerteResultDto != null) {
                bewertung = bewerteResultDto.getBewertung();
                finalScore = bewerteResultDto.getFinalScore();
            }else {
                bewertung.getBegruendung().clear();
                bewertung.getBegruendung().add("Der dynamische Codecheck konnte nicht durchgeführt werden!");
            }

        }catch (Exception e) {
            // Any failure, including a parse error, replaces the reasons with the exception
            // message; finalScore is then usually still null, so scoreOK grades the fallback.
            String msg = e.getMessage();
            bewertung.getBegruendung().clear();
            bewertung.getBegruendung().add(msg);
        }

        if (finalScore == null) {
            finalScore = scoreOK(bewertung, grade);
        }
        // The answer is wrapped as a string result; achieved points come from the rating and the
        // maximum is grade.
        PluginScoreInfoDto si = new PluginScoreInfoDto(new CalcErgebnisDto(antwort,null,CALCERGEBNISTYPE.STRING),"", bewertung.getErgebnis(), grade, finalScore, "", "");
        si.setHtmlScoreInfo(createHTMLRating(bewertung,0));

        return si;
    }

    /**
     * Full points give OK, at least half but not all give TEILWEISE_OK, anything lower FALSCH;
     * with a total of 2, 2 is OK, 1.2 partial and 0.9 wrong. The first test is exact double
     * equality.
     */
    private Score scoreOK(Bewertung bewertung, double grade) {
        if (bewertung.getErgebnis() == bewertung.getGesamtpunkte()) {
            return Score.OK;
        } else if (bewertung.getErgebnis() < bewertung.getGesamtpunkte() && bewertung.getErgebnis() >= bewertung.getGesamtpunkte()/2){
            return Score.TEILWEISE_OK;
        } else return Score.FALSCH;
    }

    // Anzeige und Korrektur

    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
    }

    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
    }

    /**
     * Emits one div per rating node, indented 25px per level; children are appended after the
     * closing tag, so they are siblings, not nested. The root line shows the summed raw points of
     * its direct children and then the scaled points, e.g. "Gesamtbewertung: 6.0/8.0 --> 1.5/2.0".
     * Only leaf nodes list their reasons.
     */
    private String createHTMLRating(Bewertung bewertung,int ebene) {
        String output = "";
        output = output + "<div style=\"margin-left:"+(ebene*25)+"px;\">";
        if (ebene==0) {
            double ges = 0;
            double erg = 0;
            for (Bewertung bew : bewertung.getSubbewertungen()) {
                ges += bew.getGesamtpunkte();
                erg += bew.getErgebnis();
            }
            // Names and reasons are escaped so characters like < or & show as text instead of
            // markup.
            output = output + escapeHtml(bewertung.getName()) + ": " + erg + "/" + ges + " --> " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
        }else {
            output = output + escapeHtml(bewertung.getName()) + ": " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
        }
        if (bewertung.getSubbewertungen() == null || bewertung.getSubbewertungen().isEmpty()) {
            output = output+ ": ";
            for (String begruendung : bewertung.getBegruendung()) {
                output = output + escapeHtml(begruendung);
                output = output + " ";
            }
        }
        output = output+"</div>";
        for (Bewertung subbewertung: bewertung.getSubbewertungen()) {
            output = output+createHTMLRating(subbewertung,ebene+1);
        }
        return output;
    }

    /**
     * Replaces &, <, >, " and ' with entities, leaves every other character as is and returns null
     * for null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Plain-text form of the rating tree: one line per node, indented by one tab per level, with
     * leaf reasons appended; unlike the HTML form the root shows no summed raw points.
     */
    public String createTextualRating(Bewertung bewertung,int ebene) {
        String output = "";
        String tab = "\t";

        for (int i = 0; i<ebene; i++) {
            output = output+tab;
        }
        output = output+bewertung.getName() + ": " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
        if (bewertung.getSubbewertungen() == null || bewertung.getSubbewertungen().isEmpty()) {
            output = output + ": ";
            for(String begruendung : bewertung.getBegruendung()) {
                output = output + begruendung;
                output = output + " " ;
            }
        }
        for (Bewertung subbewertung: bewertung.getSubbewertungen()) {
            output = output + "\n";
            output = output+createTextualRating(subbewertung,ebene+1);
        }
        return output;
    }

    /**
     * Tests the sample solution for a configuration and returns a readable report, or a message
     * when the test fails or any exception occurs.
     */
    public String testeMustercode(String sprache, String config, VarHashDto vars)  {


        // Default relative tolerance of 0.01, used only when the configuration names none.
        ToleranzDto toleranzDto = new ToleranzDto(0.01, TOLERANZMODE.RELATIV);

        String output = "";

        ObjectMapper mapper = new ObjectMapper();
        String configurationJSON = reQuoteJSON(config);

        try {
            BewertungConfiguration bewertungConf = mapper.readValue(configurationJSON, BewertungConfiguration.class);

            if (bewertungConf.getToleranz() == null) {
                bewertungConf.setToleranz(toleranzDto);
            }

            bewertungConf.setVars(vars);

            // Inputs from v1, v2, … are only filled in for the INTERNE_VARIABLEN check type; other
            // types keep the inputs from the configuration.
            if (bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
                ArrayList<String> inputVariablenList = new ArrayList<>();
                boolean otherVar = true;
                int i = 1;
                while (otherVar) {
                    String var = "v" + i;
                    if (vars.getVars().containsKey(var))
                        inputVariablenList.add(vars.getString(var));
                    else otherVar = false;
                    i++;
                }
                String[] inputVariablen = new String[inputVariablenList.size()];
                int count = 0;
                for (String var : inputVariablenList) {
                    inputVariablen[count] = var;
                    count++;
                }
                bewertungConf.setDynamicCheckEingabewerte(inputVariablen);
            }

            BewerteResultDto bewerteResultDto = null;
            if(useRestService){
                if(sourcecodeBewertungService != null) {
                    bewerteResultDto = sourcecodeBewertungService.testmustercode(sprache,bewertungConf);
                }
            }else {
                bewerteResultDto = CodeCheckBewerter.testMustercode(sprache,bewertungConf);
            }

            if (bewerteResultDto != null) {

                Bewertung bewertung = bewerteResultDto.getBewertung();

                // A missing rating means the evaluator rejected or could not test the
                // configuration, and the message explains why.
                if (bewertung == null) {
                    output = bewerteResultDto.getMsg();
                } else {
                    // Report layout: the total, then the textual rating tree, then the program
                    // output after an AUSGABE heading.
                    output = "Ergebnis: " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
                    output = output + createTextualRating(bewertung, 0);

                    output = output + "\n\nAUSGABE:\n";
                    output = output + bewertung.getOutput();
                }

            }else {
                output = "Mustercode konnte nicht bewertet werden da der dynamisch Codecheck nicht funktioniert!";
            }



        } catch (Exception e) {
            output = "Konnte die Konfiguration nicht testen. Exception:" + e.toString();
        }


        return output;
    }

    /**
     * Ace editor scripts from one base server: the core, syntax modes for java, javascript, c_cpp,
     * perl and mysql, and the monokai theme.
     */
    public List<JavascriptLibrary> javascriptLibraries() {
        Vector<JavascriptLibrary> libs = new Vector<JavascriptLibrary>();

        String server = "https://downloads.example/download/public/javascript/";

        // wird für das beispiel -> CodeEditor gebraucht
        libs.add(new JavascriptLibrary(server, "src-noconflict/ace.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/mode-java.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/mode-javascript.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/mode-c_cpp.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/mode-perl.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/mode-mysql.js"));
        libs.add(new JavascriptLibrary(server, "src-noconflict/theme-monokai.js"));

        return libs;
    }

    @Override
    public PluginDto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        // Returns a CodeCheckPluginDto whose language starts as "java".
        return new CodeCheckPluginDto(params,name,nr);
    }





    public String getVersion() {return version;}
    public String[] getHelpfiles() {return helpfiles;}
    public String[] getJavascriptLibs() {return javascriptLibs;}
    public boolean isJavaScript() {return javaScript;}
    /**
     * Name of the JavaScript function the page calls to set up the plugin, used because
     * isJavaScript returns true.
     */
    public String getInitPluginJS() {return initPluginJS;}


}
