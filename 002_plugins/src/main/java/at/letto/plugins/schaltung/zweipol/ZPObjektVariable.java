/*
 * Base class for circuit elements written as a keyword followed by a variable name or a literal,
 * such as R1. setParserElement takes the parser's ObjektVariable, keeps the Parseable behind its
 * value as argument, and, when a fixed value is attached, stores that value both as text and as
 * the component value. setVars, getIndex, getTexBezeichner, setIndex and isGesucht all read
 * parserElement or argument, so setParserElement has to run before any of them.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.Werte;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.parser.Element;
import at.letto.math.parser.ObjektVariable;
import at.letto.math.parser.Variable;
import at.letto.math.parser.Wert;
import at.letto.math.parser.parse.Parseable;

import java.util.HashMap;

public abstract class ZPObjektVariable extends Zweipol {

    /**
     * The keyword text read from this element drives the index, TeX label and renaming logic.
     */
    protected ObjektVariable parserElement=null;
    /**
     * The subclasses setVars and getIndex check for are ZPWert and ZPVariable. Any other kind
     * leaves the value unchanged and the index empty.
     */
    protected Parseable argument;
    /**
     * Stays null unless a variable with an attached fixed value was parsed.
     */
    protected String fixwert = null;

    public ZPObjektVariable() { super(); }

    public Element getParserElement() { return parserElement; }

    public Zweipol clone() {
        ZPObjektVariable ret = (ZPObjektVariable) super.clone();
        try { ret.parserElement = (ObjektVariable)parserElement.copy(); } catch (Exception e) {}
        return ret;
    }

    public void setParserElement(Element e) {
        if (!(e instanceof ObjektVariable)) throw new RuntimeException("Klasse der Objektvariablen passt nicht");
        parserElement = (ObjektVariable)e;
        // Only a variable name or a literal value may follow the keyword; anything else throws.
        if (!(parserElement.getWert() instanceof Variable) && !(parserElement.getWert() instanceof Wert)) throw new RuntimeException("Falscher Parameter bei Objektvariable!");
        argument = parserElement.getWert().getParseableObject();
        // lange Wertname mit fixwert damit der Wert nicht mühsam gesucht werden muss
        if (parserElement.getWert() instanceof Variable && parserElement.getFixwert()!=null) {
            // Only a variable with an attached fixed value reaches this point. Its argument text
            // is parsed by Werte.parseWert and becomes the component value.
            fixwert = parserElement.getFixwert().getArgument(); // Variabelname als Fix-Wert
            setBTWert(new CalcDouble(Werte.parseWert(fixwert)));
        }
    }

    public void checkElement(Element e) {
        if (e instanceof ObjektVariable) return;
        throw new RuntimeException("Element-Typ passt nicht zu ParserObjektVariable!");
    }

    public void setVars(HashMap<String, Double> vars) {
        // A literal supplies its own value. A variable asks ZPVariable.getWert with vars.
        if (argument instanceof ZPWert) BTwert = ((ZPWert) argument).getWert();
        else if (argument instanceof ZPVariable) BTwert = ((ZPVariable) argument).getWert(vars);
    }

    public String getIndex(){
        // Example: keyword R with variable R12 yields "12". A variable equal to the keyword, a
        // variable not starting with it, or a literal argument yields "".
        if (argument instanceof ZPVariable) {
            String n = ((ZPVariable) argument).parserElement.getName();
            if (n.startsWith(parserElement.getText())){
                n= n.substring(parserElement.getText().length());
                if (n.length()>0) return n;
            }
        }
        return "";
    }

    public String getTexBezeichner() {
        String n = name;
        // Example: keyword R with name R3 gives R_{3}, and name R gives R. With name x and keyword
        // UR the result is U_{x}, because keywords starting with BAT and UR, UW, UWR map to U, and
        // IR maps to I.
        if (n.startsWith(parserElement.getText())) {
            n= n.substring(parserElement.getText().length());
            if (n.length()>0) return parserElement.getText()+"_{"+n+"}";
            else return parserElement.getText();
        } else {
            String bez = parserElement.getText();
            if (bez.startsWith("BAT")) bez="U"; else
            if (bez.equals("UR")) bez="U"; else
            if (bez.equals("UW")) bez="U"; else
            if (bez.equals("UWR")) bez="U"; else
            if (bez.equals("IR")) bez="I";
                return bez +"_{"+n+"}";
        }
    }

    /**
     * Example: keyword R with index 2 renames the variable to R2, or to R2? when sought. isGesucht
     * is evaluated before the text is replaced, and a literal argument is left untouched.
     */
    public void setIndex(int index) {
        String ges = "";
        if (isGesucht()) ges = "?";
        if (argument instanceof ZPVariable) {
                Variable v = ((ZPVariable)argument).parserElement;
                v.setText(parserElement.getText()+index+ges);
        }
    }

    /**
     * wird verwendet bei der Berechnung über unbekannte Variable (zB: U? = ...)
     * @return
     */
    public Boolean isGesucht() {
        // True only for a variable argument whose value text ends in ?, as in U?. A literal never
        // counts as sought.
        if (argument instanceof ZPVariable && parserElement.getWert().getText().endsWith("?")) return true;
        return false;
    }

    /**
     * liefert den fixen Wert, wenn festgesetzt (zB UB=10V)
     * @return
     */
    public String getFixwert() { return fixwert; }

}
