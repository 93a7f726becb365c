package at.letto.data.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Test einer Aktivität mit der Anzahl fehlender bzw. offener Versuche, zur Auswahl */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SelectEmptyTestsDTO {
    private int idTest;
    private String name;
    /**
     * All-args constructor order is idTest, name, anzMissing, sel, mode.
     */
    private long anzMissing;
    private boolean sel;
    private String mode;
}
