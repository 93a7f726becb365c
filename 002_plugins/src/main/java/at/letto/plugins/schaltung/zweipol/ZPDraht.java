/*
 * Wire bridge element for keyword DB, typed Draht, with no value set.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPDraht extends ZPObjektVariable {

    public ZPDraht() { super(); type = Zweipol.ZPType.Draht; }

}
