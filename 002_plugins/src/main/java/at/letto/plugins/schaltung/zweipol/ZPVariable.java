package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.Variable;
import at.letto.math.parser.parse.ParseableClass;

import java.util.HashMap;

/**
 * Grundklasse die einen Eintrag in der Zweipolstruktur für eine
 * normale Variable nach dem Parser enthält
 *
 */
public class ZPVariable extends ParseableClass {

	protected Variable parserElement = null;
	
	public Element getParserElement() { return parserElement; }

	/**
	 * Only Variable elements are accepted; anything else throws.
	 */
	public void setParserElement(Element e) {
		if (!(e instanceof Variable)) throw new RuntimeException("Klasse des Werts passt nicht");
		parserElement = (Variable)e;
	}

	public void checkElement(Element e) {
		if (e instanceof Variable) return;
		throw new RuntimeException("Element-Typ passt nicht zu ParserVariable!");
	}
	
	/**
	 * liefert den Wert von parserElement 
	 * @param vars  Variablen für die Werte
	 * @return Wert der Variablen
	 */
	public double getWert(HashMap<String,Double> vars) {
		// Looks the value up by the variable's name. An unknown variable throws instead of falling
		// back to a default, so vars must hold every name used.
		Double wert = vars.get( parserElement.getName() );
		if (wert != null) return wert.doubleValue();
		throw new RuntimeException("Variable "+parserElement.getText()+" ist nicht bekannt!");
	}

	@Override
	public String getParserString() {
		return null;
	}

}
