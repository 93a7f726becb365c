package at.letto.plugins.schaltung;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.BruchRat;
import at.letto.math.complex.Complex;
import at.letto.math.complex.Transfer;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.elektrotechnik.WSSchaltung;
import at.letto.plugins.schaltung.zweipol.WSParser;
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

public class PluginWsr extends BasePluginDrawExtension {
	
	private String version = "1.21";
	/**
	 * getHelp relies on this order: files 0 and 1 come before the parser help and file 2 comes
	 * after it.
	 */
	private String[] helpfiles     = new String[] {"plugins/schaltung/Wsr1.html","plugins/schaltung/Schaltung.html","plugins/schaltung/Wsr2.html"};
	private String[] javascriptLibs = new String[]{"plugins/plugintools.js"};
	private String initPluginJS = "initPluginWsr";
	
	/*
	 * Defaultwerte und Parameter, die für die Darstellung der Schaltung zuständig sind.
	 */
	protected static WSParser wsparser = null;

	/**
	 * Parameter der Schaltung
	 */
	protected WSSchaltung circuit;

	public static final int ON = 5;
	public static final int OFF = 6;
	protected PRINTMODE mode = PRINTMODE.UNKNOWN;
	/**
	 * Grid unit in pixels; the schematic is drawn with 2*SM pixels per circuit unit, so 20 gives
	 * 40 pixels per unit.
	 */
	protected int SM = 20 ; // Zoomfaktor für die Grafik
	protected boolean printwerte=false;

	

	private enum PRINTMODE { UNKNOWN, SCHALTUNG, BODE, ZEIGERDIAGRAMM, ORTSKURVE};
	// Frequenzgang und Bodediagramm
	private Transfer G;
	/**
	 * Code passed to Transfer.paintBode. It is set only by the letters in a Bode request and
	 * otherwise keeps its previous value, starting at 2.
	 */
	private int bodeMode = 2;
	
	// Zeigerdiagramm und Ortskurve
	private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
	/**
	 * Pixels per volt and per ampere. parseDrawParams sets them so that the larger extent of the
	 * phasors fits the requested size.
	 */
	private double MU,MI; // Zoomfaktor für das Zeigerdiagramm
	/**
	 * Pixel position of the phasor origin. It is set in parseDrawParams after all margins are
	 * applied and used by paint.
	 */
	private int Ox,Oy; // Koordinatenursprung
	private boolean legend = true; // Schalter zum Ausschalten der Legende
	private boolean scale  = true; // Schalter zum Ausschalten des Maßstabs
	/**
	 * paint restores these names after drawing a phasor diagram, because parseDrawParams renamed
	 * the source to "e" and the output to "a".
	 */
	private String SUe="", SUa=""; // Alter Name der Quelle bzw. des Ausgang vor umbenennen auf e bzw. a
	
	/**
	 * Set by setWerteCircuit from the variable f, or 50 Hz when there is none. A phasor request
	 * can override it with an f token.
	 */
	private double f; // Frequenz für Zeigerdiagramm und Bodediagramm
	private Complex I, U; // Vorgabe für Strom und Spannung bei Serienschaltungen ohne Quelle

	/**
	 * Rebuilt for each schematic request from the "w"/"werte" flag and the circuit's underline
	 * setting, then used by both calcS and paintS.
	 */
	SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);
	
    /**
     * The two patterns split a request like "UR1" into mode U and component name "R1". They can
     * never both match, because the first letter differs.
     */
    private static Pattern patternU = Pattern.compile("^U(?<name>.*)$");
    private static Pattern patternI = Pattern.compile("^I(?<name>.*)$");

	public PluginWsr(String name, String params) {
		super(name, params);
		
		// Evtl. störende Anführungszeichen entfernen
		if (config.startsWith("\"")) config = config.substring(1);
		// Removes at most one quote at each end, so the parser sees the bare circuit text.
		if (config.endsWith("\""))   config = config.substring(0,config.length()-1);
		
		wikiHelp = "Wsr";
		
		this.defaultPluginConfig=true;

		// The parser is static and shared by all instances, so it is created only once. If
		// creation fails it stays null, parseSchaltung below throws, and circuit ends up null.
		if (wsparser == null) {
			try {
				wsparser = new WSParser();
			} catch (Exception e1) {
				System.out.println("Parser kann nicht initialisiert werden!!");
				e1.printStackTrace();
			}
		}
		// On a parse failure the constructor returns before parsePluginParameters runs. Every
		// later method checks circuit for null or catches the resulting exception.
		try {
			circuit = wsparser.parseSchaltung(config);
		} catch (Exception e) {
			circuit = null;
			return;
		}

		// allgemeine Parameter für das Plugin interpretieren
		parsePluginParameters(params);

	}
	

	public String getAngabe(String params) {
		if (circuit == null) return "";
		String ret = "";

		ret = circuit.getAngabe(params);
		// Appends the frequency placeholder so the task text shows the random value f, which
		// generateDatasets adds.
		ret = ret + ", $f={f}$";

		return ret;
	}

	/**
	 * Erstellt die Parameter zur Erzeugung von Zufallswerten
	 */
	public List<PluginDatasetDto> generateDatasets() {
		// Without a circuit the list stays empty. Otherwise the component datasets come first,
		// followed by f drawn from 30 to 300 Hz.
		List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
		if (circuit != null) {
			circuit.generateDatasets(datasetDtoList);
			datasetDtoList.add(new PluginDatasetDto("f","30-300","Hz",true));
		}
		return datasetDtoList;
	}
	
	public Vector<String> getVars() {
		// A null circuit or any failure yields an empty vector instead of an exception.
		try {
			Vector<String> ret;
			ret = circuit.getVars();
			return ret;
		} catch (Exception ex) {
			return new Vector<String>();
		}
	}


	public String getHelp() {
		try {
			// Any exception while loading a resource or reading the parser help discards the
			// partial text and returns the fallback message.
			String help = "";
			help = help + PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[0]));
			help = help + PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[1]));
			help = help + wsparser.getHelp();
			help = help + PluginResource.replaceUmlautHTML(getHelpMessageFromResource(getHelpfiles()[2]));
			return help;
		} catch (Exception e) {

		}
		return "<h1>Plugin-Template</h1>Help ist noch nicht konfiguriert!";
	}

	/**
	 * Zeichnet das entsprechende Diagramm.
	 *
	 * @param g
	 */
	public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
		if (circuit == null) {
			paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
			return;
		}

			// The original stroke is saved here, but it is put back only in the phasor branch.
			Stroke sa = g.getStroke();
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			switch (mode) {
			case SCHALTUNG:
				// Axis 0 starts 3*SM pixels from the left. Axis 1 starts 3*SM pixels above the
				// bottom and has a negative scale so values grow upward. Both use the same 2*SM
				// pixels per unit as paintS.
				frameSize=0;
				if (achsen.size() > 1) {
					achsen.get(0).setOrigin(3*SM);
					achsen.get(1).setOrigin(height-3*SM);
					achsen.get(0).setPixelProEinheit(SM*2);
					achsen.get(1).setPixelProEinheit(-SM*2);
					achsen.get(0).setMaxpixel(width);
					achsen.get(1).setMaxpixel(height);
				}
				// Draw elements are painted in two passes: with true before the diagram and with
				// false after it.
				paintDrawElements(g, true);
				g.setStroke(new BasicStroke(2f));
				circuit.paintS(g, 0, 0, SM*2, printmode, 0);
				break;
			case BODE:
				paintDrawElements(g, true);
				// G is only built for four-pole circuits in parseDrawParams. A null G therefore
				// means the circuit is not a valid four-pole.
				if (circuit.isPassivRechts()) {
					if (G != null)
						G.paintBode(g, width, height-1, bodeMode);
					else
						paintFehler(g, "Bodediagramm ist nicht berechenbar, da es kein korrekter Vierpol ist!");
				} else
					paintFehler(g, "Bodediagramm ist nur bei passiven Netzen möglich!!");
					break;
			case ZEIGERDIAGRAMM:
				paintDrawElements(g, true);
				g.setStroke(new BasicStroke(2f));
				g.setFont(new Font(g.getFont().getFamily(),g.getFont().getStyle(),15));
				if (circuit.isPassivRechts()) {
					Zweipol Zp = circuit.getZpRed();
					Zp.paintZeigerdiagramm(g, Ox, Oy, MU, MI, legend, ZDMode);
					// Scale-bar length in volts: a power of ten from 50/MU, with the exponent cut
					// toward zero, doubled once if the bar would be shorter than 100 pixels. For
					// example MU = 2 px/V gives 50/2 = 25, log10 = 1.39, exponent 1, UE = 10; 10*2
					// = 20 < 100, so UE = 20 and the bar is 40 pixels long.
					double UE = Math.pow(10,(int)Math.log10(50/MU));
					if(UE*MU<100) {UE*=2;}
					// The same rule in amperes with MI, drawn in red below the voltage bar.
					double IE = Math.pow(10,(int)Math.log10(50/MI));
					if(IE*MI<100) {IE*=2;}
					if (scale) {
						g.setColor(Color.blue);
						g.setStroke(new BasicStroke(5f));
						g.drawLine(10,   10,10+(int)(UE*MU),10);
						g.drawString(Werte.w2s(UE)+"V", 10+(int)(UE*MU)+5,15);
						g.setColor(Color.red);
						g.drawLine(10,   30,10+(int)(IE*MI),30);
						g.drawString(Werte.w2s(IE)+"A", 10+(int)(IE*MI)+5,35);
					}
					g.setStroke(sa);
					// Undoes the renaming from parseDrawParams: the reduced two-pole gets its old
					// source name back, and an LL element second to last in the list gets its old
					// output name back.
					if (circuit.isZweipol())
						circuit.getZpRed().setName(SUe);
					if(circuit.getZ().size()>1){
						Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
						if(zz1.getType()==Zweipol.ZPType.LL)
							zz1.setName(SUa);
					}
				} else
					paintFehler(g, "Zeigerdiagramm ist nur bei passiven Zweipolen möglich!!");
				break;
			case ORTSKURVE:
				paintDrawElements(g, true);
				if (circuit.isPassivRechts()) {
					if (G != null)
						G.paintOrtskurve(g, width-1, height-1);
					else
						paintFehler(g, "Ortskurve ist nicht berechenbar, da es kein korrekter Vierpol ist!");
				} else
					paintFehler(g, "Ortskurve ist nur bei passiven Netzen möglich!!");
					break;
			default:
				paintDrawElements(g, true);
				paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
				break;
			}
			// Second pass of draw elements, drawn on top of whatever the selected mode painted.
			paintDrawElements(g, false);
	}


	
	/**
	 * Verarbeitet die Zeichenparameter und bereitet je nach Modus die Schaltung,
	 * das Bodediagramm, das Zeigerdiagramm oder die Ortskurve vor.
	 */
	@Override
	public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
		super.parseDrawParams(params, q, pluginImageResultDto);
		VarHash vars = new VarHash(q.getMvars());
		// The mode is reset first, so a missing circuit or an unknown mode word ends in the
		// default error branch of paint.
		mode = PRINTMODE.UNKNOWN;
		if (circuit == null)  return;
		
		// Only the part before the first ';' selects the mode and its options. The full array also
		// goes to parseDrawParameters.
		String parameters[] = params.split(";");
		if ((parameters != null) && (parameters.length > 0)) params = parameters[0];
		
		parseDrawParameters(parameters);

		Matcher m;
		String modus;
		String pa[] = new String[0];

		// Component values from the question are applied before any mode calculates the circuit.
		setWerte(new PluginCalcParamsQuestionInfo(q));

		if ((params == null) || (params == "")) params = "S";

		// A request that does not start with a letter is treated as a schematic with options, so
		// "w50" becomes "S w50".
		if (!params.matches("^[a-zA-Z].*")) {
			params = "S " + params;
		}
		
		// A leading word selects the mode and the rest is split at commas or semicolons. For
		// example "ZD w70,P(Ue,Ie)" gives mode "zd" and tokens "w70", "P(Ue", "Ie)".
		Pattern patternParam = Pattern.compile("^([a-zA-Z]+)(?:[\\s\\,\\;](.*))?$");
		if ((m = patternParam.matcher(params)).find()) {
			modus = m.group(1).toLowerCase().trim();
			if (m.group(2) != null)	pa = m.group(2).split("\\s*[,;]\\s*");
			if (modus.equals("schaltung") || modus.equals("s")) {
				Zweipol ZpC = circuit.getZpRed();
				mode = PRINTMODE.SCHALTUNG;
				printwerte = false;
				if ((pa != null) && (pa.length > 0)) {
					for (String p1 : pa) {
							switch (p1.toLowerCase()) {
							// Only a bare "w" or "werte" switches values on. A token like "w50" is
							// handled later as the image width.
							case "w":         
							case "werte":     printwerte = true; break;
							}
					}
				}
				printmode = new SchaltungsPrintMode(printwerte,false,false,circuit.UIunderline);
					
				// Nur die Schaltung generieren
				circuit.calcS(printmode);	
				// Image size in pixels from the circuit extents plus one grid unit of margin. For
				// example getSh() = 10 gives (10*20+20)*2 = 440 pixels of width.
				width = (circuit.getSh()*SM+SM)*2;
				height = (circuit.getSb()*SM+SM)*2;
				// For a two-pole, the reduced circuit is calculated. Its results are then copied
				// to each component of the full circuit with the same class and name. Any failure
				// is swallowed, so the schematic is still drawn, only without calculated values.
				try {
					if (circuit.isZweipol()) {
						setWerteCircuit(ZpC, vars);
						calculateCircuit(ZpC);
						Vector<Zweipol> zpl = new Vector<Zweipol>();
						circuit.calcBauteilListe(zpl);
						Vector<Zweipol> zpr = new Vector<Zweipol>();
						circuit.getZpRed().calcBauteilListe(zpr);
						for (Zweipol z2: zpl) {
							// berechnete Werte aus der reduzierten Schaltung auf das gleichnamige Bauteil übertragen
							setWerteCircuit(z2, vars);
							for (Zweipol z1: zpr) {
								if ((z1.getClass().equals(z2.getClass())) && z1.getName().equals(z2.getName())) {
									z2.setCalculatedWerte(z1);
								}
							}
						}
					}
				} catch (Exception ignore) {}
			} else if (modus.equals("bode") || modus.equals("bodediagramm")) {
				mode = PRINTMODE.BODE;
				if (circuit.isVierpol()) {
					width = 2000;
					height = 1000;
					// The circuit is evaluated with an input of 1. The transfer function is taken
					// from the element second to last in the list, so G is the output relative to
					// the input.
					circuit.getZp().calcZBR();
					circuit.getZp().setUBR(1.0);
					Zweipol GZp = circuit.getZ(circuit.getZ().size()-2);
					BruchRat GU = GZp.getBRU();
					G = new Transfer(GU);
					if ((pa != null) && (pa.length > 0)) {
						for (String p1 : pa) {
							// The letters are case-sensitive and the last matching one wins: F=2,
							// O=5, B or BF=0, BO=3, W or WF=1, WO=4. Any other token leaves
							// bodeMode unchanged.
							switch(p1) {
							case "F": bodeMode = 2; break;
							case "O": bodeMode = 5; break;
							case "B": 
							case "BF": bodeMode = 0; break;
							case "BO": bodeMode = 3; break;
							case "W": 
							case "WF": bodeMode = 1; break;
							case "WO": bodeMode = 4; break;
							}
						}
					}
					if (G!=null) G.calcFrequ();
				}
			} else if (modus.equals("zd") || modus.equals("zeigerdiagramm")) {
				mode = PRINTMODE.ZEIGERDIAGRAMM;
				if (circuit.isZweipol()) {
					Zweipol ZpC = circuit.getZpRed();
					/*
					 *  IRe
          U ------------->
          |	              | IRi
          V            ---
        --- RZ             | URa
        | |            ---
        --- RL
				 */
					legend=true;
					// Legend, scale bar and drawing mode are reset on each call, so earlier
					// requests do not carry over.
					scale=true;
					ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
					// rand is the margin kept free on every side. size is the target extent of the
					// larger phasor spread in pixels.
					int rand = 40;   // Rand um das Diagramm, den man auch sieht
					int size = 500;  // Gewünschte Größe des Diagramms in x oder y
					// The reduced two-pole is named "e", or takes the source's name and arrow
					// settings when there is a source. SUe keeps the previous name for paint to
					// restore.
					SUe=ZpC.getName(); ZpC.setName("e"); // Quelle Umbenennen
					if (circuit.getQuelle() != null) {
						ZpC.setName(circuit.getQuelle().getName());
						ZpC.PaintUPfeil = circuit.getQuelle().PaintUPfeil;
						ZpC.PaintIPfeil = circuit.getQuelle().PaintIPfeil;
						ZpC.alternativNameU = circuit.getQuelle().alternativNameU;
						ZpC.alternativNameI = circuit.getQuelle().alternativNameI;
					}
					if(circuit.getZ().size()>1){
						Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
						// Only an LL element second to last in the list counts as the output and
						// is renamed "a".
						if(zz1.getType()==Zweipol.ZPType.LL){
						SUa=zz1.getName();zz1.setName("a");  //Ausgang umbenennen
					    }
					}

					

					HashMap<String,String> sichtbarkeit = new HashMap<>(); // Sichtbare Zeiger für die gesamte Schaltung
					HashMap<String,String> einzelSichtbarkeit = new HashMap<>(); // Einzelne zweipole sichtbar oder blind machen
					boolean sichtmode = false;
					
					// Werte setzen und berechnen
					setWerteCircuit(ZpC, vars);

					// Alle übergebenen Parameter durchgehen
					boolean printnames = true;
					boolean underline = false;
					if ((pa != null) && (pa.length > 0)) {
						for (String p1 : pa) {
							// After a "P(" token, each later token is collected until one ends in
							// ")". For example "P(Ue", "UR1)" collects Ue and UR1.
							if (sichtmode) { // Im Sichbarkeitsmode alle Bezeichner sammeln
								if (p1.matches("^.*\\)$")) { // Modus endet bei An. gefolgt von Klammer
									sichtmode = false;
									CalcableWS.putSichtbarkeit(p1.substring(0,p1.length()-1), sichtbarkeit);
								} else {
									CalcableWS.putSichtbarkeit(p1, sichtbarkeit);
								}
							} else if (p1.equalsIgnoreCase("nolegend")) {
							    legend=false;
							}else if (p1.equalsIgnoreCase("noscale")) {
							    scale=false;
							} else if (Zweipol.ZPnamePattern.matcher(p1).find()) {
								CalcableWS.putSichtbarkeit(p1,einzelSichtbarkeit);
							} else {
								// Die unterschiedlichen Modi mit Buchstaben {U,I} beim Zeichnen steuern
								switch (p1) { // Buchstaben setzen
								case "U": ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.U; break;
								case "I": ZDMode=CalcableWS.ZEIGERDIAGRAMMMODE.I; break;
								case "c": underline = true; break;
								case "u": underline = true; break;
								case "n": printnames = false; break;
								}
								// Zufallsgeneratorwerte für U_ und I_ bzw. f setzen
								Double w = parameterWert(p1, "U");
								if (w != null) U = new Complex(w);
								w = parameterWert(p1, "I");
								if (w != null) I = new Complex(w);
								w = parameterWert(p1, "f");
								if (w != null) f = w;
								
								// Skalierung setzen
								w = parameterWert(p1,"S");
								// The requested size is limited to 100 to 10000 pixels, so "S50"
								// becomes 100.
								if (w != null) {
									int sz = w.intValue();
									if (sz < 100) sz = 100;
									if (sz > 10000) sz = 10000;
									size = sz;
								}
								
								// "P(" without a closing bracket starts collecting names. A
								// complete "P(...)" in one token adds just its content.
								if (p1.matches("^P\\([^\\)]+$")) { // Sichbarkeitsmode mit P( aktivieren
									sichtmode = true;
									CalcableWS.putSichtbarkeit(p1.substring(2,p1.length()), sichtbarkeit);
								} else if (p1.matches("^P\\([^\\)]+\\)$")) { // Sichbarkeitsmode mit P() aktivieren
									CalcableWS.putSichtbarkeit(p1.substring(2,p1.length()-1), sichtbarkeit);
								}
							}
						}
					}
					// These flags belong to the shared enum constant, which is why they are
					// written again on every call.
					ZDMode.underline = underline;
					ZDMode.printnames = printnames;
					
					// Alles berechnen, um die maximalen Größen zu bestimmen
					calculateCircuit(ZpC);
					ZpC.calcOff();
					// An empty map is passed as null to ZeigerdiagrammSichtbarkeit.
					if (sichtbarkeit.keySet().size() == 0) sichtbarkeit = null;
					circuit.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
					circuit.ZeigerdiagrammSetSichtbarkeit(einzelSichtbarkeit);
					
					Bounds bU = ZpC.getBoundsU();
					Bounds bI = ZpC.getBoundsI();
					// The scale is the smaller of the two axis ratios, so both axes fit into size.
					// For example size 500 with U bounds 10 V wide and 5 V high gives MUx = 50 and
					// MUy = 100, so MU = 50 px/V.
					double MUx = size/(bU.maxx - bU.minx);
					double MUy = size/(bU.maxy - bU.miny);
					if (MUx < MUy) MU = MUx; else MU = MUy;
					double MIx = size/(bI.maxx - bI.minx);
					double MIy = size/(bI.maxy - bI.miny);
					if (MIx < MIy) MI = MIx; else MI = MIy;

					// Ursprung aufgrund der Ausmaße setzen
					if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I) {
						Ox = (int)(rand-bU.minx*MU);
						Oy = (int)(rand+bU.maxy*MU);
					} else { // U oder UI
						Ox = (int)(rand-bI.minx*MI);
						Oy = (int)(rand+bI.maxy*MI);
					}
					// Keeps at least 50 pixels above the origin.
					if (Oy<50) Oy = 50; // Wenn zuviele Anzeigeparameter -> Platz schaffen für Anzeige der Quelle

					// Bildgröße auf das Bode- und das Zeigerdiagramm anwenden
					width = 100;
					height = 100;

					// Alle 4 Berührungspunkte des Bildrands mit dem Bild müssen noch berechnet werden
					int mi;
					// Shifts the origin so the leftmost and topmost points stay inside the margin.
					// The top gets 35 more pixels, leaving room for the scale bars that paint
					// draws at y 10 and 30. For example Ox = 40 and bU.minx*MU = -100 give mi =
					// -60, so Ox becomes 40 + 60 + 40 = 140.
					if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
						mi = Ox+(int)(bU.minx*MU);
						if (mi < rand) Ox = Ox - mi + rand;
						mi = Oy-(int)(bU.maxy*MU);
						if (mi < rand+35) Oy = Oy - mi + rand + 35;
					}
					if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
						mi = Ox+(int)(bI.minx*MI);
						if (mi < rand) Ox = Ox - mi + rand;
						mi = Oy-(int)(bI.maxy*MI);
						if (mi < rand+35) Oy = Oy - mi + rand + 35;
					}
					// Grows the image so the rightmost and lowest points keep rand pixels of
					// margin. For example a right edge at 620 gives width 660.
					if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
						mi = Ox+(int)(bU.maxx*MU);
						if (mi > width-rand)  width = mi + rand;
						mi = Oy-(int)(bU.miny*MU);
						if (mi > height-rand) height = mi + rand;
					}
					if (ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
						mi = Ox+(int)(bI.maxx*MI);
						if (mi > width-rand)  width = mi + rand;
						mi = Oy-(int)(bI.miny*MI);
						if (mi > height-rand) height = mi + rand;
					}
				}
			} else if (modus.equals("ok") || modus.equals("ortskurve")) {
				mode = PRINTMODE.ORTSKURVE;
				if (circuit.isVierpol()) {
					width = 2000;
					height = 1000;
					// Same setup as the Bode branch, but the Bode data are also calculated for the
					// locus.
					circuit.getZp().calcZBR();
					circuit.getZp().setUBR(1.0);
					G = new Transfer(circuit.getZ(circuit.getZ().size()-2).getBRU());
					if ((pa != null) && (pa.length > 0)) { }
					if (G != null) {
						G.calcFrequ();
						G.calcBode();
					}
				}
			}
		}
		
		// A "w<digits>" token in any mode sets the image width in percent, capped at 100. For
		// example "w70" gives 70. The digits cannot be negative.
		if ((pa != null) && (pa.length > 0)) {
			for (String p1 : pa) {
				for (MatchResult mm: RegExp.findMatches("^[wW](\\d+)\\s*$", p1)) {
					imageWidthProzent = Integer.parseInt(mm.group(1)); 
					if (imageWidthProzent < 0) imageWidthProzent = 1;
					if (imageWidthProzent > 100) imageWidthProzent = 100;
				}
			}
		}
		

		// Runs last, after width and height are final for the chosen mode.
		calculateDrawParameters(vars, q);
	}
	
	
	/**
	 * Übernimmt eine in den Variablen vorgegebene Spannung bzw. den Strom und Wert
	 * der Quelle, sonst wird eine Spannung von 1V angenommen.
	 * Danach wird der Zweipol bei der Frequenz f (Standard 50Hz) berechnet.
	 * @param Zp
	 */
	private void setWerteCircuit(Zweipol Zp, VarHash vars) {
		// The previous source values are cleared, so only this circuit's variables count.
		I = null;
		U = null;
		try {
			// The voltage is looked up as "U"+name, then "cU"+name, and defaults to 1 V. Lookup or
			// optimization errors just move on to the next option.
			if (vars.getErgebnis("U"+ Zp.getName()) != null) {
				CalcErgebnis Ucalc = vars.getErgebnis("U"+ Zp.getName());
				Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				U = Ucalc.toComplex();
			}
		} catch (Exception ignore) { }
		if (U == null) {
			try {
				if (vars.getErgebnis("cU"+ Zp.getName()) != null) {
					CalcErgebnis Ucalc = vars.getErgebnis("cU"+ Zp.getName());
					Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
					U = Ucalc.toComplex();
				}
			} catch (Exception ignore) { }
		}
		if (U == null) U = new Complex(1.); // Wenn keine Quelle gefunden wurde.

		// A source element overrides the voltage or current. A numeric variable "U"/"I"+source
		// name is preferred, otherwise the component value is used. The R variants are negated, so
		// a reversed source of 10 V gives U = -10.
		if (circuit.getQuelle()!=null) {
			Zweipol Q = circuit.getQuelle();
			if ((Q instanceof ZPParser.ZPU) || (Q instanceof ZPParser.ZPUw)) {
				CalcErgebnis Ucalc = vars.getErgebnis("U"+ Q.getName());
				if (Ucalc != null) Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				// Non-numeric results, such as symbolic expressions, fall back to the component's
				// own value.
				if ((Ucalc != null) && (Ucalc instanceof CalcNumerical))
					U = Ucalc.toComplex();
				else 
					U = new Complex(Q.getBTwert());
			}
			if ((Q instanceof ZPParser.ZPUR) || (Q instanceof ZPParser.ZPUwR)) {
				CalcErgebnis Ucalc = vars.getErgebnis("U"+ Q.getName());
				if (Ucalc != null) Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				if ((Ucalc != null) && (Ucalc instanceof CalcNumerical))
					U = Ucalc.toComplex().neg();
				else 
					U = new Complex(-Q.getBTwert());
			}
			if ((Q instanceof ZPParser.ZPI)) {
				CalcErgebnis Icalc = vars.getErgebnis("I"+ Q.getName());
				if (Icalc != null) Icalc = Icalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				if ((Icalc != null) && (Icalc instanceof CalcNumerical))
					I = Icalc.toComplex();
				else 
					I = new Complex(Q.getBTwert());
			}
			if ((Q instanceof ZPParser.ZPIR)) {
				CalcErgebnis Icalc = vars.getErgebnis("I"+ Q.getName());
				if (Icalc != null) Icalc = Icalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				if ((Icalc != null) && (Icalc instanceof CalcNumerical))
					I = Icalc.toComplex().neg();
				else 
					I = new Complex(-Q.getBTwert());
			}
		}
		// Without a variable f the circuit is evaluated at 50 Hz.
		if (vars.getErgebnis("f") != null)
			f = vars.getErgebnis("f").toDouble();
		else
			f = 50.;
		Zp.calcZ(f);
		Zp.setU(U);
		if (I != null) Zp.setI(I);
	}	
	
	private void calculateCircuit(Zweipol Zp) {
		Zp.calcZ(f);
		Zp.setU(U);
		if (I != null) Zp.setI(I);
	}	
	
	
	/**
	 * Setzt dann die Werte der Bauteile, deren Name mit R, Z, L, Q oder C beginnt.
	 * Bauteile mit dem Wert 0 erhalten zuerst den Wert 1e-12.
	 * @param q
	 */
	protected void setWerte(CalcParamsQuestionInfo q) {
		// Only names starting with R, Z, L, Q or C are taken. In this first list a value of 0 is
		// first replaced by 1e-12, so the component stays nonzero when the question supplies no
		// value.
		for (Zweipol zx: circuit.getBauteilListe()) {
			if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || 
				zx.getName().startsWith("L") || zx.getName().startsWith("Q") || 
				zx.getName().startsWith("C")) {

				if (zx.getBTwert() == 0) 
					zx.setBTWert(new CalcDouble(1e-12));
				try {
					String name = zx.getOriginName();
					// Values are looked up by the original name. A failed lookup leaves the
					// current value unchanged.
					CalcErgebnis x = getWert(name, q);
					if (x!=null) {
						zx.setBTWert(x);
					}
				} catch (Exception ignore) {}
			}
		}
		Zweipol Zp;
		if (circuit.isZweipol()) {
			// The full and the reduced two-pole keep their own component lists, so the same values
			// are copied into each of them, without the 1e-12 step.
			Zp = circuit.getZp();
			if (Zp != null) {
				for (Zweipol zx: Zp.getBauteilListe()) {
					if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || 
						zx.getName().startsWith("L") || zx.getName().startsWith("Q") || 
						zx.getName().startsWith("C")) {
						try {
							String name = zx.getOriginName();
							CalcErgebnis x = getWert(name, q);
							if (x!=null) zx.setBTWert(x);
						} catch (Exception ignore) {}
					}
				}
			}
			Zp = circuit.getZpRed();
			if (Zp != null) {
				for (Zweipol zx: Zp.getBauteilListe()) {
					if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || 
						zx.getName().startsWith("L") || zx.getName().startsWith("Q") || 
						zx.getName().startsWith("C")) {
						try {
							String name = zx.getOriginName();
							CalcErgebnis x = getWert(name, q);
							if (x!=null) zx.setBTWert(x);
						} catch (Exception ignore) {}
					}
				}
			}					
		}
	}
	
	/**
	 * Erzeugt die Maxima-Zuweisung A:[R1=...,...] mit den Werten der R-, L- und C-Bauteile.
	 * @param vars
	 * @return
	 */
	protected String getMaximaAngabe(VarHash vars) {
		// Only R, L and C components with a variable of the same name are included. For example R1
		// = 100 with C1 missing gives "A:[R1=100.0]", and no matches gives "A:[]".
		String m = "A:";
		String sp = "[";
		for (Zweipol zx: circuit.getBauteilListe()) {
			if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || 
					zx.getName().startsWith("C")) {
				CalcErgebnis xe = vars.getErgebnis(zx.getName());
				Double x = (xe != null) ? xe.toDouble() : null;
				if (x!=null) {
					m = m+sp+zx.getName()+"="+x;
					sp = ",";
				}
			} 
		}
		if (sp.equals("[")) m = m+"[]"; else m=m+"]"; 
		return m;
	}	

	/**
	 * Berechnet mit Maxima die gesuchte Größe ges bezogen auf Ue bzw. Ie
	 * @param params
	 * @return
	 */
	private String getTransferString(String params, PluginQuestionDto q, String ges, VarHash vars) {
		// Builds the circuit equations, then the value assignment, then Ges. Voltages are divided
		// by Ue and currents by Ie, so "Ua" becomes "Ges:Ua/Ue$"; other names are used unchanged.
		String m = getMaxima(params, q, new PluginMaximaCalcModeDto(true, false));
		m = m+"$"+getMaximaAngabe(vars)+"$";
		if (ges.startsWith("U"))
			m = m+"Ges:"+ges+"/Ue$";
		else if (ges.startsWith("I"))
			m = m+"Ges:"+ges+"/Ie$";
		else 
			m = m+"Ges:"+ges+"$";
		m = m+"standard_form(ratsimp(ev(Ges,A)),3)"; 
		System.out.println("Maxima:"+m);
		CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA, false, new PluginCalcParamsQuestionInfo(q));
		try {
			// A timeout yields an empty string, and Maxima is then still closed.
			m = maxima.execute(m).getOut();
		} catch (MaximaTimeoutException e) {
			m = "";
		}
		maxima.close();
		System.out.println("liefert:"+m);
		return m;
	}

	public Transfer getTransfer(String params, PluginQuestionDto q, String ges, VarHash vars) {
		// The Maxima result is read as a rational function in s.
		return Transfer.parseString("s", getTransferString(params, q, ges, vars));
	}

	public WSSchaltung getCircuit() {
		return circuit;
	}


	public void setCircuit(WSSchaltung circuit) {
		this.circuit = circuit;
	}

	
	/**
	 * Vorlagen der Layouts, die dieses Plugin aufbereitet.
	 */
	@Override
	public Vector<String[]> getImageTemplates() {
		// Each entry holds a title, a ready PIG tag and an options hint. With a null circuit the
		// exception is caught and only the schematic entry remains.
		Vector<String[]> ret = new Vector<String[]>();
		String gs = "[PIG "+getName()+" \"";
		String ge = "\"/]";
		ret.add(new String[]{"Schaltung", gs+"S w50"+ge, "Params: W..mit Werten"});
		try {
			if (circuit.isVierpol())
				ret.add(new String[]{"Bodediagramm",gs+"Bode F,w70"+ge,"Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
			if (circuit.isVierpol())
				ret.add(new String[]{"Ortskurve",gs+"OK w70"+ge,"Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
			if (circuit.isZweipol()) {
				ret.add(new String[]{"Zeigerdiagramm",gs+"ZD w70"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
				ret.add(new String[]{"Zeigerdiagramm Ue,Ie",gs+"ZD w70,P(Ue,Ie)"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
			}
		} catch (Exception ignore) {}
		return ret;
	}	
	public String getMaxima(String params, PluginQuestionDto q, 
			PluginMaximaCalcModeDto pluginMaximaCalcMode) {
		// Returns an empty string when no circuit was parsed.
		if (circuit == null) return "";
		return circuit.getMaxima(pluginMaximaCalcMode);
	}	
	
	@Override
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		// Bei Berechnung mit Maxima liefert das Plugin kein Ergebnis
		if (cp.calcmode == CALCMODE.MAXIMA) return null;
		
		// Expects exactly one string argument such as "UR1" or "IR1". Anything else ends in the
		// exception at the end.
		if ((p.length == 1) && (p[0] instanceof CalcString)) {
			
			String pName = ((CalcString)p[0]).toStringUnquoted().trim();
			CalcErgebnis ret = null;
			
			// This local string shadows the PRINTMODE field mode.
			String mode = "";
			String btName = "";
			
            Matcher m;
            if ((m = patternU.matcher(pName)).find()) {
            	btName = m.group("name");
            	mode = "U";
            }
            if ((m = patternI.matcher(pName)).find()) {
            	btName = m.group("name");
            	mode = "I";
            }
            
            // A bare "U" or "I" leaves the name empty and is rejected like an unknown prefix.
            if ((circuit == null) || btName.length() < 1 || mode.length() < 1)
            	throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			if (! circuit.isPassiv())
				throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
			
            // Component values come from the question info in the calculation parameters.
            setWerte(cp.q);
            
			if (circuit.isZweipol()) {
				SUe=circuit.getZp().getName(); circuit.getZp().setName("e");
				if (circuit.getQuelle() != null)
					circuit.getZp().setName(circuit.getQuelle().getName());
			}
			if(circuit.getZ().size()>1){
				Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
				if(zz1.getType()==Zweipol.ZPType.LL){
				SUa=zz1.getName();zz1.setName("a");  //Ausgang umbenennen
			    }
			}
		    
			// The circuit's two-pole is replaced by its reduced form and stays reduced after this
			// call.
			circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
			
			
				Complex U;
				double I = 0;
				if (vars.getErgebnis("U" + circuit.getZp().getName()) != null) {
					CalcErgebnis Ucalc = vars.getErgebnis("U" + circuit.getZp().getName());
					Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
					U = Ucalc.toComplex();
				} else {
					U = new Complex(1.);
				}
				if (circuit.getQuelle() != null) {
					Zweipol Q = circuit.getQuelle();
					if ((Q instanceof ZPParser.ZPU) || (Q instanceof ZPParser.ZPUw))
						U = new Complex(Q.getBTwert());
					if ((Q instanceof ZPParser.ZPUR) || (Q instanceof ZPParser.ZPUwR))
						U = new Complex(-Q.getBTwert());
					if (Q instanceof ZPParser.ZPI)
						I = Q.getBTwert();
					if (Q instanceof ZPParser.ZPIR)
						I = -Q.getBTwert();
				}
				double f;
				if (vars.getErgebnis("f") != null)
					f = vars.getErgebnis("f").toDouble();
				else
					f = 50.;
				circuit.getZp().calcZ(f);
				circuit.getZp().setU(U);
				if (I != 0)
					circuit.getZp().setI(I);
			
			// An unknown component name raises the same exception as other invalid requests.
			Zweipol Zx = circuit.getZweipol(btName);
			if (Zx == null)
            	throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			switch (mode) {
			case "U":
				// Returns the complex voltage in volts or the current in amperes of that component
				// at frequency f.
				ret =  new CalcComplexEinheit(Zx.getU(),Einheit.parseEinheit("V"));
				break;
			case "I":
				ret =  new CalcComplexEinheit(Zx.getI(),Einheit.parseEinheit("A"));
				break;
			}
			if (ret!=null) return ret;
			
		}
		throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
	}

	@Override
	public String getVersion() {
		return this.version;
	}


	@Override
	public String[] getHelpfiles() {
		return helpfiles;
	}



	@Override
	public String[] getJavascriptLibs() {
		return javascriptLibs;
	}


	/**
	 * The returned name is the fixed value of initPluginJS; it is not read from the configuration.
	 */
	@Override
	public String getInitPluginJS() {
		return initPluginJS;
	}
	

}
