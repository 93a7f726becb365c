package at.letto.plugins.schaltung.vierpoltheorie;

import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;
import at.letto.math.parser.parse.ParseableClass;
import at.letto.plugins.schaltung.elektrotechnik.CalcableGS;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.elektrotechnik.PaintableSchaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.util.Vector;

/**
 * Abstracte Oberklasse der Vierpoltheorie
 */
public abstract class VP extends ParseableClass implements CalcableGS,CalcableWS,PaintableSchaltung {
    protected int Sb=0;                              // x-Ort der Schaltung am Bildschirm, wird von PaintS verwendet und gesetzt
    protected int Sh=0;                              // y-Ort der Schaltung am Bildschirm, wird von PaintS verwendet und gesetzt

	protected Vector<Zweipol> Z  = new Vector<Zweipol>();    // referenz zu den Zweipolelementen in dieser Schaltungsgruppe
	protected Vector<VP> Vp = new Vector<VP>();        // Untergruppen

    public int getSb() { return Sb; }                // Abfrage der Lage der Schaltung im x-Bereich
    public int getSh() { return Sh; }                // Abfrage der Lage der Schaltung im y-Bereich

    /**
     * Liste mit allen verwendeten Zweipolen
     * @param ZP
     */
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        // Each Zweipol is asked first, then every subgroup in turn, so ZP is filled in that order.
        // Nothing is removed or checked for duplicates here.
        for (Zweipol zx : Z) zx.calcBauteilListe(ZP);
        for (VP vx : Vp) vx.calcBauteilListe(ZP);
    }

    // Defaultimplementierrungen für das Parsing
    public Element getParserElement() { return null; }
    /**
     * Defaults for the parser: a VP has no parser element, and setting or checking accepts any
     * element, including null.
     */
    public void setParserElement(Element e) throws FormelParserException {}
    public void checkElement(Element e) {}

}
