package at.letto.plugins.plot;

import at.letto.math.Werte;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.GrundEinheitOffset;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;

import java.awt.Color;
import java.util.Vector;

/**
 * Maps axis values to pixels via pixel = PixelProEinheit * skala(value) + origin, where skala is
 * identity, log10 or 20*log10 depending on SKALA.
 */
public class Achse {
	
	public enum SKALA {
		LINEAR, LOG, dB
	};

	public enum ORIENTIERUNG {
		HORIZONTAL, VERTIKAL, PARAMETER, WINKEL, BETRAG, UNUSED
	}

	public final static int MAXPIXEL = 21474836;
	public final static int MINPIXEL = -21474836;
	
	private SKALA skala; // linear, log oder dB-Skala
	private int maxpixel;
	private double PixelProEinheit; // Positiv für HorizontalRechtOderVertikalOben
	private double origin;
	private String var; // Ausdruck für Programmausgaben
	private String name; // Ausdruck für Graphik (maxima oder latex)
	protected String tex = null;
	private Einheit einheit;

	public boolean einheitforce = false; // einheit kann nicht mehr verändert werden
	public boolean isPlotted=false; // ist die Achse schon geplottet?
	public ORIENTIERUNG orientierung = ORIENTIERUNG.HORIZONTAL;;  // Orientierung auf dem Bildschirm

	// Gitter, hilfsgitter Anzahl der Sublinien und Einstellungen
	public Double maingrid = null;
	public Integer helpgridlines = null;

	public boolean isMasterAchse 		= false;			// Master-Achse
	public Color colorAchse 			= Color.black;		// Color Achse
	public Color colorGrid 				= Color.black;		// Color Hauptgitter
	public Color colorHelp 				= Color.lightGray;  // Color Hilfgitter
	public Color colorLegend 			= Color.black;		// Color Achsentitel
	public Color colorNumbers 			= Color.blue;		// Color Achsenbeschriftung
	public int sizeLegend 	= 20;	  // Schriftgröße für die Achsentitel
	public int sizeNumbers 	=	15;	  // Schriftgröße für die Achsenbeschriftung
		

	/**
	 * Konstruktor mit vorgegebenem Ursprung
	 * 
	 * @param maxpixel  : Anzahl von Pixel von Ursprung (Sprite) bis zum linken bzw.
	 *                  unteren (cUHorizontal) des Plots
	 * @param origin    : Pixelzahl ders Ursprung
	 * @param skala     : linear, log oder dB
	 * @param einheit   : Einheit der Achse als String
	 */
	public Achse(ORIENTIERUNG orientierung, int maxpixel, double PixelProEinheit, double origin, 
					SKALA skala, String var, String einheit) {
		this.orientierung=orientierung;
		this.skala = skala;
		this.maxpixel = maxpixel;
		this.PixelProEinheit = PixelProEinheit;
		this.name = var;
		this.var = var;
		setEinheit(einheit);
		this.origin = origin;
	}

	/**
	 * Konstruktor mit vorgegebenem Ursprung
	 * 
	 * @param maxpixel  : Anzahl von Pixel von Ursprung (Sprite) bis zum linken bzw.
	 *                  unteren (cUHorizontal) des Plots
	 * @param origin    : Pixelzahl ders Ursprung
	 * @param skala     : linear, log oder dB
	 * @param einheit   : Einheit der Achse als Einheitobjekt
	 */
	public Achse(ORIENTIERUNG orientierung, int maxpixel, double PixelProEinheit, double origin, 
			SKALA skala, String var, Einheit einheit) {
		this.orientierung=orientierung;
		this.skala = skala;
		this.maxpixel = maxpixel;
		this.PixelProEinheit = PixelProEinheit;
		this.name = var;
		this.var = var;
		setEinheit(einheit);
		this.origin = origin;
	}

	/**
	 * Konstruktor mit Skalierungsfaktor, der Ursprung wird in die Mitte
	 * der Achse (maxpixel / 2) gelegt.
	 * 
	 * @param maxpixel        : Anzahl von Pixel von Ursprung (Sprite) bis zum
	 *                        linken bzw. unteren (cUHorizontal) des Plots
	 * @param PixelProEinheit : Anzahl von Pixeln pro Einheit
	 * @param skala           : linear, log oder dB
	 * @param einheit         : Einheit der Achse als Einheitobjekt
	 */
	public Achse(ORIENTIERUNG orientierung, int maxpixel, double PixelProEinheit, SKALA skala, 
					String var, Einheit einheit) {
		this.orientierung=orientierung;
		this.skala = skala;
		this.maxpixel = maxpixel;
		this.PixelProEinheit = PixelProEinheit;
		this.name = var;
		this.var = var;
		setEinheit(einheit);
		// Integer division, so an odd maxpixel puts the origin half a pixel low, e.g. 401 gives
		// 200.
		this.origin = maxpixel / 2;
	}

	
	/**
	 * Konstruktor, der einen Bereich der Messgröße verwendet. Die Skalierung wird ermittelt.
	 * @param maxpixel        : Anzahl von Pixel der Achse
	 * @param min             : Wert am Beginn des Bildschirms (Unten bzw. Links)
	 * @param max             : Wert am Ende des Bildschirms (Oben bzw. Rechts)
	 * @param skala           : linear, log oder dB
	 * @param einheit         : Einheit der Achse als Einheitobjekt
	 */
	public static Achse newAchseBereich(ORIENTIERUNG orientierung, int maxpixel, double min, double max, SKALA skala, 
					String var, Einheit einheit) {
		
		// The placeholder scaling 1 and origin 0 is replaced right away by setMinMax.
		Achse ret = new Achse(orientierung, maxpixel, 1, 0, skala, var, einheit);
		ret.setMinMax(min, max);
		return ret;
	}

	/**
	 * Konstruktor, mit einem Bereich der Messgröße. Die Skalierung wird ermittelt.
	 * @param maxpixel  : Anzahl von Pixel von Ursprung (Sprite) bis zum linken bzw.
	 *                  unteren (Rechts oder Oben) des Plots
	 * @param min		: Wert am Beginn des Bildschirms (Unten bzw. Links)
	 * @param max		: Wert am Ende des Bildschirms (Oben bzw. Rechts)
	 * @param skala     : linear, log oder dB
	 * @param einheit   : Einheit der Achse als String
	 */
	public static Achse newAchseBereich(ORIENTIERUNG orientierung, int maxpixel, double min, double max, SKALA skala, 
			String name, String einheit) {
		Achse ret = new Achse(orientierung, maxpixel, 1, 0, skala, name, einheit);
		ret.setMinMax(min, max);
		return ret;
	}

	// ########################################################
	// ########### Umrechnungen Pixel <-> Koordinate ##########
	// ########################################################

	/**
	 * Koordinaten in Pixel umrechnen
	 */
	public int toScreen(double x) {
		double sk = WertToSkala(x);
		int px = SkalaToScreen(sk);
		return px;
	}

	/**
	 * Koordinaten in Pixel umrechnen
	 */
	public double toScreenD(double x) {
		double sk = WertToSkala(x);
		double px = SkalaToScreenD(sk);
		return px;
	}

	/**
	 * Mehrere Koordinaten in Pixel umrechnen
	 */
	public int[] toScreen(double... x) {
		int[] px = new int[x.length];
		for (int i = 0; i < x.length; i++) {
			double sk = WertToSkala(x[i]);
			int w = SkalaToScreen(sk);
			px[i] = w;
		}
		return px;
	}

	/**
	 * Pixel in Koordinaten umrechnen
	 */
	public double toCoord(int pixel) {
		double sk = ScreenToSkala(pixel);
		return SkalaToWert(sk);
	}

	/**
	 * Skalenwert in Pixel umrechnen
	 */
	public int SkalaToScreen(Double skalenwert) {
		return (int) SkalaToScreenD(skalenwert);
	}

	
	
	/**
	 * Skalenwert in Pixel umrechnen, begrenzt auf MINPIXEL bis MAXPIXEL
	 */
	public double SkalaToScreenD(Double skalenwert) {
		// Results are clamped to MINPIXEL..MAXPIXEL so the int cast in SkalaToScreen cannot
		// overflow; e.g. 1e12 returns 21474836.
		double pixel = ((PixelProEinheit * skalenwert + origin));
		if (pixel > MAXPIXEL)
			return MAXPIXEL;
		if (pixel < MINPIXEL)
			return MINPIXEL;
		return pixel;
	}

	/**
	 * Pixel in Skalenwert umrechnen
	 */
	public double ScreenToSkala(int pixel) {
		double skalenwert = (pixel - origin) / PixelProEinheit;
		return skalenwert;
	}

	/**
	 * Messwerte auf Skalenwerte umrechnen (linear, dB oder logarithmisch)
	 * 
	 * @param wert : Messwert
	 * @return : Skalenwert
	 */
	public double WertToSkala(double wert) {
		switch (skala) {
		case LOG:
			// LOG and dB use the absolute value, so -100 and 100 map to the same position; zero
			// gives negative infinity, which the clamp turns into MINPIXEL.
			return Math.log10(wert<0?-wert:wert);
		case dB:
			// dB is 20*log10(|x|), e.g. 100 becomes 40; SkalaToWert inverts this with 10^(s/20)
			// and always returns a positive value.
			return 20 * Math.log10(wert<0?-wert:wert);
		case LINEAR:
		default:
			return wert;
		}
	}

	/**
	 * Skalenwert auf Messwerte umrechnen (linear, dB oder logarithmisch)
	 * 
	 * @param skalenwert : Skalenwert
	 * @return : Messwert
	 */
	public double SkalaToWert(double skalenwert) {
		switch (skala) {
		case LOG:
			return Math.pow(10, skalenwert);
		case dB:
			return Math.pow(10, skalenwert / 20);
		case LINEAR:
		default:
			return skalenwert;
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	// ############  Hilfsfunktionen   #############
	
	public boolean isHorizontal() {
		return orientierung==ORIENTIERUNG.HORIZONTAL;
	}

	public boolean isVertikal() {
		return (orientierung==ORIENTIERUNG.VERTIKAL) ||
				(orientierung==ORIENTIERUNG.BETRAG) ||
				(orientierung==ORIENTIERUNG.WINKEL);
	}

	
	
	
	
	
	// ----------------------------------
	// 		Gitter - Funktionen
	// ----------------------------------
	
	/**
	 * erstellt die Positionen der Hauptlinien des Gitters.
	 * Vorgegeben wird ein Gitter, das das der Bildschirmbreite gut angepasst ist.
	 * Die Skalierung wird berücksichtigt
	 * @return Positionen der Hauptlinien des Gitters
	 */
	public double[] getGrid() {
		// Screen edges are read back as scale values; a negative PixelProEinheit swaps them, so
		// the pair is reordered to keep minS below maxS.
		double minS = getMinSkala();
		double maxS = getMaxSkala();
		if (minS > maxS) { 
			double h = minS;
			minS = maxS;
			maxS = h;
		}
		double wS = maxS - minS;
		
		double T = 0.;
		
		switch (skala) {
		case LINEAR:
			double w;
			// For units with an offset the span is converted from both ends, because converting
			// the difference alone would apply the offset once.
			if (einheit instanceof GrundEinheitOffset) {
				w = einheit.SIwertToWertMitEinheit(maxS) - einheit.SIwertToWertMitEinheit(minS);
			} else {
				w = einheit.SIwertToWertMitEinheit(wS);
			}
			// Aims at about one main line per 90 pixels, e.g. 450 pixels over a span of 10 asks
			// Werte.get for a step near 2. maxpixel/90 is integer division, so an axis under 90
			// pixels divides by zero.
			T = Werte.get(Math.abs(w / (maxpixel/90)), 0, Werte.D3);
			if (orientierung==ORIENTIERUNG.WINKEL) {
				// Angle axes use the step set 1.8, 3, 9 so that the steps split whole-degree
				// values evenly.
				T = Werte.get(Math.abs(w / (maxpixel/90)), 0, new double[] {1.8, 3, 9});
			}
			if (!(einheit instanceof GrundEinheitOffset)) 
				T = einheit.wertToSIwert(T);
			break;
		case LOG:
			T = 1.;
			break;
		case dB:
			T = 20.;
			break;
		}
		
		// A set maingrid overrides the computed step for every scale, including LOG and dB.
		if (maingrid != null)
			T = maingrid;

		Vector<Double> grid = new Vector<Double>();

		if (T == 0.)
			return new double[0];

		if (einheit instanceof GrundEinheitOffset) {
			minS = einheit.SIwertToWertMitEinheit(minS);
			maxS = einheit.SIwertToWertMitEinheit(maxS);
		}

		// Wertestart berechnen
		double sk = (((int) (minS / T) - 1) * T);
		while (sk <= maxS + wS * 0.1) {
			// The tolerance of 1e-5 of the span keeps lines that sit at the edge only through
			// rounding.
			if (sk > minS - wS * 0.00001 && sk < maxS + wS * 0.00001) {
				if (einheit instanceof GrundEinheitOffset) {
					grid.add(SkalaToWert(einheit.wertToSIwert(sk)));
				} else {
					grid.add(SkalaToWert(sk));
				}
			}
			sk += T;
		}
		// With fewer than two lines the visible ends are used, since getHelpGrid needs two lines
		// to find the spacing.
		if (grid.size()<2) {
			grid.add(this.toCoord(0));
			grid.add(this.toCoord(maxpixel));
		}
		
		double[] ret = new double[grid.size()];
		for (int i=0; i<grid.size(); i++) ret[i] = grid.get(i);
		return ret;
	}
	
	/**
	 * erstellt die Positionen der Hilfslinien des Gitters zwischen den Hauptlinien,
	 * abhängig von der Skalierung, dem Pixelabstand bzw. helpgridlines
	 */
	public double[] getHelpGrid() {
		Vector<Double> mainGrid = new Vector<Double>();
		double[] mG = getGrid();
		if (mG.length < 2) return new double[0];
		
		double T = mG[1] - mG[0];
		
		if (T == 0.)
			return new double[0];

		// A falling axis returns the main lines in falling order; reversing them makes the list
		// ascend and T positive.
		if (T>0.) {
			for (double d : mG)
				mainGrid.add(d);
		}else {
			for (double d : mG)
				mainGrid.insertElementAt(d,0);
			T=-T;
		}
		
		Vector<Double> grid = new Vector<Double>();

		switch (skala) {
		case LINEAR:
			double sk,sT;
			
			// One extra main line is added at each end so that help lines are drawn in the partial
			// intervals at the screen edges.
			mainGrid.insertElementAt(mainGrid.get(0)-T,0);
			mainGrid.add(mainGrid.get(mainGrid.size()-1)+T);
			sk = WertToSkala(T); 
			// The on-screen spacing of main lines in pixels decides how finely they are split;
			// below 50 pixels no help lines are drawn.
			sT = Math.abs(PixelProEinheit * sk);
			if (helpgridlines==null) {
				if (orientierung==ORIENTIERUNG.WINKEL) {
					if (sT>100) T = T/6;
					else if (sT>50) T = T/2;
					else return new double[0];
				} else {
					if (sT>200) T = T/10;
					else if (sT>100) T = T/5;
					else if (sT>50) T = T/2;
					else return new double[0];
				}
			} else {
				// helpgridlines 0 turns help lines off; otherwise it is the number of parts per
				// main interval, e.g. 5 divides T=10 into steps of 2.
				if (helpgridlines==0) return new double[0];
				T = T/helpgridlines;
			}
			
			for (int i=1; i<mainGrid.size(); i++) {
				double hg = mainGrid.get(i-1)+T;
				// The small tolerance keeps the loop from adding a help line on top of the next
				// main line because of rounding.
				while (hg < mainGrid.get(i)-T*0.0001) {
					if ((toScreen(hg)>=0 && toScreen(hg)<=maxpixel)) grid.add(hg);
					hg += T;
				}
			}
			break;
		case dB:
			// dB help lines always start from 20 dB decades and ignore the main-line spacing and
			// helpgridlines.
			T = 20.;
			mainGrid.insertElementAt(SkalaToWert(WertToSkala(mainGrid.get(0))-T),0);
			mainGrid.add(SkalaToWert(WertToSkala(mainGrid.get(mainGrid.size()-1))+T));
			sT = Math.abs(PixelProEinheit * T); 
			if (sT>200) {
				T = T/10;
			} else if (sT>100) {
				T = T/4;
			} else if (sT>50) { 
				T = T/2;
			} else return new double[0];
			for (int i=1; i<mainGrid.size(); i++) {
				double hg = WertToSkala(mainGrid.get(i-1))+T;
				while (hg < WertToSkala(mainGrid.get(i))-T*0.0001) {
					double w = SkalaToWert(hg);
					if (toScreen(w)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					hg += T;
				}
			}
			break;
		case LOG:
			mainGrid.insertElementAt(SkalaToWert(WertToSkala(mainGrid.get(0))-1),0);
			mainGrid.add(SkalaToWert(WertToSkala(mainGrid.get(mainGrid.size()-1))+1));
			// On a LOG axis, one decade takes PixelProEinheit pixels; decades over 80 px get lines
			// at 2..9 times the decade and those over 30 px get lines at 2..5.
			sT = Math.abs(PixelProEinheit); 
			for (int i=1; i<mainGrid.size(); i++) {
				double hg = mainGrid.get(i-1);
				double w;
				if (sT>80) {
					if (toScreen(w = hg*2)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*3)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*4)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*5)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*6)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*7)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*8)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*9)>=0 && toScreen(w)<=maxpixel) grid.add(w);
				} else if (sT>30) {
					if (toScreen(w = hg*2)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*3)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*4)>=0 && toScreen(w)<=maxpixel) grid.add(w);
					if (toScreen(w = hg*5)>=0 && toScreen(w)<=maxpixel) grid.add(w);
				} else return new double[0];
			}
			break;
		}
		
		double[] ret = new double[grid.size()];
		for (int i=0; i<grid.size(); i++) ret[i] = grid.get(i);
		return ret;
	}	
	
	/**
	 * Positionen des Sub-Untergitters, dh. Unterstriche ohne Beschriftung
	 */
	public double[] getSubGrid() {
		// Always a single entry of 0, whatever the axis.
		return new double[] { 0. };
	}







	// ########################################################
	// ############## Getter und Setter #######################
	// ########################################################

	public SKALA getSskala() {
		return skala;
	}

	public void setSkala(SKALA skala) {
		this.skala = skala;
	}

	public int getMaxpixel() {
		return maxpixel;
	}

	public double getPixelProEinheit() {
		return PixelProEinheit;
	}

	public void setPixelProEinheit(double PixelProEinheit) {
		this.PixelProEinheit = PixelProEinheit;
	}

	public double getOrigin() {
		return origin;
	}

	public void setOrigin(double origin) {
		this.origin = origin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setTex(String name) {
		tex=name;
	}
	
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}
	
	public Einheit getEinheit() {
		return einheit;
	}

	public void setEinheit(Einheit einheit) {
		this.einheit = einheit;
	}	

	/**
	 * A unit string that cannot be parsed gives Einheit.EINS and no exception.
	 */
	public void setEinheit(String einheitString) {
		try {
			einheit = Einheit.parseEinheit(einheitString);
		} catch (Exception ex) {
			einheit = Einheit.EINS;
		}
	}	
	
	public void setMinMax(double min, double max) {
		// min and max pass through the scale first, so with LOG a range of 1..1000 becomes 0..3 in
		// scale units.
		setMinMaxSkala(WertToSkala(min), WertToSkala(max));
	}
	
	public void setMinMaxSkala(double min, double max) {
		// Pixel 0 shows min and pixel maxpixel shows max, e.g. maxpixel 400, min -2, max 2 gives
		// 100 px per unit and origin 200. Equal min and max divides by zero and yields infinite
		// scaling.
		PixelProEinheit = maxpixel / (max - min);
		origin = -PixelProEinheit * min;
	}
	
	public double getMin() {
		return toCoord(0);
	}

	public double getMax() {
		return toCoord(maxpixel);
	}

	public double getMinSkala() {
		return ScreenToSkala(0);
	}

	public double getMaxSkala() {
		return ScreenToSkala(maxpixel);
	}
	
	/**
	 * Skalenbeschriftung liefern
	 * 
	 * @return Skalenbeschriftung als String
	 */
	public String getBeschriftung(double x, boolean mitEinheit) {
		switch (skala) {
		case dB:
			double sk = WertToSkala(x);
			String s =Werte.doubleToString(sk, new PrintPrecision(), false);
			// Values below 1e-6 dB are printed as "0", so rounding noise like -1e-15 shows as
			// zero.
			if (Math.abs(sk)<1e-6) s="0";
			if (mitEinheit) return s+printEinheit();
			return s;
		case LOG:
			break;
		case LINEAR:
		default:
			// On linear axes a value below 1e-10 of the visible range is shown as "0", so a main
			// line at zero shows no tiny leftover value.
			if (Math.abs(x) < Math.abs(getMax() - getMin()) * 1.e-10)
				return "0";
		}
		if (mitEinheit) {
			CalcErgebnis w = new CalcDoubleEinheit(x, new RechenEinheitNumeric(einheit), einheit);
			ZielEinheit ze = new ZielEinheit();
			ze.setEinheit(einheit);
			ze.setPrintPrec(new PrintPrecision(3));
			return w.toString(ze);
		} else {
			// Without a unit the SI value is turned into the display value of the unit first, then
			// printed to three digits.
			CalcErgebnis w = new CalcDouble(einheit.SIwertToWertMitEinheit(x));
			return w.toString(new PrintPrecision(3));
		}
	}

	/**
	 * Skalenbeschriftung liefern
	 * 
	 * @return Skalenbeschriftung als String
	 */
	public String getBeschriftungTex(double x, boolean mitEinheit) {
		switch (skala) {
		case dB:
			double sk = WertToSkala(x);
			String s =Werte.doubleToString(sk, new PrintPrecision(), true);
			if (Math.abs(sk)<1e-6) s="0";
			if (mitEinheit) return s+printEinheit();
			return s;
		case LOG:
			break;
		case LINEAR:
		default:
			if (Math.abs(x) < Math.abs(getMax() - getMin()) * 1.e-10)
				return "0";
		}
		if (mitEinheit) {
			CalcErgebnis w = new CalcDoubleEinheit(x, new RechenEinheitNumeric(einheit), einheit);
			ZielEinheit ze = new ZielEinheit();
			ze.setEinheit(einheit);
			ze.setPrintPrec(new PrintPrecision(3));
			return w.toTex(ze);
		} else {
			CalcErgebnis w = new CalcDouble(einheit.SIwertToWertMitEinheit(x));
			return w.toTex(new PrintPrecision(3));
		}
	}
	
	
	public String printEinheit() {
		String e = einheit.toGUIstring();
		switch (skala) {
		// On a dB axis the unit text gets a "dB" prefix.
		case dB:return "dB"+e;
		default:return e;
		}
	}
	
	@Override
	public String toString() {
		String ret=var;
		ret +="["+einheit+"]";
		ret +="("+toCoord(0)+","+toCoord(maxpixel)+")";
		ret +="[";
		switch (orientierung) {
		case HORIZONTAL:ret+="h]";break;
		case PARAMETER:ret+="p]";break;
		case UNUSED:ret+="u]";break;
		case VERTIKAL:ret+="v]";break;
		case WINKEL:ret+="w]";break;
		case BETRAG:ret+="b]";break;
		default:break;
		}
		return ret;
	}

	public PlotAchseDto toDto() {
		double offset=0.;
		if (einheit instanceof GrundEinheitOffset) {
			// Only offset units pass their offset; all other units send 0.
			offset = ((GrundEinheitOffset)einheit).getOffset();
		}
		return new PlotAchseDto(skala.toString(), maxpixel, PixelProEinheit, origin, var, name
				, einheit.toString().replaceAll("'", ""), einheit.calcFaktor(), offset
				, einheit.toTex().replaceAll("'", "")
				, orientierung.toString()
				, maingrid==null?0:maingrid, helpgridlines==null?0:helpgridlines
				, isMasterAchse
				, HTMLParser.HTMLcolor(colorAchse)
				, HTMLParser.HTMLcolor(colorGrid)
				, HTMLParser.HTMLcolor(colorHelp)
				, HTMLParser.HTMLcolor(colorLegend)
				, HTMLParser.HTMLcolor(colorNumbers)
				, sizeLegend
				, sizeNumbers
			);
	}

	public SKALA getSkala() {
		return skala;
	}

	public String getTex() {
		return tex;
	}

	public boolean isEinheitforce() {
		return einheitforce;
	}

	public boolean isPlotted() {
		return isPlotted;
	}

	public ORIENTIERUNG getOrientierung() {
		return orientierung;
	}

	public Double getMaingrid() {
		return maingrid;
	}

	public Integer getHelpgridlines() {
		return helpgridlines;
	}

	public boolean isMasterAchse() {
		return isMasterAchse;
	}

	public Color getColorAchse() {
		return colorAchse;
	}

	public Color getColorGrid() {
		return colorGrid;
	}

	public Color getColorHelp() {
		return colorHelp;
	}

	public Color getColorLegend() {
		return colorLegend;
	}

	public Color getColorNumbers() {
		return colorNumbers;
	}

	public int getSizeLegend() {
		return sizeLegend;
	}

	public int getSizeNumbers() {
		return sizeNumbers;
	}

	public void setMaxpixel(int maxpixel) {
		this.maxpixel = maxpixel;
	}

	public void setEinheitforce(boolean einheitforce) {
		this.einheitforce = einheitforce;
	}

	public void setPlotted(boolean isPlotted) {
		this.isPlotted = isPlotted;
	}

	public void setOrientierung(ORIENTIERUNG orientierung) {
		this.orientierung = orientierung;
	}

	public void setMaingrid(Double maingrid) {
		this.maingrid = maingrid;
	}

	public void setHelpgridlines(Integer helpgridlines) {
		this.helpgridlines = helpgridlines;
	}

	public void setMasterAchse(boolean isMasterAchse) {
		this.isMasterAchse = isMasterAchse;
	}

	public void setColorAchse(Color colorAchse) {
		this.colorAchse = colorAchse;
	}

	public void setColorGrid(Color colorGrid) {
		this.colorGrid = colorGrid;
	}

	public void setColorHelp(Color colorHelp) {
		this.colorHelp = colorHelp;
	}

	public void setColorLegend(Color colorLegend) {
		this.colorLegend = colorLegend;
	}

	public void setColorNumbers(Color colorNumbers) {
		this.colorNumbers = colorNumbers;
	}

	public void setSizeLegend(int sizeLegend) {
		this.sizeLegend = sizeLegend;
	}

	public void setSizeNumbers(int sizeNumbers) {
		this.sizeNumbers = sizeNumbers;
	}

	
}
