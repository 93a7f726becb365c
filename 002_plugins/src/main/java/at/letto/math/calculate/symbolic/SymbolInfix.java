/*
 * Forms a node of the expression tree with an operator and its operands. insertVars and
 * entferneEinheit go through create, so an equation stays a SymbolGleichung after those
 * transformations. optimize evaluates the right side first, then either combines both sides
 * through CalcErgebnis.rechne or applies the prefix operator. Text and TeX output use the operator
 * priorities from prio to add parentheses only where an operand binds weaker than the operator, or
 * where the side and operator require them at equal strength.
 */
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Vector;

/** Verknüpfung zweier Ausdrücke mit einem Operator; ohne linken Operanden ein Präfix-Operator (- oder not) */
public class SymbolInfix extends CalcSymbol {
    protected final String op;
    protected final CalcErgebnis links, rechts;

    public SymbolInfix(String op, CalcErgebnis links, CalcErgebnis rechts) {
        this.op = op; this.links = links; this.rechts = rechts;
    }

    /** Gleichungen werden als SymbolGleichung erzeugt */
    public static SymbolInfix create(String op, CalcErgebnis links, CalcErgebnis rechts) {
        // "=" with a null left side is kept as a plain SymbolInfix.
        return op.equals("=") && links != null ? new SymbolGleichung(null, links, rechts) : new SymbolInfix(op, links, rechts);
    }

    /** macht aus der Gleichung a=b den Ausdruck a-b, andere Ausdrücke bleiben gleich */
    public CalcErgebnis gleichungToSubtraktion(CalcParams cp) throws CloneNotSupportedException {
        // The result is a plain SymbolInfix even when this is a SymbolGleichung; for example, x=3
        // becomes x-3.
        if (op.equals("=")) return new SymbolInfix("-", links, rechts);
        return clone();
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        return create(op, links == null ? null : links.insertVars(vars, cp), rechts.insertVars(vars, cp));
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        // The prefix cases below need only the optimized right operand.
        CalcErgebnis r = rechts.optimize(vars, cp);
        if (links == null) {
            // A symbolic operand keeps the prefix node, rebuilt around the optimized operand.
            if (r instanceof CalcSymbol) return new SymbolInfix(op, null, r);
            // For a non-symbolic operand, not yields the negated truth value, and every other
            // prefix operator is treated as a minus.
            if (op.equals("not")) return new at.letto.math.calculate.CalcBoolean(!r.toBoolean());
            if (r instanceof CalcNumerical) return ((CalcNumerical) r).neg();
            // Values that are neither symbolic nor CalcNumerical are negated by multiplying with
            // -1.
            return CalcErgebnis.rechne("*", new at.letto.math.calculate.CalcLong(-1), r, cp);
        }
        return CalcErgebnis.rechne(op, links.optimize(vars, cp), r, cp);
    }

    @Override
    public CalcErgebnis entferneEinheit(CalcParams cp) {
        return create(op, links == null ? null : links.entferneEinheit(cp), rechts.entferneEinheit(cp));
    }

    @Override
    public Vector<String> varsVector() {
        Vector<String> ret = links == null ? new Vector<>() : links.varsVector();
        // Names from the right side are appended only if they are not already in the left side's
        // list.
        for (String v : rechts.varsVector()) if (!ret.contains(v)) ret.add(v);
        return ret;
    }

    /** Bindungsstärke eines Operators */
    static int prio(String op) {
        switch (op) {
            case "or": return 1;
            case "and": return 2;
            case "not": return 3;
            case "=": case "#": case "<": case ">": case "<=": case ">=": return 4;
            case "+": case "-": return 5;
            case "*": case "/": return 6;
            case ".": return 8;
            case "^": return 9;
        }
        return 10;
    }

    private static int prio(CalcErgebnis e) {
        // A prefix node counts as 7, so it gets parentheses as an operand of . or ^ but not of *
        // or /; for example, (-x)^2 and x*-y.
        if (e instanceof SymbolInfix) return ((SymbolInfix) e).links == null ? 7 : prio(((SymbolInfix) e).op);
        // A number whose text has a leading minus, a slash, a space, or a sign right after a digit
        // or point counts like a sum (5), so it is parenthesized inside products; for example,
        // x*(-2).
        if (e instanceof CalcNumerical && (e.toString().startsWith("-") || e.toString().contains("/") || e.toString().contains(" ")
                || e.toString().matches(".*[0-9.][+-].*"))) return 5;
        return 10;
    }

    private String operand(CalcErgebnis e, boolean rechterOperand, PrintPrecision pp, boolean tex) {
        int p = prio(op), q = prio(e);
        // Parentheses are added when the operand binds weaker. At equal strength, the right
        // operand gets them unless op is +, * or ^, and the left operand gets them only under ^.
        // For example, a-(b-c) keeps its parentheses, a+b+c needs none, (a^b)^c keeps them and
        // a^b^c means a^(b^c).
        boolean klammer = q < p || (q == p && (rechterOperand ? !(op.equals("+") || op.equals("*") || op.equals("^")) : op.equals("^")));
        // Without a PrintPrecision, the operand's plain toString is used even when tex is true.
        String s = pp == null ? e.toString() : tex ? e.toTex(pp) : e.toString(pp);
        return klammer ? (tex ? "\\left(" + s + "\\right)" : "(" + s + ")") : s;
    }

    private String text(PrintPrecision pp) {
        // Prefix form: not is followed by a space, and operands binding weaker than 7 are wrapped;
        // for example, -(a+b) or not (a and b).
        if (links == null) return op + (op.equals("not") ? " " : "") + (prio(rechts) < 7 ? "(" + (pp == null ? rechts.toString() : rechts.toString(pp)) + ")" : pp == null ? rechts.toString() : rechts.toString(pp));
        // Only and and or are surrounded by spaces; other operators are written tight, as in a+b.
        String o = op.equals("and") || op.equals("or") ? " " + op + " " : op;
        return operand(links, false, pp, false) + o + operand(rechts, true, pp, false);
    }

    @Override public String toString() { return text(null); }

    /**
     * A null PrintPrecision is replaced by a default one, so the operands print through
     * toString(pp) rather than the plain toString used by toString().
     */
    @Override public String toString(PrintPrecision pp) { return text(pp == null ? new PrintPrecision() : pp); }

    @Override
    public String toTex(PrintPrecision pp) {
        if (pp == null) pp = new PrintPrecision();
        if (links == null) return (op.equals("not") ? "\\neg " : "-") + (prio(rechts) < 7 ? "\\left(" + rechts.toTex(pp) + "\\right)" : rechts.toTex(pp));
        switch (op) {
            // The fraction braces group numerator and denominator, so neither is parenthesized by
            // priority.
            case "/": return "\\frac{" + links.toTex(pp) + "}{" + rechts.toTex(pp) + "}";
            // Only the base is parenthesized by priority; the exponent is grouped in braces.
            case "^": return "{" + operand(links, false, pp, true) + "}^{" + rechts.toTex(pp) + "}";
            case "*": return operand(links, false, pp, true) + "\\cdot " + operand(rechts, true, pp, true);
            case "#": return operand(links, false, pp, true) + "\\neq " + operand(rechts, true, pp, true);
            case "<=": return operand(links, false, pp, true) + "\\leq " + operand(rechts, true, pp, true);
            case ">=": return operand(links, false, pp, true) + "\\geq " + operand(rechts, true, pp, true);
            case "and": return operand(links, false, pp, true) + "\\wedge " + operand(rechts, true, pp, true);
            case "or": return operand(links, false, pp, true) + "\\vee " + operand(rechts, true, pp, true);
        }
        // The remaining operators, such as +, -, =, < and >, are written as their own symbol.
        return operand(links, false, pp, true) + op + operand(rechts, true, pp, true);
    }
}
