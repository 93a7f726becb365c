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

/**
 * Diese KLasse steht für den Fall, dass eine impizite Funktion erst über Maxima Berechnet werden muss.
 * Über getPlotFunction wird daraus die eigentliche PlotFunction berechnet.
 */
public class PlotFunctionImplizitMaxima extends PlotFunction {

    public final String[] vars;
    public final String function;

    /**
     * @param name      name der Funktion (should be a valid variable or empty String or null)
     * @param firstVar  name der ersten variablen
     * @param secondVar name der zweiten variablen
     * @param function  Ausdruck der implizit definierten Funktion varx: - vary, vary:-varx
     */
    public PlotFunctionImplizitMaxima(String name, String firstVar, String secondVar, String function) {
        this.name = name;
        this.vars = new String[]{firstVar, secondVar};
        this.function = function;
    }

    /**
     * Evaluates the text with the math constants, plus the question's variables when q is not
     * null. Both plot variables are removed so they stay symbolic even if the question defines
     * them; drawings pass null and so see only the math constants.
     */
    @Override
    public PlotFunction getPlotFunction(PluginQuestionDto q) {
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.MAXIMA);
        VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
        if (q != null) v.addHashtableCalcErgebnis(new VarHash(q.getVarsMaxima()));
        for (String var : vars) if (v.containsKey(var)) v.remove(var);
        CalcErgebnis erg = Calculate.calculate(function, v, cp);
        // The computed expression decides which concrete PlotFunction is returned.
        return PlotFunction.newPlotFunction(name, vars[0], vars[1], erg, q);
    }

    /**
     * No constants until the function has been converted by getPlotFunction.
     */
    @Override
    public Vector<String> getConstants() {
        return new Vector<String>();
    }


    /**
     * Axis, unit and value-count calls have no effect on this unconverted form.
     */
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
        return name + "(" + vars[0] + "," + vars[1] + "):=" + function;
    }
}
