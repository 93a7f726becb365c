/*
 * Infix operator node. create copies the registered prototype, keeping its text and priority, and
 * attaches the left and right operands the parser has already built.
 */
package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Operator zwischen zwei Operanden, höhere Priorität bindet stärker */
public class OperatorInfix extends Operator {

    public OperatorInfix(String text, int priority, Parseable parseable, String help) {
        super(text, priority, parseable, help);
    }

    @Override
    public OperatorMode getType() { return OperatorMode.INFIX; }

    OperatorInfix create(Element left, Element right) {
        OperatorInfix o = (OperatorInfix) copy();
        o.left = left; o.right = right;
        return o;
    }
}
