/*
 * Holds parts joined by one separator text. create attaches the parsed parts to a copy of the
 * prototype, and copyChildren copies each part, keeping empty parts as null.
 */
package at.letto.math.parser;

import java.util.ArrayList;
import java.util.List;

/** Trennzeichen zwischen Ausdrücken, zB "," ; leere Teile sind null */
public class Separator extends Element {
    private List<Element> arguments = new ArrayList<>();

    /**
     * No prototype is stored, so the parser calls createParseableObject with null and no object is
     * created for separators.
     */
    public Separator(String text, String help) { super(text, null, help); }

    public List<Element> getArguments() { return arguments; }

    Separator create(List<Element> args) {
        Separator s = (Separator) copy();
        s.arguments = args;
        return s;
    }

    @Override
    protected void copyChildren() {
        List<Element> l = new ArrayList<>();
        for (Element e : arguments) l.add(copy(e));
        arguments = l;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arguments.size(); i++) sb.append(i > 0 ? text : "").append(arguments.get(i) == null ? "" : arguments.get(i));
        return sb.toString();
    }
}
