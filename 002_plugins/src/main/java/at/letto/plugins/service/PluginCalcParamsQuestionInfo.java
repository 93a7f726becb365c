/*
 * Adapts a PluginQuestionDto to the CalcParamsQuestionInfo interface used by calculation
 * parameters, passing through id, Maxima texts and points, and wrapping each variable table in a
 * new VarHash on every call.
 */
package at.letto.plugins.service;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;

public class PluginCalcParamsQuestionInfo implements CalcParamsQuestionInfo {

    private final PluginQuestionDto pluginQuestionDto;

    public PluginCalcParamsQuestionInfo(PluginQuestionDto pluginQuestionDto) {
        this.pluginQuestionDto = pluginQuestionDto;
    }

    public long getId() {
        return pluginQuestionDto.getId();
    }

    public VarHash getVars() {
        return new VarHash(pluginQuestionDto.getVars());
    }

    @Override
    public VarHash getMVars() {
        // Mvars are the question values that parserPlugin fills in and getWert looks up by name.
        return new VarHash(pluginQuestionDto.getMvars());
    }

    public VarHash getVarsMaxima() {
        return new VarHash(pluginQuestionDto.getVarsMaxima());
    }

    public String getMaxima() {
        return pluginQuestionDto.getMaxima();
    }

    public String getMaximaDefs() {
        return pluginQuestionDto.getMaximaDefs();
    }

    public String getMoodlemac() {
        return pluginQuestionDto.getMoodlemac();
    }

    public double getPoints() {
        return pluginQuestionDto.getPoints();
    }

    /**
     * Returns 0.0 on any exception, such as an index outside the subquestion list or no list at
     * all, instead of failing.
     */
    public double getSubQuestionPoints(int i) {
        try {
            return pluginQuestionDto.getSubQuestions().get(i).getPoints();
        } catch (Exception e) {
            return 0.0;
        }
    }
}
