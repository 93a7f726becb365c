/*
 * Question entry inside a test group with its points, the grouping it belongs to and its position
 * in that group.
 */
package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Frage einer Testgruppe; pointsInput ist die vom Lehrer eingegebene Punktezahl */
@Getter
@Setter
@NoArgsConstructor
public class TestFrageDto {
    private int id;
    private int idQuestion;
    private int idTestGruppe;
    private int idCategory;
    private double points;
    private Integer gruppierung;
    private int anzahlInGruppe;
    private String name;
    private double pointsInput;
    private int posInGruppe;

    /**
     * gruppierung arrives as int and is boxed, so it is never null from here. A null pointsInput
     * falls back to points, so points 2.5 with null gives 2.5. posInGruppe stays 0.
     */
    public TestFrageDto(int id, int idQuestion, int idTestGruppe, int idCategory, double points, int gruppierung, int anzahlInGruppe, String name, Double pointsInput) {
        this.id = id;
        this.idQuestion = idQuestion;
        this.idTestGruppe = idTestGruppe;
        this.idCategory = idCategory;
        this.points = points;
        this.gruppierung = gruppierung;
        this.anzahlInGruppe = anzahlInGruppe;
        this.name = name;
        this.pointsInput = pointsInput != null ? pointsInput : points;
    }
}
