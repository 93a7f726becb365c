/*
 * Draws a three-phase circuit and supplies its question data. The constructor turns the config
 * string into a DSSchaltung with a parser shared by all instances. If that fails, circuit stays
 * null, and the methods fall back to empty results or an error picture. parseDrawParams has to run
 * before paint: it reads the mode and options, takes component values from the question, lays out
 * the circuit and sets the picture size. The datasets, and so the variable names, come from the
 * circuit plus a frequency f of 50 Hz.
 */
package at.letto.plugins.schaltung;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.schaltung.drehstrom.DSParser;
import at.letto.plugins.schaltung.drehstrom.DSSchaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;
import at.letto.plugins.service.BasePluginDrawExtension;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;
import at.letto.plugins.service.PluginResource;
import at.letto.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plugin für Drehstromschaltungen: die Konfiguration wird mit dem DSParser in eine DSSchaltung
 * gewandelt, die gezeichnet wird und ihre Maxima-Gleichungen, Datensätze und Variablen liefert.
 */
public class PluginDsr extends BasePluginDrawExtension {

    private String version = "1.0";
    /**
     * getHelp uses these by position: the first two files, then the parser's own help, then the
     * third file.
     */
    private String[] helpfiles = {"plugins/schaltung/Dsr1.html", "plugins/schaltung/Schaltung.html", "plugins/schaltung/Dsr2.html"};
    private String[] javascriptLibs = {"plugins/plugintools.js"};
    private String initPluginJS = "initPluginDsr";

    /** Parser für die Drehstromschaltungen, wird vom ersten Konstruktor erzeugt */
    protected static DSParser dsparser = null;
    protected DSSchaltung circuit;

    private enum PRINTMODE { UNKNOWN, SCHALTUNG }
    protected PRINTMODE mode = PRINTMODE.UNKNOWN;
    /**
     * Grid size in pixels: the circuit is painted at 2*SM pixels per grid unit.
     */
    protected int SM = 20;
    public SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

    public PluginDsr(String name, String params) {
        super(name, params);
        // Each side is checked on its own, so a lone leading or trailing double quote is removed
        // too.
        if (config.startsWith("\"")) config = config.substring(1);
        if (config.endsWith("\"")) config = config.substring(0, config.length() - 1);
        this.wikiHelp = "Dsr";
        this.defaultPluginConfig = true;
        // Only a call that finds no parser builds one. If building throws, dsparser stays null,
        // the parse below throws, circuit becomes null, and the next instance tries again.
        if (dsparser == null) {
            try {
                dsparser = new DSParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        }
        try {
            circuit = dsparser.parseDSSchaltung(config);
        } catch (Exception e) {
            circuit = null;
            // Returning here skips parsePluginParameters, so params are not read when the config
            // did not parse.
            return;
        }
        parsePluginParameters(params);
    }

    @Override
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        if (circuit == null) return "";
        return circuit.getMaxima(pluginMaximaCalcMode);
    }

    @Override
    public String getAngabe(String params) {
        if (circuit == null) return "";
        return circuit.getAngabe(params) + ", $f={f}$";
    }

    @Override
    public List<PluginDatasetDto> generateDatasets() {
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
        if (circuit != null) {
            circuit.generateDatasets(datasetDtoList);
            datasetDtoList.add(new PluginDatasetDto("f", "50", "Hz", true));
        }
        return datasetDtoList;
    }

    /** die Variablen sind die Namen der Datensätze */
    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        for (PluginDatasetDto d : generateDatasets()) ret.add(d.getName());
        return ret;
    }

    @Override
    public String getHelp() {
        try {
            String help = "";
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[0]));
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[1]));
            help += dsparser.getHelp();
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[2]));
            return help;
        } catch (Exception e) {
            return "<h1>Plugin-Template</h1>Help ist noch nicht konfiguriert!";
        }
    }

    @Override
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        // Without a circuit only the error text is drawn; the background, axes and draw elements
        // are skipped.
        if (circuit == null) { paintFehler(g, "Schaltung konnte nicht interpretiert werden!"); return; }
        Stroke sa = g.getStroke();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        if (mode == PRINTMODE.SCHALTUNG) {
            // With SM = 20, the x origin lies 60 px from the left and the y origin 60 px above the
            // bottom. Both axes use 40 px per unit, the y axis negative so values grow upward.
            // This setup runs only when at least two axes exist.
            frameSize = 0;
            if (achsen.size() > 1) {
                achsen.get(0).setOrigin(3 * SM);
                achsen.get(1).setOrigin(height - 3 * SM);
                achsen.get(0).setPixelProEinheit(SM * 2);
                achsen.get(1).setPixelProEinheit(-SM * 2);
                achsen.get(0).setMaxpixel(width);
                achsen.get(1).setMaxpixel(height);
            }
            paintDrawElements(g, true);
            g.setColor(Color.black);
            g.setStroke(new BasicStroke(2f));
            circuit.paintS(g, 0, 0, 2 * SM, printmode, 0);
        } else {
            paintDrawElements(g, true);
            paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
        }
        g.setStroke(sa);
        paintDrawElements(g, false);
    }

    /** Modus S (Schaltung) mit der Option w (Werte) und der Bildbreite wNN */
    @Override
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        super.parseDrawParams(params, q, pluginImageResultDto);
        // The reset comes first, so a null circuit or a mode the regex rejects leaves UNKNOWN, and
        // paint then shows the error text.
        mode = PRINTMODE.UNKNOWN;
        if (circuit == null) return;
        String[] parameters = params.split(";");
        // Only the part before the first ';' is the mode string, but the whole split array still
        // goes to parseDrawParameters.
        if (parameters.length > 0) params = parameters[0];
        parseDrawParameters(parameters);
        setWerte(q);
        if (params == null || params.isEmpty()) params = "S";
        // A string not starting with a letter is read as options of the default mode. For example,
        // ",W" becomes "S ,W", which gives mode S with the options "" and "W".
        if (!params.matches("^[a-zA-Z].*")) params = "S " + params;
        String[] pa = new String[0];
        // The letters form the mode, and everything after the first space, comma or semicolon is
        // split on commas or semicolons into options. For "S W,w50" the mode is "s" and the
        // options are "W" and "w50".
        Matcher m = Pattern.compile("^([a-zA-Z]+)(?:[\\s\\,\\;](.*))?$").matcher(params);
        if (m.find()) {
            String modus = m.group(1).toLowerCase().trim();
            if (m.group(2) != null) pa = m.group(2).split("\\s*[,;]\\s*");
            if (modus.equals("schaltung") || modus.equals("s")) {
                mode = PRINTMODE.SCHALTUNG;
                // Values are switched off before calcS, so the layout and the size are computed
                // without them, and the w option is applied only afterwards. If getSb() returns 8,
                // the width is (8*20+20)*2 = 360 px.
                printmode = printmode.setPrintWerte(false);
                circuit.calcS(printmode);
                width = (circuit.getSb() * SM + SM) * 2;
                height = (circuit.getSh() * SM + SM) * 2;
                for (String p : pa) if (p.equalsIgnoreCase("w") || p.equalsIgnoreCase("werte")) printmode = printmode.setPrintWerte(true);
            }
        }
        for (String p : pa) {
            // This loop runs over the options whatever the mode. "w50" sets the picture width to
            // 50 percent, and larger numbers are cut to 100.
            for (MatchResult mm : RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
                imageWidthProzent = Integer.parseInt(mm.group(1));
                if (imageWidthProzent < 0) imageWidthProzent = 1;
                if (imageWidthProzent > 100) imageWidthProzent = 100;
            }
        }
        calculateDrawParameters(new at.letto.math.VarHash(q.getMvars()), q);
    }

    /** übernimmt die Werte der Bauteile aus den Variablen der Frage */
    protected void setWerte(PluginQuestionDto q) {
        PluginCalcParamsQuestionInfo qi = new PluginCalcParamsQuestionInfo(q);
        for (Zweipol zx : circuit.getBauteilListe()) {
            try {
                // Each component is looked up by its origin name; a missing value or an exception
                // leaves that component's value unchanged.
                CalcErgebnis x = getWert(zx.getOriginName(), qi);
                if (x != null) zx.setBTWert(x);
            } catch (Exception e) { }
        }
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>();
        // The template uses the same form parseDrawParams reads: circuit mode, values shown, 50
        // percent width.
        ret.add(new String[]{"Schaltung", "[PIG " + this.getName() + " \"S W,w50\"/]", "Params: W..mit Werten"});
        return ret;
    }

    public String getVersion() { return version; }
    public String[] getHelpfiles() { return helpfiles; }
    public String[] getJavascriptLibs() { return javascriptLibs; }
    public String getInitPluginJS() { return initPluginJS; }
}
