/*
 * Turns student input strings into CalcErgebnis values, reading them against the question's target
 * unit. validate and parseEingabeTex reuse the same parsing for input checks and TeX previews.
 * scoreAnswer compares the parsed input with the target value under a tolerance and packs the
 * verdict into a ScoreInfoDto. Symbolic answers are compared by evaluating both expressions at the
 * same pseudo-random variable values.
 */
package at.letto.math.calculate;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.tools.enums.Score;

import java.util.Random;
import java.util.Vector;

/** Lesen, Prüfen und Bewerten von Schülereingaben */
public class ScoreTools {

    /**
     * liest die Eingabe eines Schülers; eine Zahl ohne Einheit gilt in der Einheit der Zieleinheit
     * @param wert Sollwert (bestimmt, ob symbolisch gerechnet wird)
     */
    public static CalcErgebnis parseAnswer(String eingabe, CalcErgebnis wert, ZielEinheit ze, boolean vorschau, CalcParamsQuestionInfo q) {
        // Symbolic mode is enabled only when the target value is a CalcSymbol; otherwise an input
        // with free variables is rejected during parsing.
        return parse(eingabe, ze, wert instanceof CalcSymbol, q);
    }

    public static CalcErgebnis parseAnswerValidationInfo(String eingabe, ValidationInfoDto vi, ZielEinheit ze, boolean vorschau, CalcParamsQuestionInfo q) {
        return parse(eingabe, ze, vi != null && vi.isCalcSymbol(), q);
    }

    private static CalcErgebnis parse(String eingabe, ZielEinheit ze, boolean symbolisch, CalcParamsQuestionInfo q) {
        // Null or blank input is rejected before any rewriting or parsing takes place.
        if (eingabe == null || eingabe.trim().isEmpty()) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "keine Eingabe");
        // Dezimalkomma einer einzelnen Zahl, zB 3,5 kOhm
        if (!eingabe.contains("[") && eingabe.matches("\\s*[-+]?\\d+,\\d+(\\s*[^,\\d].*)?")) eingabe = eingabe.replaceFirst(",", ".");
        // Präfix als Dezimalzeichen, zB 4k7
        eingabe = eingabe.replaceFirst("^\\s*([-+]?\\d+)([fpnuµmkMGT])(\\d+)(?![\\d.])", "$1.$3$2");
        // Parses in numeric optimization mode with EQUALS and no tolerance.
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.EQUALS, null, q);
        CalcErgebnis e;
        try {
            // Any exception becomes a CalcError that carries the exception message, or an empty
            // string if there is none.
            e = Calculate.calculate(eingabe.trim(), Calculate.getConstants(Calculate.CONST.MATH), cp);
        } catch (Exception ex) {
            return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, ex.getMessage() == null ? "" : ex.getMessage());
        }
        Einheit eh = ze == null ? null : ze.getEinheit();
        // nur ein Präfix eingegeben, zB 4.7k bei der Zieleinheit Ohm
        boolean nurPraefix = eingabe.matches("\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?\\s*[fpnuµmkMGT]\\s*");
        // For a symbolic, failed or prefix-only result, the parse is retried with the target
        // unit's text appended. For example, "4.7k" with target Ohm becomes "4.7kOhm". The retry
        // is accepted only if it yields a physical value of the same dimension; otherwise the
        // first result is used.
        if ((e instanceof CalcSymbol || e instanceof CalcError || nurPraefix) && eh != null && !eh.equals(Einheit.EINS)) {
            try {
                CalcErgebnis x = Calculate.calculate(eingabe.trim() + eh, new VarHash(), cp);
                if (x instanceof CalcPhysical && x.equalsEinheitDimension(eh)) return x;
            } catch (Exception ex) { /* bleibt beim ersten Ergebnis */ }
        }
        // Outside symbolic mode, leftover variables are reported by name as an error.
        if (e instanceof CalcSymbol && !symbolisch) return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Die Eingabe enthält unbekannte Variablen: " + e.varsVector());
        // A plain number gets the target unit attached, so "3.5" with target kOhm is read as 3.5
        // kOhm.
        if (eh != null && !eh.equals(Einheit.EINS) && e instanceof CalcNumber) e = e.setEinheit(eh, false);
        return e;
    }

    /** prüft die Eingabe, liefert null wenn sie gültig ist, sonst die Fehlermeldung */
    public static String validate(String eingabe, ValidationInfoDto vi, ZielEinheit ze, CalcParamsQuestionInfo q) {
        CalcErgebnis e = parseAnswerValidationInfo(eingabe, vi, ze, false, q);
        if (e instanceof CalcError) {
            String m = ((CalcError) e).getMeldung();
            // An empty error message is replaced by a generic one, so an invalid input is never
            // reported as valid.
            return m == null || m.trim().isEmpty() ? "Eingabe konnte nicht korrekt interpretiert werden!" : m;
        }
        // When the expected type is a number or a physical value, any other successfully parsed
        // result, such as a symbolic expression, is rejected.
        if (vi != null && (vi.isCalcNumber() || vi.isCalcPhysical()) && !(e instanceof CalcNumber || e instanceof CalcPhysical))
            return "Dies ist keine gültige Zahl!";
        return null;
    }

    /** Eingabe als TeX für die Vorschau */
    public static String parseEingabeTex(String eingabe, ValidationInfoDto vi, ZielEinheit ze, CalcParamsQuestionInfo q) {
        CalcErgebnis e = parseAnswerValidationInfo(eingabe, vi, ze, true, q);
        // A parse error produces a single space, so the preview stays blank instead of showing an
        // error.
        if (e instanceof CalcError) return " ";
        return e.toTex(ze);
    }

    /**
     * bewertet die Eingabe im Vergleich zum Sollwert
     * @param unitPenalty Anteil der Punkte, der bei falscher Einheit abgezogen wird (wie Moodles unitpenalty)
     */
    public static ScoreInfoDto scoreAnswer(String eingabeString, CalcErgebnis eingabe, CalcErgebnis soll, ZielEinheit ze, double points,
                                           CalcToleranz toleranz, CalcParamsQuestionInfo q, Double unitPenalty, boolean symbolicMode) {
        // Without a parsed input, the raw string is wrapped so the result still shows what the
        // student typed.
        CalcErgebnis anzeige = eingabe == null ? new CalcString(eingabeString) : eingabe;
        // A missing or erroneous target value counts as a fault in the question and gives
        // ANGABEFEHLER_EH with zero points.
        if (soll == null || soll instanceof CalcError) return new ScoreInfoDto(anzeige, ze, 0, points, Score.ANGABEFEHLER_EH);
        if (eingabe == null || eingabe instanceof CalcError) return new ScoreInfoDto(anzeige, ze, 0, points, Score.FALSCH);
        // The default tolerance is 1 % relative.
        if (toleranz == null) toleranz = new CalcToleranz(0.01, TOLERANZMODE.RELATIV);
        // The symbolic comparison is used as soon as either side is symbolic.
        CalcBewertung.EQUAL_WITH_EH b = (eingabe instanceof CalcSymbol || soll instanceof CalcSymbol)
                ? symbolischGleich(eingabe, soll, toleranz, q) : eingabe.equals(soll, toleranz);
        // In force mode, an otherwise equal answer entered without a unit is downgraded when the
        // target unit is not dimensionless. CalcNumericAlgebra values are exempt from this.
        if (b == CalcBewertung.EQUAL_WITH_EH.Equal && ze != null && ze.isForcemodeForce() && ze.getEinheit() != null
                && !ze.getEinheit().equals(Einheit.EINS) && eingabe.originalEinheit() == null && !(eingabe instanceof CalcNumericAlgebra))
            b = CalcBewertung.EQUAL_WITH_EH.EqualOhneEinheit;
        switch (b) {
            case Equal: return new ScoreInfoDto(anzeige, ze, points, points, Score.OK);
            case EqualOhneEinheit:
                // The penalty is clamped to 0..1. For example, 4 points with unitPenalty 0.25
                // gives 3 points. With a null penalty the answer keeps full points but still
                // carries EINHEITENFEHLER.
                double abzug = unitPenalty == null ? 0 : Math.max(0, Math.min(1, unitPenalty));
                return new ScoreInfoDto(anzeige, ze, points * (1 - abzug), points, Score.EINHEITENFEHLER);
            default: return new ScoreInfoDto(anzeige, ze, 0, points, Score.FALSCH);
        }
    }

    /** Vergleich symbolischer Ausdrücke durch Einsetzen zufälliger Werte für die freien Variablen */
    private static CalcBewertung.EQUAL_WITH_EH symbolischGleich(CalcErgebnis a, CalcErgebnis b, CalcToleranz tol, CalcParamsQuestionInfo q) {
        Vector<String> vars = a.varsVector();
        for (String v : b.varsVector()) if (!vars.contains(v)) vars.add(v);
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.EQUALS, tol, q);
        // The fixed seed makes the same pair of expressions always get the same substituted values
        // and therefore the same verdict.
        Random r = new Random(4711);
        CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
        // Each of the five rounds starts from fresh math constants and gives every variable that
        // is not a constant a value in [0.5, 2.5).
        for (int i = 0; i < 5; i++) {
            VarHash vh = Calculate.getConstants(Calculate.CONST.MATH);
            for (String v : vars) if (!vh.containsKey(v)) vh.put(v, new CalcDouble(0.5 + 2 * r.nextDouble()));
            CalcErgebnis x = a.optimize(vh, cp), y = b.optimize(vh, cp);
            // If a side is still symbolic after substitution, the two expressions are compared as
            // text instead.
            if (x instanceof CalcSymbol || y instanceof CalcSymbol) return x.toString().equals(y.toString()) ? ret : CalcBewertung.EQUAL_WITH_EH.NotEqual;
            CalcBewertung.EQUAL_WITH_EH e = x.equals(y, tol);
            // A single unequal round decides NotEqual. An EqualOhneEinheit in any round downgrades
            // the final result even when the other rounds are equal.
            if (e == CalcBewertung.EQUAL_WITH_EH.NotEqual) return e;
            if (e == CalcBewertung.EQUAL_WITH_EH.EqualOhneEinheit) ret = e;
        }
        return ret;
    }
}
