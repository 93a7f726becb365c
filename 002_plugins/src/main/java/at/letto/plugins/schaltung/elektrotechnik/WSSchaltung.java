package at.letto.plugins.schaltung.elektrotechnik;

import at.letto.math.Werte;
import at.letto.math.complex.Transfer;
import at.letto.math.parser.Element;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.ZPSerie;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

/**
 * Elektrische Schaltung basierend auf den complexen Wechselstromgesetzen.
 * Zeichnen eines Zeigerdiagramms mit den wichtigsten Parametern.
 */
public class WSSchaltung extends Schaltung implements CalcableWS {

	/**
	 * Set only by calcZ; holds the frequency of the impedances last computed.
	 */
	private double f;						// Frequenz der letzten Berechnung

	public double getF() {
		return f;
	}

	public WSSchaltung(Element e) throws Exception {
		super(e);
	}

	/** Festlegen des Klemmenspannungswertes (nur bei Zweipol).
	 * @param U			Spannungswert
	 */
	public void setU(double U) {
		// Acts only on a two-terminal circuit; otherwise the call is silently ignored.
		if (this.isZweipol()) Z.get(0).setU(U);
	}


	/** Festlegen des Klemmenstromwertes (nur bei Zweipol).
	 * @param I			Stromwert
	 */
	public void setI(double I) {
		if (this.isZweipol()) Z.get(0).setI(I);
	}

	/** Aufruf der Liste aller Bauteile</br>
	 * jedes Bauteil ruft die Funktion für seine Kinderl auf (oder sich selbst)
	 * @param ZP		Vector<Zweipol> aller Schaltungsobjekte
	 */
	@Override
	public void calcBauteilListe(Vector<Zweipol> ZP) {
		for (Zweipol zx:Z) zx.calcBauteilListe(ZP);
	}

	/**
	 * Berechnet den Bereich von Spannung und Strom bei allen enthaltenen Bauteilen
	 */
	@Override
	public void calcZBR() {
		for (Zweipol zx:Z) zx.calcZBR();
	}

	/** Berechnung der Zweipol-Impedanzen bei der angegebenen Frequenz
	 * @param f		Frequenz
	 */
	@Override
	public void calcZ(double f) {
		this.f=f;
		for (Zweipol zx:Z) zx.calcZ(f);
	}

	/**
	 * Berechnung des Offsets, wenn enthalten.
	 */
	@Override
	public void calcOff () {
		if (isZweipol()) {
			Z.get(0).calcOff();
		}
	}

	/** Minima und Maxima der Klemmenspannung der Schaltung
	 * @return Bounds für die Klemmenspannung der Schaltung
	 */
	@Override
	public Bounds  getBoundsU()  {
		// Not a two-terminal circuit: returns the empty range 0..0 instead of null.
		if (isZweipol()) return Z.get(0).getBoundsU();
		return new Bounds(0.0,0.0);
	}

	/** Minima und Maxima des Klemmenstroms der Schaltung
	 * @return Bounds für den Klemmenstrom der Schaltung
	 */
	@Override
	public Bounds  getBoundsI()  {
		if (isZweipol()) return Z.get(0).getBoundsI();
		return new Bounds(0.0,0.0);
	}
	
	/**
	 * Only two-terminal circuits deliver a transfer function; in every other case the result is
	 * null.
	 */
	@Override
	public Transfer getTransferFunction(String param) {
		if (isZweipol()) {
			return Z.get(0).getTransferFunction(param);
		} else if (isVierpol()) {
		} else if (isVierpolAbgeschlossen()) {
		}
		return null;
	}




	/**
	 * Zeichnet ein Zeigerdiagramm der Schaltung
	 *
	 * @param g			Paintbrush für das Objekt
	 * @param x			X-Punkt in der Zeichnung für den oberen Rand des Objektes
	 * @param y			Y-Punkt in der Zeichnung für den oberen Rand des Objektes
	 * @param MU		Spannungsmaßstab
	 * @param MI		Strommaßstab
	 * @param text		Beschriftung zeichnen
	 * @param mode		Darstellungsmodus des Zeigerdiagramms
	 */
	@Override
	public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode) {
		if (isZweipol()) {
			// The phasor diagram is drawn from ZpRed, not from Z.get(0).
			ZpRed.paintZeigerdiagramm(g,x,y,MU,MI,text, mode);
		} else if (isVierpol()) {
		} else if (isVierpolAbgeschlossen()) {
		}
	}

	/**
	 * Legt fest, welcher Wert im Zeigerdiagramm sichtbar ist
	 * @param sicht		markiert die sichtbaren Werte (Eingabe), auch für die Patentlösung
	 */
	@Override
	public void ZeigerdiagrammSichtbarkeit(HashMap<String,String> sicht) {
		// After the visibility has been set, a series circuit takes over the current display of
		// its first element so that the current arrow is drawn only once, on the series
		// connection.
		if (isZweipol()) {
			// Aufrechterhalten der Zeigerpfeildaten bei Serienschaltung von Bauteilen
			ZpRed.ZeigerdiagrammSichtbarkeit(sicht);
			// Only without an explicit visibility map (sicht==null) is the setting carried over;
			// with a map ZpRed's own setting stays.
			if (sicht==null && ZpRed instanceof ZPSerie) {
				ZpRed.PrintI=ZpRed.getZVect().get(0).PrintI;
				ZpRed.PaintIPfeil=ZpRed.getZVect().get(0).PaintIPfeil;
				ZpRed.getZVect().get(0).PrintI=false;
			}
		}
		else if (isVierpol()) {
		} else if (isVierpolAbgeschlossen()) {
		}
	}

	/**
	 * Legt die Sichtbarkeit im Zeigerdiagramm fest
	 * @param sicht		markiert die sichtbaren Werte (Eingabe), auch für die Patentlösung
	 */
	public void ZeigerdiagrammSetSichtbarkeit(HashMap<String, String> sicht) {
		if (isZweipol())
			ZpRed.ZeigerdiagrammSetSichtbarkeit(sicht);
		else if (isVierpol()) {
		} else if (isVierpolAbgeschlossen()) {
		}
	}


	/* generiert einen String, der alle Gleichungen für ein Maxima-Script bildet */
	@Override
	public String getMaxima(PluginMaximaCalcModeDto pluginMaximaCalcMode)
	{
		// Alle nötigen Defaultdeklarationen
		String ret = "declare(s,complex)$";
		// The AC circuit only uses the Laplace system; DC and switch systems are not generated
		// here.
		GSMODE gsmode = GSMODE.LAPLACE;
		// allgemeine Gleichungen
		Vector<String> GS 	= new Vector<String>();		// GleichungsSystem der alle Einzelsysteme
		Vector<String> LV 	= new Vector<String>();		// Zugehöriger Lösungsvektor

		// Rekursiv alle Einzelsysteme aufrufen und zum Gesamtsystem hinzufügen
		for (Zweipol zp:Z) {
			GS.addAll( zp.getMaximaGSVect(GSMODE.LAPLACE) );
			LV.addAll( zp.getLoesungsVektor(GSMODE.LAPLACE,"") );
		}
		
		// Default-Fixwert Defintionen für ZPObjektVariable
		for (Zweipol zx:this.getBauteilListe()) {
			// wenn ein Fixwert definiert ist, der Variable direkt zuweisen
			if (zx instanceof ZPObjektVariable zo) {
				if (zo.getFixwert()!=null) {
					ret+=zx.getName()+":"+Werte.parseWert( zo.getFixwert());
					ret+="$";
				}
			}
		}		

		// doppelte Variablen beseitigen
		getMaximaVect(GS,LV,gsmode);

		// *************************************************************************************************************************
		// ************************************************ Laplace allgemein ******************************************************
		// *************************************************************************************************************************
		// LAPLACE DEFAULTS
		// LAPLACE Variablen resetten und die Typen der Variablen definieren
		ret+="kill(" + killLV(LV) + ")";
		ret+="$declare([" + killLV(LV) + "],complex)";

		// LAPLACE Lösungsschema zusammensetzen (GS und LV in Maxima-Format
		ret+="$GS:" + maximaGS(GS);
		ret+="$LV:" + maximaLV(LV);

		// s im Gleichungssystem durch %i*2*%pi*f ersetzen
		if (pluginMaximaCalcMode.preCalc) {
			if (pluginMaximaCalcMode.maxima)
				ret += "$GS:expand(ev(GS,s=%i*2.0*%pi*f)),numer";
			else
				ret += "$GS:ev(GS,s=%i*2.0*%pi*f)";
		}


		// lösen und verteilen auf Einzelvariablem
		ret+="$L:solve(GS,LV)";
		// With precalc the solution is expanded numerically again before it is distributed to the
		// individual variables.
		if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc)
			ret+="$L:expand(L),numer";
		ret+=maximaLoesung(LV,"L",pluginMaximaCalcMode);

		// Parameterabhängige Berechnungen von Ausgangsvariablen
		// Wenn U und I vorhanden P und Q berechnen
		String s="s=%i*2*%pi*f";
		// Gesamtschaltungs-Ergebnisse
		if(isZweipol()) {
			if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
				ret+="$Zges:expand(Ue/Ie),numer";
				ret+="$cZges:expand(ev(Zges," + s + ")),numer";
				ret+="$absZges:cabs(cZges),numer$argZges:carg(cZges),numer";
				ret+="$reZges:realpart(cZges),numer$imZges:imagpart(cZges),numer";
				// DC Wert für die Gesamtschaltung angeben
				if (!isLC()) ret += "$Rges:expand(Ue/Ie),numer";
			} else {
				ret+="$Zges:Ue/Ie";
				ret+="$cZges:cRectform(ratsimp(ev(Zges," + s + ")))";
				ret+="$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
				if (!isLC()) ret+="$Rges:Ue/Ie";
			}
		}
		// Einzel-Ergebnisse=>Zeigerdiagramm
		for (String l: LV) {
			if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
				ret+="$c" + l + ":expand(ev(" + l + "," + s + ")),numer";
				ret+="$abs" + l + ":cabs(c" + l + "),numer";
				ret+="$arg" + l + ":carg(c" + l + "),numer";
				ret+="$re" + l + ":realpart(c" + l + "),numer";
				ret+="$im" + l + ":imagpart(c" + l + "),numer";
				ret+="$s" + l + ":polynom(" + l + ",s)";
			} else {
				ret+="$c" + l + ":ratsimp(ev(" + l + "," + s + "))";
				ret+="$abs" + l + ":cAbs(c" + l + ")";
				ret+="$arg" + l + ":cArg(c" + l + ")";
				ret+="$re" + l + ":cRe(c" + l + ")";
				ret+="$im" + l + ":cIm(c" + l + ")";
				ret+="$s" + l + ":polynom(" + l + ",s,\"s-1\")";
			}
		}
		// für Wirkleistung, Scheinleistung und Blindleistung
		HashMap<String, boolean[]> parts = new HashMap<String, boolean[]>();
		for (String l: LV) { 
			// Names with only one character have no component name and are skipped.
			if (l.length()>1) {
				String name=l.substring(1);
				if (l.startsWith("U")) {
					boolean[] b = { true, false};
					if (parts.containsKey(name))
						b=parts.get(name);
					b[0]=true;
					parts.put(name, b);
				}
				if (l.startsWith("I")) {
					boolean[] b = { false, true};
					if (parts.containsKey(name))
						b=parts.get(name);
					b[1]=true;
					parts.put(name, b);
				}
			}
		}
		for (String name: parts.keySet()) {
			// Names beginning with LL, KS or Br get no power values.
			if (name.startsWith("LL") || name.startsWith("KS") || name.startsWith("Br"))
				continue;
			// With both voltage and current solved, the complex power S = U * conj(I) is computed,
			// e.g. U=10V, I=2A in phase gives S=P=20VA, Q=0.
			if (parts.get(name)[0] && parts.get(name)[1]) {
				// alle Größen haben
				if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
					ret+="$cS"+name+":expand(cU"+name+"*conjugate(cI"+name+")),numer";
					ret+="$S"+name+":cabs(cS"+name+"),numer";
					ret+="$argS"+name+":carg(cS"+name+"),numer";
					ret+="$P"+name+":realpart(cS"+name+"),numer";
					ret+="$Q"+name+":imagpart(cS"+name+"),numer";
				} else {
					ret+="$cS"+name+":cU"+name+"*cConjugate(cI"+name+")";
					ret+="$S"+name+":cAbs(cS"+name+")";
					ret+="$argS"+name+":cArg(cS"+name+")";
					ret+="$P"+name+":cRe(cS"+name+")";
					ret+="$Q"+name+":cIm(cS"+name+")";
				}
			} else if (name.startsWith("Q")) {
				if (parts.get(name)[0]) {
					if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
						ret += "$cS" + name + ":expand(cU" + name + "*conjugate(I" + name + ")),numer";
						ret += "$S" + name + ":cabs(cS" + name + "),numer";
						ret += "$argS" + name + ":carg(cS" + name + "),numer";
						ret += "$P" + name + ":realpart(cS" + name + "),numer";
						ret += "$Q" + name + ":imagpart(cS" + name + "),numer";
					} else {
						ret+="$cS"+name+":cU"+name+"*cConjugate(I"+name+")";
						ret+="$S"+name+":cAbs(cS"+name+")";
						ret+="$argS"+name+":cArg(cS"+name+")";
						ret+="$P"+name+":cRe(cS"+name+")";
						ret+="$Q"+name+":cIm(cS"+name+")";
					}
				} else if (parts.get(name)[1]) {
					// nur der Strom ist im Lösungsvektor
					if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
						ret+="$cS"+name+":expand(U"+name+"*conjugate(cI"+name+")),numer";
						ret+="$S"+name+":cabs(cS"+name+"),numer";
						ret+="$argS"+name+":carg(cS"+name+"),numer";
						ret+="$P"+name+":realpart(cS"+name+"),numer";
						ret+="$Q"+name+":imagpart(cS"+name+"),numer";
					} else {
						ret+="$cS"+name+":U"+name+"*cConjugate(cI"+name+")";
						ret+="$S"+name+":cAbs(cS"+name+")";
						ret+="$argS"+name+":cArg(cS"+name+")";
						ret+="$P"+name+":cRe(cS"+name+")";
						ret+="$Q"+name+":cIm(cS"+name+")";
					}
				}
			}
		}
		// allgemeine Einheiten wenn Maxima wirklich Maxima ist
		if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
			ret += "$//unit(s)=s-1";
			ret+="$//unit(U*,sU*)=V";
			ret+="$//unit(I*,sI*)=A";
			ret+="$//unit(cS*,S*)=VA";
			ret+="$//unit(argS*)=°";
			ret+="$//unit(P*)=W";
			ret+="$//unit(Q*)=VAr";
			ret+="$//unit(cS*,S*)=VA";
			ret += "$//unit(cU*)=V";
			ret += "$//unit(absU*)=V";
			ret += "$//unit(argU*)=°";
			ret += "$//unit(reU*)=V";
			ret += "$//unit(imU*)=V";
			ret += "$//unit(cI*)=A";
			ret += "$//unit(absI*)=A";
			ret += "$//unit(argI*)=°";
			ret += "$//unit(reI*)=A";
			ret += "$//unit(imI*)=A";
			ret += "$//unit(Zges)=Ohm";
			ret += "$//unit(cZges)=Ohm";
			ret += "$//unit(absZges)=Ohm";
			ret += "$//unit(argZges)=°";
			ret += "$//unit(reZges)=Ohm";
			ret += "$//unit(imZges)=Ohm";
			ret += "$//unit(Rges)=Ohm";
		}
		return ret;
	}

}
