/*
 * Holds an exact integer result; the String constructor evaluates an expression and requires a
 * whole value, so 2.5 throws.
 */
package at.letto.math.calculate;

import at.letto.math.enums.CALCERGEBNISTYPE;

/** ganze Zahl */
public class CalcLong extends CalcNumber {
    private final long wert;

    public CalcLong(long wert) { this.wert = wert; }

    public CalcLong(String s) { this(Calculate.calculate(s).toLong()); }

    /**
     * Conversion to double can round values whose magnitude is beyond 2^53.
     */
    @Override public double toDouble() { return wert; }
    @Override public long toLong() { return wert; }
    @Override public boolean isDouble() { return true; }
    @Override public boolean isNull() { return wert == 0; }
    @Override long[] exakt() { return new long[]{wert, 1}; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.LONG; }
    @Override public String toString() { return Long.toString(wert); }
    @Override public String toString(at.letto.math.einheiten.ZielEinheit ze) {
        // Hex and binary forms use two's complement for negative values: 255 gives 0xFF and
        // 0b11111111, while -1 gives sixteen F digits.
        if (ze != null && ze.getMode() == at.letto.math.einheiten.ZielEinheit.MODE.HEX) return "0x" + Long.toHexString(wert).toUpperCase();
        if (ze != null && ze.getMode() == at.letto.math.einheiten.ZielEinheit.MODE.BIN) return "0b" + Long.toBinaryString(wert);
        return toString();
    }
}
