package at.letto.plugins.schaltung.elektrotechnik;

import at.letto.math.complex.Transfer;

import java.awt.Graphics2D;
import java.util.HashMap;

/** Schaltung, die mit komplexen Wechselstromgrößen gerechnet und als Zeigerdiagramm gezeichnet wird */
public interface CalcableWS {

    /** Darstellung im Zeigerdiagramm: nur Spannungen, nur Ströme oder beides */
    enum ZEIGERDIAGRAMMMODE {
        U, I, UI;
        /**
         * These are fields of the enum constants, so a change applies to every user of that
         * constant.
         */
        public boolean printnames = true;
        public boolean underline = false;
    }

    void calcZBR();
    void calcZ(double f);
    void calcOff();
    Bounds getBoundsU();
    Bounds getBoundsI();
    Transfer getTransferFunction(String param);
    void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode);
    void ZeigerdiagrammSichtbarkeit(HashMap<String, String> sicht);

    /** trägt einen Zeigernamen wie UR1 oder IR1! ein: Schlüssel ist der Name, Wert die Darstellungszeichen */
    static void putSichtbarkeit(String p, HashMap<String, String> sicht) {
        p = p.trim();
        int i = p.length();
        while (i > 0 && "?_!/-".indexOf(p.charAt(i - 1)) >= 0) i--;
        if (i > 0) sicht.put(p.substring(0, i), p.substring(i));
    }
}
