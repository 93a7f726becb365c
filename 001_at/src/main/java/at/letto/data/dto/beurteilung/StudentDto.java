/*
 * Gathers what the grade book shows for one student: individual and class gradings, test attempts,
 * competence values and both semester grades. Ergebnis accumulates weighted percentages; one
 * instance holds the overall result, and others are stored per key in ergebnisseNachLehrern.
 */
package at.letto.data.dto.beurteilung;

import at.letto.dorreza.dto.kompetenz.KompetenzValueDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ein Schüler im Notenkatalog mit seinen Beurteilungen, Testergebnissen und Noten */
@Getter
@Setter
@NoArgsConstructor
public class StudentDto {
    private int id;
    private String name;
    private String vorname;
    private String nachname;
    private String sokratesID;
    private Integer gruppenId;
    private String gruppenName;
    private NoteDTO noteWS;
    private NoteDTO noteSS;
    private List<BeurteilungDTO> indivBeurteilungen = new ArrayList<>();
    private Map<Integer, BeurteilungDTO> klassenBeurteilungen = new HashMap<>();
    private Map<Integer, TestversuchDTO> testErgebnisse = new HashMap<>();
    private Map<Integer, Map<String, KompetenzValueDTO>> kompetenzen = new HashMap<>();
    private Map<Integer, Map<String, List<BeurteilungDTO>>> kompetenzenIndividuell = new HashMap<>();
    private Map<Integer, Boolean> negativeDeskriptoren = new HashMap<>();
    private Map<Integer, Boolean> negativeLehrinhalte = new HashMap<>();
    private Map<Integer, Boolean> deskriptorVisible = new HashMap<>();
    /** Gesamtergebnis und die Ergebnisse je Lehrerklasse, von AlleBeurteilungenDTO.recalcSum berechnet */
    private Ergebnis ergebnis = new Ergebnis();
    /**
     * The LinkedHashMap keeps entries in insertion order.
     */
    private Map<Integer, Ergebnis> ergebnisseNachLehrern = new LinkedHashMap<>();

    public StudentDto(int id, String name, String vorname, String nachname, String sokratesID) {
        this.id = id;
        this.name = name;
        this.vorname = vorname;
        this.nachname = nachname;
        this.sokratesID = sokratesID;
    }

    public String getFullName() {
        // Null name parts become empty strings, so if both are null the result is a single space.
        return (vorname == null ? "" : vorname) + " " + (nachname == null ? "" : nachname);
    }

    public String getFullName2() {
        // Works like getFullName, with the surname first.
        return (nachname == null ? "" : nachname) + " " + (vorname == null ? "" : vorname);
    }

    /** gewichteter Mittelwert von Prozentwerten; prozent ist ein Anteil (0..1), -1 wenn nichts beurteilt ist */
    @Getter
    @Setter
    public static class Ergebnis {
        private double summe;
        private double gewicht;
        private String note = "";

        /**
         * Expects prozent on a 0..100 scale: add(80, 1) followed by add(50, 3) gives summe 230 and
         * gewicht 4.
         */
        public void add(double prozent, double gewicht) {
            summe += prozent * gewicht;
            this.gewicht += gewicht;
        }

        public double getProzent() {
            // Dividing by 100 turns the weighted mean into a fraction, so 230 / 4 / 100 = 0.575;
            // with no weight the result is -1.
            return gewicht > 0 ? summe / gewicht / 100 : -1;
        }
    }
}
