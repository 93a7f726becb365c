/*
 * Sums points across many calls into running totals, so every row must be added with set or
 * setKompetenz before calcSum, which computes the ratios from the totals at that moment.
 */
package at.letto.dorreza.dto.kompetenz;

import at.letto.tools.enums.Level;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Soll und Ist je Level (Grundlagen = Basis, sonst Erweiterung). calcSum bildet daraus die
 * Anteile (ist/soll), bei soll 0 bleibt der Anteil null.
 */
@Getter
@Setter
@NoArgsConstructor
public class KompetenzValueDTO {
    private double sollBasis;
    private double istBasis;
    private double sollErweiterung;
    private double istErweiterung;
    private Double basis;
    private Double erweiterung;

    /**
     * Only Level.Grundlagen goes to the base totals; every other level, including a null level, is
     * added to the Erweiterung totals.
     */
    public void set(double soll, double ist, Level level) {
        if (level == Level.Grundlagen) {
            sollBasis += soll;
            istBasis += ist;
        } else {
            sollErweiterung += soll;
            istErweiterung += ist;
        }
    }

    public void setKompetenz(KompetenzAuswertungsDTO k) {
        set(k.getSoll() == null ? 0 : k.getSoll(), k.getIst() == null ? 0 : k.getIst(), k.getLevel());
    }

    public void calcSum() {
        // Example: istBasis 6 and sollBasis 8 give basis 0.75; the ratio is not capped, so ist
        // above soll yields a value above 1.
        basis = sollBasis > 0 ? istBasis / sollBasis : null;
        erweiterung = sollErweiterung > 0 ? istErweiterung / sollErweiterung : null;
    }
}
