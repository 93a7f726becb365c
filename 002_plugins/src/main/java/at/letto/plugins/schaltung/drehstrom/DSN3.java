/*
 * Three-wire three-phase network with no neutral, built on DSU. If the call has no arguments,
 * three default voltage sources are inserted so drawing can rely on three entries. calcS fixes the
 * size at width 1 and height 5. paintS computes the conductor coordinates for paintNetz and writes
 * the labels L1 to L3.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.zweipol.ZPParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

// Drehstrom-Schaltung, 3 Leiternetz mit Spannungen: N3(U12,U23,U31) oder N3()
public class DSN3 extends DSU {

	@Override
	public String toString() {
		return "DSN3(" + super.toString() + ")";
	}
	@Override
	public String getParserString() { return toString(); }

	@Override
	public void setParserElement(Element e) {
		super.setParserElement(e);
		// N3() leaves Z empty, so getZ(0..2) in paintS would return null without these defaults.
		if(Z.size()==0) {
			Z.add(new ZPParser.ZPUwR()); Z.add(new ZPParser.ZPUwR()); Z.add(new ZPParser.ZPUwR());
		}
	}

	@Override
	public boolean isVierleiter() { return false; }

	@Override
	public void calcS(SchaltungsPrintMode mode) {
		super.calcS(mode);
		// Runs after super.calcS, so the children are sized first and this fixed size overrides
		// the DSElement defaults.
		Sh=5; Sb=1;
	}

	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		Font font = g.getFont();
		// Font at half of M for the labels; the original font is restored at the end.
		g.setFont(new Font(font.getFamily(), font.getStyle(), 5*M/10));
		g.setColor(Color.black);

		// Koordinaten berechnen
		x1=x+M/2; x2=x+M/2; x3=x+M/2; x4=x+M/2;
		// The drop shrinks as the element's height grows. For example, Sh=5, element Sh=3 and M=20
		// give y1 = y+10+20 = y+30.
		y1=y+M/2+(Sh-getZ(0).getSh())*M/2; y2=y+M/2+(Sh-getZ(1).getSh())*M/2; y3=y+M/2+(Sh-getZ(2).getSh())*M/2;
		y4=y-M/2+Sh*M; yS=y-M/2+Sh*M;

		// Leiterbezeichnungen einzeichnen
		g.drawString("L1", x+M/6, y-M/3+M/2);
		g.drawString("L2", x+M/6, y-M/3+M);
		g.drawString("L3", x+M/6, y-M/3+3*M/2);


		// Normale Schriftart zurück holen
		g.setFont(font);
	}
}
