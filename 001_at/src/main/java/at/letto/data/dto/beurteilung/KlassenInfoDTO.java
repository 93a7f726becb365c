/*
 * Carries the data of one teaching unit and decides whether a date lies inside its school year
 * and, optionally, inside a semester. The date in semester splits the year, with the summer
 * semester starting on it.
 */
package at.letto.data.dto.beurteilung;

import at.letto.tools.enums.Semestrierung;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Klasse, Gegenstand und Lehrer eines Unterrichts (Lehrerklasse) mit dem Schuljahr */
@Getter
@Setter
@NoArgsConstructor
public class KlassenInfoDTO {
    private int idLk;
    private String klasse;
    private String gegenstand;
    private String lehrer = "";
    private String schuljahr;
    private Date von;
    private Date bis;
    private Date semester;
    private Semestrierung semestrierung;
    private List<LehrerInfoDTO> unterrichtendeLehrer = new ArrayList<>();
    private List<LehrerInfoDTO> fremdLehrer = new ArrayList<>();

    /**
     * Leaves both teacher lists empty; they are filled through their accessors.
     */
    public KlassenInfoDTO(int idLk, String klasse, String gegenstand, String lehrer, String schuljahr, Date von, Date bis, Date semester, Semestrierung semestrierung) {
        this.idLk = idLk;
        this.klasse = klasse;
        this.gegenstand = gegenstand;
        this.lehrer = lehrer;
        this.schuljahr = schuljahr;
        this.von = von;
        this.bis = bis;
        this.semester = semester;
        this.semestrierung = semestrierung;
    }

    /** Liegt das Datum im Schuljahr? Ohne Datum passt es immer. */
    public boolean fitsDate(Date d) {
        if (d == null) return true;
        // Both bounds are inclusive and a missing bound leaves that side open, so a date equal to
        // von or bis fits.
        return (von == null || !d.before(von)) && (bis == null || !d.after(bis));
    }

    /** Liegt das Datum im Schuljahr und im gewählten Semester? */
    public boolean fitsDate(Date d, Semestrierung sem) {
        if (!fitsDate(d)) return false;
        // Without a date, a split date or a chosen semester, only the school-year check counts.
        if (d == null || semester == null || sem == null) return true;
        switch (sem) {
            case Wintersemester:
                return d.before(semester);
            case Sommersemester:
                // The split date itself belongs to the summer semester; any other Semestrierung
                // value accepts every date in the school year.
                return !d.before(semester);
            default:
                return true;
        }
    }
}
