/*
 * Clock plugin that draws an analog face for a time taken from a draw parameter or a question
 * variable, and scores a time entered as the answer. parseDrawParams resolves the shown time into
 * the field zeit as seconds after midnight, and paint reads that field and the sekunden flag, so
 * parsing must come first, as BasePlugin.getImage does. The helper sekunden is shared by drawing
 * and scoring: it accepts hh:mm[:ss] text or a calculation result, which is taken as seconds if
 * its unit has the dimension of seconds and as minutes otherwise. Scoring compares answer and
 * solution modulo twelve hours with a tolerance of at least 30 seconds.
 */
package at.letto.plugins.uhr;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.service.BasePluginMath;
import at.letto.tools.enums.Score;
import at.letto.tools.html.HTMLtool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uhr: zeichnet ein Zifferblatt mit der Uhrzeit aus einer Variablen der Frage (Zeit mit Einheit,
 * ohne Einheit in Minuten nach 0 Uhr) oder aus einer Zeitangabe hh:mm[:ss] im Bild-Parameter.
 * Als Antwort wird die abgelesene Uhrzeit (hh:mm oder Zeit mit Einheit) bewertet, auf dem
 * Zifferblatt ist 3:00 gleich 15:00.
 * Plugin-Parameter: Variablenname (Standard t), sec (Sekundenzeiger), wNN (Bildbreite in Prozent)
 */
public class PluginUhr extends BasePluginMath {

    private String version = "1.0";
    /**
     * Resource path that BasePlugin.getHelp loads through PluginResource and adds to the help
     * text.
     */
    private String[] helpfiles = {"plugins/uhr/Uhr.html"};
    private String[] javascriptLibs = {"plugins/plugintools.js"};
    private String initPluginJS = "initPluginUhr";

    /**
     * Hours and minutes of one or two digits and optional seconds, with the whole string matched;
     * ranges are not checked, so "10:15" gives 36900 s while "25:70" also matches.
     */
    private static final Pattern ZEIT = Pattern.compile("^\\s*(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?\\s*$");
    /**
     * 43200 seconds, one turn of the hour hand; paint and score reduce times modulo this value.
     */
    private static final double HALBTAG = 12 * 3600;

    /** Variable mit der Uhrzeit */
    private String var = "t";
    /**
     * Turned on by the token sec in the config or in draw parameters and never set back to false,
     * so it applies to every later image of this instance.
     */
    private boolean sekunden = false;
    /** angezeigte Zeit in Sekunden nach 0 Uhr, null wenn sie nicht bestimmt werden kann */
    private Double zeit = null;

    /**
     * Tokens come from the config without quotes, split on comma or semicolon; sec and wNN are
     * tested before the identifier pattern because both would also match it, and wNN is clamped to
     * 1..100, so w150 becomes 100 and w0 becomes 1.
     */
    public PluginUhr(String name, String params) {
        super(name, params);
        width = 400;
        height = 400;
        wikiHelp = "Uhr";
        for (String p : config.replace("\"", "").split("[,;]")) {
            p = p.trim();
            if (p.isEmpty()) continue;
            // Any other token that matches no pattern is ignored, and if several identifiers
            // appear the last one becomes the variable.
            if (p.equalsIgnoreCase("sec")) sekunden = true;
            else if (p.matches("^[wW]\\d+$")) imageWidthProzent = Math.max(1, Math.min(100, Integer.parseInt(p.substring(1))));
            else if (p.matches("^[a-zA-Z]\\w*$")) var = p;
        }
    }

    /** Sekunden nach 0 Uhr aus hh:mm[:ss] oder aus einem Ergebnis, ohne Einheit in Minuten */
    static Double sekunden(String text, CalcErgebnis erg) {
        // Text takes precedence over the result; "8:05:30" gives 8*3600 + 5*60 + 30 = 29130
        // seconds.
        if (text != null) {
            Matcher m = ZEIT.matcher(text);
            if (m.find()) return Integer.parseInt(m.group(1)) * 3600.0 + Integer.parseInt(m.group(2)) * 60.0
                    + (m.group(3) != null ? Integer.parseInt(m.group(3)) : 0);
        }
        if (erg == null) return null;
        // String results are parsed again as text, without quotes, by the recursive call with a
        // null result.
        if (erg instanceof CalcString) return sekunden(erg.toStringUnquoted(), null);
        try {
            double w = erg.toDouble();
            // A unitless 90 is read as minutes and gives 5400 s; a result that cannot be converted
            // to a number gives null.
            return erg.equalsEinheitDimension("s") ? w : w * 60;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<PluginDatasetDto> generateDatasets() {
        List<PluginDatasetDto> ret = new ArrayList<>();
        // The variable is declared with unit min and the range I:0-719; read as minutes, this
        // covers 0:00 to 11:59, which is one turn of the face.
        ret.add(new PluginDatasetDto(var, "I:0-719", "min", false));
        return ret;
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        ret.add(var);
        return ret;
    }

    @Override
    public String getAngabe(String params) { return "Uhrzeit {" + var + "}"; }

    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>();
        // Each template holds a title, the tag to insert and a description; the first uses the
        // variable and 30 percent width, the second a fixed time.
        ret.add(new String[]{"Uhr", "[PIG " + getName() + " \"w30\"/]", "Uhr mit der Zeit aus " + var});
        ret.add(new String[]{"Uhr mit Zeit", "[PIG " + getName() + " \"10:15\"/]", "Uhr mit fixer Zeit"});
        return ret;
    }

    @Override
    public PluginDto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        // Returns the plugin's own DTO class instead of the default from BasePlugin.
        return new UhrPluginDTO(params, this, q, nr);
    }

    /** Bild-Parameter: Zeit hh:mm[:ss] oder Variablenname, sec, wNN */
    @Override
    public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        // A variable named here applies only to this image, but sec and wNN write to fields and
        // keep their effect for later calls; a time token is tested before the identifier pattern,
        // and the last fixed time wins.
        String v = var;
        String fix = null;
        for (String p : (params == null ? "" : params.replace("\"", "")).split("[,;]")) {
            p = p.trim();
            if (p.equalsIgnoreCase("sec")) sekunden = true;
            else if (ZEIT.matcher(p).find()) fix = p;
            else if (p.matches("^[wW]\\d+$")) imageWidthProzent = Math.max(1, Math.min(100, Integer.parseInt(p.substring(1))));
            else if (p.matches("^[a-zA-Z]\\w*$")) v = p;
        }
        // Reset on every call so an earlier image's time cannot carry over; a fixed time wins,
        // otherwise mvars is searched before vars and the first non-null result is kept.
        zeit = null;
        if (fix != null) zeit = sekunden(fix, null);
        else if (q != null) for (VarHashDto vh : new VarHashDto[]{q.getMvars(), q.getVars()})
            if (zeit == null && vh != null) zeit = sekunden(null, new VarHash(vh).getErgebnis(v));
        // Marks the result as failed; paint then still draws the face and writes the error text.
        if (zeit == null) {
            pluginImageResultDto.setOk(false);
            pluginImageResultDto.getMessages().add("Uhrzeit " + v + " ist nicht definiert!");
        }
    }

    @Override
    public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
        // The center is at the middle of the image, and the radius leaves a 10 px margin, so a
        // 400×400 image gives r = 190.
        int cx = width / 2, cy = height / 2, r = Math.min(width, height) / 2 - 10;
        g.setColor(Color.white);
        g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(Math.max(2, r / 40f)));
        g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, r / 6)));
        FontMetrics fm = g.getFontMetrics();
        // Sixty ticks at i·π/30, measured clockwise from the top: sin gives x and minus cos gives
        // y because screen y grows downward. Every fifth tick starts further in (0.85r instead of
        // 0.92r), is thicker and has a numeral at 0.72r, with i = 0 labelled 12.
        for (int i = 0; i < 60; i++) {
            double a = i * Math.PI / 30;
            double r1 = i % 5 == 0 ? r * 0.85 : r * 0.92;
            g.setStroke(new BasicStroke(i % 5 == 0 ? Math.max(2, r / 50f) : 1));
            g.drawLine(cx + (int) (Math.sin(a) * r1), cy - (int) (Math.cos(a) * r1), cx + (int) (Math.sin(a) * r * 0.97), cy - (int) (Math.cos(a) * r * 0.97));
            if (i % 5 == 0) {
                String s = "" + (i == 0 ? 12 : i / 5);
                // The numeral is centered horizontally by its width and roughly vertically by half
                // its ascent.
                int x = cx + (int) (Math.sin(a) * r * 0.72) - fm.stringWidth(s) / 2, y = cy - (int) (Math.cos(a) * r * 0.72) + fm.getAscent() / 2 - 2;
                g.drawString(s, x, y);
            }
        }
        if (zeit == null) {
            paintFehler(g, "Uhrzeit ist nicht definiert!");
            return;
        }
        // Reduces the time to [0, 43200) even for negative values: 15:00 = 54000 s becomes 10800 s
        // (3:00), and -60 becomes 43140.
        double t = ((zeit % HALBTAG) + HALBTAG) % HALBTAG;
        // Hour angle is the fraction of twelve hours and minute angle the fraction of the current
        // hour; at 3:30 (t = 12600) the hour hand points at 105° and the minute hand at 180°.
        zeiger(g, cx, cy, t / HALBTAG * 2 * Math.PI, r * 0.5, Math.max(4, r / 18f), Color.black);
        zeiger(g, cx, cy, (t % 3600) / 3600 * 2 * Math.PI, r * 0.8, Math.max(3, r / 28f), Color.black);
        if (sekunden) zeiger(g, cx, cy, (t % 60) / 60 * 2 * Math.PI, r * 0.88, 1.5f, Color.red);
        g.fillOval(cx - r / 25, cy - r / 25, 2 * (r / 25), 2 * (r / 25));
    }

    private void zeiger(Graphics2D g, int cx, int cy, double a, double l, float breite, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(breite, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(cx, cy, cx + (int) (Math.sin(a) * l), cy - (int) (Math.cos(a) * l));
    }

    /**
     * Die Antwort (hh:mm oder Zeit mit Einheit) ist richtig, wenn sie auf dem Zifferblatt auf eine halbe
     * Minute (oder die absolute Toleranz in Minuten) mit der Lösung übereinstimmt. Die Lösung ist das
     * Ergebnis der Frage, sonst die Zeit der Variablen.
     */
    @Override
    public PluginScoreInfoDto score(PluginDto pluginDto, String antwort, ToleranzDto toleranz, VarHashDto varsQuestion, CalcErgebnis ergebnis, String answerText, ZielEinheit ze, double grade) {
        // The answer is tried first as hh:mm[:ss], then as a numeric expression; parse failures
        // are swallowed and leave ist null.
        Double ist = sekunden(antwort, null);
        if (ist == null && antwort != null) {
            try { ist = sekunden(null, CalcErgebnis.parse(antwort, new CalcParams(ZielEinheit.OPTMODE.NUMERIC))); } catch (Exception e) { }
        }
        // The expected time comes from the question result, otherwise from the configured variable
        // in the question variables.
        Double soll = sekunden(null, ergebnis);
        if (soll == null && varsQuestion != null) soll = sekunden(null, new VarHash(varsQuestion).getErgebnis(var));
        // A recognised answer is recorded in minutes with unit min, otherwise the raw text is kept
        // as a string result.
        CalcErgebnis schueler = ist == null ? new CalcString(antwort == null ? "" : antwort) : new CalcDoubleEinheit(ist / 60, Einheit.parseEinheit("min"));
        ScoreInfoDto info = new ScoreInfoDto(schueler, ze, 0, grade, Score.FALSCH);
        if (ist != null && soll != null) {
            double tol = 30;
            // Only an absolute tolerance is used, read as minutes and converted to seconds, and
            // only when it exceeds 30 s; a relative tolerance is ignored.
            if (toleranz != null && !toleranz.relativ()) tol = Math.max(tol, toleranz.getToleranz() * 60);
            // The difference modulo twelve hours and its complement give the distance around the
            // face: ist 86390 and soll 10 give d = 43180, and min(43180, 20) = 20 ≤ 30 scores OK.
            double d = ((ist - soll) % HALBTAG + HALBTAG) % HALBTAG;
            if (Math.min(d, HALBTAG - d) <= tol) info = new ScoreInfoDto(schueler, ze, grade, grade, Score.OK);
        }
        // Feedback shows the recognised time as h:mm on a 24-hour scale (54000 s gives "15:00") or
        // the escaped raw answer.
        info.setHtmlScoreInfo(ist == null ? "Uhrzeit nicht erkannt: " + HTMLtool.StringToXML(String.valueOf(antwort))
                : String.format("%d:%02d", (int) (ist / 3600) % 24, (int) (ist / 60) % 60));
        return info.toPluginScoreInfoDto(true);
    }

    public String getVersion() { return version; }
    public String[] getHelpfiles() { return helpfiles; }
    public String[] getJavascriptLibs() { return javascriptLibs; }
    public String getInitPluginJS() { return initPluginJS; }
}
