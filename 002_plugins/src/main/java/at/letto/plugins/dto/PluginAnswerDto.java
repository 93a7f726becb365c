package at.letto.plugins.dto;

import at.letto.math.dto.CalcErgebnisDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Antwort eines Schülers auf eine Plugin-Frage: Ergebnis, eingegebener Text und Zieleinheit
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginAnswerDto {
    /**
     * ergebnis is the evaluated answer, and answerText keeps the input as typed.
     */
    private CalcErgebnisDto ergebnis;
    private String answerText;
    private String ze;
}
