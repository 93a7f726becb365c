/*
 * Plots a complex-valued function of one real variable as real and imaginary parts and as
 * magnitude and phase. The constructor fixes variable and expression, turning a function of s into
 * one of w. setAchsen finds or creates the five axes, and calcEinheit, which dereferences them and
 * so must run after it, derives the units they show. Samples go through setErg into four result
 * arrays that must already be allocated.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.awt.Color;
import java.util.Vector;

public class PlotFunctionComplex extends PlotFunction {

	// konstante Attribute
	public final String                   var;                  // Variable

	public final CalcErgebnis             function;
 

    public Einheit      varEinheit = Einheit.EINS;
    public Einheit      funcEinheit = Einheit.EINS;
	// berechnete Attribute
	public Achse          pAchse,bAchse,aAchse;
	public int            n; // Anzahl der Berechnungspunkte
	public double[]       par,ergRe,ergIm,ergAbs,ergArg;	
    Color                 argColor = Color.red;
    float                 argStroke = 2;
	
	/**
	 * Each array is bounds-checked on its own, so an out-of-range index is skipped silently for
	 * that array only.
	 */
	public void setErg(int index, Complex erg) {
		if (index<ergRe.length && index>=0) ergRe[index] = erg.getReal();
		if (index<ergIm.length && index>=0) ergIm[index] = erg.getImag();
		if (index<ergAbs.length && index>=0) ergAbs[index] = erg.getAbs();
		if (index<ergArg.length && index>=0) {
			// The phase is unwrapped against the previous index, so samples should be written in
			// ascending order; index 0 keeps the raw argument.
			if (index==0) ergArg[index] = erg.getArg();
			else {
				// Phase stetig an den vorigen Wert anschließen
				double argalt = ergArg[index-1];
				double arg = erg.getArg();
				// Shifts by whole turns until the jump is at most pi; previous 3.0 and raw -3.0
				// differ by 6.0, so 2*pi is added giving about 3.283, a jump of about 0.283, and
				// the loop stops.
				while (Math.abs(arg-argalt)>Math.PI) {
					if (arg<argalt) arg += 2*Math.PI;
					else arg += -2*Math.PI;
				}
				ergArg[index] = arg;
			}
		}
	}


	/**
	 * neue Function-Kurve f für pvar
	 * @param name        Name der Kurve
	 * @param pvar        Parameter
	 * @param f           Function-Funktion
	 */
	public PlotFunctionComplex  (String name, String pvar, CalcErgebnis f) {
	    this.name      = name;
	    // For the parameter s the expression is wrapped in ev(...,s=i*w) and evaluated in MAXIMA
	    // mode with the math constants, so the stored function and every later lookup by variable
	    // name use w.
	    if (pvar.equals("s")) {
			var = "w";
			CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.MAXIMA);
			VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
			CalcErgebnis newfunction;
			newfunction = Calculate.calculate("ev("+f+",s=i*w)",v,cp);
			function = newfunction;
	    } else {
			var            = pvar;
			function       = f;
	    }
		n              = 1000;
	}
 
	/**
	 * liest die vorhandenen Konstanten und Variable, die nicht bei den benötigten
	 * Werten vorkommt nicht in der Liste vermekt wird
	 * @return Liste der Konstanten
	 */
    @Override
	public Vector<String> getConstants() {
    	Vector<String> ret = function.varsVector();
    	ret.remove(var);
    	for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet()) ret.remove(c);
    	return ret;
	}
	
	/**
	 * erstellt und setzt die Achsen der Kurve. Für jede Kurve wird mindenstens eine neue
	 * Achse (wenn noch keine passende enthalten ist) erzeugt. Pro Parameter wird eine ParameterAchse
	 * erzeugt
	 * @param yAchsen Liste der bereits erstellten Achsen
	 * @param width   default-Breite der Zeichnung
	 * @param height  default-Höhe der Zeichnung
	 */
    @Override
	public void setAchsen(Vector<Achse> yAchsen, int width, int height) {
		boolean found = false;
		// Re and Im axes are matched by name and orientation, giving each complex function its own
		// pair; if several match, the last in the list wins.
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			if (a.getVar().equals(("Re"+name)) && a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) {
				xAchse = a;
				found = true;
			}
		}
		if (!found) {
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10, Achse.SKALA.LINEAR,"Re"+name, Einheit.EINS);
			yAchsen.add(xAchse);
		}
		
		found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			if (a.getVar().equals(("Im"+name)) && a.orientierung == Achse.ORIENTIERUNG.VERTIKAL) {
				yAchse = a;
				found = true;
			}
		}
		if (!found) {
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10, Achse.SKALA.LINEAR, "Im"+name, Einheit.EINS);
			yAchsen.add(yAchse);
		}
		
		// The parameter, angle and magnitude axes are matched by orientation alone, so all complex
		// functions in one list share them once created.
		found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			if (a.orientierung == Achse.ORIENTIERUNG.PARAMETER) {
				pAchse = a;
				found = true;
			}
		}
		if (!found) {
			pAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.PARAMETER, width, -10, 10, Achse.SKALA.LOG,"frequency",Einheit.EINS);
			pAchse.setMinMaxSkala(-1, 4);			
			yAchsen.add(pAchse);
		}
		
		found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			if (a.orientierung == Achse.ORIENTIERUNG.WINKEL) {
				aAchse = a;
				found = true;
			}
		}
		if (!found) {
			// The angle axis gets the unit parsed from the degree sign, while its range is given
			// as pi to -pi, the radian scale setErg's unwrapping uses.
			aAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.WINKEL, height, 10, -10, Achse.SKALA.LINEAR, "arg", Einheit.EINS);
			aAchse.setEinheit(Einheit.parseEinheit("\u00b0"));
			aAchse.setMinMaxSkala(Math.PI, -Math.PI);			
			yAchsen.add(aAchse);
		}
		
		found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			if (a.orientierung == Achse.ORIENTIERUNG.BETRAG) {
				bAchse = a;
				found = true;
			}
		}
		if (!found) {
			bAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.BETRAG, height, 10, -10, Achse.SKALA.dB, "abs", Einheit.EINS);
			bAchse.setMinMaxSkala(20, -40);			
			yAchsen.add(bAchse);
		}
		
	}	
		
    @Override
	public String toString() {
		return name+"("+var+"):"+function; 
	}

    @Override
	public void setParameterEinheit(String var, Einheit e) {
		if (var.equals(this.var)) varEinheit = e;
	}

    @Override
	public void calcEinheit(VarHash vars) {
        if (function instanceof CalcNumerical) funcEinheit = ((CalcNumerical)function).originalEinheit();
        
		if (function instanceof CalcSymbol) {

			
			// The plot variable is listed first with varEinheit, then each other variable once
			// with the unit of its value in vars; any check result other than OK with a numeric
			// unit throws a RuntimeException.
			Vector<FunctionParameter> fp = new Vector<FunctionParameter>();
			fp.add(new FunctionParameter(var, varEinheit));
			for (String v : function.varsVector()) {
				boolean found = false;
				for (FunctionParameter f : fp) {
					if (f.getName().equals(v)) found = true;
				}
				if (!found) fp.add(new FunctionParameter(v, vars.getErgebnis(v).originalEinheit()));
			}
			CalcSymbol.EinheitsCheck ch = ((CalcSymbol)function).checkEinheit(fp,new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.MAXIMA));
			if (ch.getResult() != CalcSymbol.EinheitsCheck.RESULT.OK || !(ch.getEinheit() instanceof RechenEinheitNumeric)) throw new RuntimeException("Einheitenfehler in "+function);
			RechenEinheitNumeric re = (RechenEinheitNumeric)ch.getEinheit();
			Einheit eh = re.getOptEinheit();
			funcEinheit = eh;
				
		}
		// in die Achsen übernehmen:
		yAchse.setEinheit(funcEinheit);
		xAchse.setEinheit(funcEinheit);
		pAchse.setEinheit(varEinheit);
	}
	
    @Override
	public void setWerteAnzahl(int n, String var) {
		// After the s-to-w substitution the name that changes n is w, not s.
		if (var.trim().equals(this.var)) this.n = n;		
	}
		
}
