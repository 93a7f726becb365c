package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Variable in einer Formel, ein angehängtes ? kennzeichnet eine gesuchte Größe */
public class Variable extends Element {

    public Variable(String text, Parseable parseable) { super(text, parseable, ""); }

    /**
     * Drops a trailing ?, e.g. U? gives the name U.
     */
    public String getName() { return text.endsWith("?") ? text.substring(0, text.length() - 1) : text; }
}
