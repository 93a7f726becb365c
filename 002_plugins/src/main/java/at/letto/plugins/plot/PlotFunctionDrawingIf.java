/*
 * Chooses one of two drawings by a condition. prepare reads parameter 0 as a boolean, takes
 * parameter 1 when it is true and parameter 2 otherwise, builds a drawing from that call and
 * prepares it. Constants, axes, units and painting go only to that single child, and are skipped
 * when there is none. paint returns a fixed error text when no child was built.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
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
public class PlotFunctionDrawingIf extends PlotFunctionDrawing {

    // Im Unterschied zu anderen abgeleiteten Objekten wird für plotDrawing die Aufgabe an Untergeordnete Objekte weiter gereicht.
    // der Zugriff müsste dann über die plotFunktionDrawings erfolgen
    PlotFunctionDrawing plotFunctionDrawing;

    /**
     * The child exists only after prepare has run successfully, so earlier calls to the forwarding
     * methods have no effect.
     */
    public PlotFunctionDrawingIf(String name, String varx, String vary, SymbolFunction function, PluginQuestionDto q) {
        super(name, varx, vary, function, q);
    }


    @Override
    public Vector<String> getConstants() {
        // Without a chosen child, an empty list is returned instead of null.
        if (plotFunctionDrawing != null) return plotFunctionDrawing.getConstants();
        return new Vector<String>();
    }

    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        super.setAchsen(achsen, width, height);
        if (plotFunctionDrawing != null) plotFunctionDrawing.setAchsen(achsen, width, height);
    }

    @Override
    public String toString() {
        return name + "(" + function + ")";
    }


    @Override
    public void setParameterEinheit(String var, Einheit e) {
        if (plotFunctionDrawing != null) plotFunctionDrawing.setParameterEinheit(var, e);
    }

    @Override
    public void calcEinheit(VarHash vars) {
        if (plotFunctionDrawing != null) plotFunctionDrawing.calcEinheit(vars);
    }


    @Override
    public void prepare(VarHash vars) {
        super.prepare(vars);
        // Cleared first, so a child from an earlier prepare does not remain when the current
        // choice fails.
        plotFunctionDrawing = null;
        try {
            SymbolFunction f = null;
            // Too few parameters, or a chosen parameter that is not a SymbolFunction, makes this
            // code throw. The outer catch then leaves the child null.
            if (params.get(0).toBoolean()) {
                f = (SymbolFunction) params.get(1);
            } else {
                f = (SymbolFunction) params.get(2);
            }
            // A chosen call that is not a drawing function leaves the child null, and paint then
            // reports the error text.
            if (f != null && PlotFunctionDrawing.isPlotFunctionDrawing(f.getName())) {
                PlotFunctionImplizitMaxima pim = new PlotFunctionImplizitMaxima("", "x", "y", f.toString());
                try {
                    // A CloneNotSupportedException is swallowed here, which also leaves the child
                    // null.
                    PlotFunction pf = pim.getPlotFunction(null).clone();
                    if (pf instanceof PlotFunctionDrawing pfd) {
                        plotFunctionDrawing = pfd;
                    }
                } catch (CloneNotSupportedException e) {
                }
            }
        } catch (Exception e) {
        }
        if (plotFunctionDrawing != null) {
            // prepare runs outside the try block, so exceptions from the child's own preparation
            // reach the caller.
            plotFunctionDrawing.prepare(vars);
        }
    }


    @Override
    public String paint(Graphics2D g, int arrowSize, PluginPlot plot) {
        if (plotFunctionDrawing != null) {
            // The axes of this drawing are handed to the child before every paint.
            plotFunctionDrawing.xAchse = xAchse;
            plotFunctionDrawing.yAchse = yAchse;
            return plotFunctionDrawing.paint(g, arrowSize, plot);
        }
        return "Funktion von PlotFunctionDrawingFunc ist nicht definiert!";
    }

}
