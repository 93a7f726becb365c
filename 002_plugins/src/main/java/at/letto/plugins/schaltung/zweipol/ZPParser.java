/*
 * Formula parser for two-terminal circuits. It registers brackets, a block quote, a separator,
 * series and parallel operators, element keywords and the Par, Ser, B and BS functions, each tied
 * to a Zweipol instance. parseZweipol turns a formula into a reduced Zweipol tree, while
 * parseSchaltung wraps the raw parse element in a GSSchaltung. Both methods split the input at
 * semicolons, parse only the first part, and pass the whole split array on as circuit parameters.
 * The nested classes are the source and meter elements, which differ only in type, reverse flag,
 * mode and which arrow they set.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Block;
import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Klammer;
import at.letto.math.parser.ObjektVariable;
import at.letto.math.parser.OperatorInfix;
import at.letto.math.parser.Parser;
import at.letto.math.parser.Separator;
import at.letto.plugins.schaltung.elektrotechnik.GSSchaltung;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;

public class ZPParser extends Parser {

    public ZPParser() throws Exception {
        super();
        // Variables and literal values in formulas become ZPVariable and ZPWert objects, the two
        // argument kinds ZPObjektVariable checks for.
        this.setVariableClass(new ZPVariable());
        this.setWertClass(new ZPWert());
        // Infix priorities: + has 10, *, | and || share 15, and .*. has 200, the highest. Several
        // spellings share one class, so *, .*., |, || and Par all yield ZPParallel, and B and BS
        // both yield ZPBruecke.
        this.register(
                new Klammer("(",")",new ZPKlammer(),""),
                new Block("'",null,""),
                new Separator(",",""),
                new OperatorInfix("+",10,new ZPSerie(),"Serienschaltung"),
                new ObjektVariable("KS",new ZPKS(),"Kurzschluss"),
                new ObjektVariable("DB",new ZPDraht(),"Drahtbrücke ohne besondere Funktion"),
                new ObjektVariable("LL",new ZPLL(),"Leerlauf"),
                new OperatorInfix("*",15,new ZPParallel(),"Parallelschaltung"),
                new OperatorInfix(".*.",200,new ZPParallel(),"Parallelschaltung"),
                new OperatorInfix("|",15,new ZPParallel(),"Parallelschaltung"),
                new OperatorInfix("||",15,new ZPParallel(),"Parallelschaltung"),
                new ObjektVariable("R",new ZPR(),"ohmscher Widerstand"),
                new ObjektVariable("Z",new ZPZ(),"allgemeine komplexe Impedanz"),
                new ObjektVariable("C",new ZPC(),"Kondensator"),
                new ObjektVariable("L",new ZPL(),"Induktivität"),
                new ObjektVariable("U",new ZPU(),"ideale Spannungsquelle"),
                new ObjektVariable("UW",new ZPUw(),"ideale Wechselspannungsquelle"),
                new ObjektVariable("I",new ZPI(),"ideale Stromquelle"),
                new ObjektVariable("UR",new ZPUR(),"ideale Spannungsquelle in Rückwärtsrichtung"),
                new ObjektVariable("UWR",new ZPUwR(),"ideale Wechselspannungsquelle in Rückwärtsrichtung"),
                new ObjektVariable("IR",new ZPIR(),"ideale Stromquelle in Rückwärtsrichtung"),
                new ObjektVariable("BAT",new ZPBAT(),"ideale Spannungsquelle als Batterie"),
                new ObjektVariable("BATR",new ZPBATR(),"ideale Spannungsquelle als Batterie in Rückwärtsrichtung"),
                new ObjektVariable("A",new ZPAmpere(),"Amperemeter für die Strommmessung"),
                new ObjektVariable("AR",new ZPAmpereR(),"Amperemeter für die Strommmessung in Rückwärtsrichtung"),
                new ObjektVariable("V",new ZPVolt(),"Voltmeter für die Spannungsmessung"),
                new ObjektVariable("VR",new ZPVoltR(),"Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),
                new Function("Par",new ZPParallel(),"Parallelschaltung"),
                new Function("Ser",new ZPSerie(),"Serienschaltung"),
                new Function("B",new ZPBruecke(),"Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
                new Function("BS",new ZPBruecke(),"Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)")
        );
    }

    /**
     * Reduces the parsed tree step by step: bracket nodes are removed, nested series and parallel
     * groups are reduced, names are set, and the parameters are applied. ret is reassigned after
     * each step because a reduction may return a different node, as ZPParallel.reduceDraht does.
     */
    public Zweipol parseZweipol(String s) throws Exception {
        // Example: "R1+R2;x=1" gives {"R1+R2", "x=1"}. An input without a semicolon gives a
        // one-element array.
        String[] ts = s.split(";");
        Element e = parse(ts[0]);
        if (e==null) throw new RuntimeException(s + " kann nicht geparst werden!");
        // A root object that is not a Zweipol makes this cast throw ClassCastException.
        Zweipol ret = (Zweipol) e.getParseableObject();
        ret = ret.delKlammern();
        ret = ret.reduceSerPar();
        ret.setNames();
        ret.setSchaltungsParameter(ts);
        return ret;
    }

    /**
     * übernimmt den Text als die Formel des Stromkreises
     * Format:  Formel;Parameter1=x;parameter2=y;...
     * @param s
     * @return
     */
    public Schaltung parseSchaltung(String s) throws Exception {
        // Unlike parseZweipol, this method does no reduction; the raw parse element goes to
        // GSSchaltung.
        String[] ts = s.split(";");
        Element e = parse(ts[0]);
        if (e==null) throw new RuntimeException(s + " kann nicht geparst werden!");
        Schaltung ret = new GSSchaltung(e);
        ret.setSchaltungsParameter(ts);
        return ret;
    }

    // ----- Alle Zweipole liegen hier als Objektklassen vor

    public static class ZPU extends ZPObjektVariable {
        /**
         * Ideal voltage source of type UQ with a voltage arrow. UR below differs only by
         * reverse=true.
         */
        public ZPU() {
            super(); type = ZPType.UQ;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPUR extends ZPObjektVariable {
        public ZPUR() {
            super(); type = Zweipol.ZPType.UQ; reverse=true;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    /**
     * Current sources and ammeters set the current arrow, while voltage sources and voltmeters set
     * the voltage arrow.
     */
    public static class ZPI extends ZPObjektVariable {
        public ZPI() {
            super(); type = ZPType.IQ;
            PaintIPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPIR extends ZPObjektVariable {
        public ZPIR() {
            super(); type = ZPType.IQ; reverse=true;
            PaintIPfeil = new PaintPfeil(true);
        }
    }

    /**
     * A battery keeps type UQ and is told apart from the plain source by mode 1. getTexBezeichner
     * labels BAT keywords as U.
     */
    public static class ZPBAT extends ZPObjektVariable {
        public ZPBAT() {
            super(); type = ZPType.UQ; mode = 1;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPBATR extends ZPObjektVariable {
        public ZPBATR() {
            super(); type = ZPType.UQ; mode = 1; reverse=true;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    /**
     * A source with mode 2 keeps type UQ. UW and UWR are also labelled U.
     */
    public static class ZPUw extends ZPObjektVariable {
        public ZPUw() {
            super(); type = ZPType.UQ; mode = 2;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPUwR extends ZPObjektVariable {
        public ZPUwR() {
            super(); type = ZPType.UQ; mode = 2; reverse=true;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    /**
     * Ammeter of type Ampere for keyword A; AR is the reversed form.
     */
    public static class ZPAmpere extends ZPObjektVariable {
        public ZPAmpere() {
            super(); type = ZPType.Ampere;
            PaintIPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPAmpereR extends ZPObjektVariable {
        public ZPAmpereR() {
            super(); type = ZPType.Ampere; reverse = true;
            PaintIPfeil = new PaintPfeil(true);
        }
    }

    /**
     * Voltmeter of type Volt for keyword V; VR is the reversed form.
     */
    public static class ZPVolt extends ZPObjektVariable {
        public ZPVolt() {
            super(); type = ZPType.Volt;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

    public static class ZPVoltR extends ZPObjektVariable {
        public ZPVoltR() {
            super(); type = ZPType.Volt; reverse = true;
            PaintUPfeil = new PaintPfeil(true);
        }
    }

}
