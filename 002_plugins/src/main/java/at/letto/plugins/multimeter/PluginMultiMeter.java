/*
 * Simulates analog measuring instruments (multimeters, wattmeters and meters) as a question plugin
 * that draws the instrument, sends its state to the frontend and scores answers. Parameter strings
 * pick the instrument, the expressions to show and the input mode. parseDrawParams evaluates those
 * expressions into anzeigeWert and a connection mode. autoset then picks switch positions mbs/mbs2
 * and a MODE from the value's unit and size, getMB maps them to a MessBereich from the
 * instrument's MultimeterSetup, and setAnzeige turns the value into the needle fraction Z that
 * LEpaint draws over the instrument image. All of this passes through instance fields, so paint
 * and loadPluginDto show whatever the last parseDrawParams call left behind.
 */
package at.letto.plugins.multimeter;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.ORIENTATIONX;
import at.letto.plugins.enums.ORIENTATIONY;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.plot.INPUTMODE;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.service.BasePluginMath;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;
import at.letto.plugins.service.PluginResource;
import at.letto.tools.enums.Score;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Diverse Messgeräte
 *
 */
public class PluginMultiMeter extends BasePluginMath {

    /** Die Version des Plugins */
    private String version = "1.1";
    /** HelpFiles welche im Editor angezeigt werden sollen */
    private String[] helpfiles = {"plugins/multimeter/MultiMeter.html"};

    /** Alle benötigten javascript-Bibliotheken mit Pfadangabe ab Resources */
    private String[] javascriptLibs = {"plugins/multimeter/multimeterScript.js", "plugins/plugintools.js"};

    /**
     * Static cache of decoded images keyed by file name, shared by all plugin instances; getImage
     * stores an entry only when a read succeeds.
     */
    public static final HashMap<String, Image> images = new HashMap<>();
    /**
     * Static cache of the Base64 text of raw image files keyed by file name; getImageBase64 fills
     * it and loadPluginDto builds data URLs from it.
     */
    public static final HashMap<String,String> imagesb64 = new HashMap<>();

    /** JavaScript-Unterstützung des Plugins */
    private boolean javaScript = true;
    /** Dieses Java-Script wird beim Auswählen des Plugins im Editor geladen */
    private String  initPluginJS = "initPluginMultiMeter";

    /** Mausposition */
    int x, y;

    /** die übernommenen Paramter, werden Dezentral weitergegen */
    String params = "";

    /**
     * Selected instrument; it decides the image names, the setup geometry, the autoset tables and
     * the getMB lookup. The constructor starts it at UNIGOR.
     */
    private MG   messgeraet;

    /**
     * Current polarity or AC mode; autoset sets it only for some instruments and dimensions, so
     * elsewhere the previous value carries over to getMB and LEpaint.
     */
    private MODE mode = MODE.PLUS;

    /**
     * Position of the main range switch, used by getMB as an index into the setup range arrays, so
     * it must fit the array chosen for the current mode.
     */
    private int    mbs = 0;
    /**
     * Position of the second switch: for NORMAMETER 0, 1 and 2 choose the AC, plus or minus tables
     * and 3 and above choose MBextra[mbs2-3]; for LM1010 it is the current range.
     */
    private int    mbs2= 0;
    /**
     * Needle position as a fraction of the scale up to Zmax; setAnzeige writes it, and getAnzeige
     * and LEpaint read it. LM1010 also uses its sign to pick a lamp.
     */
    private double Z = 0;

    private CalcErgebnis viewWert;

    /** Parameter zur Ausgabe aus dem High-Level-Editor */
    private boolean debug = false;
    /**
     * Expression for the main (DC) display value, taken from a constructor token starting with R,
     * I, U or C, or from var=.
     */
    private String  var   = "";
    /**
     * Expression for the AC part, set by varac=; when var is empty, giving it turns ac on.
     */
    private String  varac = "";

    /**
     * Voltage expression for power meters; when varU and varI are both set, their product replaces
     * anzeigeWert.
     */
    private String  varU  = "";
    private String  varI  = "";

    /**
     * Cleared by the token "off": paint then sets Z to -1 and LEpaint skips the needle.
     */
    private boolean skala = true;

    /**
     * Value the instrument shows; parseDrawParams computes it, and paint and loadPluginDto feed it
     * to autoset.
     */
    private CalcErgebnis anzeigeWert = null;
    /**
     * DC and AC parts, sent as valueDC and valueAC; loadPluginDto combines them into an RMS value.
     */
    private CalcErgebnis WertDC = null;
    private CalcErgebnis WertAC = null;
    /**
     * Results of varU and varI; autoset uses them for LM1010, and loadPluginDto sends their
     * magnitudes in P, Q and S mode.
     */
    private CalcErgebnis WertU = null;
    private CalcErgebnis WertI = null;
    /**
     * ac comes from "~" or "ac", or from varac alone; acdc comes from "acdc". Both steer autoset,
     * the RMS sum and the AC/DC check in score.
     */
    boolean ac = false;
    boolean acdc = false;

    /**
     * "ON" after the token "cursor", otherwise "OFF"; it is passed unchanged to the DTO.
     */
    private String cursor = "OFF";

    //
    // Anzeigeparameter
    //
    INPUTMODE inputmode = INPUTMODE.IMAGE;
    /**
     * Quantity being measured; set by the tokens P, Q and S and by the dimension of anzeigeWert.
     * It chooses how setAnzeige reduces complex values.
     */
    CONNECTIONMODE connectionmode = CONNECTIONMODE.U;
    /**
     * Set by the token "back"; LEpaint then draws only the back image, and parseDrawParams returns
     * before reloading setup.
     */
    boolean backside = false;
    /**
     * Geometry and range tables for messgeraet, reloaded in the constructor and in
     * parseDrawParams.
     */
    MultimeterSetup setup = null;

    //
    // Konstruktor
    // wertet Messgerät, Variable und weitere Parameter aus
    //

    public PluginMultiMeter(String name, String params) {
        // Splits params on ';' or ','. It handles "debug" and instrument names itself, turns
        // tokens that start with an uppercase R, I, U or C into var, and passes the rest to
        // parseParams.
        super(name, params);
        this.messgeraet = MG.UNIGOR;
        this.width = 1000;
        this.height = 1000;
        Vector<String> pars = new Vector<String>();
        // The instrument check comes first, so a token such as "UNIGOR" selects the instrument and
        // does not become var, although it starts with U.
        for (String p : params.split("[;,]")) {
            p = p.trim();
            if(p.length()>0) {
                if (p.equalsIgnoreCase("debug")) {
                    this.debug = true;
                } else {
                    boolean found = false;
                    for (MG m : MG.values()) {
                        if (p.equalsIgnoreCase(m.toString())) {
                            this.messgeraet = m;
                            found = true;
                        }
                    }
                    if (!found) {
                        // The test is case-sensitive: "I1" becomes var while "in" goes to
                        // parseParams, and a bare "C" also becomes var.
                        if(p.matches("^[RIUC][a-zA-Z0-9]*"))
                            this.var = p;
                        else
                            pars.add(p);
                    }
                }
            }
        }
        // Copies the leftover tokens into an array because parseParams takes String[].
        String[] pp = new String[pars.size()];
        for(int i=0; i<pars.size(); i++) pp[i]=pars.get(i).trim();
        parseParams(pp);
        // Loads the geometry and range tables for the instrument chosen above.
        setup = MultimeterSetup.MultimeterSetup(this.messgeraet);
    }

    /**
     * Erzeugt das DTO, welches beim Generieren ans Frontend geliefert wird.
     *
     * @return DTO mit den Anzeigeparametern und den Bildern des Messgeräts
     */
    @Override
    public MultiMeterPluginDto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        // Builds the frontend DTO from the current fields; the images are always added, and the
        // state only outside ALL mode.
        MultiMeterPluginDto dto = new MultiMeterPluginDto(params, this, q, nr);
        dto.setImageWidthProzent(imageWidthProzent);
        dto.setInputmode(inputmode.toString());
        dto.setMessgeraet(messgeraet.toString());
        // In INPUT and IMAGE mode the switches are moved to fit anzeigeWert; in VIEW and ALL the
        // current mbs and mode are kept. A null anzeigeWert makes autoset reset both switches and
        // return 1.
        if( inputmode==INPUTMODE.INPUT || inputmode==INPUTMODE.IMAGE) autoset(anzeigeWert);
        String modestring=mode.toString();
        if(inputmode!=INPUTMODE.ALL) {
            dto.setMode(modestring);
            dto.setMbs(mbs);
            dto.setMbs2(mbs2);
            dto.setDebug(debug);
            dto.setCursor(cursor);
            // In INPUT mode the needle position is left out of the DTO.
            if(inputmode!=INPUTMODE.INPUT) dto.setZ(Z);
            if(WertAC!=null) dto.setValueAC(WertAC.toComplex().getAbs());
            if(WertDC!=null) dto.setValueDC(WertDC.isDouble()?WertDC.toDouble():WertDC.toComplex().getAbs());
            // Combined RMS as sqrt(DC² + AC²), for example DC 3 and AC 4 give 5; a part that is
            // not set uses whatever the DTO already holds.
            dto.setValueACDC(Math.sqrt(Math.pow(dto.getValueDC(),2)+Math.pow(dto.getValueAC(),2)));
            dto.setConnectionmode(connectionmode.toString());
            // In power modes anzeigeWert is read as complex power S = P + jQ, for example 3+4j
            // gives P 3, Q 4 and S 5.
            if( connectionmode==CONNECTIONMODE.P
                    || connectionmode==CONNECTIONMODE.Q
                    || connectionmode==CONNECTIONMODE.S ) {
                if (WertU != null) dto.setValueU(WertU.toComplex().getAbs());
                if (WertI != null) dto.setValueI(WertI.toComplex().getAbs());
                if (anzeigeWert != null) {
                    Complex S = anzeigeWert.toComplex();
                    dto.setValueP(S.getReal());
                    dto.setValueQ(S.getImag());
                    dto.setValueS(S.getAbs());
                }
            }
        }
        // getImageBase64 returns an empty string on failure, so the length checks skip a missing
        // front or back image.
        String front = getImageBase64(messgeraet.toString()+".jpg");
        String back  = getImageBase64(messgeraet.toString()+"back.jpg");
        if(front!=null && front.length()>0) dto.setFrontImage("data:image/jpg;base64,"+front);
        if(back!=null  && back.length()>0)  dto.setBackImage ("data:image/jpg;base64,"+back);
        return dto;
    }

    /***
     * Erzeuge ein info-Objekt PluginScoreInfoDto
     *
     * @param pluginDto Angestrebtes und generiertes Element-DTO
     * @param antwort          ursprüngliche Ausgabe des Frontends als Antwort
     * @param toleranz         Absolut und relative Toleranz
     * @param varsQuestion     Alle Variablen welche in der Frage verwendet werden bzw
     *                         übergeben werden (vars, mvars)
     * @param ergebnis         Eingangs-Wert bzw intern berechneter Soll-Wert
     * @param answerText           Vorgabestring für die Antwort
     * @param ze               Ziel-Einheit der Antwort (Wert und Einheit)
     * @param grade            errechnete Note
     * @return vollständiges Info-Dto
     */
    @Override
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, CalcErgebnis ergebnis, String answerText, ZielEinheit ze, double grade) {
        // Default outcome of zero points and FALSCH, kept whenever the answer can't be parsed or
        // doesn't match.
        ScoreInfoDto info = new ScoreInfoDto(new CalcString(antwort), ze, 0, grade, Score.FALSCH);
        MultiMeterResultDto result = null;
        String scoreinfo = "Wert:"+antwort;
        try {ObjectMapper mapper = new ObjectMapper();
            // The frontend answer is JSON holding the value, the quantity letter cm, the mode, the
            // measurement type mw and the switch position.
            result = mapper.readValue(antwort,MultiMeterResultDto.class);
            double value = result.getValue();
            CalcErgebnis wert = new CalcDouble(0);
            // The quantity letter gives the unit the raw number is read in; D is also read in
            // volts, and unknown letters give a plain number.
            switch(result.getCm()) {
                case "U": wert = new CalcDoubleEinheit(value, "V"); break;
                case "I": wert = new CalcDoubleEinheit(value, "A"); break;
                case "R": wert = new CalcDoubleEinheit(value, "Ohm"); break;
                case "C": wert = new CalcDoubleEinheit(value, "F"); break;
                case "D": wert = new CalcDoubleEinheit(value, "V"); break;
                case "T": wert = new CalcDoubleEinheit(value, "K"); break;
                case "L": wert = new CalcDoubleEinheit(value, "H"); break;
                case "P": wert = new CalcDoubleEinheit(value, "W"); break;
                case "Q": wert = new CalcDoubleEinheit(value, "VAr"); break;
                case "S": wert = new CalcDoubleEinheit(value, "VA"); break;
                default: wert = new CalcDouble (value);
            }
            // The value must equal the expected result within the tolerance, units included, to
            // count.
            boolean wertok = ergebnis.equals(wert, new CalcToleranz(toleranz)) == CalcBewertung.EQUAL_WITH_EH.Equal;
            if( result.getCm().equals("U") || result.getCm().equals("I") ) {
                if( ac && result.getMw().startsWith("DC")) wertok = false;
                if( acdc && !result.getMw().equals("ACDC")) wertok = false;
                if( !ac && !acdc && result.getMw().startsWith("AC")) wertok = false;
            }
            // A match awards the full grade.
            if( wertok ) info = new ScoreInfoDto(wert, ze, grade, grade, Score.OK);
            // Reached only after a successful parse; the score info then shows the value to five
            // digits plus the mode, type and range.
            scoreinfo = wert.toString(new PrintPrecision(5)) + " " + result.getMode()+"-"+result.getMw()+" MB:"+result.getMbs();
        } catch (Exception e) {
        }
        // On a parse failure the info is still "Wert:" followed by the raw answer.
        info.setHtmlScoreInfo(scoreinfo);
        return info.toPluginScoreInfoDto(true);
    }

    /**
     * Evaluates the question's expressions into the display state before drawing. It resets the
     * per-question fields, reparses params, computes the DC, AC, RMS or power values and derives
     * connectionmode from the resulting unit.
     */
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        //Calculate-Parameter für LETTO erzeugen
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.MAXIMA, new PluginCalcParamsQuestionInfo(q));
        // Numeric evaluation, so the values can be turned into doubles for the scale.
        cp = cp.setSymbolicMode(false);
        // Resets only these fields; var, varac, varU, varI, acdc, WertU, WertI and connectionmode
        // keep their values from the constructor or earlier calls unless params set them again.
        this.backside = false;
        skala = true;
        anzeigeWert = null;
        WertAC=null;
        WertDC=null;
        ac=false;
        // mvars hold the question's expressions and vars its numeric values; each expression is
        // first resolved through mvars, then given numbers from vars.
        VarHash mvars = new VarHash(q.getMvars());
        VarHash vars  = new VarHash(q.getVars());
        // Draw parameters can override any setting parsed in the constructor.
        parseParams(params.split("[;,]"));
        // Anzeigewert wenn nur var gegeben und nichts anderes
        if(var.length()>0 ) {
            anzeigeWert = Calculate.calculate(var, mvars, cp).insertVars(vars, cp).optimize(cp);
            // With ac set and no varac, var itself is the AC value; otherwise it is the DC part.
            if (ac && varac.length() == 0) WertAC = anzeigeWert;
            else
                WertDC = anzeigeWert;
        }
        // Wenn var.len=0 dann eventuell nur varac
        if(varac.length()>0) {
            WertAC = Calculate.calculate(varac, mvars,cp).insertVars(vars, cp).optimize(cp);
            // Only varac given means the display is AC; if var is also given, varac replaces
            // anzeigeWert only when ac is on.
            if( var.length()==0 )  ac = true;
            if( ac ) anzeigeWert=WertAC;
        }
        // RMS of mixed signals as sqrt(AC² + DC²), for example AC 4 V and DC 3 V give 5 V.
        if(acdc && this.WertAC!=null && this.WertDC!=null)
            anzeigeWert = WertAC.mul(cp,WertAC).plus(cp,WertDC.mul(cp,WertDC)).sqrt(cp);
        // spezielle Berechnungen zu Leistungsmessgeräten. Strom und Spannung muss vorher gegeben sein
        if( varU.length()>0 ) {
            WertU = Calculate.calculate(varU,mvars,cp).insertVars(vars, cp).optimize(cp);
        }
        if( varI.length()>0 ) {
            WertI = Calculate.calculate(varI,mvars,cp).insertVars(vars, cp).optimize(cp);
        }
        if( varU.length()>0 && varI.length()>0 ) {
            anzeigeWert = WertU.mul(cp,WertI);
        }
        // Picks the measured quantity from the dimension of the value; the tests run in order, so
        // a later match wins.
        if(anzeigeWert!=null) {
            if (anzeigeWert.equalsEinheitDimension("V")) connectionmode = CONNECTIONMODE.U;
            if (anzeigeWert.equalsEinheitDimension("A")) connectionmode = CONNECTIONMODE.I;
            if (anzeigeWert.equalsEinheitDimension("Hz")) connectionmode = CONNECTIONMODE.F;
            if (anzeigeWert.equalsEinheitDimension("F")) connectionmode = CONNECTIONMODE.C;
            if (anzeigeWert.equalsEinheitDimension("Ohm")) connectionmode = CONNECTIONMODE.R;
            if (anzeigeWert.equalsEinheitDimension("K")) connectionmode = CONNECTIONMODE.T;
            if (anzeigeWert.equalsEinheitDimension("H")) connectionmode = CONNECTIONMODE.L;
            // A watt value becomes P only if Q or S was not already chosen by a token, so a
            // reactive or apparent power request survives.
            if (anzeigeWert.equalsEinheitDimension("W")
                    && connectionmode != CONNECTIONMODE.Q
                    && connectionmode != CONNECTIONMODE.S)
                connectionmode = CONNECTIONMODE.P;
            if (anzeigeWert.equalsEinheitDimension(Einheit.EINS)) connectionmode = CONNECTIONMODE.N;
        }
        // Default canvas of 1000×1000 for the front view.
        height=1000;
        width=1000;
        // The back view takes UNIGOR's back image size and returns without reloading setup, since
        // LEpaint then draws only the image.
        if( backside ) {
            switch (this.messgeraet) {
                case UNIGOR:
                    if(!debug) width = 670;
                    width = 942;
                    height = 803;
                    break;
                default:
            }
            return;
        }
        setup = MultimeterSetup.MultimeterSetup(this.messgeraet);
    }

    ////////////////////////////////////////////////////////////////////////////
    //            Plugin - Workflow Routinen
    ////////////////////////////////////////////////////////////////////////////


    private void parseParams(String[] params) {
        // Each token runs through every test without else, so settings add up across tokens;
        // "acdc" sets only acdc because the "ac" test compares the whole token.
        for (String p : params) {
            p = p.trim();
            String pl = p.toLowerCase();
            if (p.length() > 0) {
                if (p.equalsIgnoreCase("image")) this.inputmode = INPUTMODE.IMAGE;
                if (p.equalsIgnoreCase("view")) this.inputmode = INPUTMODE.VIEW;
                if (pl.equals("input") || pl.equals("in")) this.inputmode = INPUTMODE.INPUT;
                if (p.equalsIgnoreCase("all")) this.inputmode = INPUTMODE.ALL;
                if (p.equalsIgnoreCase("debug")) this.debug = true;
                if (p.equalsIgnoreCase("cursor")) this.cursor = "ON";
                if (p.equalsIgnoreCase("off")) this.skala = false;
                // P, Q and S are matched case-sensitively, so a lowercase "s" sets no mode.
                if (p.equals("P")) this.connectionmode = CONNECTIONMODE.P;
                if (p.equals("Q")) this.connectionmode = CONNECTIONMODE.Q;
                if (p.equals("S")) this.connectionmode = CONNECTIONMODE.S;
                // The character after "var" must be '=', so "varU=" and "varac=" don't match here;
                // an empty value keeps the earlier expression.
                if (p.matches("[vV][aA][rR]=.*")) {
                    String v = p.substring(4);
                    if (v.length() > 0) this.var = v;
                }
                if (p.matches("[vV][aA][rR][uU]=.*")) {
                    String v = p.substring(5);
                    if (v.length() > 0) this.varU = v;
                }
                if (p.matches("[vV][aA][rR][aA][cC]=.*")) {
                    String v = p.substring(6);
                    if (v.length() > 0) this.varac = v;
                }
                if (p.matches("[vV][aA][rR][iI]=.*")) {
                    String v = p.substring(5);
                    if (v.length() > 0) this.varI = v;
                }
                if (p.equals("~") || p.equalsIgnoreCase("ac")) this.ac = true;
                if (p.equalsIgnoreCase("acdc")) this.acdc = true;
                Matcher m;
                // Breite ist in % angegeben und z.B. als [PIG ...]plugin-Parameter;w50[/...]
                if ((m = Pattern.compile("^[wW](\\d+)\\s*$").matcher(p)).find()) {
                    imageWidthProzent = Integer.parseInt(m.group(1));
                    if (imageWidthProzent < 0) imageWidthProzent = 1;
                    if (imageWidthProzent > 100) imageWidthProzent = 100;
                }
                if( p.equalsIgnoreCase("back")) this.backside = true;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Routinen zum Holen von Hardcodierten Inhalten
    //  -> Ansteuerung (Showcase/Vorlagen)
    //  -> getImageTemplates
    ///////////////////////////////////////////////////////////////////

    /**
     * Lädt ein Bild aus den Plugin-Ressourcen und speichert es zwischen
     */
    public static Image getImage(String name) {
        // Returns a cached image if present; otherwise it reads it from the plugin resources and
        // caches it. A null read or an IOException returns null and caches nothing, so the read is
        // retried next time.
        if( images.containsKey(name) ) return images.get(name);
        try {
            Image img = ImageIO.read(PluginResource.getResourceAsStream("plugins/multimeter/image/"+name));
            if( img==null ) return null;
            images.put(name,img);
            return img;
        } catch (IOException e) { }
        return null;
    }

    public static String getImageBase64(String name) {
        // Returns the cached Base64 text or reads the resource in 1 KB chunks and encodes it; any
        // exception returns an empty string that is not cached.
        if( imagesb64.containsKey(name)) return imagesb64.get(name);
        try {
            InputStream file = PluginResource.getResourceAsStream("plugins/multimeter/image/"+name);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int nRead;
                while ((nRead = file.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                byte[] byteArray = buffer.toByteArray();
                String imageString = Base64.getEncoder().encodeToString(byteArray);
                imagesb64.put(name, imageString);
                return imageString;
        } catch (Exception e) { }
        return "";
    }


    /**
     * Draws the named image at the canvas origin at its natural size.
     */
    public void drawImage( Graphics2D g, String name) {
        Image img = getImage(name);
        if( name!=null) g.drawImage(img,0,0,null);
    }

    /**
     * Fills a circle given by its centre and radius, truncating the bounding box to ints; an
     * unparsable colour falls back to black.
     */
    private void fillCircle(Graphics2D g, double x, double y, double r, String color) {
        g.setColor(GO.parseColor(color,Color.black));
        g.fillOval((int)(x-r), (int)(y-r), (int)(2*r), (int)(2*r));
    }

    /**
     * Saves the current stroke and restores it after the line, so the width doesn't leak into
     * later drawing.
     */
    private void drawLine(Graphics2D g, double x1, double y1, double x2, double y2, int width, String color) {
        g.setColor(GO.parseColor(color,Color.black));
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke(width));
        g.drawLine((int)x1,(int)y1,(int)x2,(int)y2);
        g.setStroke(s);
    }

    /**
     * Fills a rectangle with a colour string parsed like fillCircle's, with black as the fallback.
     */
    private void fillRect(Graphics2D g, double x1, double y1, double w, double h, String color) {
        g.setColor(GO.parseColor(color,Color.black));
        g.fillRect((int)x1,(int)y1,(int)w,(int)h);
    }

    /** Graphical Editor RUN */
    public void LEpaint(Graphics2D g) {
        // ctx is the same object as g, so transforms made through either act on both.
        Graphics2D ctx = g;
        // The back view is just the back image, with no switches or needle.
        if(backside) {
            drawImage(g,messgeraet.toString()+"back.jpg");
            return;
        }
        // Debug text at x=800: mouse position, switch position, mode, current range and the value
        // read back from Z.
        if( debug ) {
            g.setColor(Color.black);
            g.drawString(this.x+","+this.y,800,100);
            g.drawString("mbs="+mbs,800,120);
            g.drawString("mode="+mode,800,140);
            MessBereich mb = getMB();
            if( mb!=null ) g.drawString("MB: "+mb.mbMode+" "+mb.MB,800,160);
            if( getAnzeige()!=null ) g.drawString("wert="+getAnzeige().toString(new PrintPrecision()),800,180);
        }
        // Front image first; everything after this is drawn on top of it.
        drawImage(g,messgeraet.toString()+".jpg");
        // UNIGOR mode display: a black strip with a white triangle at x 300, 332 or 364 for PLUS,
        // MINUS or WECHSEL; any other mode keeps 300.
        if( messgeraet==MG.UNIGOR ) {
            // MESSMODUS UNIGOR anzeigen //
            g.setColor(Color.black);
            g.fillRect(231,947,204,46);
            g.setColor(Color.white);
            int h=300;
            switch(mode) {
                case PLUS:     h=300; break;
                case MINUS:   h=332; break;
                case WECHSEL:  h=364; break;
                default:
            }
            g.fillPolygon(new int[]{(h-10),h,(h+10)},new int[]{993,947,993},3);
        }
        // LM1010 marks the active voltage and current ranges with red lines; positions outside 0–5
        // draw nothing.
        if( messgeraet==MG.LM1010 ) {
            switch (mbs) {
                case 0: drawLine(ctx,147,757,236,755,8,"red"); break;
                case 1: drawLine(ctx,183,788,236,787,8,"red"); break;
                case 2: drawLine(ctx,198,820,236,819,8,"red"); break;
                case 3: drawLine(ctx,206,853,236,852,8,"red"); break;
                case 4: drawLine(ctx,197,884,236,884,8,"red"); break;
                case 5: drawLine(ctx,184,918,236,917,8,"red"); break;
                default:
            }
            switch(mbs2) {
                case 0: drawLine(ctx,553,750,643,750,8,"red"); break;
                case 1: drawLine(ctx,553,782,605,782,8,"red"); break;
                case 2: drawLine(ctx,553,814,592,814,8,"red"); break;
                case 3: drawLine(ctx,553,846,583,846,8,"red"); break;
                case 4: drawLine(ctx,553,878,593,878,8,"red"); break;
                case 5: drawLine(ctx,553,911,608,910,8,"red"); break;
                default:
            }
            // The sign of Z picks the orange or green lamp; a negative Z is also made positive
            // here, so the needle below uses its magnitude.
            if( Z>0 ) fillCircle(g,122,471,14,"orange");
            if( Z<0 ) { Z=-Z; fillCircle(g,80,471,14,"#00ff00"); }

            // Dark squares behind the P and Q labels; the active connection mode is written in
            // red, the other in white.
            fillRect(ctx,330,744,40,40,"#25201c");
            fillRect(ctx,420,744,40,40,"#25201c");

            if( connectionmode==CONNECTIONMODE.P ) g.setColor(Color.red); else g.setColor(Color.white);
            GO.drawString(g,"P", 345,775,36, ORIENTATIONX.LEFT, ORIENTATIONY.BOTTOM,0);
            if( connectionmode==CONNECTIONMODE.Q ) g.setColor(Color.red); else g.setColor(Color.white);
            GO.drawString(g,"Q", 425,775,36, ORIENTATIONX.LEFT, ORIENTATIONY.BOTTOM,0);
        }
        // zeige Messbereichsschalter anhand von mbs und mbs2 an
        switch(messgeraet) {
            case UNIGOR:
            case NORMAMETER:
            case CA5001:
            case CA5011:
            case ESCORT97:
            case GANZUNIV1:
            case MX0090:
            case WM01: {
                // Rotary switch: a disc, then the canvas is moved to its centre and turned by
                // -(2π·mbs/Manz + Moffset). With Manz 36 and mbs 9, for example, that is a quarter
                // turn plus the offset.
                g.setColor(GO.parseColor(setup.color1,Color.black));
                g.fillOval(setup.MSx-setup.MSr, setup.MSy-setup.MSr, 2*setup.MSr, 2*setup.MSr);
                g.setColor(Color.black);
                g.translate(setup.MSx,setup.MSy);
                double f = 2*Math.PI*mbs/setup.Manz +setup.Moffset ;
                g.rotate(-f);
                g.fillRect(-8,-setup.MSr,16,2*setup.MSr);
                g.setColor(Color.white);
                g.fillRect(-1,-setup.MSr,2,40);
                // Undoes the rotation, then the translation, in reverse order so later drawing
                // uses the original coordinates again.
                g.rotate(f);
                g.translate(-setup.MSx,-setup.MSy);
                // A second switch exists only when Manz2max is positive; it is drawn the same way
                // using mbs2 and the ...2 geometry.
                if( setup.Manz2max>0 ) {
                    fillCircle(ctx,setup.MSx2,setup.MSy2,setup.MSr2,"#648296");
                    f = 2*Math.PI*mbs2/setup.Manz2 +setup.Moffset2 ;
                    // g.rotate(-f) wirkt auf gesamtes Canvas von Links nach Rechts links unten
                    ctx.translate(setup.MSx2,setup.MSy2);
                    ctx.rotate(-f);
                    fillRect(ctx,-8,-setup.MSr2,16,2*setup.MSr2,"black");
                    fillRect(ctx,-1,-setup.MSr2,2,40,"white");
                    ctx.rotate(f);
                    ctx.translate(-setup.MSx2,-setup.MSy2);
                }
            } break;
            default:
        }
        // CA5011 display panel showing " -", " ~", "RMS" in a smaller font, or " =" for the
        // current mode.
        if( messgeraet==MG.CA5011) {
            fillRect(ctx,186,202,254,92,"#609060");
            String ms = "";
            int w = 50;
            switch(mode) {
                case MINUS:   ms = " -"; break;
                case WECHSEL: ms = " ~"; break;
                case ACDC:    w=30; ms = "RMS"; break;
                default: ms = " =";
            }
            g.setColor(Color.black);
            GO.drawString(g,ms,400,230,w, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER,0);
        }
        // GANZUNIV1 shows red dots at fixed spots by mode; modes other than PLUS, MINUS and
        // WECHSEL show none.
        if( messgeraet==MG.GANZUNIV1 ) {
            switch(mode) {
               case PLUS:
                   fillCircle(ctx,152,971,10,"red");
                   fillCircle(ctx,420,971,10,"red");
                   break;
                case MINUS:
                    fillCircle(ctx,152,971,10,"red");
                    fillCircle(ctx,529,971,10,"red");
                    break;
                case WECHSEL:
                    fillCircle(ctx,259,971,10,"red");
                    break;
                default:
            }
        }
        // Zeiger der Skala zeichnen
        switch(messgeraet) {
            case UNIGOR:
            case NORMAMETER:
            case CA5001:
            case CA5011:
            case EPM8705:
            case ESCORT97:
            case GANZUNIV1:
            case LM1010:
            case MX0090:
            case PX120:
            case STA100:
            case STHz:
            case STV:
            case STV2:
            case STV500:
            case STcosf:
            case WATTMETER:
            case WM01:
                // Clamps the needle to -0.1..1.1 of the scale. With skala off, paint's Z of -1 has
                // already made LM1010 light the green lamp with Z = 1.
                if( Z>1.1 ) Z=1.1;
                if( Z<-0.1) Z=-0.1;
                if( skala ) {
                    g.translate(setup.ZMx,setup.ZMy);
                    // The angle grows linearly with Z from π+Zarg0 to π+ZargMax, so Z=0.5 points
                    // halfway between; the needle runs along the rotated y axis from Zlmin to Zl.
                    double f = Math.PI+setup.Zarg0+(setup.ZargMax-setup.Zarg0)*Z;
                    g.rotate(f);
                    g.setColor(Color.red);
                    g.fillPolygon(new int[]{-3,-1,1,3},new int[]{setup.Zlmin,setup.Zl,setup.Zl,setup.Zlmin},4);
                    g.rotate(-f);
                    g.translate(-setup.ZMx,-setup.ZMy);
                }
                break;
            // Instruments not listed get no needle.
            default:
        }
    }

    /**
     * Tests whether the stored mouse position lies in the rectangle, edges included, whatever the
     * order of the corners.
     */
    public boolean in(int x1,int y1, int x2, int y2) {
        if( x1>x2 ) { int h=x2; x2=x1; x1=h; }
        if( y1>y2 ) { int h=y2; y2=y1; y1=h; }
        return (this.x>=(x1)) && (this.x<=(x2)) && (this.y>=(y1)) && (this.y<=(y2));
    }
    /**
     * Tests whether the mouse lies within radius r of (Mx, My) using squared distances; centre
     * (0,0), r 5 and mouse (3,4) give 25 ≤ 25, which is true.
     */
    public boolean inKreis(int Mx, int My, int r) {
        return (Mx-this.x)*(Mx-this.x)+(My-this.y)*(My-this.y)<=r*r;
    }

    /**
     * Moves the switches and needle to anzeigeWert, then draws with inputmode set to INPUT and
     * restores the previous mode afterwards. If anzeigeWert is null, the old mbs and Z are drawn.
     */
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        INPUTMODE ims = inputmode;
        if( anzeigeWert!=null ) setAnzeigeAutoset(anzeigeWert);
        if( !skala ) Z=-1;
        inputmode=INPUTMODE.INPUT;
        LEpaint(g);
        inputmode=ims;
    }

    /**
     * Resets both switches, then picks the range that fits the magnitude of wert for the current
     * instrument and dimension. It returns 0 when a range was set and 1 for an unsupported
     * instrument or dimension or on any exception, such as a null wert.
     */
    public int autoset(CalcErgebnis wert) {
        mbs = 0;
        mbs2 = 0;
        try {
            double w;
            // Complex values use their magnitude, real values keep their sign so negative DC can
            // pick a minus mode.
            if( wert instanceof CalcComplexEinheit || wert instanceof CalcComplex ) w = wert.toComplex().getAbs();
            else w = wert.toDouble();
            switch (messgeraet) {
                case UNIGOR:
                    // UNIGOR measures resistance in MINUS mode; the first threshold above the
                    // value wins, for example 250 Ω is not below 40 but below 400, giving mbs 20.
                    if (wert.equalsEinheitDimension("Ohm")) {
                        mode = MODE.MINUS;
                        if (w < 40) {
                            mbs = 21;
                            return 0;
                        }
                        if (w < 400) {
                            mbs = 20;
                            return 0;
                        }
                        if (w < 4000) {
                            mbs = 19;
                            return 0;
                        }
                        if (w < 40000) {
                            mbs = 17;
                            return 0;
                        }
                        if (w < 400000) {
                            mbs = 16;
                            return 0;
                        }
                        mbs = 15;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("F")) {
                        mode = MODE.WECHSEL;
                        if (w < 4e-9) {
                            mbs = 15;
                            return 0;
                        }
                        if (w < 4e-8) {
                            mbs = 16;
                            return 0;
                        }
                        if (w < 4e-7) {
                            mbs = 17;
                            return 0;
                        }
                        if (w < 4e-6) {
                            mbs = 19;
                            return 0;
                        }
                        if (w < 4e-5) {
                            mbs = 20;
                            return 0;
                        }
                        mbs = 21;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("V")) {
                        // An AC flag or a complex voltage means WECHSEL; negative DC means MINUS
                        // with the sign removed, for example -0.5 V gives MINUS and, below 1, mbs
                        // 8.
                        if (ac || wert instanceof CalcComplexEinheit) {
                            mode = MODE.WECHSEL;
                            w = wert.toComplex().getAbs();
                        } else if (w < 0) {
                            mode = MODE.MINUS;
                            w = -w;
                        } else mode = MODE.PLUS;
                        if (w < 0.001) {
                            mbs = 14;
                            return 0;
                        }
                        if (w < 0.00317) {
                            mbs = 13;
                            return 0;
                        }
                        if (w < 0.01) {
                            mbs = 12;
                            return 0;
                        }
                        if (w < 0.0317) {
                            mbs = 11;
                            return 0;
                        }
                        if (w < 0.1) {
                            mbs = 10;
                            return 0;
                        }
                        if (w < 0.317) {
                            mbs = 9;
                            return 0;
                        }
                        if (w < 1) {
                            mbs = 8;
                            return 0;
                        }
                        if (w < 3.17) {
                            mbs = 7;
                            return 0;
                        }
                        if (w < 10) {
                            mbs = 6;
                            return 0;
                        }
                        if (w < 31.7) {
                            mbs = 5;
                            return 0;
                        }
                        if (w < 100) {
                            mbs = 4;
                            return 0;
                        }
                        if (w < 317) {
                            mbs = 3;
                            return 0;
                        }
                        mbs = 2;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("A")) {
                        if (ac) {
                            mode = MODE.WECHSEL;
                            w = wert.toComplex().getAbs();
                        } else {
                            if (w < 0) {
                                mode = MODE.MINUS;
                                w = -w;
                            } else mode = MODE.PLUS;
                        }
                        if (w < 1e-6) {
                            mbs = 22;
                            return 0;
                        }
                        if (w < 3.17e-6) {
                            mbs = 23;
                            return 0;
                        }
                        if (w < 1e-5) {
                            mbs = 24;
                            return 0;
                        }
                        if (w < 3.17e-5) {
                            mbs = 25;
                            return 0;
                        }
                        if (w < 1e-4) {
                            mbs = 26;
                            return 0;
                        }
                        if (w < 3.17e-4) {
                            mbs = 27;
                            return 0;
                        }
                        if (w < 1e-3) {
                            mbs = 28;
                            return 0;
                        }
                        if (w < 3.17e-3) {
                            mbs = 29;
                            return 0;
                        }
                        if (w < 1e-2) {
                            mbs = 30;
                            return 0;
                        }
                        if (w < 3.17e-2) {
                            mbs = 31;
                            return 0;
                        }
                        if (w < 1e-1) {
                            mbs = 32;
                            return 0;
                        }
                        if (w < 3.17e-1) {
                            mbs = 33;
                            return 0;
                        }
                        if (w < 1) {
                            mbs = 34;
                            return 0;
                        }
                        mbs = 35;
                        return 0;
                    }
                    return 1;
                case NORMAMETER:
                    // NORMAMETER puts resistance and capacitance on mbs2 from 3 up, which getMB
                    // reads as MBextra[mbs2-3]; mode is left unchanged.
                    if (wert.equalsEinheitDimension("Ohm")) {
                        if (w < 210) {
                            mbs2 = 3;
                            return 0;
                        }
                        if (w < 2100) {
                            mbs2 = 4;
                            return 0;
                        }
                        if (w < 100000) {
                            mbs2 = 5;
                            return 0;
                        }
                        mbs2 = 6;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("F")) {
                        if (w < 5e-8) {
                            mbs2 = 7;
                            return 0;
                        }
                        mbs2 = 8;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("V")) {
                        // For voltage, mbs2 picks the AC (0), plus (1) or minus (2) table and mbs
                        // the range, for example 5 V DC gives mbs2 1 and mbs 5.
                        if (ac) mbs2 = 0;
                        else if (w < 0) {
                            mbs2 = 2;
                            w = -w;
                        } else mbs2 = 1;
                        if (w < 0.102) {
                            mbs = 9;
                            return 0;
                        }
                        if (w < 0.317) {
                            mbs = 8;
                            return 0;
                        }
                        if (w < 1.02) {
                            mbs = 7;
                            return 0;
                        }
                        if (w < 3.17) {
                            mbs = 6;
                            return 0;
                        }
                        if (w < 10.2) {
                            mbs = 5;
                            return 0;
                        }
                        if (w < 31.7) {
                            mbs = 4;
                            return 0;
                        }
                        if (w < 102) {
                            mbs = 3;
                            return 0;
                        }
                        if (w < 317) {
                            mbs = 2;
                            return 0;
                        }
                        mbs = 1;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("A")) {
                        if (ac) mbs2 = 0;
                        else if (w < 0) {
                            mbs2 = 2;
                            w = -w;
                        } else mbs2 = 1;
                        if (w < 0.000102) {
                            mbs = 10;
                            return 0;
                        }
                        if (w < 0.000317) {
                            mbs = 11;
                            return 0;
                        }
                        if (w < 0.00102) {
                            mbs = 12;
                            return 0;
                        }
                        if (w < 0.00317) {
                            mbs = 13;
                            return 0;
                        }
                        if (w < 0.0102) {
                            mbs = 14;
                            return 0;
                        }
                        if (w < 0.0317) {
                            mbs = 15;
                            return 0;
                        }
                        if (w < 0.102) {
                            mbs = 16;
                            return 0;
                        }
                        if (w < 0.317) {
                            mbs = 17;
                            return 0;
                        }
                        if (w < 1.02) {
                            mbs = 18;
                            return 0;
                        }
                        mbs = 19;
                        return 0;
                    }
                    return 1;
                case CA5001:
                    // CA5001 has only two resistance ranges, split at 1000 Ω.
                    if (wert.equalsEinheitDimension("Ohm")) {
                        if (w < 1000) {
                            mbs = 16;
                            return 0;
                        }
                        mbs = 17;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("V")) {
                        // AC voltage uses ranges 19–23, and DC counts down from 7 to 0 as the
                        // voltage rises, for example 50 V DC gives mbs 2.
                        if (ac) {
                            if (w < 10) {
                                mbs = 19;
                                return 0;
                            }
                            if (w < 31.7) {
                                mbs = 20;
                                return 0;
                            }
                            if (w < 100) {
                                mbs = 21;
                                return 0;
                            }
                            if (w < 317) {
                                mbs = 22;
                                return 0;
                            }
                            mbs = 23;
                            return 0;
                        }
                        if (w < 0.1) {
                            mbs = 7;
                            return 0;
                        }
                        if (w < 1) {
                            mbs = 6;
                            return 0;
                        }
                        if (w < 3.17) {
                            mbs = 5;
                            return 0;
                        }
                        if (w < 10) {
                            mbs = 4;
                            return 0;
                        }
                        if (w < 31.7) {
                            mbs = 3;
                            return 0;
                        }
                        if (w < 100) {
                            mbs = 2;
                            return 0;
                        }
                        if (w < 317) {
                            mbs = 1;
                            return 0;
                        }
                        mbs = 0;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("A")) {
                        if (!ac) {
                            if (w < 0.005) {
                                mbs = 9;
                                return 0;
                            }
                            if (w < 0.05) {
                                mbs = 10;
                                return 0;
                            }
                            mbs = 11;
                            return 0;
                        } else {
                            if (w < 0.005) {
                                mbs = 14;
                                return 0;
                            }
                            if (w < 0.05) {
                                mbs = 13;
                                return 0;
                            }
                            mbs = 12;
                            return 0;
                        }
                    }
                    return 1;
                case CA5011:
                    // CA5011 has a single frequency position.
                    if (wert.equalsEinheitDimension("Hz")) {
                        mbs = 2;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("Ohm")) {
                        if (w < 500) {
                            mbs = 5;
                            return 0;
                        }
                        if (w < 5000) {
                            mbs = 6;
                            return 0;
                        }
                        if (w < 50000) {
                            mbs = 7;
                            return 0;
                        }
                        if (w < 500000) {
                            mbs = 8;
                            return 0;
                        }
                        if (w < 5e6) {
                            mbs = 9;
                            return 0;
                        }
                        mbs = 10;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("V")) {
                        if (w<0.5) mbs=17;
                        else if (w<5) mbs=18;
                        else if (w<50) mbs=19;
                        else if (w<500) mbs=20;
                        else mbs=21;
                        // The mode changes only when ac or acdc is set, with acdc checked last so
                        // it wins; without either flag the previous mode stays.
                        if( ac ) mode=MODE.WECHSEL;
                        if( acdc) mode=MODE.ACDC;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("A")) {
                        if (w<0.5e-3) mbs=16;
                        else if (w<5e-3) mbs=15;
                        else if (w<50e-3) mbs=14;
                        else if (w<500e-3) mbs=13;
                        else if (w<1) mbs=12;
                        else mbs=11;
                        if( ac ) mode=MODE.WECHSEL;
                        if( acdc) mode=MODE.ACDC;
                        return 0;
                    }
                    return 1;
                case GANZUNIV1:
                    // GANZUNIV1 measures resistance in PLUS mode, with higher positions for lower
                    // resistances.
                    if (wert.equalsEinheitDimension("Ohm")) {
                        mode = MODE.PLUS;
                        if (w < 50) {
                            mbs = 15;
                            return 0;
                        }
                        if (w < 500) {
                            mbs = 14;
                            return 0;
                        }
                        if (w < 5000) {
                            mbs = 13;
                            return 0;
                        }
                        if (w < 50000) {
                            mbs = 12;
                            return 0;
                        }
                        mbs = 11;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("V")) {
                        if (ac || wert instanceof CalcComplexEinheit) {
                            mode = MODE.WECHSEL;
                            w = wert.toComplex().getAbs();
                        } else if (w < 0) {
                            mode = MODE.MINUS;
                            w = -w;
                        } else mode = MODE.PLUS;
                        if (w < 0.012) {
                            mbs = 10;
                            return 0;
                        }
                        if (w < 0.03) {
                            mbs = 9;
                            return 0;
                        }
                        if (w < 0.06) {
                            mbs = 8;
                            return 0;
                        }
                        if (w < 0.6) {
                            mbs = 7;
                            return 0;
                        }
                        if (w < 3) {
                            mbs = 6;
                            return 0;
                        }
                        if (w < 12) {
                            mbs = 5;
                            return 0;
                        }
                        if (w < 30) {
                            mbs = 4;
                            return 0;
                        }
                        if (w < 120) {
                            mbs = 3;
                            return 0;
                        }
                        if (w < 300) {
                            mbs = 2;
                            return 0;
                        }
                        if (w < 600) {
                            mbs = 1;
                            return 0;
                        }
                        mbs = 0;
                        return 0;
                    }
                    if (wert.equalsEinheitDimension("A")) {
                        if (ac) {
                            mode = MODE.WECHSEL;
                            w = wert.toComplex().getAbs();
                        } else if (w < 0) {
                            mode = MODE.MINUS;
                            w = -w;
                        } else mode = MODE.PLUS;
                        if (w < 0.3e-3) {
                            mbs = 16;
                            return 0;
                        }
                        if (w < 1.2e-3) {
                            mbs = 17;
                            return 0;
                        }
                        if (w < 3e-3) {
                            mbs = 18;
                            return 0;
                        }
                        if (w < 12e-3) {
                            mbs = 19;
                            return 0;
                        }
                        if (w < 60e-3) {
                            mbs = 20;
                            return 0;
                        }
                        if (w < 300e-3) {
                            mbs = 21;
                            return 0;
                        }
                        if (w < 1.2) {
                            mbs = 22;
                            return 0;
                        }
                        mbs = 23;
                        return 0;

                    }
                    return 1;
                case LM1010:
                    // LM1010 uses the separately computed WertU and WertI, not wert; if either is
                    // missing, the exception makes autoset return 1. For example 230 V and 0.5 A
                    // give mbs 4 and mbs2 2.
                    double u = WertU.toComplex().getAbs();
                    double i = WertI.toComplex().getAbs();
                    if( u<3.6 ) mbs = 0;
                    else if (u<12) mbs=1;
                    else if (u<36) mbs=2;
                    else if (u<120) mbs=3;
                    else if (u<360) mbs=4;
                    else mbs=5;
                    // mbs2 für I
                    if (i<0.12) mbs2=0;
                    else if (i<0.36) mbs2=1;
                    else if (i<1.2) mbs2=2;
                    else if (i<3.6) mbs2=3;
                    else if (i<12) mbs2=4;
                    else mbs2=5;
                    break;
                default:
                    return 1;
            }
        } catch (Exception e) { return 1; }
        return 0;
    }

    /**
     * Adds no text to the question.
     */
    public String getAngabe(String params) { return ""; }

    /**
     * Offers a random range for var by its first letter, written with unit prefixes, for example
     * var "U1" gets 0.5m to 1000 V; other letters give an empty list.
     */
    public List<PluginDatasetDto> generateDatasets() {
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
        if( var.startsWith("U")) datasetDtoList.add(new PluginDatasetDto(var, "0.5m-1000", "V", true));
        if( var.startsWith("I")) datasetDtoList.add(new PluginDatasetDto(var, "0.5u-3", "A", true));
        if( var.startsWith("R")) datasetDtoList.add(new PluginDatasetDto(var, "4-4M", "Ohm", true));
        if( var.startsWith("C")) datasetDtoList.add(new PluginDatasetDto(var, "0.4n-400u", "F", true));
        return datasetDtoList;
    }

    /**
     * Declares no variables for the plugin.
     */
    public Vector<String> getVars() {
        return new Vector<String>();
    }

    /**
     * Every instrument gets the plain graphic template; UNIGOR adds display and AC examples using
     * var or "U", and three instruments add a back view.
     */
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<String[]>();
        ret.add(new String[] {"Messgerät", "[PIG "+getName()+" \"w30\"/]", "Graphik"});
        switch(this.messgeraet) {
            case UNIGOR:
                if( var.length()>0 ) {
                    ret.add(new String[]{"MG mit Anzeige","[PIG "+getName()+" \"var="+var+",w30\"/]","Messgeräte mit Anzeigewert"});
                    ret.add(new String[]{"MG mit WS","[PIG "+getName()+" \"var="+var+",AC,w30\"/]","Messgerät Wechselspannung"});
                } else {
                    ret.add(new String[]{"MG mit Anzeige","[PIG "+getName()+" \"var=U,w30\"/]","Messgeräte mit Anzeige von U"});
                    ret.add(new String[]{"MG mit WS","[PIG "+getName()+" \"var=U,AC,w30\"/]","Messgerät Wechselspannung"});
                }
            break;
            default:
        }
        switch(this.messgeraet) {
            case UNIGOR:
            case NORMAMETER:
            case GANZUNIV1:
                ret.add(new String[] {"Rückseite", "[PIG "+getName()+" \"back,w30\"/]", "Messgeräte Rückseite"});
                break;
            default:
        }
        return ret;
    }

    /**
     * Converts the needle position back into a value, the reverse of setAnzeige: the range MB
     * times a factor of Z. It returns null for the OFF mode or when no range is found.
     */
    public CalcErgebnis getAnzeige() {
        CalcErgebnis ret = null;
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC,
                CALCMODE.MAXIMA).setSymbolicMode(false);
        MessBereich mb = getMB();
        if(mb!=null)
        switch(mb.mbMode){
            // INVERS uses ((Zmax−Z)/Z) raised to 0.78, but to 1.02 and scaled by 0.7 below Z=0.2,
            // giving a two-part scale.
            case INVERS:  ret = mb.MB.mul(cp, new CalcDouble( Math.pow((mb.Zmax-Z)/Z,(Z<0.2?1.02: 0.78))*(Z<0.2?0.7:1)) ); break;
            case INVERS2: ret = mb.MB.mul(cp, new CalcDouble( Math.pow((mb.Zmax-Z)/Z,1) ) ); break;
            // LINEAR is proportional, for example MB 10 V, Zmax 1 and Z 0.25 give 2.5 V; with
            // OHMSCH, Z at half of Zmax gives exactly MB.
            case LINEAR:  ret = mb.MB.mul(cp, new CalcDouble( Z/mb.Zmax) ); break;
            case OHMSCH:  ret = mb.MB.mul(cp, new CalcDouble( Z/(mb.Zmax-Z)) ); break;
            case OFF: return null;
        }
        return ret;
    }

    /**
     * Computes Z for wert in the current range. It returns 0 on success, 1 when the units don't
     * match the range (Z stays 0) and 3 for null or any exception.
     */
    public int setAnzeige(CalcErgebnis wert) {
        Z=0;
        if( wert==null ) return 3;
        try {
            MessBereich mb = getMB();
            // The range must have the same dimension as the value, otherwise no needle position is
            // set.
            if (!wert.rechenEinheit().getDimension().equals(mb.MB.rechenEinheit().getDimension())) return 1;
            double MB = mb.MB.toDouble();
            double w ;
            if( wert instanceof CalcComplexEinheit || wert instanceof CalcComplex ) w = wert.toComplex().getAbs();
            else w = wert.toDouble();
            // In WECHSEL mode and in S mode the magnitude is shown; P and Q show the real and
            // imaginary parts of the complex power.
            if( mode==MODE.WECHSEL) w = wert.toComplex().getAbs();
            switch( connectionmode ) {
                case P: w = wert.toComplex().getReal(); break;
                case Q: w = wert.toComplex().getImag(); break;
                case S: w = wert.toComplex().getAbs(); break;
                default: break;
            }
            switch (mb.mbMode) {
                // Umkehrung der Kennlinie aus getAnzeige
                case INVERS: {
                    // Inverts INVERS: w/MB to the power 1/0.78 is the normal branch, and a result
                    // above 4 (Z below 0.2 when Zmax is 1) switches to the low-Z branch with 0.7
                    // and 1.02.
                    w /= MB;
                    double w1 = Math.pow(w,1.0/0.78);
                    if( w1>4 ) w = Math.pow(w/0.7,1.0/1.02);
                    else w = w1;
                    Z = ( 1 / (1+w) ) * mb.Zmax;
                } break;
                case INVERS2: {
                    w /= MB;
                    // INVERS2 gives Z = Zmax/(1 + w/MB), so w = MB puts the needle at half of
                    // Zmax.
                    Z = ( 1 / (1+w) ) * mb.Zmax;
                } break;
                case LINEAR: {
                    // LINEAR gives 2.5 V on a 10 V range with Zmax 1 as Z 0.25; OHMSCH gives w =
                    // MB as half of Zmax.
                    Z = ((w) / MB) * mb.Zmax;
                } break;
                case OHMSCH: {
                    Z = ( (w) / (MB + w) ) * mb.Zmax;
                } break;
                case OFF: {
                    Z = 0;
                } break;
            }
        } catch (Exception e) { return 3; }
        return 0;
    }

    /**
     * Chooses the range first and sets the needle only if that worked, so an unsupported value
     * returns 1 and leaves Z unchanged.
     */
    public int setAnzeigeAutoset(CalcErgebnis wert) {
        int ret = 0;
        ret = autoset(wert);
        if (ret != 0) return ret;
        ret = setAnzeige(wert);
        return ret;
    }

    /**
     * Auf Basis der Mbs Parameter den aktuellen Messbereich ermitteln
     */
    public MessBereich getMB() {
        // Maps the instrument, mode and switch positions to a range; anything not handled falls
        // through to an OFF range of 1 with no unit.
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA).setSymbolicMode(false);
        MultimeterSetup.MB mb;
        switch(messgeraet) {
            case UNIGOR:
                // UNIGOR indexes the plus, minus or AC table by mbs; ACDC mode has no table and
                // ends in the OFF fallback.
                switch(mode) {
                    case PLUS:
                        return new MessBereich(setup.MBplus[mbs]);
                    case MINUS:
                       return new MessBereich(setup.MBminus[mbs]);
                    case WECHSEL:
                        return new MessBereich(setup.MBwechsel[mbs]);
                }
                break;
            case NORMAMETER:
                    // NORMAMETER selects the table by mbs2, for example mbs2 5 gives MBextra[2].
                    switch(mbs2) {
                        case 0: return new MessBereich(setup.MBwechsel[mbs]);
                        case 1: return new MessBereich(setup.MBplus[mbs]);
                        case 2: return new MessBereich(setup.MBminus[mbs]);
                        default: return new MessBereich(setup.MBextra[mbs2-3]);
                    }
            case GANZUNIV1:
                switch(mode) {
                    // Any mode other than MINUS and WECHSEL uses the plus table.
                    default:      return new MessBereich(setup.MBplus[mbs]);
                    case MINUS:   return new MessBereich(setup.MBminus[mbs]);
                    case WECHSEL: return new MessBereich(setup.MBwechsel[mbs]);
                }
            case CA5001:
                return new MessBereich(setup.MBplus[mbs]);
            case CA5011:
                // CA5011 has one table; for current and voltage entries the mode sets mw to DC, AC
                // or ACDC on the entry taken from setup, and MINUS also negates its MB.
                mb = setup.MBplus[mbs];
                if( mb.CM=="I" || mb.CM=="U") {
                    switch(mode) {
                        case MINUS: mb.MB = -mb.MB; mb.mw="DC"; break;
                        case WECHSEL: mb.mw="AC"; break;
                        case ACDC: mb.mw="ACDC"; break;
                        default: mb.mw="DC";
                    }
                }
                return new MessBereich(mb);
            case LM1010 : {
                // LM1010's power range is the product of the voltage and current ranges. A product
                // whose digits start with 9 is raised to the next power of ten, for example 30
                // V·0.3 A = 9 W becomes 10 W.
                double U = setup.WMU[mbs];
                double I = setup.WMI[mbs2];
                double P = U*I;
                // The tiny 1e-8 boost keeps a rounded product such as 8.9999999999 printing as
                // 9.0000000… so the check still matches.
                String sP = ""+Math.abs(P*(1+(1e-8)));
                if( sP.startsWith("9") ) P = (P/9)*10;
                String eh = "W";
                // Power ranges use a linear scale in watts with Zmax 1.
                MessBereich mb1 = new MessBereich(MBMODE.LINEAR, new CalcDoubleEinheit(P,eh),1);
                return mb1;
            }
        }
        return new MessBereich(MBMODE.OFF, new CalcDouble(1),1);
    }

    @Override
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
        // Returns the meter's internal resistance for the value in p[0]: it sets the range for
        // that value, then looks the resistance up. Without an argument, or for other instruments
        // or quantities, the result is 0 Ω.
        if(p.length>0 ) {
            CalcErgebnis erg = p[0].optimize(vars, cp);
            setAnzeigeAutoset(erg);
            MessBereich mb = getMB();
            switch (messgeraet) {
                case UNIGOR:
                    // Innenwiderstand
                    if( erg.equalsEinheitDimension("V")) {
                        // UNIGOR voltage ranges below 4 V give 1 MΩ per volt of range, for example
                        // 1 V gives 1 MΩ; higher ranges give 10 MΩ.
                        double m = Math.abs(mb.MB.toDouble());
                        if( m<4 ) return new CalcDoubleEinheit(m*1e6,Einheit.parseEinheit("Ohm"));
                        return new CalcDoubleEinheit(1e7,Einheit.parseEinheit("Ohm"));
                    } else if( mb.MB.equalsEinheitDimension("A")) {
                        // Current ranges have fixed resistances by switch position 22–35; any
                        // other position ends in the 0 Ω fallback.
                        switch(mbs) {
                            case 22:
                            case 23: return new CalcDoubleEinheit(1,Einheit.parseEinheit("kOhm"));
                            case 24: return new CalcDoubleEinheit(300,Einheit.parseEinheit("Ohm"));
                            case 25: return new CalcDoubleEinheit(100,Einheit.parseEinheit("Ohm"));
                            case 26: return new CalcDoubleEinheit(30,Einheit.parseEinheit("Ohm"));
                            case 27: return new CalcDoubleEinheit(10,Einheit.parseEinheit("Ohm"));
                            case 28: return new CalcDoubleEinheit(3,Einheit.parseEinheit("Ohm"));
                            case 29: return new CalcDoubleEinheit(4.0/3.0,Einheit.parseEinheit("Ohm"));
                            case 30: return new CalcDoubleEinheit(0.7,Einheit.parseEinheit("Ohm"));
                            case 31: return new CalcDoubleEinheit(0.4,Einheit.parseEinheit("Ohm"));
                            case 32: return new CalcDoubleEinheit(0.2,Einheit.parseEinheit("Ohm"));
                            case 33: return new CalcDoubleEinheit(1.0/6.0,Einheit.parseEinheit("Ohm"));
                            case 34: return new CalcDoubleEinheit(0.15,Einheit.parseEinheit("Ohm"));
                            case 35: return new CalcDoubleEinheit(1.0/6.0,Einheit.parseEinheit("Ohm"));
                        }
                    }
                break;
            }
        }
        return new CalcDoubleEinheit(0,Einheit.parseEinheit("Ohm"));
    }

    /**
     * Unit of parserPlugin's result, which is always a resistance.
     */
    public String parserPluginEinheit(String... p) { return "Ohm"; }

    public String getVersion() {
        return version;
    }

    public String[] getHelpfiles() {
        return helpfiles;
    }

    public String[] getJavascriptLibs() {
        return javascriptLibs;
    }

    /**
     * With this true the editor loads the scripts from getJavascriptLibs and calls the function
     * named in initPluginJS.
     */
    public boolean isJavaScript() {
        return javaScript;
    }

    public String getInitPluginJS() {
        return initPluginJS;
    }

}
