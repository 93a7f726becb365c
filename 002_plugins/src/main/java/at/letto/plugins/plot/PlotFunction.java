package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.Einheit;
import at.letto.plugins.dto.PluginQuestionDto;

import java.awt.Color;
import java.util.Vector;

/**
 * einzelner Function-Graph (oder mehrere für Real- und Imaginärteil oder Magnitude und Phase)
 *
 */


public abstract class PlotFunction implements Cloneable {

    /**
     * Shallow copy: axes, color and subclass arrays stay shared with the original.
     */
    public PlotFunction clone () throws CloneNotSupportedException { return (PlotFunction)super.clone(); }

    // abstract methods
    public abstract Vector<String> getConstants();
    public abstract void setAchsen(Vector<Achse> achsen, int width, int height);
    public abstract void setParameterEinheit(String var, Einheit einheit);
    public abstract void calcEinheit(VarHash vars);
    public abstract void setWerteAnzahl(int anzahl, String var);

    // Attributes

    /**
     * stroke für die Bildpunkte
     */
    public float    stroke      = 2;     // stroke für die Zeichung der geraden Längen

    /**
     * Color.red is immutable, so sharing it between instances and clones is harmless.
     */
    public Color    color       = Color.red;

    public String   style       = "";
    public String   pointstyle  = "";

    public String   name;
    /**
     * Both legends default to null so getLegend can fall back to the name.
     */
    public String   legend      = null; // falls Legende anders sein soll, als der Funktionsname
    public String   texlegend   = null; // -"-  docx

    public Achse    xAchse;
    public Achse    yAchse;

    public int      fill        = 0;

    public PlotFunction getPlotFunction(PluginQuestionDto q) {
        return this;
    }


    /**
     * erzeugt eine neue PlotFunction aus f(var)
     * @param name Name der Funktion
     * @param var Variable
     * @param f auszuzeichnende Funktion
     * @return neue PlotFunction
     */
    public static PlotFunction newPlotFunction(String name, String var, CalcErgebnis f) {
        // Java pattern matching binds sv; a two-component vector becomes a parametric curve
        // (x(var), y(var)), any other dimension is rejected.
        if (f instanceof CalcVector sv) {
            if (sv.getDimension()==2) {
                return new PlotFunctionParametric2D(name, var, sv.get(0), sv.get(1));
            }
            throw new RuntimeException ("ung\u00fcltige Function "+f);
        }
        return new PlotFunction2D(name, var, f);
    }

    public static PlotFunction newPlotFunction(String name, String var1, String var2, CalcErgebnis f, PluginQuestionDto q) {
        // Vector or matrix data is drawn as points with two variables.
        if (f instanceof CalcVector || f instanceof CalcMatrix) {
            return new PlotFunctionPunkte(name, var1, var2, f);
        }
        try {
            // A failed cast of a non-SymbolFunction throws, is caught, and falls through to the
            // implicit curve; any exception from the drawing constructors does the same.
            SymbolFunction func = (SymbolFunction)f;
            switch (func.getName()) {
                case "imgfor"  : return new PlotFunctionDrawingFor (name, var1, var2, func, q);
                case "imgif"   : return new PlotFunctionDrawingIf  (name, var1, var2, func, q);
                case "imgfunc" : return new PlotFunctionDrawingFunc(name, var1, var2, func, q);
                default : return new PlotFunctionDrawing (name, var1, var2, func, q);
            }
        } catch (Exception e) {}
        // keine Zeichenfunktion: als implizite Funktion darstellen
        return new PlotFunctionImplizit(name, var1, var2, f);
    }

    /**
     * liefert den Legendentext oder den Funktionsnamen
     * @return legend
     */
    public String getLegend() {
        // A null legend falls back to the name; an empty legend string is kept as is.
        if (legend==null) return name;
        return legend;
    }
}
