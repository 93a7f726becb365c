/*
 * Bridge node created by the B and BS functions. reduceSerPar reduces each branch in place and
 * pads the list to five branches. reduceDraht reduces the branches back to front and never removes
 * one.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPBruecke extends ZweipolFunction {

    public ZPBruecke() {
        super();
        type = Zweipol.ZPType.BRUECKE;
    }

    @Override
    public Zweipol reduceSerPar() {
        for (int i=0; i<Z.size(); i++) Z.set(i,Z.get(i).reduceSerPar());
        // fehlende Zweige bis auf 5 durch Kopie des letzten ergänzen
        while (Z.size()<5) {
            // Example: branches Z1, Z2, Z3 become Z1, Z2, Z3 followed by two clones of Z3. An
            // empty list makes Z.get(-1) throw.
            Zweipol Zneu = Z.get(Z.size()-1).clone();
            Z.add(Zneu);
        }
        return this;
    }

    @Override
    public Zweipol reduceDraht() {
        for (int i=Z.size()-1; i>=0; i--) {
            Zweipol zp = Z.get(i).reduceDraht();
            Z.set(i,zp);
        }
        return this;
    }
}
