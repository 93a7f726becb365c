/*
 * Groups exactly three two-terminal elements as a four-pole circuit group. It fills the inherited
 * Z list from VP and leaves the Vp subgroup list empty.
 */
package at.letto.plugins.schaltung.vierpoltheorie;

import at.letto.math.complex.Transfer;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class VPpi extends VP {

    /**
     * The three references are appended to the inherited Z vector in argument order, so Z.get(0),
     * Z.get(1) and Z.get(2) are Z1, Z2 and Z3. Null arguments are stored as they are.
     */
    public VPpi(Zweipol Z1, Zweipol Z2, Zweipol Z3) {
        super();
        Z.add(Z1);
        Z.add(Z2);
        Z.add(Z3);
    }

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int Zb) {

    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {

    }

    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {

    }

    @Override
    public String getParserString() {
        return null;
    }

    @Override
    public void calcZBR() {

    }

    @Override
    public void calcZ(double w) {

    }

    @Override
    public void calcOff() {

    }

    @Override
    public Bounds getBoundsU() {
        return null;
    }

    @Override
    public Bounds getBoundsI() {
        return null;
    }

    @Override
    public Transfer getTransferFunction(String st) {
        return null;
    }

    @Override
    public void paintZeigerdiagramm(Graphics2D g, int dx, int dy, double MU, double MI, boolean direct, CalcableWS.ZEIGERDIAGRAMMMODE mode) {

    }

    @Override
    public void ZeigerdiagrammSichtbarkeit(HashMap<String, String> parameter) {

    }
}
