package at.letto.plugins.schaltung.elektrotechnik;

import java.util.Vector;

/** Schaltung oder Schaltungsteil, der ein Gleichungssystem für Maxima liefert */
public interface CalcableEL {

    /** Art des Gleichungssystems, prefix() ist der Präfix der Variablennamen */
    enum GSMODE {
        /**
         * The prefix keeps the variables of different modes apart, e.g. "UR1" for LAPLACE and
         * "dcUR1" for DC. With the empty LAPLACE prefix, sources add neither an equation nor an
         * unknown.
         */
        LAPLACE(""), DC("dc"), SWITCH_NULL_PLUS("np"), SWITCH_INF("inf"), SWITCH_LAPLACE("s");
        private final String prefix;
        GSMODE(String prefix) { this.prefix = prefix; }
        public String prefix() { return prefix; }
    }

    void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode);
    boolean isLC();
    boolean isLinear();
    int numberSwitches();
}
