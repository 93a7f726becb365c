/*
 * Pairs a test question id with its name for one column header of the results table.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Testfrage in einer Spalte der Ergebnistabelle */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FrageResultDto {
    private int idFrage;
    private String fragenName;
}
