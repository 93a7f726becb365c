/*
 * Keeps a one-variable function as text and computes it only on request. getPlotFunction evaluates
 * the text with Maxima, using the math constants and the question's variables with the function's
 * own variable removed, and returns the plot function built from the result. All other overrides
 * do nothing, and getConstants returns an empty list, because constants only exist on the computed
 * function.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginQuestionDto;

import java.util.Vector;

public class PlotFunctionMaxima extends PlotFunction {

    public final String var;
    public final String function;

    /**
     * @param name:     function name (should be a valid variable or empty String or null)
     * @param var:      first variable of the function
     * @param function: expression representing the function
     */
    public PlotFunctionMaxima(String name, String var, String function) {
        this.name = name;
        this.var = var;
        this.function = function;
    }

    @Override
    public PlotFunction getPlotFunction(PluginQuestionDto q) {
        // Full optimization in Maxima mode, unlike the numeric mode used by the drawing classes.
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.MAXIMA);
        VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
        // The question is used without a null check, so a question must always be passed;
        // PlotFunctionImplizitMaxima instead accepts null.
        v.addHashtableCalcErgebnis(new VarHash(q.getVarsMaxima()));
        // Without this removal, a question variable with the same name, such as x = 3, would be
        // substituted, and the function would become a constant.
        if (v.containsKey(var)) v.remove(var);
        CalcErgebnis erg = Calculate.calculate(function, v, cp);
        return PlotFunction.newPlotFunction(name, var, erg);
    }


    @Override
    public Vector<String> getConstants() {
        return new Vector<String>();
    }


    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
    }

    @Override
    public void setParameterEinheit(String var, Einheit e) {
    }

    @Override
    public void calcEinheit(VarHash vars) {
    }

    @Override
    public void setWerteAnzahl(int n, String var) {
    }


    @Override
    public String toString() {
        return name + "(" + var + "):=" + function;
    }
}
