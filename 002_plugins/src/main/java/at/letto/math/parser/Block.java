package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Block, dessen Inhalt zwischen zwei Begrenzern nicht geparst wird, zB 'Text' */
public class Block extends Element {
    private String argument;

    public Block(String begrenzer, Parseable parseable, String help) { super(begrenzer, parseable, help); }

    public String getArgument() { return argument; }

    /**
     * Copies this registered prototype and sets the raw text between the delimiters, which is
     * never parsed.
     */
    Block create(String argument) {
        Block b = (Block) copy();
        b.argument = argument;
        return b;
    }
}
