/*
 * Four-wire three-phase network with neutral, built on DSU. calcS fixes the size at width 1 and
 * height 5. paintS computes the conductor coordinates and writes L1 to L3 and N. It adds no
 * default sources itself.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.plugins.schaltung.SchaltungsPrintMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

// Drehstrom-Schaltung, 4 Leiternetz: N4(U1,U2,U3)
public class DSN4 extends DSU {

	@Override
	public String toString() {
		return "DSN4(" + super.toString() + ")";
	}
	@Override
	public void calcS(SchaltungsPrintMode mode) {
		super.calcS(mode);
		Sh=5; Sb=1;
	}

	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		Font font = g.getFont();
		g.setFont(new Font(font.getFamily(), font.getStyle(), 5*M/10));
		g.setColor(Color.black);

		// Koordinaten berechnen
		x1=x+M/2; x2=x+M/2; x3=x+M/2; x4=x+M/2;
		y1=y+M/2+(Sh-getZ(0).getSh())*M/2; y2=y+M/2+(Sh-getZ(1).getSh())*M/2; y3=y+M/2+(Sh-getZ(2).getSh())*M/2;
		// The neutral and the star point share the bottom row. For Sh=5 and M=20, that is y+80.
		y4=y-M/2+Sh*M; yS=y-M/2+Sh*M;

		// Leiterbezeichnungen einzeichnen
		g.drawString("L1", x+M/6, y-M/3+M/2);
		g.drawString("L2", x+M/6, y-M/3+M);
		g.drawString("L3", x+M/6, y-M/3+3*M/2);
		// The N label sits one row step below L3, at 2*M instead of 3M/2.
		g.drawString("N", x+M/6, y-M/3+2*M);


		// Normale Schriftart zurück holen
		g.setFont(font);
	}
}
