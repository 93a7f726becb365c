package at.letto.plugins.plugintools.graphic;

import java.awt.Color;
import java.util.Vector;

/**
 * Signal
 */
public class OsziChannel {
    public int number          = 1;            // ChannelNummer 1-2
    public KOPPLUNG kopplung   = KOPPLUNG.DC;  // Kopplung des Kanals
    public double sizeDivY     = 1;            // Anzahl Divisions für Maximum
    public double offset       = 4;            // Offset von negativer Achse verschoben in Divisions
    public Color color         = null;         // Farbe des Kanals
    public String einheit      = "V";          // Einheit der Y-Werte
    public OsziSignal signal;
    public SignalAnalyse werte = null;

    public boolean autoscale = true;

    // Datenpunkte
    public double[] pX;
    public double[] pY;

    // Darstellungsparameter
    public double size=3;
    public int fill=0;

    public OsziChannel(int nr) {
        signal = new SignalFunction(nr);
    }

    /**
     * ermittelt Offset und Div für tmin - tmax
     * @param divY     Anzahl Kästchen für Y-Achse
     */
    public void setOptimalOffsetAndDiv(int divY, double tmin, double tmax) {
        double[] minMax = signal.getMinMax(tmin,tmax);
        double min = minMax[0];
        double max = minMax[1];
        double middle = (max + min) / 2;
        // Zero span keeps the previous sizeDivY, so a constant signal does not divide by zero in
        // the offset below.
        if (max - min != 0) sizeDivY = Oszi.optimalDiv(divY, max - min);
        // divY / 2 is integer division, so an odd divY rounds down. Example: divY=8, middle=3,
        // sizeDivY=1 gives offset 4-3=1.
        offset = divY / 2 - (int)(middle / sizeDivY);
    }
    /**
     * ermittelt nur Div für tmin - tmax
     * @param divY     Anzahl Kästchen für Y-Achse
     */
    public void setOptimalDiv(int divY, double tmin, double tmax) {
        double[] minMax = signal.getMinMax(tmin,tmax);
        double min = minMax[0];
        double max = minMax[1];
        if (max - min != 0) sizeDivY = Oszi.optimalDiv(divY, max - min);
    }

    /**
     * Samples the signal on decades of time steps from 1e-12 to 10, each 200 times, and fills
     * werte with extremes, amplitude, end value and time constant.
     */
    public void analyse() {
        werte = new SignalAnalyse();
        double dTMIN = 1e-12;    //  Zeitdivision Anfang 1pS
        double dTMAX = 10;      // größte Zeitdivision  10S
        int nMAX = 200;         // jede Zeitdivision 200 mal auswerten
        double tEND = 2000;     // Endzeitpunkt optimale Takte
        double DELTA = 0.01;    // relative Toleranz bezogen auf die Amplitude
        // A bestimmen  Min+Max
        werte.yT = signal.getSignal(0);
        // The sample just before t=0 seeds min/max so a jump at t=0 is still seen. A non-finite
        // value leaves min and max null.
        double y = signal.getSignal(-dTMIN);
        if (Double.isFinite(y)) {
            werte.min = y;
            werte.max = y;
            werte.tmin = -dTMIN;
            werte.tmax = -dTMIN;
        }
        if ((werte.min == null && Double.isFinite(werte.yT)) || (werte.min != null && Double.isFinite(werte.yT) && werte.yT < werte.min)) werte.min = werte.yT;
        if ((werte.max == null && Double.isFinite(werte.yT)) || (werte.max != null && Double.isFinite(werte.yT) && werte.yT > werte.max)) werte.max = werte.yT;
        // alle Werte auswerten
        Vector<double[]> werteV = new Vector<>();
        // Step sizes 1e-12, 1e-11, ... 10 give 14 decades. Each covers t = 0 to 199*dT, so the
        // last sample lies at t=1990.
        double dT = dTMIN;
        // Repeated multiplication by 10 may drift slightly in floating point. The bound dTMAX
        // still ends the loop after the step of about 10.
        while(dT <= dTMAX) {
            for (int i = 0; i<nMAX; i++) {
                double t = dT*i;
                y = signal.getSignal(t);
                if (((werte.min == null && Double.isFinite(y)) || (werte.min != null && Double.isFinite(y) && y < werte.min))) werte.min = y;
                if (((werte.max == null && Double.isFinite(y)) || (werte.max != null && Double.isFinite(y) && y > werte.max))) werte.max = y;
                if (Double.isFinite(y)) {
                    werteV.add(new double[]{t, y});
                }
            }
            dT *= 10;
        }
        // If every sample is non-finite, min and max stay null and unboxing them throws a
        // NullPointerException here.
        werte.A = werte.max - werte.min;
        // A flat signal has no usable tmin/tmax or time constant. All are zeroed and EW stays
        // null.
        if (werte.A < 1e-10) {
            werte.A=0;
            werte.tmax=0;
            werte.tmin=0;
            return;
        }

        // tmin / tmax
        for (double[] w : werteV) {
            // Keeps the earliest nonzero time whose value lies within 1 % of the amplitude of the
            // minimum. Example: A=10, min=0, y=0.05 gives 0.005 < 0.01, so it qualifies.
            if (Math.abs((w[1]-werte.min) / werte.A) < DELTA && (werte.tmin <= 0 || w[0] < werte.tmin) && w[0]!=0) werte.tmin = w[0];
            if (Math.abs((werte.max - w[1]) / werte.A) < DELTA && (werte.tmax <= 0 || w[0] < werte.tmax) && w[0]!=0) werte.tmax = w[0];
        }

        // Endwert ?
        werte.EW = werteV.get(werteV.size()-1)[1];
        dT = dTMIN;
        while(dT <= dTMAX) {
            // Probes times just after tEND. Any deviation of more than 1 % of A means the signal
            // has not settled, and EW is dropped.
            y = signal.getSignal(tEND+dT);
            if (werte.EW!=null && Math.abs((werte.EW-y) / werte.A)>DELTA) werte.EW=null;
            dT *= 10;
        }

        // Without an end value the signal is treated as periodic. The period is estimated from the
        // spacing of the extremes times 2.1.
        if (werte.EW == null) werte.T = Math.abs(werte.tmax-werte.tmin) * 2.1;
        else {
            // T bestimmen
            double tEW = 0;
            for (double[] w : werteV) {
                // T becomes the latest sample time still more than 1 % of A away from the end
                // value, that is, the settling time.
                if (Math.abs((werte.EW-w[1] ) / werte.A)>DELTA && w[0] > tEW) tEW = w[0];
            }
            werte.T=tEW;
        }
    }

    public static enum KOPPLUNG {
        AC, DC, GND, OFF
    }

    public static class SignalAnalyse {
        Double min=null,max=null;   // min / max des Signals
        double T=0;                 // Tau
        double yT=0;                // Wert für t=0
        double tmin=0,tmax=0;       // Zeitpunkte der Extremwerte
        double A=0;                 // Amplitude
        Double EW=null;             // Endwert

    }
}
