/*
 * Contract through which a question uses one of its plugins. It covers descriptive data such as
 * name, type, configuration and help, the text and image for a parameter string, the PluginDto
 * built for the question, and scoring of an answer against the question's variables.
 */
package at.letto.globalinterfaces;

import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.tools.dto.FileDTO;

import java.util.Vector;

/**
 * Plugin, wie es eine Frage verwendet
 */
public interface LettoPlugin {
    String getName();
    void setName(String name);
    String getTyp();
    String getConfig();
    String getHelp();
    boolean isAllowJson();
    boolean isJavaScript();
    InputElement getInputElement();
    String getAngabe(String params);
    Vector<String> getVars();
    Vector<String[]> getImageTemplates();
    String modifyAngabe(String text, LettoQuestion q);
    FileDTO getImage(String params, LettoQuestion q, ImageService imageService);
    PluginDto loadPluginDto(String params, LettoQuestion q, ImageService imageService, int nr);
    ScoreInfoDto score(PluginDto pluginDto, String antwort, CalcToleranz toleranz, LettoVarHash varsQuestion, PluginAnswerDto pluginAnswerDto, double grade);
}
