/*
 * Holds a non-negative tolerance and whether it is relative to the expected value or absolute. It
 * can be built from a number and mode, a DTO or text, and converts back to a DTO or text.
 */
package at.letto.math.calculate;

import at.letto.math.Werte;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.enums.TOLERANZMODE;

/** Toleranz beim Vergleich von Ergebnissen, absolut oder relativ zum Sollwert */
public class CalcToleranz {

    private final double toleranz;
    private final TOLERANZMODE mode;

    public CalcToleranz(double toleranz, TOLERANZMODE mode) {
        // The sign is dropped, so -0.1 and 0.1 give the same tolerance.
        this.toleranz = Math.abs(toleranz);
        this.mode = mode == null ? TOLERANZMODE.RELATIV : mode;
    }

    public CalcToleranz(ToleranzDto dto) {
        // A missing DTO means 1 % relative.
        this(dto == null ? 0.01 : dto.getToleranz(), dto == null ? TOLERANZMODE.RELATIV : dto.getMode());
    }

    /** "1%" oder "5‰" ist relativ, eine Zahl wie "0.1" ist absolut, ein leerer Text ergibt 1% */
    public CalcToleranz(String s) {
        s = s == null ? "" : s.trim();
        // Examples: "5%" gives 0.05 relative, "5‰" gives 0.005 relative, and "0.1" gives 0.1
        // absolute.
        if (s.isEmpty()) { toleranz = 0.01; mode = TOLERANZMODE.RELATIV; }
        else if (s.endsWith("%")) { toleranz = Math.abs(Werte.parseWert(s.substring(0, s.length() - 1))) / 100; mode = TOLERANZMODE.RELATIV; }
        else if (s.endsWith("‰")) { toleranz = Math.abs(Werte.parseWert(s.substring(0, s.length() - 1))) / 1000; mode = TOLERANZMODE.RELATIV; }
        else { toleranz = Math.abs(Werte.parseWert(s)); mode = TOLERANZMODE.ABSOLUT; }
    }

    public double getToleranz() { return toleranz; }

    public boolean isRelativ() { return mode == TOLERANZMODE.RELATIV; }

    public ToleranzDto toDto() { return new ToleranzDto(toleranz, mode); }

    @Override
    public String toString() {
        // A relative tolerance is always printed in percent, so a per-mille input also shows with
        // a percent sign.
        return mode == TOLERANZMODE.RELATIV ? Werte.doubleToString(toleranz * 100) + "%" : Werte.doubleToString(toleranz);
    }
}
