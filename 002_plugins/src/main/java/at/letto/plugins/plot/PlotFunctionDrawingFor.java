/*
 * Draws a group of child drawings once for each value of a loop variable that runs from a start
 * value to an end value. prepare reads the loop variable from the first original parameter, the
 * start from parameter 1, the step as parameter 2 minus parameter 1, and the end from parameter 3.
 * Each later parameter that calls a drawing function becomes a prepared child. paint walks the
 * range for each child, puts the current value into a temporary copy of that child's parameters,
 * paints it, and joins the non-null messages with ", ". Constants, axes and units are forwarded to
 * the children, so they only take effect after prepare has filled the child list.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginQuestionDto;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Zeichnung einer Funktion
 * plotdrawing(name,var,varx,vary,funktion)
 * Als Funktion können plotdrawingfor, plotdrawingif, plotdrawingfunc, Plotdrawing und implizite Funktionen verwendet werden.
 */
public class PlotFunctionDrawingFor extends PlotFunctionDrawing {

    /**
     * Child drawings built by prepare; each prepare call replaces the list with a new one.
     */
    Vector<PlotFunctionDrawing> plotFunctionDrawings;
    /**
     * Stays empty when the first original parameter neither is nor optimizes to a SymbolVariable.
     */
    String varname = "";
    /**
     * Start, step and end are set only when there are more than three original parameters;
     * otherwise they keep their earlier values, or null.
     */
    CalcErgebnis von;
    CalcErgebnis step;
    CalcErgebnis bis;


    public PlotFunctionDrawingFor(String name, String varx, String vary, SymbolFunction function, PluginQuestionDto q) {
        super(name, varx, vary, function, q);
        this.plotFunctionDrawings = new Vector<PlotFunctionDrawing>();
    }


    /**
     * Duplicates are kept, because the constants of every child are appended without a check.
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
     * All children get the same axis list, so axes that a child appends by default are shared by
     * this drawing and its siblings.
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


    /**
     * Only the children store the unit; this drawing keeps none of its own.
     */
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
        // Was the first parameter the loop variable?
        VarHash calcVars = new VarHash();
        calcVars.addHashtableCalcErgebnis(vars);
        // Numeric Maxima mode, used here to optimize the first parameter and to subtract the start
        // value from the second value.
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA);
        if (originparams.size() > 0) {
            CalcErgebnis firstParam = originparams.get(0);
            // A first parameter that is not already a variable is optimized, to see whether it
            // reduces to one.
            if (!(firstParam instanceof SymbolVariable)) firstParam = firstParam.optimize(calcVars, cp);
            if (firstParam instanceof SymbolVariable) {
                varname = ((SymbolVariable) firstParam).getName();
                // Removing the loop variable keeps an outer value of the same name from being
                // substituted into the parameters and the child drawings.
                if (calcVars.containsKey(varname)) calcVars.remove(varname);
            }
        }
        // The base class gets the variables without the loop variable, so the loop variable stays
        // symbolic in params until paint substitutes it.
        super.prepare(calcVars);
        plotFunctionDrawings = new Vector<PlotFunctionDrawing>();
        if (originparams.size() > 3) {
            von = params.get(1);
            // The step is the second value minus the start. For example, parameters 0, 0.5, 2 give
            // step 0.5 and the values 0, 0.5, 1, 1.5, 2.
            step = params.get(2).sub(cp,von);
            bis = params.get(3);
            // If any bound is not numeric, prepare returns before any child is built, so paint
            // draws nothing and returns null.
            if (!von.isNumeric() || !bis.isNumeric() || !step.isNumeric()) return;
        }
        // Parameters from index 4 onward are the drawings to repeat; other kinds of parameter are
        // skipped.
        for (int i = 4; i < params.size(); i++) {
            CalcErgebnis p = params.get(i);
            if (p instanceof SymbolFunction f && PlotFunctionDrawing.isPlotFunctionDrawing(f.getName())) {
                // The call text is evaluated again through the implicit Maxima function. Its
                // placeholder variables are x and y, and a null question means that only the math
                // constants are available.
                PlotFunctionImplizitMaxima pim = new PlotFunctionImplizitMaxima("", "x", "y", f.toString());
                try {
                    // If cloning throws CloneNotSupportedException, the empty catch drops that
                    // parameter.
                    PlotFunction pf = pim.getPlotFunction(null).clone();
                    if (pf instanceof PlotFunctionDrawing pfd) {
                        plotFunctionDrawings.add(pfd);
                        // Children are prepared with the loop variable removed, so their
                        // parameters still contain it for paint to replace.
                        pfd.prepare(calcVars);
                    }
                } catch (CloneNotSupportedException e) {
                }
            }
        }
    }


    @Override
    public String paint(Graphics2D g, int arrowSize, PluginPlot plot) {
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA);
        String ret = null;
        for (PlotFunctionDrawing pd : plotFunctionDrawings) {
            // Whole-number stepping is used only when start, end and step are all CalcLong; any
            // other mix takes the double path.
            if (von instanceof CalcLong && bis instanceof CalcLong && step instanceof CalcLong) {
                {
                    long v = von.toLong();
                    long b = bis.toLong();
                    long st = step.toLong();
                    if (st == 0) {
                        // step 0 would never end the loop: only start and end value are drawn
                        String msg = paint(g, arrowSize, plot, pd, new CalcLong(v));
                        if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        if (v != b) {
                            msg = paint(g, arrowSize, plot, pd, new CalcLong(b));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                    } else {
                        // The loop condition depends on the sign of the step. For example, 10 to 0
                        // with step -5 draws 10, 5 and 0, while 0 to 10 with step -1 draws
                        // nothing.
                        for (long x = v; st < 0 ? x >= b : x <= b; x += st) {
                            String msg = paint(g, arrowSize, plot, pd, new CalcLong(x));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                    }
                }
            } else {
                // The unit of the start value is used for every generated value. If it is the unit
                // one, plain CalcDouble values are produced; otherwise the values are
                // CalcDoubleEinheit.
                RechenEinheitNumeric re = von.rechenEinheit();
                double v = von.toDouble();
                double b = bis.toDouble();
                double st = step.toDouble();
                String msg = null;
                if (re.isEins()) {
                    if (st == 0) {
                        msg = paint(g, arrowSize, plot, pd, new CalcDouble(v));
                        if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        if (v != b) {
                            msg = paint(g, arrowSize, plot, pd, new CalcDouble(b));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                        return ret;
                    } else {
                        for (double x = v; st < 0 ? x >= b : x <= b; x += st) {
                            msg = paint(g, arrowSize, plot, pd, new CalcDouble(x));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                    }
                } else {
                    if (st == 0) {
                        msg = paint(g, arrowSize, plot, pd, new CalcDoubleEinheit(v, re));
                        if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        if (v != b) {
                            msg = paint(g, arrowSize, plot, pd, new CalcDoubleEinheit(b, re));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                        return ret;
                    } else {
                        for (double x = v; st < 0 ? x >= b : x <= b; x += st) {
                            msg = paint(g, arrowSize, plot, pd, new CalcDoubleEinheit(x, re));
                            if (msg != null) ret = ret == null ? msg : (ret + ", " + msg);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Paints one child for one loop value. It first replaces the child's parameters with copies
     * that have the value inserted and are optimized numerically.
     */
    private String paint(Graphics2D g, int arrowSize, PluginPlot plot, PlotFunctionDrawing pd, CalcErgebnis x) {
        VarHash vars = new VarHash();
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA);
        vars.put(varname, x);
        // The symbolic originals are restored afterwards, so the next loop value is inserted into
        // them again and not into numbers already substituted.
        Vector<CalcErgebnis> paramsSicherung = pd.params;
        pd.params = new Vector<CalcErgebnis>();
        for (int i = 0; i < paramsSicherung.size(); i++)
            pd.params.add(paramsSicherung.get(i).insertVars(vars, cp).optimize(cp));
        // The child draws on this drawing's axes and not on any axes of its own.
        pd.xAchse = xAchse;
        pd.yAchse = yAchse;
        String ret = null;
        try {
            ret = pd.paint(g, arrowSize, plot);
        } catch (Exception e) {
            ret = "Funktion konnte nicht gezeichnet werden!";
        }
        pd.params = paramsSicherung;
        return ret;
    }

}
