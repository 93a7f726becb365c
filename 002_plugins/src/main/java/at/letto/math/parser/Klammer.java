/*
 * Holds a bracketed expression. The prototype stores the opening and closing text, and create
 * copies it and attaches the one inner element, which may be a separator list.
 */
package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Klammer um einen Ausdruck */
public class Klammer extends Element {
    private final String close;
    private Element argument;

    public Klammer(String open, String close, Parseable parseable, String help) {
        super(open, parseable, help);
        this.close = close;
    }

    String getClose() { return close; }
    public Element getArgument() { return argument; }

    Klammer create(Element argument) {
        Klammer k = (Klammer) copy();
        k.argument = argument;
        return k;
    }

    /**
     * The inner element is null for empty brackets such as (), and the static copy keeps it null.
     */
    @Override
    protected void copyChildren() { argument = copy(argument); }

    @Override
    public String toString() { return text + (argument == null ? "" : argument.toString()) + close; }
}
