package at.letto.plugins.schaltung.elektronik;

import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Operator;
import at.letto.math.parser.parse.ParseableClass;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.PaintableSchaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;
import lombok.Getter;

import java.awt.Graphics2D;
import java.util.Vector;

public abstract class ELElement extends ParseableClass implements PaintableSchaltung, CalcableEL  {
    @Getter
    protected Element parserElement = null;
    protected Vector<Zweipol> Z;           // Subschaltungen
    protected ELConnector in, out;         // Connectoren der Subschaltung
    protected int Sb = 5,Sh = 3;           // Schaltungsbreite, Schaltungshöhe
    protected int x1, x2, x3, x4;          // x-Positionen für oben, Mitte und unten
    protected int y1, y2, y3, y4;          // y-Positionen
    protected int yS;                      // y-Position für Strom
    public ELSchaltung circuit;            // nur für OPV

    public ELElement clone() {
        try {
            ELElement ret = (ELElement)super.clone();
            ret.parserElement = parserElement.copy();
            if (ret.parserElement instanceof Function) {
                ret.Z = new Vector<>();
                for (Element element : ((Function)ret.parserElement).getArguments())
                    if (element != null) ret.Z.add((Zweipol) element.getParseableObject());
            } else if (Z != null) ret.Z = new Vector<>(Z);
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Zweipol kann nicht geklont werden!");
        }
    }

    public void checkElement(Element e) {
        if (e instanceof Function) return;
        if (e instanceof Operator) return;
        throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
    }

    /**
     * Only a Function is accepted here, while checkElement also lets an Operator pass. Null
     * arguments are skipped, so Z can be shorter than the argument list and getZ counts only the
     * non-null ones. Every other argument must carry a Zweipol, or the cast throws.
     */
    public void setParserElement(Element e) {
        if (e instanceof Function) {
            parserElement = e;
            Z = new Vector<>();
            for (Element element : ((Function)parserElement).getArguments()) {
                if (element != null) {
                    Zweipol Zx = (Zweipol) element.getParseableObject();
                    Z.add(Zx);
                }
            }
        } else throw new RuntimeException("Klasse der Funktion passt nicht");
    }

    @Override
    public int getSb() { return Sb; }
    @Override
    public int getSh() { return Sh; }
    public void   setSh(int Sh) { this.Sh = Sh; }

    abstract public ELConnector calcConnectors(ELConnector connector);

    @Override
    public String toString() {
        return getParserString();
    }
    /**
     * einen Punkt auf der Zeichenfläche markieren
     * @param g Grafikobjekt
     * @param x x-Position
     * @param y y-Position
     * @param M Größe des Modules
     */
    protected static void point(Graphics2D g, int x, int y, int M) {
        // The dot radius is M/10 but at least 1 pixel, so M=20 gives a 5x5 filled oval around
        // (x,y).
        int s = M/10; if (s<1) s=1;
        g.fillOval(x-s, y-s, 2*s+1, 2*s+1);
    }
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) { paintNetz(g, x, y, M, mode, w); }
    /**
     * Drahtverbindungen innerhalb schaltung fpr alle Anwendungsfälle zeichnen/ergänzen  x,y - linke obere Ecke, M - Wirenung Modul
     * @param g
     * @param x
     * @param y
     * @param M
     * @param mode
     * @param w
     */
    public void paintNetz(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        // The rails lie at y, y+M/2 and y+M, plus y+3M/2 with vierleiter. LINKS draws from each xi
        // to the right edge x+Sb*M, RECHTS from the left edge x to each xi, and MITTE the full
        // width with junction dots.
        switch (mode.position) {
            case LINKS:
                g.drawLine(x1, y, x + Sb * M, y);
                g.drawLine(x2, y+M/2, x + Sb * M, y+M/2);
                g.drawLine(x3, y+M, x + Sb * M, y+M);
                if (mode.vierleiter) g.drawLine(x4, y+3*M/2, x + Sb * M, y+3*M/2);
                break;
            case MITTE:
                g.drawLine(x, y, x + Sb * M, y);
                g.drawLine(x, y + M/2, x + Sb * M, y + M/2);
                g.drawLine(x, y + M, x + Sb * M, y + M);
                if (mode.vierleiter) g.drawLine(x, y + 3*M/2, x + Sb * M, y + 3*M/2);
                point(g,x1,y,M);
                point(g,x2,y+M/2,M);
                point(g,x3,y+M,M);
                break;
            case RECHTS:
                g.drawLine(x, y, x1, y);
                g.drawLine(x, y + M/2, x2, y+M/2);
                g.drawLine(x, y + M, x3, y+M);
                if (mode.vierleiter) g.drawLine(x, y + 3*M/2, x4, y+3*M/2);
                break;
        }
        // These vertical drops join only the first three rails; the fourth rail gets none.
        g.drawLine(x1, y, x1,y1);
        g.drawLine(x2, y+M/2, x2,y2);
        g.drawLine(x3, y+M, x3,y3);
    }

    /**
     * bei Bedarf neue Klammerung setzen
     */
    public void delKlammern() {
        // Each entry is replaced by the returned value, because delKlammern may return a different
        // object.
        for (int i=0; i< Z.size(); i++) Z.set(i, Z.get(i).delKlammern() );
    }

    /**
     * Serien- und Parallelschaltungen der Subschaltungen reduzieren
     */
    public void reduceSerPar() {
        for (int i=0; i< Z.size(); i++) Z.set(i, Z.get(i).reduceSerPar() );
    }

    /**
     * Bauteile der Schaltung in Liste eintragen und Nummern z1,z2,...,L1,L2,...zuordnen
     *
     * @param ZP
     */
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        for (int i=0; i< Z.size(); i++) Z.get(i).calcBauteilListe(ZP);
    }

    /**
     * Darstellung der Bauteile der Schaltung berechnen (x,y,wx,wy)
     * die Positionen der Bauteile werden mit ihren Maßzahlen in das Bauteil geschrieben
     * -> Sb,Sh auf jedem Element dargestellt und genau platziert!
     */
    public void calcS(SchaltungsPrintMode printmode) { for (int i=0; i< Z.size(); i++) Z.get(i).calcS(printmode); }

    /**
     * Connector-Positionen für diese Darstellung ermitteln -> connectoren Positionen setzen !
     *
     * @param mode
     * @param pos
     */
    abstract public void calcConnectorsS(SchaltungsPrintMode mode, int pos);


    public Zweipol getZ(int i) {
        if (Z.size()==0) return null;
        // An index past the end gives the last subcircuit and an empty Z gives null. A negative
        // index still throws.
        if (i>=Z.size()) return Z.get(Z.size()-1);
        return Z.get(i);
    }

    public Zweipol getZweipol(String name) {
        for (Zweipol zx : Z) {
            Zweipol zy = zx.getZweipol(name);
            if (zy!=null) return zy;
        }
        return null;
    }

    /**
     * einen Vektor mit allen Gleichungen der Schaltung liefern für einen Spannungsteiler Z1,R2 - gesucht U2
     *
     *   ((U0-U2)/Z2------I>U2/R1)
     *   zwei Gleichungen (U0-U2)/Z-I=0, U2/R1-I=0
     *
     * @param mode
     * @param gsmode
     * @return
     */
    public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, GSMODE gsmode) {
        return new Vector<>();
    }

    /**
     * Lösungsvektor liefern
     *
     * @return [U2,I]
     */
    public Vector<String> getLoesungsVektor(SchaltungsPrintMode mode, GSMODE gsmode) {
        return new Vector<>();
    }

    /**
     * Gleichungssystem und Lösungsvektor der Schaltung
     * an die übergebenen Vektoren anhängen
     */
    @Override
    public final void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode) {
        // Both lists are appended to, not cleared, and each call gets a fresh print mode with all
        // four flags false.
        GS.addAll(getMaximaGSVect(new SchaltungsPrintMode(false, false, false, false), gsmode));
        LV.addAll(getLoesungsVektor(new SchaltungsPrintMode(false, false, false, false), gsmode));
    }


    /**
     * einen Operationsverstärker zeichnen
     *
     * @param g Grafikobjekt
     */
    public void drawOPV(Graphics2D g, int M) {
        // Eingäne
        g.drawLine(x2, y1, x2+M/2, y1);
        g.drawLine(x2, y1+2*M, x2+M/2, y1+2*M);
        int yp = 0;
        int yn = 0;
        // A supply pin is drawn only when its rail is visible. A value of 0 in yp or yn means "no
        // line", so a rail at position 0 is never connected.
        if (circuit!=null && circuit.connector.Upos.view) yp = (int)(circuit.connector.Upos.position*M);
        if (circuit!=null && circuit.connector.Uneg.view) yn = (int)(circuit.connector.Uneg.position*M);
        if (circuit!=null && circuit.DIN) {
            // OPV Schaltzeichen
            g.drawRect(x2+M/2, y1-M, 2*M, 4*M);
            g.drawLine(x2+5*M/2, y1, x3, y1);
            g.drawLine(x2+2*M, y1-M/8, x2+2*M, y1+M/8);
            g.drawLine(x2+2*M, y1-M/8, x2+2*M+M/4, y1);
            g.drawLine(x2+2*M, y1+M/8, x2+2*M+M/4, y1);
            if (yp!=0) {
                g.drawLine(x2+3*M/2, y1-M, x2+3*M/2, yp);
                point(g, x2+3*M/2, yp, M);
            }
            if (yn!=0) {
                g.drawLine(x2+3*M/2, y1+3*M, x2+3*M/2, yn);
                point(g, x2+3*M/2, yn, M);
            }
        } else {
            // OPV-Schaltzeichen
            int xa = x2+3*M+3*M/4;
            g.drawLine(x2+M/2, y1-M, x2+M/2, y1+3*M);
            g.drawLine(x2+M/2, y1-M, xa, y1+M);
            g.drawLine(x2+M/2, y1+3*M, xa, y1+M);
            g.drawLine(xa, y1+M, x3, y1+M);
            g.drawLine(x3, y1+M, x3, y1);
            if (yp!=0) {
                // y1-3M/8 lies close to the upper slanted edge of the triangle. At x2+3M/2 that
                // edge is at y1-0.385M.
                g.drawLine(x2+3*M/2, y1-3*M/8, x2+3*M/2, yp);
                point(g, x2+3*M/2, yp, M);
            }
            if (yn!=0) {
                g.drawLine(x2+3*M/2, y1+2*M+3*M/8, x2+3*M/2, yn);
                point(g, x2+3*M/2, yn, M);
            }
        }
        // Vorzeichen der Eingänge
        g.drawLine(x2+6*M/8, y1, x2+8*M/8, y1);
        g.drawLine(x2+6*M/8, y1+2*M, x2+8*M/8, y1+2*M);
        g.drawLine(x2+7*M/8, y1+2*M-M/8, x2+7*M/8, y1+2*M+M/8);
    }


    /**
     * @return liefert true, wenn alle Zweipole der Schaltung linear sind
     */
    @Override
    public boolean isLinear() {
        // An element without subcircuits counts as linear, has no switches and is not LC.
        for (Zweipol zx : Z) if (!zx.isLinear()) return false;
        return true;
    }

    /**
     * @return liefert die Anzahl der Schalter
     */
    @Override
    public int numberSwitches() {
        int ret = 0;
        for (Zweipol zx : Z) ret += zx.numberSwitches();
        return ret;
    }

    /**
     * @return liefert true, wenn mindestens ein Zweipol der Schaltung isLC liefert
     */
    @Override
    public boolean isLC() {
        for (Zweipol zx : Z) if (zx.isLC()) return true;
        return false;
    }


}
