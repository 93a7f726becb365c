package at.letto.plugins.service;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.plot.Achse;
import at.letto.plugins.plot.PlotFunction;
import at.letto.plugins.plot.PlotFunctionDrawing;
import at.letto.plugins.plot.PlotFunctionImplizitMaxima;
import at.letto.plugins.plot.PlotFunctionPunkte;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasePluginDrawExtension extends BasePluginMath {

    /**
     * in diesem Vector werden die für alle Rechnungen gültigen Achsen gespeichert
     */
    protected Vector<Achse> achsen;

    // Zusatzgröße für den Rand bei graphen
    public int frameSize = 0;

    // Grenzen des Zeichenbereichs
    public int arrowSize = 0;       // Pfeilgröße
    public int widthAchse, heightAchse;   // effektive Breite Höhe der x-y Koordinaten Bereichen

    // Funktionen aus der Plugindefinition
    protected Vector<PlotFunction> functionsPlugindefinition;

    /**
     * in diesem Vector werden die zu zeichnenden Funktionen gespeichert
     */
    protected Vector<PlotFunction> functions;

    /**
     * Vector mit den zeichenbaren Funktionen
     */
    protected Vector<PlotFunctionDrawing> drawElements = new Vector<PlotFunctionDrawing>();
    protected String err;


    /**
     * Both vectors start empty so the parse methods can add to them without null checks.
     */
    public BasePluginDrawExtension(String name, String params) {
        super(name, params);
        functionsPlugindefinition = new Vector<PlotFunction>();
        functions = new Vector<PlotFunction>();
    }

    /**
     * Parameterstring evt. um bildspezifische Parameter erweitern
     *
     * @param params
     */
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        // The params are not used here. functions is reset and refilled from the plugin
        // definition, so subclasses add image-specific functions on top.
        functions = new Vector<PlotFunction>();
        // der Plugin-Funktionsparameter werden jedenfalls übernommen
        for (PlotFunction f : functionsPlugindefinition) functions.add(f);
    }

    /**
     * Parameter des Pluginaufrufes interpretieren
     * im Defaultfall können die Standardfunktionen aus Plot übernommen werden
     *
     * @param params
     */
    public void parsePluginParameters(String params) {
        String[] parameters = params.split(";");
        if (parameters != null && parameters.length > 0) params = parameters[0];

        functions = new Vector<PlotFunction>();
        // parseDrawParameters adds to functions, which was emptied just before.
        parseDrawParameters(parameters);
        // alle bis jetzt aufgesammelten Funktionen in Funktionen speichern
        for (PlotFunction f : functions) functionsPlugindefinition.add(f);
    }

    /**
     * Speichert Fehlermeldug
     *
     * @param e
     */
    private void error(String e) {
        // Messages build up. Only messages after the first are preceded by a newline.
        if (err == null) err = "";
        err += (err.length() > 0 ? "\n" : "") + e;
    }

    /**
     * Zeichenfunktionen im Parameterstring suchen und in functions speichern
     *
     * @param parameters
     */
    public void parseDrawParameters(String[] parameters) {
        // Suche nach den Funktionen:
        for (String p : parameters) {
            try {
                Matcher m;
                // Matches a name of at least two characters, a letter first, followed by
                // parentheses that contain a comma. Parameters that do not parse are skipped
                // silently.
                if ((m = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]+)\\s*\\(.*\\,.*\\).*$").matcher(p)).find()) {
                    String fname = m.group(1).trim();
                    if (PlotFunctionDrawing.isPlotFunctionDrawing(fname)) {
                        functions.add(
                                new PlotFunctionImplizitMaxima("", "x", "y", p)
                        );
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Funktionen jedenfalls berechnen und die Achsen bestimmen
     *
     * @param vars
     */
    public void calculateDrawParameters(VarHash vars, PluginQuestionDto q) {
        // alle bis jetzt aufgesammelten Funktionen bestimmen, BILD-Parameter berücksichtigen
        achsen = new Vector<Achse>();
        // Axes and drawing elements are rebuilt on every call, so repeated calls do not add up.
        drawElements = new Vector<PlotFunctionDrawing>();
        // Berechnungskontext erzeugen
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.MAXIMA, new PluginCalcParamsQuestionInfo(q));
        // Funktionen in Plotfunktionen wandeln
        for (int i = 0; i < functions.size(); i++) {
            PlotFunction f = functions.get(i);
            try {
                // in plotfunction wandeln
                f = f.getPlotFunction(q);
                functions.set(i, f);
            } catch (Exception ex) {
                // A function that cannot be converted is dropped. i-- keeps the next element from
                // being skipped. The message shows the unconverted function.
                functions.remove(i);
                error("Fehler bei : " + f);
                i--;
            }
        }

        // PlotfunctionDrawings mit clone füllen
        for (PlotFunction f : functions) {
            // Only drawable functions are cloned into drawElements. One that cannot be cloned is
            // reported and left out.
            try {
                if (f instanceof PlotFunctionDrawing)
                    drawElements.add((PlotFunctionDrawing) f.clone());
            } catch (CloneNotSupportedException e) {
                error(" Function nicht klonbar:" + f);
            }
        }

        // Arrow size is width/40, at least 8. For example, width 400 gives 10, and width 200 gives
        // 5, raised to 8.
        arrowSize = width / 40;
        // The frame is taken off on both sides.
        widthAchse = width - 2 * frameSize;
        heightAchse = height - 2 * frameSize;
        if (arrowSize < 8) arrowSize = 8;

        // Punktewerte (Punktegruppen) insert vars, weil in Werten Vars sein
        for (int i = 0; i < drawElements.size(); i++) {
            PlotFunction f = drawElements.get(i);
            if (f instanceof PlotFunctionPunkte) {
                PlotFunctionPunkte pfp = (PlotFunctionPunkte) f;
                // Each point group gets its own copy of vars. Every x and y coordinate is
                // evaluated with it, then the matrix is replaced.
                VarHash calcVars = new VarHash();
                calcVars.addHashtableCalcErgebnis(vars);
                CalcErgebnis[][] M = new CalcErgebnis[pfp.punkte.getZeilen()][2];
                for (int z = 0; z < pfp.punkte.getZeilen(); z++) {
                    M[z][0] = pfp.punkte.get(z, 0).insertVars(calcVars, cp).optimize(calcVars, cp);
                    M[z][1] = pfp.punkte.get(z, 1).insertVars(calcVars, cp).optimize(calcVars, cp);
                }
                pfp.punkte = new CalcMatrix(M);
            }
            // Every drawing element registers with the shared axes list and the effective drawing
            // area.
            f.setAchsen(achsen, widthAchse, heightAchse);
        }

        // Achsen auf feste Bereiche setzen
        if (achsen.size() > 1) {
            // With at least two axes, x spans 0 to 100 and y spans 100*height/width down to 0, so
            // both axes share one scale. For example, 400x300 gives y from 75 to 0.
            achsen.get(0).setMinMax(0.0, 100.0);
            achsen.get(1).setMinMax(100.0 * height / width, 0.0);
        }
        // mit den Achsen, weiss die Punktfunktion entlich, wo gezeichnet wird
        for (PlotFunctionDrawing f : drawElements) f.prepare(vars);
    }

    /**
     * Funktionen im Zeichenbereich zeichen, wenn back==true, dann die Funktionen "dahinten", die andern später
     *
     * @param g
     * @param back
     */
    public void paintDrawElements(Graphics2D g, boolean back) {
        // Shifts by the frame and later restores both the shift and the stroke, so the caller's
        // Graphics2D state is unchanged. back picks which elements this pass draws.
        g.translate(frameSize, frameSize);
        Stroke stroke = g.getStroke();
        // Standard-Linienstärke
        g.setStroke(new BasicStroke(1.5f));
        for (PlotFunctionDrawing f : drawElements) {
            if (back == f.back) f.paint(g, arrowSize, null);
        }
        g.setStroke(stroke);
        g.translate(-frameSize, -frameSize);
    }

}
