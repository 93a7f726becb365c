package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.Vector;

/**
 * Function f(x)
 * 
 *
 */


public class PlotFunction2D extends PlotFunction {

	// konstante Attribute
	public final String                   var;                  // Variable

	public final CalcErgebnis             function;
 

    public Einheit      varEinheit = Einheit.EINS;
    public Einheit      funcEinheit = Einheit.EINS;
	// berechnete Attribute
	/**
	 * Anzahl der Berechnungspunkte
	 */
	public int            n; // Anzahl der Berechnungspunkte
	public double[]       par,erg;	



	/**
	 * neue Function-Kurve f für par
	 * @param name        Name der Kurve
	 * @param par         Parameter
	 * @param f           Function-Funktion
	 */
	public PlotFunction2D  (String name, String par, CalcErgebnis f) {
	    this.name      = name;
		var            = par;
		function       = f;
		// 1000 sample points unless changed by setWerteAnzahl for this variable.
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
    	// Removes only the first occurrence of the variable and of each math constant.
    	ret.remove(var);
    	for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet()) ret.remove(c);
    	return ret;
	}
	
	/**
	 * erstellt und setzt die beiden Achsen der Kurve. Für jede Kurve wird mindenstens eine neue
	 * Achse (wenn noch keine passende enthalten ist) erzeugt.
	 * @param yAchsen Liste der bereits erstellten Achsen
	 * @param width   default-Breite der Zeichnung
	 * @param height  default-Höhe der Zeichnung
	 */
    @Override
	public void setAchsen(Vector<Achse> yAchsen, int width, int height) {
		boolean found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			// If several horizontal axes carry this variable, the last match wins; none matching
			// creates a default -10..10 axis, added to the shared list so later curves reuse it.
			if (a.getVar().equals((var)) && a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) {
				xAchse = a;
				found = true;
			}
		}
		if (!found) {
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10,Achse.SKALA.LINEAR,var, Einheit.EINS);
			yAchsen.add(xAchse);
		}
		found = false;
		for (int i=0; i<yAchsen.size() ;i++) {
			Achse a = yAchsen.get(i);
			// The y axis is keyed by the function name, so curves with the same name share one
			// vertical axis.
			if (a.getVar().equals((name)) && a.orientierung == Achse.ORIENTIERUNG.VERTIKAL) {
				yAchse = a;
				found = true;
			}
		}
		if (!found) {
			// Vertical axes are given as 10 down to -10, presumably because pixel rows grow
			// downward.
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10, Achse.SKALA.LINEAR, name, Einheit.EINS);
			yAchsen.add(yAchse);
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
        if (function instanceof CalcNumerical && funcEinheit==null) funcEinheit = ((CalcNumerical)function).rechenEinheit().getOptEinheit();
        
		if (function instanceof CalcSymbol) {
			CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
			CalcErgebnis func = function.insertVars(vars,cp).optimize(vars,cp);

			boolean foundEinheit = false;
			VarHash pars = new VarHash();
			// var auf 1 mit richtiger Einheit setzen:
			CalcErgebnis p = new CalcDoubleEinheit(1,varEinheit);
			pars.put(var, p);
			func = func.insertVars(pars,cp).optimize(pars,cp);

			// 1. versuche einfache Bestimmung aus dem Ergebnis:

			if (func instanceof CalcNumerical) {
				Einheit fe = null;
				fe = ((CalcNumerical)func).originalEinheit();
			    if (fe==null) fe = ((CalcNumerical)func).rechenEinheit().getOptEinheit();
			    if (fe!=null) {
					funcEinheit = fe;
					foundEinheit = true;
			    }
			}

			// 2. Ziehe functionparameter und setze diese
			if (!foundEinheit) {
				Vector<FunctionParameter> fp = new Vector<FunctionParameter>();
				fp.add(new FunctionParameter(var, varEinheit));
				for (String v : function.varsVector()) {
					boolean found = false;
					for (FunctionParameter f : fp) {
						if (f.getName().equals(v)) found = true;
					}
					if (!found) {
						// Every other variable must be present in vars; its unit comes from the
						// fully optimized value, falling back to the computed unit when no
						// original unit is set.
						CalcErgebnis ce = vars.getErgebnis(v).optimize(new CalcParams(ZielEinheit.OPTMODE.FULL));
						Einheit eh = ce.originalEinheit();
						if (eh==null) {
						    RechenEinheitNumeric re = ce.rechenEinheit();
						    eh = re.getOptEinheit();
						}
						fp.add(new FunctionParameter(v,eh));
					}
				}
				CalcSymbol.EinheitsCheck ch = ((CalcSymbol)function).checkEinheit(fp,new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.MAXIMA));
				// Reached only if substituting 1 with the parameter's unit did not give a numeric
				// result; then the units are derived symbolically and any mismatch aborts with a
				// RuntimeException.
				if (ch.getResult() != CalcSymbol.EinheitsCheck.RESULT.OK || !(ch.getEinheit() instanceof RechenEinheitNumeric)) throw new RuntimeException("Einheitenfehler in "+function);
				RechenEinheitNumeric re = (RechenEinheitNumeric)ch.getEinheit();
				Einheit eh = re.getOptEinheit();
				funcEinheit = eh;
			}
		}
		// in die Achsen übernehmen:
        if ((yAchse.getEinheit()==null || !yAchse.getEinheit().equalsDimension(funcEinheit)) && !yAchse.einheitforce) yAchse.setEinheit(funcEinheit);
		if (!xAchse.einheitforce) xAchse.setEinheit(varEinheit);
	}

    @Override
	public void setWerteAnzahl(int n, String var) {
		// The given name is trimmed but this.var is not, so a stored name with spaces never
		// matches.
		if (var.trim().equals(this.var)) this.n = n;		
	}
		
}
