/*
 * Extends the two-terminal formula parser with diodes, LEDs, lamps, switch contacts and
 * temperature- or voltage-dependent resistors, and turns a formula into a GSSchaltung. The
 * constructor adds these keywords, each tied to an instance of one of the nested classes, to the
 * set the ZPParser base constructor has already registered. Each nested class only fixes a ZPType
 * and, for the variants ending in R, the reverse flag. parseSchaltung follows the same steps as
 * ZPParser.parseSchaltung, now resolving keywords from both sets.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.ObjektVariable;
import at.letto.plugins.schaltung.elektrotechnik.GSSchaltung;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;

/**
 * Grundschaltung regelt alles, was Ähnlich der Stromkreis selber macht und Zweipolübergreifend geht
 */
public class GSParser extends  ZPParser {

    /**
     * Runs after the implicit ZPParser constructor, so these keywords add to the base keywords.
     * Both "Lamp" and "X" are tied to a ZPLamp, which makes them interchangeable in a formula.
     */
    public GSParser() throws Exception {
        this.register(
                new ObjektVariable("D",new ZPDiode(),"Diode"),
                new ObjektVariable("DR",new ZPDiodeR(),"Diode in Rückwärtsrichtung"),
                new ObjektVariable("LED",new ZPLED(),"Leuchtdiode"),
                new ObjektVariable("LEDR",new ZPLEDR(),"Leuchtdiode in Rückwärtsrichtung"),
                new ObjektVariable("Lamp",new ZPLamp(),"Glühbirne, Lampe"),
                new ObjektVariable("X",new ZPLamp(),"Glühbirne, Lampe"),
                new ObjektVariable("S",new ZPSchliesser(),"Schließender Schaltkontakt"),
                new ObjektVariable("O",new ZPOeffner(),"Öffnender Schaltkontakt"),
                new ObjektVariable("ZD",new ZPZDiode(),"Zenerdiode"),
                new ObjektVariable("ZDR",new ZPZDiodeR(),"Zenerdiode in Rückwärtzsrichtung"),
                new ObjektVariable("NTC",new ZPNTC(),"Temperaturabhängiger Widerstand NTC"),
                new ObjektVariable("PTC",new ZPPTC(),"Temperaturabhängiger Widerstand PTC"),
                new ObjektVariable("VDR",new ZPVDR(),"Spannungsabhängiger Widerstand VDR")
        );
    }

    @Override
    public Schaltung parseSchaltung(String s) throws Exception {
        // Example: "R1+D;x=1" splits into {"R1+D", "x=1"}. Only ts[0] is parsed as the circuit,
        // while the whole array, formula included, goes on as circuit parameters.
        String[] ts = s.split(";");
        Element e = parse(ts[0]);
        // A null parse result is reported with the full input text, parameters included.
        if (e==null) throw new RuntimeException(s + " kann nicht geparst werden!");
        Schaltung ret = new GSSchaltung(e);
        ret.setSchaltungsParameter(ts);
        return ret;
    }

    /**
     * Each nested class sets type after super(), and the R variants also set reverse=true. Diode
     * and ZDiode share their ZPType with their reverse twins and differ only in that flag.
     */
    public static class ZPDiode extends ZPObjektVariable {
        public ZPDiode() { super(); type = Zweipol.ZPType.Diode; }
    }

    public static class ZPDiodeR extends ZPObjektVariable {
        public ZPDiodeR() { super(); type = Zweipol.ZPType.Diode; reverse=true; }
    }

    public static class ZPZDiode extends ZPObjektVariable {
        public ZPZDiode() { super(); type = Zweipol.ZPType.ZDiode; }
    }

    public static class ZPZDiodeR extends ZPObjektVariable {
        public ZPZDiodeR() { super(); type = Zweipol.ZPType.ZDiode; reverse=true; }
    }

    public static class ZPOeffner extends ZPObjektVariable {
        public ZPOeffner() {
            super(); type = ZPType.Oeffner;
        }
    }

    public static class ZPSchliesser extends ZPObjektVariable {
        public ZPSchliesser() {
            super(); type = ZPType.Schliesser;
        }
    }

    public static class ZPLED extends ZPObjektVariable {
        public ZPLED() { super(); type = ZPType.LED; }
    }

    public static class ZPLEDR extends ZPObjektVariable {
        public ZPLEDR() { super(); type = ZPType.LED; reverse=true;}
    }

    public static class ZPLamp extends ZPObjektVariable {
        public ZPLamp() { super(); type = ZPType.LAMP; }
    }

    public static class ZPNTC extends ZPObjektVariable {
        public ZPNTC() { super(); type = ZPType.NTC; }
    }

    public static class ZPPTC extends ZPObjektVariable {
        public ZPPTC() { super(); type = ZPType.PTC; }
    }

    public static class ZPVDR extends ZPObjektVariable {
        public ZPVDR() { super(); type = ZPType.VDR; }
    }

}
