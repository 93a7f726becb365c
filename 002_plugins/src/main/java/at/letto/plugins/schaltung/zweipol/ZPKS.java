/*
 * Short-circuit element for keyword KS that only sets its type.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPKS extends ZPObjektVariable {

    public ZPKS() { super(); type = ZPType.KS; }

}
