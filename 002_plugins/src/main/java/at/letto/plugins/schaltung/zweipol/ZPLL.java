/*
 * Open-circuit element for keyword LL. ZPParallel.reduceDraht drops it unless it is named "a".
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPLL extends ZPObjektVariable {

    public ZPLL() { super(); type = Zweipol.ZPType.LL; }

}
