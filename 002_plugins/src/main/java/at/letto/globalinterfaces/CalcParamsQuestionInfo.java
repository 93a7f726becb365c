package at.letto.globalinterfaces;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;

/**
 * Informationen der Frage, die bei Berechnungen verwendet werden
 */
public interface CalcParamsQuestionInfo {
    /** Variablen der Frage mit den Werten aus Maxima */
    VarHash getMVars();

    /** Maxima-Makros (moodle.mac), die vor den Befehlen der Frage geladen werden */
    String getMoodlemac();

    /** die Parserfunktion des Plugins name der Frage, zB Plugin1("UR1"), null wenn die Frage kein solches Plugin hat */
    default CalcErgebnis parserPlugin(String name, VarHash vars, CalcParams cp, CalcErgebnis... p) { return null; }
}
