/*
 * Draws onto a Java2D plot the marks that a set of clicked points leaves, with the shapes chosen
 * by the plot's input mode, and converts between pixel positions and axis values.
 * renderLikeJavascript reads each point's pixel position (getMx/getMy) to draw it and its axis
 * values (getX/getY) to compute measured numbers, and it sends all drawing through
 * JavaScriptTools. The static conversion methods chain pixel, scale value and axis value. A pixel
 * is first shifted by the dto's translation, then mapped through the axis origin and pixels per
 * unit, and finally through a linear, LOG or dB scale. toXScreen/toYScreen undo toXCoord/toYCoord.
 */
package at.letto.plugins.plot;

import at.letto.plugins.plugintools.graphic.JavaScriptTools;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Holds only static methods and no state, so every call depends only on its arguments.
 */
public class PlotRenderLikeJavaScript {

    /**
     * Draws the marks for the points in resultDto, using the first horizontal and first vertical
     * axis of the dto, and does nothing in mode OFF or any mode not listed. The plot size comes
     * from dto.getWidth()/getHeight(). Screen y grows downward, as usual in Java2D, which decides
     * the above/below choices further down.
     */
    public static void renderLikeJavascript(Graphics2D g, int width, int height, PlotPluginDto dto, PlotResultDto resultDto, String rendermode) {
        String inputmode = dto.getInputmode();              // gibt spezielle Modi vor
        // get(0) needs at least one axis in each list, even for modes that never use the axes.
        PlotAchseDto hachse = dto.getHachsen().get(0);      // die Achsen
        PlotAchseDto vachse = dto.getVachsen().get(0);
        int w = dto.getWidth();         // Plotfläche
        int h = dto.getHeight();

        // die speziellen Eingabemodi, abhängig von inputmode
        switch (inputmode) {
            case "OFF" -> {
                // Eingaben nicht erlaubt
            }
            case "MC", "MCXY" -> {
                // Fills in missing style values on the dto's own items, so the defaults stay in
                // the dto after this call.
                for (int i = 0; i < dto.getMc().items.size(); i++) {
                    PlotMCDto.MCitem item = dto.getMc().items.get(i);
                    // Colour fallback order is the item's colour, then the MC group colour, then
                    // "red".
                    if (item.getColor().length() <= 0) {
                        item.setColor(dto.getMc().getColor());
                    }
                    if (item.getColor().length() <= 0) {
                        item.setColor("red");
                    }
                    // The !(r > 0) test also catches NaN and negative radii, and the fallback
                    // order is the item radius, then the group radius, then 20.
                    if (!(item.getR() > 0)) {
                        item.setR(dto.getMc().getR());
                    }
                    if (!(item.getR() > 0)) {
                        item.setR(20);
                    }

                    // selektierte Kreise versteckt anmalen
                    boolean found = false;  // Flag ob ein Kreis selektiert wurde
                    for (int j = 0; j < resultDto.getMc().size(); j++) {
                        if (resultDto.getMc().get(j) == i) {
                            found = true;
                        }
                    }
                    if (found) {
                        // x, y and r of an MC item are passed to the drawing call unconverted.
                        JavaScriptTools.fillCircle(g, item.getX(), item.getY(), item.getR(), JavaScriptTools.parseColor(item.getColor()), 0.6);
                    }
                    // und die Kreise darüber zeichnen
                    JavaScriptTools.drawCircle(g, item.getX(), item.getY(), item.getR(), 4.0, JavaScriptTools.parseColor(item.getColor()));
                }
            }
            case "POINT", "POINTS" -> {
                for (int i = 0; i < resultDto.getPoints().size(); i++) {
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0, Color.red);
                }
            }
            // Each point gets a dot plus a vertical line through its x across the whole plot
            // height.
            case "VLINE" -> {
                for (int i = 0; i < resultDto.getPoints().size(); i++) {
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0, Color.red);
                    g.setColor(Color.red);
                    JavaScriptTools.dLine(g,resultDto.getPoints().get(i).getMx(), 0.0, resultDto.getPoints().get(i).getMx(), dto.getHeight(), 2.0);
                }
            }
            // Each point gets a dot plus a horizontal line through its y across the whole plot
            // width.
            case "HLINE" -> {
                for (int i = 0; i < resultDto.getPoints().size(); i++) {
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0, Color.red);
                    g.setColor(Color.red);
                    JavaScriptTools.dLine(g,0.0, resultDto.getPoints().get(i).getMy(), dto.getWidth(), resultDto.getPoints().get(i).getMy(), 2.0);
                }
            }
            case "TOPOINT", "TOARROW", "TOLINE" -> {
                // Starts at 0/0, so if there is no first MC item, the lines and arrows below start
                // at the top-left pixel.
                double tox = 0, toy = 0;
                // erster Klick: von hier
                try {
                    // The start point is stored as axis values, so it is converted to pixels here.
                    // Any exception, such as an empty item list, is swallowed and tox/toy keep
                    // their defaults.
                    tox = toXScreen(hachse, dto.getMc().getItems().get(0).getX(), dto);
                    toy = toYScreen(vachse, dto.getMc().getItems().get(0).getY(), dto);
                    JavaScriptTools.fillCircle(g, tox, toy, 3.0, Color.blue);
                } catch (Exception e) {
                }
                for (int i = 0; i < resultDto.getPoints().size(); i++) {
                    // TOARROW gets no dot, because the arrow head already marks the clicked point.
                    if (dto.getInputmode().equals("TOPOINT") || dto.getInputmode().equals("TOLINE")) {
                        JavaScriptTools.fillCircle(g, resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0, Color.red);
                    }
                    g.setColor(Color.red);
                    if (dto.getInputmode().equals("TOARROW")) {
                        JavaScriptTools.drawArrow(g, tox, toy, resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 2.0, Color.red);
                    } else if (dto.getInputmode().equals("TOLINE")) {
                        {
                            PlotResultDto.Point m1 = resultDto.getPoints().get(i);
                            g.setColor(Color.red);
                            double dx = m1.getMx() - tox;
                            double dy = m1.getMy() - toy;
                            // Extends the line through the start point and the click across the
                            // plot. It solves for y when the line is more horizontal and for x
                            // otherwise, so the slope k stays between -1 and 1. Example: start 0/0
                            // and click 100/50 give dx=100, dy=50, k=0.5 and d=0, so the line runs
                            // from (0,0) to (w, 0.5*w).
                            if (Math.abs(dx) > Math.abs(dy)) {
                                double k = dy / dx;
                                double d = m1.getMy() - k * m1.getMx();
                                JavaScriptTools.dLine(g, 0, d, dto.getWidth(), k * dto.getWidth() + d, 2.0);
                            } else {
                                double k = dx / dy;
                                double d = m1.getMx() - k * m1.getMy();
                                JavaScriptTools.dLine(g, d, 0, k * dto.getHeight() + d, dto.getHeight(), 2.0);
                            }
                        }
                    } else {
                        JavaScriptTools.dLine(g, tox, toy, resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 2.0);
                    }
                }
            }
            case "LINE","LINES" -> {
                for (int i = 0; i < resultDto.getPoints().size(); i++) {
                    // Every point gets a black dot, including an unpaired last point.
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0, Color.black);
                }
                // Points are taken as pairs (0,1), (2,3) and so on, and the bound size()-1
                // guarantees i+1 exists. With 5 points, lines are drawn for (0,1) and (2,3), and
                // point 4 only shows its dot.
                for (int i = 0; i < resultDto.getPoints().size() - 1; i += 2) {
                    PlotResultDto.Point m1 = resultDto.getPoints().get(i);
                    PlotResultDto.Point m2 = resultDto.getPoints().get(i + 1);
                    g.setColor(Color.red);
                    double dx = m1.getMx() - m2.getMx();
                    double dy = m1.getMy() - m2.getMy();
                    // Uses the same dominant-axis choice as TOLINE to draw the pair's line across
                    // the whole width w or height h.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        double k = dy / dx;
                        double d = m1.getMy() - k * m1.getMx();
                        JavaScriptTools.dLine(g,0, d, w, k * w + d, 2.0);
                    } else {
                        double k = dx / dy;
                        double d = m1.getMx() - k * m1.getMy();
                        JavaScriptTools.dLine(g,d, 0, k * h + d, h, 2.0);
                    }
                }
            }
            case "ARROW" -> {
                // Uses the same pairing as LINE, with each arrow pointing from the even point to
                // the following odd point.
                for (int i = 0; i < resultDto.getPoints().size() - 1; i += 2) {
                    PlotResultDto.Point m1 = resultDto.getPoints().get(i);
                    PlotResultDto.Point m2 = resultDto.getPoints().get(i + 1);
                    JavaScriptTools.drawArrow(g,m1.getMx(), m1.getMy(), m2.getMx(), m2.getMy(), 3.0, Color.red);
                }
            }
            case "POLYGON" -> {
                // erster Klick: von hier
                if (resultDto.getPoints().size() > 0) {
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(0).getMx(), resultDto.getPoints().get(0).getMy(), 3.0, Color.red);
                }
                // alle weiteren von Punkt zu Punkt linie
                for (int i = 1; i < resultDto.getPoints().size(); i++) {
                    g.setColor(Color.red);
                    JavaScriptTools.dLine(g,resultDto.getPoints().get(i - 1).getMx(), resultDto.getPoints().get(i - 1).getMy(), resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0);
                }
                // Linie vom letzten wieder zum Startpunkt
                if (resultDto.getPoints().size() > 1) {
                    g.setColor(Color.red);
                    JavaScriptTools.dLine(g,resultDto.getPoints().get(resultDto.getPoints().size() - 1).getMx(), resultDto.getPoints().get(resultDto.getPoints().size() - 1).getMy(), resultDto.getPoints().get(0).getMx(), resultDto.getPoints().get(0).getMy(), 3.0);
                }
            }
            case "POLYLINE","FUNCTION" -> {
                // erster Klick: Startpunkt
                if (resultDto.getPoints().size() == 1) {
                    JavaScriptTools.fillCircle(g,resultDto.getPoints().get(0).getMx(), resultDto.getPoints().get(0).getMy(), 3.0, Color.red);
                }
                // alle weiteren von Punkt zu Punkt linie
                for (int i = 1; i < resultDto.getPoints().size(); i++) {

                    g.setColor(Color.red);
                    boolean print = true;
                    // bei Funktionen keine Sprünge vom unteren zum oberen Rand zeichnen
                    if (dto.getInputmode().equals("FUNCTION")) {
                        // A segment that jumps from the bottom 5% to the top 5%, or the other way,
                        // is not drawn. With height 400, a step from my=390 to my=10 is skipped,
                        // because 390 > 380 and 10 < 20.
                        if (resultDto.getPoints().get(i - 1).getMy() > (dto.getHeight() * 0.95) && resultDto.getPoints().get(i).getMy() < (dto.getHeight() * 0.05)) {
                            print = false;
                        }
                        if (resultDto.getPoints().get(i).getMy() > (dto.getHeight() * 0.95) && resultDto.getPoints().get(i - 1).getMy() < (dto.getHeight() * 0.05)) {
                            print = false;
                        }
                    }

                    if (print) {
                        JavaScriptTools.dLine(g,resultDto.getPoints().get(i - 1).getMx(), resultDto.getPoints().get(i - 1).getMy(), resultDto.getPoints().get(i).getMx(), resultDto.getPoints().get(i).getMy(), 3.0);
                    }
                }
            }

            case "MEASURE" -> {
                // zum Messen werden zwei Punkte benötigt
                if (resultDto.getPoints().size() < 2) break;
                PlotResultDto.Point m1 = resultDto.getPoints().get(0);
                PlotResultDto.Point m2 = resultDto.getPoints().get(1);
                // Draws only when the first point lies right of and below pixel 0 on both axes.
                if (resultDto.getPoints().size() > 0 && m1.getMx() > 0 && m1.getMy() > 0) {
                    g.setColor(Color.red);
                    JavaScriptTools.dLine(g,m1.getMx(), m1.getMy(), m2.getMx(), m2.getMy(), 3.0);
                    g.setColor(Color.orange);
                    // The orange horizontal and vertical legs meet at (m2.mx, m1.my) and form a
                    // right triangle with the red line.
                    JavaScriptTools.dLine(g,m1.getMx(), m1.getMy(), m2.getMx(), m1.getMy(), 2.0);
                    JavaScriptTools.dLine(g,m2.getMx(), m2.getMy(), m2.getMx(), m1.getMy(), 2.0);
                    // Differences use axis values, not pixels. Example: m1 = 1/1 and m2 = 4/5 give
                    // dx=3, dy=4, abs=5 and an angle of atan2(4,3) ≈ 0.927 rad ≈ 53.13°.
                    double dx = m2.getX() - m1.getX();
                    double dy = m2.getY() - m1.getY();
                    double abs = Math.sqrt(dx * dx + dy * dy);
                    double arg = Math.atan2(dy, dx);
                    double arggrad = arg * 180 / Math.PI;
                    String sm = sprintNumber(m1.getX()) + "/" + sprintNumber(m1.getY());
                    String sc = sprintNumber(m2.getX()) + "/" + sprintNumber(m2.getY());
                    String sdx = sprintNumber(dx);
                    String sdy = sprintNumber(dy);
                    String sabs = sprintNumber(abs);
                    sprintNumber(arg);
                    String sgrad = sprintNumber(arggrad) + "°";
                    // Label placement is mirrored by which point is further left. The coordinate
                    // labels sit on the outer sides and the dy label sits beside the vertical leg
                    // at m2.
                    if (m1.getMx() < m2.getMx()) {
                        g.setColor(Color.lightGray);
                        JavaScriptTools.fillRect(g,m1.getMx() - 105, m1.getMy() - 8, 98, 17, Color.lightGray);
                        JavaScriptTools.fillRect(g,m2.getMx() + 10, m2.getMy(), 98, 17, Color.lightGray);
                        JavaScriptTools.fillText(g,sm, m1.getMx() - 100, m1.getMy() + 7, Color.red);
                        JavaScriptTools.fillText(g,sc, m2.getMx() + 15, m2.getMy() + 14, Color.red);
                        // m1 is lower on the screen than m2 here, so the angle label goes above m1
                        // and does not cover the rising line.
                        if (m1.getMy() > m2.getMy()) {
                            JavaScriptTools.fillRect(g,m1.getMx() + 4, m1.getMy() - 18, 55, 17, Color.lightGray);
                            JavaScriptTools.fillText(g,sgrad, m1.getMx() + 4, m1.getMy() - 2, Color.red);
                        } else {
                            JavaScriptTools.fillRect(g,m1.getMx() + 4, m1.getMy(), 55, 17, Color.lightGray);
                            JavaScriptTools.fillText(g,sgrad, m1.getMx() + 4, m1.getMy() + 15, Color.red);
                        }
                        JavaScriptTools.fillRect(g,m2.getMx() + 3, (m1.getMy() + m2.getMy()) / 2 - 8, 55, 17, Color.gray);
                        JavaScriptTools.fillText(g,sdy, m2.getMx() + 5, (m1.getMy() + m2.getMy()) / 2 + 7, Color.orange);
                    } else {
                        JavaScriptTools.fillRect(g,m2.getMx() - 105, m2.getMy() - 8, 98, 17, Color.lightGray);
                        JavaScriptTools.fillRect(g,m1.getMx() + 10, m1.getMy(), 98, 17, Color.lightGray);
                        JavaScriptTools.fillText(g,sc, m2.getMx() - 100, m2.getMy() + 7, Color.red);
                        JavaScriptTools.fillText(g,sm, m1.getMx() + 15, m1.getMy() + 14, Color.red);
                        if (m1.getMy() > m2.getMy()) {
                            JavaScriptTools.fillRect(g,m1.getMx() - 58, m1.getMy() - 18, 55, 17, Color.lightGray);
                            JavaScriptTools.fillText(g,sgrad, m1.getMx() - 55, m1.getMy() - 2, Color.red);
                        } else {
                            JavaScriptTools.fillRect(g,m1.getMx() - 58, m1.getMy(), 55, 17, Color.lightGray);
                            JavaScriptTools.fillText(g,sgrad, m1.getMx() - 55, m1.getMy() + 15, Color.red);
                        }
                        JavaScriptTools.fillRect(g,m2.getMx() - 60, (m1.getMy() + m2.getMy()) / 2 - 8, 55, 17, Color.gray);
                        JavaScriptTools.fillText(g,sdy, m2.getMx() - 57, (m1.getMy() + m2.getMy()) / 2 + 7, Color.orange);
                    }
                    // The length label sits at the midpoint of the red line. The dx label sits
                    // below the horizontal leg when m1 is the lower point and above it otherwise.
                    if (m1.getMy() > m2.getMy()) {
                        JavaScriptTools.fillRect(g,(m1.getMx() + m2.getMx()) / 2 - 30, (m1.getMy() + m2.getMy()) / 2 - 8, 60, 17, Color.lightGray);
                        JavaScriptTools.fillText(g,sabs, (m1.getMx() + m2.getMx()) / 2 - 26, (m1.getMy() + m2.getMy()) / 2 + 7, Color.red);
                        JavaScriptTools.fillRect(g,(m1.getMx() + m2.getMx()) / 2 - 30, m1.getMy(), 55, 17, Color.gray);
                        JavaScriptTools.fillText(g,sdx, (m1.getMx() + m2.getMx()) / 2 - 27, m1.getMy() + 14, Color.orange);
                    } else {
                        JavaScriptTools.fillRect(g,(m1.getMx() + m2.getMx()) / 2 - 30, (m1.getMy() + m2.getMy()) / 2 - 8, 60, 17, Color.lightGray);
                        JavaScriptTools.fillText(g,sabs, (m1.getMx() + m2.getMx()) / 2 - 26, (m1.getMy() + m2.getMy()) / 2 + 7, Color.red);
                        JavaScriptTools.fillRect(g,(m1.getMx() + m2.getMx()) / 2 - 30, m1.getMy() - 17, 55, 17, Color.gray);
                        JavaScriptTools.fillText(g,sdx, (m1.getMx() + m2.getMx()) / 2 - 27, m1.getMy(), Color.orange);
                    }
                }
            }

        }
    }

    /**
     * Shifts by the axis offset, then divides by the factor. Example: offset 2, factor 0.5 and
     * value 5 give (5-2)/0.5 = 6.
     */
    public static double toEinheitWert(PlotAchseDto achse, double wert) {
        return (wert - achse.getEinheitoffset()) / achse.getEinheitfaktor();
    }

    // Koordinaten eines Pixels bezüglich Achse
    public static double toXCoord(PlotAchseDto achse, double pixel, PlotPluginDto dto) {
        double sk = ScreenToSkala(achse,pixel-dto.getXtranslate());
        return SkalaToWert(achse,sk);
    }

    /**
     * Same steps as toXCoord, but uses the dto's y translation.
     */
    public static double toYCoord(PlotAchseDto achse, double pixel, PlotPluginDto dto) {
        double sk = ScreenToSkala(achse,pixel-dto.getYtranslate());
        return SkalaToWert(achse,sk);
    }

    // Pixel bezüglich Koordinaten einer Achse
    public static double toXScreen(PlotAchseDto achse, double wert, PlotPluginDto dto) {
        double sk = WertToSkala(achse,wert);
        double pixel = SkalaToScreen(achse,sk)+dto.getXtranslate();
        return pixel;
    }

    /**
     * Same steps as toXScreen, but adds the dto's y translation.
     */
    public static double toYScreen(PlotAchseDto achse, double wert, PlotPluginDto dto) {
        double sk = WertToSkala(achse,wert);
        double pixel = SkalaToScreen(achse,sk)+dto.getYtranslate();
        return pixel;
    }

    // Transformationen Wert->Skala->Screen  und Screen->Skala Wert
    public static double ScreenToSkala( PlotAchseDto achse, double pixel ) {
        double skalenwert = (pixel-achse.getOrigin())/achse.getPixelProEinheit();
        return skalenwert;
    }

    /**
     * Exact inverse of ScreenToSkala for the same origin and pixels per unit.
     */
    public static double SkalaToScreen( PlotAchseDto achse, double skalenwert ) {
        double pixel = skalenwert*achse.getPixelProEinheit() + achse.getOrigin();
        return pixel;
    }

    /**
     * The scale name is compared case-sensitively, and any name other than "LOG" or "dB" is
     * treated as linear. A dB scale value of 40 gives 10^(40/20) = 100.
     */
    public static double SkalaToWert(PlotAchseDto achse, double skalenwert) {
        switch (achse.getSkala()) {
            case "LOG":
                return Math.pow(10,skalenwert);
            case "dB":
                return Math.pow(10,skalenwert/20);
            default:
                return skalenwert;
        }
    }

    /**
     * Inverse of SkalaToWert. On LOG or dB axes, Math.log10 returns -Infinity for 0 and NaN for
     * negative values, so such values have no finite screen position.
     */
    public static double WertToSkala(PlotAchseDto achse, double wert) {
        switch (achse.getSkala()) {
            case "LOG":
                return Math.log10(wert);
            case "dB":
                return 20*Math.log10(wert);
            default:
                return wert;
        }
    }

    /**
     * All measurement labels are formatted by this one delegate, so changing it changes every
     * number drawn in MEASURE mode.
     */
    public static String sprintNumber(double number) {
        return JavaScriptTools.numberToString(number);
    }


}
