/*
 * Holds the grading result of one answer: actual and target points, a Score status, feedback text,
 * the parsed student result, the target unit, HTML info and the results of named subquestions. The
 * constructors derive the status either from a percentage or from actual versus target points, and
 * an explicitly passed error status overrides the derived one. Conversion to and from
 * PluginScoreInfoDto moves the result across the plugin boundary; on the way out, null points
 * become 0 and a missing target unit becomes an empty string.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.tools.enums.Score;
import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

/** Bewertung einer Antwort: Punkte, Status, Schülerergebnis und Teilbewertungen */
@Getter
@Setter
public class ScoreInfoDto {
    public Double punkte = 0.0;
    public Double sollpunkte = 0.0;
    public Score status = Score.NotScored;
    public String feedback = "";
    private CalcErgebnis schuelerErgebnis;
    private ZielEinheit zielEinheit;
    private String htmlScoreInfo = "";
    /** Bewertungen der Teilfragen nach deren Namen */
    public Map<String, ScoreInfoDto> subInfo = new HashMap<>();
    /** Name der Teilfrage */
    public String sq = null;

    /** Prozentwert (auf 0..100 begrenzt) der Punkte; über 98% ist OK, bis 0.1% FALSCH */
    public ScoreInfoDto(CalcErgebnis schuelerErgebnis, double proz, double punkte) {
        this.schuelerErgebnis = schuelerErgebnis;
        // The percentage is clamped and turned into a fraction: 120 gives 1.0 (OK, full points),
        // 50 gives 0.5 (TEILWEISE_OK, half the points), and 0.05 gives 0.0005 (FALSCH).
        proz = Math.max(0, Math.min(100, proz)) * 0.01;
        status = proz > 0.98 ? Score.OK : proz > 0.001 ? Score.TEILWEISE_OK : Score.FALSCH;
        this.punkte = punkte * proz;
        // The target points stay unscaled, so punkte/sollpunkte gives back the clamped fraction.
        this.sollpunkte = punkte;
    }

    /**
     * The status is taken as given, and sollpunkte keeps its default of 0.
     */
    public ScoreInfoDto(CalcErgebnis schuelerErgebnis, Double punkte, Score status) {
        this.schuelerErgebnis = schuelerErgebnis;
        this.punkte = punkte;
        this.status = status;
    }

    /** Status aus Ist- und Sollpunkten, ein angegebener Fehlerstatus hat Vorrang */
    public ScoreInfoDto(CalcErgebnis schuelerErgebnis, double punkteIst, double punkteSoll, Score fehler) {
        this(schuelerErgebnis, null, punkteIst, punkteSoll, fehler);
    }

    public ScoreInfoDto(CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkteIst, double punkteSoll, Score fehler) {
        this.schuelerErgebnis = schuelerErgebnis;
        this.zielEinheit = ze;
        this.punkte = punkteIst;
        this.sollpunkte = punkteSoll;
        // The later checks overwrite the earlier ones, so their order matters. With a target of
        // 10, an actual of 10 stays OK, 3 becomes TEILWEISE_OK, and 0.4 (below 0.5) becomes
        // FALSCH. With a target of 0, an actual of 0 stays OK.
        status = Score.OK;
        if (punkteIst < punkteSoll) status = Score.TEILWEISE_OK;
        if (punkteIst < 0.05 * punkteSoll) status = Score.FALSCH;
        if (fehler != null) status = fehler;
    }

    public ScoreInfoDto(CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkteIst, double punkteSoll, Score fehler, String feedback) {
        this(schuelerErgebnis, ze, punkteIst, punkteSoll, fehler);
        this.feedback = feedback;
    }

    public ScoreInfoDto(PluginScoreInfoDto dto) {
        this.schuelerErgebnis = CalcErgebnis.parse(dto.getSchuelerErgebnis());
        // A unit string that cannot be read falls back to an empty ZielEinheit instead of aborting
        // the conversion.
        try { this.zielEinheit = new ZielEinheit(dto.getZielEinheit()); } catch (Exception e) { this.zielEinheit = new ZielEinheit(); }
        this.punkte = dto.getPunkte();
        this.sollpunkte = dto.getSollpunkte();
        this.status = dto.getStatus();
        this.feedback = dto.getFeedback();
        this.htmlScoreInfo = dto.getHtmlScoreInfo();
    }

    public PluginScoreInfoDto toPluginScoreInfoDto(boolean allowJson) {
        return new PluginScoreInfoDto(schuelerErgebnis == null ? null : schuelerErgebnis.toCalcErgebnisDto(allowJson),
                zielEinheit == null ? "" : zielEinheit.toString(), punkte == null ? 0 : punkte, sollpunkte == null ? 0 : sollpunkte,
                status, feedback, htmlScoreInfo);
    }
}
