/*
 * Parallel connection node created by the *, .*., |, || operators, the Par function and the named
 * constructor. reduceSerPar flattens nested parallel children into this list. reduceDraht drops
 * open circuits and collapses the node to a new ZPLL when no child is left, or to the sole child
 * when one remains.
 */
package at.letto.plugins.schaltung.zweipol;

public class ZPParallel extends ZweipolFunction {

    public ZPParallel() {
        super();
        type = Zweipol.ZPType.PARALLEL;
    }

    public ZPParallel(String name, Zweipol... zp) {
        super();
        type = Zweipol.ZPType.PARALLEL;
        this.name = name;
        for (Zweipol zx : zp) Z.add(zx);
        PrintU=false;
    }

    /**
     * verschachtelte Parallelschaltungen auflösen
     * @return
     */
    public Zweipol reduceSerPar() {
        for (int i=0; i<Z.size(); i++) {
            Zweipol Zx = Z.get(i).reduceSerPar();
            if (Zx instanceof ZPParallel) {
                // Example: children A, (B*C), D become A, B, C, D. i moves past the inserted
                // children and back by one, so the loop's i++ continues at D.
                Z.remove(i);
                for (Zweipol Z1 : Zx.Z) {
                	Z.insertElementAt(Z1,i);
                	i++;
                }
                i--;
            }
        }
        return this;
    }

    /**
     * draht reduzieren
     * @return
     */
    public Zweipol reduceDraht() {
        for (int i=Z.size()-1; i>=0; i--) {
            Zweipol zp = Z.get(i).reduceDraht();
            if (zp instanceof ZPLL && !"a".equals(zp.getName())) Z.remove(Z.get(i));
            else Z.set(i,zp);
        }
        if (Z.size()==0) return new ZPLL();
        if (Z.size()==1) return Z.get(0);
        return this;
    }

}
