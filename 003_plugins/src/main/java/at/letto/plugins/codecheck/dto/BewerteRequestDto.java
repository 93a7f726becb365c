/*
 * Carries one grading request: the language, the grading configuration and the submitted answer,
 * plus slots for a Bewertung, a final Score and a numeric grade; Lombok generates accessors and
 * both constructors.
 */
package at.letto.plugins.codecheck.dto;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.tools.enums.Score;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BewerteRequestDto {
  private String sprache;
  private BewertungConfiguration bewertungConf;
  private String antwort;
  private Bewertung bewertung;
  private Score finalScore;
  private double grade;
}
