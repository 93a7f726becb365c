/*
 * Abstract base for three-phase circuit parts built from a parsed function call. setParserElement
 * turns the function's arguments into the two-terminal list Z. The analysis steps (delKlammern,
 * reduceSerPar, calcBauteilListe, calcZ, calcS) each pass through Z in order and forward to every
 * Zweipol. Drawing goes from paintS to paintNetz, which reads the conductor coordinates x1..y4
 * that a subclass's paintS must set first. Sb and Sh give the width and height in units of M.
 * getMaximaGSVect and getLoesungsVektor build equation and unknown names from index suffixes,
 * depending on the position.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.complex.Transfer;
import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Operator;
import at.letto.math.parser.parse.ParseableClass;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableGS;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.elektrotechnik.PaintableSchaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

// Super-Klasse für alle Drehstrombauteile:
public abstract class DSElement extends ParseableClass implements CalcableGS, CalcableWS, PaintableSchaltung {
    /**
     * Stays null until setParserElement runs. clone dereferences both this field and Z, so it
     * needs a prior setParserElement.
     */
    protected Element parserElement = null;

    //Schaltung (immer ein Block)
    protected Vector<Zweipol> Z;

    // Betrag der Schaltungshöhe (in M) im Schaltungsplan
    protected int Sb = 5;
    /**
     * Default sizes; DSN3 and DSN4 overwrite them with Sh=5, Sb=1 in calcS.
     */
    protected int Sh = 3;

    /**
     * x1..x3 and y1..y3 are where each phase's vertical connection starts and ends. Subclasses
     * compute them in paintS before paintNetz reads them.
     */
    protected int x1,y1,x2,y2,x3,y3,x4,y4; // Bildschirmkoodinaten für Potentialleitungen
    protected int yS; // Bildschrimkoordinate für Sternpunkt

    public Element getParserElement() {
        return parserElement;
    }

    @Override
    public DSElement clone() {
        try {
            // The vector Z and its Zweipols are cloned as well as parserElement.
            DSElement ret = (DSElement) super.clone();
            // Deep copy: parserElement is copied and Z is rebuilt from cloned Zweipols. Later
            // Z.set calls in delKlammern or reduceSerPar on the clone therefore leave the
            // original's list unchanged.
            ret.parserElement = parserElement.copy();
            ret.Z = new Vector<>();
            for (Zweipol zx : Z) ret.Z.add(zx.clone());
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Zweipol kann nicht geklont werden!");
        }
    }

    // Objekt muss vom Typ Function oder Operator sein!
    public void checkElement(Element e) {
        // Accepts both Function and Operator, whereas setParserElement accepts only Function.
        if(e instanceof Function) { return; }
        if(e instanceof Operator) { return; }
        throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
    }
    public void setParserElement(Element e) {
        if (e instanceof Function) {
            parserElement = e;
            Z = new Vector<>();
            // Null arguments are skipped, so Z can be shorter than the argument list. A call
            // without arguments, such as N3(), leaves Z empty. Each argument's parseable object is
            // cast to Zweipol.
            for (Element element : ((Function) parserElement).getArguments()) {
                if (element != null) {
                    Zweipol Zx = (Zweipol) element.getParseableObject();
                    Z.add(Zx);
                }
            }
        } else {
            throw new RuntimeException("Klasse der Funktion passt nicht");
        }
    }

    // Abmessungen
    public int getSb() { return Sb; }
    public int getSh()  { return Sh;  }
    public void setSh(int Sh)  { this.Sh = Sh;  }

    // ist das Netz ein Vierleiter?
    public abstract boolean isVierleiter();


    // Strom- und Spannungsbereiche der Schaltkreis
    @Override public Bounds getBoundsU() { return null; }
    @Override public Bounds getBoundsI() { return null; }
    @Override public void calcOff() {};
    @Override public void calcZBR() {};
    @Override public Transfer getTransferFunction(String signame) { return null; }

    @Override
    public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, CalcableWS.ZEIGERDIAGRAMMMODE LRS) {}
    @Override
    public void ZeigerdiagrammSichtbarkeit(HashMap<String,String> signale) {}



    @Override
    public String toString() {
        return getParserString();
    }

    /**************************************************************************************************
     * Zeichnen der Schaltungen
     */

    protected void point(Graphics2D g, int x, int y, int M) {
        // Dot radius is a tenth of M, at least 1. For M=20, s=2 and the dot is 5 px wide.
        int s=M/10;
        if(s<1) s=1;
        g.fillOval(x-s,y-s,2*s+1,2*s+1);
    }
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        paintNetz(g,x,y,M,mode, w);
    }

    // Drahtknoten zeichnen
    public void paintNetz(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        // Conductor rows are M/2 apart: y, y+M/2, y+M and, for four-wire, y+3M/2. LINKS draws from
        // each conductor's x to the right edge x+Sb*M. MITTE draws the full width and adds
        // junction dots. RECHTS draws from x to each conductor's x. With M=20 and Sb=5, a MITTE
        // line spans 100 px.
        if(SchaltungsPrintMode.POSITION.LINKS == mode.position) {
            g.drawLine(x1, y, x + Sb * M, y);
            g.drawLine(x2, y + M / 2, x + Sb * M, y + M / 2);
            g.drawLine(x3, y + M, x + Sb * M, y + M);
            if(mode.vierleiter) g.drawLine(x4, y + 3 * M / 2, x + Sb * M, y + 3 * M / 2);
        } else if(SchaltungsPrintMode.POSITION.MITTE == mode.position) {
            g.drawLine(x, y, x + Sb * M, y);
            g.drawLine(x, y + M / 2, x + Sb * M, y + M / 2);
            g.drawLine(x, y + M, x + Sb * M, y + M);
            if(mode.vierleiter) g.drawLine(x, y + 3 * M / 2, x + Sb * M, y + 3 * M / 2);
            // Knotenpunkte zeichnen
            point(g,x1,y,M);
            point(g,x2,y+M/2,M);
            point(g,x3,y+M,M);
        } else if(SchaltungsPrintMode.POSITION.RECHTS == mode.position) {
            g.drawLine(x, y, x1, y);
            g.drawLine(x, y + M / 2, x2, y + M / 2);
            g.drawLine(x, y + M, x3, y + M);
            if(mode.vierleiter) g.drawLine(x, y + 3 * M / 2, x4, y + 3 * M / 2);
        }
        // Verbindungsleitungen
        g.drawLine(x1, y, x1, y1);
        g.drawLine(x2, y+M/2, x2, y2);
        g.drawLine(x3, y+M, x3, y3);
    }

    /*******************************************************************************************
     * Analyse der Drehstromschaltung
     */
    public void delKlammern() {
        // Each entry is replaced with the returned Zweipol because delKlammern and reduceSerPar
        // hand back a result instead of changing the list.
        for(int i=0;i<Z.size();i++) { Z.set(i, Z.get(i).delKlammern()); }
    }
    public void reduceSerPar() {
        for(int i=0;i<Z.size();i++) { Z.set(i, Z.get(i).reduceSerPar()); }
    }

    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        for(int i=0;i<Z.size();i++) { Z.get(i).calcBauteilListe(ZP); }
    }

    @Override
    public void calcZ(double f) {
        for(int i=0;i<Z.size();i++) { Z.get(i).calcZ(f); }
    }

    @Override
    public void calcS(SchaltungsPrintMode mode) {
        for(int i=0;i<Z.size();i++) { Z.get(i).calcS(mode); }
    }

    public Zweipol getZ(int i) {
        // Clamps the index. An empty Z gives null, and an index past the end gives the last entry:
        // with three entries, getZ(5) returns Z.get(2).
        if(Z.size()==0) return null;
        if(i>=Z.size()) return Z.get(Z.size()-1);
        return Z.get(i);
    }

    public Zweipol getZweipol(String name) {
        // Searches depth-first through each Zweipol in Z order and returns the first match.
        for(Zweipol zx: Z) {
            Zweipol zy = zx.getZweipol(name);
            if(zy!=null) return zy;
        }
        return null;
    }

    // Liefert die max.-Gleichungen für das Drehstrombauteil
    public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // LINKS adds four zero-current equations with indexL, RECHTS adds four with indexR, and
        // MITTE adds none. For example, LINKS with indexL "a" gives I1a=0, I2a=0, I3a=0, INa=0.
        Vector<String> ret = new Vector<>();
        if(position==SchaltungsPrintMode.POSITION.LINKS) {
            ret.add("I1"+indexL+"=0"); ret.add("I2"+indexL+"=0"); ret.add("I3"+indexL+"=0"); ret.add("IN"+indexL+"=0");
        }
        if(position==SchaltungsPrintMode.POSITION.RECHTS) {
            ret.add("I1"+indexR+"=0"); ret.add("I2"+indexR+"=0"); ret.add("I3"+indexR+"=0"); ret.add("IN"+indexR+"=0");
        }
        return ret;
    }
    // Liefert die Ergebnisgrößen für das Drehstrombauteil
    public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // The eight indexR currents and voltages are always added; LINKS puts eight indexL names
        // in front, for 16 in total.
        Vector<String> ret =  new Vector<>();
        if(position==SchaltungsPrintMode.POSITION.LINKS) {
            ret.add("I1"+indexL); ret.add("I2"+indexL); ret.add("I3"+indexL); ret.add("IN"+indexL);
            ret.add("U1"+indexL); ret.add("U2"+indexL); ret.add("U3"+indexL); ret.add("UN"+indexL);
        }
        ret.add("I1"+indexR); ret.add("I2"+indexR); ret.add("I3"+indexR); ret.add("IN"+indexR);
        ret.add("U1"+indexR); ret.add("U2"+indexR); ret.add("U3"+indexR); ret.add("UN"+indexR);
        return ret;
    }
}
