package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/**
 * Informationen der Frage, die bei Berechnungen verwendet werden
 */
public interface CalcParamsQuestionInfo {
    /** Variablen der Frage mit den Werten aus Maxima */
    VarHash getMVars();

    /** Maxima-Makros (moodle.mac), die vor den Befehlen der Frage geladen werden */
    String getMoodlemac();
}
