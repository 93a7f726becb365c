/*
 * Combines several drawings into one. prepare turns each parameter that calls a drawing function
 * into its own prepared child. Constants, axes, units and painting are then forwarded to those
 * children in list order. paint gives each child this drawing's axes, paints it, and joins the
 * non-null messages with ", ". It returns null when there are no children or every child returns
 * null. Calls made before prepare act on the empty list that the field starts with.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.einheiten.Einheit;
import at.letto.plugins.dto.PluginQuestionDto;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Zeichnung einer Funktion
 * plotdrawing(name,var,varx,vary,funktion)
 * Als Funktion können plotdrawingfor, plotdrawingif, plotdrawingfunc, Plotdrawing und implizite Funktionen verwendet werden.
 */
public class PlotFunctionDrawingFunc extends PlotFunctionDrawing {

    // Im Unterschied zu anderen abgeleiteten Objekten wird für plotDrawing die Aufgabe an Untergeordnete Objekte weiter gereicht.
    // der Zugriff müsste dann über die plotFunktionDrawings erfolgen
    Vector<PlotFunctionDrawing> plotFunctionDrawings = new Vector<PlotFunctionDrawing>();


    public PlotFunctionDrawingFunc(String name, String varx, String vary, SymbolFunction function, PluginQuestionDto q) {
        super(name, varx, vary, function, q);
    }


    /**
     * The constants of all children are concatenated; a name used by two children appears twice.
     */
    @Override
    public Vector<String> getConstants() {
        Vector<String> ret = new Vector<String>();
        for (PlotFunctionDrawing pd : plotFunctionDrawings) {
            for (String c : pd.getConstants()) ret.add(c);
        }
        return ret;
    }

    /**
     * Children receive the same axis list, so any default axes they create are added to the shared
     * list.
     */
    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        super.setAchsen(achsen, width, height);
        for (PlotFunctionDrawing pd : plotFunctionDrawings) pd.setAchsen(achsen, width, height);
    }

    @Override
    public String toString() {
        return name + "(" + function + ")";
    }


    @Override
    public void setParameterEinheit(String var, Einheit e) {
        for (PlotFunctionDrawing pd : plotFunctionDrawings) pd.setParameterEinheit(var, e);
    }

    @Override
    public void calcEinheit(VarHash vars) {
        for (PlotFunctionDrawing pd : plotFunctionDrawings) pd.calcEinheit(vars);
    }


    @Override
    public void prepare(VarHash vars) {
        super.prepare(vars);
        // Rebuilt on each prepare call, so children from an earlier call are discarded.
        plotFunctionDrawings = new Vector<PlotFunctionDrawing>();
        for (CalcErgebnis p : params) {
            // Only function calls whose name is recognized as a drawing become children; numbers,
            // variables and other functions are ignored.
            if (p instanceof SymbolFunction f && PlotFunctionDrawing.isPlotFunctionDrawing(f.getName())) {
                // The placeholder variables x and y and the null question mean that the call text
                // is evaluated again with only the math constants.
                PlotFunctionImplizitMaxima pim = new PlotFunctionImplizitMaxima("", "x", "y", f.toString());
                try {
                    PlotFunction pf = pim.getPlotFunction(null).clone();
                    if (pf instanceof PlotFunctionDrawing pfd) {
                        plotFunctionDrawings.add(pfd);
                        // Children are prepared with the same variables this drawing received.
                        pfd.prepare(vars);
                    }
                } catch (CloneNotSupportedException e) {
                }
            }
        }
    }


    @Override
    public String paint(Graphics2D g, int arrowSize, PluginPlot plot) {
        String ret = null;
        for (PlotFunctionDrawing pd : plotFunctionDrawings) {
            // Axes are copied into the child before each paint, so children always draw on the
            // parent's current axes.
            pd.xAchse = xAchse;
            pd.yAchse = yAchse;
            String msg = pd.paint(g, arrowSize, plot);
            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
        }
        return ret;
    }

}
