/*
 * Abstract base class that implements the plugin service with defaults, so a concrete plugin only
 * has to supply its version, help files, script libraries, init script name, draw-parameter
 * parsing and painting. getImage drives drawing in a fixed order: parseDrawParams runs first and
 * may change width, height or imageWidthProzent, then an image of the current size is created,
 * filled white, handed to paint and encoded as a Base64 PNG. Help text comes from classpath
 * resources through PluginResource, and getPluginGeneralInfo combines the abstract getters with
 * the shared fields. Most remaining service methods return an empty string, an empty collection,
 * null or their input unchanged, and scoring defaults to a wrong answer.
 */
package at.letto.plugins.service;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.enums.CALCERGEBNISTYPE;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.interfaces.PluginService;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.IMAGEUNIT;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.Score;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Basisklasse aller Plugins. Ein Plugin wird über den Konstruktor (String name, String config) erzeugt.
 */
public abstract class BasePlugin implements PluginService {

    /** Name des Plugins in der Frage */
    protected String name;
    /** Konfigurationsstring des Plugins */
    protected String config;
    /** Größe des Bildes in Pixel */
    protected int width = 500;
    /**
     * getImage reads width and height only after parseDrawParams, so a subclass may set them in
     * its constructor or while parsing draw parameters; values below 1 are raised to 1 there.
     */
    protected int height = 500;
    /** Bildbreite in Prozent der Seitenbreite */
    protected int imageWidthProzent = 100;
    /** Plugin kann in Berechnungen verwendet werden */
    protected boolean math = false;
    /** Name der Hilfeseite im Wiki */
    protected String wikiHelp = "";
    /** Plugin verwendet den Standard-Konfigurationsdialog */
    protected boolean defaultPluginConfig = false;

    /**
     * A null config is turned into an empty string, so subclasses can call replace or split on
     * config without a null check, as PluginUhr does.
     */
    public BasePlugin(String name, String config) {
        this.name = name;
        this.config = config == null ? "" : config;
    }

    public abstract String getVersion();

    public abstract String[] getHelpfiles();

    public abstract String[] getJavascriptLibs();

    public abstract String getInitPluginJS();

    /** Bild zeichnen */
    public abstract void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto);

    /** bildspezifische Parameter verarbeiten, wird vor paint aufgerufen */
    public abstract void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public boolean isJavaScript() {
        return false;
    }

    /** externe Javascript-Bibliotheken des Plugins */
    public List<JavascriptLibrary> javascriptLibraries() {
        return new ArrayList<>();
    }

    /** Hilfe aus den Hilfe-Dateien des Plugins */
    public String getHelp() {
        String help = "";
        // The files are concatenated in the order getHelpfiles returns them, each with umlauts
        // replaced by HTML entities; a missing or unreadable file adds nothing, and an empty array
        // gives an empty string.
        for (String file : getHelpfiles()) help += PluginResource.replaceUmlautHTML(getHelpMessageFromResource(file));
        return help;
    }

    /** Inhalt einer Hilfe-Datei aus den Ressourcen, leer wenn sie nicht vorhanden ist */
    public String getHelpMessageFromResource(String file) {
        // try-with-resources closes the stream; PluginResource strips a leading slash before the
        // classpath lookup, and the content is decoded as UTF-8.
        try (InputStream in = PluginResource.getResourceAsStream(file)) {
            if (in == null) return "";
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public PluginGeneralInfo getPluginGeneralInfo() {
        List<JavascriptLibrary> local = new ArrayList<>();
        // Each path from getJavascriptLibs is wrapped with an empty first argument and passed as a
        // separate list next to the result of javascriptLibraries().
        for (String lib : getJavascriptLibs()) local.add(new JavascriptLibrary("", lib));
        // The input element is always a text field here; subclasses change it only by overriding
        // this method.
        return new PluginGeneralInfo(getVersion(), wikiHelp, getHelp(), math, isJavaScript(), getInitPluginJS(),
                InputElement.TextField, javascriptLibraries(), local);
    }

    /** Fehlermeldung in das Bild schreiben */
    public void paintFehler(Graphics2D g, String text) {
        g.setColor(Color.red);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        // Each line of the text is drawn at x = 10, with baselines at 20, 40, 60 and so on; there
        // is no wrapping, so text beyond the image edge is clipped.
        int y = 20;
        for (String line : text.split("\n")) {
            g.drawString(line, 10, y);
            y += 20;
        }
    }

    /**
     * Erzeugt das Bild: zuerst werden die Bildparameter verarbeitet, dann wird in der
     * vom Plugin bestimmten Größe gezeichnet.
     */
    @Override
    public ImageBase64Dto getImage(String params, PluginQuestionDto q) {
        PluginImageResultDto result = new PluginImageResultDto();
        // Must run before the image is created because it may change the size fields, and the same
        // result object is then passed to paint.
        parseDrawParams(params, q, result);
        // BufferedImage rejects sizes of zero or less, so Math.max keeps at least 1×1;
        // TYPE_INT_RGB has no alpha, which is why the background is filled white next.
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.black);
        // paint starts with antialiasing on, black as the current color and a white background.
        paint(g, result);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to a ByteArrayOutputStream is wrapped into an unchecked exception, so
            // callers of getImage need no checked handling.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The PNG is returned as Base64 together with imageWidthProzent, which the unit marks as a
        // percentage of the page width.
        return new ImageBase64Dto(Base64.getEncoder().encodeToString(out.toByteArray()), imageWidthProzent, IMAGEUNIT.percent);
    }

    @Override
    public String getPluginImageDescription(String params, PluginQuestionDto q) {
        return "";
    }

    @Override
    public String getHTML(String params, PluginQuestionDto q) {
        return "";
    }

    @Override
    public String getAngabe(String params) {
        return "";
    }

    @Override
    public String modifyAngabe(String text, PluginQuestionDto q) {
        return text;
    }

    @Override
    public String modifyAngabeTextkomplett(String text, PluginQuestionDto q) {
        return text;
    }

    @Override
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        return "";
    }

    @Override
    public List<PluginDatasetDto> generateDatasets() {
        return new ArrayList<>();
    }

    @Override
    public Vector<String> getVars() {
        return new Vector<>();
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        return new Vector<>();
    }

    @Override
    public PluginDto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        // Default DTO built from the parameters, this plugin, the question and nr; subclasses may
        // return their own DTO class instead.
        return new at.letto.plugins.dto.PluginDto(params, this, q, nr);
    }

    /** Plugins ohne Berechnungen liefern kein Ergebnis */
    @Override
    public CalcErgebnisDto parserPlugin(VarHashDto vars, CalcParamsDto cp, CalcErgebnisDto... p) {
        // Returning null means the plugin produces no calculation result.
        return null;
    }

    @Override
    public String parserPluginEinheit(String... p) {
        return null;
    }

    @Override
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        // Bridges the interface overload to the class overload: the DTO is cast when it is the
        // concrete class and replaced by null otherwise, so subclasses only override the overload
        // below.
        return score(pluginDto instanceof at.letto.plugins.dto.PluginDto ? (at.letto.plugins.dto.PluginDto) pluginDto : null,
                antwort, toleranz, varsQuestion, answerDto, grade);
    }

    /** Bewertung mit dem Dto der Plugin-Klasse, im Standardfall ist die Antwort falsch */
    public PluginScoreInfoDto score(at.letto.plugins.dto.PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, PluginAnswerDto answerDto, double grade) {
        // The answer is wrapped as a STRING result and scored with 0 of grade points and FALSCH.
        return new PluginScoreInfoDto(new CalcErgebnisDto(antwort, null, CALCERGEBNISTYPE.STRING), "", 0.0, grade, Score.FALSCH, "", "");
    }

    @Override
    public String updatePluginstringJavascript(String pluginDef, String jsResult) {
        // The plugin definition is returned unchanged; the script result is ignored.
        return pluginDef;
    }
}
