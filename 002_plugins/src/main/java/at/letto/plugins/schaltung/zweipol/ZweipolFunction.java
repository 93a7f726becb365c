/*
 * Base for two-terminal elements built from a parser operator or function: setParserElement stores
 * the element and rebuilds the child list Z from the objects attached to its operands, and clone
 * copies the element too.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Operator;

import java.util.Vector;

/**
 * Grundklasse für einen Zweipol, der eine Funktion enthält
 *
 */
public abstract class ZweipolFunction extends Zweipol {

	private Element parserElement = null;
	
	public Element getParserElement() { return parserElement; }

	@Override
	public Zweipol clone() {
		ZweipolFunction ret = (ZweipolFunction)super.clone();
		// If copying throws, for instance with no element set, the exception is ignored and the
		// clone keeps the field as super.clone left it.
		try { ret.parserElement = parserElement.copy(); }catch (Exception e) { ; }
		return ret;
	}

	public void setParserElement(Element e) {
		if (!(e instanceof Operator) && !(e instanceof Function)) 
			throw new RuntimeException("Klasse der Funktion passt nicht");
		parserElement = e;
		// Z aus den Operanden bzw. Funktionsargumenten aufbauen
		Z = new Vector<Zweipol>();
		if (parserElement instanceof Operator && ((Operator)parserElement).getType() == Operator.OperatorMode.PREFIX)
			Z.add((Zweipol)((Operator)parserElement).getRight().getParseableObject());
		if (parserElement instanceof Operator && ((Operator)parserElement).getType() == Operator.OperatorMode.SUFFIX)
			Z.add((Zweipol)((Operator)parserElement).getLeft().getParseableObject());
		if (parserElement instanceof Operator && ((Operator)parserElement).getType() == Operator.OperatorMode.INFIX) {
			Z.add((Zweipol)((Operator)parserElement).getLeft().getParseableObject());
			Z.add((Zweipol)((Operator)parserElement).getRight().getParseableObject());
		}
		if (parserElement instanceof Function) {
			for (Element pe : ((Function)parserElement).getArguments()) {
				Z.add((Zweipol)pe.getParseableObject());
			}
		}
	}

	public void checkElement(Element e) {
		if (e instanceof Function) return;
		if (e instanceof Operator) return;
		throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
	}


	
}
