/*
 * Wraps a text result; null is stored as an empty text.
 */
package at.letto.math.calculate;

import at.letto.math.enums.CALCERGEBNISTYPE;

/** Text */
public class CalcString extends CalcErgebnis {
    private final String text;

    public CalcString(String text) { this.text = text == null ? "" : text; }

    @Override public String toStringUnquoted() { return text; }
    /**
     * Quotes are escaped with a backslash, which the parser's string literal rule reads back, so
     * a"b prints as "a\"b".
     */
    @Override public String toString() { return "\"" + text.replace("\"", "\\\"") + "\""; }
    @Override public String toTex(at.letto.math.einheiten.PrintPrecision pp) { return "\\text{" + text + "}"; }
    @Override CALCERGEBNISTYPE getType() { return CALCERGEBNISTYPE.STRING; }
}
