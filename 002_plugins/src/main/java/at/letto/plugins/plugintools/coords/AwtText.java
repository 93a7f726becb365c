package at.letto.plugins.plugintools.coords;

import at.letto.math.Werte;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

/** Awt Routinen fuer lettoWorld mit TEX */
public class AwtText {
    
    /**
     * HPOSITION says where the reference x lies on the text: LEFT means the text starts at x,
     * RIGHT means it ends there.
     */
    public static enum HPOSITION {LEFT,RIGHT,CENTER};
    /**
     * VPOSITION says where the reference y lies on the text box: TOP means y is its upper edge,
     * BOTTOM its lower edge.
     */
    public static enum VPOSITION {TOP,CENTER,BOTTOM};
    

    /**
     * ermittle Breite eines TEX-Textes
     * @param g      Graphics2D
     * @param size   Zeichensatzgroesse
     * @param text   Text
     * @return   Breite des TEX-Textes
     */
    public static int getWidthTex(Graphics2D g,double size,String text) {
        Font f = g.getFont();
        TeXFormula formel = new TeXFormula(text);
        // The size is truncated to int, so 11.7 and 11.2 both render at 11.
        TeXIcon icon = formel.createTeXIcon(0, (int)size);
        JLabel jl = new JLabel();
        double b = icon.getIconWidth();
        g.setFont(f);
        return (int)b;
    }

    /**
     * ermittle Breite eines Textes
     * @param g      Graphics2D
     * @param size   Zeichensatzgroesse
     * @param text   Text
     * @param tex    Text ist TEX-Daten
     * @return  int[2] Breite und Hoehe des Textes
     */
    public static int[] getBounds(Graphics2D g,double size,String text,boolean tex) {
        // Plain text height is the font ascent only, while TeX height is the full icon height, so
        // the two results are not directly comparable.
        if (tex) {
            return getBoundsFormel(g,size,text);
        } else {
            return getBoundsText(g,size,text);
        }
    }

    /**
     * ermittle Breite eines Textes
     * @param g      Graphics2D
     * @param size   Zeichensatzgroesse
     * @param text   Text
     * @return  int[2] Breite und Hoehe des Textes. Es wird der Text-Font der uebergebenen grafik verwendet!
     */
    public static int[] getBoundsText(Graphics2D g,double size,String text) {
        Font font = g.getFont();
        // Font mit angegebener Schriftart, Formatierung und Schriftgroesse
        g.setFont(new Font(font.getFamily(),font.getStyle(),(int)size));
        // Font vermessen
        FontMetrics fm = g.getFontMetrics();        
        double b=fm.stringWidth(text);
        double h=fm.getAscent();
        g.setFont(font);
        return new int[]{(int)b,(int)h};
    }

    /**
     * ermittle Breite eines TEX-Textes
     * @param g      Graphics2D
     * @param size   Zeichensatzgroesse
     * @param text   Text
     * @return  int[2] Breite und Hoehe des TEX-Textes
     */
    public static int[] getBoundsFormel(Graphics2D g,double size,String text) {
        Font f = g.getFont();
        TeXFormula formel = new TeXFormula(text);
        TeXIcon icon = formel.createTeXIcon(0, (int)size);
        JLabel jl = new JLabel();
        double b = icon.getIconWidth();
        double h = icon.getIconHeight();
        g.setFont(f);
        return new int[]{(int)b,(int)h};
    }

    /**
     * @param g         Graphics2D
     * @param x         Koordinate des Referenzpunktes
     * @param y         Koordinate des Referenzpunktes
     * @param angle     Drehwinkel, zu dem der Text orientiert wird
     * @param vposition vertikale Position bei RELATIV zur Zeilenlaenge: x auf x - vposition*h 
     * @param size      Zeichensatzgroesse fuer die Darstellung des Textes 
     * @param text      zu druckender Text
     * @param hpos      horizontale Ausrichtung am Referenzpunkt: links, rechts oder zentriert
     * @param vpos      Gibt an, ob Text ober oder unterhalb der Linie gedruckt wird 
     * @param underline wenn true, wird der Text unterstrichen
     * @param bgcolor   bg-Farbe
     * @param tex       Text ist Formel (Text ist mit Befehlszeichen fuer Formeln)
     * @return  int[2] Breite und Hoehe des gedruckten Textes
     */
    public static int[] printTextRotate(Graphics2D g,double x,double y,double angle,double vposition,double size,String text,HPOSITION hpos,VPOSITION vpos,boolean underline,Color bgcolor,boolean tex) {
        // Translate first, then rotate, so the text turns about (x,y); undoing in reverse order
        // returns g to its previous transform.
        g.translate(x,y);
        g.rotate(angle);
        int[] ret = printText(g,0,0,vposition,size,text,hpos,vpos,underline,bgcolor,tex);
        g.rotate(-angle);
        g.translate(-x,-y);
        return ret;
    }

    /**
     * @param g         Graphics2D
     * @param x         Koordinate des Referenzpunktes
     * @param y         Koordinate des Referenzpunktes
     * @param vposition vertikale Position bei RELATIV zur Zeilenlaenge: x auf x - vposition*h 
     * @param size      Zeichensatzgroesse fuer die Darstellung des Textes 
     * @param text      zu druckender Text
     * @param hpos      horizontale Ausrichtung am Referenzpunkt: links, rechts oder zentriert
     * @param vpos      Gibt an, ob Text ober oder unterhalb der Linie gedruckt wird 
     * @param underline wenn true, wird der Text unterstrichen
     * @param bgcolor   bg-Farbe
     * @param tex       Text ist Formel (Text ist mit Befehlszeichen fuer Formeln)
     * @return int[2] Breite und Hoehe des gedruckten Textes
     */
    public static int[] printText(Graphics2D g,double x,double y,double vposition,double size,String text,HPOSITION hpos,VPOSITION vpos,boolean underline,Color bgcolor,boolean tex) {
        if (tex) {
            return printFormel(g,x,y,vposition,size,text,hpos,vpos,underline,bgcolor);
        } else {
            return printText(g,x,y,vposition,size,text,hpos,vpos,underline,bgcolor);
        }
    }

    /** 
     * @param vposition  vertikale Position bei RELATIV zur Zeilenlaenge: x auf x - vposition*h
     * @return  int[2] Breite und Hoehe des gedruckten Textes
     */
    public static int[] printText(Graphics2D g,double x,double y,double vposition,double size,String text,HPOSITION hpos,VPOSITION vpos,boolean underline,Color bgcolor) {
        Font font = g.getFont();
        // Font mit angegebener Schriftart, Formatierung und Schriftgroesse
        g.setFont(new Font(font.getFamily(),font.getStyle(),(int)size));
        // Font vermessen
        FontMetrics fm = g.getFontMetrics();        
        double b=fm.stringWidth(text);
        double h=fm.getAscent();
        
        // x becomes the left edge of the text; CENTER with b=80 moves it 40 pixels left.
        switch (hpos) {
            case LEFT    : break;
            case CENTER  : x -= b/2;break;
            case RIGHT   : x -= b;break;
        }
        
        // y becomes the bottom edge of the box from y-h to y; TOP adds h so the box starts at the
        // reference point.
        switch (vpos) {
            case TOP     : y += h;break; // normal Pixelkoordinaten  Ursprung links Oben
            case CENTER  : y += h/2;break;
            case BOTTOM  : break;
        }
        // vposition shifts the box in multiples of its height; h=20 and vposition=0.5 raise it by
        // 10 pixels.
        y = y - h * vposition;
        
        Color color=g.getColor();
        //   zuerst bgcolor zeichnen
        if (bgcolor!=null) {
            g.setColor(bgcolor);
            g.fillRect((int)x,(int)(y-h),(int)b,(int)h);
        }
        
        // Restores the caller's colour after the background fill, so the text uses it.
        g.setColor(color);
        //  dann Text in Farbe color
        g.drawString(text,(int)x,(int)(y-fm.getDescent()));
        double uf = 12; // Bestimmt die Dicke des Unterstrichs
        // The underline is h/12 thick but at least 1 pixel: h=30 gives 2, h=10 gives 1, lying
        // along the bottom of the box.
        if (underline) g.fillRect((int)x,(int)(y-h/uf),(int)b,(int)(h/uf)<1?1:(int)(h/uf));
        // Font wieder auf ALT setzen
        g.setFont(font);
        return new int[]{(int)b,(int)h};
    }
    

    /**
     * @param g         Graphics2D
     * @param x         Koordinate des Referenzpunktes
     * @param y         Koordinate des Referenzpunktes
     * @param vposition vertikale Position bei RELATIV zur Zeilenlaenge: x auf x - vposition*h 
     * @param size      Zeichensatzgroesse fuer die Darstellung des Textes 
     * @param text      zu druckender Text
     * @param hpos      Referenzpunkt: vorne, zentriert, hinten
     * @param vpos      Textbox hochgezogen in Richtung vpos
     * @param underline wenn true, wird der Text unterstrichen
     * @param bgcolor   bg-Farbe
     * @return  int[2] Breite und Hoehe des gedruckten Textes
     */
    public static int[] printFormel(Graphics2D g,double x,double y,double vposition,double size,String text,HPOSITION hpos,VPOSITION vpos,boolean underline,Color bgcolor) {
        Font f = g.getFont();
        if (underline) try {
            String t1 = text.split("_")[0];
            String t2 = "";
            int l = t1.length();
            if (t1.length()<text.length()) t2=text.substring(t1.length());
            text =  "\\underline{"+t1+"}" + t2;
            underline = false;
        } catch (Exception e) {}
        TeXFormula formel = new TeXFormula(text);
        TeXIcon icon = formel.createTeXIcon(0, (int)size);
        JLabel jl = new JLabel();
        // The label only carries the current drawing colour into paintIcon.
        jl.setForeground(g.getColor());

        double b = icon.getIconWidth();
        double h = icon.getIconHeight();
        
        switch (hpos) {
            case LEFT    : break;
            case CENTER  : x -= b/2;break;
            case RIGHT   : x -= b;break;
        }
        
        switch (vpos) {
            case TOP     : y += h;break; // normal Pixelkoordinaten  Ursprung links Oben
            case CENTER  : y += h/2;break;
            case BOTTOM  : break;
        }
        y = y - h * vposition;
        
        Color color=g.getColor();
        //   zuerst bgcolor zeichnen
        if (bgcolor!=null) {
            g.setColor(bgcolor);
            g.fillRect((int)x,(int)(y-h),(int)b,(int)h);
        }
        
        g.setColor(color);
        // The icon's top-left corner goes to y-h so it fills the same box as the background.
        icon.paintIcon(jl,g,(int)x,(int)(y-h));
        double uf = 12; // Bestimmt die Dicke des Unterstrichs
        if (underline) g.fillRect((int)x,(int)(y-h/uf),(int)b,(int)(h/uf)<1?1:(int)(h/uf));
        // Font wieder auf ALT setzen
        g.setFont(f);
        return new int[]{(int)b,(int)h};
    }

    /**
     * @param winkel
     * @return Orientierung des normierten Winkels in 90-Grad-Schritten (0 bis 3)
     */
    public static int orientierung(double winkel) {
        // The normalized angle is divided by a quarter turn and truncated: 1.745 gives about 1.11,
        // so 1; modulo 4 turns a quotient of 4 into 0.
        return (int) (Werte.normiereWinkel(winkel) / Math.PI *2) % 4;
    }
}
