/*
 * Results table of one test group, with header columns and attempt rows, plus a linear search for
 * the column of a test question.
 */
package at.letto.testquestion.dto.testresult;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Ergebnistabelle einer Testgruppe: Spaltenköpfe und Versuche */
@Getter
@Setter
@NoArgsConstructor
public class TestGruppeResultsDto {
    private Integer idGruppe;
    private String name;
    private List<HeaderResultsDto> header = new ArrayList<>();
    private List<VersuchResultDto> versuche = new ArrayList<>();

    /** Position der ersten Spalte, die die Testfrage enthält, -1 wenn keine */
    public int findFragenPos(int idTestFrage) {
        // Columns are scanned in order and the first whose question list holds the id wins, null
        // lists skipped; e.g. columns [5] and [7, 9] give 1 for id 9 and -1 for id 3.
        for (int i = 0; i < header.size(); i++) {
            List<FrageResultDto> fragen = header.get(i).getFragen();
            if (fragen != null && fragen.stream().anyMatch(f -> f.getIdFrage() == idTestFrage)) return i;
        }
        return -1;
    }
}
