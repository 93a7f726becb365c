package at.letto.plugins.plugintools.graphic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

/**
 * Signal über Funktion
 */
public class SignalFunction implements OsziSignal {

    CalcErgebnis f;
    String name;
    String vname;
    // - KEY erzeugen
    private CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);

    public SignalFunction(int nr) {
        // The default channel is the constant 0. vname stays null, so getSignal inserts t under a
        // null name.
        f = new CalcLong(0);
        name = "CH" + nr;
    }

    public SignalFunction(int nr, String vname, CalcErgebnis function) {
        f = function;
        name = "CH" + nr;
        this.vname = vname;
    }


    /**
     * liefert Y-Wert
     *
     * @param t Zeitwert in der definierten zeit-Einheit
     * @return Y-Wert in Einheit des Zweiges
     */
    @Override
    public double getSignal(double t) {
        // A fresh VarHash is built on every call. That matters because analyse calls this
        // thousands of times.
        VarHash vars = new VarHash();
        vars.put(vname, new CalcDouble(t));

        CalcErgebnis u = f;
        // The time is substituted into the expression under vname. f itself is not changed, so
        // repeated calls stay independent.
        u = u.insertVars(vars, cp);

        // vereinfachen
        u = u.optimize(vars, cp);

        return u.toDouble();
    }

    /**
     * liefert minimum und maximum im Zeitbereich
     *
     * @param tmin min Zeit
     * @param tmax max Zeit
     * @return [min,max]
     */
    @Override
    public double[] getMinMax(double tmin, double tmax) {
        // Always returns [0,0], so OsziChannel's setOptimal methods see a zero span and leave
        // sizeDivY unchanged.
        return new double[]{0, 0};
    }

    /**
     * liefert Signal-Name
     *
     * @return Name des Signals
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * setzt Signal-Namen
     *
     * @param name neuer Name des Signals
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

}
