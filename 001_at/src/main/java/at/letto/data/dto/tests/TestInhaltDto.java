/*
 * Aggregates the TestGruppeDto tree and TestEigenschaftsDto of one test and exposes idTest as its
 * IdEntity id.
 */
package at.letto.data.dto.tests;

import at.letto.globalinterfaces.IdEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Inhalt eines Tests: Gruppen mit Bereichen und Fragen sowie die Eigenschaften */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TestInhaltDto implements IdEntity {
    private int idTest;
    private List<TestGruppeDto> testGruppen = new ArrayList<>();
    private TestEigenschaftsDto testEigenschaften;

    /**
     * No separate id field exists, so getId and getIdTest always return the same value.
     */
    @Override
    public int getId() {
        return idTest;
    }
}
