/*
 * Parses a semicolon-separated plot definition into plot functions and display settings, draws the
 * plot with Graphics2D, and scores what a student enters on the image. The constructor splits the
 * definition into functions and leftover global parameters. parseDrawParams merges those with the
 * per-image parameters and builds cloned functions, axes, image size, show flags and the input
 * mode in fields. paint, loadPluginDto and the MCXY coordinate conversion then read those fields,
 * so parseDrawParams must run before them for the same image. score works only from the DTO and
 * answer JSON it receives, plus inputcounter, and grades the points against the expected result.
 */
package at.letto.plugins.plot;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumber;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.Calculate.CONST;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolGleichung;
import at.letto.math.calculate.symbolic.SymbolInfix;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.complex.Complex;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.ZielEinheit.OPTMODE;
import at.letto.math.enums.CALCMODE;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.math.vektor.Vekt2D;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.ORIENTATIONX;
import at.letto.plugins.enums.ORIENTATIONY;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.plot.Achse.ORIENTIERUNG;
import at.letto.plugins.plot.Achse.SKALA;
import at.letto.plugins.plot.FillArea.FILLMODE;
import at.letto.plugins.plot.PlotFunctionPunkte.POINTMODE;
import at.letto.plugins.plugintools.coords.AwtText;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.service.BasePluginMath;
import at.letto.plugins.service.PluginCalcParamsQuestionInfo;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-image drawing state in mutable fields that parseDrawParams rebuilds on every call.
 * Only the definition-level lists functions and globalParams survive between images. Because of
 * this, one instance must not prepare two images at once.
 */
public class PluginPlot extends BasePluginMath {

	//---- Helpfiles
	private String version = "2.10";
	private String[] helpfiles = { "plugins/plot/Plot.html" };
	private String[] javascriptLibs = { "plugins/plot/plotScript.js","plugins/plugintools.js" };
	/**
	 * One-parameter function definition such as "f(x): x^2". Group 1 is the name, group 2 the
	 * variable and group 3 the body. A body starting with "=" is handed to Maxima as text.
	 */
	private static Pattern P_FUNCTION = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)\\s*:(.*)$");
	/**
	 * Two-parameter form "name(a,b): body", used for implicit curves in the variables a and b.
	 */
	private static Pattern P_FUNCTION2 = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\,\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)\\s*:(.*)$");
	/**
	 * Width token: "w", optional digits for the percentage of the line width, and an optional size
	 * letter h, l or s in either case. For example "w50h" or plain "w".
	 */
	private static Pattern P_Width = Pattern.compile("^[wW](\\d*)([hHlLsS]?)$");
	/**
	 * "name: params" entries, such as an axis range "x:-10,10", a fill area "fill:..." or settings
	 * for one function or axis.
	 */
	private static Pattern P_Bereich = Pattern.compile("^(?<name>[a-zA-Z][a-zA-Z0-9_]*)\\s*:(?<param>.+)$");
	/**
	 * "name=value" global switches, such as "grid=off" or "input=points".
	 */
	private static Pattern P_Params = Pattern.compile("^(?<name>[a-zA-Z][a-zA-Z0-9_]*)\\s*=(?<param>.+)$");
	private boolean javaScript = true;
	private String initPluginJS = "initPluginPlot";
	private String imageurl;   // Original-Bild
	
	/**
	 * Rebuilt in parseDrawParams. Each function adds or reuses its axes here through setAchsen.
	 * paint, loadPluginDto and updatePluginstringJavascript read it afterwards.
	 */
	public Vector<Achse> achsen = new Vector<Achse>();         // Alle beinhalteten Achsen, auch die nur im Parameter vorkommen
	public PLOTMODE plotmode;

	// Funktionen
	protected Vector<PlotFunction> functions;         // Gefundene Funktionen insgesamt
	/**
	 * Per-image clones of functions plus any functions defined in the image parameters. Entries
	 * are replaced by their evaluated form in parseDrawParams.
	 */
	protected Vector<PlotFunction> plotFunctions;     // beim Zeichnen verwendete Funktionen
	/**
	 * Definition entries that were not functions. They are placed before the image parameters so
	 * both go through the same parameter loop.
	 */
	protected Vector<String> globalParams;            // globale zusatzparameter, die immer für jedes Bild gelten!
	protected Vector<FillArea> fillAreas;
	/**
	 * Question variables used for evaluating ranges, formulas and colors. parseDrawParams sets
	 * them.
	 */
	VarHash vars;                    // vars aus dem Question

	public SHOWMODE showAchse=SHOWMODE.ALL;
	public SHOWMODE showGrid=SHOWMODE.ALL;
	public SHOWMODE showHelpGrid=SHOWMODE.ALL;
	public SHOWMODE showLegend=SHOWMODE.ALL;
	public SHOWMODE showNumbers=SHOWMODE.ALL;

	public boolean showParams=true;

	/**
	 * Set in parseDrawParams to twice arrowSize, or 0 with a base image. Example: width 1000 gives
	 * arrowSize 25 and frameSize 50.
	 */
	public int frameSize=0;   // Breite des Rahmenbereiches
	public int arrowSize=0;   // Größe des Pfeils und des Parameterbereiches

	/**
	 * Drawing area without the frame: widthAchse = width - 2*frameSize, for example 1000 - 100 =
	 * 900 pixels.
	 */
	public int widthAchse,heightAchse;      // Größe des Bereiches wo die Funktionen tatsächlich eingezeichnet werden
	/**
	 * Messages from parseDrawParams, one per line. It must be non-null before error() or paint
	 * run, which parseDrawParams ensures by resetting it to "".
	 */
	protected String err;
	/**
	 * Errors from parsing the definition in the constructor. paint draws them in red on every
	 * image.
	 */
	protected String pluginDefError;
	
	/**
	 * Function colors are picked by function index modulo 7, so the eighth function reuses blue.
	 */
	public static final Color[] PlotColors= {Color.blue,Color.MAGENTA,Color.red,Color.ORANGE,Color.CYAN,Color.green,Color.PINK};

	protected Color bgColor=Color.white;
	
	public boolean einheitBeiWert=true;   // für Reelle und Imaginärteil ist hier "false" bei Frequenzen "true"

	protected String vText=null;     // vertikaler Text
	protected String hText=null;     // horizontaler Text
	protected boolean vtex=false;    // vText als Tex interpretieren
	protected boolean htex=false;    // hText als Tex interpretieren
	
	/**
	 * Visible part as {x0, y0, x1, y1} in percent of the full image. The "view" parameter clamps
	 * each value to -1000..1000.
	 */
	int[] view= {0,0,100,100};       // Ausschnitt des gezeichneten Bereiches in Prozent im Ursprungsbild
	
	/**
	 * Pixel shift of the visible part. It is computed from view at the end of parseDrawParams and
	 * used by paint, loadPluginDto and both coordinate conversions for mc items.
	 */
	Point offset=new Point(0,0);
	
	CURSORMODE cursormode=CURSORMODE.CNUM;    // für mouseOver
	INPUTMODE  inputmode=INPUTMODE.OFF;             // Eingabemode für Schüler

	/**
	 * Required number of entered points. In score, point-list modes report " zu wenig Werte!" when
	 * fewer rows arrive.
	 */
	int inputcounter=0;  // Anzahl von Punkten bei Eingabe

	/**
	 * When set, the image takes the base image's size, has no frame, and uses pixel axes named x
	 * and y.
	 */
	BufferedImage baseimage=null;
	/**
	 * Choice items for mc, mcxy and to...() input. It is filled while parsing the "input"
	 * parameter and handed to the browser in loadPluginDto.
	 */
	PlotMCDto mc=null;

	/**
	 * Splits the definition at ";" and tries each trimmed part as a function. Parts that are not
	 * functions go to globalParams for every image. A part whose evaluation throws is recorded in
	 * pluginDefError as "Fehler bei:" plus the text, one line per failure.
	 */
	public PluginPlot(String name, String params) {
		super(name,params);
		wikiHelp="Plot";
		defaultPluginConfig=true;
		functions=new Vector<PlotFunction>();
		fillAreas=new Vector<FillArea>();
		globalParams=new Vector<String>();
		pluginDefError="";
		String[] pa=params.split(";");
		if (pa!=null && pa.length>0) {
			for (String p:pa) {
				p=p.trim();
				try {
					if (!parseFunction(p,functions,null)) globalParams.add(p);
				} catch (Exception ex) {
					pluginDefError+=(pluginDefError.length()>0 ?"\n":"")+"Fehler bei:"+p;
				}
			}
		}
	}

	/**
	 * Exports the axis layout for the browser script. Horizontal axes go to hachsen. Vertical,
	 * angle and magnitude axes go to vachsen. It relies on achsen, offset, frameSize, inputmode
	 * and mc from the last parseDrawParams call.
	 */
	@Override
	public PluginDto loadPluginDto(String params,PluginQuestionDto q,int nr) {
		PlotPluginDto dto=new PlotPluginDto(params,this,q,nr);
		dto.setCursor(cursormode.toString());
		for (Achse a:achsen) {
			if (a.orientierung==ORIENTIERUNG.HORIZONTAL) dto.getHachsen().add(a.toDto());
			if (a.orientierung==ORIENTIERUNG.VERTIKAL || a.orientierung==ORIENTIERUNG.WINKEL || a.orientierung==ORIENTIERUNG.BETRAG) dto.getVachsen().add(a.toDto());
		}
		// The translation maps image pixels to axis pixels. Example: frameSize 50 and view
		// starting at 10% of width 1000 give offset.x 100 and xtranslate -50.
		dto.setXtranslate(frameSize - offset.x);
		dto.setYtranslate(frameSize - offset.y);
		dto.setInputmode(inputmode.toString());
		dto.setInputcounter(inputcounter);
		dto.setImageWidthProzent(imageWidthProzent);
		dto.setMc(mc);
		return dto;
	}
	
	/**
	 * Rewrites "input=mc(...)" or "input=mcxy(...)" lines of a plugin definition with the points
	 * the browser returns as JSON. Lines are split at newlines or ";" and joined back with
	 * newlines. Before the try block the line is cut down to the matched "input=mc(...)" text, so
	 * a failure leaves that normalized form in place.
	 */
	public String updatePluginstringJavascript(String pluginDef,String jsResult) {
		Pattern p=Pattern.compile("(input\\s*=\\s*mc(xy)?\\()(.*)\\)");
		Matcher m;
		String ret="";
		for (String line:pluginDef.split("[\\n;]")) {
			line=line.replaceAll("\r","").trim();
			if ((m=p.matcher(line)).find()) {
				String input=m.group(1);
				String par=m.group(3);
				boolean xy="xy".equals(m.group(2));
				line=input+par+")";
				PlotResultDto result=null;
				try {
					Achse ha=null;
					Achse va=null;
					if (xy) {
						for (Achse a:achsen) {
							// Uses the first horizontal axis. A later one replaces it only while
							// the currently held axis is named "x". The vertical axis is chosen
							// the same way with "y".
							if (a.isHorizontal()) if (ha==null) ha=a; else if (ha.getName().equals("x")) ha=a;
							if (a.isVertikal())   if (va==null) va=a; else if (va.getName().equals("y")) va=a;
						}
					}
					result=JSON.jsonToObj(jsResult, PlotResultDto.class);
					String jline="";
					PrintPrecision pp=new PrintPrecision(4);
					for (PlotMCDto.MCitem item:(List<PlotMCDto.MCitem>)result.getMcitems()) {
						String js=null;
						double wx=item.getX();
						double wy=item.getY();
						if (xy) {
						  // Inverse of the conversion at the end of parseDrawParams. The browser
						  // pixel is shifted by offset minus frameSize back to axis pixels, and
						  // toCoord turns it into an axis value.
						  wx=ha.toCoord((int)wx + offset.x - frameSize);
						  wy=va.toCoord((int)wy + offset.y - frameSize);
						}
						// Builds "[x,y]", with an optional radius and "color=" entry, each number
						// printed through PrintPrecision(4). This is the same item syntax that the
						// mc parameter parser reads back.
						js="["+Werte.doubleToString(wx,pp,false)+","+Werte.doubleToString(wy,pp,false)+(item.getR()>0?(","+Werte.doubleToString(item.getR(),pp,false)):"")+(item.getColor().length()>0?(",color="+item.getColor()):"")+"]";
						if (js!=null) jline+=(jline.length()>0?",":"")+js;
					}
					line=input+jline;
					// Namen der Vektoren aus der Definition herauslesen
					try {
						// Re-evaluates the original argument to carry plain variables and
						// equations such as color=... over to the rewritten line. If evaluation
						// fails, only the points are kept.
						CalcErgebnis pars=Calculate.calculate(par);
						if (pars instanceof CalcVector) {
							for (CalcErgebnis x:pars.toArray()) {
								if (x instanceof SymbolVariable || (x instanceof SymbolGleichung)) {
									line+=(line.endsWith("(")?"":",")+x.toString();
								}
							}
						}
					} catch (Exception e) {}
					line+=")";
					
				} catch (Exception e) {
				}
			}
			ret+=(ret.length()>0?"\n":"")+line;
		}
		return ret;
	}
	
	/**
	 * Gives an entered real or complex number the axis unit e, so it can be compared with expected
	 * values that have units. Unit EINS and other result types are returned unchanged.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private CalcErgebnis calcEingabe(CalcErgebnis eingabe,Einheit e){
		if (e.equals(Einheit.EINS)) return eingabe;
		if (eingabe.isDouble()) return new CalcDoubleEinheit(eingabe.toDouble(), new RechenEinheitNumeric(e), e.calcEinheitWithoutPrefix());
		if ((eingabe instanceof CalcComplex) || (eingabe instanceof CalcComplexEinheit)) return new CalcComplexEinheit(eingabe.toComplex(), new RechenEinheitNumeric(e), e.calcEinheitWithoutPrefix());
		return eingabe;
	}
	
	/**
	 * Grades the browser's JSON answer. The input mode and axes come from the DTO when it is a
	 * PlotPluginDto, otherwise from this instance. The default result is FALSCH with zero points,
	 * and only a successful comparison replaces it with OK. Any exception keeps the current info
	 * and shows the raw answer. Input mode OFF always gives full points.
	 */
	@Override
	public PluginScoreInfoDto score(PluginDto pluginDto,String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, CalcErgebnis ergebnis, String answerText, ZielEinheit ze, double grade) {
		INPUTMODE inputmode=this.inputmode;
		ArrayList<PlotAchseDto> hAchsen=new ArrayList<PlotAchseDto>();
		ArrayList<PlotAchseDto> vAchsen=new ArrayList<PlotAchseDto>();
		if (pluginDto instanceof PlotPluginDto) {
			PlotPluginDto dto=(PlotPluginDto)pluginDto;
			inputmode=INPUTMODE.valueOf(dto.getInputmode());
			vAchsen=dto.getVachsen();
			hAchsen=dto.getHachsen();
		}
		// Default result: wrong, no points. Each branch below only overwrites it on a match.
		ScoreInfoDto info=new ScoreInfoDto(new CalcString(antwort), ze, 0.0, grade, Score.FALSCH);
		String scoreinfo="";
		PlotResultDto result = null;
		CalcErgebnis ee=null;
		try {
			if (antwort==null || antwort.length()<1) result=new PlotResultDto();
			else result =JSON.jsonToObj(antwort, PlotResultDto.class);
			if (result==null) result=new PlotResultDto();
			CalcMatrix eingabe=null;
			// Für Multiple Choice
			if (inputmode==INPUTMODE.MC || inputmode==INPUTMODE.MCXY) {
				HashSet<Integer> mcloesung=new HashSet<Integer>();
				HashSet<Integer> mceingabe=new HashSet<Integer>();
				
				boolean angabeok=true;
				if (ergebnis instanceof CalcLong) mcloesung.add((int)ergebnis.toLong());
				else if (ergebnis instanceof CalcVector) {
					CalcVector v=(CalcVector)ergebnis;
					for (CalcErgebnis e:v.toArray()) {
						if (e instanceof CalcLong) mcloesung.add((int)e.toLong());
						else angabeok=false;
					}
				} else angabeok=false;
				
				// Duplicate selections count once in mceingabe, but every entry still appears in
				// the shown vector ee.
				CalcErgebnis[] ex=new CalcErgebnis[result.getMc().size()];
				for (int i=0;i<result.getMc().size();i++) {
					int x=result.getMc().get(i);
					mceingabe.add(x);
					ex[i]=new CalcLong(x);
				}
				ee=new CalcVector(ex);
				
				
				if (angabeok==false) {
					info=new ScoreInfoDto(ee, ze, 0.0, grade, Score.PARSERFEHLER_SYSTEM); 
					info.setHtmlScoreInfo("Fehler in der korrekten Lösung!!");
					return info.toPluginScoreInfoDto(true);
				} else {
					int richtige=0;
					int falsche=0;
					for (Integer ie:mceingabe) 
					  if (mcloesung.contains(ie)) richtige++; else falsche++;
					double f;
					
					// Net fraction (correct - wrong) / number of correct items, clamped to 0..1.
					// Example: correct {1,3} and input {1,2,3} give (2-1)/2 = 0.5, TEILWEISE_OK
					// and half the points. Forcemode gives zero below 1. A fraction under 0.2 is
					// labelled FALSCH even though grade*f points are still awarded, for example 1
					// of 6 correct gives about 0.167.
					f=(double)(richtige-falsche)/(double)mcloesung.size();
					if (f<0)  f=0;
					if (f>1)  f=1;
					if (ze.isForcemodeForce() && (f<0.9999)) f=0;
					info=new ScoreInfoDto(ee, ze, grade*f, grade, (f==1?Score.OK:(f<0.2?Score.FALSCH:Score.TEILWEISE_OK)));
					scoreinfo="";
					for (Integer ie:mceingabe) 
						scoreinfo+=(scoreinfo.length()==0?"Eingabe:[":",")+ie;
					scoreinfo+=(scoreinfo.length()==0?"keine Eingabe!":"] ");
					scoreinfo+="; davon "+richtige+" richtig und "+falsche+" falsch von insgesamt "+(mcloesung.size())+" richtigen.";
					info.setHtmlScoreInfo(scoreinfo);
					
					return info.toPluginScoreInfoDto(true);
					
				}
			}

			
			
			// With input OFF, eingabe stays null. The matrix access below then throws into the
			// catch block, and the final OFF branch awards full points.
			if (inputmode!=INPUTMODE.OFF) {
			    eingabe=result.pointsCalcErgebnis();
			    eingabe.toString(new PrintPrecision(4)).substring(7);
				info=new ScoreInfoDto(eingabe, ze, 0, grade, Score.FALSCH);
			}
			// Relative tolerance becomes an absolute tolerance per axis by multiplying with the
			// axis span in units, maxpixel/pixelProEinheit. Example: 0.01 on a 900-pixel axis at
			// 90 pixels per unit, a span of 10, gives 0.1.
			double toleranzh=toleranz.getToleranz();
			double toleranzv=toleranz.getToleranz();
			Einheit heinheit=Einheit.EINS;
			Einheit veinheit=Einheit.EINS;
			
			String hvar="",vvar="";
			// Only the first axis that has a variable name sets the name, unit and tolerance for
			// that direction.
			for (PlotAchseDto achse:hAchsen)
				if (hvar=="" && achse.getVar().length()>0) {
				  hvar=achse.getVar();
				  heinheit=(achse.getEinheit()!=null?Einheit.parseEinheit(achse.getEinheit()):heinheit);
				  if (toleranz.relativ()) toleranzh*=(Math.abs(achse.getMaxpixel()/achse.getPixelProEinheit()));
				}
			for (PlotAchseDto achse:vAchsen)
				if (vvar=="" && achse.getVar().length()>0) {
				  vvar=achse.getVar();
				  veinheit=(achse.getEinheit()!=null?Einheit.parseEinheit(achse.getEinheit()):veinheit);
				  if (toleranz.relativ()) toleranzv*=(Math.abs(achse.getMaxpixel()/achse.getPixelProEinheit()));
				}

			// Column 0 of each entered point gets the horizontal unit and column 1 the vertical
			// unit. Further columns are copied unchanged.
			CalcErgebnis[][] me=new CalcErgebnis[eingabe.getZeilen()][eingabe.getSpalten()];
			for (int z=0;z<eingabe.getZeilen();z++)
				for (int sp=0;sp<eingabe.getSpalten();sp++) {
					if (sp==0) me[z][sp]=calcEingabe(eingabe.get(z,sp),heinheit);
					else if (sp==1) me[z][sp]=calcEingabe(eingabe.get(z,sp),veinheit);
					else            me[z][sp]=eingabe.get(z,sp);
				}
			ee=new CalcMatrix(me);
			info.setSchuelerErgebnis(ee);
			CalcToleranz tolh=new CalcToleranz(toleranz),tolv=new CalcToleranz(toleranz);
			if (toleranz.relativ()) {
				tolh=new CalcToleranz(toleranzh,TOLERANZMODE.ABSOLUT);
				tolv=new CalcToleranz(toleranzv,TOLERANZMODE.ABSOLUT);
			}
			
			// Default variable names used when entered points are substituted into an expected
			// equation.
			if (hvar=="") hvar="x";
			if (vvar=="") vvar="y";
			CalcMatrix M=null;
			SymbolGleichung G=null;
			// Classifies the expected result. A matrix or matrix-like vector becomes point list M.
			// A 2-vector becomes a one-point M and only the first entered point is shown. An
			// equation is kept as G. A symbolic expression or a number becomes G in the form vvar
			// = expression, so a number means a horizontal line.
			if (ergebnis instanceof CalcMatrix) M=(CalcMatrix)ergebnis;
			else if (ergebnis instanceof CalcVector) {
				CalcVector v=(CalcVector)ergebnis;
				if (v.isMatrix()) M=new CalcMatrix(v);
				else if (v.getDimension()==2) {
					CalcErgebnis[][] m={{v.get(0),v.get(1)}};
					M=new CalcMatrix(m);
					ee=new CalcVector(me[0]);   // wird nur 1 Punkt geprüft
				}
			}
			else if (ergebnis instanceof SymbolGleichung) G=(SymbolGleichung)ergebnis;
			else if (ergebnis instanceof CalcSymbol) G=new SymbolGleichung(new CalcParams(OPTMODE.NUMERIC),new SymbolVariable(vvar), ergebnis);
			else if ((ergebnis instanceof CalcNumber) || (ergebnis instanceof CalcPhysical))  { 
				switch (inputmode) {
				  case MCXY: break;
				  case MC:   break;
				  // For line input against a single number, only the coordinate that the line
				  // fixes is shown as the student result.
				  case HLINE: ee=me[0][1]; break;
				  case VLINE: ee=me[0][0]; break;
				  default:  // alles mit mehreren Zeilen
					  break;
				}
				G=new SymbolGleichung(new CalcParams(OPTMODE.NUMERIC),new SymbolVariable(vvar), ergebnis); 
			} else  {     // ab hier in ee
				switch (inputmode) {
				  case HLINE: ee=me[0][1]; break;
				  case VLINE: ee=me[0][0]; break;
				  case POINT: ee=new CalcVector(me[0]); break;
				  default: break;
				}
			}
			// jetzt wird es anschauliche, also G,M sind definiert
			if (M!=null)  M=(CalcMatrix)M.entferneEinheit(new CalcParams(OPTMODE.NUMERIC));
			if (G!=null)  G=(SymbolGleichung)G.entferneEinheit(new CalcParams(OPTMODE.NUMERIC));
			if (M!=null) { // spezielle Behandlungen, wenn es sich um eine Matrix handelt
				// Plain double pairs (x, y) of expected (vl) and entered (ve) points, used by the
				// order-independent and sorted comparisons.
				Vector<double[]> vl=new Vector<double[]>();
				Vector<double[]> ve=new Vector<double[]>();
				for (int z=0;z<M.getZeilen();z++) vl.add(new double[]{M.get(z, 0).toDouble(),M.get(z, 1).toDouble()});
				for (int z=0;z<eingabe.getZeilen();z++) ve.add(new double[]{eingabe.get(z, 0).toDouble(),eingabe.get(z, 1).toDouble()});
				switch (inputmode) {
				  // Ordered comparison: expected row j against entered row j, both coordinates
				  // within their axis tolerance.
				  case LINES: case ARROW: case TOLINE:  case TOPOINT: case TOARROW:
				  case POLYLINE: case POINT:
					boolean ok=true;
					for (int j=0;j<M.getZeilen();j++)    
						if (M.get(j, 0).equals(eingabe.get(j, 0),tolh)!=CalcBewertung.EQUAL_WITH_EH.Equal || M.get(j, 1).equals(eingabe.get(j, 1),tolv)!=CalcBewertung.EQUAL_WITH_EH.Equal)
							ok=false;
					if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK); 
					break;
				  // A horizontal line is judged only by its y value, a vertical line only by its x
				  // value.
				  case HLINE:
					  ok=true;
					  for (int j=0;j<M.getZeilen();j++)    
						  if (M.get(j, 1).equals(eingabe.get(j, 1),tolv)!=CalcBewertung.EQUAL_WITH_EH.Equal)
							  ok=false;
					  if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK); 
					  break;
				  case VLINE:
					  ok=true;
					  for (int j=0;j<M.getZeilen();j++)    
						  if (M.get(j, 0).equals(eingabe.get(j, 0),tolh)!=CalcBewertung.EQUAL_WITH_EH.Equal)
							  ok=false;
					  if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK); 
					  break;
				  // Compares two lines through their slope and intercept, choosing the form by the
				  // larger extent to avoid division by a small difference. Example: expected
				  // (0,1),(2,5) has |dx| 2 < |dy| 4, so x = 0.5*y - 0.5. Entered (1,3),(3,7) gives
				  // k2 = 0.5 and d2 = 1 - 0.5*3 = -0.5, a match. Slopes use the original
				  // tolerance, intercepts the axis tolerance.
				  case LINE:
					  // Gerade durch zwei Punkte: Steigung und Abschnitt vergleichen
					  if (M.getZeilen()==2 && M.getSpalten()==2 && eingabe.getZeilen()==2 && eingabe.getSpalten()==2) {
						  double dx1=M.get(0, 0).toDouble()-M.get(1, 0).toDouble();
						  double dy1=M.get(0, 1).toDouble()-M.get(1, 1).toDouble();
						  double dx2=eingabe.get(0, 0).toDouble()-eingabe.get(1, 0).toDouble();
						  double dy2=eingabe.get(0, 1).toDouble()-eingabe.get(1, 1).toDouble();
						  if (Math.abs(dx1)>Math.abs(dy1)) {
							  double k1=dy1/dx1;
							  double d1=M.get(0, 1).toDouble()-k1*M.get(0, 0).toDouble();
							  double k2=dy2/dx2;
							  double d2=eingabe.get(0, 1).toDouble()-k2*eingabe.get(0, 0).toDouble();
							  if (CalcErgebnis.equals(k1,k2,new CalcToleranz(toleranz)) && CalcErgebnis.equals(d1,d2,tolv))
								  info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
						  } else {
							  double k1=dx1/dy1;
							  double d1=M.get(0, 0).toDouble()-k1*M.get(0, 1).toDouble();
							  double k2=dx2/dy2;
							  double d2=eingabe.get(0, 0).toDouble()-k2*eingabe.get(0, 1).toDouble();
							  if (CalcErgebnis.equals(k1,k2,new CalcToleranz(toleranz)) && CalcErgebnis.equals(d1,d2,tolh))
								  info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
						  }
					  }
					  break;
				  // Order-independent matching. Each entered point consumes one expected point,
				  // and OK requires both lists to end up empty, so extra or missing points fail.
				  case POINTS:
					// für jeden der Punkte muss ein gleicher vorhanden sein.
					double richtig=0;
					// The update clause leaves j unchanged. j advances in the body only when no
					// match was found, because a matched point is removed and the next one moves
					// into slot j.
					for (int j=0;j<ve.size();j--,j++) {
					  boolean found=false;
					  for (int i=0;i<vl.size() && !found;i++) 
						if (CalcErgebnis.equals(vl.get(i)[0],ve.get(j)[0],tolh) && CalcErgebnis.equals(vl.get(i)[1],ve.get(j)[1],tolv)) {
							richtig++;
							vl.remove(i);
							found=true;
							i--;
						}
					  if (found) ve.remove(j); else j++;
					}
					if (vl.size()==0 && ve.size()==0) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK); 
					break;
				  // Two-point measurement accepted in either order. M2 is M with its two rows
				  // swapped.
				  case MEASURE:
					CalcMatrix M2=new CalcMatrix(new CalcVector[]{M.getZeile(1),M.getZeile(0)});
					ok=true;
					for (int j=0;j<M.getZeilen();j++)    
						if (M.get(j, 0).equals(eingabe.get(j, 0),tolh)!=CalcBewertung.EQUAL_WITH_EH.Equal || M.get(j, 1).equals(eingabe.get(j, 1),tolv)!=CalcBewertung.EQUAL_WITH_EH.Equal)
							ok=false;
					if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
					else {
						ok=true;
						for (int j=0;j<M2.getZeilen();j++)    
							if (M2.get(j, 0).equals(eingabe.get(j, 0),tolh)!=CalcBewertung.EQUAL_WITH_EH.Equal || M2.get(j, 1).equals(eingabe.get(j, 1),tolv)!=CalcBewertung.EQUAL_WITH_EH.Equal)
								ok=false;
						if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
					}
					  break;
				  // Polygon with the same vertex count. start is the last expected vertex equal to
				  // the first entered point. The vertices are then compared cyclically forward,
				  // and if that fails backward. Example: expected A,B,C,D and entered C,B,A,D give
				  // start 2. Forward fails, backward visits 2,1,0,3 and matches.
				  case POLYGON:
					if (vl.size()==ve.size()) {
						int start=0;
						for (int i=0;i<vl.size();i++)
							if (CalcErgebnis.equals(vl.get(i)[0],ve.get(0)[0],tolh) && CalcErgebnis.equals(vl.get(i)[1],ve.get(0)[1],tolv))
								start=i;
						// Vorwärts
						ok=true;
						for (int j=0;j<ve.size();j++) {
							int i=(j+start)%vl.size();
							if (!CalcErgebnis.equals(vl.get(i)[0],ve.get(j)[0],tolh) || !CalcErgebnis.equals(vl.get(i)[1],ve.get(j)[1],tolv))
								ok=false;
						}
						if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);	
						else {
							// Rückwärts
							ok=true;
							for (int j=0;j<ve.size();j++) {
								int i=start-j;
								if (i<0) i+=vl.size();
								if (!CalcErgebnis.equals(vl.get(i)[0],ve.get(j)[0],tolh) || !CalcErgebnis.equals(vl.get(i)[1],ve.get(j)[1],tolv))
									ok=false;
							}
							if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
						}
						
					}
					break;
				  // Both lists are sorted by x and must have the same length. Only the x values
				  // are compared, using tolv.
				  case POLYNOM: case FUNCTION:
					vl.sort((h1,h2)->Double.compare(h1[0], h2[0]));
					ve.sort((h1,h2)->Double.compare(h1[0], h2[0]));
					if (vl.size()==ve.size()) {
						ok=true;
						for (int j=0;j<ve.size();j++) {
							if (!CalcErgebnis.equals(vl.get(j)[0],ve.get(j)[0],tolv)) ok=false;
						}
						if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
					}
					break;
				}
			} else if (G!=null) { // spezielle Behandlungen, wenn es sich um eine Definitionsgleichung handelt
				// Expected result is an equation G. Entered points are checked against it instead
				// of against fixed points.
				switch (inputmode) {
				  case MCXY: break;
				  // Compares the right side of G with the entered y value. The shown result gets
				  // the vertical unit whether or not it matches.
				  case HLINE:
					boolean ok=G.getR().equals(eingabe.get(0, 1),tolv)==CalcBewertung.EQUAL_WITH_EH.Equal;
					ee=calcEingabe(eingabe.get(0, 1),veinheit);
					if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
					else    info.setSchuelerErgebnis(ee);
					break;
				  case VLINE:
					ok=G.getR().equals(eingabe.get(0, 0),tolh)==CalcBewertung.EQUAL_WITH_EH.Equal;
					ee=calcEingabe(eingabe.get(0, 0),heinheit);
					if (ok) info=new ScoreInfoDto(ee, ze, grade, grade, Score.OK);
					else    info.setSchuelerErgebnis(ee);
					break;
				  // Single-point modes show only the first entered row, then fall through to the
				  // count check and the equation test.
				  case POINT: case TOLINE: case TOPOINT: case TOARROW:
					try {
						ee=((CalcMatrix)ee).getZeile(0);
					} catch (Exception e) {};
				  // Point-list modes stop with " zu wenig Werte!" when fewer rows than
				  // inputcounter were entered. Otherwise they fall through to the equation test.
				  case POLYLINE: case POINTS: case POLYGON: case FUNCTION:
					if (inputcounter>eingabe.getZeilen()) {
						scoreinfo=" zu wenig Werte!";
						break;
					}
				  // Each entered point is substituted into the left side of G after
				  // toLeftSideEquation. Its absolute value must stay below the vertical tolerance
				  // for every point. LINE also needs exactly two points that differ.
				  case LINE: case MEASURE:
					CalcParams cp=new CalcParams(OPTMODE.NUMERIC);
					try {
						CalcErgebnis L=G.toLeftSideEquation(cp).getLinks().entferneEinheit(cp);
						if (!(inputmode==INPUTMODE.LINE)||(eingabe.getZeilen()==2 && eingabe.getSpalten()==2)) {
							ok=true;
							if (inputmode==INPUTMODE.LINE && eingabe.get(0, 0).equals(eingabe.get(1, 0),tolh)==CalcBewertung.EQUAL_WITH_EH.Equal && eingabe.get(0, 1).equals(eingabe.get(1, 1),tolv)==CalcBewertung.EQUAL_WITH_EH.Equal) 
								ok=false;
							for (int i=0;i<eingabe.getZeilen();i++) {
							    CalcErgebnis px=eingabe.get(i,0);
							    CalcErgebnis py=eingabe.get(i,1);
								VarHash vars=new VarHash();
								vars.put(hvar, px);
								vars.put(vvar, py);
								double N=L.insertVars(vars,cp).optimize(cp).toDouble();
								if (Math.abs(N)>=tolv.getToleranz()) ok=false;
							}
							if (ok)	info=new ScoreInfoDto(ee,ze,grade,grade,Score.OK);
						}
					} catch (Exception e) {
					}
					break;
				  default:
					break;
				}
					
			}
			
		} catch (Exception e) {
			if (ee==null) ee=new CalcString(antwort==null?"":antwort);
		}
		// Without input there is nothing to grade, so the answer is always OK with full points.
		if (inputmode==INPUTMODE.OFF) {
			antwort="OK";
			info=new ScoreInfoDto(new CalcString(antwort),ze,grade,grade,Score.OK);
			info.setHtmlScoreInfo("Wert:"+antwort);
		} else {
			// The score text shows the entered points as TeX in one $...$ block, matrix rows
			// comma-separated, followed by any message such as " zu wenig Werte!".
			String s="";
			if (ee instanceof CalcMatrix) {
				for (int i=0;i<((CalcMatrix)ee).getZeilen();i++)
					s+=(s.length()>0?",":"")+((CalcMatrix)ee).getZeile(i).toTex(new PrintPrecision(4));
				s="$"+s+"$";
			} else s="$"+ee.toTex(new PrintPrecision(4))+"$";
		    info.setHtmlScoreInfo(s+scoreinfo);
		}
		info.setSchuelerErgebnis(ee);
		return info.toPluginScoreInfoDto(true);
	}


	/**
	 * Returns true when p was consumed as a function definition, and false when it should be
	 * treated as a display parameter. Bodies starting with "=" are stored as Maxima text. Others
	 * are evaluated now with the math constants. The question q is passed only for the
	 * two-parameter form, and the constructor passes null. Evaluation exceptions propagate to the
	 * caller.
	 */
	private boolean parseFunction(String p,Vector<PlotFunction> functions,PluginQuestionDto q) {
		CalcParams cp=new CalcParams(OPTMODE.FULL,CALCMODE.MAXIMA);    // Parameter beim Berechnen der Funktion
		VarHash v=Calculate.getConstants(CONST.MATH);      // Vars zum Zeichnen

		Matcher m;
		if ((m=P_FUNCTION.matcher(p)).find()) {
			String fname=m.group(1).trim();
			String fpar=m.group(2).trim();
			String func=m.group(3).trim();
			if (func.startsWith("=")) {
				func=func.substring(1);
				functions.add(new PlotFunctionMaxima(fname,fpar,func));
			} else {
				CalcErgebnis cf=Calculate.calculate(func,v,cp);
				functions.addElement(PlotFunction.newPlotFunction(fname, fpar, cf));               // Liste aller Plotfunktion neues Objekt hinzufügen
			}
		} else if ((m=P_FUNCTION2.matcher(p)).find()) {
			String fname=m.group(1).trim();
			String fpar1=m.group(2).trim();
			String fpar2=m.group(3).trim();
			String func=m.group(4).trim();
			if (func.startsWith("=")) {
				func=func.substring(1);
				functions.add(new PlotFunctionImplizitMaxima(fname, fpar1,fpar2, func));               // Liste aller Plotfunktion neues Objekt hinzufügen
			} else {
				CalcErgebnis cf=Calculate.calculate(func,v,cp);
				functions.addElement(PlotFunction.newPlotFunction(fname, fpar1,fpar2, cf,q));               // Liste aller Plotfunktion neues Objekt hinzufügen
			}
		} else 
		if ((m=PlotFunctionDrawing.FUNCTION.getPattern().matcher(p)).find()) {
			// A drawing keyword with a single plain argument, such as "point(A)", is left for
			// parseDrawParams, which uses it to set the drawing mode of the point function A.
			if (Pattern.compile("^(vect|point|polyline|line)\\s*\\([^\\,\\)\\(]*\\)$").matcher(p).find()) return false;
			String fname=m.group(1).trim();
			// Recognised drawings are stored as an unnamed implicit Maxima function over x and y
			// holding the whole text. If the name is not a drawing, nothing is added but the
			// method still returns true, so the entry is consumed.
			if (PlotFunctionDrawing.isPlotFunctionDrawing(fname))
				functions.add(new PlotFunctionImplizitMaxima("", "x","y",p));               // Liste aller Plotfunktion neues Objekt hinzufügen
		} else 
			return false;
		return true;
	}

	/**
	 * Offers one dataset per free variable of the functions, each with the fixed spec "I:1-10".
	 */
	public List<PluginDatasetDto> generateDatasets() {
		List<PluginDatasetDto> datasetDtoList=new ArrayList<>();
	    for (String v:getVars()) datasetDtoList.add(new PluginDatasetDto(v,"I:1-10","",false));
		return datasetDtoList;
	}

	/**
	 * Alle Variablen die von den Funktionen benötigt werden, diese gelten für alle Angaben
	 * @return Vector aller Variablen
	 */
	public Vector<String> getVars() {
		Vector<String> ret=new Vector<String>();
		for (PlotFunction p:functions)
		  for (String v: p.getConstants()) {
			  boolean found=false;
			  for (String r:ret) if (r.equals(v)) found=true;
			  if (!found) ret.add(v);
		  }
		return ret;
	}

	
	/**
	 * Erzeugt den Angabentext für das Bildmenue
	 * @param params
	 * @return Text für Angabe
	 */
	public String getAngabe(String params) {
		String ret ="";
		for (String v:getVars()) {
			ret+=(ret.length()==0?"":", ")+"$"+v+"={"+v+"}$";
		}
		return ret;
	}

	/**
	 * Gibt alle möglichen Templates her (Name, Code, HTML)
	 * @return String[3]  0=Name, 1=Code, 2=Browsertext
	 */
	public Vector<String[]> getImageTemplates(){
		Vector<String[]> ret=new Vector<String[]>();
		ret.add(new String[] {"Graph ","[PIG "+name+" \"\"]","Graph in voller Breite mit x und y automatisch"});
		ret.add(new String[] {"Graph-X-10 ","[PIG "+name+" \"x:-10,10\"]","Graph in voller Breite mit x von -10 bis 10 und y automatisch"});
		ret.add(new String[] {"Graph-XY-10 50%","[PIG "+name+" \"w50;x:-10,10;y:-10,10\"]","Graph mit 50% Bildschirmbreite mit x und y von -10 bis 10"});
		ret.add(new String[] {"Bodeplot ","[PIG "+name+" \"w50;bode\"]","Bodediagramm"});
		ret.add(new String[] {"Bodeplot Betrag ","[PIG "+name+" \"w50;bodeabs\"]","Bodediagramm nur Betragsfrequenzgang"});
		ret.add(new String[] {"Bodeplot Winkel ","[PIG "+name+" \"w50;bodearg\"]","Bodediagramm nur Winkelfrequenzgang"});
		return ret;
	}

	/**
	 * Fehlermeldung ausgeben
	 */
	private void error(String e) {
			err+=(err.length()>0 ? "\n" : "")+e;
	}

	/**
	 * Splits at the first "=". "color=red" gives {"color","red"}, "a=b=c" gives {"a","b=c"}, and
	 * "name=" gives {"name",""}. Text without "=", or starting with "=", gives one trimmed
	 * element.
	 */
	public String[] splitIstgleich(String s) {
		Matcher m=Pattern.compile("^([^=]+)=(.*)$").matcher(s);
		if (m.find()) {
			String[] ret=new String[2];
			ret[0]=m.group(1).trim();
			ret[1]=m.group(2).trim();
			return ret;
		} else {
			String[] ret=new String[1];
			ret[0]=s.trim();
			return ret;
		}
	}

	/**
	 * Ersetzt alle Formeln mit {=Ausdruck} mit dem Wert
	 * @param s
	 * @param vars Variablen die zum Rechnen benützt werden
	 * @param tex ob Ausgabe in Tex umgewandelt wird
	 * @return
	 */
	public String replaceFormel(String s,VarHash vars,boolean tex) {
		Pattern p=Pattern.compile("^(.*)\\{\\=([^\\}]+)\\}(.*)$");
		CalcParams cp=new CalcParams(OPTMODE.NUMERIC);
		Matcher m;
		while ((m=p.matcher(s)).find()) {
			String pre=m.group(1);
			String c=m.group(2);
			String suf=m.group(3);
			try {
				CalcErgebnis erg;
				erg=Calculate.calculate(c, vars, cp);
				if (tex) c=erg.toTex();
				else     c=erg.toStringUnquoted();
			} catch (Exception e) {}
			s=pre+c+suf;
		}
		s=s.replaceAll("\"", "");
		return s;
	}
	
	/**
	 * lädt ein Bild als BufferedImage
	 * @param q
	 * @param imageNr
	 * @return
	 */
	public BufferedImage loadBufferedImage(PluginQuestionDto q,int imageNr) {
		String filename="imageNr "+imageNr;          // Bilddatei
		try {
			ImageService imageService= ServerConfiguration.service.getImageService();
			filename=q.getImages().get(imageNr);
			String b64Image = imageService.loadImageBase64(filename);
			BufferedImage image = ImageService.base64StringToImg(b64Image);
			return image;
		} catch (Exception e) {
			throw new RuntimeException("Bild kann nicht geladen werden ("+filename+")!");
		}
	}

	/**
	 * Splittet einen String bei Kommas auf
	 * (Nur Kommas außerhalb von {} und "" werden getrennt!!)
	 * @param s
	 * @return
	 */
	public static String[] splitKomma(String s) {
		try {
		String s1=s.replaceAll("\\\\\\\"", "xx");    // gibt kein \" mehr
		// Inhalt zwischen "" auf y ändern
		Pattern p=Pattern.compile("^(.*)(\\\"[^\\\"]*\\\")(.*)$");
		Matcher m;
		while ((m=p.matcher(s1)).find()) {
			s1=m.group(1);
			for (int i=0;i<m.group(2).length();i++) s1+="y";
			s1+=m.group(3);
		}
		// Inhalt zwischen {} auf z ändern
		p=Pattern.compile("^(.*)(\\{[^\\}]*\\})(.*)$");
		while ((m=p.matcher(s1)).find()) {
			s1=m.group(1);
			for (int i=0;i<m.group(2).length();i++) s1+="z";
			s1+=m.group(3);
		}
		String[] e=s1.split(",");
		String[] ret=new String[e.length];
		s1=s;
		for (int i=0;i<e.length;i++) {
			ret[i]=s1.substring(0, e[i].length()).trim();
			if (i<e.length-1) s1=s1.substring(e[i].length()+1);
		}
		return ret;
		} catch (Exception e) {
			return s.split("\\s*,\\s*");
		}
	}
	
	/**
	 * Diese Funktion berechnet alle diverse Parameter für die Zeichnungen wie zb. Minimum/Maximum der x-Achsen etc
	 * @param params
	 * @param q
	 */
	public void parseDrawParams(String params, PluginQuestionDto q,PluginImageResultDto pluginImageResultDto) {
		err="";
		vText=null;
		hText=null; 
		// Question variables, used for all formulas in the image parameters.
		vars=new VarHash(q.getMvars());           
		if (vars==null) {
			err="MVars enthält einen Nullpointer, es werden nur die Datensätze geladen!";
			vars=new VarHash(q.getVars());
			if (vars==null) {
				err="MVars und CVars enthalten einen Nullpointer, es werden keine Datensätze geladen!";
				vars=new VarHash();
			}
		}
		// Per-image defaults. A 1000x1000 image at full line width with a 50-pixel frame, unless
		// later parameters change them.
		achsen=new Vector<Achse>();
		height=1000;width=1000;               // normale Standardbildgröße
		imageWidthProzent=100;               // anfänglich ganze Zeilenbreite
		frameSize=50;                        // Rand um den zeichenbereich herum
		fillAreas=new Vector<FillArea>();
		CalcParams cp=new CalcParams(OPTMODE.FULL,CALCMODE.MAXIMA,new PluginCalcParamsQuestionInfo(q));

		// Global definition parameters come first, then the image's own entries. Handled entries
		// are removed, and whatever is left at the end is reported as faulty.
		Vector<String> pars=new Vector<String>();       // Parameter ohne Funktionen
		for (String p:globalParams)                     // alle globale Parameter (also die in der Definition stehen) setzen
			pars.add(p);
		if (params!=null && params.length()>0) {        // die Paramter durchgehen
			String[] pa=params.split("[;]");
			if (pa!=null && pa.length>0) {
				for (String p:pa) {
					if (p.trim().length()>0) pars.add(p.trim());      // Parameter merken
				}
			}
		}
		
		// Baseimage laden
		for (int i=0;i<pars.size();i++) {
			String p=pars.get(i).trim();
			if (p.startsWith("//")) { pars.removeElementAt(i--); continue; }
			Matcher m;
			// Basisbild über "baseimage(nr)" einlesen
			if ((m=Pattern.compile("baseimage\\((.*)\\)$").matcher(p)).find()) {
				String bimage=m.group(1);
				pars.removeElementAt(i--);
				try {
					CalcErgebnis nr=Calculate.calculate(bimage,vars,cp);        // Auswerten, wenn es sich um reine Zahl handelt
					if (nr instanceof CalcLong) {
						int bildnr=(int)nr.toLong();
						if (q!=null) baseimage=loadBufferedImage(q, bildnr);
					}
				} catch (Exception ex) {
					err+="baseimage kann nicht geladen werden!";
				}
			} 
		}
		
		// Clones the definition functions so per-image settings and evaluations never change the
		// shared list.
		plotFunctions=new Vector<PlotFunction>();
		for (PlotFunction f:functions) {             // die bestehenden Funktionen klonen
			try {
				plotFunctions.add(f.clone());
			} catch (CloneNotSupportedException e) {
				error(" Function nicht klonbar:"+f);
			}
		}
		
		// Funktionen auslesen
		for (int i=0;i<pars.size();i++) {
			 try {
	 			if (parseFunction(pars.get(i), plotFunctions,q)==true) {
					pars.remove(i);     // Function gefunden, daher weiter
					i--;
			    }
			 } catch (Exception ex) {
				 error(" Parserfehler:"+pars.get(i));
			 }
		}

		// Any entry equal to a plot mode name, ignoring case, selects that mode. A later entry
		// overrides an earlier one.
		plotmode=PLOTMODE.FUNCTION;   // Standard, falls kein Plotmode-Parameter vorhanden ist
		
		// PlotMode-Parameter suchen
		// interpretieren Parameter, die den Plotmode zb. ortskurve beinhalten
		for (int i=0;i<pars.size();i++) {
			String p=pars.get(i).trim().toLowerCase();
			for (PLOTMODE pm:PLOTMODE.values()) {
				if (p.equalsIgnoreCase(pm.toString())) {
					plotmode=pm;
					pars.remove(i);
					i--;
				}
			}
		}
		
		// Funktionen in PlotFunctions berechnen
		for (int i=0;i<plotFunctions.size();i++) {
			PlotFunction f=plotFunctions.get(i);
			try {
				f=f.getPlotFunction(q);        // neue PlotFunction wird erstellt
				plotFunctions.set(i, f);
				if (f instanceof PlotFunctionImplizit) { height=400;width=400; }    // Standardgröße von impliziten Funktionen
			} catch (Exception ex) {
				plotFunctions.remove(i);
				error("Fehler bei : "+f);
				i--;
			}
		}

		// auslesen von "wxx" -> Prozent der Zeile auf dem die Grafik hinkommt
		// auslesen von der Breite des Bildes
		boolean fixedsize=false;
		// A base image fixes the size to the image's pixel size and removes the frame, so the
		// width parameters below only change the line percentage.
		if (baseimage!=null) {
			fixedsize=true;
			width=baseimage.getWidth();
			height=baseimage.getHeight();
			frameSize=0;
		}
		for (int i=0;i<pars.size();i++) {
			Matcher m;
			// "w50" sets 50% of the line and a 500x500 drawing. The letters h, l and s scale this
			// by 1.5, 2/3 and 1/2, giving 750, 333 or 250. H, L and S set 1000, 500 or 300.
			// Without digits the percentage stays.
			if ((m=P_Width.matcher(pars.get(i))).find()) {
				if (m.group(1).length()>0) imageWidthProzent=Integer.parseInt(m.group(1));
				if (imageWidthProzent<0) imageWidthProzent=1;
				if (imageWidthProzent>100) imageWidthProzent=100;
				pars.remove(i);
				i--;
				if (!fixedsize) {
				  height=imageWidthProzent*10;     // Standardgröße beim Zeichnen in Zeichnungspixel (Bildbreite-> in Prozent der Zeile)
				  width=imageWidthProzent*10;      // Standardgröße beim Zeichnen in Zeichnungspixel
				  String size=m.group(2);
				  if (size!=null && size.length()==1) {
					  if (size.equals("h")) { height=height*15/10; width=width*15/10; }
					  if (size.equals("l")) { height=height*10/15; width=width*10/15; }
					  if (size.equals("s")) { height=height/2; width=width/2; }
					  if (size.equals("H"))  { height=1000; width=1000; }
					  if (size.equals("L"))  { height=500;  width=500;  }
					  if (size.equals("S"))  { height=300;  width=300;  }
				  }
				}
			} else if ((m=Pattern.compile("^[wW](\\d+)[\\-sp](\\d\\d+)$").matcher(pars.get(i))).find()) {
				imageWidthProzent=Integer.parseInt(m.group(1));
				if (imageWidthProzent<0) imageWidthProzent=1;
				if (imageWidthProzent>100) imageWidthProzent=100;
				int w=Integer.parseInt(m.group(2));
				if (w<200) w=200;
				if (w>2000) w=2000;
				if (w>=200) {
				  width=w;    
				  height=w;    
				  pars.remove(i);
				  i--;
				}
			} else if ((m=Pattern.compile("^[wW](\\d+)[\\-](\\d+)x(\\d+)$").matcher(pars.get(i))).find()) {
				imageWidthProzent=Integer.parseInt(m.group(1));
				if (imageWidthProzent<0) imageWidthProzent=1;
				if (imageWidthProzent>100) imageWidthProzent=100;
				int w=Integer.parseInt(m.group(2));
				int h=Integer.parseInt(m.group(3));
				if (w>1 && h>1) {
				  width=w; 
				  height=h;
				  fixedsize=true;
				  pars.remove(i);
				  i--;
				}
			} else if ((m=Pattern.compile("^size=(\\d+)x(\\d+)$").matcher(pars.get(i))).find()) {
				int w=Integer.parseInt(m.group(1));
				int h=Integer.parseInt(m.group(2));
				if (w>1 && h>1) {
				  width=w; 
				  height=h;
				  fixedsize=true;
				  pars.remove(i);
				  i--;
				}
			} else if ((m=Pattern.compile("^size=(\\d+)$").matcher(pars.get(i))).find()) {
				int w=Integer.parseInt(m.group(1));
				if (w>1) {
				  width=w; 
				  height=w;
				  fixedsize=true;
				  pars.remove(i);
				  i--;
				}
			}
		}
		// Arrow and text size scale with width. The minimum of 8 is applied after the frame is
		// computed, so a 200-pixel image keeps a 10-pixel frame (arrowSize 5 doubled) but draws
		// with arrowSize 8.
		arrowSize=width/40;              // Größe der Pfeilspitzen und der Zahlenwerte abhängig von der Standardgröße
		
		if (baseimage==null) frameSize=arrowSize*2;   // Breite für Text links und rechts
		widthAchse=width-(2*frameSize);                      // Breite, die für die Upskalierung benützt wird
		heightAchse=height-(2*frameSize);                      // Höhe, die für die Upskalierung benützt wird
		if (arrowSize<8) arrowSize=8;                 // nicht zu klein
		
		// ein Basisbild wird verwendet, für BasisAchse x nehmen
		if (baseimage!=null) {
		  Achse xAchse=Achse.newAchseBereich(ORIENTIERUNG.HORIZONTAL, widthAchse,0,width,Achse.SKALA.LINEAR,"x",Einheit.EINS);
		  achsen.add(xAchse);
		  Achse yAchse=Achse.newAchseBereich(ORIENTIERUNG.VERTIKAL,heightAchse , 0, height,Achse.SKALA.LINEAR,"y",Einheit.EINS);
		  achsen.add(yAchse);
		}		

		// x-und y-Achsen Maximumberechnung aus den Funktionen
		for (int i=0;i<plotFunctions.size();i++) {   // von den klonen nur die punkteliste umwandeln
			PlotFunction f=plotFunctions.get(i);
			if (f instanceof PlotFunctionPunkte) {
				PlotFunctionPunkte pfp=(PlotFunctionPunkte)f;
				VarHash calcVars=new VarHash();
				calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
				CalcErgebnis[][] M=new CalcErgebnis[pfp.punkte.getZeilen()][2];
				for (int z=0;z<pfp.punkte.getZeilen();z++) {
				  M[z][0]=pfp.punkte.get(z,0).insertVars(calcVars,cp).optimize(calcVars,cp);
				  M[z][1]=pfp.punkte.get(z, 1).insertVars(calcVars,cp).optimize(calcVars,cp);
				}
				pfp.punkte=new CalcMatrix(M);
			}
			f.setAchsen(this.achsen,widthAchse,heightAchse);       // jede Funktion erzeugt sich die Achsen + Minmax-woerte
			f.color=PlotColors[i%PlotColors.length];                       // Farbe zum zeichnen nach der Reihenfolge wählen
		}
		// Without functions, a constant placeholder function is added so that axes are still
		// created. It is y(x) in function modes and G(s) otherwise.
		if (plotFunctions.size()==0) {    // falls keine Funktion definiert ist: eine Standardfunktion berechnen
			VarHash v=Calculate.getConstants(CONST.MATH);      // Vars zum Zeichnen
			PlotFunction f;
			if (plotmode==PLOTMODE.FUNCTION || plotmode==PLOTMODE.FUNCTIONY) {
			    String func="1e100";
			    CalcErgebnis cf=Calculate.calculate(func,v,cp);
			    f=new PlotFunction2D("y","x",cf);
				plotFunctions.add(f);
			} else {
			    String func="1e100";
			    CalcErgebnis cf=Calculate.calculate(func,v,cp);
			    f=new PlotFunction2D("G","s",cf);
				plotFunctions.add(f);
			}
			f.setAchsen(this.achsen,widthAchse,heightAchse);
			f.color=PlotColors[0];                       // Farbe zum zeichnen nach der Reihenfolge wählen
		}

	    // Achsen wegen Ortskurven und Bodeplotzeugs ändern
		switch (plotmode) {
		  case BODE: case BODEABS: case BODEARG: case ORTSKURVE:
			achsen=new Vector<Achse>();
			// die Achsen durch neue ersetzen die Bode oder Ortskurve entsprechen (um alle Achsen gleich zu halten)
			int i=0;
			Vector<PlotFunction> fa=plotFunctions;
			plotFunctions=new Vector<PlotFunction>();
			for (PlotFunction f:fa) {
				if (f instanceof PlotFunction2D) {
					PlotFunctionComplex pc=new PlotFunctionComplex(f.name,((PlotFunction2D)f).var,((PlotFunction2D)f).function);
					plotFunctions.add(pc);
					pc.setAchsen(this.achsen,widthAchse,heightAchse);
					if (plotmode==PLOTMODE.BODE) {
						pc.color=PlotColors[(2*i)%PlotColors.length];
						pc.argColor=PlotColors[(2*i+1)%PlotColors.length];
					}
					else {
						pc.color=PlotColors[i%PlotColors.length];
						pc.color=PlotColors[i%PlotColors.length];
					}
				    i++;
				} else error(f+" ist nicht als "+plotmode+" darstellbar!");
			}
			if (plotFunctions.size()==0) {    // falls keine Funktion definiert ist: eine Standardfunktion berechnen
				VarHash v=Calculate.getConstants(CONST.MATH);      // Vars zum Zeichnen
				PlotFunctionComplex pc;
			    String func="1/(1+s)";
			    pc=new PlotFunctionComplex("G","s",Calculate.calculate(func,v,cp));
				plotFunctions.add(pc);
				pc.setAchsen(this.achsen,widthAchse,heightAchse);       // jede Funktion erzeugt sich die Achsen + Minmax-woerte
				pc.color=PlotColors[0];                       // Farbe zum zeichnen nach der Reihenfolge wählen
				pc.argColor=PlotColors[1];                       // Farbe zum zeichnen nach der Reihenfolge wählen
			}

		}

		// Achsen der komplexen Funktionen je nach Plotmodus einstellen
		for (PlotFunction f:plotFunctions) {
			if (f instanceof PlotFunctionComplex) {         // Frequenzgang bearbeiten
				PlotFunctionComplex pc=(PlotFunctionComplex)f;
				switch (plotmode) {
				  case BODE:
					pc.xAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.yAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.pAchse.orientierung=ORIENTIERUNG.HORIZONTAL;
					break;
				  case BODEABS:
					pc.xAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.yAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.pAchse.orientierung=ORIENTIERUNG.HORIZONTAL;
					pc.aAchse.orientierung=ORIENTIERUNG.UNUSED;
					break;
				  case BODEARG:
					pc.xAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.yAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.pAchse.orientierung=ORIENTIERUNG.HORIZONTAL;
					pc.bAchse.orientierung=ORIENTIERUNG.UNUSED;
					break;
				  case ORTSKURVE:
					pc.xAchse.orientierung=ORIENTIERUNG.HORIZONTAL;
					pc.yAchse.orientierung=ORIENTIERUNG.VERTIKAL;
					pc.pAchse.orientierung=ORIENTIERUNG.PARAMETER;
					pc.aAchse.orientierung=ORIENTIERUNG.UNUSED;
					pc.bAchse.orientierung=ORIENTIERUNG.UNUSED;
					break;
				}
			}
		}
		// Axes marked UNUSED are removed from the list, so only visible axes are drawn and
		// exported.
		for (int i=0;i<achsen.size();i++) if (achsen.get(i).orientierung==ORIENTIERUNG.UNUSED) { achsen.remove(i); i--; }
		
		// Parameter suchen zb. showgrid, ...
		showAchse=SHOWMODE.ALL;
		showGrid=SHOWMODE.NONE;
		showHelpGrid=SHOWMODE.ALL;
		showLegend=SHOWMODE.ALL;
		showNumbers=SHOWMODE.ALL;
		einheitBeiWert=true;  // Eingaben wie Strom,Spannung beziehen sich auf Wert
		if (baseimage!=null) {      // bei Basisbildern mit Koordinaten wird nichts gezeichnet von der PlotFunction!!!
			showParams=false;
			showGrid=SHOWMODE.NONE;
			showHelpGrid=SHOWMODE.NONE;
			showAchse=SHOWMODE.NONE;
			showNumbers=SHOWMODE.NONE;
			showLegend=SHOWMODE.NONE;
		}
		
		// alle Funktionen auf Standard bei Punktestärke setzen
		int standardstroke=(height/250>0?height/250:1);
		for (PlotFunction f:plotFunctions) f.stroke=standardstroke;
		
		// globale Parameter: schauen ob Ortskurve, Bereich
		for (int i=0;i<pars.size();i++) {
			String p=pars.get(i).trim();
			boolean found=true;
			Matcher m;
			if ((m=P_Bereich.matcher(p)).find()) {
				found=false;
				String fname=m.group("name");
				Vector<String> cparams=new Vector<String>();    // hier sind die Parameter drinnen!
				for (String ps:splitKomma(m.group("param"))) cparams.add(ps);
				switch (fname) {
				  // "fill:f1<f2,..." fills between two 2D functions addressed by name or by "chN"
				  // (1-based). "<" means LESS, ">" GREATER and "-" BETWEEN. Other entries set
				  // color, size and fill opacity. The area is kept only when both functions were
				  // found, and its color defaults to the first function's color.
				  case "fill":
					if (cparams.size()>0) {
						FillArea area=new FillArea();
						Pattern pc=Pattern.compile("^(?<ch1>[^<>\\-]+)(?<op>[<>\\-])(?<ch2>[^<>\\\\-]+)$");
						for (int ip=0;ip<cparams.size();ip++) {
							String param=cparams.get(ip);
							param=param.trim();
							m=pc.matcher(param);
							boolean foundch=false;
							if (m.find()) {
								PlotFunction2D f1=null,f2=null;
								String ch1=m.group("ch1");
								String ch2=m.group("ch2");
								String op=m.group("op");
								for (int j=0;j<plotFunctions.size();j++) {
									if ((plotFunctions.get(j).name.equals(ch1) || ch1.equalsIgnoreCase("ch"+(j+1)))
											&& plotFunctions.get(j) instanceof PlotFunction2D) f1=(PlotFunction2D)plotFunctions.get(j);
									if ((plotFunctions.get(j).name.equals(ch2) || ch2.equalsIgnoreCase("ch"+(j+1)))
											&& plotFunctions.get(j) instanceof PlotFunction2D) f2=(PlotFunction2D)plotFunctions.get(j);
								}
								if (f1!=null && f2!=null) {
									area.f1=f1;
									area.f2=f2;
									foundch=true;
									switch (op) {
									  case "<": area.fillmode=FILLMODE.LESS; break;
									  case ">": area.fillmode=FILLMODE.GREATER; break;
									  case "-": area.fillmode=FILLMODE.BETWEEN; break;
									}
									if (area.color==null) area.color=area.f1.color;
								}
							}
							if (foundch==false) {
								String[] werte=splitIstgleich(param);
								if (werte.length==2 && werte[0].length()>0 && werte[1].length()>0) {
									switch (werte[0].toLowerCase()) {
									  case "color": area.color=GO.parseColor(replaceFormel(werte[1],vars,false),area.color,vars); break;
									  case "size":  area.stroke=(float)Double.parseDouble(replaceFormel(werte[1],vars,false)); if (area.stroke<0) area.stroke=0; break;
									  // The fill value is a fraction scaled to an alpha of 0..255.
									  // Example: 0.5 gives 127. A bare "fill" uses 30.
									  case "fill":  double filld=255*Double.parseDouble(replaceFormel(werte[1],vars,false)); if (filld<1) area.fill=0; else if (filld>254) area.fill=255; else area.fill=(int)filld;  break;
									}
								}
								else if (werte.length==1) {
									switch (werte[0].toLowerCase()) {
									  case "fill": area.fill=30; break;
									}
								}
							}
						}
						if (area.f1!=null && area.f2!=null) {
							found=true;
							fillAreas.add(area);
						}
					}
					break;
				  // First tries the entry as a range "name:from,to,...". Extras "log", "db" or an
				  // integer sample count above 2 are accepted. A throw here only means the entry
				  // was not a range.
				  default:
					// Erst suchen ob die Achsenbeschriftung passt
					try {
						// auslesen von "t:...,"+...
						cp=cp.setSymbolicMode(false);
						String name=fname;
						CalcErgebnis von=Calculate.calculate(cparams.get(0),vars,cp);
						CalcErgebnis bis=Calculate.calculate(cparams.get(1),vars,cp);
						// speziellle Prüfung bei Zahlen mit Einheiten f:z.B.2000-6000 etc
						if ((bis instanceof CalcDoubleEinheit && (von instanceof CalcLong || von instanceof CalcRational || von instanceof CalcDouble))) von=new CalcDoubleEinheit(von.toDouble(),bis.rechenEinheit(),bis.originalEinheit());
						if ((von instanceof CalcDoubleEinheit && (bis instanceof CalcLong || bis instanceof CalcRational || bis instanceof CalcDouble))) bis=new CalcDoubleEinheit(bis.toDouble(),von.rechenEinheit(),von.originalEinheit());
						SKALA skala=SKALA.LINEAR;
						for (int j=2;j<cparams.size();j++) {
							String sk=cparams.get(j).toLowerCase().trim();
							boolean ff=true;
							if (sk.equals("log")) skala=SKALA.LOG;
							else if (sk.equals("db")) skala=SKALA.dB;
							else {
								try {
									int anz=Integer.parseInt(sk);
									if (anz>2) for(PlotFunction f:plotFunctions) f.setWerteAnzahl(anz,name);
								} catch (Exception ex) {ff=false;};
							}
							// Recognised extras are removed, so after the two bounds are removed
							// only key=value settings remain for the steps below.
							if (ff) { cparams.remove(j); j--; }
						}
						// Equal bounds, within 0.01%, or different units throw. The entry then
						// counts as no range.
						if (von.equals(bis, new CalcToleranz("0.01%"))==CalcBewertung.EQUAL_WITH_EH.Equal) throw new RuntimeException("Werte gleich!!");
						if (!von.rechenEinheit().equals(bis.rechenEinheit())) throw new RuntimeException("Einheit nicht gleich!!");;
						Einheit e=von.originalEinheit();
						if (e==null) e=(von.rechenEinheit().getOptEinheit());

						// In complex modes, s, f and w set the frequency range from absolute
						// values in ascending order. The axis is named f in Hz or w in s-1, and w
						// also switches labels to value/unit form. abs and arg set the magnitude
						// or phase range with the larger bound first. The cast holds because these
						// modes keep only complex functions.
						if ((plotmode==PLOTMODE.BODE || plotmode==PLOTMODE.BODEABS || plotmode==PLOTMODE.BODEARG || plotmode==PLOTMODE.ORTSKURVE) 
							&& (name.equals("s") || name.equals("f")|| name.equals("w")|| name.equals("arg")|| name.equals("abs"))) 
						{
							for (PlotFunction f:plotFunctions) {
							  PlotFunctionComplex fc=((PlotFunctionComplex)f);
							  double vonD=von.toDouble();
							  double bisD=bis.toDouble();
							  found=true;
							  if (name.equals("s") || name.equals("f") || name.equals("w")) {
								fc.pAchse.isMasterAchse=true;
								fc.pAchse.setMinMax(Math.min(Math.abs(vonD), Math.abs(bisD)),Math.max(Math.abs(vonD), Math.abs(bisD)));
								if (name.equals("f")) {
									fc.pAchse.setName("f");
									fc.pAchse.setEinheit(Einheit.parseEinheit("Hz"));
								} else {
								    fc.pAchse.setName("w");
								    fc.pAchse.setEinheit(Einheit.parseEinheit("s-1"));
								    einheitBeiWert=false;
								}
							  } else if (name.equals("abs")) {
								  fc.bAchse.isMasterAchse=true;
								  fc.bAchse.setMinMax(fc.bAchse.SkalaToWert(Math.max(vonD, bisD)),fc.bAchse.SkalaToWert(Math.min(vonD, bisD)));
							  } else if (name.equals("arg")) {
								  fc.aAchse.isMasterAchse=true;
								  fc.aAchse.setMinMax(Math.max(vonD, bisD),Math.min(vonD, bisD));
								  fc.aAchse.setEinheit(e);
							  }
							}
						} else {
							for (Achse a:achsen) {
								if (a.getName().equals(name)) {
									found=true;
									a.setSkala(skala);
									a.isMasterAchse=true;
									a.setEinheit(e);
									double vonD=von.toDouble();
									double bisD=bis.toDouble();
					
									if (a.isVertikal()) a.setMinMax(bisD,vonD); else a.setMinMax(vonD,bisD);
								}
							}
							// Every function learns the unit of this parameter name so later unit
							// conversion uses it.
							for (PlotFunction f:plotFunctions) {
								f.setParameterEinheit(name,e);
							}
						}
					} catch (Exception ex) { found=false; }
					// The two bounds are removed so the remaining entries are settings.
					if (found) {
						cparams.remove(0);
						cparams.remove(0);
					}

					// es war entweder kein Bereich oder gar keine Beschriftung, also nochmals
					found=true;
					PlotFunction f=null;
					// Achse selber oder ch1,ch2,... eventuell mit formeln
					for (int j=0;j<plotFunctions.size();j++) {
						if (plotFunctions.get(j).name.equals(fname) || fname.equalsIgnoreCase("ch"+(j+1)) 
							|| ((plotmode==PLOTMODE.BODE||plotmode==PLOTMODE.BODEABS) && fname.equals("abs"))) 
						{
						    f=plotFunctions.get(j);
						    for (String param:cparams) {
						      try {
						        param=param.trim();
						        String[] werte=splitIstgleich(param);
						        if (werte.length==2 && werte[0].length()>0 && werte[1].length()>0) {
							        String w1=replaceFormel(werte[1],vars,false);
							        switch (werte[0].toLowerCase()) {
							          case "size": f.stroke=(float)Double.parseDouble(w1); if (f.stroke<0) f.stroke=0; 
							    			if (f instanceof PlotFunctionComplex && !fname.equals("abs")) ((PlotFunctionComplex)f).argStroke=f.stroke; 
					    				break;
							          case "color": f.color=GO.parseColor(w1,f.color,vars); 
							    			if (f instanceof PlotFunctionComplex && !fname.equals("abs")) ((PlotFunctionComplex)f).argColor=f.color; 
					    				break;
					    			  case "style":  f.style=w1; break; 
							          case "tex": f.texlegend=replaceFormel(werte[1],vars,true); break;
									  case "name":   f.legend=w1; break; 
									  case "fill":   double filld=255*Double.parseDouble(replaceFormel(werte[1],vars,false)); if (filld<1) f.fill=0; else if (filld>254) f.fill=255; else f.fill=(int)filld;  break;
									  // "eh" sets the function unit and forces it on the
									  // function's y axis. Drawings also get it as their y unit.
									  case "eh":     if (f instanceof PlotFunction2D) ((PlotFunction2D)f).funcEinheit=Einheit.parseEinheit(w1); Einheit einheit=Einheit.parseEinheit(w1); f.yAchse.setEinheit(einheit); f.yAchse.einheitforce=true; if (f instanceof PlotFunctionDrawing) ((PlotFunctionDrawing)f).yEinheit=einheit; break;
							        }
						        } else if (werte.length==1) {
					        	  switch (werte[0].toLowerCase()) {
					        	    case "fill":   f.fill=30; break;
					        	    case "name":   if (param.equalsIgnoreCase("name=")) f.legend=""; break;
							     }
						        }
							
						      } catch (Exception e) {
								error("Fehlerhafter Parameter: "+p);
								
							  }
						    }
						} else if ((plotmode==PLOTMODE.BODEARG||plotmode==PLOTMODE.BODE) && fname.equals("arg") && (plotFunctions.get(j) instanceof PlotFunctionComplex)) {
							// Winkelfrequenzgang der komplexen Funktion steuern
							PlotFunctionComplex fc=(PlotFunctionComplex)plotFunctions.get(j);
							for (String param:cparams) {
							      try {
							        param=param.trim();
							        String[] werte=splitIstgleich(param);
							        if (werte.length==2 && werte[0].length()>0 && werte[1].length()>0) {
							        switch (werte[0].toLowerCase()) {
					                    case "color": fc.argColor=GO.parseColor(replaceFormel(werte[1],vars,false),fc.argColor,vars); break;
					                    case "size": fc.argStroke=(float)Double.parseDouble(replaceFormel(werte[1],vars,false)); if (fc.argStroke<0) fc.argStroke=0; break;
					                }
							    } else if (werte.length==1) {
					        	  switch (werte[0].toLowerCase()) {
					        	    case "fill": f.fill=30; break;
					        	  }
						        }
						      } catch (Exception e) {
							    error("Fehlerhafter Parameter: "+p);
						      } 
					      }
						} else if (plotFunctions.get(j) instanceof PlotFunctionPunkte && (((PlotFunctionPunkte)plotFunctions.get(j)).varx.equals(fname)||((PlotFunctionPunkte)plotFunctions.get(j)).vary.equals(fname))) {
							// Funktionen, die Punkte bauen (f(x)=punkte(..)), steuern
						    f=plotFunctions.get(j);
						    PlotFunctionPunkte pfp=(PlotFunctionPunkte)f;
						    for (String param:cparams) {
						      try {
						        param=param.trim();
						        String[] werte=splitIstgleich(param);
						        if (werte.length==2 && werte[0].length()>0 && werte[1].length()>0) {
							        String w1=replaceFormel(werte[1],vars,false);
							        switch (werte[0].toLowerCase()) {
							          case "name": if (pfp.vary.equals(fname)) pfp.yAchse.setName(w1); if (pfp.varx.equals(fname)) pfp.xAchse.setName(w1); break; 
							          case "tex": if (pfp.vary.equals(fname)) pfp.yAchse.setTex(replaceFormel(werte[1],vars,true)); if (pfp.varx.equals(fname)) pfp.xAchse.setTex(replaceFormel(werte[1],vars,true)); break;
							          case "eh": if (pfp.vary.equals(fname)) pfp.yEinheit=Einheit.parseEinheit(w1); if (pfp.varx.equals(fname)) pfp.xEinheit=Einheit.parseEinheit(w1); break;
							          case "size": if (pfp.vary.equals(fname)) { f.stroke=(float)Double.parseDouble(w1); if (f.stroke<0) f.stroke=0; if (f instanceof PlotFunctionComplex && !fname.equals("abs")) ((PlotFunctionComplex)f).argStroke=f.stroke; } break;
							          case "color": if (pfp.vary.equals(fname)) { f.color=GO.parseColor(w1,f.color,vars); if (f instanceof PlotFunctionComplex && !fname.equals("abs")) ((PlotFunctionComplex)f).argColor=f.color; } break;
									  case "style":  f.style=w1.replaceAll("\"", ""); break; 
							        }
						        } else if (werte.length==1) {
					        	  switch (werte[0].toLowerCase()) {
					        	    case "fill": f.fill=30; break;
					        	    case "name":   if (param.equalsIgnoreCase("name=")) f.legend=""; break;
					        	  }
						        }
							
						      } catch (Exception e) {
								error("Fehlerhafter Parameter: "+p);
								
							  }
						    }
						}
				    }
				    // Axis settings by axis name. "grid" sets the main grid spacing and, if unset,
				    // two help divisions. "griddiv" sets the help divisions. A bare "tex" uses the
				    // axis name as TeX, and a bare "name" clears the name.
				    for (Achse a:achsen) {
				    	if (fname.equals(a.getName())) {
						    for (String param:cparams) {
							      try {
							        param=param.trim();
							        String[] werte=splitIstgleich(param);
							        if (werte.length==2 && werte[0].length()>0 && werte[1].length()>0) {
							        String w1=replaceFormel(werte[1],vars,false);
							        switch (werte[0].toLowerCase()) {
								      case "eh": a.einheitforce=true; a.setEinheit(Einheit.parseEinheit(w1)); break;
								      case "name": a.setName(w1); break; 
								      case "tex": a.setTex(replaceFormel(werte[1],vars,true)); break;
								      case "grid": CalcErgebnis grid=Calculate.calculate(w1,vars,cp); a.maingrid=Math.abs(grid.toDouble()); if (a.helpgridlines==null) a.helpgridlines=2; break;
								      case "griddiv": CalcErgebnis gridlines=Calculate.calculate(w1,vars,cp); a.helpgridlines=Math.abs((int)gridlines.toLong()); break;
							        }
							      } else if (werte.length==1) {
						        	  switch (werte[0].toLowerCase()) {
						        	    case "tex": a.setTex(a.getName()); break;
						        	    case "name":   a.setName(""); break;
						        	  }
							      }
							      } catch (Exception e) {
									error("Fehlerhafter Parameter: "+p);
								  }
						    }
				    	}
				    }
				    break;
				}
			} else if (p.toLowerCase().equals("ae") || p.toLowerCase().equals("achseinheit"))  {
				einheitBeiWert=false;
			} else {
				// A bare "input" enables point input unless another mode was already chosen.
				if (p.toLowerCase().equals("input")) {
					if (inputmode==INPUTMODE.OFF) inputmode=INPUTMODE.POINTS;
				} else if ((m=P_Params.matcher(p)).find()) {
					String name=m.group("name").trim();
					String value=m.group("param").trim();
					found=true;
					switch (name) {
					  case "showparams": 
						  switch (value.toLowerCase()) {
						    case "on":  showParams=true; break;
						    case "off": showParams=false; break;
						    default: found=false;
						  };
						  break;
					  // Example: "view=10,0,90,100" shows the middle 80% horizontally. Missing
					  // values keep their previous numbers.
					  case "view":
						  try {
							  String[] v=value.split(",");
							  for (int j=0;j<v.length && j<4;j++) {
								  int x=(int)Double.parseDouble(v[j]);
								  if (x<-1000) x=-1000;
								  if (x>1000) x=1000;
								  view[j]=x;
							  }
						  } catch (Exception e) {};
						  break;
					  // "all" switches every decoration on or off, or limits them to the x or y
					  // direction.
					  case "all": 
						  switch (value.toLowerCase()) {
						    case "on":  showParams=true;   showGrid=SHOWMODE.ALL; showHelpGrid=SHOWMODE.ALL; showAchse=SHOWMODE.ALL; showNumbers=SHOWMODE.ALL; showLegend=SHOWMODE.ALL; break;
						    case "off": showParams=false;   showGrid=SHOWMODE.NONE; showHelpGrid=SHOWMODE.NONE; showAchse=SHOWMODE.NONE; showNumbers=SHOWMODE.NONE; showLegend=SHOWMODE.NONE; break;
						    case "x":   showGrid=SHOWMODE.X; showHelpGrid=SHOWMODE.X; showAchse=SHOWMODE.X; showNumbers=SHOWMODE.X; showLegend=SHOWMODE.X; break;
						    case "y":   showGrid=SHOWMODE.Y; showHelpGrid=SHOWMODE.Y; showAchse=SHOWMODE.Y; showNumbers=SHOWMODE.Y; showLegend=SHOWMODE.Y; break;
						    default: found=false;
						  };
						  break;
					  case "grid": 
						  switch (value.toLowerCase()) {
						    case "all": case "on": showGrid=SHOWMODE.ALL; break;
						    case "off": showGrid=SHOWMODE.NONE; showHelpGrid=SHOWMODE.NONE; break;
						    case "x": showGrid=SHOWMODE.X; break;
						    case "y": showGrid=SHOWMODE.Y; break;
						    default: found=false;
						  };
						  break;
					  case "helpgrid": 
						  switch (value.toLowerCase()) {
						    case "all": case "on": showHelpGrid=SHOWMODE.ALL; break;
						    case "off": showHelpGrid=SHOWMODE.NONE; break;
						    case "x": showHelpGrid=SHOWMODE.X; break;
						    case "y": showHelpGrid=SHOWMODE.Y; break;
						    default: found=false;
						  }; break; 
					  case "axis": 
						  switch (value.toLowerCase()) {
						    case "all": case "on": showAchse=SHOWMODE.ALL; break;
						    case "off": showAchse=SHOWMODE.NONE; break;
						    case "x": showAchse=SHOWMODE.X; break;
						    case "y": showAchse=SHOWMODE.Y; break;
						    default: found=false;
						  }; break;
					  case "numbers": 
						  switch (value.toLowerCase()) {
						    case "all": case "on": showNumbers=SHOWMODE.ALL; break;
						    case "off": showNumbers=SHOWMODE.NONE; break;
						    case "x": showNumbers=SHOWMODE.X; break;
						    case "y": showNumbers=SHOWMODE.Y; break;
						    default: found=false;
						  }; break;
					  case "legend": 
						  switch (value.toLowerCase()) {
						    case "all": case "on": showLegend=SHOWMODE.ALL; break;
						    case "off": showLegend=SHOWMODE.NONE; break;
						    case "x": showLegend=SHOWMODE.X; break;
						    case "y": showLegend=SHOWMODE.Y; break;
						    default: found=false;
						  }; break;
					  // htext and vtext replace the label of the first horizontal or vertical
					  // axis. htex and vtex evaluate their value, using a string result as given
					  // and other results as TeX.
					  case "htext":
						  hText=value;
						  htex=false;
						  break;
					  case "vtext":
						  vText=value;
						  vtex=false;
						  break;
					  case "htex": {
						  CalcErgebnis e=Calculate.calculate(value,vars,cp);
						  htex=true;
					      if (e instanceof CalcString) hText=e.toStringUnquoted(); else hText=e.toTex(new PrintPrecision(4));
						  break;
					  }
					  case "vtex": {
						  CalcErgebnis e=Calculate.calculate(value,vars,cp);
						  vtex=true;
					      if (e instanceof CalcString) vText=e.toStringUnquoted(); else vText=e.toTex(new PrintPrecision(4));
						  break;
					  }
					  // Sets the unit only for drawings that have none yet, so the first unit or
					  // unitnorm entry wins. unitnorm also sets the normalised flag.
					  case "unit": {
						  CalcErgebnis e=Calculate.calculate(value,vars,cp);
						  for (PlotFunction f:plotFunctions) {
							  if (f instanceof PlotFunctionDrawing && ((PlotFunctionDrawing)f).unit==null) {
								  ((PlotFunctionDrawing)f).unit=e;
								  ((PlotFunctionDrawing)f).unitnorm=false;
							  }
						  }
						  break;
					  }
					  case "unitnorm": {
						  CalcErgebnis e=Calculate.calculate(value,vars,cp);
						  for (PlotFunction f:plotFunctions) {
							  if (f instanceof PlotFunctionDrawing && ((PlotFunctionDrawing)f).unit==null) {
								  ((PlotFunctionDrawing)f).unit=e;
								  ((PlotFunctionDrawing)f).unitnorm=true;
							  }
						  }
						  break;
					  }
					  case "bgcolor":
						  bgColor=GO.parseColor(value, bgColor, vars);
						  break;
					  case "gridcolor":
						  // Color settings apply to every axis that exists at this point.
						  for (Achse a:achsen) a.colorGrid=GO.parseColor(value, a.colorGrid,vars);
						  break;
					  case "helpgridcolor":
						  for (Achse a:achsen) a.colorHelp=GO.parseColor(value, a.colorHelp,vars);
						  break;
					  case "legendcolor":
						  for (Achse a:achsen) a.colorLegend=GO.parseColor(value, a.colorLegend,vars);
						  break;
					  case "numbercolor":
						  for (Achse a:achsen) a.colorNumbers=GO.parseColor(value, a.colorNumbers,vars);
						  break;
					  case "axiscolor":
						  for (Achse a:achsen) a.colorAchse=GO.parseColor(value, a.colorAchse,vars);
						  break;
					  // Cursor display mode for the browser's mouse-over. Unknown values leave the
					  // entry unhandled and it is reported.
					  case "cursor": 
						  switch (value.toLowerCase()) {
						    case "off": cursormode=CURSORMODE.OFF; break;
						    case "on": cursormode=CURSORMODE.ON; break;
						    case "pixel": cursormode=CURSORMODE.PIXEL; break;
						    case "numbers": cursormode=CURSORMODE.NUMBERS; break;
						    case "all": cursormode=CURSORMODE.ALL; break;
						    case "cnum": cursormode=CURSORMODE.CNUM; break;
						    case "carg": cursormode=CURSORMODE.CARG; break;
						    case "crel": cursormode=CURSORMODE.CREL; break;
						    case "point": cursormode=CURSORMODE.POINT; break;
						    case "pnum": cursormode=CURSORMODE.PNUM; break;
						    case "parg": cursormode=CURSORMODE.PARG; break;
						    case "hline": cursormode=CURSORMODE.HLINE; break;
						    case "hnum": cursormode=CURSORMODE.HNUM; break;
						    case "vline": cursormode=CURSORMODE.VLINE; break;
						    case "vnum": cursormode=CURSORMODE.VNUM; break;
						    default: found=false;
						  }; break;
					  // Student input modes. Unknown plain values are checked against the mc(...)
					  // and to...(...) forms below.
					  case "input":
						  switch (value.toLowerCase()) {
						    case "off": inputmode=INPUTMODE.OFF; break;
						    case "measure": inputmode=INPUTMODE.MEASURE; break;
						    case "line": inputmode=INPUTMODE.LINE; break;    
						    case "lines": inputmode=INPUTMODE.LINES; break;            
						    case "arrow": inputmode=INPUTMODE.ARROW; break;          
						    case "point": inputmode=INPUTMODE.POINT; break;
						    case "points": inputmode=INPUTMODE.POINTS; break;
						    case "polyline": inputmode=INPUTMODE.POLYLINE; break;
						    case "polygon": inputmode=INPUTMODE.POLYGON; break; 
						    case "function": inputmode=INPUTMODE.FUNCTION; break; 
						    case "polynom": inputmode=INPUTMODE.POLYNOM; break; 
						    case "vline": inputmode=INPUTMODE.VLINE; break; 
						    case "hline": inputmode=INPUTMODE.HLINE; break;
						    case "toline": inputmode=INPUTMODE.TOLINE; break;
						    case "topoint": inputmode=INPUTMODE.TOPOINT; break;
						    case "toarrow": inputmode=INPUTMODE.TOARROW; break;
						    default: 
						    	// mc(...) and mcxy(...) evaluate the argument to a vector. Each
						    	// element that is a vector with at least two entries becomes an
						    	// item [x, y, optional radius, optional color=c]. A top-level
						    	// color=c sets the default color. An empty argument gives no
						    	// items, and a failure leaves the entry unhandled.
						    	if ((m=Pattern.compile("^(mc(xy)?)\\((.*)\\)$").matcher(value.trim())).find()) {   // funktion formel
									  try {
										  String mcpar=m.group(3);
										  if (mcpar==null) mcpar="";
										  mcpar=mcpar.trim();
										  CalcErgebnis mcfunction;
										  if (mcpar.length()==0) mcfunction=new CalcVector(new CalcErgebnis[]{});
										  else mcfunction=Calculate.calculate(mcpar, vars, cp);        // Auswerten, wenn es sich um reine Zahl handelt
										  String cmd=m.group(1);
										  if (cmd.equals("mcxy")) inputmode=INPUTMODE.MCXY; else inputmode=INPUTMODE.MC;
										  mc=new PlotMCDto();
										  CalcVector point;
										  if (mcfunction instanceof CalcVector) {
											  CalcErgebnis[] v=((CalcVector)mcfunction).toArray();
											  if (v!=null) for (CalcErgebnis x:v) {
											      if (x instanceof CalcVector) {
											    	  point=(CalcVector)x;      // Liste von Elementen
											    	  if (point.getDimension()>1) {
											    		  PlotMCDto.MCitem item = new PlotMCDto.MCitem();
											              item.setX(point.get(0).toDouble());
											              item.setY(point.get(1).toDouble());
											              for (int j=2;j<point.getDimension();j++) {
											            	  CalcErgebnis xx=point.get(j);
											            	  if (xx.isDouble()) item.setR(point.get(j).toDouble());
											            	  else if (xx instanceof SymbolGleichung) {
											            		  SymbolGleichung g=(SymbolGleichung)xx;
											            		  if (g.getLinks() instanceof SymbolVariable && ((SymbolVariable)g.getLinks()).getName().equals("color")) {
											            			  item.setColor(g.getRechts().toStringUnquoted());
											            		  }
											            	  }
											              }
											              mc.items.add(item);
											            }
											        } else if (x instanceof SymbolGleichung) {
											            SymbolGleichung g=(SymbolGleichung)x;
											            if (g.getLinks() instanceof SymbolVariable && ((SymbolVariable)g.getLinks()).getName().equals("color")) {
											          	  mc.color=g.getRechts().toStringUnquoted();
											            }
											        }
											  }
										  }
									  } catch (Exception ex) {
										  found=false;
									  }
							      } else 
								  if ((m=Pattern.compile("^to(line|point|arrow)\\((.*)\\)$").matcher(value.trim())).find()) {   // funktion formel
								  try {
									  if (m.group(1).equals("point")) inputmode=INPUTMODE.TOPOINT;
									  else if (m.group(1).equals("arrow")) inputmode=INPUTMODE.TOARROW;
									  else inputmode=INPUTMODE.TOLINE;
									  CalcErgebnis mcfunction=Calculate.calculate(m.group(2), vars, cp);        // Auswerten, wenn es sich um reine Zahl handelt
									  mc=new PlotMCDto();
									  CalcVector point=null;
									  if (mcfunction instanceof CalcVector) {
										  point=(CalcVector)mcfunction;
										  if (point.get(0) instanceof CalcVector) point=(CalcVector)point.get(0);
										  if (point.getDimension()>1) {
											  PlotMCDto.MCitem item = new PlotMCDto.MCitem();
								              item.setX(point.get(0).toDouble());
								              item.setY(point.get(1).toDouble());
								              for (int j=2;j<point.getDimension();j++) {
								            	  CalcErgebnis xx=point.get(j);
								            	  if (xx.isDouble()) item.setR(point.get(j).toDouble());
								            	  else if (xx instanceof SymbolGleichung) {
								            		  SymbolGleichung g=(SymbolGleichung)xx;
								            		  if (g.getLinks() instanceof SymbolVariable && ((SymbolVariable)g.getLinks()).getName().equals("color")) {
								            			  item.setColor(g.getRechts().toStringUnquoted());
								            		  }
								            	  }
								              }
								              mc.items.add(item);
								            }
									  }
								  } catch (Exception ex) {
										  found=false;
								  }
							  }
						      else
						      found=false;
						  };
						  break;
					  case "inputcounter": 
						  try {
							  inputcounter=Integer.parseInt(value);
						  } catch (Exception ex) {
								found=false;
						  }
						  break;
					  default: found=false;
					}
				} else 
					if (p.toLowerCase().startsWith("point(")) {
					  String g=p.substring(6).trim();
					  g=g.substring(0,g.length()-1);
					  for (PlotFunction f:plotFunctions) {
						  if (f instanceof PlotFunctionPunkte && f.name.equals(g)) ((PlotFunctionPunkte)f).polyline=POINTMODE.POINT;
					  }
				  } else if (p.toLowerCase().startsWith("line(")) {
					  String g=p.substring(5).trim();
					  g=g.substring(0,g.length()-1);
					  for (PlotFunction f:plotFunctions) {
						  if (f instanceof PlotFunctionPunkte && f.name.equals(g)) ((PlotFunctionPunkte)f).polyline=POINTMODE.LINE;
					  }
				  } else if (p.toLowerCase().startsWith("linepoint(")) {
					  String g=p.substring(10).trim();
					  g=g.substring(0,g.length()-1);
					  for (PlotFunction f:plotFunctions) {
						  if (f instanceof PlotFunctionPunkte && f.name.equals(g)) ((PlotFunctionPunkte)f).polyline=POINTMODE.LINEPOINT;
					  }
				  } else if (p.toLowerCase().startsWith("ort(")) {
					  String g=p.substring(4).trim();
					  g=g.substring(0,g.length()-1);
					  for (PlotFunction f:plotFunctions) {
						  if (f instanceof PlotFunctionPunkte && f.name.equals(g)) ((PlotFunctionPunkte)f).polyline=POINTMODE.ORT;
					  }
				  } else if (p.toLowerCase().startsWith("vect(")) {
					  String g=p.substring(5).trim();
					  g=g.substring(0,g.length()-1);
					  for (PlotFunction f:plotFunctions) {
						  if (f instanceof PlotFunctionPunkte && f.name.equals(g)) ((PlotFunctionPunkte)f).polyline=POINTMODE.VECT;
					  }
				  } else {
					  // unbekannter Parameter
					  found=false;
				  };
			}
			if (found) {
			   pars.remove(i);
			   i--;
			}
		}
		
		// übrig gebliebene Parameter sind fehlerhaft
		for (int i=0;i<pars.size();i++) {
			String p=pars.get(i).trim();
			if (p.length()>0) error("Fehlerhafte Parameter: "+p);
		}

		// einheiten der PlotFunctionen ummünzen
		if (plotmode==PLOTMODE.BODE||plotmode==PLOTMODE.BODEABS||plotmode==PLOTMODE.BODEARG);
		else {
			for (int i=0;i<plotFunctions.size();i++) {		
				PlotFunction f=plotFunctions.get(i);
				try { f.calcEinheit(vars); } catch (Exception e) { error("Einheitenfehler: "+f); };
			}

			// Achsen zusammenlegen wenn es gleiche Achsen gibt
			for (int i=0;i<achsen.size();i++)	for (int j=i+1;j<achsen.size();j++) {
				Achse a=achsen.get(i);
				Achse b=achsen.get(j);
				if (a.orientierung==b.orientierung && a.getEinheit().equals(b.getEinheit())) {
					if ((a.isMasterAchse && b.isMasterAchse==false) || (a.isMasterAchse==false&&b.isMasterAchse==false)) {
						for (PlotFunction f:plotFunctions) {
							if (f.xAchse==b) f.xAchse=a;
							if (f.yAchse==b) f.yAchse=a;
						}
						achsen.remove(j);
						j--;
					} else if (a.isMasterAchse==false && b.isMasterAchse==true) {
						for (PlotFunction f:plotFunctions) {
							if (f.xAchse==a) f.xAchse=b;
							if (f.yAchse==a) f.yAchse=b;
						}
						achsen.remove(a);
						i--;j=achsen.size();
					}
				}
			}

			// Horizontale und vertikale Achsen auf den gleichen Nullpunkt schieben
			int aAh=0,aAv=0;
			for (Achse a:achsen) {
				if (a.isHorizontal()) aAh++;
				if (a.isVertikal()) aAv++;
			}
			if (aAh>1) {
			  Boolean ok=null;int ori=0;
			  for (Achse a:achsen) if (a.isHorizontal()) {
				  if (ok==null) { ok=true;ori=(int)a.getOrigin(); }
				  else if (ori != (int)a.getOrigin()) ok=false;
			  }
			  if (ok==false) {
			    boolean neg=false,pos=false;
			    for (Achse a:achsen) if (a.isHorizontal()) {
			    	double min=a.getMinSkala();
			    	double max=a.getMaxSkala();
			    	double nu=Math.abs(max-min)/10000;
			    	if (a.getMinSkala()<nu || a.getMaxSkala()<nu) neg=true;
			    	if (a.getMinSkala()>nu || a.getMaxSkala()>nu) pos=true;
			    }
			    for (Achse a:achsen) if (a.isHorizontal()) {
			    	double min=a.getMinSkala();
			    	double max=a.getMaxSkala();
			    	double mm=Math.max(Math.abs(min),Math.abs(max));
			    	if (neg && pos) {
			    		a.setOrigin(widthAchse/2);
			    		if (min<max) a.setMinMaxSkala(-mm, mm);
			    		else         a.setMinMaxSkala(mm, -mm);
			    	} else if (neg && !pos) {
			    		a.setOrigin(widthAchse);
			    		if (min<max) a.setMinMaxSkala(-mm, 0);
			    		else         a.setMinMaxSkala(0, -mm);
			    	} else {
			    		a.setOrigin(0);
			    		if (min<max) a.setMinMaxSkala(0, mm);
			    		else         a.setMinMaxSkala(mm, 0);
			    	}
			    }
			  }
			}
			// The same alignment for several vertical axes.
			if (aAv>1) {
			  Boolean ok=null;
			  int ori=0;
			  for (Achse a:achsen) if (a.isVertikal()) {
				  if (ok==null) { ok=true;ori=(int)a.getOrigin(); }
				  else if (ori != (int)a.getOrigin()) ok=false;
			  }
			  if (ok==false) {
			    boolean neg=false,pos=false;
			    for (Achse a:achsen) if (a.isVertikal()) {
			    	double min=a.getMinSkala();
			    	double max=a.getMaxSkala();
			    	double nu=Math.abs(max-min)/10000;
			    	if (a.getMinSkala()<-nu || a.getMaxSkala()<-nu) neg=true;
			    	if (a.getMinSkala()>nu || a.getMaxSkala()>nu) pos=true;
			    }
			    for (Achse a:achsen) if (a.isVertikal()) {
			    	double min=a.getMinSkala();
			    	double max=a.getMaxSkala();
			    	double mm=Math.max(Math.abs(min),Math.abs(max));
			    	if (neg && pos) {
			    		a.setOrigin(widthAchse/2);
			    		if (min<max) a.setMinMaxSkala(-mm, mm);
			    		else         a.setMinMaxSkala(mm, -mm);
			    	} else if (neg && !pos) {
			    		a.setOrigin(widthAchse);
			    		if (min<max) a.setMinMaxSkala(-mm, 0);
			    		else         a.setMinMaxSkala(0, -mm);
			    	} else {
			    		a.setOrigin(0);
			    		if (min<max) a.setMinMaxSkala(0, mm);
			    		else         a.setMinMaxSkala(mm, 0);
			    	}
			    }
			  }
			}
		}
		// Orders the view bounds, then crops the image. Example: width 1000 and view 10,0,60,100
		// give offset.x 100 and width 500. Sizes never fall below 1.
		if (view[2]<view[0]) { int z=view[2]; view[2]=view[0]; view[0]=z; }
		if (view[3]<view[1]) { int z=view[3]; view[3]=view[1]; view[1]=z; }
		offset=new Point(width*view[0]/100,height*view[1]/100);    // Offset der ganzen Grafik für linke und obere Verschiebung
		width=width*(view[2]-view[0])/100;
		if (width<1) width=1;
		height=height*(view[3]-view[1])/100;
		if (height<1) height=1;
		
		// MCXY
		if (inputmode==INPUTMODE.MCXY) {
			Achse ha=null;
			Achse va=null;
			for (Achse a:achsen) {
				if (a.isHorizontal()) if (ha==null) ha=a; else if (ha.getName().equals("x")) ha=a;
				if (a.isVertikal())   if (va==null) va=a; else if (va.getName().equals("y")) va=a;
			}
			for (int i=0;i<mc.items.size();i++) {
				PlotMCDto.MCitem item=mc.items.get(i);
				item.setX(ha.toScreen(item.getX())-offset.x+frameSize);
				item.setY(va.toScreen(item.getY())-offset.y+frameSize);
			}

		}
	}

	/**
	 * Horizontal line with a filled arrowhead at x2 pointing away from x1. The head is arrowSize
	 * long, reaching arrowSize/3 above and arrowSize/4 below. Example: 25 gives 25 back, 8 up, 6
	 * down.
	 */
	private void drawArrowH(Graphics2D g,int x1,int y1,int x2) {
		g.drawLine(x1, y1, x2, y1);
		if (x2>x1) g.fillPolygon(new int[]{x2-arrowSize,x2,x2-arrowSize},new int[]{y1-arrowSize/3,y1,y1+arrowSize/4},3);
		else g.fillPolygon(new int[]{x2+arrowSize,x2,x2+arrowSize},new int[]{y1-arrowSize/3,y1,y1+arrowSize/4},3);
	}

	/**
	 * Vertical counterpart of drawArrowH, with the head at y2.
	 */
	private void drawArrowV(Graphics2D g,int x1,int y1,int y2) {
		g.drawLine(x1, y1, x1, y2);
		if (y2>y1) g.fillPolygon(new int[]{x1-arrowSize/3,x1,x1+arrowSize/4},new int[]{y2-arrowSize,y2,y2-arrowSize},3);
		else g.fillPolygon(new int[]{x1-arrowSize/3,x1,x1+arrowSize/4},new int[]{y2+arrowSize,y2,y2+arrowSize},3);
	}

	/**
	 * Draws the image prepared by parseDrawParams. First it samples all functions into arrays and
	 * computes implicit curves. Then it draws the background, background drawings, grids, axes,
	 * numbers, legends, fill areas, curves and foreground drawings, and finally the error
	 * messages. The graphics are shifted by frameSize minus offset so that axis pixel (0,0) sits
	 * at the frame corner of the visible part.
	 */
	public void paint(Graphics2D g,PluginImageResultDto pluginImageResultDto) {
		CalcParams cp=new CalcParams(OPTMODE.NUMERIC,CALCMODE.MAXIMA);    // Parameter beim Berechnen der Funktion
		cp=cp.setSymbolicMode(false);
		
		// jetzt beim Zeichnen die Funktionen umrechnen
		boolean bode=false;
		Achse wA=null,bA=null,fA=null;
		// Bode modes take their shared axes from the first function and fall through to the same
		// sampling as the locus.
		switch (plotmode) {
		  case BODE: case BODEABS: case BODEARG:    
			bode=true;
			wA=((PlotFunctionComplex)plotFunctions.get(0)).aAchse;
			bA=((PlotFunctionComplex)plotFunctions.get(0)).bAchse;
			fA=((PlotFunctionComplex)plotFunctions.get(0)).pAchse;
		  case ORTSKURVE:             // verwendet ebenso Code von Bode 
		    for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      if (fp instanceof PlotFunctionComplex) {
			    PlotFunctionComplex f=(PlotFunctionComplex)fp; 
			    VarHash calcVars=new VarHash();
				calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
				// Samples are spaced evenly on the axis scale between its smaller and larger end,
				// n of them with delta = (max-min)/(n-1). SkalaToWert turns each scale position
				// into a parameter value.
				double SkMin=f.pAchse.getMinSkala();            // die Skalen gehen ungekehrt, daher schauen wo groesser
				double SkMax=f.pAchse.getMaxSkala();            // die Skalen gehen ungekehrt, daher schauen wo groesser
				if (SkMin>SkMax) { double h=SkMin; SkMin=SkMax; SkMax=h; }
			    double delta=(SkMax-SkMin)/(f.n-1);
			    CalcErgebnis func=f.function.entferneEinheit(cp);             // alle Einheiten entfernen
			    Vector<Complex> Verg=new Vector<Complex>();                // Parameter zwischronspeichern
				Vector<Double> Vpar=new Vector<Double>();        // und Ergebnisse

				// The locus adds the values at parameter 0 and at 1e20 when they lie within one
				// pixel of the drawing area. The 1e20 point is stored with parameter
				// Double.MAX_VALUE.
				if (plotmode==PLOTMODE.ORTSKURVE) {
				  // zuerst der Wert beim Parameter 0
				  calcVars.put(f.var, new CalcDouble(0));
				  Complex erg=func.insertVars(calcVars,cp).optimize(calcVars,cp).toComplex();
				  if (f.xAchse.toScreen(erg.getReal())>-1         && f.xAchse.toScreen(erg.getReal())<widthAchse+1         && f.yAchse.toScreen(erg.getImag())>-1         && f.yAchse.toScreen(erg.getImag())<heightAchse+1) {
				    Vpar.add(0d);
				    Verg.add(erg);
				  }
				}	
				for (int i=0;i<f.n;i++) {
				  double sk=SkMin+i*delta;
				  double par;
				  par=f.pAchse.SkalaToWert(sk);
				  // On a master frequency axis named f, a formula in w or s gets 2π times the
				  // frequency. Example: 50 Hz becomes 314.16.
				  if (f.pAchse.isMasterAchse && f.pAchse.getName().equals("f") && f.var.matches("^[ws]$")) calcVars.put(f.var, new CalcDouble(par*2*Math.PI));     // für die Werte in der jeweiligen Formel
				  else calcVars.put(f.var, new CalcDouble(par));     // für die Werte in der jeweiligen Formel
				  CalcErgebnis be=func.insertVars(calcVars,cp);   
				  be=be.optimize(calcVars,cp);
				  Complex erg=be.toComplex();
				  Vpar.add(par);
				  Verg.add(erg);
				}
				if (plotmode==PLOTMODE.ORTSKURVE) {
				  // zuletzt der Wert bei sehr großem Parameter
				  calcVars.put(f.var, new CalcDouble(1e20));
				  Complex erg=func.insertVars(calcVars,cp).optimize(calcVars,cp).toComplex();
				  if (f.xAchse.toScreen(erg.getReal())>-1         && f.xAchse.toScreen(erg.getReal())<widthAchse+1         && f.yAchse.toScreen(erg.getImag())>-1         && f.yAchse.toScreen(erg.getImag())<heightAchse+1) {
				    Vpar.add(Double.MAX_VALUE);                  // Wert ändern auf unendlich
				    Verg.add(erg);
				  }
				}	

				f.par=new double[Verg.size()];
		        f.ergRe=new double[Verg.size()];
		        f.ergIm=new double[Verg.size()];
		        f.ergAbs=new double[Verg.size()];
		        f.ergArg=new double[Verg.size()];
		        for (int i=0;i<Verg.size();i++) {
		        	f.par[i]=Vpar.get(i);
		        	f.setErg(i, Verg.get(i));
		        }
		      }   
			}
		    break;
		  case FUNCTION: case FUNCTIONY:
		    for (PlotFunction fx:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      if (fx instanceof PlotFunction2D) {
			    PlotFunction2D f=(PlotFunction2D)fx; 
				f.par=new double[f.n];       // neue Dimension, da es verschieden sein kann
				f.erg=new double[f.n];
				VarHash calcVars=new VarHash();
				calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
	
				Einheit e=f.xAchse.getEinheit();
				RechenEinheitNumeric re=new RechenEinheitNumeric(e);
				// 2D functions are sampled at n evenly spaced pixel columns, using integer
				// division. Example: maxpixel 900 and n 301 give x = 0, 3, 6, ... 900. A failing
				// evaluation stores 1e100 instead.
				for (int i=0;i<f.n;i++) {
				  int x=i*f.xAchse.getMaxpixel()/(f.n-1);         // i=0->x=0; i=f.n->x=maxpixel
				  double par=f.xAchse.toCoord(x);
				  f.par[i]=par;
				  try {
					  calcVars.put(f.var, new CalcDoubleEinheit(par,re,e));     // für die Werte in der jeweiligen Formel
					  CalcErgebnis ex=f.function.insertVars(calcVars,cp);
					  ex=ex.optimize(calcVars,cp);
					  f.erg[i]=ex.toDouble();
				  } catch (Exception ex) {
					  f.erg[i]=1e100;
				  }
				}
		      }   
			}
		    // jetzt die Parameterfunktionen für y ausrechnen
		    for (PlotFunction fy:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      // Parametric curves are sampled evenly on their parameter axis scale and evaluated
		      // for x and y separately.
		      if (fy instanceof PlotFunctionParametric2D) {
		    	PlotFunctionParametric2D f=(PlotFunctionParametric2D)fy;
		    	f.ergX=new double[f.n];
		    	f.ergY=new double[f.n];
			    f.par=new double[f.n];
				VarHash calcVars=new VarHash();
				calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
				double SkMin=f.pAchse.getMinSkala();            // die Skalen gehen ungekehrt, daher schauen wo groesser
				double SkMax=f.pAchse.getMaxSkala();            // die Skalen gehen ungekehrt, daher schauen wo groesser
				if (SkMin>SkMax) { double h=SkMin; SkMin=SkMax; SkMax=h; }
			    double delta=(SkMax-SkMin)/(f.n-1);
				Einheit e=f.pAchse.getEinheit();
				RechenEinheitNumeric re=new RechenEinheitNumeric(e);
				for (int i=0;i<f.n;i++) {
				  double sk=SkMin+i*delta;
				  f.par[i]=f.pAchse.SkalaToWert(sk);
				  calcVars.put(f.var, new CalcDoubleEinheit(f.par[i],re,e));     // für die Werte in der jeweiligen Formel
				  f.ergX[i]=f.functionX.insertVars(calcVars,cp).optimize(calcVars,cp).toDouble();
				  f.ergY[i]=f.functionY.insertVars(calcVars,cp).optimize(calcVars,cp).toDouble();
				}
		      }   
		    }
		    
		    // jetzt Punkte die es manchmal ja auch gibt
		    for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      // Point lists are evaluated numerically into x and y arrays for drawing.
		      if (fp instanceof PlotFunctionPunkte) {
		        PlotFunctionPunkte f=(PlotFunctionPunkte)fp;
		        f.x=new double[f.punkte.getZeilen()];
		        f.y=new double[f.punkte.getZeilen()];
		        VarHash calcVars=new VarHash();
		        calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
		        for (int i=0;i<f.punkte.getZeilen();i++) {
		          f.x[i]=f.punkte.get(i, 0).insertVars(calcVars,cp).optimize(calcVars,cp).toDouble();
		          f.y[i]=f.punkte.get(i, 1).insertVars(calcVars,cp).optimize(calcVars,cp).toDouble();
		        }
		      }
		    }
		    
		    // Zeichnungen vorbereiten
		    for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      if (fp instanceof PlotFunctionDrawing) {
		        PlotFunctionDrawing f=(PlotFunctionDrawing)fp;
		        f.prepare(vars);
		      }
		    }
		    
		    break;
		}
		cp=new CalcParams(OPTMODE.FULL,CALCMODE.MAXIMA).setRekursiv(true);
		
		// Implicit curves are evaluated on one grid cell per drawing pixel, with the dimensions
		// swapped for FUNCTIONY. A boolean result marks the cell directly. A numeric result marks
		// an exact zero, or on a sign change against the left or upper neighbour marks whichever
		// of the two cells is positive. Example: -1 followed by 2 marks the second cell.
		if (plotmode==PLOTMODE.FUNCTION || plotmode==PLOTMODE.FUNCTIONY) {
		  for (PlotFunction fi:plotFunctions) {
		    if (fi instanceof PlotFunctionImplizit) { 
		    	PlotFunctionImplizit f=(PlotFunctionImplizit)fi;
		    	if (plotmode==PLOTMODE.FUNCTIONY) { f.n[0]=heightAchse; f.n[1]=widthAchse; }
		    	else {f.n[0]=widthAchse; f.n[1]=heightAchse; }
				f.erg=new boolean[f.n[0]][f.n[1]];
				double[][] erg=new double[f.n[0]][f.n[1]];
				VarHash calcVars=new VarHash();
				calcVars.addHashtableCalcErgebnis(vars); // Variablen aus data Tabelle
				try {
				  CalcErgebnis func=f.function.clone();
				  // An equation a=b is turned into the difference a-b, so its curve shows up as a
				  // sign change.
				  if (func instanceof SymbolInfix) func=((SymbolInfix)func).gleichungToSubtraktion(cp);
			      Einheit ex=f.xAchse.getEinheit();
			      RechenEinheitNumeric rex=new RechenEinheitNumeric(ex);
			      Einheit ey=f.yAchse.getEinheit();
			      RechenEinheitNumeric rey=new RechenEinheitNumeric(ey);
				  for (int ix=0;ix<f.n[0];ix++) for (int iy=0;iy<f.n[1];iy++){
		
					  int x=ix*f.xAchse.getMaxpixel()/(f.n[0]-1);         // ix=0->x=0; ix=f.n->x=maxpixel
					  double par=f.xAchse.toCoord(x);
					  calcVars.put(f.vars[0], new CalcDoubleEinheit(par,rex,ex));     // für die Werte in der jeweiligen Formel
					  int y=iy*f.yAchse.getMaxpixel()/(f.n[1]-1);         // iy=0->y=0; iy=f.n[1]->y=maxpixel
					  par=f.yAchse.toCoord(y);
					  calcVars.put(f.vars[1], new CalcDoubleEinheit(par,rey,ey));     // für die Werte in der jeweiligen Formel
					  CalcErgebnis ergebnis=func.insertVars(calcVars,cp).optimize(calcVars,new CalcParams(OPTMODE.NUMERIC,CALCMODE.MAXIMA,new CalcToleranz(0,TOLERANZMODE.ABSOLUT)));     // für die Werte in der jeweiligen Formel
					  f.erg[ix][iy]=false;
					  if (ergebnis instanceof CalcBoolean) f.erg[ix][iy]=ergebnis.toBoolean();
					  else if (ergebnis instanceof CalcNumerical) {
						  erg[ix][iy]=ergebnis.toDouble();
						  if (erg[ix][iy]==0) f.erg[ix][iy]=true;
						  if (ix>0 && erg[ix][iy]>0 && erg[ix-1][iy]<0) f.erg[ix][iy]=true;
						  if (ix>0 && erg[ix][iy]<0 && erg[ix-1][iy]>0) f.erg[ix-1][iy]=true;
						  if (iy>0 && erg[ix][iy]>0 && erg[ix][iy-1]<0) f.erg[ix][iy]=true;
						  if (iy>0 && erg[ix][iy]<0 && erg[ix][iy-1]>0) f.erg[ix][iy-1]=true;
					  }
				  }
				} catch (CloneNotSupportedException e) {
					f.erg=null;
				}
		    }
		  }
		}

		
		// jetzt wird gezeichnet
		g.setColor(bgColor);
		// Fills the visible image before translation. Everything after the two translate calls
		// uses drawing-area pixels.
		g.fillRect(0, 0, width, height);
		g.translate(-offset.x,-offset.y);
		g.translate(frameSize, frameSize);
		
        Rectangle clipArea=new Rectangle(0,0,width,height);
        
        // The base image is drawn at the shifted origin, so the view crop also crops the picture.
        if (baseimage!=null) g.drawImage(baseimage, 0, 0, width,height, null);
		
		// Groesser HaarLinie
		Stroke stroke=g.getStroke();
		g.setStroke(new BasicStroke(1.5f)); 
		
		// x-und y-Achsen in "Pixeln", von 0 bis maxpixel
		int nAhor=0;
		int nAver=0;
		Achse horAchse=null,verAchse=null;
		for (Achse a:achsen) {
			if (a.isHorizontal()) { nAhor++; horAchse=a; }
			if (a.isVertikal()) { nAver++; verAchse=a; }
		}
		int posAhor=verAchse!=null?(int)verAchse.getOrigin():heightAchse/2, posAver=horAchse!=null?(int)horAchse.getOrigin():widthAchse/2;

		// Hintergrund-Zeichnungen zuerst zeichnen
		for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
			if (fp instanceof PlotFunctionDrawing) {
				PlotFunctionDrawing f=(PlotFunctionDrawing)fp;
				if (f.back) f.paint(g, arrowSize,this);
			}
		}
		
		// implizite Formeln
		switch (plotmode) {
		  case FUNCTION: case FUNCTIONY: 
			for (PlotFunction fi:plotFunctions) {
			    if (fi instanceof PlotFunctionImplizit) { 
			    	PlotFunctionImplizit f=(PlotFunctionImplizit)fi;
	  				g.setColor(f.color);
	  				g.setStroke(new BasicStroke(f.stroke));
	  				if (f.erg==null) GO.drawString(g, "Fehler: "+f.name+" kann nicht geklont werden!!",10,arrowSize*3,arrowSize, ORIENTATIONX.LEFT, ORIENTATIONY.TOP, 0);
			  		for (int ix=0;ix<f.n[0];ix++) for (int iy=0;iy<f.n[1];iy++){
			  			if (f.erg[ix][iy]) {
			  				if (plotmode==PLOTMODE.FUNCTION) g.drawLine(ix, iy, ix, iy);
			  				else                                   g.drawLine(iy,ix,iy,ix);
			  			}
			  		}
			    }
		    }
		  break;
		}
		
		// Styles the Bode axes. Phase is in degrees, and the phase axis is blue in BODE. The
		// horizontal axis is placed at the magnitude origin, or at the phase origin in BODEARG.
		// The case then falls through, and the FUNCTIONY check below does nothing for Bode.
		switch (plotmode) {
		  case BODE: case BODEABS: case BODEARG:
		    g.setStroke(new BasicStroke(1));
		    if (!fA.isMasterAchse) fA.setName("w");
		    wA.isMasterAchse=true;
		    bA.isMasterAchse=true;
		    fA.isMasterAchse=true;
		    wA.setEinheit(Einheit.parseEinheit("°"));
		    if (plotmode==PLOTMODE.BODEABS) wA.orientierung=ORIENTIERUNG.UNUSED;
		    if (plotmode==PLOTMODE.BODEARG) bA.orientierung=ORIENTIERUNG.UNUSED;
		    wA.colorAchse=Color.BLACK;
		    wA.colorGrid=Color.gray;
		    wA.colorHelp=Color.lightGray;
		    if (plotmode==PLOTMODE.BODE) {
		    	wA.colorAchse=Color.blue;
		    	wA.colorHelp=Color.cyan;
		    	wA.colorGrid=wA.colorAchse;
		    	wA.colorLegend=wA.colorAchse;
		    	wA.colorNumbers=wA.colorAchse;
		    }
		    if (plotmode==PLOTMODE.BODEABS) {
		    }
		    if (plotmode==PLOTMODE.BODE || plotmode==PLOTMODE.BODEABS) posAhor=(int)bA.getOrigin(); else posAhor=(int)wA.getOrigin();
		    
		  case FUNCTION: case FUNCTIONY:
		  case ORTSKURVE:
		    // FUNCTIONY turns every horizontal axis vertical and the reverse, with swapped bounds.
		    // This changes the axis objects themselves.
		    if (plotmode==PLOTMODE.FUNCTIONY) {
		      nAhor=0; nAver=0;
		      horAchse=null; verAchse=null;
		      for (Achse a:achsen) {
		        if (a.isHorizontal()) { 
		          a.orientierung=ORIENTIERUNG.VERTIKAL;
					a.setMinMax(a.getMax(),a.getMin());
		          nAver++; 
		          verAchse=a; 
		        }
		        else if (a.isVertikal()) { 
		          a.orientierung=ORIENTIERUNG.HORIZONTAL;
					a.setMinMax(a.getMax(),a.getMin());
			          nAhor++;
			          horAchse=a;
		        }
		      }
		      posAhor=(int)verAchse.getOrigin(); 
		      posAver=(int)horAchse.getOrigin();
		    }
		    break;
		  default:
		    // bei anderen Plotmodi werden keine Achsen, Gitter und Legenden gezeichnet
		    nAhor=0; nAver=0;
		    break;
		}
		g.setStroke(new BasicStroke(1));
		// Hilfsgitter zeichnen
		if (nAhor>0 && nAver>0)
		  for (Achse a:achsen) {      
			if (a.orientierung==ORIENTIERUNG.HORIZONTAL) {
					int y=posAhor;
					if (y<0) y=0;
					if (y>heightAchse) y=heightAchse;
					if (showHelpGrid.showX()) {
					  g.setColor(a.colorHelp);
					  for (double x:a.getHelpGrid()) g.drawLine(a.toScreen(x),0,a.toScreen(x),heightAchse);
					}
				}
				if (a.isVertikal()) {
					    int x=posAver;
					    if (x<0) x=0;
					    if (x>widthAchse) x=widthAchse;
					    if (bode && a==bA) x=0;
					    if (bode && a==wA) x=plotmode==PLOTMODE.BODEARG?0:widthAchse;
					    if (showHelpGrid.showY()) {
						  g.setColor(a.colorHelp);
						  double[] hg=a.getHelpGrid();
						  for (double y:hg) g.drawLine(0,a.toScreen(y),widthAchse,a.toScreen(y));
					    }
					 }
				}
		// Second pass: axis arrows and main grid lines, so they cover the help grid.
		if (nAhor>0 && nAver>0)
		  for (Achse a:achsen) {      
				if (a.orientierung==ORIENTIERUNG.HORIZONTAL) {
					int y=posAhor;
					if (y<0) y=0;
					if (y>heightAchse) y=heightAchse;
					int as=arrowSize;
				    if (showAchse.showX()) {
						int x=widthAchse;
						g.setColor(a.colorAchse);
						// The arrow points toward increasing values and reaches arrowSize+4 pixels
						// beyond the drawing area.
						if (a.toCoord(0)<a.toCoord(x)) drawArrowH(g,0,y,x+as+4); else drawArrowH(g,x,y,0-as-4);
					}
				    if (showGrid.showX()||showHelpGrid.showX()) {
				    	g.setColor(a.colorGrid);
						for (double x:a.getGrid()) g.drawLine(a.toScreen(x),0,a.toScreen(x),heightAchse);
				   }
				}
				if (a.isVertikal()) {
					    int x=posAver;
						if (x<0) x=0;
						if (x>widthAchse) x=widthAchse;
						if (bode && a==bA) x=0;
						if (bode && a==wA) x=plotmode==PLOTMODE.BODEARG?0:widthAchse;
					    int as=arrowSize;
						if (showAchse.showY()) {
						   g.setColor(a.colorAchse);
						   // If the value at the top pixel is larger than at the bottom, values
						   // rise upward and the arrow points up.
						   if (a.toCoord(0)>a.toCoord(heightAchse)) drawArrowV(g,x,heightAchse,-as-4); else drawArrowV(g,x,0,heightAchse+as+4);
						}
						if (showGrid.showY() || showHelpGrid.showY()) {
							g.setColor(a.colorGrid);
							for (double y:a.getGrid()) g.drawLine(0,a.toScreen(y),widthAchse,a.toScreen(y));
						}
				}
			}
		// Third pass: number labels along the axes. vLegendWidth tracks the widest vertical label.
		int vLegendWidth=0;
		if (nAhor>0 && nAver>0) {
			int ctH=0,ctV=0;
		  for (Achse a:achsen) {      
				if (a.orientierung==ORIENTIERUNG.HORIZONTAL) {
					ctH++;
					int y=posAhor;
					if (y<0) y=0;
					if (y>heightAchse) y=heightAchse;
					int as=arrowSize;
					if (showNumbers.showX()) {
						int py=y;
						// With two horizontal axes, the first is numbered at the top edge and the
						// second at the bottom.
						if (nAhor==2 && ctH==1) py=0;
						if (nAhor==2 && ctH==2) py=heightAchse;
						// Without a grid, short tick marks of length arrowSize/2 mark each grid
						// value.
						if (!(showGrid.showX()))
						  for (double x:a.getGrid()) g.drawLine(a.toScreen(x),py-as/4,a.toScreen(x),py+as/4);
						g.setColor(a.colorAchse);
						for (double x:a.getGrid()) {
						    if (einheitBeiWert==false) {
							     String s=a.getBeschriftung(x, einheitBeiWert);
							     // Labels that would cross the left or right edge of the drawing
							     // area are skipped.
							     if (a.toScreen(x)+GO.getStringWidth(g, s, as)/2 <=widthAchse && a.toScreen(x)-GO.getStringWidth(g, s, as)/2>=0)
							       GO.drawString(g,s,a.toScreen(x),py,as,ORIENTATIONX.CENTER,y==0?ORIENTATIONY.BOTTOM:ORIENTATIONY.TOP,0,bgColor);
						    } else {
							     String s=a.getBeschriftungTex(x, einheitBeiWert);
							     int b=AwtText.getWidthTex(g, as, s);
							     if (a.toScreen(x)+b/2 <=widthAchse && a.toScreen(x)-b/2>=0)
							         AwtText.printFormel(g,a.toScreen(x),py,y==0?0.1:-0.1,as,s,
										      	AwtText.HPOSITION.CENTER,y==0?AwtText.VPOSITION.BOTTOM:AwtText.VPOSITION.TOP,false,bgColor);
						       
						    }
						}
					}
				}
				if (a.isVertikal()) {
					ctV++;
					int x=posAver;
					if (x<0) x=0;
					if (x>widthAchse) x=widthAchse;
					if (bode && a==bA) x=0;
					if (bode && a==wA) x=plotmode==PLOTMODE.BODEARG?0:widthAchse;
					int as=arrowSize;
					if (showNumbers.showY()) {
						int px=x;
						if (!bode) {
							if (nAver==2 && ctV==1) px=0;
							if (nAver==2 && ctV==2) px=widthAchse;
						}
						g.setColor(a.colorAchse);
						if (!(showGrid.showY()))
						  for (double y:a.getGrid()) g.drawLine(px-as/4,a.toScreen(y),px+as/4,a.toScreen(y));
						g.setColor(a.colorAchse);
						for (double y:a.getGrid()) {
							// Values within arrowSize/2 of the top are not labelled.
							if (a.toScreen(y)>as/2) {
							    if (einheitBeiWert==false) {
								     String s=a.getBeschriftung(y, einheitBeiWert);
								     if (a.toScreen(y)>=0) {
								       GO.drawString(g,s,px==widthAchse?px-2:px+2,a.toScreen(y),as,px==widthAchse?ORIENTATIONX.RIGHT:ORIENTATIONX.LEFT,ORIENTATIONY.CENTER,0,bgColor);
								       int lw=GO.getStringWidth(g, s, as)+2;
								       if (lw>vLegendWidth) vLegendWidth=lw;
								     }
							    } else {
								     String s=a.getBeschriftungTex(y, einheitBeiWert);
								     if (a.toScreen(y)>=0) {
								       AwtText.printFormel(g,px==widthAchse?px-2:px+2,a.toScreen(y),0,as,s,
								      			px==widthAchse?AwtText.HPOSITION.RIGHT:AwtText.HPOSITION.LEFT,AwtText.VPOSITION.CENTER,false,bgColor);
								       int lw=AwtText.getWidthTex(g, as, s)+2;
								       if (lw>vLegendWidth) vLegendWidth=lw;
								     }
							       
							    }
							}
						}
					}
				}
			}
		}
		
		// anschrift der Achsen
			
		if (nAhor>0 && nAver>0) {
			int ctH=0,ctV=0;
		  for (Achse a:achsen) {      
				Vector<Legend> leg=new Vector<Legend>();
				String n;
				// Erst nachsehen ob noch Achsenbeschriftungen da sind
			    for (PlotFunction fx:plotFunctions) { 
			    	if (fx instanceof PlotFunction2D ||fx instanceof PlotFunctionParametric2D) {
				      Achse b=fx.yAchse;
				      n=fx.getLegend();
				      if (fx instanceof PlotFunctionParametric2D)  n="y";     // bei Parameterfunktionen y wählen
				      if (fx.texlegend!=null) n=printWertEinheitTex(fx.texlegend,fx.yAchse.getEinheit(),einheitBeiWert); else  n=printWertEinheit(n,fx.yAchse.printEinheit(),einheitBeiWert);
				      if (a==b) leg.add(new Legend(n,fx.texlegend,fx.color));
			      } else if (fx instanceof PlotFunctionPunkte) {
			    	Achse b=fx.yAchse;
			        n=fx.yAchse.getName();
			        if (fx.texlegend!=null) n=printWertEinheitTex(fx.texlegend,fx.yAchse.getEinheit(),einheitBeiWert); else  n=printWertEinheit(n,fx.yAchse.printEinheit(),einheitBeiWert);
			        if (a==b) leg.add(new Legend(n, fx.texlegend,fx.color));
			      }
			    }
			    // dann schauen ob ein PlotFunctionDrawing da ist
			    for (PlotFunction fx:plotFunctions) { 
			    	if (fx instanceof PlotFunctionDrawing && leg.size()==0) {
				      Achse b=fx.yAchse;
				      n=fx.yAchse.getName();
				      boolean tex=fx.texlegend!=null;
				      if (a.getName()!=null && a.getName().length()>0) n=a.getName();
				      if (a.getTex()!=null && a.getTex().length()>0) n=a.getTex(); else if (tex) n=printWertEinheitTex(fx.texlegend,fx.yAchse.getEinheit(),einheitBeiWert); else  n=printWertEinheit(n,fx.yAchse.printEinheit(),einheitBeiWert);
				      if (a==b) {
				    	  Color c=fx.color;
				    	  if (vText!=null) { n=vText; tex=vtex; vText=null; c=a.colorLegend; }
				    	  leg.add(new Legend(n, c, tex));
				      }
				    }
			    }
			    if (a.orientierung==ORIENTIERUNG.VERTIKAL && vText!=null) {
			    	leg=new Vector<Legend>();
			    	leg.add(new Legend(vText, a.colorLegend, vtex));
			    }
			    
				if (a.orientierung==ORIENTIERUNG.HORIZONTAL) {
					ctH++;
					int y=posAhor;
					if (y<0) y=0;
					if (y>heightAchse) y=heightAchse;
					int as=arrowSize;
					if (showLegend.showX()) {
						g.setColor(a.colorLegend);
						int py=y;
						// FUNCTIONY writes the comma-separated legends right of the drawing area,
						// one row per horizontal axis.
						if (plotmode==PLOTMODE.FUNCTIONY) {
							// mehrere Einzel-x-Achsen nebeneinader, unten hinzeichnen
							String sComplete="";
							for (Legend l:leg) sComplete+=(sComplete.length()==0?"":",")+l.s;
							int px;
							if (GO.getStringWidth(g, sComplete, as)<frameSize-4) px=widthAchse+5;  
							else px=widthAchse+frameSize-5-GO.getStringWidth(g, sComplete, as);
							int i=0;	
							for (Legend l:leg) {
								i++;
								int y1=py+as/4+(ctH-1)*as;
								g.setColor(l.c);
								String s = l.s;
								if (i>1) s=","+s;
								GO.drawString(g,s,px,y1,as,ORIENTATIONX.LEFT,ORIENTATIONY.TOP,0);
								px+=GO.getStringWidth(g, s, as);
							}
						} else {
							// The horizontal axis label goes at the right end. It is left-aligned
							// if it fits into the frame, otherwise right-aligned to the frame
							// edge. Two axes are placed at top and bottom, and three or more are
							// stacked.
							String s;
							boolean tex=a.tex!=null;
							if (tex) s=printWertEinheitTex(a.getTex(),a.getEinheit(),einheitBeiWert); else  s=printWertEinheit(a.getName(),a.printEinheit(),einheitBeiWert);
							if (hText!=null) {
								s=hText; hText=null; tex=htex;
							}
							int y1;
							if (nAhor<3) {
								if (nAhor==2 && ctH==1) py=0;
								if (nAhor==2 && ctH==2) py=heightAchse;
								y1=py+as/4;
							}
							else y1=py+as/4+(ctH-1)*as;
							if (GO.getStringWidth(g, s, as)<frameSize-4) AwtText.printText(g,widthAchse+5,y1,0,as,s,AwtText.HPOSITION.LEFT,AwtText.VPOSITION.TOP,false,bgColor,tex);
							else AwtText.printText(g,widthAchse+frameSize,y1,0,as,s,AwtText.HPOSITION.RIGHT,AwtText.VPOSITION.TOP,false,bgColor,tex);
						}
					}
				}
				if (a.isVertikal()) {
					ctV++;
					int x=posAver;
					if (x<0) x=0;
					if (x>widthAchse) x=widthAchse;
					if (bode && a==bA) x=0;
					if (bode && a==wA) x=plotmode==PLOTMODE.BODEARG?0:widthAchse;
					int as=arrowSize;
					// The vertical legend sits above the drawing area. It goes right of the axis
					// line in the left half of the image, otherwise left of it by its width.
					// Several vertical axes outside Bode are stacked by row.
					if (showLegend.showY()) {
						int px=x;
						int py=-as;
						if (!bode) {
							if (nAver<3) {
								if (nAver==2 && ctV==1) px=0;
								if (nAver==2 && ctV==2) px=widthAchse;
							} else
								py=as/4+(ctV-1)*as;
						}
						// Länge der Legend ausrechnen
						int i=0; int lw=0;
						for (Legend l:leg) {
							if (i>0) lw+=GO.getStringWidth(g, ",", as);
							lw+=GO.getStringWidth(g, l.s, as);
						}
						// Schauen welche Seite für die Legend angenommen wird
						if (px<width/2) px+=as/2;
						else            px-=lw+as/2;

						// jetzt zeichnen
						i=0;
						if (plotmode==PLOTMODE.FUNCTIONY) {
							// in diesem Fall nur den Achsennamen hernehemen zB. y
							String s=printWertEinheit(a.getName(),a.printEinheit(),einheitBeiWert);
							boolean tex=false;
							if (vText!=null) {
								s=vText; vText=null; tex=vtex;
							}
							g.setColor(a.colorLegend);
							GO.drawString(g,s,px,py,as,ORIENTATIONX.LEFT,ORIENTATIONY.BOTTOM,0,bgColor);
							
						} else {
							if (a.tex!=null) {
								String s=printWertEinheitTex(a.getTex(),a.getEinheit(),einheitBeiWert);
								g.setColor(a.colorLegend);
								AwtText.printText(g,px,py,0,as,s,AwtText.HPOSITION.LEFT,AwtText.VPOSITION.TOP,false,bgColor,true);

							} else 
								for (Legend l:leg)
									if (l.s.length()>0) {
										if (i>0) {
											g.setColor(a.colorLegend);
											GO.drawString(g, ",", px, py, as, ORIENTATIONX.LEFT, ORIENTATIONY.TOP, 0,bgColor); px+=GO.getStringWidth(g, ",", as);
										}
										g.setColor(l.c);
										px+=AwtText.printText(g,px,py,0,as,l.s,AwtText.HPOSITION.LEFT,AwtText.VPOSITION.TOP,false,bgColor,l.tex)[0];
										i++;
									
							}
						}
					}
				}
			}
		}
			  		
		// zwischen den Achsen ausfüllen
		
		for (FillArea area:fillAreas) {
			switch (plotmode) {
			  case FUNCTION: case FUNCTIONY:
				g.setColor(area.color);
				int[] x1,y1,x2,y2;
				if (plotmode==PLOTMODE.FUNCTION) { 
					x1=area.f1.xAchse.toScreen(area.f1.par);
					y1=area.f1.yAchse.toScreen(area.f1.erg);
					x2=area.f2.xAchse.toScreen(area.f2.par);
					y2=area.f2.yAchse.toScreen(area.f2.erg);
				} else {
					x1=area.f1.yAchse.toScreen(area.f1.erg);
					y1=area.f1.xAchse.toScreen(area.f1.par);
					x2=area.f2.yAchse.toScreen(area.f2.erg);
					y2=area.f2.xAchse.toScreen(area.f2.par);
				}
				// jetzt schauen, dass es kein doppeltes X gibt
				// das ist wichtig für umgedrehte Quadratische Funktionen
				int[] yy1=new int[widthAchse+1];
				int[] yy2=new int[widthAchse+1];
				for (int i=0;i<=widthAchse;i++) {
					yy1[i]=0;
					yy2[i]=0;
				}
				for (int i=0;i<x1.length;i++) {
					if (x1[i]>=0 && x1[i]<=widthAchse) {
						yy1[x1[i]]=y1[i];
						for (int xx=x1[i]+1;i<x1.length-1 && xx<x1[i+1];xx++) yy1[xx]=y1[i];  // fehlende dazwischen ausfüllen
					}
				}
				for (int i=0;i<x2.length;i++) {
					if (x2[i]>=0 && x2[i]<=widthAchse) {
						yy2[x2[i]]=y2[i];
						for (int xx=x2[i]+1;i<x2.length-1 && xx<x2[i+1];xx++) yy2[xx]=y2[i];  // fehlende dazwischen ausfüllen
					}
				}
				// ausfüllen von yy1,yy2 machen, in den Bereichen xx nur dann ausfüllen, wenn es eine Füllbereich für diesen Punkt gibt
				Vector<Vector<Point>> a=new Vector<Vector<Point>>();
				Vector<Point> b=new Vector<Point>();
				int ii=0; // Anzahl der Punktepaare im aktuellen Bereich
				boolean doFill;
				// Columns meeting the fill condition form runs. GREATER needs curve 1's pixel row
				// to be smaller than curve 2's. Inserting both points at index ii builds curve 1
				// forward followed by curve 2 backward. Example: columns 3 to 5 give
				// P1(3),P1(4),P1(5),P2(5),P2(4),P2(3).
				for (int i=0;i<=widthAchse;i++) {
					doFill=false;
					switch (area.fillmode) {
					  case BETWEEN: doFill=true; break;
					  case GREATER: if (yy1[i]<yy2[i]) doFill=true; break;
					  case LESS:    if (yy1[i]>yy2[i]) doFill=true; break;
					}
					if (doFill) {    // dann ausfüllen
						b.insertElementAt(new Point(i,yy2[i]),ii);
						b.insertElementAt(new Point(i,yy1[i]),ii);
						ii++;
					} else {          // fertig
						if (ii>0) a.add(b);
						b=new Vector<Point>();
						ii=0;
					}
				}
				if (ii>0) a.add(b);

				// jetzt würde die solide Linie passen
				for (Vector<Point> points:a) {
					int[] x=new int[points.size()+1];
					int[] y=new int[points.size()+1];
					// von y1 vorwärts durchgehen
					for (int i=0;i<points.size();i++) {x[i]=points.get(i).x;y[i]=points.get(i).y;}
					// letzter Punkt ist wieder gleich erster
					x[points.size()]=x[0];
					y[points.size()]=y[0];
					// Each run becomes a closed polygon filled with the area color at alpha fill.
					// When stroke is positive, its outline is drawn as well.
					if (area.fill>0) {
        	        	Color fillcolor = new Color(area.color.getRed(), area.color.getGreen(), area.color.getBlue(), area.fill);
        	        	g.setColor(fillcolor);
        	        	g.fillPolygon(x,y,x.length);
					}
					if (area.stroke>0) {
        	        	g.setColor(area.color);
        	        	g.setStroke(new BasicStroke(area.stroke));
        	        	g.drawPolyline(x,y,x.length);
					}
				}
				
				break;
			}
		}
		
		
		// Daten der Funktionen der Achsen
		switch (plotmode) {
		  case BODE: case BODEABS: case BODEARG:
		      for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
			    if (fp instanceof PlotFunctionComplex) {
			      PlotFunctionComplex f=(PlotFunctionComplex)fp; 
					g.setColor(f.color);
					g.setStroke(GO.parseLineStyle(f.stroke,f.style));
				  // Bode draws magnitude over frequency in the curve color and phase in the phase
				  // color, each only where the mode shows it.
				  if (plotmode==PLOTMODE.BODE || plotmode==PLOTMODE.BODEABS) {
					  GO.drawPolyline(g, f.pAchse.toScreen(f.par), f.bAchse.toScreen(f.ergAbs), f.par.length, clipArea);
				  }
				    g.setColor(f.argColor);
					g.setStroke(GO.parseLineStyle(f.stroke,f.style));
				  if (plotmode==PLOTMODE.BODE || plotmode==PLOTMODE.BODEARG) 
					  GO.drawPolyline(g, f.pAchse.toScreen(f.par), f.aAchse.toScreen(f.ergArg), f.par.length,clipArea);
			    }
			}
		    break;
		  case ORTSKURVE:
		      for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		        if (fp instanceof PlotFunctionComplex) {
		          PlotFunctionComplex f=(PlotFunctionComplex)fp; 
		            g.setColor(f.color);
		            g.setStroke(GO.parseLineStyle(f.stroke,f.style));
		            GO.drawPolyline(g, f.xAchse.toScreen(f.ergRe), f.yAchse.toScreen(f.ergIm), f.ergRe.length,clipArea);
		        }
		      }
		    break;
		  case FUNCTION: case FUNCTIONY:
		    // Zuerst alle Funktionen mit y=f(x) abarbeiten
		    for (PlotFunction fx:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
		      if (fx instanceof PlotFunction2D) {
		        PlotFunction2D f=(PlotFunction2D)fx;
				g.setColor(f.color);
		        int[] x,y;
		       // FUNCTIONY swaps screen roles, so the function values run horizontally.
		       if (plotmode==PLOTMODE.FUNCTION) {
				  x=f.xAchse.toScreen(f.par);
				  y=f.yAchse.toScreen(f.erg);
		       } else {
					 x=f.yAchse.toScreen(f.erg);
					 y=f.xAchse.toScreen(f.par);
		       }
		       
		       if (f.stroke>0) {
		    	 g.setStroke(GO.parseLineStyle(f.stroke,f.style));
		      	 GO.drawPolyline(g, x, y, f.n,clipArea);
		       }
		        
		       // Fills between the curve and the pixel of value 0. The polygon starts at (0, zero
		       // line), follows the curve and ends at (last x, zero line).
		       if (f.fill>0) {
		    	int Ny;
		       	if (plotmode==PLOTMODE.FUNCTION) Ny=f.yAchse.toScreen(0);
		       	else Ny=f.xAchse.toScreen(0);
				Color fillcolor = new Color(f.color.getRed(), f.color.getGreen(), f.color.getBlue(), f.fill);
				g.setColor(fillcolor);
				int[] xf=new int[f.n+2];
				int[] yf=new int[f.n+2];
				xf[0]=0;
				xf[f.n+1]=x[f.n-1];
				yf[0]=Ny;
				yf[f.n+1]=Ny;
				for (int i=0;i<f.n;i++) {
					xf[i+1]=x[i];
					yf[i+1]=y[i];
				}
				g.fillPolygon(xf, yf, f.n+2);
		       }
		      }   
			}
		    // jetzt die parameterfunktionen für {x,y}
	        for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
	 	      if (fp instanceof PlotFunctionParametric2D) {
	 	        PlotFunctionParametric2D f=(PlotFunctionParametric2D)fp; 
			    g.setColor(f.color);
	 	        g.setStroke(GO.parseLineStyle(f.stroke,f.style));
	 	    	if (plotmode==PLOTMODE.FUNCTION) GO.drawPolyline(g, f.xAchse.toScreen(f.ergX), f.yAchse.toScreen(f.ergY), f.n,clipArea);
	 	    	else                             GO.drawPolyline(g, f.yAchse.toScreen(f.ergY), f.xAchse.toScreen(f.ergX), f.n,clipArea);
		        // Parameterbeschriftungen einzeichnen
	 	        g.setStroke(new BasicStroke(1));
	 		    g.setColor(f.pAchse.colorGrid);
	 	        // Parameter labels along a parametric curve. A label is placed at each sample at
	 	        // least 100 pixels from both the last labelled point and the curve end, and always
	 	        // at the last sample. It is shifted along the normal of the local direction by
	 	        // half its width plus arrowSize, with a small cross at the point.
	 	        if (showParams) {
		 	      Vekt2D pe=new Vekt2D(f.xAchse.toScreenD(f.ergX[f.n-1]),f.yAchse.toScreenD(f.ergY[f.n-1]));
		 	      Vekt2D pa=pe;
		 	      Vekt2D pv=null;
		 	      for (int i=0;i<f.n;i++) {
		 	    	Vekt2D p= new Vekt2D(f.xAchse.toScreenD(f.ergX[i]),f.yAchse.toScreenD(f.ergY[i]));
					if ((p.sub(pe)).abs()>100 && (p.sub(pa)).abs()>100 || i==f.n-1) {    // wenn ein gewisser Abstand eingehalten ist
		 	    	  Vekt2D k;
		 	    	  // The first label has no earlier sample, so its direction comes from sample
		 	    	  // 1.
		 	    	  if (pv==null) k=new Vekt2D(f.xAchse.toScreenD(f.ergX[1]),f.yAchse.toScreenD(f.ergY[1])).sub(p);
		 	    	  else          k=p.sub(pv);
					  Vekt2D nv=k.normal();
		 	    	  String s=f.pAchse.getBeschriftung(f.par[i], true);
		 	    	  int len=(GO.getStringWidth(g, s, arrowSize)+arrowSize)/2;
		 	    	  nv=nv.mult(len/nv.abs());
		 	    	  Vekt2D sp=p.add(nv);
		 	    	  g.setColor(f.pAchse.colorHelp);
		    		  if (plotmode==PLOTMODE.FUNCTION) g.drawLine(p.Xi(), p.Yi(), sp.Xi(), sp.Yi());
		    		  else                              g.drawLine(p.Yi(), p.Xi(), sp.Yi(), sp.Xi());
		    		  g.setColor(f.color);
		    		  if (plotmode==PLOTMODE.FUNCTION) GO.drawString(g, s, sp.Xi(), sp.Yi(), arrowSize, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER, 0, bgColor);
		    		  else                             GO.drawString(g, s, sp.Yi(), sp.Xi(), arrowSize, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER, 0, bgColor);
		    		  pe=p;
					  // Kreuz am Punkt
		    		  g.setColor(f.pAchse.colorGrid);
		    		  if (plotmode==PLOTMODE.FUNCTION) g.drawLine(p.Xi()-arrowSize/6, p.Yi()-arrowSize/6, p.Xi()+arrowSize/6, p.Yi()+arrowSize/6);
		    		  else                             g.drawLine(p.Yi()-arrowSize/6, p.Xi()-arrowSize/6, p.Yi()+arrowSize/6, p.Xi()+arrowSize/6);
		    		  if (plotmode==PLOTMODE.FUNCTION) g.drawLine(p.Xi()+arrowSize/6, p.Yi()-arrowSize/6, p.Xi()-arrowSize/6, p.Yi()+arrowSize/6);
		    		  else                             g.drawLine(p.Yi()+arrowSize/6, p.Xi()-arrowSize/6, p.Yi()-arrowSize/6, p.Xi()+arrowSize/6);

		 	      }
		 	    	pv=p;
		 	      }
 	            }
		      }   
			}

		    // jetzt die Punkte (Lines, Arrow etc...)
	        for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
	 	      if (fp instanceof PlotFunctionPunkte) {
	 	        PlotFunctionPunkte f=(PlotFunctionPunkte)fp; 
			    g.setColor(f.color);
	 	        g.setStroke(GO.parseLineStyle(f.stroke,f.style));
		 	    // Markers have radius arrowSize/4. VECT and LINE show markers only for a single
		 	    // point, because otherwise the first switch breaks before reaching the marker
		 	    // code.
		 	    int r=arrowSize/4;
	 	        switch (f.polyline) {
	 	          case VECT: case LINE: if (f.x.length>1) break;
	 	          case LINEPOINT: case POINT: 
	 	        	  for (int i=0;i<f.x.length;i++) 
	 	        		  if (plotmode==PLOTMODE.FUNCTIONY)  g.fillOval(f.yAchse.toScreen(f.y[i])-r, f.xAchse.toScreen(f.x[i])-r, 2*r,2*r);
	 	        		  else                               g.fillOval(f.xAchse.toScreen(f.x[i])-r, f.yAchse.toScreen(f.y[i])-r, 2*r,2*r);
	 	        }
	 	          
	 	        // LINE and LINEPOINT draw a polyline. ORT draws arrows from the origin to each
	 	        // point, and VECT draws arrows between consecutive points.
	 	        switch (f.polyline) {
	 	          case LINE: case LINEPOINT: 
	 	        	if (plotmode==PLOTMODE.FUNCTIONY) GO.drawPolyline(g, f.yAchse.toScreen(f.y), f.xAchse.toScreen(f.x), f.x.length,clipArea);
	 	        	else                              GO.drawPolyline(g, f.xAchse.toScreen(f.x), f.yAchse.toScreen(f.y), f.x.length,clipArea);
	 	        case POINT: 
	 	          break;
	 	        case ORT:
	 	          for (int i=0;i<f.x.length;i++) 
	 	            if (plotmode==PLOTMODE.FUNCTIONY)  GO.drawArrow(g, f.yAchse.toScreen(0),f.xAchse.toScreen(0),f.yAchse.toScreen(f.y[i]), f.xAchse.toScreen(f.x[i]));
	 	            else                               GO.drawArrow(g, f.xAchse.toScreen(0),f.yAchse.toScreen(0), f.xAchse.toScreen(f.x[i]), f.yAchse.toScreen(f.y[i]));
	 	          break;
	 	        case VECT:
		 	          for (int i=1;i<f.x.length;i++) 
			 	        if   (plotmode==PLOTMODE.FUNCTIONY)  GO.drawArrow(g, f.yAchse.toScreen(f.y[i-1]), f.xAchse.toScreen(f.x[i-1]),f.yAchse.toScreen(f.y[i]), f.xAchse.toScreen(f.x[i]));
			 	        else                                 GO.drawArrow(g, f.xAchse.toScreen(f.x[i-1]), f.yAchse.toScreen(f.y[i-1]), f.xAchse.toScreen(f.x[i]), f.yAchse.toScreen(f.y[i]));
	 	        default: ;
	 		    }
	 	      }
	        }

	        // jetzt noch die Figuren
			for (PlotFunction fp:plotFunctions) { // Ergebnis der Funktion auf den Bildschirm umrechnen oder ausschalten) {
				if (fp instanceof PlotFunctionDrawing) {
					PlotFunctionDrawing f=(PlotFunctionDrawing)fp;
					if (!f.back) f.paint(g, arrowSize,this);
				}
			}

		    break;
		}
		// Definition errors in red, then image errors in blue, listed from the top in the left
		// frame with line height 1.2*arrowSize. Each one marks the image result as not OK and is
		// added to its messages.
		g.setColor(Color.red);
		int pe=0;
		if (pluginDefError.length()>0) for (String e:pluginDefError.split("\n")) {
			pluginImageResultDto.setOk(false);
			pluginImageResultDto.getMessages().add(e);
			GO.drawString(g,e,-frameSize+5,pe,arrowSize,ORIENTATIONX.LEFT,ORIENTATIONY.TOP,0,Color.lightGray);
			pe=(int)(pe+arrowSize*1.2);
		}
		g.setColor(Color.blue);
		if (err.length()>0) for (String e:err.split("\n")) {
			pluginImageResultDto.setOk(false);
			pluginImageResultDto.getMessages().add(e);
			GO.drawString(g,e,-frameSize+5,pe,arrowSize,ORIENTATIONX.LEFT,ORIENTATIONY.TOP,0,Color.lightGray);
			pe=(int)(pe+arrowSize*1.2);
		}
		g.setStroke(stroke);
	}


	// Achsenbeschriftung hinschreiben: Wert + Einheit
	private static String printWertEinheitTex(String wert,Einheit eh,boolean einheitBeiWert) {
		if (!einheitBeiWert)
			return "{"+wert+"}/{"+eh.toTex().trim()+"}";
		else
		  return wert;
	}

	/**
	 * With units at the axis, adds the unit after a slash. Example: "U" and "V" give "U/V", and
	 * "v" and "m/s" give "v/[m/s]". An empty unit, or units at the values, leave the name
	 * unchanged.
	 */
	private static String printWertEinheit(String wert,String einheit,boolean einheitBeiWert) {
		wert=wert.trim(); einheit=einheit.trim();
	    if (!einheitBeiWert)
	      if (einheit.length()>0) { if (einheit.contains("/")) wert+="/["+einheit+"]"; else wert+="/"+einheit; }
	    return wert;
	}

	/**
	 * One legend entry: its text, its color, and whether the text is TeX. The second constructor
	 * prefers the TeX text when one is given.
	 */
	private static class Legend {
		String s;
		Color c;
		boolean tex=false;
		
		public Legend(String s,Color c,boolean tex) { 
			this.s=s; this.c=c; this.tex=tex;
		}
		
		public Legend(String s,String tex,Color c) { 
			if (tex!=null) {
				this.tex=true;
				this.s=tex;
			} else {
				this.tex=false;
				this.s=s; 
			}
			this.c=c; 
		}

	}

public String getVersion() {
	return version;
}
public String[] getHelpfiles() {return helpfiles; }
public String[] getJavascriptLibs() {
	return javascriptLibs;
}
public boolean isJavaScript() {return javaScript;}
public String getInitPluginJS() {return initPluginJS;}
}
