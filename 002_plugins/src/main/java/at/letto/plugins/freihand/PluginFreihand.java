/*
 * Plugin for freehand drawing questions, where the drawing runs in browser JavaScript. On the
 * server it only reads an optional width setting, names its script libraries and hands out a
 * FreihandPluginDto. Most description, drawing, scoring and variable methods return null or do
 * nothing.
 */
package at.letto.plugins.freihand;

import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.service.BasePlugin;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.RegExp;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;

import lombok.Getter;

public class PluginFreihand extends BasePlugin {

	@Getter private String version="1.0";
	@Getter private String[] helpfiles= new String[]{"plugins/freihand/Freihand.html"};
    @Getter private String [] javascriptLibs = new String[]{"plugins/freihand/initFreihand.js", "plugins/plugintools.js" };
    @Getter private boolean javaScript = true;
    @Getter private String initPluginJS = "initPluginFreihand";

    public PluginFreihand(String name, String params) {
        super(name, params);

        String pa[]=null;
        // Comma-separated pieces. A piece wN, with optional trailing spaces, sets the image width
        // percent, capped at 100. A later match overrides an earlier one, so w30,w60 gives 60.
        pa = params.split(",");
        if (pa != null && pa.length>0) {
            for (String p : pa) {
                for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$",p)) {
                    imageWidthProzent = Integer.parseInt(m.group(1));
                    if (imageWidthProzent < 0) imageWidthProzent = 1;
                    if (imageWidthProzent > 100) imageWidthProzent = 100;
                }
            }
        }
    }

    public List<JavascriptLibrary> javascriptLibraries() {
        Vector<JavascriptLibrary> libs = new Vector<>();
        // All four entries share this base location; the last one is a stylesheet rather than a
        // script.
        String server = "https://scripts.example/download/public/javascript/";

        libs.add( new JavascriptLibrary(server, "literallycanvas/react-with-addons.js") );
        libs.add( new JavascriptLibrary(server, "literallycanvas/react-dom.js") );
        libs.add( new JavascriptLibrary(server, "literallycanvas/js/literallycanvas.min.js") );
        libs.add( new JavascriptLibrary(server, "literallycanvas/css/literallycanvas.css") );
        return libs;
    }

    /**
     * Returns the width from a wN piece in the constructor, or the inherited default if there was
     * none.
     */
    public int getImageWidthProzent() {
        return imageWidthProzent;
    }

	/**
	 * Liefert eine Beschreibung des Bildes wie das Bild beschrieben werden muss
	 */
	@Override
	public String getAngabe(String params) { return null; }

    @Override
    public Vector<String[]> getImageTemplates() { return null; }

    @Override
	public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {}

	@Override
	public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) { }

    /**
	 * Variable Parameter bestimmen
	 */
	@Override
	public Vector<String> getVars() { return null; }

    /**
     * Returns null for every answer instead of score information.
     */
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) { return null; }

    @Override
    public PluginDto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        // The question and its variables are not used; only params, name and nr reach the DTO.
        return new FreihandPluginDto(params,name, nr);
    }

}
