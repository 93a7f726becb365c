/*
 * Extends the star drawing with a ground symbol below the star point and a blue arrow labelled U_S
 * for the star-point voltage. It reads x2 and yS, so super.paintS must run first.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.schaltung.SchaltungsPrintMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Sternschaltung mit geerdetem Sternpunkt und Sternpunktspannung
 */
public class DSsternE extends DSstern {
	
	@Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		super.paintS(g,x,y,M,mode,w);
    	Font font = g.getFont();
    	g.setFont(new Font(font.getFamily(),font.getStyle(), M*5/10 ));
    	
        g.setColor(Color.black);
        final int yk = yS+M;
        g.drawLine(x2-M, yk, x2+M, yk);
        // Hatch strokes are placed every M/4 along the ground bar; with M 20 that makes eight
        // strokes.
        for (int j=x2-M;j<=x2+M-M/5;j+=M/4) {
            g.drawLine(j, yk+M/4, j+M/4, yk);
        }
        g.setColor(Color.blue);
    	g.setFont(new Font(font.getFamily(),font.getStyle(), M*4/10 ));
        GO.drawArrow(g, x2-M/4,yS+M/8,x2-M/4,yk-M/8,"","",M/5,M/10,-90.0,false);
        GO.paintTextRotInd(g, "U", "S"+mode.getIndexString(), x2-M*3/4,yS+M/2,0,false);
        g.setFont(font);
    }	
}
