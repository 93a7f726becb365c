package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;

import java.util.Vector;

/** symbolischer Ausdruck mit freien Variablen oder unbekannten Funktionen */
public abstract class CalcSymbol extends CalcErgebnis {

    /** Ergebnis der Einheitenprüfung eines Ausdrucks */
    public static class EinheitsCheck {
        public enum RESULT { OK, ERROR }
        private final RESULT result;
        private final RechenEinheit einheit;

        public EinheitsCheck(RESULT result, RechenEinheit einheit) { this.result = result; this.einheit = einheit; }
        public RESULT getResult() { return result; }
        public RechenEinheit getEinheit() { return einheit; }
    }

    /** bestimmt die Einheit des Ausdrucks, wenn die Parameter die angegebenen Einheiten haben */
    public EinheitsCheck checkEinheit(Vector<FunctionParameter> parameter, CalcParams cp) {
        VarHash vars = new VarHash();
        // The value 1 makes only the unit matter for the result.
        for (FunctionParameter p : parameter) vars.put(p.getName(), new CalcDoubleEinheit(1, p.getEinheit()));
        try {
            CalcErgebnis e = optimize(vars, cp);
            // If the result stays symbolic, for example because a variable is not among the
            // parameters, the check falls through to ERROR.
            if (e instanceof CalcNumerical) return new EinheitsCheck(EinheitsCheck.RESULT.OK, e.rechenEinheit());
        } catch (Exception ex) { /* Fehler */ }
        return new EinheitsCheck(EinheitsCheck.RESULT.ERROR, null);
    }

    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.SYMBOL; }

    @Override public double toDouble() { throw new RuntimeException(this + " kann nicht berechnet werden"); }
}
