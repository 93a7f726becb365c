/*
 * Holds an equation as an infix node with operator "=" and two sides. Variable insertion and unit
 * removal rebuild the equation side by side. optimize evaluates both sides and, once both are
 * numbers, replaces the equation with a boolean from a tolerance comparison. toLeftSideEquation
 * moves everything to the left, so the right side becomes the constant 0.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.params.CalcParams;

/** Gleichung links=rechts */
public class SymbolGleichung extends SymbolInfix {

    /**
     * cp is neither stored nor read here.
     */
    public SymbolGleichung(CalcParams cp, CalcErgebnis links, CalcErgebnis rechts) { super("=", links, rechts); }

    public CalcErgebnis getLinks() { return links; }

    public CalcErgebnis getRechts() { return rechts; }

    /** rechte Seite der Gleichung */
    public CalcErgebnis getR() { return rechts; }

    /** Gleichung in der Form links-rechts=0 */
    public SymbolGleichung toLeftSideEquation(CalcParams cp) {
        // The difference is built with rechne and then optimized before it becomes the new left
        // side.
        return new SymbolGleichung(cp, CalcErgebnis.rechne("-", links, rechts, cp).optimize(cp), new CalcLong(0));
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        return new SymbolGleichung(cp, links.insertVars(vars, cp), rechts.insertVars(vars, cp));
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis l = links.optimize(vars, cp), r = rechts.optimize(vars, cp);
        // If either side stays symbolic, the equation is kept, rebuilt from the optimized sides.
        if (l instanceof CalcSymbol || r instanceof CalcSymbol) return new SymbolGleichung(cp, l, r);
        // beide Seiten berechnet: Vergleich innerhalb der Toleranz der Berechnung
        if (l instanceof CalcNumerical && r instanceof CalcNumerical) {
            // With no tolerance in cp, a relative tolerance of 1e-12 is used.
            CalcToleranz tol = cp != null && cp.toleranz != null ? cp.toleranz : new CalcToleranz(1e-12, TOLERANZMODE.RELATIV);
            return new CalcBoolean(l.equals(r, tol) == CalcBewertung.EQUAL_WITH_EH.Equal);
        }
        // Any other combination, neither symbolic nor both numerical, is passed to rechne with
        // "=".
        return CalcErgebnis.rechne("=", l, r, cp);
    }

    @Override
    public CalcErgebnis entferneEinheit(CalcParams cp) {
        return new SymbolGleichung(cp, links.entferneEinheit(cp), rechts.entferneEinheit(cp));
    }
}
