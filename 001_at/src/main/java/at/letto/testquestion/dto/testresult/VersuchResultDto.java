/*
 * One row of the results table: an attempt with student data, points, grade, focus-loss data and
 * its per-question details, stored as a Lombok bean.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Zeile der Ergebnistabelle: ein Testversuch mit den Ergebnissen seiner Fragen */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VersuchResultDto {
    private int id;
    private int idLk;
    private int idUser;
    private Integer idGruppe;
    private String fullname;
    private String sokratesId;
    private String foto;
    private String schuelergruppe = "";
    private boolean finished;
    /**
     * punkteIst and punkteSoll are boxed and may be null, while prozent is a primitive that
     * defaults to 0.
     */
    private Double punkteIst;
    private Double punkteSoll;
    private double prozent;
    private String note;
    private String startDatum;
    private String stopDatum;
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll;
    private String indexStartQuestion;
    private String reihenfolge = "";
    /**
     * details starts empty; the all-args constructor replaces it, like schuelergruppe and
     * reihenfolge, with whatever is passed.
     */
    private List<DetailResultlDto> details = new ArrayList<>();
}
