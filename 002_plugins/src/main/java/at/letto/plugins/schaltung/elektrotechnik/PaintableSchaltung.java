/*
 * Contract for a circuit drawing that is computed for a print mode with calcS and drawn at (x,y)
 * with paintS.
 */
package at.letto.plugins.schaltung.elektrotechnik;

import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Vector;

public interface PaintableSchaltung {

    // Schaltungszeichnung an der Stelle (x,y) zeichnen
    public void paintS(Graphics2D g2, int x, int y, int W, SchaltungsPrintMode printMode, int h);
    // Schaltung berechnen
    public void calcS(SchaltungsPrintMode printMode);


    int getSb();
    int getSh();

    /**
     * Results go into the vector the caller passes in, since nothing is returned.
     */
    void calcBauteilListe(Vector<Zweipol> ZP);
}
