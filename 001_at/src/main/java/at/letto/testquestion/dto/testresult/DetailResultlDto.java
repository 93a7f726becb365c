/*
 * One cell of the results table, the result of one test question in one attempt, kept as a Lombok
 * bean whose all-args constructor takes the fields in declaration order.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Zelle der Ergebnistabelle: das Ergebnis einer Testfrage eines Versuchs */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DetailResultlDto {
    private int id;
    private int idTestVersuch;
    private int idTestFrage;
    private int idGruppeFragen;
    private String colorClass = "";
    /**
     * points is boxed, so it can be null, unlike the int ids that default to 0.
     */
    private Double points;
    private int bpNr;
    private String fragenName;
    private String feedbackDocument = "";
    private List<String> files = new ArrayList<>();
    private List<String> eingaben = new ArrayList<>();
    private List<String> ergebnisse = new ArrayList<>();
    private String user;
}
