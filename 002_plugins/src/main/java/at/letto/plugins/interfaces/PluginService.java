/*
 * Calls a plugin answers: name, drawing size and general info, image, HTML and task text, Maxima
 * code, datasets and variables, the DTO, parser calls, scoring and JavaScript update. Every method
 * receives the plugin's own parameters or question data and returns plain values or DTOs.
 */
package at.letto.plugins.interfaces;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.tools.dto.ImageBase64Dto;

import java.util.List;
import java.util.Vector;

/**
 * Schnittstelle eines Plugins, über die der Plugin-Manager alle Plugin-Funktionen aufruft
 */
public interface PluginService {

    String getName();

    /**
     * Read together with getHeight by AbstractPluginDTO for its width and height.
     */
    int getWidth();

    int getHeight();

    PluginGeneralInfo getPluginGeneralInfo();

    /**
     * PluginDto puts the Base64 text of the result into a PNG data URL.
     */
    ImageBase64Dto getImage(String params, PluginQuestionDto q);

    String getPluginImageDescription(String params, PluginQuestionDto q);

    String getHTML(String params, PluginQuestionDto q);

    String getAngabe(String params);

    String modifyAngabe(String text, PluginQuestionDto q);

    String modifyAngabeTextkomplett(String text, PluginQuestionDto q);

    String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode);

    List<PluginDatasetDto> generateDatasets();

    Vector<String> getVars();

    Vector<String[]> getImageTemplates();

    /**
     * BasePluginConnectionService passes nr through unchanged.
     */
    PluginDto loadPluginDto(String params, PluginQuestionDto q, int nr);

    CalcErgebnisDto parserPlugin(VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p);

    String parserPluginEinheit(String... p);

    PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade);

    String updatePluginstringJavascript(String pluginDef, String jsResult);
}
