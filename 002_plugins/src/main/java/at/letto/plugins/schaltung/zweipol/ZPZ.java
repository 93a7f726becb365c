package at.letto.plugins.schaltung.zweipol;

import at.letto.math.complex.Complex;

/**
 *  Impedanz in einer Zweipolstruktur
 *
 */
public class ZPZ extends ZPObjektVariable {
	
	public ZPZ() {
		BTwert = 0.0;
		// Every new impedance starts from this same nonzero start value.
		CZg = new Complex(1000.0, 1000.0); // Startwert der Impedanz
		type = Zweipol.ZPType.Z;
	}
}
