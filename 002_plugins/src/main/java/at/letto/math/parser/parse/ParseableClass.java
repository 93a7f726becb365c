/*
 * Base for parser objects. It makes clone public, which Element uses when a prototype's class has
 * no public no-argument constructor.
 */
package at.letto.math.parser.parse;

/** Basisklasse für Parseable-Objekte */
public abstract class ParseableClass implements Parseable {

    public ParseableClass() { }

    @Override
    public Object clone() throws CloneNotSupportedException { return super.clone(); }

    /** Formeltext des Objekts */
    public abstract String getParserString();
}
