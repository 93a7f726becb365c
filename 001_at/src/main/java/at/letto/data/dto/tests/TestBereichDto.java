/*
 * Section of a test group holding its share, positive threshold and the FragenGruppierung entries
 * that select its questions.
 */
package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Bereich einer Testgruppe mit Anteil am Ergebnis und Prozentsatz für positiv */
@Getter
@Setter
@NoArgsConstructor
public class TestBereichDto {
    private Integer id;
    private Integer idGruppe;
    private String name;
    private double prozentBereich;
    private double prozentForPositiv;
    private List<FragenGruppierung> gruppierungen = new ArrayList<>();

    /**
     * Takes int ids, which are boxed into the Integer fields, so this constructor never leaves id
     * or idGruppe null; only the no-args constructor does.
     */
    public TestBereichDto(int id, int idGruppe, String name, double prozentBereich, double prozentForPositiv) {
        this.id = id;
        this.idGruppe = idGruppe;
        this.name = name;
        this.prozentBereich = prozentBereich;
        this.prozentForPositiv = prozentForPositiv;
    }
}
