/*
 * Sets up a parser whose grammar describes circuits. Short names become components, sources and
 * meters. Infix operators and functions become series, parallel, bridge and op-amp circuits.
 * parseELSchaltung splits its input at semicolons, parses the first part into an element tree, and
 * wraps that tree in an ELSchaltung that receives every part as circuit parameters.
 */
package at.letto.plugins.schaltung.elektronik;

import at.letto.math.parser.Block;
import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Klammer;
import at.letto.math.parser.ObjektVariable;
import at.letto.math.parser.OperatorInfix;
import at.letto.math.parser.Parser;
import at.letto.math.parser.Separator;
import at.letto.plugins.schaltung.zweipol.GSParser;
import at.letto.plugins.schaltung.zweipol.ZPBruecke;
import at.letto.plugins.schaltung.zweipol.ZPC;
import at.letto.plugins.schaltung.zweipol.ZPDraht;
import at.letto.plugins.schaltung.zweipol.ZPKS;
import at.letto.plugins.schaltung.zweipol.ZPKlammer;
import at.letto.plugins.schaltung.zweipol.ZPL;
import at.letto.plugins.schaltung.zweipol.ZPLL;
import at.letto.plugins.schaltung.zweipol.ZPParallel;
import at.letto.plugins.schaltung.zweipol.ZPParser;
import at.letto.plugins.schaltung.zweipol.ZPR;
import at.letto.plugins.schaltung.zweipol.ZPSerie;
import at.letto.plugins.schaltung.zweipol.ZPVariable;
import at.letto.plugins.schaltung.zweipol.ZPWert;

/**
 * Parser für elektronische Schaltungen
 */
public class ELParser extends Parser {

    public ELParser() throws Exception {
        setVariableClass(new ZPVariable());
        setWertClass(new ZPWert());
        // Each entry pairs a token with a prototype object and a description text. For infix
        // operators the number is the operator priority: '+' has 10, '*', '|' and '||' share 15,
        // and '.*.' has 200. Several tokens share a prototype class. Lamp and X both give a lamp,
        // B and BS a bridge, Ser and '+' a series circuit, and Par and all four parallel operators
        // a parallel circuit.
        register(new Element[]{
                new Klammer     ("(", ")", new ZPKlammer(), ""),
                new Block       ("'",null, ""),
                new Separator   (",", ""),
                new OperatorInfix   ("+", 10, new ZPSerie(), "Serienschaltung"),
                new ObjektVariable  ("KS",     new ZPKS(),     "Kurzschluss"),
                new ObjektVariable  ("DB",     new ZPDraht(),  "Drahtbrücke ohne besondere Funktion"), // Draht ohne Funktion, Brücke
                new ObjektVariable  ("LL",     new ZPLL(),     "Leerlauf"),
                new OperatorInfix   ("*", 15, new ZPParallel(), "Parallelschaltung"),
                new OperatorInfix   (".*.", 200, new ZPParallel(), "Parallelschaltung"),
                new OperatorInfix   ("|",     15, new ZPParallel(), "Parallelschaltung"),
                new OperatorInfix   ("||",    15, new ZPParallel(), "Parallelschaltung"),
                new ObjektVariable  ("R", new ZPR(),  "ohmscher Widerstand"),
                new ObjektVariable  ("C", new ZPC(),  "Kondensator"),
                new ObjektVariable  ("L", new ZPL(),  "Induktivität"),
                new ObjektVariable  ("U", new ZPParser.ZPUwR(),"ideale Spannungsquelle"),
                new ObjektVariable  ("A", new ZPParser.ZPAmpere(),  "Amperemeter für die Strommmessung"),
                new ObjektVariable  ("AR",new ZPParser.ZPAmpereR(), "Amperemeter für die Strommmessung in Rückwärtsrichtung"),
                new ObjektVariable  ("V", new ZPParser.ZPVolt(),  "Voltmeter für die Spannungsmessung"),
                new ObjektVariable  ("VR",new ZPParser.ZPVoltR(), "Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),
                new ObjektVariable  ("Lamp",new GSParser.ZPLamp(), "Glühbirne, Lampe"),
                new ObjektVariable  ("X",new GSParser.ZPLamp(), "Glühbirne, Lampe"),
                new ObjektVariable  ("S",new GSParser.ZPSchliesser(), "Schließender Schaltkontakt"),
                new ObjektVariable  ("O",new GSParser.ZPOeffner(), "Öffnender Schaltkontakt"),
                new Function("Par",new ZPParallel(), "Parallelschaltung"),
                new Function("Ser",new ZPSerie(), "Serienschaltung"),
                new Function("B",new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
                new Function("BS",new ZPBruecke(), "Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
                new Function("OPVI",new OPVI(), "invertierende OPV-Schaltung OPVI(R1,R2)"),
                new Function("OPVNI",new OPVNI(), "nichtinvertierende OPV-Schaltung OPVNI(R1,R2)"),
        });
    }

    /**
     * For an input such as "R1+R2;a;b", ts is ["R1+R2","a","b"]. Only ts[0] is parsed as the
     * circuit, but the whole array, including ts[0], is passed on as parameters.
     */
    public ELSchaltung parseELSchaltung(String s) throws Exception {
        // erster Teil ist die Schaltung, alle Teile werden als Schaltungsparameter übergeben
        String[] ts = s.split(";");
        Element  e = parse(ts[0]);
        // A null parse result becomes a RuntimeException that quotes the full input s, not just
        // the circuit part.
        if (e==null) throw new RuntimeException(s + " kann nicht geparst werden!");
        ELSchaltung ret = new ELSchaltung(e);
        // The parameters are set after the ELSchaltung is built from the parsed element, so the
        // returned circuit carries both.
        ret.setSchaltungsParameter(ts);
        return ret;
    }
}
