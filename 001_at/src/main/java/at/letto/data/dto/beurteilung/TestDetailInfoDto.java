package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Letzte Antwort zu einer Frage eines Testversuchs mit erreichten und möglichen Punkten */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TestDetailInfoDto {
    private int idTestdetail;
    private int idTestversuch;
    private int idUser;
    private int idTest;
    /**
     * May be null, unlike pointsFrage. Field order is the all-args constructor's parameter order.
     */
    private Double points;
    private double pointsFrage;
    private Integer idAntwort;
}
