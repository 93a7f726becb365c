/*
 * Describes one grading set for a whole class, with its own tree of sub-gradings and the
 * BeurteilungDTO of each student. setBeurteilungsart rebuilds the child list from the schema
 * type's sub-grading entries, reusing existing children by position so their other fields are
 * kept. The remaining setters record the competence and a foreign teacher.
 */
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
import java.util.Objects;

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

    /**
     * übernimmt die Beurteilungsart und legt die Unterbeurteilungen nach ihren Einträgen an;
     * bestehende Unterbeurteilungen werden der Reihe nach weiterverwendet. Solange eine
     * Unterbeurteilung einen Online-Test hat, kann die Art nicht geändert werden.
     * @return Fehlermeldung oder ""
     */
    public String setBeurteilungsart(BeurteilungsartDTO ba) {
        if (ba == null) return "Keine Beurteilungsart gewählt!";
        String art = ba.getBeurteilungsart() != null ? ba.getBeurteilungsart().getName() : ba.getName();
        // A change in either the global name or the schema bezeichnung counts as a different type.
        boolean andereArt = !Objects.equals(art, beurteilungsart) || !Objects.equals(ba.getBezeichnung(), bezeichnerBeurteilungsart);
        List<SubBeurteilung> subs = new ArrayList<>();
        // Empty entries are dropped here, and SubBeurteilung parses each entry: "!Test*(2)" gives
        // name Test, factor 2 and the online-test flag.
        if (ba.getSubBeurteilungen() != null)
            for (String sub : ba.getSubBeurteilungen().replaceAll(";", ",").split(","))
                if (!sub.trim().isEmpty()) subs.add(new SubBeurteilung(sub));
        // Every check runs before any field changes, so an error leaves the object as it was. For
        // a different type, all existing children are checked; for the same type, only the
        // children that will be removed, from index subs.size() on.
        for (int i = andereArt ? 0 : subs.size(); i < subKlassenbeurteilungen.size(); i++)
            if (subKlassenbeurteilungen.get(i).getIdActivity() > 0)
                return "Für eine Teilbeurteilung ist ein Online-Test definiert. Um die Beurteilungsart zu ändern, müssen Sie zuerst diesen Online-Test löschen";
        beurteilungsart = art;
        bezeichnerBeurteilungsart = ba.getBezeichnung();
        for (int i = 0; i < subs.size(); i++) {
            // Children are reused by index and only missing ones are created: with three children
            // and two entries, the first two are renamed and reweighted in place.
            KlassenBeurteilungDTO s = i < subKlassenbeurteilungen.size() ? subKlassenbeurteilungen.get(i) : new KlassenBeurteilungDTO();
            if (i >= subKlassenbeurteilungen.size()) subKlassenbeurteilungen.add(s);
            s.setParent(this);
            s.setIdLk(idLk);
            s.setName(subs.get(i).getName());
            s.setGewichtung(subs.get(i).getFaktor());
            s.setTestAllowed(subs.get(i).isOnlineTest());
            // Children take the parent's type and bezeichner.
            s.setBeurteilungsart(art);
            s.setBezeichnerBeurteilungsart(bezeichnerBeurteilungsart);
        }
        while (subKlassenbeurteilungen.size() > subs.size()) subKlassenbeurteilungen.remove(subKlassenbeurteilungen.size() - 1);
        return "";
    }

    public void setKompetenzDTO(KompetenzDTO k) {
        // A null competence resets the id to 0 and the text to null.
        idKompetenz = k == null ? 0 : k.getIdThema();
        kompetenzen = k == null ? null : k.getThema();
    }

    /** Legt ein anderer Lehrer als der Klassenlehrer die Beurteilung an, ist er der Fremdlehrer */
    public void setFremdlehrer(int idUser, int idKlassenLehrer) {
        idFremdlehrer = idUser != idKlassenLehrer ? idUser : 0;
    }
}
