/*
 * Result of scoring one answer: the student's result and target unit, points reached and possible,
 * the status, and the feedback as plain text and HTML.
 */
package at.letto.plugins.dto;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.tools.enums.Score;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bewertung einer Plugin-Antwort, wie sie das Plugin liefert
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginScoreInfoDto {
    private CalcErgebnisDto schuelerErgebnis;
    private String zielEinheit;
    private double punkte;
    private double sollpunkte;
    private Score status;
    private String feedback;
    private String htmlScoreInfo;
}
