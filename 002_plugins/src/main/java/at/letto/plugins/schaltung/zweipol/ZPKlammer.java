/*
 * Two-terminal node for a pair of brackets in a formula. When the parser hands it the Klammer
 * element, it unwraps any directly nested brackets down to the first object that is not a
 * ZPKlammer and keeps that object as its child in Z. For example, "((R1))" gives a node that holds
 * the R1 element directly. checkElement accepts only Klammer elements.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.Klammer;

public class ZPKlammer extends Zweipol {

    private Klammer parserElement=null;

    public ZPKlammer() { super(); type = ZPType.KLAMMER; }

    public Element getParserElement() { return parserElement; }

    public Zweipol clone() {
        ZPKlammer ret = (ZPKlammer) super.clone();
        try { ret.parserElement = (Klammer)parserElement.copy(); } catch (Exception e) {}
        return ret;
    }

    public void setParserElement(Element e) {
        if (!(e instanceof Klammer)) throw new RuntimeException("Klasse der Klammer passt nicht");
        parserElement = (Klammer)e;
        Zweipol Zs = (Zweipol) parserElement.getArgument().getParseableObject();
        // Statt in die Klammer zu wechseln, wird diese hier aufgelöst!
        while (Zs instanceof ZPKlammer) Zs = (Zweipol)((ZPKlammer)Zs).parserElement.getArgument().getParseableObject();
        // Each call appends a child, so setting the element twice leaves two children in Z.
        Z.add(Zs);
    }

    public void checkElement(Element e) {
        if (e instanceof Klammer) return;
        throw new RuntimeException("Element-Typ passt nicht zu ParserKlammer!");
    }

}
