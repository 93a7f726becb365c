/*
 * Holds a parsed function call. create copies the registered prototype and attaches the argument
 * list, and copy duplicates every argument so a copy shares no children with the original.
 */
package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

import java.util.ArrayList;
import java.util.List;

/** Funktion mit Argumenten in runden Klammern, zB Par(R1,R2) */
public class Function extends Element {
    private List<Element> arguments = new ArrayList<>();

    public Function(String name, Parseable parseable, String help) { super(name, parseable, help); }

    public List<Element> getArguments() { return arguments; }

    Function create(List<Element> args) {
        Function f = (Function) copy();
        f.arguments = args;
        return f;
    }

    @Override
    protected void copyChildren() {
        List<Element> l = new ArrayList<>();
        // Empty arguments are null, and the static copy keeps them null.
        for (Element e : arguments) l.add(copy(e));
        arguments = l;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(text).append('(');
        // Null arguments print as nothing, so a call with an empty second argument prints as
        // Par(R1,).
        for (int i = 0; i < arguments.size(); i++) sb.append(i > 0 ? "," : "").append(arguments.get(i) == null ? "" : arguments.get(i));
        return sb.append(')').toString();
    }
}
