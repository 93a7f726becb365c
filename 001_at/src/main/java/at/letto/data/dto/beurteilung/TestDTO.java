/*
 * Plain data holder for one online test of a class; the only logic is in the constructor, which
 * supplies a default group id.
 */
package at.letto.data.dto.beurteilung;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

/** Ein Onlinetest einer Klasse im Notenkatalog */
@Getter
@Setter
@NoArgsConstructor
public class TestDTO {
    private int idTest;
    private int idActivity;
    private int idLk;
    private double gewicht;
    private double punkteSoll;
    private String name;
    private String parentFolder;
    private String beurteilungsart;
    private String beurteilungsschema;
    private Date datum;
    /** Tests mit gleicher Gruppierung sind Runden eines aufgeteilten Tests; ohne Gruppierung -idTest */
    private Integer idGruppe;

    /**
     * punkteSoll arrives as an int and is widened to double.
     */
    public TestDTO(int idTest, int idActivity, int idLk, double gewicht, int punkteSoll, String name, String parentFolder,
                   String beurteilungsart, String beurteilungsschema, Date datum, Integer idGruppe) {
        this.idTest = idTest;
        this.idActivity = idActivity;
        this.idLk = idLk;
        this.gewicht = gewicht;
        this.punkteSoll = punkteSoll;
        this.name = name;
        this.parentFolder = parentFolder;
        this.beurteilungsart = beurteilungsart;
        this.beurteilungsschema = beurteilungsschema;
        this.datum = datum;
        // Example: idTest 17 with no group gets -17, so each ungrouped test has its own key as
        // long as the idTest values differ.
        this.idGruppe = idGruppe != null ? idGruppe : -idTest;
    }
}
