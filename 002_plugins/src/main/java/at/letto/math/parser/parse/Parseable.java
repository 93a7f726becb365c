package at.letto.math.parser.parse;

import at.letto.math.parser.Element;

/** Objekt, das der Parser für ein Element erzeugt: der Prototyp wird geklont und mit dem Element verbunden */
public interface Parseable extends Cloneable {
    void setParserElement(Element e);
    void checkElement(Element e);
    /**
     * Declared public so the parser can clone prototypes that lack a public no-argument
     * constructor.
     */
    Object clone() throws CloneNotSupportedException;
}
