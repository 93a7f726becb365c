/*
 * Wraps an electronic circuit, given as the plugin's config text, as a question plugin. The
 * constructor strips surrounding quotes and parses the text with a shared static parser into an
 * ELSchaltung, and later calls use that object for text, datasets, variables, drawings and Maxima
 * strings. parseDrawParams has to run before paint: it sets the mode, print flags and image size
 * and solves the reduced circuit, and paint then sets up the axes and draws the circuit.
 * parserPlugin answers "U<name>" or "I<name>" requests. It loads the component values, reduces the
 * network, applies the source and frequency, and returns that component's complex voltage or
 * current. If parsing fails, circuit stays null and most methods return empty results or draw an
 * error message.
 */
package at.letto.plugins.schaltung;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.complex.Transfer;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.schaltung.elektronik.ELParser;
import at.letto.plugins.schaltung.elektronik.ELSchaltung;
import at.letto.plugins.schaltung.zweipol.ZPParser;
import at.letto.plugins.schaltung.zweipol.Zweipol;
import at.letto.plugins.service.BasePluginDrawExtension;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;
import at.letto.plugins.service.PluginResource;
import at.letto.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class PluginElektronik extends BasePluginDrawExtension {

    /**
     * Returned unchanged by getVersion.
     */
    private String version = "1.1";
    /**
     * getHelp reads entry 0 before the parser's own help text and entry 1 after it, so the order
     * of the two paths matters.
     */
    private String[] helpfiles = {
            "plugins/schaltung/Elektronik1.html",    // Plugin Help von der Code-Implementation
            "plugins/schaltung/Elektronik2.html"     // Plugin Help von der Code-Implementation
    };
    private String[] javascriptLibs = {
            "plugins/plugintools.js"
    };
    private String   initPluginJS = "initPluginElektronik";

    /**
     * mode is reset to UNKNOWN at the start of every parseDrawParams call, and paint draws the
     * circuit only in SCHALTUNG mode.
     */
    private enum PRINTMODE {UNKNOWN, SCHALTUNG}

    // Elektronik-Parser
    protected static ELParser elparser = null;

    // Elektronik
    protected ELSchaltung circuit;

    // -------------------------------------------------------------------------------------------------------
    //    I N T A R E S S E  MEMBER
    // -------------------------------------------------------------------------------------------------------
    protected PRINTMODE mode = PRINTMODE.UNKNOWN;
    /**
     * Pixels per grid cell; the circuit itself is drawn at SM*2 pixels per unit, and the image
     * size is (cells*SM+SM)*2, e.g. 10 cells wide gives (200+20)*2 = 440 pixels.
     */
    protected int SM = 20; // 20 Pixel je Raster
    /**
     * Set in parseDrawParams only when the "w" or "werte" option is present.
     */
    protected boolean printwerte = false; // nur Schaltsymbole ohne Werte ausgeben

    private double f; // Signalfrequenz
    private Complex I; // Strom im Eingangszweig
    private Complex U; // Spannung an Eingangszweipol

    /**
     * Replaced in parseDrawParams; this all-false default applies only if paint runs before any
     * draw parameters were parsed.
     */
    SchaltungsPrintMode printmode = new SchaltungsPrintMode(false,false,false,false);


    /**
     * Each pattern matches the whole name, and the named group takes everything after the leading
     * letter, e.g. "UR1" gives R1.
     */
    private static Pattern patternU = Pattern.compile("^U(?<name>.*)$");
    private static Pattern patternI = Pattern.compile("^I(?<name>.*)$");

    public PluginElektronik(String name, String params) {
        super(name, params);
        // " am Anfang und Ende loeschen
        if (config.startsWith("\"")) {
            // Removes at most one quote at the start and one at the end, so a config of "abc" in
            // quotes is parsed as abc.
            config = config.substring(1);
        }
        if (config.endsWith("\"")) {
            config = config.substring(0, config.length() - 1);
        }
        // -------------------------------------------------------------------------------------------------------
        //    P L U G I N
        // -------------------------------------------------------------------------------------------------------
        // Hilfe-Dateiname ohne Verzeichniss und ohne '.html'
        wikiHelp = "Elektronik";
        // Wenn false muss die Methode getHelpfiles()[0] und getHelpfiles()[1] die Help bereitstellen
        defaultPluginConfig = true;

        // Elektronik-Parser
        if (elparser==null) {
            // The parser is static and built only once for all instances; if construction throws,
            // elparser stays null, and the parse call below then throws and is caught, which
            // leaves circuit null.
            try {
                elparser = new ELParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        }

        // On any parse failure the constructor returns early, so parsePluginParameters is skipped
        // and circuit stays null for every later call.
        try {
            circuit = elparser.parseELSchaltung(config);
        } catch (Exception e) {
            circuit = null;
            return;
        }
        parsePluginParameters(params);
    }

    /*
     #########################################################################################################
     *********************************************** P L U G I N   F U N K T I O N E N *****************************************
     #########################################################################################################
     */

    @Override   // Redefinierte Funktion: erzeuge die Angabe als Text
    public String getAngabe(String params) {
        // With no parsed circuit the question text is empty.
        if (circuit==null) return "";
        String ret="";
        ret = circuit.getAngabe(params);
        return ret;
    }

    @Override   // Redefinierte Funktion: erzeuge datasets für WSR-Plugin Arbeitsblätter
    public List<PluginDatasetDto> generateDatasets() {
        // Component datasets come from the circuit first, then a fixed frequency dataset f (30-300
        // Hz) is appended; without a circuit the list is empty.
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
        if (circuit != null) {
            // -------------------------------------------------------------------------------------------------------
            //    Bauteilwerte
            // -------------------------------------------------------------------------------------------------------
            circuit.generateDatasets(datasetDtoList);

            // Frequenzen
            datasetDtoList.add(new PluginDatasetDto("f", "30-300", "Hz", true));
        }
        return datasetDtoList;
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret;
        // Any exception, including a null circuit, yields an empty variable list instead of an
        // error.
        try {
            ret = circuit.getVars();
        } catch (Exception ex) {
            ret = new Vector<>();
        }
        return ret;
    }

    @Override
    public String getHelp() {
        // The help is built as help page 1, then the parser template, then help page 2; a missing
        // resource or a null parser falls back to the fixed message.
        try {
            String help = "";

            // erste Plugin-Hilfeseite einlesen
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[0]));

            // Parser-Template einfügen

            help += elparser.getHelp();

            // zweite Plugin-Hilfeseite einlesen
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[1]));

            return help;
        } catch (Exception e) {
            return "<h1>Plugin-Template</h1>Help ist noch nicht konfiguriert!";
        }
    }

    @Override   // Redefinierte Funktion: Bild malen
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        if (circuit == null) {
            // Paints only the error text; the background and draw elements are skipped.
            paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
            return;
        }

        // Image Hintergrund auf Weiß setzen
        g.setColor(Color.white);
        // width and height come from the last parseDrawParams call.
        g.fillRect(0, 0, width, height);

        switch (mode) {
            // -------------------------------------------------------------------------------------------------------
            //    S C H A L T U N G
            // -------------------------------------------------------------------------------------------------------
            case SCHALTUNG:
                // Parameter für paintDrawElements(,)
                frameSize = 0;
                // Needs at least two axes: both origins sit three cells in from the left and
                // bottom edges, both axes use SM*2 pixels per unit, and the y scale is negative so
                // values grow upward.
                if (achsen.size()>1) {
                    achsen.get(0).setOrigin(3 * SM);
                    achsen.get(1).setOrigin(height - 3 * SM);
                    achsen.get(0).setPixelProEinheit(SM * 2);
                    achsen.get(1).setPixelProEinheit(-SM * 2);
                    achsen.get(0).setMaxpixel(width);
                    achsen.get(1).setMaxpixel(height);
                }
                // Draw elements are painted with true before the circuit and with false at the end
                // of the method, so they are split around the circuit drawing.
                paintDrawElements(g,true);

                g.setStroke(new BasicStroke(2));
                // Draws with a 2-pixel stroke at the same SM*2 scale as the axes, using the print
                // mode built in parseDrawParams.
                circuit.paintS(g, 0, 0, SM*2,printmode,0);

                break;
            // -------------------------------------------------------------------------------------------------------
            default:
                // Reached when the mode text was not "s" or "schaltung", because only that mode
                // sets SCHALTUNG.
                paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
        }
        paintDrawElements(g,false);
    }

    @Override   // Redefinierte Funktion: Abarbeiten aller Parameter, die mit ; getrennt sind
    public void parseDrawParams(String params,PluginQuestionDto q,PluginImageResultDto pluginImageResultDto) {

        // The base class parses its parameters first; mode is reset before the null check so a
        // stale mode from an earlier call cannot survive.
        super.parseDrawParams(params,q,pluginImageResultDto);
        VarHash vars = new VarHash(q.getMvars());
        mode = PRINTMODE.UNKNOWN;
        if (circuit==null) return ;
        String[] pa=null;
        // All ';'-separated parts go to parseDrawParameters, and only the first part is kept as
        // the mode string; the component values are then loaded from the question variables.
        String[] parameters = params.split(";");
        if (parameters!=null && parameters.length>0) params = parameters[0];
        parseDrawParameters(parameters);

        // Werte und umrechnen
        setWerte(vars,new PluginCalcParamsQuestionInfo(q));

        // Standard-Modus: Schaltung
        if (params == null || params == "") params = "S";
        // A mode string that does not start with a letter gets the default mode in front, e.g.
        // "50" becomes "S 50".
        if (!params.matches("^[a-zA-Z].*")) params = "S " + params;
        Matcher m;
        // Group 1 is the leading letters and group 2 the rest after one separator, e.g. "Bode
        // F,w70" gives mode "bode" and options F and w70; only the schaltung/s mode is handled
        // here.
        if ((m = Pattern.compile("^([a-zA-Z]+)(?:[\\s\\,\\;](.*))?$").matcher(params)).find()) {
            String modus = m.group(1).toLowerCase().trim();
            // Parameter einzeln in Typen aufteilen
            pa = m.group(2) != null ? m.group(2).split("\\s*[,;]\\s*") : null;

            Zweipol ZpC;
            if (modus.equals("schaltung") || modus.equals("s")) {
                // The circuit's reduced two-pole is the one that calculateCircuit later solves.
                ZpC = circuit.getZpRed();           // reduzierte Schaltung Zweipolparser
                mode = PRINTMODE.SCHALTUNG;
                // Parameter berücksichtigen
                printwerte=false;
                if (pa!=null && pa.length>0) {
                    for (String p : pa) {
                        // Options are compared case-insensitively; only "w" or "werte" switch on
                        // printing of values.
                        switch (p.toLowerCase()) {
                            case "w":
                            case "werte":
                                printwerte = true;
                                break;
                        }
                    }
                }
                // The print mode carries the values flag and the circuit's underline setting, and
                // calcS is called with it before the width and height are read.
                printmode = new SchaltungsPrintMode(printwerte,false,false,circuit.UIunderline);
                circuit.calcS(printmode);

                // Breite und Höhe der Schaltung in Rastern
                width  = (circuit.getSb()*SM+SM) * 2;
                height = (circuit.getSh()*SM+SM) * 2;

                // Berechnungen durchführen
                try {
                    // Calculation errors are swallowed, so the circuit is still drawn even when
                    // solving fails.
                    calculateCircuit(ZpC, vars);
                } catch (Exception e) {}
            }
        }

        // zusätzliche Parameter verarbeiten
        if (pa != null && pa.length > 0) {
            for (String p : pa) {
                // An option of "w" followed by digits sets the image width in percent, capped at
                // 100, e.g. "w70" gives 70 and "w150" gives 100; a plain "w" only turns on
                // printing of values.
                for (MatchResult mm : RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
                    imageWidthProzent = Integer.parseInt(mm.group(1));
                    if (imageWidthProzent<0) imageWidthProzent=1;
                    if (imageWidthProzent>100) imageWidthProzent=100;
                }
            }
        }

        // Berechnungen für Bild durchführen
        calculateDrawParameters(vars,q);
    }

    /*
     #########################################################################################################
     *********************************************** S C H A L T U N G S - R E C H E N   I N T E R N *************
     #########################################################################################################
     */

    /**
    * Schaltung berechnen
    */
    private void calculateCircuit(Zweipol Zp, VarHash vars) {
        f = 50.0;
        if (vars.getErgebnis("f") != null) f = vars.getErgebnis("f").toDouble();
        U = new Complex(1.0);
        I = null;
        CalcErgebnis Ucalc = vars.getErgebnis("U" + Zp.getName());
        if (Ucalc != null) U = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL)).toComplex();
        Zweipol Q = circuit.getQuelle();
        if (Q != null) {
            if (Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw) U = new Complex(Q.getBTwert());
            if (Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR) U = new Complex(-Q.getBTwert());
            if (Q instanceof ZPParser.ZPI) I = new Complex(Q.getBTwert());
            if (Q instanceof ZPParser.ZPIR) I = new Complex(-Q.getBTwert());
        }
        // The impedances are computed at f before the voltage and current are applied; setI runs
        // only when a current source was found.
        Zp.calcZ(f);
        Zp.setU(U);
        if (I!=null) Zp.setI(I);
    }


    // -------------------------------------------------------------------------------------------------------
    //    W E R T E   U M R E C H N E N
    // -------------------------------------------------------------------------------------------------------
    /**
     * setzt die Bauteilwerte aller R-, Z-, L-, Q- und C-Zweige aus den Werten der Frage
     */
    protected void setWerte(VarHash vars, CalcParamsQuestionInfo q) {
        // Only components whose names start with R, Z, L, Q or C are handled. A value of 0 is
        // first replaced by 1e-12, and a value found under the original name then overrides it;
        // any exception keeps the earlier value.
        for (Zweipol zx : circuit.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
                if (zx.getBTwert() == 0) zx.setBTWert(new CalcDouble(1e-12));
                try {
                    String name = zx.getOriginName();
                    CalcErgebnis x = getWert(name,q);
                    if (x != null) {
                        zx.setBTWert(x);
                    }
                } catch (Exception e) {}
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------
    //    M A X I M A   R E C H E N
    // -------------------------------------------------------------------------------------------------------
    /**
     * liefert einen Maxima-String zur Vorgabe der Bauteilgrößen
     * @param vars      variablen zur Berechnung der numerischen Bauteilwerte
     * @return  String
     */
    protected String getMaximaAngabe(VarHash vars) {
        // Builds e.g. "A:[R1=100.0,C1=1.0E-6]" from R, L and C components that have a value in
        // vars; when none has one, the result is "A:[]".
        String m = "A:", sp = "[";
        for(Zweipol zx : circuit.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C")) {
                Double x = vars.getErgebnis(zx.getName()) != null ? vars.getErgebnis(zx.getName()).toDouble() : null;
                if (x != null) {
                    m += sp + zx.getName() + "=" + x;
                    sp = ",";
                }
            }
        }
        if (sp.equals("[")) m += "[]";
        else m += "]";
        return m;
    }

    // -------------------------------------------------------------------------------------------------------
    //    T R A N S F E R F U N K T I O N   M A X I M A
    // -------------------------------------------------------------------------------------------------------
    private String getTransferString(String params, PluginQuestionDto q, String ges, VarHash vars) {
        // The script is the circuit's Maxima text, then the component list, then the target: a
        // voltage divided by Ue, a current divided by Ie, or the name as given (e.g. "UR1" gives
        // "Ges:UR1/Ue$"), and finally the simplified standard form.
        String m = getMaxima(params, q,new PluginMaximaCalcModeDto(true,false));
        m += "$" + getMaximaAngabe(vars) + "$";

        if (ges.startsWith("U")) m+="Ges:"+ges+"/Ue$";
        else if (ges.startsWith("I")) m+="Ges:"+ges+"/Ie$";
                else m+="Ges:"+ges+"$";

        m += "standard_form(ratsimp(ev(Ges,A)),3)";

        System.out.println("Maxima:"+m);
        // Maxima ausführen

        CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA,false,new PluginCalcParamsQuestionInfo(q));
        try {
            // A Maxima timeout yields an empty string; the Maxima session is closed on both paths.
            m = maxima.execute(m).getOut();
        } catch (MaximaTimeoutException e) {
            m="";
        }
        maxima.close();
        System.out.println("liefert:"+m);
        return m;
    }

    public Transfer getTransfer(String params, PluginQuestionDto q, String ges, VarHash vars) {
        // The Maxima result is parsed as a transfer function in the variable s.
        return 	Transfer.parseString("s",getTransferString(params,q,ges,vars));
    }

    public ELSchaltung getCircuit() {
        return circuit;
    }

    public void setCircuit(ELSchaltung circuit) {
        this.circuit = circuit;
    }

    // Image Templates liefert Templates für dieses Plugin
    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>();

        // Im Folgenden die Bild-Templates definieren

        String gs = "[PIG "+getName()+" \"", ge="\"/]";

        // The circuit template is always added. Bode and locus templates are added only for
        // four-poles, phasor templates only for two-poles, and a null circuit stops the list after
        // the first entry.
        ret.add(new String[]{"Schaltung", gs+"S w50"+ge, "Params: W..mit Werten"});
        try {
            if (circuit.isVierpol()) ret.add(new String[]{"Bodediagramm", gs+"Bode F,w70"+ge, "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
            if (circuit.isVierpol()) ret.add(new String[]{"Ortskurve", gs+"OK w70"+ge, "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
            if (circuit.isZweipol()) ret.add(new String[]{"Zeigerdiagramm", gs+"ZD w70"+ge, "Params: U..nur Spannungen,I..nur Str\u00f6me,U5,f40,P(Ue,UR1)"});
            if (circuit.isZweipol()) ret.add(new String[]{"Zeigerdiagramm Ue,Ie", gs+"ZD w70,P(Ue,Ie)"+ge, "Params: U..nur Spannungen,I..nur Str\u00f6me,U5,f40,P(Ue,UR1)"});
        } catch (Exception e) {}

        return ret;
    }

    /**
     * Schaltungs-String nach Maxima
     *
     * params, Frage, O-Status
     */
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        // Without a parsed circuit the Maxima text is empty.
        if (circuit != null) {
            String ret = "";
            ret = circuit.getMaxima(pluginMaximaCalcMode);
            return ret;
        } else {
            return "";
        }
    }

    /**
     * berechnet Spannung (Parameter "U&lt;Bauteil&gt;") oder Strom (Parameter "I&lt;Bauteil&gt;") eines Bauteils
     *
     * @param vars   Variablen für Subsitution
     * @param cp     Rechenparameter
     * @param params weitere Parameter
     * @return Ergebnis oder null
     */
    @Override
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... params) {
        // Returns null in Maxima mode; otherwise exactly one string parameter is accepted, and any
        // other input ends in the exception at the end of the method.
        if (cp.calcmode == CALCMODE.MAXIMA) return null;
        if (params.length == 1 && params[0] instanceof CalcString) {
            String pName = ((CalcString) params[0]).toStringUnquoted().trim();

            String mode = "";
            String btName = "";

            Matcher m;
            if ((m = patternU.matcher(pName)).find()) {
                btName = m.group("name");
                mode = "U";
            }
            // The name's first letter decides which of the two patterns matches; with neither,
            // mode stays empty and the request is rejected below.
            if ((m = patternI.matcher(pName)).find()) {
                btName = m.group("name");
                mode = "I";
            }

            if (circuit == null || btName.length() < 1 || mode.length() < 1)
                throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
            // Only passive circuits are solved.
            if (!circuit.isPassiv())
                throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
            setWerte(vars, cp.q);
            // Schaltung Reduzieren
            circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
            // A current of exactly 0.0 stands for no current source, so a current source whose
            // value is 0 is not applied either.
            double I = 0.0;
            Complex U;
            // Voltage and source handling follow the same rules as calculateCircuit: "U"+name if
            // defined, else 1, and a voltage source overrides it.
            if (vars.getErgebnis("U" + circuit.getZp().getName()) != null) {
                CalcErgebnis Ucalc = vars.getErgebnis("U" + circuit.getZp().getName());
                Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                U = Ucalc.toComplex();
            } else {
                U = new Complex(1.0); // Spannung = 1
            }
            if (circuit.getQuelle() != null) {
                Zweipol Q = circuit.getQuelle();
                if (Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw) U = new Complex(Q.getBTwert());
                if (Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR) U = new Complex(-Q.getBTwert());
                if (Q instanceof ZPParser.ZPI) I = Q.getBTwert();
                if (Q instanceof ZPParser.ZPIR) I = -Q.getBTwert();
            }
            double f = 50.0;
            if (vars.getErgebnis("f") != null) f = vars.getErgebnis("f").toDouble();
            //  Schaltung Berechnen
            circuit.getZp().calcZ(f);
            circuit.getZp().setU(U);
            if (I != 0.0) circuit.getZp().setI(I);
            // Wert suchen
            Zweipol Zx = circuit.getZweipol(btName);
            if (Zx == null) {
                throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
            }
            CalcErgebnis ret = null;
            switch (mode) {
                case "U":
                    // The voltage is returned with unit V and the current with unit A, both as
                    // complex values.
                    ret = new CalcComplexEinheit(Zx.getU(), Einheit.parseEinheit("V"));
                    break;

                case "I":
                    ret = new CalcComplexEinheit(Zx.getI(), Einheit.parseEinheit("A"));
                    break;
            }
            if (ret != null) return ret;
        }
        // Reached when the parameters are not a single string or no result was set.
        throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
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
