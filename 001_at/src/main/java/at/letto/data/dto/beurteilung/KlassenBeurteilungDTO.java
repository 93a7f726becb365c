package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzDTO;
import at.letto.tools.enums.Level;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Klassenweise Beurteilung mit Unterbeurteilungen und den Beurteilungen der Schüler */
@Getter
@Setter
@NoArgsConstructor
public class KlassenBeurteilungDTO {
    private int id;
    private int idLk;
    private Integer idParent;
    private String name;
    private String aufgabenstellung;
    private String beurteilungsart = "";
    private String bezeichnerBeurteilungsart = "";
    private double gewichtung = 1;
    private Date datum;
    private int idActivity;
    private String activityName = "";
    private boolean actVisisible;
    private int idKompetenz;
    private String kompetenzen;
    private Level level;
    private int idFremdlehrer;
    private boolean showDateBeurteilung;
    private boolean testAllowed;
    private String importNoten = "";
    private KlassenBeurteilungDTO parent;
    private List<KlassenBeurteilungDTO> subKlassenbeurteilungen = new ArrayList<>();
    private List<BeurteilungDTO> beurteilungen = new ArrayList<>();

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    public void setBeurteilungsart(BeurteilungsartDTO ba) {
        if (ba == null) return;
        this.beurteilungsart = ba.getBeurteilungsart() != null ? ba.getBeurteilungsart().getName() : ba.getName();
        this.bezeichnerBeurteilungsart = ba.getBezeichnung();
    }

    public void setKompetenzDTO(KompetenzDTO k) {
        idKompetenz = k == null ? 0 : k.getIdThema();
        kompetenzen = k == null ? null : k.getThema();
    }

    /** Legt ein anderer Lehrer als der Klassenlehrer die Beurteilung an, ist er der Fremdlehrer */
    public void setFremdlehrer(int idUser, int idKlassenLehrer) {
        idFremdlehrer = idUser != idKlassenLehrer ? idUser : 0;
    }
}
