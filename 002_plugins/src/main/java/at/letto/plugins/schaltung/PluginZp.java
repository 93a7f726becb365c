/*
 * Turns a two-terminal network description from the plugin config into question text, random
 * datasets, Maxima input and drawings. The constructor parses config once into zp with a parser
 * shared by every instance; every public method returns early or empty when zp is null.
 * parseDrawParams must run before paint, because it sets mode, the image size and the scale and
 * origin fields that paint reads. For Bode and locus plots, parseDrawParams also builds the
 * transfer function G of one component voltage or current. getTransfer feeds Maxima a script made
 * of getMaxima, getMaximaAngabe and the wanted ratio, then parses the simplified reply.
 */
package at.letto.plugins.schaltung;

import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.complex.Transfer;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.ZPParser;
import at.letto.plugins.schaltung.zweipol.Zweipol;
import at.letto.plugins.service.BasePluginDrawExtension;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;
import at.letto.plugins.service.PluginResource;
import at.letto.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class PluginZp extends BasePluginDrawExtension {

    private String version = "1.0";

    private String[] helpfiles = { "plugins/schaltung/Zp1.html",
                                   "plugins/schaltung/Zp2.html" };

    private String[] javascriptLibs = { "plugins/plugintools.js"
    };

    private String initPluginJS = "initPluginZp";

    //==========================================================================
    // Übernahme der Zweipolfunktionalität
    //==========================================================================
    protected static	ZPParser	zpparser = null;
    /**
     * Parsed network for this instance; stays null when parsing the config fails.
     */
    protected  			Zweipol 	zp;

    //---------------------------------------------------------------------------

    // UNKNOWN
    public static final  int    UNKNOWN = 0;
    /**
     * Values for mode, chosen by the first word of the draw parameters; UNKNOWN makes paint draw
     * only the white background.
     */
    public static final  int    SCHALTUNG = 1;
    public static final  int    BODE = 2;
    public static final  int    ZEIGERDIAGRAMM = 3;
    public static final  int	ORTSKURVE = 4;

    public static final  int    ON = 5;
    public static final  int    OFF = 6;

    //---------------------------------------------------------------------------
    // Parameter
    //---------------------------------------------------------------------------
    protected		int		mode = UNKNOWN;
    /**
     * Grid unit in pixels for the circuit plot; both the drawing offsets and the image size are
     * multiples of it.
     */
    protected 		int		SM = 20;			// Kleinstes Schaltungssymbol
    protected		boolean printwerte = false;

    // Transferfunktionsplots
    private Transfer G;
    /**
     * Bode layout code passed to paintBode; set by the letters B/BF=0, W/WF=1, F=2, BO=3, WO=4 and
     * O=5, the letters listed in the Bode template's help text.
     */
    private	int bodeMode = 2;

    // Zeigerdiagrammplots
    private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
    /**
     * Pixels per volt and per ampere for the phasor diagram, derived in parseDrawParams from the
     * voltage and current bounds.
     */
    private double	MU;
    private double	MI;
    /**
     * Pixel position of the phasor origin, chosen so that every drawn phasor keeps the margins.
     */
    private int		Ox;
    private int		Oy;
    /**
     * Cleared by the nolegend and noscale parameters; paint skips the legend and scale bars
     * accordingly.
     */
    private boolean legend = true;
    private boolean scale  = true;

    //---------------------------------------------------------------------------
    SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);


    //========================================================================================================
    //
    //========================================================================================================
    public PluginZp(String name, String params) {
        super(name, params);
        wikiHelp = "Zp";
        defaultPluginConfig = true;


        // The regex \" matches a literal double quote, so every quote is removed from the config
        // before parsing.
        config = config.replaceAll("\\\"", "");
        // The parser is static and built only by the first constructor call; later instances reuse
        // it.
        if (zpparser==null) {
            try {
                zpparser = new ZPParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        }

        // Any parse error, including one caused by a parser that could not be built, is swallowed
        // and leaves zp null.
        try {
            zp = zpparser.parseZweipol(config);
        } catch (Exception e) {
        }

    }


    //---------------------------------------------------------------------------------------------------------------
    // Maxima zur Darstellung dieser Funktion holen
    //---------------------------------------------------------------------------------------------------------------
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        if (zp==null) return "";
        // Laplace-domain Maxima equations of the network, with the total voltage named U plus the
        // network name.
        return zp.getMaxima(CalcableEL.GSMODE.LAPLACE, "U"+zp.getName());
    }


    //---------------------------------------------------------------------------------------------------------------
    // Hilfe dieser Funktion liefern
    //---------------------------------------------------------------------------------------------------------------
    public String getHelp() {
        String help = "";
        try {
            help = "";
            // Help is assembled as the first help file, then the parser's own help, then the
            // second help file; any failure yields the fixed fallback page.
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource( getHelpfiles()[0] ));
            help += zpparser.getHelp();
            help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource( getHelpfiles()[1] ));
            return help;
        } catch (Exception e) {
            return "<h1>Plugin-Template</h1>Help ist noch nicht konfiguriert!";
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    // Angabentext für die vorgegebenen Werte
    //---------------------------------------------------------------------------------------------------------------
    public String getAngabe(String params) {
        // Lists the total voltage and f, then only variable R, C and L components that have no
        // fixed value and are not the searched quantity. Example: a variable R with index 1 and
        // origin name R1 adds ", $R_{1}={R1}$".
        if (zp==null) return "";

        String ret = "";
        ret += "$U_{ges}={U"+zp.getName()+"}$, ";
        ret += "$f={f}$";

        // Komponenteninformationen sammeln
        for (Zweipol zx:zp.getBauteilListe()) {
            // Components that are not ZPObjektVariable or carry a fixed value need no symbol of
            // their own in the text.
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    if (zx.getType() == Zweipol.ZPType.R) {
                        if (!zo.isGesucht()) ret += ", $R_{" + zo.getIndex() + "}={" + zx.getOriginName() + "}$";
                    }
                    if (zx.getType() == Zweipol.ZPType.C) {
                        if (!zo.isGesucht()) ret += ", $C_{" + zo.getIndex() + "}={" + zx.getOriginName() + "}$";
                    }
                    if (zx.getType() == Zweipol.ZPType.L) {
                        if (!zo.isGesucht()) ret += ", $L_{" + zo.getIndex() + "}={" + zx.getOriginName() + "}$";
                    }
                }
            }
        }
        return ret;
    }

    //---------------------------------------------------------------------------------------------------------------
    // Variablen generieren entsprechend aller in diesem Plugin relevanten Variablen
    //---------------------------------------------------------------------------------------------------------------
    public List<PluginDatasetDto> generateDatasets() {
        // One dataset per variable R, C or L without fixed value, keyed by its origin name, plus
        // the total voltage U plus network name and the frequency f. Unlike getAngabe, searched
        // components are included here.
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();

        if (zp==null) return datasetDtoList;

        // Komponenten-Datensätze
        for (Zweipol zx:zp.getBauteilListe()) {
            if ( zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert()==null) {
                    if (zx.getType() == Zweipol.ZPType.R)
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1k-5k", "Ohm", true));
                    if (zx.getType() == Zweipol.ZPType.C)
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:0.6u-3u", "F", true));
                    if (zx.getType() == Zweipol.ZPType.L)
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1m-10m", "H", true));
                }
            }
        }

        // Spannungs-Datensatz
        datasetDtoList.add(new PluginDatasetDto("U"+zp.getName(), "5-30", "V",true));

        // Frequenz-Datensatz
        datasetDtoList.add(new PluginDatasetDto("f", "30-300", "Hz",true));

        return datasetDtoList;
    }

    //---------------------------------------------------------------------------------------------------------------
    // Alle Variabelnnamen die zu diesem Plugin in der Frage vorkommen sollen der Plugin-Klasse bekanntgegeben werden.
    //---------------------------------------------------------------------------------------------------------------
    public Vector<String> getVars() {
        // Returns the same variable names that generateDatasets creates datasets for, in the same
        // order.
        Vector<String> ret = new Vector<String>();

        if (zp==null) return ret;

        // Komponenteninformationen sammeln
        for (Zweipol zx:zp.getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    if (zx.getType() == Zweipol.ZPType.R) ret.add(zx.getOriginName());
                    if (zx.getType() == Zweipol.ZPType.C) ret.add(zx.getOriginName());
                    if (zx.getType() == Zweipol.ZPType.L) ret.add(zx.getOriginName());
                }
            }
        }
        ret.add("U"+zp.getName());
        ret.add("f");
        return ret;
    }



    //---------------------------------------------------------------------------------------------------------------
    // Zeichnen der Grafik
    //---------------------------------------------------------------------------------------------------------------
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        if (zp==null) return;

        Stroke sa;
        // Keeps the incoming stroke; the phasor branch puts it back after drawing.
        sa = g.getStroke();

        // Hintergrund weiss
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        switch (mode) {
            case SCHALTUNG :	g.setStroke(new BasicStroke(2));
                // The circuit starts one grid unit from the left edge and is centred vertically.
                zp.paintS(g , SM , height/2 , SM*2 , printmode , 0);
                break;
            // G exists only if the Bode parameters named a matching component.
            case BODE  :		if (G!=null) G.paintBode(g , width , height-1 , bodeMode);
                break;
            case ORTSKURVE :	if (G!=null) G.paintOrtskurve(g , width-1 , height-1);
                break;
            case ZEIGERDIAGRAMM :
                g.setStroke(new BasicStroke(2));
                g.setFont(new java.awt.Font(g.getFont().getFamily(),g.getFont().getStyle(), 15));
                zp.paintZeigerdiagramm(g , Ox , Oy , MU , MI , legend , ZDMode);
                // Skalen
                double UE = Math.pow(10 , (int)Math.log10(50/MU));
                if (UE*MU<100) UE*=2;
                double IE = Math.pow(10 , (int)Math.log10(50/MI));
                if (IE*MI<100) IE*=2;
                // The voltage bar sits at y=10 and the current bar at y=30, which is why the
                // origin is kept at least rand+35 px below the top.
                if (scale) {
                    g.setColor(Color.blue);
                    g.setStroke(new BasicStroke(5));
                    g.drawLine(10,10,10 + (int)(UE*MU),10);
                    g.drawString(Werte.w2s(UE)+"V",10 + (int)(UE*MU)+5,15);
                    g.setColor(Color.red);
                    g.drawLine(10,30,10 + (int)(IE*MI),30);
                    g.drawString(Werte.w2s(IE)+"A",10 + (int)(IE*MI)+5,35);
                }
                g.setStroke(sa);
                break;
            default :
                break;
        }
    }


    /**
     * Sets mode and the image size from params and precomputes what paint needs. Example: "ZD
     * U,P(U1,I2),nolegend" gives modus "zd" and pa ["U","P(U1","I2)","nolegend"].
     */
    @Override public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        Matcher m;
        String modus;
        String[] pa = null;

        if (zp==null) return;

        // Component values come from the question variables before any calculation below uses
        // them.
        setWerte(new VarHash(q.getVars()));

        // Empty params mean a plain circuit; params that do not start with a letter get the
        // circuit mode prepended, so "w50" alone stays unchanged but ",w50" becomes "S ,w50".
        if (params==null || params.isEmpty()) params = "S";
        // S          alias     schaltung
        // Bode       alias     bodediagramm
        // ZD         alias     zeigerdiagramm U,I,UI (default)
        if (!params.matches("^[a-zA-Z].*")) params = "S "+params;
        if ((m=Pattern.compile("^([a-zA-Z]+)(?:[\\s\\,\\;](.*))?$").matcher(params)).find()) {
            modus = m.group(1).toLowerCase().trim();
            if (m.group(2)!=null) pa = m.group(2).split("\\s*[,;]\\s*");
            if (modus.equals("schaltung") || modus.equals("s")) {
                // Schaltungsplot
                mode = SCHALTUNG;
                printwerte = false;
                // werte	Komponentenbeschriftungen
                if (pa!=null && pa.length>0) {
                    for (String p:pa) {
                        // Here W and w both mean component values; w followed by digits is instead
                        // handled at the end as the image width percentage.
                        switch (p.toLowerCase()) {
                            case "w" :
                            case "werte" : printwerte = true; break;
                            default : break;
                        }
                    }
                }
                printmode = new SchaltungsPrintMode(printwerte, false, false, false);

                zp.calcS(printmode);
                // Berechne Schaltungsgröße unter Berücksichtigung von SM
                width  = (zp.getSh()*SM + SM) *2;
                height = (zp.getSb()*SM + SM) *2;
            } else if (modus.equals("bode") || modus.equals("bodediagramm")) {
                // Bodediagramm
                mode = BODE;
                width  = 2000;
                height = 1000;
                zp.calcZBR();
                if (pa!=null && pa.length>0) {
                    // pa[0] such as "UR1" selects the voltage transfer of component R1, and "IR1"
                    // its current. Without a match, G keeps its previous value, which is null on a
                    // fresh instance.
                    for (Zweipol zx:zp.getBauteilListe()) {
                        if (pa[0].startsWith("U")) {
                            if (pa[0].equals("U" + zx.getName())) {
                                zp.setUBR(1.0);
                                G = new Transfer(zx.getBRU());
                            }
                        } else if (pa[0].startsWith("I")) {
                            if (pa[0].equals("I" + zx.getName())) {
                                zp.setIBR(1.0);
                                G = new Transfer(zx.getBRI());
                            }
                        }
                    }

                    // Every parameter, including pa[0], is checked for a Bode mode letter; later
                    // letters override earlier ones.
                    for (String p:pa) {
                        switch (p) {
                            case "B"	: ;
                            case "BF"	:	bodeMode = 0; break;
                            case "W"	:
                            case "WF"	:	bodeMode = 1; break;
                            case "BO"	:	bodeMode = 3; break;
                            case "WO"	:	bodeMode = 4; break;
                            case "F"	:	bodeMode = 2; break;
                            case "O"	:	bodeMode = 5; break;
                            default		: break;
                        }
                    }
                }
                if (G!=null) G.calcFrequ();
            } else if (modus.equals("zd") || modus.equals("zeigerdiagramm")) {
                // Zeigerdiagramm
                mode = ZEIGERDIAGRAMM;
                ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;	// Default Modus U,I
                legend = true;
                scale = true;
                int rand = 10;
                int size = 500;
                HashMap<String,String> sichtbarkeit = new HashMap<>();
                boolean sichtmode = false;
                double I=0;

                VarHash vars = new VarHash(q.getVars());
                double U;
                // Missing question variables default to U=1 and f=50.
                if (vars.getErgebnis("U"+zp.getName())!=null) U = vars.getErgebnis("U"+zp.getName()).toDouble(); else U = 1.0;
                double f;
                if (vars.getErgebnis("f"        )!=null) f = vars.getErgebnis("f"        ).toDouble(); else f = 50.0;

                if (pa!=null && pa.length>0) {
                    for (String p:pa) {
                        // Inside a P(...) list that was split at commas, each element is a
                        // visibility entry until one ends with ")". In the example, "P(U1" opens
                        // the list with U1 and "I2)" adds I2 and closes it.
                        if (sichtmode) {	// Parameterliste
                            if (p.matches("^.*\\)$")) {
                                sichtmode = false;
                                CalcableWS.putSichtbarkeit(p.substring(0, p.length()-1) , sichtbarkeit);
                            } else {
                                CalcableWS.putSichtbarkeit(p, sichtbarkeit);
                            }
                        } else if (p.equalsIgnoreCase("nolegend")) {
                            legend = false;
                        } else if (p.equalsIgnoreCase("noscale")) {
                            scale = false;
                        } else {
                            switch (p) {
                                case "U"	: ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.U;		break;
                                case "I"	: ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.I;		break;
                                default :	break;
                            }
                            Double w;
                            w = parameterWert(p , "U"); if (w!=null) U = w;
                            w = parameterWert(p , "I"); if (w!=null) I = w;
                            w = parameterWert(p , "f"); if (w!=null) f = w;
                            // The size parameter is clamped to 100..10000 pixels and bounds the
                            // square the diagram is scaled into.
                            w = parameterWert(p , "S"); if (w!=null) {
                                int sz = w.intValue();
                                if (sz<100) sz = 100;
                                if (sz>10000) sz = 10000;
                                size=sz;
                            }

                            if (p.matches("^P\\([^\\)]+$")) {
                                sichtmode = true;
                                CalcableWS.putSichtbarkeit(p.substring(2, p.length()) , sichtbarkeit);
                            } else if (p.matches("^P\\([^\\)]+\\)$")) {
                                CalcableWS.putSichtbarkeit(p.substring(2, p.length()-1) , sichtbarkeit);
                            }
                        }
                    }
                }
                // A question variable f takes precedence over an f parameter given in params.
                if (vars.getErgebnis("f"	)!=null) f = vars.getErgebnis("f"	).toDouble();

                // The order matters: impedances at f first, then the total voltage, optional
                // current, and calcOff before visibility and bounds are read.
                zp.calcZ(f);
                zp.setU(U);
                if (I!=0) zp.setI(I);
                zp.calcOff();
                // An empty visibility map is passed as null.
                if (sichtbarkeit.keySet().size()==0) sichtbarkeit = null;
                zp.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
                Bounds bU = zp.getBoundsU();
                Bounds bI = zp.getBoundsI();

                // Maßstab ermitteln
                double MUx = size/(bU.maxx-bU.minx);
                double MUy = size/(bU.maxy-bU.miny);
                if (MUx<MUy) MU=MUx; else MU = MUy;
                double MIx = size/(bI.maxx-bI.minx);
                double MIy = size/(bI.maxy-bI.miny);
                if (MIx<MIy) MI=MIx; else MI = MIy;

                if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I) {
                    // The origin is placed so the leftmost point lands at x=rand and the topmost
                    // at y=rand, since screen y grows downward.
                    Ox = (int)(rand-bU.minx*MU);
                    Oy = (int)(rand+bU.maxy*MU);
                } else {
                    Ox = (int)(rand-bI.minx*MI);
                    Oy = (int)(rand+bI.maxy*MI);
                }
                if (Oy<50) Oy=50;

                // The image starts at 100×100 and only grows below.
                width  = 100;
                height = 100;
                if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // Shifts the origin right or down when the voltage phasors would cross the
                    // left margin or the top band kept for the scale bars.
                    int mi =  Ox + (int)(bU.minx*MU);
                    if (mi<rand) Ox = Ox-mi+rand;
                    mi = Oy - (int)(bU.maxy*MU);
                    if (mi<rand+35) Oy = Oy-mi+rand+35;
                }
                if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    int mi =  Ox + (int)(bI.minx*MI);
                    if (mi<rand) Ox = Ox-mi+rand;
                    mi = Oy - (int)(bI.maxy*MI);
                    if (mi<rand+35) Oy = Oy-mi+rand+35;
                }

                if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // Grows width and height so the rightmost and lowest phasor ends keep a rand
                    // margin.
                    int mi =  Ox + (int)(bU.maxx*MU);
                    if (mi>width-rand) width = mi+rand;
                    mi = Oy - (int)(bU.miny*MU);
                    if (mi>height-rand) height = mi+rand;
                }
                if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    int mi =  Ox + (int)(bI.maxx*MI);
                    if (mi>width-rand) width = mi+rand;
                    mi = Oy - (int)(bI.miny*MI);
                    if (mi>height-rand) height = mi+rand;
                }
            } else if (modus.equals("ok") || modus.equals("ortskurve")) {
                // Ortskurve
                mode = ORTSKURVE;
                width  = 2000;
                height = 1000;
                // The locus path also runs calcBode after calcFrequ, before painting.
                zp.calcZBR();
                if (pa!=null && pa.length>0) {
                    for (Zweipol zx:zp.getBauteilListe()) {
                        if (pa[0].startsWith("U")) {
                            if (pa[0].equals("U" + zx.getName())) {
                                zp.setUBR(1.0);
                                G = new Transfer(zx.getBRU());
                            }
                        } else if (pa[0].startsWith("I")) {
                            if (pa[0].equals("I" + zx.getName())) {
                                zp.setIBR(1.0);
                                G = new Transfer(zx.getBRI());
                            }
                        }
                    }
                }
                if (G!=null) {
                    G.calcFrequ();
                    G.calcBode();
                }
            } else {
                // wie UNKNOWN behandeln
                mode = UNKNOWN;
            }
        }


        // Runs for every mode. Example: "w70" sets imageWidthProzent to 70; values above 100 are
        // capped at 100.
        if (pa!=null && pa.length>0) {
            for (String p:pa) {
                for (MatchResult mm:RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
                    imageWidthProzent = Integer.parseInt(mm.group(1));
                    if (imageWidthProzent<0) imageWidthProzent=1;
                    if (imageWidthProzent>100) imageWidthProzent=100;
                }
            }
        }
    }



    /**
     * Applies only to components whose names start with R, Z, L or C. A current value of exactly 0
     * becomes 1e-12, and a question variable with the origin name then overrides it.
     */
    protected void setWerte(VarHash vars) {
        for (Zweipol zx:zp.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("C")) {
                if (zx.getBTwert()==0.0) zx.setBTWert(new CalcDouble(1e-12));
                try {
                    CalcErgebnis x;
                    // Errors while reading or setting a single value are ignored, so the remaining
                    // components are still updated.
                    if ((x=vars.getErgebnis(zx.getOriginName()))!=null) zx.setBTWert(x);
                } catch (Exception e) {}
            }
        }
    }


    //----------------------------------------------------------------
    // A:[R1=...,R2=...];
    //----------------------------------------------------------------
    protected String getMaximaAngabe(VarHash vars) {
        // Builds a Maxima assignment keyed by component name, not origin name. Example: R1=1000
        // and C1=1e-6 in vars give "A:[R1=1000.0,C1=1.0E-6]"; with no matches the result is
        // "A:[]".
        String m = "A:";
        String sp = "[";
        for (Zweipol zx:zp.getBauteilListe()) {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("L")  || zx.getName().startsWith("C")) {
                Double x = vars.getErgebnis(zx.getName())!=null ? vars.getErgebnis(zx.getName()).toDouble() : null;
                if (x!=null) {
                    m += sp + zx.getName() + "=" + x;
                    sp = ",";
                }
            }
        }
        if (sp.equals("[")) m+="[]"; else m+="]";
        return m;
    }



    //----------------------------------------------------------------
    // Maxima Eingabemenge erzeugen und mit Maxima berechnen
    //----------------------------------------------------------------
    private String getTransferString(String params, PluginQuestionDto q, String ges, VarHash vars) {
        // The script is the network equations, then A, then Ges as the wanted quantity divided by
        // the input voltage or current, each ending in "$" so Maxima keeps quiet. The final
        // expression substitutes A, simplifies it and returns its standard form.
        String m = getMaxima(params, q, new PluginMaximaCalcModeDto(true, false));
        m+="$"+getMaximaAngabe(vars)+"$";
        if (ges.startsWith("U")) {
            m += "Ges:" + ges + "/U"+zp.getName()+"$";
        } else if (ges.startsWith("I")) {
            m += "Ges:" + ges + "/I"+zp.getName()+"$";
        } else {
            m += "Ges:" + ges + "$";
        }
        m += "standard_form(ratsimp(ev(Ges,A)),3)";


        System.out.println("Maxima:"+m);
        CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA, false, new PluginCalcParamsQuestionInfo(q));
        try {
            m = maxima.execute(m).getOut();
        } catch (MaximaTimeoutException e) {
            m = "";
        }
        // The Maxima session is closed after each call, so every transfer string starts a fresh
        // session.
        maxima.close();
        System.out.println("liefert:"+m);
        return m;
    }


    //----------------------------------------------------------------
    public Transfer getTransfer(String params, PluginQuestionDto q, String ges, VarHash vars) {
        // Parses the Maxima reply as a rational function in s.
        return Transfer.parseString("s",getTransferString(params, q, ges, vars));
    }

    //--------------------
    // Zweipol - Struktur
    //--------------------

    public Zweipol getZp() {
        return zp;
    }
    public void setZp(Zweipol zp) {
        this.zp = zp;
    }


    //------------------------------------
    // Typische Erzeugungen aus Fragetext
    //------------------------------------
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>() ;
        // Each template is {title, tag text, parameter hint}; the tag wraps the draw parameters in
        // [PIG name "…"/].
        String gs = "[PIG "+getName()+" \"";
        String ge = "\"/]";

        // Schaltungsplot
        ret.add(new String[]{"Schaltung",gs+"S W,w50"+ge,"Params: W..mit Werten"});

        // Bode, locus and phasor templates appear only for a parsed linear network; Bode and locus
        // use the voltage of the first component in the list.
        if (zp!=null && zp.isLinear()) {
            // Bode-Plot und Ortskurve des ersten Bauteils
            try {
                String bt = zp.getBauteilListe().get(0).getName();
                ret.add(new String[]{"Bodediagramm" , gs + "Bode U" + bt + ",F,w70" + ge, "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
                ret.add(new String[]{"Ortskurve" , gs + "OK U" + bt + ",w70" + ge, "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
            } catch (Exception e) {}
            // Zeigerdiagramm
            ret.add(new String[]{"Zeigerdiagramm",gs+"ZD w70"+ge,"Params: U..nur Spannungen,I..nur Str\u00f6me"});
        }
        return ret;
    }



    //------------------------------------
    // Hilfsmethoden für die Anzeige
    //------------------------------------
    public String getVersion() {return version;}
    public String[] getHelpfiles() {return helpfiles; }
    public String[] getJavascriptLibs() {return javascriptLibs; }
    public String getInitPluginJS() { return initPluginJS; }
}
