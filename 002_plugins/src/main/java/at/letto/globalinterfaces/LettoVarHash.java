package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/**
 * liefert die Variablen einer Frage
 */
public interface LettoVarHash {
    /**
     * The question's variables, as passed to LettoPlugin.score.
     */
    VarHash getVars();
}
