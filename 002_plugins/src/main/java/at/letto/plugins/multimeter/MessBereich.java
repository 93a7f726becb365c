/*
 * A measuring range: scale type, end value with unit and relative pointer length at full
 * deflection, built directly or from a setup entry.
 */
package at.letto.plugins.multimeter;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;

/** aktueller Messbereich: Skalenart, Endwert mit Einheit und relative Zeigerlänge bei Vollausschlag */
public class MessBereich {
    public MBMODE mbMode;
    public CalcErgebnis MB;
    public double Zmax;

    public MessBereich(MBMODE mbMode, CalcErgebnis MB, double Zmax) {
        this.mbMode = mbMode; this.MB = MB; this.Zmax = Zmax;
    }

    public MessBereich(MultimeterSetup.MB mb) {
        // Skala must match an MBMODE name exactly or valueOf throws IllegalArgumentException. The
        // unit comes from the CM code, for example "U" gives a value in V; codes without a unit
        // give a plain number.
        this(MBMODE.valueOf(mb.Skala), einheit(mb.CM) == null ? new CalcDouble(mb.MB) : new CalcDoubleEinheit(mb.MB, einheit(mb.CM)), mb.Zmax);
    }

    /**
     * cm must not be null, since a switch on a null String throws NullPointerException.
     */
    private static String einheit(String cm) {
        switch (cm) {
            case "U": return "V";
            case "I": return "A";
            case "R": return "Ohm";
            case "C": return "F";
            case "L": return "H";
            case "F": return "Hz";
            case "T": return "K";
            case "P": return "W";
            default: return null;
        }
    }
}
