/*
 * Samples each channel's signal over a time window and draws the result onto a Graphics2D as an
 * oscilloscope screen or as a plain graph, with a legend underneath. Text parameter lines go one
 * at a time to parseDrawParam, which sets the view mode, channel options, signal functions, time
 * scale and colours. calcSize must run before getHeight so that the legend height matches the
 * channel count. paint reads the shared state (channels, sizeDivX, triggerPunkt, divX, divY),
 * stores the samples in each channel's pX/pY, applies the coupling and any per-channel autoscale,
 * then draws background, grid, curves, zero-line markers, the trigger marker and the legend.
 */
package at.letto.plugins.plugintools.graphic;

import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.plugintools.PaintParam;
import at.letto.plugins.plugintools.Paintable;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Oszi implements Paintable {

    /**
     * GRAPH draws only two axes, through the trigger position and the vertical middle; every other
     * mode draws the full grid. The mode also sets how many divisions a channel's autoscale may
     * fill: 4 for OSZI and GRAPH, 2 for OSZI2CH and 1 for OSZI4CH.
     */
    public enum VIEWMODE {
        OSZI,
        GRAPH,
        OSZI2CH,
        OSZI4CH
    }

    /**
     * Mantissas that optimalDiv tries in each decade, in this order, so every scale it returns is
     * 1, 2 or 5 times a power of ten.
     */
    public static double teilungen[] =
            new double[]{1, 2, 5};

    /**
     * Default palette: paint gives channel i the colour colors[i % 8] only when that channel has
     * no colour of its own.
     */
    public Color[] colors = {
            Color.black, Color.blue, Color.magenta, GO.RGBColor(0, 100, 0), Color.RED,
            GO.RGBColor(150, 100, 0),GO.RGBColor(190, 190, 0),Color.GRAY
    };
    public Color bgColor = Color.white;
    public Color gridColor = Color.LIGHT_GRAY;
    public Color textColor = Color.black;
    public int divX = 10;
    public int divY = 8;
    /**
     * Seconds per horizontal division; together with divX and triggerPunkt it fixes the sampled
     * time window.
     */
    public double sizeDivX = 0.01;
    public Vector<OsziChannel> channels;
    /**
     * Position of t = 0, counted in divisions from the left edge; the defaults give a window from
     * -0.01 s to 0.09 s.
     */
    public double triggerPunkt = 1;
    public int sizeScreenX = 1000;
    public int sizeScreenY = 800;
    /**
     * Margin in pixels around the screen and the legend; getWidth and getHeight add it three
     * times.
     */
    public int sizeFrame = 10;
    /**
     * Initialised from sizeFrame, which is declared earlier and is therefore already 10, so this
     * starts at -10 and getWidth gives 1000 - 10 + 30 = 1020.
     */
    public int sizeInstrumentsX = -sizeFrame;
    public int sizeLegendY = 40;
    /**
     * Legend height in pixels; it starts as one row and calcSize adds a row for each five
     * channels.
     */
    private int sizeLegend = sizeLegendY;
    /**
     * Samples per channel; paint divides by datapoints - 1, so the value must be at least 2.
     */
    public int datapoints = 10000;
    public VIEWMODE viewmode = VIEWMODE.OSZI;
    public boolean autoscale = false;
    /**
     * Set by a W<nr> line and clamped there to the range 2 to 100.
     */
    public int width = 100;
    public boolean showDiv = false;

    /**
     * Konstruktor
     */
    public Oszi() {
        channels = new Vector<OsziChannel>();
    }

    public Oszi(OsziChannel ch) {
        channels = new Vector<OsziChannel>();
        addChannel(ch);
    }

    /**
     * Einen Channel zum Oszilloskop hinzufuegen
     *
     * @param ch OsziChannel-Instanz
     * @return der hinzugefuegte Kanal
     */
    public OsziChannel addChannel(OsziChannel ch) {
        // Appends without a duplicate check and returns the same instance so that the caller can
        // keep configuring it.
        channels.add(ch);
        return ch;
    }

    /**
     * SkalierungDerZeit waehlen, dass für maxTime das Gitter optimal ist
     * @param maxTime maximales Zeitintervall
     */
    public void scaleTime(double maxTime) {
        // Fits maxTime into divX - 1 divisions, which is 9 with the default grid.
        sizeDivX = optimalDiv(divX-1,maxTime);
    }

    /**
     * Liefert die optimale Skalierung für den Div-Wert, so dass maxWert auf maxDiv angepasst wird
     * maxWert ist beispielsweise das maximale Zeitinterval.
     * @param maxDiv  Anzahl der verfuegbaren Teilungen
     * @param maxWert darzustellender Maximalwert
     * @return Wert pro Teilung
     */
    public static double optimalDiv(int maxDiv, double maxWert) {
        // The sign of maxWert is ignored. Adding and then subtracting 1000 makes the int cast
        // round down for negative logarithms. Example: maxDiv 9, maxWert 0.1 gives log10(0.0111) =
        // -1.95 and pot = -2; 0.01 * 9 < 0.1 fails, but 0.02 * 9 >= 0.1 holds, so the result is
        // 0.02.
        if (maxWert<0) maxWert = -maxWert;
        double dt = Math.log10(maxWert / (double) maxDiv);
        int pot = (int) (dt + 1000) - 1000;

        // Raising pot grows every candidate by a factor of ten, so the loop eventually reaches a
        // value that covers maxWert.
        while (true) {
            for (double f : teilungen) {
                double d = f * Math.pow(10, pot);
                if (d * (double) maxDiv >= maxWert) return d;
            }
            pot++;
        }
    }

    @Override
    public void paint(Graphics2D g) {
        // The caller's stroke and font are saved here and restored at the end, because paint
        // changes both.
        Stroke strokesich = g.getStroke();
        Font fontsich = g.getFont();
        // datenpunkte alle berechnen
        double[] pX = new double[datapoints];

        // Evenly spaced times from getTmin to getTmax, both ends included; every channel shares
        // this one array.
        for (int i = 0; i < datapoints; i++)
            pX[i] = getTmin() + (getTmax() - getTmin()) / (double) (datapoints - 1) * i;

        // Signale auswerten
        for (OsziChannel ch : channels) {
            ch.pX = pX;
            ch.pY = new double[datapoints];
            for (int i = 0; i < datapoints; i++) ch.pY[i] = ch.signal.getSignal(pX[i]);
        }

        // Wertebereich auswerten und ggf. autoscale machen
        for (OsziChannel ch : channels) {
            // Range and mean are taken over finite samples only, so NaN and infinite values are
            // left out.
            Double min = null;
            Double max = null;
            double sum = 0;
            int anz = 0;
            for (int i = 0; i < datapoints; i++) if (Double.isFinite(ch.pY[i])) {
                if (min == null || ch.pY[i] < min) min = ch.pY[i];
                if (max == null || ch.pY[i] > max) max = ch.pY[i];
                sum += ch.pY[i];
                anz++;
            }
            // When no sample is finite, the range collapses to 0 so that the scaling below still
            // works.
            if (min == null) { min = 0d; max = 0d; }
            double MW = anz == 0 ? 0 : sum / anz;
            // AC subtracts the mean so that the curve is centred on its zero line. OFF and GND
            // replace every sample with 0. DC and any other coupling keep the values unchanged.
            switch (ch.kopplung) {
                case AC:
                    for (int i = 0; i < datapoints; i++) ch.pY[i] -= MW;
                    min -= MW;
                    max -= MW;
                    break;
                case OFF:
                case GND:
                    for (int i = 0; i < datapoints; i++) ch.pY[i] = 0;
                    min = ch.pY[0];
                    max = ch.pY[0];
                    MW = 0;
                    break;
                default:
                    break;
            }
            // A is the largest magnitude. With autoscale, A / dmax goes to Werte.getAuf, so A = 10
            // in OSZI mode passes 2.5 per division. A flat zero signal keeps its current div.
            double A = Math.max(Math.abs(min), Math.abs(max));
            if (ch.autoscale && A != 0) {
                double dmax = 4;
                switch (viewmode) {
                    default:
                    case GRAPH:
                    case OSZI:    dmax=4;break;
                    case OSZI2CH: dmax=2;break;
                    case OSZI4CH: dmax=1;break;
                }
                ch.sizeDivY = Werte.getAuf(A / dmax, Werte.D3);
            }
        }
        // Colours assigned here are written into the channels and stay there for later paints.
        for (int i=0;i<channels.size();i++)
            if (channels.get(i).color==null)
                channels.get(i).color=colors[i%colors.length];
        // HINTERGRUND
        g.setStroke(new BasicStroke(2));
        // All screen drawing happens in coordinates shifted by the frame margin; the shift is
        // undone before the legend is drawn.
        g.translate(sizeFrame, sizeFrame);
        g.setColor(bgColor);
        g.fillRect(0, 0, sizeScreenX, sizeScreenY);

        // GITTER
        g.setColor(gridColor);

        switch (viewmode) {
            case GRAPH:
                // Vertical line at the trigger position and horizontal line at divY / 2 (integer
                // division), which is the middle row for an even divY.
                g.drawLine((int) ((sizeScreenX - 1) * triggerPunkt / divX), 0, (int) ((sizeScreenX - 1) * triggerPunkt / divX), sizeScreenY - 1);
                g.drawLine(0, (sizeScreenY - 1) * (divY / 2) / divY, sizeScreenX - 1, (sizeScreenY - 1) * (divY / 2) / divY);
                break;
            default: {
                // The bottom and right border lines close the grid, because the loops below draw
                // only the lines for indices 0 up to div - 1.
                g.drawLine(0, sizeScreenY - 1, sizeScreenX - 1, sizeScreenY - 1);
                g.drawLine(sizeScreenX - 1, 0, sizeScreenX - 1, sizeScreenY - 1);
                for (int i = 0; i < divY; i++)
                    g.drawLine(0, (sizeScreenY - 1) * i / divY, sizeScreenX - 1, (sizeScreenY - 1) * i / divY);
                for (int i = 0; i < divX; i++)
                    g.drawLine((sizeScreenX - 1) * i / divX, 0, (sizeScreenX - 1) * i / divX, sizeScreenY - 1);
                break;
            }
        }

        // SIGNALE
        int b = (sizeScreenX - 1) / divX / 5;   // Grösse des Dreiecks für den Offset-Wert
        for (OsziChannel ch : channels) if (ch.kopplung!= OsziChannel.KOPPLUNG.OFF) {
            int x[] = new int[datapoints];
            int y[] = new int[datapoints];
            for (int i = 0; i < datapoints; i++) {
                double w = ch.pY[i];
                if (Double.isFinite(w)) {
                    // y is (divY - offset - w / sizeDivY) * sizeScreenY / divY. Example: with
                    // offset 4, divY 8 and a height of 800, w = 0 gives 400 and w = sizeDivY gives
                    // 300, one division higher.
                    x[i] = i * (sizeScreenX - 1) / (datapoints - 1);
                    y[i] = (int) ((-(w / ch.sizeDivY) + divY - ch.offset) * (double) sizeScreenY / (double) divY);
                } else {
                    // A non-finite sample repeats the previous point, so the curve stays flat
                    // across the gap. A non-finite first sample goes to the top-left corner.
                    if (i == 0) {
                        x[0] = 0;
                        y[0] = 0;
                    } else {
                        x[i] = x[i - 1];
                        y[i] = y[i - 1];
                    }
                }
            }
            // Pixel row of the channel's zero line, used as the base of the fill and as the
            // position of the marker triangle.
            int Ny = (int) ((divY-ch.offset)*(sizeScreenY-1) / (double)divY);
            // The fill polygon runs from the zero line at x = 0 along the curve and back to the
            // zero line at the last x, using ch.fill as the alpha.
            if (ch.fill>0) {
                Color fillcolor = new Color(ch.color.getRed(), ch.color.getGreen(), ch.color.getBlue(), ch.fill);
                g.setColor(fillcolor);
                int[] xf = new int[datapoints+2];
                int[] yf = new int[datapoints+2];
                xf[0]=0; xf[datapoints+1]=x[datapoints-1]; yf[0] = Ny; yf[datapoints+1]=Ny;
                for (int i=0;i<datapoints;i++) {xf[i+1]=x[i]; yf[i+1]=y[i];}
                g.fillPolygon(xf,yf,datapoints+2);
            }
            g.setColor(ch.color);
            // A size of 0 hides the curve, but the fill and the zero marker are still drawn.
            if (ch.size!=0) {
                Stroke strokeold = g.getStroke();
                g.setStroke(new BasicStroke((float)ch.size));
                g.drawPolyline(x, y, datapoints);
                g.setStroke(strokeold);
            }
            // Right-pointing triangle on the left edge that marks the channel's zero line.
            g.fillPolygon(new int[]{0,b,0},new int[]{Ny-b/2,Ny,Ny+b/2},3);
        }

        // Triggerpunkt
        g.setColor(textColor);
        // Downward-pointing triangle along the top edge at the trigger position.
        int tp = (int)(triggerPunkt*(sizeScreenX-1) / divX);
        g.fillPolygon(new int[]{tp,tp-b/2,tp+b/2},new int[]{b,0,0},3);

        // Ende vom Bildschirm
        g.translate(-sizeFrame, -sizeFrame);

        // LEGENDE
        g.translate(sizeFrame, 2 * sizeFrame + sizeScreenY);
        g.setColor(bgColor);
        g.fillRect(0, 0, sizeFrame + sizeScreenX + sizeInstrumentsX, sizeLegend);
        g.setColor(textColor);
        g.setFont(new Font(fontsich.getFamily(),fontsich.getStyle(),sizeLegendY*8/10));
        // The first legend slot shows the time per division.
        g.drawString(Werte.w2s(sizeDivX,"s"+(showDiv ? "/div" : "")),10,sizeLegendY*9/10);
        // Channel index i goes to column (i + 1) % 5 and row (i + 1) / 5, so index 4 starts row 1.
        // Channels that are OFF leave their slot empty.
        for (int ch=0;ch<channels.size();ch++) {
            if (channels.get(ch).kopplung!= OsziChannel.KOPPLUNG.OFF) {
                OsziChannel oc = channels.get(ch);
                g.setColor(oc.color);
                g.drawString(
                        oc.signal.getName()+":" +Werte.w2s(oc.sizeDivY, oc.einheit+(showDiv ? "/div" : "")),
                        (ch+1)%5*(sizeScreenX+sizeFrame+sizeInstrumentsX)/5,
                        (ch+1)/5*sizeLegendY+sizeLegendY*9/10
                );
            }
        }
        // Undoes the legend shift so that the caller's transform ends up as it was.
        g.translate(-sizeFrame, -(2 * sizeFrame + sizeScreenY));
        g.setFont(fontsich);
        g.setStroke(strokesich);
    }

    public double getTmin() {
        // Time at the left edge, negative when the trigger lies to the right of it.
        return -triggerPunkt*sizeDivX;
    }

    public double getTmax() {
        return (divX-triggerPunkt)*sizeDivX;
    }

    @Override
    public void preparePaint(Graphics2D g, PaintParam p) {

    }

    @Override
    public void calcSize(PaintParam p) {
        // The number of rows is channels / 5 + 1. Five channels need two rows, because index 4
        // falls on row 1.
        sizeLegend = sizeLegendY*(channels.size()/5+1);
    }

    @Override
    public int getWidth() {
        // Screen width plus the instrument area plus three frame margins.
        return sizeScreenX+sizeInstrumentsX+3*sizeFrame;
    }

    @Override
    public int getHeight() {
        // Screen height plus legend height plus three frame margins; this is current only after
        // calcSize.
        return sizeScreenY+sizeLegend+3*sizeFrame;
    }

    /**
     * Gaps up to nr are filled with new channels switched OFF, each built with nr + 1. The
     * requested channel is then always set to DC, so a later Ch line or function line for it
     * resets an earlier AC or GND setting unless that line repeats it.
     */
    public OsziChannel getChannelAndCreate(int nr) {
        while (nr>=channels.size()) {
            OsziChannel cn;
            channels.add(cn = new OsziChannel(nr+1));
            cn.kopplung= OsziChannel.KOPPLUNG.OFF;
        }
        channels.get(nr).kopplung= OsziChannel.KOPPLUNG.DC;
        return channels.get(nr);
    }

    /**
     * Runs only when the oscilloscope-wide autoscale flag is set. The longest T found by analysing
     * each channel goes through Werte.getAuf as T * 1.5 / 9, which aims at about one and a half of
     * the longest T across nine divisions.
     */
    public void autoScale() {
        if (autoscale) {
            double T=0;
            for (int i=0;i<channels.size();i++) {
                OsziChannel ch = channels.get(i);
                ch.analyse();
                if (ch.werte.T>T) T=ch.werte.T;
            }
            if (T!=0) sizeDivX = Werte.getAuf(T * 1.5 / 9d, Werte.D3);
        }
    }
    /** Parameterstring analysieren
     * OSZI                     -> Oszilloskop Modus (Standard)
     * GRAPH                    -> Graph Modus
     * OSZI2CH                  -> 2 Kanalige Oszilloskop-Darstellung
     * OSZI4CH                  -> 4 Kanalige Oszilloskop-Darstellung
     * Ch<nr> : <channel>       -> Kanal-Einstellungen
     * Ch<nr>(<var>) : <term>   -> Funktion des Kanals
     * Time   : <options>       -> Zeit-Einstellungen (div, trigger)
     * Grid   : <options>       -> Farben (color, bgcolor, textcolor)
     * W<nr>                    -> Breite
     *
     * <channel>::= <coption> [, <coption>]*
     * <coption>::= <name> = <wert> | AC | DC | GND | FILL
     * <name>   ::= div | null | color | name | size | fill
     */
    
    public final static Pattern pCHANNEL = Pattern.compile("^[cC][hH](?<nr>\\d+)\\s*:(?<ch>.*)$");
    /**
     * A line such as Ch1(t): ... does not match pCHANNEL, because pCHANNEL needs a colon straight
     * after the digits, so function lines reach pFUNCTION.
     */
    public final static Pattern pTIME    = Pattern.compile("^[tT][iI][mM][eE]\\s*:(?<time>.*)$");
    public final static Pattern pGRID    = Pattern.compile("^[gG][rR][iI][dD]\\s*:(?<grid>.*)$");
    public final static Pattern pFUNCTION = Pattern.compile("^[cC][hH](?<nr>\\d+)\\s*\\(\\s*(?<var>[^\\)]+)\\s*\\)\\s*:(?<function>.*)$");
    public final static Pattern pWIDTH   = Pattern.compile("^[wW](?<nr>\\d+)\\s*$");
    /**
     * Handles a single line per call; keywords are case-insensitive. Every exception is swallowed
     * by the outer catch, so a bad value stops the line at that point and keeps any changes
     * already made.
     */
    public void parseDrawParam(String param, PluginQuestionDto q) {
        VarHash vars = new VarHash(q.getVars());
        try {
            Matcher m;
            String p = param.trim();
            if (p.equalsIgnoreCase("oszi")) {
                viewmode = VIEWMODE.OSZI;
            } else if (p.equalsIgnoreCase("graph")) {
                viewmode = VIEWMODE.GRAPH;
                // A trigger at 5 puts t = 0 in the middle of the screen, and offset 4 puts each
                // channel's zero line in the middle row. Only channels that already exist are
                // changed, and any of them that were OFF are switched to DC.
                triggerPunkt = 5;
                for (int ch=0;ch<channels.size();ch++) {
                    OsziChannel oc = getChannelAndCreate(ch);
                    oc.offset = 4;
                    oc.setOptimalDiv(divY/2,getTmin(),getTmax());
                }
            } else if (p.equalsIgnoreCase("oszi2ch")) {
                viewmode = VIEWMODE.OSZI2CH;
                for (int ch=0;ch<2;ch++) {
                    OsziChannel oc = getChannelAndCreate(ch);
                    // With divY = 8 this gives offsets 6 and 2, so the zero lines lie 2 and 6
                    // divisions below the top.
                    oc.offset = divY-divY/2d*(ch+0.5);
                    oc.setOptimalDiv(divY/4,getTmin(),getTmax());
                }
            } else if (p.equalsIgnoreCase("oszi4ch")) {
                viewmode = VIEWMODE.OSZI4CH;
                for (int ch=0;ch<4;ch++) {
                    OsziChannel oc = getChannelAndCreate(ch);
                    // With divY = 8 this gives offsets 7, 5, 3 and 1, one horizontal band for each
                    // channel.
                    oc.offset = divY-divY/4d*(ch+0.5);
                    oc.setOptimalDiv(divY/8,getTmin(),getTmax());
                }
            } else if ((m = pCHANNEL.matcher(p)).find()) {
                // Channel-Definition
                int nr = Integer.parseInt(m.group("nr"));
                // Channel numbers 1 to 10 map to list index nr - 1; any other number is ignored.
                if (nr>=1 && nr<=10) {
                    OsziChannel ch = getChannelAndCreate(nr-1);
                    // Options are separated by commas; each is either name = value or a bare flag,
                    // and unknown names are ignored.
                    String[] conf = m.group("ch").split("\\s*,\\s*");
                    for (String c : conf) {
                        String[] cp = c.split("\\s*=\\s*");
                        if (cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
                            switch (cp[0].toLowerCase()) {
                                case "div":
                                    // The value is evaluated as an expression over the question's
                                    // variables. Only numeric results set the div and turn off the
                                    // channel's autoscale, and a result with a unit also sets the
                                    // legend unit.
                                    CalcErgebnis x =Calculate.calculate(cp[1],vars,new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.VIEW,new PluginCalcParamsQuestionInfo(q)));
                                    if ((x instanceof CalcLong) || (x instanceof CalcDouble) || (x instanceof CalcDoubleEinheit)){
                                        ch.sizeDivY = x.toDouble();
                                        ch.autoscale = false;
                                    }
                                    if (x instanceof CalcDoubleEinheit)  ch.einheit = x.rechenEinheit().getOptEinheit().toString();
                                    break;
                                // A value that is not a number throws here, and the outer catch
                                // drops the rest of the line.
                                case "null": ch.offset = Double.parseDouble(cp[1]); break;
                                case "color":
                                    ch.color = GO.parseColor(cp[1],ch.color, vars);
                                    break;
                                    case "name":
                                        ch.signal.setName(cp[1]);
                                        break;
                                    case "size":
                                        ch.size = Double.parseDouble(cp[1]);
                                        break;
                                case "fill":
                                    // A fraction from 0 to 1 becomes an alpha value: 0.2 gives 51,
                                    // anything under 1/255 gives 0 and anything over 254/255 gives
                                    // 255.
                                    double filld = 255 * Double.parseDouble(cp[1]);
                                    if (filld<1) ch.fill=0;
                                    else if (filld> 254) ch.fill=255;
                                    else ch.fill=(int)filld;
                                    break;
                            }
                        } else if (cp.length==1) {
                            switch (cp[0].toLowerCase()) {
                                case "ac": ch.kopplung= OsziChannel.KOPPLUNG.AC; break;
                                case "dc": ch.kopplung= OsziChannel.KOPPLUNG.DC; break;
                                case "gnd": ch.kopplung= OsziChannel.KOPPLUNG.GND; break;
                                // A bare FILL gives a faint fill with alpha 30.
                                case "fill": ch.fill=30;break;
                            }
                        }
                    }
                }
            } else if ((m = pTIME.matcher(p)).find()) {
                // Time-Definition
                String[] conf = m.group("time").split("\\s*,\\s*");
                for (String c : conf) {
                    String[] cp = c.split("\\s*=\\s*");
                    if (cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
                        switch (cp[0].toLowerCase()) {
                            case "div":
                                // Autoscale is turned off before the value is evaluated, so it
                                // stays off even when the result is not numeric.
                                autoscale = false;
                                CalcErgebnis x = Calculate.calculate(cp[1], vars,new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.VIEW,new PluginCalcParamsQuestionInfo(q)));
                                if ((x instanceof CalcLong) || (x instanceof CalcDouble) || (x instanceof CalcDoubleEinheit)) {
                                    sizeDivX = x.toDouble();
                                }
                                break;
                            case "trigger": triggerPunkt=Double.parseDouble(cp[1]); break;
                        }
                    }
                }
            } else if ((m = pGRID.matcher(p)).find()) {
                // Grid-Definition
                String[] conf = m.group("grid").split("\\s*,\\s*");
                for (String c : conf) {
                    String[] cp = c.split("\\s*=\\s*");
                    if (cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
                        switch (cp[0].toLowerCase()) {
                            case "color": gridColor = GO.parseColor(cp[1], gridColor, vars); break;
                            case "bgcolor": bgColor = GO.parseColor(cp[1],bgColor, vars); break;
                            case "textcolor": textColor = GO.parseColor(cp[1],textColor, vars); break;
                        }
                    }
                }
            } else if ((m = pWIDTH.matcher(p)).find()) {
                // Breite-Definition
                try {
                    // The inner catch covers digit strings too long for an int, which leave width
                    // unchanged.
                    width = Integer.parseInt(m.group("nr"));
                    if (width<2) width=2;
                    if (width>100) width=100;
                } catch (Exception e) {
                }
            } else if ((m = pFUNCTION.matcher(p)).find()) {
                // Funktion-Definition
                int nr = Integer.parseInt(m.group("nr"));
                if (nr >= 1 && nr <= 10) {
                    CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.VIEW,new PluginCalcParamsQuestionInfo(q));
                    OsziChannel ch = getChannelAndCreate(nr-1);

                    String var = m.group("var");
                    String function = m.group("function");
                    // The function is parsed with the math constants and the question's Maxima
                    // variables. The question's own variables, except the channel variable, are
                    // then inserted and simplified, so ideally only one free variable is left.
                    VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
                    v.addHashtableCalcErgebnis(new VarHash(q.getVarsMaxima()));

                    CalcErgebnis f = Calculate.calculate(function, v, cp);
                    VarHash lv = new VarHash();
                    lv.addHashtableCalcErgebnis(vars);
                    lv.remove(var);
                    f = f.insertVars(lv,cp).optimize(lv,cp);
                    Vector<String> vv = f.varsVector();
                    // When exactly one variable is left, the result unit is found by trying up to
                    // 200 random values in that variable's SI base unit, with magnitudes from
                    // 10^-100 up to 10^99, until one gives a non-null result. Evaluation errors
                    // just move on to the next value.
                    if (vv.size()==1) {
                        String par = vv.get(0);
                        Einheit e = EinheitenParser.getSIDimension(par).getGrundEinheit();
                        // Einheit des Ergebnisses mit Zufallswerten verschiedener Groessenordnung ermitteln
                        for (int i=0 ; i<200; i++) {
                            try {
                                // Example: i = 100 gives a value in [-0.5, 0.5), and i = 0 gives
                                // one around 10^-100.
                                double w = Math.pow(10, i-100)*(Math.random()-0.5);
                                CalcErgebnis pv = new CalcDoubleEinheit(w, e);
                                VarHash pvars = new VarHash();
                                pvars.put(par,pv);
                                CalcErgebnis u = f.insertVars(pvars,cp).optimize(pvars,cp);
                                if (!u.isNull()) {
                                    ch.einheit = u.rechenEinheit().getOptEinheit().toString();
                                    break;
                                }
                            } catch (Exception e1) {;}
                        }
                    }
                    f.rechenEinheit();
                    // A symbolic result has its unit removed before it is wrapped in the channel's
                    // new signal.
                    if (f instanceof CalcSymbol) f = ((CalcSymbol)f).entferneEinheit(cp);
                    // Replaces the channel's signal; paint then calls this SignalFunction with
                    // each sample time.
                    ch.signal = new SignalFunction(nr, var, f);
                }
            }
        } catch (Exception e) {;}
    }


}
