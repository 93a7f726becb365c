/*
 * Declares the calls a plugin host answers, each type-specific one taking typ, name and config
 * first. BasePluginManagerService implements these calls itself and forwards each one to a
 * registered implementation such as RestPluginConnectionService.
 */
package at.letto.plugins.restclient;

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
import at.letto.plugins.interfaces.PluginDto;
import at.letto.tools.dto.ImageBase64Dto;

import java.util.List;
import java.util.Vector;

/**
 * Verbindung zu einer Gruppe von Plugins (lokal oder über REST).
 * Jeder Aufruf bestimmt das Plugin über typ und erzeugt es mit name und config.
 */
public interface PluginConnectionService {

    /** Liste der Plugin-Typen dieser Verbindung */
    List<String> getPluginList();

    /** allgemeine Informationen des Plugin-Typs, null wenn der Typ nicht verfügbar ist */
    PluginGeneralInfo getPluginGeneralInfo(String typ);

    /**
     * When called through BasePluginManagerService, an implementation only receives a type that
     * its getPluginList contained at lookup time.
     */
    String getHTML(String typ, String name, String config, String params, PluginQuestionDto q);

    ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q);

    String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q);

    String getAngabe(String typ, String name, String config, String params);

    /**
     * Both text variants pass text in the position where the other calls pass params, and the REST
     * implementation sends it in the params field.
     */
    String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q);

    String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q);

    String getMaxima(String typ, String name, String config, String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode);

    List<PluginDatasetDto> generateDatasets(String typ, String name, String config);

    Vector<String> getVars(String typ, String name, String config);

    Vector<String[]> getImageTemplates(String typ, String name, String config);

    PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr);

    /**
     * p is varargs, so a caller may pass no results at all, and the REST implementation forwards
     * them as an array.
     */
    CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p);

    String parserPluginEinheit(String typ, String name, String config, String... p);

    PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade);

    /**
     * pluginDef travels in the params position of the request, and jsResult has its own field.
     */
    String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult);
}
