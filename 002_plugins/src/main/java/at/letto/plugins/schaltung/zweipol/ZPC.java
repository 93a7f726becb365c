/*
 * Capacitor element of type C with default component value 1e-6.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPC extends ZPObjektVariable {

    public ZPC() { super(); this.BTwert = 1e-6; type = Zweipol.ZPType.C; }

}
