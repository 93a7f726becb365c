package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Fragen einer Testgruppe mit gleicher Fragengruppe, von denen anz gestellt werden */
@Getter
@Setter
@NoArgsConstructor
public class FragenGruppierung {
    private int idGruppe;
    /**
     * Integer, so a null grouping stays distinct from grouping 0.
     */
    private Integer idGruppierung;
    private int anz;
    private double points;
    private List<TestFrageDto> testFragen = new ArrayList<>();
}
