package at.letto.testquestion.dto.testresult;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestFrageDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class HeaderResultsDto {
    private int id;
    private double points;         // Punkteanzahl
    private int index;          // Index innerhalb der detaillierten Fragen eines Tests
    private int indexGruppe;    // Index der Frage innerhalb einer detaillierten Gruppe eines Tests
    private int posInGruppe;    // FragePos innerhalb Gruppe
    private int idGruppeFragen;   // Id der Fragengruppe (-1=nicht zufällig gezogenes Fragenset)
    private List<FrageResultDto> fragen;

    /**
     * Konstruktor für eine einfache Frage
     * @param tf
     */
    public HeaderResultsDto(TestFrageDto tf, int index){
        this.id             = tf.getId();
        this.points         = tf.getPoints();
        // The value -1 marks a question that was not drawn from a group; indexGruppe and
        // posInGruppe stay 0 here.
        this.idGruppeFragen = -1;
        this.index          = index;
        this.fragen= new Vector<>();
        // A single question gets exactly one entry, with the same id and name as the header.
        this.fragen.add(new FrageResultDto( tf.getId(), tf.getName() ));
    }

    /**
     * Konstruktor für eine gezogene Gruppe. Bei der Gruppe selbst ist id immer -1
     * @param g
     */
    public HeaderResultsDto(FragenGruppierung g, int index, int indexGruppe, int posInGruppe) {
        // The header id is always -1 for a group. The group's question ids appear only in fragen,
        // one entry per test question in the group's order.
        this.id             = -1;
        this.fragen         = g.getTestFragen().stream().map(f->new FrageResultDto(f.getId(),f.getName())).collect(Collectors.toList());
        // Points come from the group itself and are not summed over its questions.
        this.points         = g.getPoints();
        this.idGruppeFragen = g.getIdGruppe();
        this.index          = index;
        this.indexGruppe    = indexGruppe;
        this.posInGruppe    = posInGruppe;
    }

}
