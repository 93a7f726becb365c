/*
 * Holds one teacher's share in a teaching unit as plain data with Lombok accessors.
 */
package at.letto.data.dto.beurteilung;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Lehrer eines Unterrichts (Lehrerklasse) mit Fachbezeichnung und Gewichtung */
@Getter
@Setter
@NoArgsConstructor
public class LehrerInfoDTO {
    private int idLk;
    private int iduser;
    private String lehrer;
    private String fachbez;
    private double gewichtung = 1;
    private String colorClass = "";

    /**
     * colorClass keeps its empty default here; the no-argument constructor leaves gewichtung at 1.
     */
    public LehrerInfoDTO(int idLk, int iduser, String lehrer, String fachbez, double gewichtung) {
        this.idLk = idLk;
        this.iduser = iduser;
        this.lehrer = lehrer;
        this.fachbez = fachbez;
        this.gewichtung = gewichtung;
    }
}
