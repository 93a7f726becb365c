/*
 * Test group that bundles its sections with the attempts made on it.
 */
package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Testgruppe (Variante) eines Tests mit ihren Bereichen und gegebenenfalls den Versuchen */
@Getter
@Setter
@NoArgsConstructor
public class TestGruppeDto {
    private int id;
    private int idTest;
    private String gruppenName;
    private List<TestBereichDto> bereiche = new ArrayList<>();
    private List<TestVersuchDto> versuche = new ArrayList<>();

    /**
     * Sets only the ids and name; bereiche and versuche start as empty lists to be filled
     * afterwards.
     */
    public TestGruppeDto(int id, int idTest, String gruppenName) {
        this.id = id;
        this.idTest = idTest;
        this.gruppenName = gruppenName;
    }
}
