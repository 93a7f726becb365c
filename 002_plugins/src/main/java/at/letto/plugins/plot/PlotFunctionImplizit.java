/*
 * Holds the expression of a function of two named variables, along with a unit for each variable
 * and a sample count for each variable (1000 by default). setAchsen binds the first variable to a
 * horizontal axis and the second to a vertical axis. When no matching axis exists, it creates a
 * linear -10 to 10 axis and appends it to the shared list. calcEinheit then writes the two
 * variable units onto those axes, so it needs setAchsen to run first. getConstants reports the
 * names in the expression other than the two variables and the math constants.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.Einheit;

import java.util.Vector;

/**
 * a unique pair of var values must have a unique function value z = functionValue(var1,var2)
 * Default value can be used for unit analysis
 */
public class PlotFunctionImplizit extends PlotFunction {

    public final String[] vars;
    public final CalcErgebnis function;
    /**
     * Index 0 belongs to the first variable and index 1 to the second; both start unitless.
     */
    public Einheit[] varEinheit = new Einheit[]{Einheit.EINS, Einheit.EINS};
    public Einheit funcEinheit = Einheit.EINS;
    public boolean[][] erg;
    public int[] n;


    /**
     * @param name       function name (should be a valid variable or empty String or null)
     * @param firstVar  name of the first var
     * @param secoundVar name of the secound var
     * @param function   expression representing the function
     */
    public PlotFunctionImplizit(String name, String firstVar, String secoundVar, CalcErgebnis function) {
        this.name = name;
        this.vars = new String[]{firstVar, secoundVar};
        // The same order as vars: sample count of the first variable, then of the second.
        n = new int[]{1000, 1000};
        this.function = function;
    }


    @Override
    public Vector<String> getConstants() {
        // Starts from every name used in the expression; the two variables and the math constants
        // are then taken out, leaving free parameters.
        Vector<String> ret = function.varsVector();
        for (String v : vars) ret.remove(v);
        for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet()) ret.remove(c);
        return ret;
    }


    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        boolean found = false;
        // The loop does not stop at the first match, so if several horizontal axes carry the
        // variable's name, the last one is used.
        for (int i = 0; i < achsen.size(); i++) {
            Achse a = achsen.get(i);
            if (a.getVar().equals(vars[0]) && a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) {
                xAchse = a;
                found = true;
            }
        }
        if (!found) {
            xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10, Achse.SKALA.LINEAR, vars[0], Einheit.EINS);
            achsen.add(xAchse);
        }
        found = false;
        for (int i = 0; i < achsen.size(); i++) {
            Achse a = achsen.get(i);
            if (a.getVar().equals(vars[1]) && a.orientierung == Achse.ORIENTIERUNG.VERTIKAL) {
                yAchse = a;
                found = true;
            }
        }
        if (!found) {
            // The vertical default is given its range as 10 to -10, the reverse of the horizontal
            // axis's order.
            yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10, Achse.SKALA.LINEAR, vars[1], Einheit.EINS);
            achsen.add(yAchse);
        }
    }

    @Override
    public void setParameterEinheit(String var, Einheit e) {
        // A name that matches neither variable is ignored.
        if (var.equals(vars[0])) varEinheit[0] = e;
        if (var.equals(vars[1]))
            varEinheit[1] = e;
    }

    @Override
    public void calcEinheit(VarHash vars) {
        // xAchse and yAchse are set only by setAchsen and may be null before it has run; units
        // from calcEinheit's own VarHash argument are not used.
        xAchse.setEinheit(varEinheit[0]);
        yAchse.setEinheit(varEinheit[1]);
    }

    @Override
    public void setWerteAnzahl(int n, String var) {
        // The two-element unit array sets the number of variables. The given name is trimmed
        // before comparison, but the stored names are not.
        for (int i = 0; i < varEinheit.length; i++) {
            if (var.trim().equals(vars[i])) {
                this.n[i] = n;
            }
        }
    }


    @Override
    public String toString() {
        return name + "(" + vars[0] + "," + vars[1] + "):" + function;
    }
}
