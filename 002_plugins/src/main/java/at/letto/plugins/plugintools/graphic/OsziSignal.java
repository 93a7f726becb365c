package at.letto.plugins.plugintools.graphic;

/**
 * A time signal for an oscilloscope channel. getMinMax must return an array of length 2 with min
 * first, because callers index [0] and [1].
 */
public interface OsziSignal {
    /**
     * liefert Y-Wert
     * @param t    Zeitwert in der definierten zeit-Einheit
     * @return     Y-Wert in Einheit des Zweiges
     */
    double getSignal(double t);

    /**
     * liefert minimum und maximum im Zeitbereich
     * @param tmin      min Zeit
     * @param tmax      max Zeit
     * @return          [min,max]
     */
    public double[] getMinMax(double tmin, double tmax);

    /**
     * liefert Signal-Name
     *
     * @return  Name des Signals
     */
    public String getName();

    /**
     * setzt Signal-Namen
     *
     * @param name  neuer Name des Signals
     */
    public void setName(String name);
}
