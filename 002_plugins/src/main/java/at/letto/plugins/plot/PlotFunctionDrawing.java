/*
 * Holds one drawing call such as line, polygon or text, parsed as a SymbolFunction, and paints it
 * in axis coordinates. The constructor checks the name and sets the back and fill flags from bare
 * parameter names. prepare inserts variable values into a fresh params list. setAchsen picks or
 * creates the x and y axes. paint splits params into a text, colour and option names and numbers,
 * turns number pairs into screen points and draws. setAchsen must run before paint, and errors
 * come back as message strings instead of exceptions.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.enums.ORIENTATIONX;
import at.letto.plugins.enums.ORIENTATIONY;
import at.letto.plugins.plugintools.coords.GO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Zeichnung im Koordinatensystem: line, polyline, polygon, vect, point, circle, rect, text
 * (Koordinaten in Achseneinheiten) und die Steuerfunktionen imgfor, imgif, imgfunc.
 * Nach den Koordinaten können Optionen folgen: eine Farbe, back (hinter den Funktionen zeichnen),
 * fill (Fläche füllen).
 */
public class PlotFunctionDrawing extends PlotFunction {

    /** Muster eines Zeichenaufrufes name(...), Gruppe 1 ist der Name */
    public static final class Aufruf {
        /**
         * Compiled once when the constant is created and reused for every match.
         */
        private final Pattern pattern;
        Aufruf(String regex) { pattern = Pattern.compile(regex); }
        public Pattern getPattern() { return pattern; }
    }

    /**
     * Group 1 is the name and group 2 everything up to the last closing parenthesis; for example
     * "line(0,0,1,1)" gives "line" and "0,0,1,1".
     */
    public static final Aufruf FUNCTION = new Aufruf("^([a-zA-Z][a-zA-Z0-9_]*)\\s*\\((.*)\\)\\s*$");

    /**
     * Compared after lowercasing, so "Line" is accepted too.
     */
    private static final Set<String> NAMES = Set.of("line", "polyline", "polygon", "vect", "point", "circle", "rect", "text",
            "imgfor", "imgif", "imgfunc");
    /**
     * These names are neither returned as constants nor reported as undefined in paint.
     */
    private static final Set<String> OPTIONS = Set.of("back", "fill");

    /**
     * Names of the x and y variables used to choose axes and removed from the constants.
     */
    public final String[] vars;
    public final SymbolFunction function;
    /** Parameter wie angegeben und nach dem Einsetzen der Variablen */
    public Vector<CalcErgebnis> originparams, params;
    /**
     * Set only when a parameter is the bare variable back.
     */
    public boolean back = false;
    public boolean filled = false;
    /** Maßstab der Koordinaten: Wert mal unit, bei unitnorm Wert durch unit */
    public CalcErgebnis unit = null;
    public boolean unitnorm = false;
    /**
     * When set, calcEinheit gives it to the y axis.
     */
    public Einheit yEinheit = null;

    public PlotFunctionDrawing(String name, String varx, String vary, SymbolFunction function, PluginQuestionDto q) {
        if (!isPlotFunctionDrawing(function.getName())) throw new RuntimeException(function.getName() + " ist keine Zeichenfunktion");
        this.name = name;
        this.vars = new String[]{varx, vary};
        this.function = function;
        // params starts as a copy of the given parameters, so paint works even when prepare has
        // not run.
        originparams = new Vector<>(function.getParams());
        params = new Vector<>(originparams);
        for (CalcErgebnis p : originparams) {
            // The names are matched case-sensitively, unlike the function name.
            if (p instanceof SymbolVariable v) {
                if (v.getName().equals("back")) back = true;
                if (v.getName().equals("fill")) filled = true;
            }
        }
    }

    /**
     * Null-safe and case-insensitive.
     */
    public static boolean isPlotFunctionDrawing(String name) { return name != null && NAMES.contains(name.toLowerCase()); }

    @Override
    public Vector<String> getConstants() {
        // What is left after removing the axis variables, the maths constants, the options and any
        // colour name is what the question must supply.
        Vector<String> ret = function.varsVector();
        for (String v : vars) ret.remove(v);
        for (String c : Calculate.getConstants(Calculate.CONST.MATH).keySet()) ret.remove(c);
        ret.removeIf(v -> OPTIONS.contains(v) || GO.parseColor(v) != null);
        return ret;
    }

    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        // Reset, so axes from an earlier call are not kept.
        xAchse = null; yAchse = null;
        for (Achse a : achsen) {
            // The first axis of each direction is taken, and one whose variable matches is chosen
            // instead; for example with horizontal axes t and u and vars[0] = u, the u axis wins.
            if (a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL && (xAchse == null || a.getVar().equals(vars[0]))) xAchse = a;
            if (a.orientierung == Achse.ORIENTIERUNG.VERTIKAL && (yAchse == null || a.getVar().equals(vars[1]))) yAchse = a;
        }
        // A missing axis is created from -10 to 10 and added to the shared list; the y axis runs
        // from 10 at the top to -10 at the bottom.
        if (xAchse == null) { xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, -10, 10, Achse.SKALA.LINEAR, vars[0], Einheit.EINS); achsen.add(xAchse); }
        if (yAchse == null) { yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, 10, -10, Achse.SKALA.LINEAR, vars[1], Einheit.EINS); achsen.add(yAchse); }
    }

    @Override
    public void setParameterEinheit(String var, Einheit einheit) { }

    @Override
    public void calcEinheit(VarHash vars) {
        if (yEinheit != null && yAchse != null) yAchse.setEinheit(yEinheit);
    }

    @Override
    public void setWerteAnzahl(int anzahl, String var) { }

    /** setzt die Variablen in die Parameter ein */
    public void prepare(VarHash vars) {
        // Parameters are evaluated numerically in Maxima mode.
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA);
        params = new Vector<>();
        for (CalcErgebnis p : originparams) {
            // A parameter that fails to evaluate is kept as given; paint then reports it as
            // undefined or not a number.
            try {
                // Each call starts from originparams, so values from an earlier call are not
                // carried over.
                params.add(p.insertVars(vars, cp).optimize(vars, cp));
            } catch (Exception e) {
                params.add(p);
            }
        }
    }

    /** Wert eines Parameters in Achseneinheiten */
    private double wert(CalcErgebnis c) {
        double v = c.toDouble();
        // For example with unit 2 a value of 3 becomes 6, and with unitnorm it becomes 1.5.
        if (unit != null) v = unitnorm ? v / unit.toDouble() : v * unit.toDouble();
        return v;
    }

    /** Zeichnet die Figur, liefert eine Fehlermeldung oder null */
    public String paint(Graphics2D g, int arrowSize, PluginPlot plot) {
        Vector<Double> z = new Vector<>();
        String text = null;
        // Starts from the function's own colour; the last colour name among the parameters wins.
        Color color = this.color;
        for (CalcErgebnis p : params) {
            // The last string parameter is the text.
            if (p instanceof CalcString) text = p.toStringUnquoted();
            else if (p instanceof SymbolVariable v) {
                Color c = GO.parseColor(v.getName());
                if (c != null) color = c;
                else if (!OPTIONS.contains(v.getName())) return name + ": " + v.getName() + " ist nicht definiert!";
            } else {
                // Any number that cannot be read as a double ends painting with a message instead
                // of an exception.
                try { z.add(wert(p)); } catch (Exception e) { return "Parameter " + p + " von " + function.getName() + " ist keine Zahl!"; }
            }
        }
        // An odd count leaves the last number without a pair; circle uses it as the radius, for
        // example circle(1,2,3) gives one point and r = 3.
        int n = z.size() / 2;
        int[] x = new int[n], y = new int[n];
        for (int i = 0; i < n; i++) { x[i] = xAchse.toScreen(z.get(2 * i)); y[i] = yAchse.toScreen(z.get(2 * i + 1)); }
        g.setColor(color);
        g.setStroke(new BasicStroke(stroke));
        String fn = function.getName().toLowerCase();
        switch (fn) {
            case "line": case "polyline":
                // line and polyline both draw one open path through all points.
                if (n < 2) return fn + " braucht mindestens 2 Punkte!";
                g.drawPolyline(x, y, n);
                break;
            case "polygon":
                if (n < 3) return fn + " braucht mindestens 3 Punkte!";
                if (filled) g.fillPolygon(x, y, n); else g.drawPolygon(x, y, n);
                break;
            case "vect":
                if (n < 2) return fn + " braucht 2 Punkte!";
                GO.drawArrow(g, x[0], y[0], x[1], y[1]);
                break;
            case "point":
                if (n < 1) return fn + " braucht einen Punkt!";
                // Each point is a filled disc of half the arrow size, centred on the point.
                for (int i = 0; i < n; i++) g.fillOval(x[i] - arrowSize / 4, y[i] - arrowSize / 4, arrowSize / 2, arrowSize / 2);
                break;
            case "rect": {
                if (n < 2) return fn + " braucht 2 Eckpunkte!";
                // The two corners may be given in any order; the smaller coordinates become the
                // top-left corner.
                int x0 = Math.min(x[0], x[1]), y0 = Math.min(y[0], y[1]), w = Math.abs(x[1] - x[0]), h = Math.abs(y[1] - y[0]);
                if (filled) g.fillRect(x0, y0, w, h); else g.drawRect(x0, y0, w, h);
                break;
            }
            case "circle": {
                if (z.size() < 3) return fn + " braucht Mittelpunkt und Radius!";
                double r = z.get(2);
                // The radius is turned into pixels on each axis separately, so different scales
                // give an ellipse; for example r = 1 is 40 pixels wide and 20 pixels high when one
                // x unit is 40 pixels and one y unit is 20.
                int rx = Math.abs(xAchse.toScreen(z.get(0) + r) - x[0]), ry = Math.abs(yAchse.toScreen(z.get(1) + r) - y[0]);
                if (filled) g.fillOval(x[0] - rx, y[0] - ry, 2 * rx, 2 * ry); else g.drawOval(x[0] - rx, y[0] - ry, 2 * rx, 2 * ry);
                break;
            }
            case "text":
                if (n < 1 || text == null) return fn + " braucht Punkt und Text!";
                // The text is placed with its left bottom edge at the point.
                GO.drawString(g, text, x[0], y[0], arrowSize * 2, ORIENTATIONX.LEFT, ORIENTATIONY.BOTTOM, 0);
                break;
            default:
                // imgfor, imgif and imgfunc pass the constructor check but end here with this
                // message.
                return fn + " kann nicht gezeichnet werden!";
        }
        // null means the figure was drawn.
        return null;
    }

    @Override
    public String toString() {
        return name + "(" + vars[0] + "," + vars[1] + "):" + function;
    }
}
