/*
 * Options for loading or rescoring test results, selected either by attempt or by user and test
 * through the two short constructors.
 */
package at.letto.testquestion.dto.testresult;

import at.letto.tools.LettoConfigDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Auswahl und Optionen beim Laden bzw. Neubewerten von Testergebnissen */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ResultsConfigDto {
    private int idTest;
    /**
     * -1 is kept by the no-args and the attempt-based constructors, since neither assigns idUser.
     */
    private int idUser = -1;
    private int idTestVersuch;
    private boolean closeVersuch;
    private boolean rescoreTestQuestions;
    private boolean rescoreNotScored;
    private boolean clearLehrerBeurteilung;
    private boolean showNoGroups;
    private boolean allStudents;
    private LettoConfigDto config;

    public ResultsConfigDto(int idTestVersuch, boolean showNoGroups) {
        this.idTestVersuch = idTestVersuch;
        this.showNoGroups = showNoGroups;
    }

    /**
     * idUser must not be null, because it is unboxed into the int field on assignment and would
     * throw a NullPointerException.
     */
    public ResultsConfigDto(Integer idUser, int idTest, boolean showNoGroups) {
        this.idUser = idUser;
        this.idTest = idTest;
        this.showNoGroups = showNoGroups;
    }
}
