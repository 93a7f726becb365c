/*
 * Holds a named circuit terminal whose vertical position, in grid units, becomes a pixel y of
 * position*M when drawn, where M is pixels per unit. paintLine draws a labelled horizontal rail,
 * and the signal methods draw a labelled terminal circle at the left or right.
 */
package at.letto.plugins.schaltung.elektronik;

import at.letto.plugins.plugintools.coords.AwtText;

import java.awt.Color;
import java.awt.Graphics2D;

public class Connector implements Cloneable {
    public String name                   = "";
    /**
     * Vertical place in grid units, multiplied by M and truncated to int for the pixel y.
     */
    public double position               = 0;
    public double Udc                    = 0;
    public boolean view                  = true;
    public boolean used                  = false;
    public boolean paintU                = false;                // für externe Verwendung
    public boolean paintI                = false;                // für externe Verwendung
    public String  alternativNameU       = "";                   // für externe Verwendung
    public String  alternativNameI       = "";                   // für externe Verwendung

    public Connector(String name, double position,double Udc,boolean view,boolean used){
        this.name     = name;
        this.position = position;
        this.Udc      = Udc;
        this.view     = view;
        this.used     = used;
    }
    public String toString() {
      return "CONN("+name+","+ position +")";
    }

    /**
     * Shallow copy, which is enough since every field is a primitive or an immutable String.
     */
    public Connector clone() throws CloneNotSupportedException { return (Connector) super.clone(); }

    public void paintLine(Graphics2D g, int width, int M) {
        if (view) {
            g.setColor(Color.blue);
            // Only a name of exactly GND gets the smaller label and a ground symbol at x = 3M/2;
            // e.g. M=20, position=2 gives a stub from y=40 to 50 ending in a bar from x=24 to 36.
            if (name.equals("GND")) {
                AwtText.printTextRotate(g, M / 10, position * M, 0, 0, M * 0.3, "GND", AwtText.HPOSITION.LEFT, AwtText.VPOSITION.CENTER, false, null, true);
                g.setColor(Color.black);
                ELElement.point(g,3*M/2, (int) (position*M), M);
                g.drawLine(3*M/2, (int) (position*M), 3*M/2, (int) (position*M +M/2));
                g.drawLine(3*M/2-M/3, (int) (position*M +M/2),3*M/2+M/3, (int) (position*M +M/2));
            } else {
                AwtText.printTextRotate(g, M / 10, position * M, 0, 0, M * 0.4, "U_{" + name + "}", AwtText.HPOSITION.LEFT, AwtText.VPOSITION.CENTER, false, null, true);
            }
            g.setColor(Color.black);
            // The rail spans x=M to (2+width)*M; e.g. width 3, M 20 gives 20 to 100.
            g.drawLine(M, (int) (position * M), (2 + width) * M, (int) (position * M));
        }
    }
    public void paintSignalInput(Graphics2D g, int x, int M) {
        int y = (int) (position*M);

        g.setColor(Color.blue);
        AwtText.printTextRotate(g,M/10, y, 0,0, M*0.5, "U_{"+name+"}", AwtText.HPOSITION.LEFT, AwtText.VPOSITION.CENTER, false,null,true);
        g.setColor(Color.black);
        // The circle has diameter M/4 and is centred on y, and the lead continues to x=2M.
        g.drawOval(M,y-M/8,M/4,M/4);
        g.drawLine(M+M/4,y,2*M,y);
    }
    public void paintSignalOutput(Graphics2D g, int x, int M) {
        int y = (int) (position*M);

        g.setColor(Color.blue);
        AwtText.printTextRotate(g,x+M*0.8, y, 0,0, M*0.5, "U_{"+name+"}", AwtText.HPOSITION.LEFT, AwtText.VPOSITION.CENTER, false,null,true);
        g.setColor(Color.black);
        // The half-unit lead and the circle end at x+0.75M, just left of the label at x+0.8M.
        g.drawLine(x,y,x+M/2,y);
        g.drawOval(x+M/2,y-M/8,M/4,M/4);
    }
}
