/*
 * Series connection of two-terminal elements held in the inherited list Z: reduceSerPar merges
 * nested series connections into this one, and reduceDraht removes wires and collapses the result
 * to a wire or a single element.
 */
package at.letto.plugins.schaltung.zweipol;

/**
 * Serienschaltung von Zweipolen
 *
 */
public class ZPSerie extends ZweipolFunction {
	
	public ZPSerie() {
		type = Zweipol.ZPType.SERIE;
	}

	public ZPSerie(String name,Zweipol ...zp) {
		
		type = Zweipol.ZPType.SERIE;
		
		this.name = name;
		for (Zweipol zx : zp) Z.add(zx);
		PrintI = false;
	}

	@Override
	public Zweipol reduceSerPar() {
		for (int i=0; i<Z.size(); i++) {
			Zweipol Zx = Z.get(i).reduceSerPar();
			if (Zx instanceof ZPSerie) {
				// verschachtelte Serienschaltung wird in diese eingefügt
				Z.remove(i);
				for (Zweipol Z1 : Zx.Z) {
					Z.insertElementAt(Z1, i);
					i++;
				}
				// Step back so the loop's increment lands on the element after the inserted ones,
				// which the nested reduceSerPar already flattened; e.g. [A, S(B,C), D] becomes
				// [A,B,C,D] and D is next.
				i=i-1;
			}
		}
		return this;
	}
	@Override
	public Zweipol reduceDraht() {
		for (int i=Z.size()-1; i>=0; i--) {
			Zweipol zp = Z.get(i).reduceDraht();
			if (zp instanceof ZPDraht) { // gefundener Draht wird gelöscht 
				Z.remove(Z.get(i));
			}else Z.set(i, zp);
		}
		if (Z.size()==0) return new ZPDraht();
		if (Z.size()==1) return Z.get(0);
		return this;
	}


}
