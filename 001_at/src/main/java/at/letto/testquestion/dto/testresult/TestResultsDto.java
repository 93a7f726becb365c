/*
 * Results of a whole test as a list of group tables, starting empty, together with the test name
 * and the flag gruppenInfo.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Ergebnisse eines Tests nach Testgruppen */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TestResultsDto {
    private List<TestGruppeResultsDto> gruppen = new ArrayList<>();
    private String name;
    private boolean gruppenInfo;
}
