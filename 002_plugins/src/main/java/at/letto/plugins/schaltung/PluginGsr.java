/*
 * Plugin that parses its quoted config text once, in the constructor, into a circuit (Schaltung)
 * using a parser shared by all instances. Maxima text, task text, datasets and variable lists are
 * then handed to that circuit. parseDrawParams must run before paint. It sets the mode and print
 * mode, sizes the image from the circuit's calcS result, and pushes component values and U/I
 * results into the components. paint then sets up the axes and draws the circuit. If parsing
 * failed, the circuit stays null: the delegating methods return empty results and paint draws an
 * error text.
 */
package at.letto.plugins.schaltung;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.GSParser;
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

public class PluginGsr extends BasePluginDrawExtension {

    private String version = "1.2";

    private String[] helpfiles = {
            "plugins/schaltung/Gsr1.html",
            "plugins/schaltung/Schaltung.html",
            "plugins/schaltung/Gsr2.html"
    };

    private String[] javascriptLibs = {
            "plugins/plugintools.js",
    };

    private String initPluginJS = "initPluginGsr";

    /**
     * Shared across all instances and created by the first constructor that finds it null. If
     * creation throws, it stays null, so the parse call below fails, its exception is swallowed,
     * and circuit stays null.
     */
    protected static GSParser gsparser=null; //Parser für Zweipolbeschreibungen
    protected Schaltung circuit;

    //Modus in dem das PIG interpretiert wird

    /**
     * Modus ist noch nicht bestimmt
     */
    public final static int UNKNOWN=0;
    /**
     * Es wird die Schaltung ausgegeben mit Bauteilen.
     */
    public final static int SCHALTUNG=1;
    public final static int ON =5;
    public final static int OFF =6;

    /**
     * Set by parseDrawParams; anything other than SCHALTUNG makes paint draw an error message
     * instead of the circuit.
     */
    protected int mode=UNKNOWN;

    /**
     * Pixels per half grid unit: paint and the size calculation use 2*SM = 40 pixels per component
     * grid step.
     */
    protected int SM=20; //Skalierungsfactor

    public SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

    /**
     * Konstruktor des Pig-Elements
     * @param name Name des Plugins
     * @param params Parameter des Pig-Elements
     */
    public PluginGsr(String name, String params) {
        super(name, params);
        // Removes at most one leading and one trailing double quote, so "\"S\"" becomes S before
        // parsing.
        if (config.startsWith("\"")) config=config.substring(1);
        if (config.endsWith("\"")) config=config.substring(0, config.length()-1);
        this.wikiHelp="Gsr";
        this.defaultPluginConfig = true;
        if (gsparser==null) {
            try {
                gsparser=new GSParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        }
        try {
            // Any parse exception is swallowed, leaving circuit null, which every delegating
            // method checks first.
            circuit=gsparser.parseSchaltung(config);
        } catch (Exception e) {
        }
        parsePluginParameters(params);
    }

    @Override
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        if (circuit==null) return "";
        return circuit.getMaxima(pluginMaximaCalcMode);
    }

    public String getAngabe(String params) {
        if (circuit==null) return "";
        String ret="";
        ret=circuit.getAngabe(params);
        return ret;
    }

    public List<PluginDatasetDto> generateDatasets() {
        List<PluginDatasetDto> datasetDtoList=new ArrayList<>();
        if (circuit!=null) circuit.generateDatasets(datasetDtoList);
        return datasetDtoList;
    }

    public Vector<String> getVars() {
        if (circuit==null) return new Vector<>();
        return circuit.getVars();
    }

    @Override
    public String getHelp() {
        try {
            String help = "";
            help+= PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[0]));

            help+= PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[1]));
            help+= gsparser.getHelp();

            help+= PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[2]));
            return help;
        } catch (Exception e) {
            return "<h1>Plugin-Template</h1>Help ist noch nicht konfiguriert!";
        }
    }


    /**
     * Draw elements are painted twice, once with true before the circuit and once with false after
     * it. The original stroke is saved and restored between the two passes.
     */
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        if (circuit==null) {paintFehler(g, "Schaltung konnte nicht interpretiert werden!");return;}
        Stroke sa=g.getStroke();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        switch (mode) {
            case SCHALTUNG: {
                frameSize=0;
                //Komplette Benutzung des Platzes
                if (achsen.size()>1) {
                    // Origins sit 3*SM pixels from the left and bottom edges. The negative y scale
                    // makes values grow upward, and one unit equals 2*SM, the same scale passed to
                    // paintS.
                    achsen.get(0).setOrigin(3*SM);
                    achsen.get(1).setOrigin(height-3*SM);
                    achsen.get(0).setPixelProEinheit(SM*2);
                    achsen.get(1).setPixelProEinheit(-SM*2);
                    achsen.get(0).setMaxpixel(width);
                    achsen.get(1).setMaxpixel(height);
                }
                paintDrawElements(g, true);
                g.setStroke(new BasicStroke(2f));
                circuit.paintS(g, 0, 0, 2*SM, printmode, 0);
                break;
            }
            default: {
                paintDrawElements(g, true);
                paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
            }
        }
        g.setStroke(sa);
        paintDrawElements(g, false);
    }

    @Override
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        super.parseDrawParams(params, q, pluginImageResultDto);

        VarHash vars=new VarHash(q.getMvars());

        // Leaves early without a circuit, after the base class has still parsed its own draw
        // parameters.
        if (circuit==null) return;

        String[] pa=null;

        //Zerlegend er Parameter
        String[] parameters = params.split(";");
        if (parameters!=null && parameters.length>0) {
            params=parameters[0];
        }
        parseDrawParameters(parameters);
        setWerte(q);

        // A null mode string defaults to "S". Text not starting with a letter gets "S " prefixed,
        // so "W" stays as is but "50" becomes "S 50".
        if (params==null || params=="") params="S";
        if (!params.matches("^[a-zA-Z].*")) params = "S "+params;

        Matcher m;
        // Group 1 holds the leading letters, and group 2 holds the rest after a space, comma or
        // semicolon. For "S W,w50", modus is "s" and pa is ["W","w50"].
        m = Pattern.compile("^([a-zA-Z]+)(?:[\\s\\,\\;](.*))?$").matcher(params);
        if (m.find()) {
            String modus=m.group(1).toLowerCase().trim();
            if (m.group(2)!=null) pa=m.group(2).split("\\s*[,;]\\s*");
            if (modus.equals("schaltung") || modus.equals("s")) {
                mode=SCHALTUNG;
                printmode = printmode.setPrintWerte(false);
                // calcS must run first because it computes the Sh and Sb grid sizes used below.
                // With Sh=10 the width is (10*20+20)*2 = 440 pixels.
                circuit.calcS(printmode);
                width=(circuit.getSh()*SM+SM)*2;
                height=(circuit.getSb()*SM+SM)*2;
                if (pa!=null && pa.length>0) for (String p : pa) {
                    switch (p.toLowerCase()) {
                        case "w":
                        case "werte":{
                            printmode=printmode.setPrintWerte(true);
                            break;
                        }
                        default: {

                        }
                    }
                }
                // Reads results named "U"+name and "I"+name from the question variables, optimised
                // numerically. The first failure ends the loop silently, so later components keep
                // their previous values.
                try {
                    Vector<Zweipol> zpl = new Vector<>();
                    circuit.calcBauteilListe(zpl);
                    for (Zweipol z:zpl) {
                        z.setUI(vars.getErgebnis("U"+z.getName()).optimize(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)),
                                vars.getErgebnis("I"+z.getName()).optimize(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
                    }
                } catch (Exception e) {

                }
            } else {
                mode=UNKNOWN;
            }
        }
        // Options like "w50" set the image width percentage, here 50, kept within 1..100. This
        // runs whatever the mode.
        if (pa!=null && pa.length>0) for (String p:pa) {
            for (MatchResult mm:RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
                imageWidthProzent=Integer.parseInt(mm.group(1));
                if (imageWidthProzent<0) imageWidthProzent=1;
                if (imageWidthProzent>100) imageWidthProzent=100;
            }
        }
        calculateDrawParameters(vars, q);
    }



    public Schaltung getCircuit() {
        return circuit;
    }

    public void setCircuit(Schaltung circuit) {
        this.circuit = circuit;
    }

    /**
     * Only components whose names start with R, Z, L, Q or C get a value. It is looked up by their
     * origin name; a null result or an exception leaves the component unchanged. The caller has
     * already ensured circuit is non-null.
     */
    protected void setWerte(PluginQuestionDto q) {
        for (Zweipol zx:circuit.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") ||
                    zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
                try {
                    String name=zx.getOriginName();
                    CalcErgebnis x=this.getWert(name, new PluginCalcParamsQuestionInfo(q));
                    if (x!=null) {
                        zx.setBTWert(x);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Builds a list such as "A:[R1=100.0,C1=0.001]" from the R, L and C components that have a
     * result in vars, or "A:[]" if none do. sp turns into a comma after the first entry.
     */
    protected String getMaximaAngabe(VarHash vars) {
        String m="A:";
        String sp="[";
        for (Zweipol zx:circuit.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C")) {
                Double x=vars.getErgebnis(zx.getName())!=null?vars.getErgebnis(zx.getName()).toDouble():null;
                if (x!=null) {
                    m+=sp+zx.getName()+"="+x;
                    sp=",";
                }
            }
        }
        if (sp.equals("[")) m+="[]";
        else m+="]";
        return m;
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<String[]>();
        // Produces one template, "[PIG name \"S W,w50\"/]", which draws the circuit with values at
        // 50 percent width.
        String gs = "[PIG " + this.getName() + " \"";
        String ge = "\"/]";
        ret.add(new String[]{"Schaltung", gs+"S W,w50"+ge, "Params: W..mit Werten"});
        return ret;
    }

    public String getVersion() {
        return version;
    }

    public String[] getHelpfiles() {
        return helpfiles;
    }

    public String[] getJavascriptLibs() {
        return javascriptLibs;
    }

    public String getInitPluginJS() {
        return initPluginJS;
    }
}
