/*
 * Ohmic resistor of type R with default component value 1000.0.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPR extends ZPObjektVariable {

    public ZPR() { super(); this.BTwert = 1000.0; type = Zweipol.ZPType.R; }

}
