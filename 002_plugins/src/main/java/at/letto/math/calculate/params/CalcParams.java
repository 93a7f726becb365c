/*
 * Bundles the settings a calculation runs with: optimisation mode, calculation mode, tolerance,
 * question context, recursion and symbolic flags, and extra variables. Every constructor ends in
 * the six-argument one, which replaces a null optmode with NUMERIC and a null calcmode with
 * LOESUNG. The setters change the object and return it, so they can be chained after construction.
 * The DTO constructor and toCalcParamsDto convert to and from CalcParamsDto, and neither carries
 * the question or the extra variables.
 */
package at.letto.math.calculate.params;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

/** Parameter einer Berechnung */
public class CalcParams {

    public ZielEinheit.OPTMODE optmode;
    public CALCMODE calcmode;
    public CalcToleranz toleranz;
    /** Frage, zu der gerechnet wird, oder null */
    public CalcParamsQuestionInfo q;
    public boolean rekursiv;
    public boolean symbolicMode;
    /** Variablen, die beim Rechnen zusätzlich gelten, oder null */
    public VarHash vars;

    /**
     * Uses CALCMODE.LOESUNG, no tolerance, no question, and both flags false.
     */
    public CalcParams(ZielEinheit.OPTMODE optmode) { this(optmode, CALCMODE.LOESUNG); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode) { this(optmode, calcmode, null, null, false, false); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcParamsQuestionInfo q) { this(optmode, calcmode, null, q, false, false); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz) { this(optmode, calcmode, toleranz, null, false, false); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz, CalcParamsQuestionInfo q) {
        this(optmode, calcmode, toleranz, q, false, false);
    }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz, CalcParamsQuestionInfo q, boolean rekursiv, boolean symbolicMode) {
        // Null modes are replaced here, so optmode and calcmode are not null right after
        // construction.
        this.optmode = optmode == null ? ZielEinheit.OPTMODE.NUMERIC : optmode;
        this.calcmode = calcmode == null ? CALCMODE.LOESUNG : calcmode;
        // The tolerance may stay null; SymbolGleichung.optimize then uses a relative tolerance of
        // 1e-12.
        this.toleranz = toleranz;
        this.q = q;
        this.rekursiv = rekursiv;
        this.symbolicMode = symbolicMode;
    }

    /**
     * Shallow copy: the tolerance, question and variable hash are shared with cp by reference.
     * vars is set after the delegation because the six-argument constructor has no vars parameter.
     */
    public CalcParams(CalcParams cp) {
        this(cp.optmode, cp.calcmode, cp.toleranz, cp.q, cp.rekursiv, cp.symbolicMode);
        this.vars = cp.vars;
    }

    public CalcParams(CalcParamsDto dto) {
        // A null DTO tolerance stays null; otherwise a new CalcToleranz is built from it. The
        // question and vars start out null.
        this(dto.getOptmode(), dto.getCalcmode(), dto.getToleranz() == null ? null : new CalcToleranz(dto.getToleranz()), null, dto.isRekursiv(), dto.isSymbolicMode());
    }

    public CalcParams setQuestion(CalcParamsQuestionInfo q) { this.q = q; return this; }

    public CalcParams setRekursiv(boolean rekursiv) { this.rekursiv = rekursiv; return this; }

    public CalcParams setSymbolicMode(boolean symbolicMode) { this.symbolicMode = symbolicMode; return this; }

    public CalcParams setVars(VarHash vars) { this.vars = vars; return this; }

    public CalcParamsDto toCalcParamsDto() {
        // The DTO constructor takes symbolicMode before rekursiv, the reverse of this class's
        // parameter order.
        return new CalcParamsDto(optmode, calcmode, toleranz == null ? null : toleranz.toDto(), symbolicMode, rekursiv);
    }
}
