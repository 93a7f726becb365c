package at.letto.data.dto.beurteilung;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Punkte eines Tests je Fragengruppe: points ist die Punktezahl einer Frage der Gruppe,
 * sumPoints die Summe der Fragen ohne Gruppe (idFragengruppe 0).
 */
@Getter
@Setter
@NoArgsConstructor
public class TestPunkteDTO {
    private int idTest;
    private int idFragengruppe;
    private double points;
    /**
     * The count is stored as double.
     */
    private double anzFragenInGruppe;
    private double sumPoints;

    /**
     * Nulls become 0; idFragengruppe 0 means the question has no group.
     */
    public TestPunkteDTO(int idTest, Integer idFragengruppe, Double points, Integer anzFragenInGruppe, Double sumPoints) {
        this.idTest = idTest;
        this.idFragengruppe = idFragengruppe == null ? 0 : idFragengruppe;
        this.points = points == null ? 0 : points;
        this.anzFragenInGruppe = anzFragenInGruppe == null ? 0 : anzFragenInGruppe;
        this.sumPoints = sumPoints == null ? 0 : sumPoints;
    }
}
