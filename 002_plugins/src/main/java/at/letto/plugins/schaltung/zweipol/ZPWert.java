/*
 * Wraps a parsed numeric Wert as a leaf of the two-terminal structure: setParserElement accepts
 * only Wert elements, and getWert reads the number from the stored element, so that element must
 * be set first.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.Wert;
import at.letto.math.parser.parse.ParseableClass;

/**
 * Grundklasse die einen Eintrag in der Zweipolstruktur für einen
 * Zahlenwert enthält
 *
 */
public class ZPWert extends ParseableClass {

	protected Wert parserElement = null;
	
	public Element getParserElement() { return parserElement; }

	public void setParserElement(Element e) {
		if (!(e instanceof Wert)) throw new RuntimeException("Klasse des Werts passt nicht");
		parserElement = (Wert)e;
	}

	public void checkElement(Element e) {
		if (e instanceof Wert) return;
		throw new RuntimeException("Element-Typ passt nicht zu ParserWert!");
	}

	public double getWert() {
		return parserElement.getWert();
	}

	@Override
	public String getParserString() {
		return null;
	}

}
