package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/**
 * Variable, deren Name mit einem registrierten Präfix beginnt, zB R1 zum Präfix R.
 * Der Wert ist die Variable (oder ein Zahlenwert), ein folgender Block legt einen fixen Wert fest, zB U1'10V'.
 */
public class ObjektVariable extends Element {
    private Element wert;
    private Block fixwert;

    public ObjektVariable(String prefix, Parseable parseable, String help) { super(prefix, parseable, help); }

    public Element getWert() { return wert; }
    public Block getFixwert() { return fixwert; }

    /**
     * wert is the Variable with the full name; fixwert is null when no block follows the name.
     */
    ObjektVariable create(Element wert, Block fixwert) {
        ObjektVariable o = (ObjektVariable) copy();
        o.wert = wert; o.fixwert = fixwert;
        return o;
    }

    @Override
    protected void copyChildren() {
        wert = copy(wert);
        // Copying a Block yields a Block, since clone keeps the runtime class.
        fixwert = (Block) copy(fixwert);
    }

    @Override
    public String toString() {
        // Prints the full variable name rather than the prefix, then the block with its
        // delimiters, e.g. U1'10V'.
        return (wert == null ? text : wert.toString()) + (fixwert == null ? "" : fixwert.getText() + fixwert.getArgument() + fixwert.getText());
    }
}
