/*
 * Holds a grading outcome as a Bewertung, a final Score and a message string; Lombok generates
 * accessors, equality and both constructors.
 */
package at.letto.plugins.codecheck.dto;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.tools.enums.Score;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BewerteResultDto {
  private Bewertung bewertung;
  private Score finalScore;
  private String msg;
}
