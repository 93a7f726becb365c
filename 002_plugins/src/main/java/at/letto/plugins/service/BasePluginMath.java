package at.letto.plugins.service;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcNumericAlgebra;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.tools.RegExp;
import at.letto.tools.enums.Score;

import java.util.Iterator;
import java.util.regex.MatchResult;

public abstract class BasePluginMath extends BasePlugin {

    /**
     * Flags the plugin as a math plugin.
     */
    public BasePluginMath(String name, String params) {
        super(name, params);
        math = true;
    }

    /**
     * PLuginfrage bewerten
     *
     * @param pluginDto
     * @param antwort
     * @param toleranz
     * @param varsQuestion
     * @param answerDto
     * @param grade
     * @return Bewertungsinformation
     */
    public final PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        // Converts the DTO fields into result, unit and answer text, then hands them to the
        // overridable score method.
        CalcErgebnis ergebnis = CalcErgebnis.parse(answerDto.getErgebnis());
        String answerText = answerDto.getAnswerText();
        ZielEinheit ze = new ZielEinheit(answerDto.getZe());
        return score(pluginDto, antwort, toleranz, varsQuestion, ergebnis, answerText, ze, grade);
    }

    /**
     * Bei dieser Score-Methode bekommt das Plugin bereits vervollständigte Daten des CalcErgebnis, ZielEinheit...
     * Die Defaultmethode bewertet die Antwort als falsch
     *
     * @param pluginDto
     * @param antwort
     * @param toleranz
     * @param varsQuestion
     * @param ergebnis
     * @param answerText
     * @param ze
     * @param grade
     * @return PluginScoreInfo
     */
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, CalcErgebnis ergebnis, String answerText, ZielEinheit ze, double grade) {
        // Default: zero points and Score.FALSCH, with the raw answer kept as a string result.
        return new PluginScoreInfoDto(new CalcErgebnisDto(antwort, null, CALCERGEBNISTYPE.STRING), ze.toString(), 0.0, grade, Score.FALSCH, "", "");
    }

    /**
     * Parserfunktion des plugins mit serialisierte Parameter aufrufen
     *
     * @param vars
     * @param cp
     * @param p
     * @return
     */
    public final CalcErgebnisDto parserPlugin(VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p) {
        // Deserializes the variables, parameters and every argument, calls the overridable method
        // and serializes its result.
        VarHash varHash = new VarHash(vars);
        PluginQuestionDto q = new PluginQuestionDto();
        q.setMvars(vars); // die Werte der Frage, aus denen das Plugin zB die Bauteilwerte liest
        CalcParams calcParams = new CalcParams(cp).setQuestion(new PluginCalcParamsQuestionInfo(q));
        CalcErgebnis pa[] = new CalcErgebnis[p.length];
        for (int i = 0; i < p.length; i++) pa[i] = CalcErgebnis.parse(p[i]);
        CalcErgebnis ret = parserPlugin(varHash, calcParams, pa);
        return ret.toCalcErgebnisDto(true);
    }


    /**
     * Parserfunktion des Plugins aufrufen
     * Parameter sind bereits berechnet und die Ergebnisse rücksubstituiert
     * Defaultmethode liefert Errorergebnis
     *
     * @param vars
     * @param cp
     * @param p
     * @return
     */
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
        // Unimplemented plugins return an error result instead of throwing.
        return new CalcError("Plugin-Methode nicht implementiert!");
    }

    // Hilfsmethoden

    /**
     * liefert aus dem String einen double-Wert, der mit name gesetzt ist
     *
     * @param param
     * @param name
     * @return double oder null wenn keiner vorhanden
     */
    protected Double parameterWert(String param, String name) {
        // name is used as part of a regular expression as it stands. An optional '=' or ':' may
        // follow it. Only the first match is used.
        for (Iterator<MatchResult> iterator = RegExp.findMatches("^" + name + "[=:]?(.*)$", param).iterator(); iterator.hasNext(); ) {
            MatchResult m = iterator.next();
            String w = m.group(1);
            // Empty values and zero both return null, so an explicit 0 cannot be told apart from a
            // missing parameter. For example, "w=2.5" gives 2.5 and "w=0" gives null.
            if (w.length() == 0) return null;
            Double d = Werte.parseWert(w);
            if (d == 0.0) return null;
            return d;
        }
        return null;
    }


    /**
     * Wert aus den MVars der Frage holen
     * Ergebnisse von Symbol und NumericAlgebra werden direkt optimiert
     *
     * @param name
     * @param q
     * @return
     */
    protected final CalcErgebnis getWert(String name, CalcParamsQuestionInfo q) {
        // Returns null if the variable is missing or any step throws.
        try {
            CalcErgebnis ret = q.getMVars().getErgebnis(name);
            if (ret == null) return null;
            if (ret instanceof CalcSymbol || ret instanceof CalcNumericAlgebra) {
                // optimieren wenn es ein symbol oder Numeric ist
                CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL).setSymbolicMode(false).setQuestion(q);
                ret = ret.optimize(new VarHash(), cp);
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

}
