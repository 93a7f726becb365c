/*
 * Reports one test question's target and achieved points for one competence, with the ids of the
 * question and its test detail; soll and ist are nullable.
 */
package at.letto.dorreza.dto.kompetenz;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Punkte einer Testfrage zu einer Kompetenz */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class QuestionKompetenzenInfoDTO {
    private String frage;
    private long idFrage;
    private String activity;
    private String kompetenz;
    private int idTestDetail;
    private Double soll;
    private Double ist;
}
