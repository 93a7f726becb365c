package at.letto.dorreza.dto.kompetenz;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Summe der Soll- und Ist-Punkte eines Schülers zu einem Thema in einer Beurteilungsart */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KompetenzAuswertungsDTO {
    private int idThema;
    private String thema;
    private int idUser;
    /**
     * soll and ist may be null; KompetenzValueDTO.setKompetenz counts null as 0.
     */
    private Double soll;
    private Double ist;
    private Integer idLehrinhalt;
    private String lehrinhalt;
    private Integer idDeskriptor;
    private String beurteilungsart;
    /**
     * Grundlagen counts as Basis; every other level, and null, counts as Erweiterung.
     */
    private Level level;
}
