/*
 * Inductance element of type L with default component value 0.1.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPL extends ZPObjektVariable {

    public ZPL() { super(); this.BTwert = 0.1; type = Zweipol.ZPType.L; }

}
