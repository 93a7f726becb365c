package at.letto.math.calculate;

/** Zahl ohne Einheit */
public abstract class CalcNumber extends CalcNumerical {
}
