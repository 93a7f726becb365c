/*
 * Holds a parametric curve: one parameter variable and two expressions that give the x and y
 * coordinates. setAchsen binds the curve to the horizontal axis named "x", the vertical axis named
 * "y" and a parameter axis named after the parameter. Any of these that is missing is created as a
 * linear -10 to 10 axis and appended to the shared list. calcEinheit then puts the parameter unit
 * and the two function units onto those three axes, so it needs setAchsen to run first. The sample
 * count n starts at 1000 and can be changed through setWerteAnzahl.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.Einheit;

import java.util.Vector;

/**
 * funcionX and functionY for a defined parameter domain with par values in (start,step,end)
 * Default value can be used for unit analysis
 */
public class PlotFunctionParametric2D extends PlotFunction {

    public final String var;
    public final CalcErgebnis functionX;
    public final CalcErgebnis functionY;
    /**
     * Only varEinheit is changed, through setParameterEinheit; the two function units keep their
     * unitless defaults in this class.
     */
    public Einheit varEinheit = Einheit.EINS;
    public Einheit funcXEinheit = Einheit.EINS;
    public Einheit funcYEinheit = Einheit.EINS;
    /**
     * Number of parameter samples, matched by parameter name in setWerteAnzahl.
     */
    public int n;
    public Achse pAchse;
    public double[] par;
    public double[] ergX;
    public double[] ergY;


    /**
     * @param name      function name (should be a valid variable or empty String or null)
     * @param var       all unique variable value must have a unique set of functionX and functionY values
     * @param functionX result for x-values
     * @param functionY result for y-values
     */
    public PlotFunctionParametric2D(String name, String var, CalcErgebnis functionX, CalcErgebnis functionY) {
        this.name = name;
        this.var = var;
        this.functionX = functionX;
        this.functionY = functionY;
        n = 1000;
    }


    @Override
    public Vector<String> getConstants() {
        // The names of the y expression are merged into those of the x expression, skipping names
        // already present. For example, x = r*cos(t) and y = r*sin(t) with parameter t yield only
        // r, because the math constants are removed as well.
        Vector<String> ret = functionX.varsVector();
        for (String v : functionY.varsVector()) {
            boolean found = false;
            for (String r : ret) if (r.equals(v)) found = true;
            if (!found) ret.add(v);
        }
        ret.remove(var);
        for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet()) ret.remove(c);
        return ret;
    }


    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        boolean found = false;
        for (int i = 0; i < achsen.size(); i++) {
            Achse a = achsen.get(i);
            // The axes are looked up by the fixed names "x" and "y", whatever the parameter is
            // called; as in the other searches, the last match wins.
            if (a.getVar().equals("x") && a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) {
                xAchse = a;
                found = true;
            }
        }
        if (!found) {
            xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10, Achse.SKALA.LINEAR, "x", Einheit.EINS);
            achsen.add(xAchse);
        }
        found = false;
        for (int i = 0; i < achsen.size(); i++) {
            Achse a = achsen.get(i);
            if (a.getVar().equals("y") && a.orientierung == Achse.ORIENTIERUNG.VERTIKAL) {
                yAchse = a;
                found = true;
            }
        }
        if (!found) {
            yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10, Achse.SKALA.LINEAR, "y", Einheit.EINS);
            achsen.add(yAchse);
        }
        found = false;
        for (int i = 0; i < achsen.size(); i++) {
            Achse a = achsen.get(i);
            if (a.getVar().equals(var) && a.orientierung == Achse.ORIENTIERUNG.PARAMETER) {
                pAchse = a;
                found = true;
            }
        }
        if (!found) {
            // A missing parameter axis is always created with length 1000, independent of width
            // and height.
            pAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.PARAMETER, 1000, -10, 10, Achse.SKALA.LINEAR, var, Einheit.EINS);
            achsen.add(pAchse);
        }
    }

    @Override
    public void setParameterEinheit(String var, Einheit e) {
        // A unit for any name other than the parameter is ignored.
        if (var.equals(this.var)) varEinheit = e;
    }

    @Override
    public void calcEinheit(VarHash vars) {
        // pAchse, xAchse and yAchse are set only by setAchsen.
        pAchse.setEinheit(varEinheit);
        xAchse.setEinheit(funcXEinheit);
        yAchse.setEinheit(funcYEinheit);
    }

    @Override
    public void setWerteAnzahl(int n, String var) {
        // The given name is trimmed before comparison, but the stored parameter name is not.
        if (var.trim().equals(this.var)) {
            this.n = n;
        }
    }


    @Override
    public String toString() {
        return name + "(" + var + "):[" + functionX + "," + functionY + "]";
    }
}
