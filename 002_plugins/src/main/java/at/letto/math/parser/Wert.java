/*
 * Numeric literal node. The token text is converted once in the constructor by Werte.parseWert and
 * kept as a double.
 */
package at.letto.math.parser;

import at.letto.math.Werte;
import at.letto.math.parser.parse.Parseable;

/** Zahlenwert in einer Formel */
public class Wert extends Element {
    private final double wert;

    public Wert(String text, Parseable parseable) {
        super(text, parseable, "");
        this.wert = Werte.parseWert(text);
    }

    public double getWert() { return wert; }
}
