/*
 * Recursive descent parser over registered prototype elements. parse resets the shared text and
 * position and calls parseList, which splits on separators and calls parseExpr for each part.
 * parseExpr does precedence climbing over infix operators, on top of parsePrimary for brackets,
 * blocks, numbers, function calls and variables. Each node is a copy of its prototype, and its
 * Parseable object is built right after its children exist. All methods share s and pos, so parse
 * is synchronized.
 */
package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser für Formeln aus registrierten Elementen (Klammern, Blöcke, Trennzeichen, Infix-Operatoren,
 * Objektvariablen und Funktionen). Zu jedem Element wird aus dem registrierten Prototyp ein
 * Parseable-Objekt erzeugt, die Kinder immer vor den Eltern.
 */
public class Parser {

    /**
     * Order of registration matters. The first matching bracket, block, separator or function
     * wins, while operators and object-variable prefixes take the longest match.
     */
    private final List<Element> elements = new ArrayList<>();
    private Parseable variableClass;
    private Parseable wertClass;

    private String s;
    private int pos;

    public Parser() { }

    public void setVariableClass(Parseable variableClass) { this.variableClass = variableClass; }
    public void setWertClass(Parseable wertClass) { this.wertClass = wertClass; }

    public void register(Element... e) {
        for (Element x : e) if (x != null) elements.add(x);
    }

    /** Hilfetext über alle registrierten Elemente als HTML-Tabelle */
    public String getHelp() {
        StringBuilder sb = new StringBuilder("<table>");
        for (Element e : elements) {
            if (e.getHelp() == null || e.getHelp().isEmpty()) continue;
            String syntax = e instanceof Function ? e.getText() + "(...)" : e instanceof OperatorInfix ? "a" + e.getText() + "b" : e.getText();
            sb.append("<tr><td>").append(syntax).append("</td><td>").append(e.getHelp()).append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /**
     * Parst die Formel
     * @return Wurzelelement oder null bei leerer Formel
     */
    public synchronized Element parse(String formel) {
        // A null formula counts as empty, so null, empty or blank input returns null.
        s = formel == null ? "" : formel;
        pos = 0;
        skip();
        if (pos >= s.length()) return null;
        Element e = parseList(null);
        skip();
        // Anything left after the top-level list is an error. In a+b) the parse stops at ) and
        // fails here.
        if (pos < s.length()) throw new FormelParserException("Unerwartetes Zeichen an Position " + pos + " in " + s);
        return e;
    }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private Separator separatorAt() {
        for (Element e : elements) if (e instanceof Separator && s.startsWith(e.getText(), pos)) return (Separator) e;
        return null;
    }

    private boolean atEnd(String close) {
        skip();
        return pos >= s.length() || (close != null && s.startsWith(close, pos));
    }

    /** Liste von Ausdrücken, die durch Trennzeichen getrennt sind */
    private Element parseList(String close) {
        List<Element> args = new ArrayList<>();
        Separator sep = null;
        while (true) {
            Element e = null;
            // A part is empty at the end, at the closing text, or directly before another
            // separator. Integer.MIN_VALUE lets any operator priority through.
            if (!atEnd(close) && separatorAt() == null) e = parseExpr(Integer.MIN_VALUE, close);
            args.add(e);
            skip();
            Separator x = separatorAt();
            if (x == null) break;
            // When the separator changes, the parts so far are closed into one node that becomes
            // the first part of the next list. For example a,b;c gives ;(,(a,b),c), grouping from
            // left to right.
            if (sep != null && x != sep) {
                Separator g = sep.create(args);
                g.createParseableObject(sep.parseable);
                args = new ArrayList<>();
                args.add(g);
            }
            sep = x;
            pos += x.getText().length();
        }
        // With no separator, the single expression is returned unwrapped. It is null for an empty
        // part such as the inside of ().
        if (sep == null) return args.get(0);
        Separator ret = sep.create(args);
        ret.createParseableObject(sep.parseable);
        return ret;
    }

    /**
     * At one position the longest text wins, so if both ** and * were registered, ** would be
     * taken.
     */
    private OperatorInfix operatorAt() {
        OperatorInfix best = null;
        for (Element e : elements)
            if (e instanceof OperatorInfix && s.startsWith(e.getText(), pos) && (best == null || e.getText().length() > best.getText().length()))
                best = (OperatorInfix) e;
        return best;
    }

    /**
     * Operators with priority at least minPrio are consumed in a loop, and each right side is
     * parsed with priority+1. With - at 1 and * at 2, a-b*c becomes a-(b*c). In a-b-c the inner
     * call stops at the second - because 1<2, which gives (a-b)-c.
     */
    private Element parseExpr(int minPrio, String close) {
        Element left = parsePrimary();
        while (true) {
            skip();
            if (atEnd(close)) return left;
            OperatorInfix op = operatorAt();
            if (op == null || op.getPriority() < minPrio) return left;
            pos += op.getText().length();
            Element right = parseExpr(op.getPriority() + 1, close);
            OperatorInfix o = op.create(left, right);
            o.createParseableObject(op.parseable);
            left = o;
        }
    }

    private Element parsePrimary() {
        skip();
        // An operand is required here, so a trailing operator as in a+ fails with this message.
        if (pos >= s.length()) throw new FormelParserException("Unerwartetes Ende der Formel " + s);
        for (Element e : elements) {
            if (e instanceof Klammer && s.startsWith(e.getText(), pos)) {
                Klammer k = (Klammer) e;
                pos += k.getText().length();
                Element arg = parseList(k.getClose());
                expect(k.getClose());
                Klammer ret = k.create(arg);
                ret.createParseableObject(k.parseable);
                return ret;
            }
        }
        Block b = parseBlock();
        if (b != null) return b;
        char c = s.charAt(pos);
        // A number starts with a digit, or with a dot followed by a digit. Letters, digits, dots
        // and a sign right after e or E are taken, so 1.5e-3 or 10k becomes one token. pos-1 never
        // falls before start, because the first character always matches as a digit or a dot.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.'
                    || ((s.charAt(pos) == '+' || s.charAt(pos) == '-') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E')))) pos++;
            Wert w = new Wert(s.substring(start, pos), wertClass);
            w.createParseableObject(wertClass);
            return w;
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
            // One trailing ? becomes part of the name, e.g. U?.
            if (pos < s.length() && s.charAt(pos) == '?') pos++;
            String name = s.substring(start, pos);
            // The position after the name is kept, so whitespace skipped while looking for ( is
            // given back when no function matches.
            int p = pos;
            skip();
            if (pos < s.length() && s.charAt(pos) == '(') {
                for (Element e : elements) {
                    if (e instanceof Function && e.getText().equals(name)) {
                        pos++;
                        List<Element> args = new ArrayList<>();
                        skip();
                        if (!s.startsWith(")", pos)) {
                            Element l = parseList(")");
                            // A comma list is flattened, so Par(R1,R2) has two arguments. Any
                            // other list counts as one argument.
                            if (l instanceof Separator && l.getText().equals(",")) args.addAll(((Separator) l).getArguments());
                            else args.add(l);
                        }
                        expect(")");
                        Function f = ((Function) e).create(args);
                        f.createParseableObject(e.parseable);
                        return f;
                    }
                }
            }
            pos = p;
            ObjektVariable ov = null;
            // The longest registered prefix wins.
            for (Element e : elements)
                if (e instanceof ObjektVariable && name.startsWith(e.getText()) && (ov == null || e.getText().length() > ov.getText().length()))
                    ov = (ObjektVariable) e;
            Variable v = new Variable(name, variableClass);
            v.createParseableObject(variableClass);
            if (ov == null) return v;
            // A block right after the name, as in U1'10V', becomes the fixed value. It must follow
            // without whitespace, since pos was reset to just after the name.
            ObjektVariable ret = ov.create(v, parseBlock());
            ret.createParseableObject(ov.parseable);
            return ret;
        }
        throw new FormelParserException("Unerwartetes Zeichen '" + c + "' an Position " + pos + " in " + s);
    }

    private Block parseBlock() {
        for (Element e : elements) {
            if (e instanceof Block && s.startsWith(e.getText(), pos)) {
                int start = pos + e.getText().length();
                // The block ends at the next occurrence of the same delimiter, so its content
                // cannot contain that delimiter and is taken unparsed.
                int end = s.indexOf(e.getText(), start);
                if (end < 0) throw new FormelParserException("Block " + e.getText() + " wird nicht geschlossen in " + s);
                pos = end + e.getText().length();
                Block b = ((Block) e).create(s.substring(start, end));
                b.createParseableObject(e.parseable);
                return b;
            }
        }
        return null;
    }

    private void expect(String close) {
        skip();
        if (!s.startsWith(close, pos)) throw new FormelParserException("Es fehlt " + close + " an Position " + pos + " in " + s);
        pos += close.length();
    }
}
