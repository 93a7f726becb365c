package at.letto.plugins.schaltung.elektrotechnik;

import at.letto.math.Werte;
import at.letto.math.parser.Element;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.util.Vector;

/**
 * Elektrische Schaltung basierend auf den komplexen Gleichstromgesetzen
 */
public class GSSchaltung extends Schaltung implements CalcableGS {

	public GSSchaltung(Element e) throws Exception {
		super(e);
	}

	@Override
	public void calcBauteilListe(Vector<Zweipol> ZP) {
		for (Zweipol zx:Z) zx.calcBauteilListe(ZP);
	}

	/* generiert einen String, der alle Gleichungen für ein Maxima-Script bildet */
	@Override
	public String getMaxima(PluginMaximaCalcModeDto pluginMaximaCalcMode)
	{
		// Alle nötigen Defaultdeklarationen
		String ret = "declare(s,complex)$";
		boolean isLC = isLC();
		int numberSwitches= numberSwitches();

		// allgemeine Gleichungen für die Simulation in Laplace
		Vector<String> GS 	= new Vector<String>();		// GleichungsSystem der alle Einzelsysteme
		Vector<String> LV 	= new Vector<String>();		// Zugehöriger Lösungsvektor

		// allgemeine Gleichungen für die Simulation im AP
		Vector<String> GSAP 	= new Vector<String>();		// GleichungsSystem des ArbeitsPunktes
		Vector<String> LVAP 	= new Vector<String>();		// Zugehöriger Lösungsvektor des ArbeitsPunktes
		
		// Gleichungen für die Simulation bei Null-Plus (nur wenn Schalter enthalten sind)
		Vector<String> GSNP 	= new Vector<String>();		// GleichungsSystem bei t=0+
		Vector<String> LVNP 	= new Vector<String>();		// Zugehöriger Lösungsvektor bei t=0+

		// Gleichungen für die Simulation bei Unendlich (nur wenn Schalter enthalten sind)
		Vector<String> GSINF 	= new Vector<String>();		// GleichungsSystem bei t=unendlich
		Vector<String> LVINF 	= new Vector<String>();		// Zugehöriger Lösungsvektor bei t=unendlich
		
		// Gleichungen für Laplace mit Schaltern
		Vector<String> GSS 	= new Vector<String>();		// GleichungsSystem für Laplace mit Schaltern
		Vector<String> LVS 	= new Vector<String>();		// Zugehöriger Lösungsvektor für Laplace mit Schaltern

		// Rekursiv alle Einzelsysteme aufrufen und zum Gesamtsystem hinzufügen
		for (Zweipol zp:Z) {
			GS.addAll( zp.getMaximaGSVect(GSMODE.LAPLACE) );
			LV.addAll( zp.getLoesungsVektor(GSMODE.LAPLACE,"") );
			GSAP.addAll( zp.getMaximaGSVect(GSMODE.DC) );
			LVAP.addAll( zp.getLoesungsVektor(GSMODE.DC,"") );
			// Gleichungssysteme für Null-Plus, Unendlich und Laplace mit Schaltern
			if (numberSwitches >0) {
				GSNP.addAll( zp.getMaximaGSVect(GSMODE.SWITCH_NULL_PLUS) );
				LVNP.addAll( zp.getLoesungsVektor(GSMODE.SWITCH_NULL_PLUS,"") );
				
				GSINF.addAll( zp.getMaximaGSVect(GSMODE.SWITCH_INF) );
				LVINF.addAll( zp.getLoesungsVektor(GSMODE.SWITCH_INF,"") );

				GSS.addAll( zp.getMaximaGSVect(GSMODE.SWITCH_LAPLACE) );
				LVS.addAll( zp.getLoesungsVektor(GSMODE.SWITCH_LAPLACE,"") );
			}
		}

		// doppelte Variablen beseitigen
		getMaximaVect(GS,LV,GSMODE.LAPLACE);
		getMaximaVect(GSAP,LVAP,GSMODE.DC);
		if (numberSwitches>0) {
			getMaximaVect(GSNP,LVNP,GSMODE.SWITCH_NULL_PLUS);
			getMaximaVect(GSINF,LVINF,GSMODE.SWITCH_INF);
			getMaximaVect(GSS,LVS,GSMODE.SWITCH_LAPLACE);
		}

		// Default-Fixwert Defintionen für ZPObjektVariable
		for (Zweipol zx:this.getBauteilListe()) {
			// wenn ein Fixwert definiert ist, der Variable direkt zuweisen
			if (zx instanceof ZPObjektVariable zo) {
				if (zo.getFixwert()!=null) {
					ret+=zx.getName()+":"+Werte.parseWert(zo.getFixwert());
					ret+="$";
				}
			}
		}
		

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

		// lösen und verteilen auf Einzelvariablem
		ret+="$L:solve(GS,LV)";
		ret+=maximaLoesung(LV,"L",pluginMaximaCalcMode);

		// DC-Defaultwerte setzen
		if (!isLC) {
			ret+="$dcUe:Ue";
		}
		
		// *************************************************************************************************************************
		// ******************************************************** DC *************************************************************
		// *************************************************************************************************************************
		ret+="$kill(" + killLV(LVAP) + ")";
		ret+="$GSAP:" + maximaGS(GSAP);
		ret+="$LVAP:" + maximaLV(LVAP);
		ret+="$LAP:solve(GSAP,LVAP)";
		ret+=maximaLoesung(LVAP,"LAP",pluginMaximaCalcMode);


		// *************************************************************************************************************************
		// *********************************** NULLPLUS Wechselstrom Gesamt ********************************************************
		// *************************************************************************************************************************
		// Variablen nur verwenden wenn SWITCH enthalten ist
		if (numberSwitches > 0) {
			// DC-Defaultwerte für Null-Plus, Unendlich und Laplace mit Schaltern setzen
			ret+="$npUe:dcUe";
			ret+="$infUe:dcUe";
			ret+="$sUe:dcUe";

			ret+="$kill(" + killLV(LVNP) + ")";
			ret+="$GSNP:" + maximaGS(GSNP);
			ret+="$LVNP:" + maximaLV(LVNP);
			ret+="$LNP:solve(GSNP,LVNP)";
			ret+=maximaLoesung(LVNP,"LNP",pluginMaximaCalcMode);

			// *************************************************************************************************************************
			// *************************************** INFINITY Wechselstrom Gesamt ****************************************************
			// *************************************************************************************************************************

			ret+="$kill(" + killLV(LVINF) + ")";
			ret+="$GSINF:" + maximaGS(GSINF);
			ret+="$LVINF:" + maximaLV(LVINF);
			ret+="$LINF:solve(GSINF,LVINF)";
			ret+=maximaLoesung(LVINF,"LINF",pluginMaximaCalcMode);
	
			// *************************************************************************************************************************
			// ****************************************** Laplace mit Schaltern Wechselstrom Gesamt ************************************
			// *************************************************************************************************************************

			// Laplace-Variablen mit Schaltern resetten
			ret+="$kill(" + killLV(LVS) + ")";
			ret+="$GSS:" + maximaGS(GSS);
			ret+="$LVS:" + maximaLV(LVS);
			ret+="$LS:solve(GSS,LVS)";
			ret+=maximaLoesung(LVS,"LS",pluginMaximaCalcMode);
		}

		// Parameterabhängige Berechnungen von Ausgangsvariablen
		String s="s=%i*2*%pi*f";
		// Gesamtschaltungs-Ergebnisse
		if(isZweipol()) {
			// Only with real Maxima and precalculation is the value evaluated numerically with
			// numer; otherwise the c* helper functions stay symbolic.
			if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
				ret+="$Zges:expand(Ue/Ie),numer";
				ret+="$cZges:expand(ev(Zges," + s + ")),numer";
				ret+="$absZges:cabs(cZges),numer$argZges:carg(cZges),numer";
				ret+="$reZges:realpart(cZges),numer$imZges:imagpart(cZges),numer";
				// DC Wert für die Gesamtschaltung angeben
				ret+="$Rges:expand(dcUe/dcIe),numer";
			} else {
				ret+="$Zges:Ue/Ie";
				ret+="$cZges:cRectform(ratsimp(ev(Zges," + s + ")))";
				ret+="$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
				ret+="$Rges:dcUe/dcIe";
			}
		}
		// Einzel-Ergebnisse=>Zeigerdiagramm
		if (isLC) {
			for (String l: LV) {
				if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
					ret+="$c" + l + ":expand(ev(" + l + "," + s + ")),numer";
					ret+="$abs" + l + ":cabs(c" + l + "),numer";
					ret+="$arg" + l + ":carg(c" + l + "),numer";
					ret+="$re" + l + ":realpart(c" + l + "),numer";
					ret+="$im" + l + ":imagpart(c" + l + "),numer";
					// sX is the result as a polynomial in s; the variant without precalc
					// additionally passes the unit string "s-1".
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
		}
		// allgemeine Einheiten wenn Maxima wirklich Maxima ist
		if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
			ret+="$//unit(s)=s-1";
			ret+="$//unit(U*)=V";
			ret+="$//unit(I*)=A";
			ret+="$//unit(*Ue*)=V";
			ret+="$//unit(*Ie*)=A";
			ret+="$//unit(sU*)=V";
			ret+="$//unit(cU*)=V";
			ret+="$//unit(absU*)=V";
			ret+="$//unit(argU*)=°";
			ret+="$//unit(reU*)=V";
			ret+="$//unit(imU*)=V";
			ret+="$//unit(cI*)=A";
			ret+="$//unit(absI*)=A";
			ret+="$//unit(argI*)=°";
			ret+="$//unit(reI*)=A";
			ret+="$//unit(imI*)=A";
			ret+="$//unit(Zges)=Ohm";
			ret+="$//unit(cZges)=Ohm";
			ret+="$//unit(absZges)=Ohm";
			ret+="$//unit(argZges)=°";
			ret+="$//unit(reZges)=Ohm";
			ret+="$//unit(imZges)=Ohm";
			ret+="$//unit(Rges)=Ohm";
		}
		return ret;
	}

}
