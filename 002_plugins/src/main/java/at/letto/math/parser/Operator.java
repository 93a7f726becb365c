/*
 * Base for operators that bind a left and a right operand by priority. Subclasses report their
 * mode, copyChildren deep-copies both operands, and toString writes them around the operator text
 * with no spaces or brackets added.
 */
package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Operator mit Priorität */
public abstract class Operator extends Element {
    public enum OperatorMode { PREFIX, SUFFIX, INFIX }

    /**
     * The parser compares this against a minimum priority, and larger values bind more tightly.
     */
    protected final int priority;
    protected Element left, right;

    protected Operator(String text, int priority, Parseable parseable, String help) {
        super(text, parseable, help);
        this.priority = priority;
    }

    public abstract OperatorMode getType();
    int getPriority() { return priority; }
    public Element getLeft() { return left; }
    public Element getRight() { return right; }

    @Override
    protected void copyChildren() { left = copy(left); right = copy(right); }

    @Override
    public String toString() {
        return (left == null ? "" : left.toString()) + text + (right == null ? "" : right.toString());
    }
}
