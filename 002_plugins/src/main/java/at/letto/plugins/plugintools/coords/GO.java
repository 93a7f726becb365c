package at.letto.plugins.plugintools.coords;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.enums.ORIENTATIONX;
import at.letto.plugins.enums.ORIENTATIONY;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Vector;

/**     
 * Graphics Object Werkzeug für Grafische Hilfsfunktionen<br> 
 * <li>Berechnungen an geometrischen Objekten<br>
 * <li>Textausgabe<br>
 * <li>Linienzeichnen<br>
 */
public abstract class GO {
	static public int arrowLength=20;   // Allgemeine Länge für Pfeile
	static public int arrowWidth=5;     // Allgemeine Breite für Pfeile
	
	public final static int RIGHT=1;
	public final static int LEFT=2;
	public final static int CENTER=3;
	public final static int UP=4;
	public final static int DOWN=5;
	
	/**
	 * zeichnet einen Pfeil mit Variablenbezeichnung, Berechnung der Pfeillänge
	 * @param g
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param var = Variablenname
	 * @param index = Indexbezeichnung
	 * @param length = Pfeilkopf-Länge
	 * @param width =  Pfeilkopf-Breite
	 * @param w = Winkel für Text
	 * @param underline = boolean ob unterstrichen werden soll
	 */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,int length, int width, double w, boolean underline) {
		GO.drawArrow(g, x1, y1, x2, y2, var, index, length, width, w, underline, false);
	}

	/**
	 * Rotates the device so the arrow runs along the positive x axis from (x1,y1), which lets the
	 * head, the shaft and the label use plain axis coordinates. The transforms are undone in
	 * reverse order at the end. A length under one pixel draws nothing and leaves the Graphics2D
	 * unchanged.
	 */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,int length, int width, double w, boolean underline, boolean flip) {
		double x=(double)x2-x1;
		double y=(double)y2-y1;
		double arg=Math.atan2(y, x);
		double abs=Math.sqrt(x*x+y*y);
		int l=(int)abs;
		if(l>0){
			g.translate(x1, y1);
			g.rotate(arg);
			g.drawLine(0, 0, l, 0);
			// The head and the label are drawn only when the shaft is longer than the head. A
			// shorter arrow gets only the bare line.
			if(l>length) {
				int xP[]=new int[3], yP[]=new int[3];
			
				// Pfeil zeichnen
				xP[0]=l-length; yP[0]=width;
				xP[1]=l;        yP[1]=0;
				xP[2]=l-length; yP[2]=-width;
				g.fillPolygon(xP, yP, 3);
				// This is the label offset perpendicular to the shaft: 32 px to one side by
				// default, or 22 px to the other side when `flip` is set.
				int fy=-32;
				if(flip) fy=22;
				
				// Text schreiben
				String t = var + "_{" + index + "}";
				// The index is rendered through SymbolVariable as TeX when it can be parsed. Any
				// exception keeps the raw "var_{index}" text set just above.
				try {
					SymbolVariable v = new SymbolVariable(index);
					t = var + "_{" + v.toTex() + "}";
				} catch (Exception e) {}
				double M=width*4;
				
				AwtText.printTextRotate(g, l/2, fy, w, 0.0, 40.0,t, AwtText.HPOSITION.CENTER, AwtText.VPOSITION.CENTER, underline, null, true);
			}
			// This must stay the exact inverse of the translate/rotate pair above, because the
			// caller's Graphics2D is reused afterwards.
			g.rotate(-arg);
			g.translate(-x1, -y1);
		}
	}

    /**
     * zeichnet einen Pfeil
     * @param g
     * @param x
     * @param y
     * @param angle - Winkel unter dem der Pfeil gezeichnet werden soll
     * @param size - Größe des Pfeils
     * @param align - Gibt an, ob der Punkt rechts, links oder zentriert gesetzt werden soll
     */
    public static void drawArrow (Graphics2D g, double x, double y, double angle, double size, int align) {
        // This folds the constants so RIGHT stays 1 and LEFT stays 2, while CENTER (3) becomes 0
        // and takes the default centered offset below. Negative values are mapped by their
        // absolute value.
        align=Math.abs(align)%3;

        g.translate(x,y);
        g.rotate(angle);

        int xP[] = new int[3], yP[] = new int[3];

        // xo is where the tip lies relative to (x,y). For example, size=20 gives these tip
        // positions: centered 10, RIGHT 0, LEFT 20. The base always lies `size` behind the tip.
        int xo = (int)(size / 2.0);
        if( align == GO.RIGHT ) xo=0;
        if( align == GO.LEFT ) xo = (int)size;

        // The triangle is `size` long with a half-width of size/4, pointing along +x before
        // rotation.
        xP[0] = -(int)size + xo;yP[0] = -(int)(size / 4.0);
        xP[1] = xo;             yP[1] = 0;
        xP[2] = -(int)size + xo;yP[2] = (int)(size / 4.0);

        g.fillPolygon(xP, yP, 3);

        // This undoes the rotate and translate in reverse order so the caller's transform is
        // restored.
        g.rotate(-angle);
        g.translate(-x,-y);
    }
	
	
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,int length, int width,boolean underline) {
		drawArrow(g,x1,y1,x2,y2,var,index,length,width,0.0,underline);
	}
	/**
	 * zeichnet einen Pfeil mit Variablenbezeichnung, Default Pfeillänge
	 * @param g
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param var = Variablenname
	 * @param index = Indexbezeichnung
	 * @param w = Winkel für Text
	 * @param underline = boolean ob unterstrichen werden soll
	 */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,double w, boolean underline) {
		// Uses the shared static arrowLength and arrowWidth. Changing those fields affects every
		// default-size arrow drawn afterwards.
		drawArrow(g,x1,y1,x2,y2,var,index,arrowLength,arrowWidth,w,underline);
	}

	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,boolean underline) {
		drawArrow(g,x1,y1,x2,y2,var,index,arrowLength,arrowWidth,0.0,underline);
	}

	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index,boolean underline, boolean flip) {
		drawArrow(g,x1,y1,x2,y2,var,index,arrowLength,arrowWidth,0.0,underline, flip);
	}

	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2) {
		drawArrow(g,x1,y1,x2,y2,"","",false);
	}

	public static void drawArrow(Graphics2D g, IVect v1, IVect v2) {
		drawArrow(g,v1.x,v1.y,v2.x,v2.y,"","",false);
	}

	public static void drawArrow(Graphics2D g, IVect v1, IVect v2, String var, String index, boolean underline) {
		drawArrow(g,v1.x,v1.y,v2.x,v2.y,var,index,underline);
	}

	public static void drawArrow(Graphics2D g, IVect v1, IVect v2, String var, String index,int length, int width, boolean underline) {
		drawArrow(g,v1.x,v1.y,v2.x,v2.y,var,index,length,width,0.0,underline);
	}

	
	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param s
	 * @param px
	 * @param py
	 * @param height
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 */
	public static void drawString(Graphics2D g,String s,int px,int py,int height,ORIENTATIONX ox,ORIENTATIONY oy,double arg) {
		drawString(g,s,px,py,height,ox,oy,arg,false);
	}

	
	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param s
	 * @param px
	 * @param py
	 * @param height
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 * @param underline gibt an, ob der Text unterstrichen dargestellt werden soll

	 */
	public static void drawString(Graphics2D g, String s, int px, int py, int height, ORIENTATIONX ox, ORIENTATIONY oy, double arg, boolean underline) {
		// Font sizes of 3 or less draw nothing at all. getStringDimensions clamps to 4 to match
		// this limit.
		if(height>3) {
			// Größe des Strings berechnen
			Font font=g.getFont();
			// Only the size changes; family and style come from the current font, which is
			// restored at the end.
			g.setFont(new Font(font.getFamily(),font.getStyle(),height));
			FontMetrics fm=g.getFontMetrics();
			int b=fm.stringWidth(s);
			// The height used for alignment is the ascent only, so descenders are not counted.
			int h=fm.getAscent();
			
			// An empty string (width 0) skips drawing and the transform entirely.
			if(b>0) {
				g.translate(px, py);
				g.rotate(arg);
				
				// String auszeichnen
				int x=0; int y=0;
				// These are horizontal anchors with a 2 px gap. RIGHT ends the text 2 px left of
				// the point, LEFT starts it 2 px right, and CENTER centers it. Any other value
				// leaves x=0.
				if(ox==ORIENTATIONX.RIGHT)  x=-b-2;
				if(ox==ORIENTATIONX.LEFT)   x=2;
				if(ox==ORIENTATIONX.CENTER) x=-b/2;
				
				// These are vertical anchors relative to the baseline. BOTTOM puts the baseline 2
				// px above the point, CENTER half an ascent below, and TOP a full ascent plus 2 px
				// below, so the text hangs under the point.
				if(oy==ORIENTATIONY.BOTTOM) y=-2;
				if(oy==ORIENTATIONY.CENTER) y=h/2;
				if(oy==ORIENTATIONY.TOP)    y=h+2;
				g.drawString(s, x, y);
				if(underline) {
					// The underline is drawn on the baseline itself and is exactly as wide as the
					// text.
					g.drawLine(x, y, x+b, y);
				}
					
				
				g.rotate(-arg);
				g.translate(-px, -py);
			}
			// Restores the caller's font whether or not anything was drawn.
			g.setFont(font);
		}
	}
	
	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param s
	 * @param px
	 * @param py
	 * @param height
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 * @param bgColor Hintergrundfarbe hinter dem Text

	 */
	public static void drawString(Graphics2D g,String s,int px,int py,int height,ORIENTATIONX ox,ORIENTATIONY oy,double arg,Color bgColor) {
		if(height>3) {
			// Größe des Strings berechnen
			Color c=g.getColor();
			Font font=g.getFont();
			g.setFont(new Font(font.getFamily(),font.getStyle(),height));
			FontMetrics fm=g.getFontMetrics();
			int b=fm.stringWidth(s);
			int h=fm.getAscent();
			
			if(b>0) {
				g.translate(px, py);
				g.rotate(arg);
				
				// String auszeichnen
				int x=0; int y=0;
				if(ox==ORIENTATIONX.RIGHT)  x=-b-2;
				if(ox==ORIENTATIONX.LEFT)   x=2;
				if(ox==ORIENTATIONX.CENTER) x=-b/2;
				
				if(oy==ORIENTATIONY.BOTTOM) y=-2;
				if(oy==ORIENTATIONY.CENTER) y=h/2;
				if(oy==ORIENTATIONY.TOP)    y=h+2;
				g.setColor(bgColor);
				// The background box starts one ascent above the baseline and is 4 px wider and
				// higher than the text. This covers the 2 px margins used by the anchors.
				g.fillRect(x, y-h, b+4, h+4);
				g.setColor(c);
				g.drawString(s, x, y);
					
				
				g.rotate(-arg);
				g.translate(-px, -py);
			}
			g.setFont(font);
		}
	}
	

	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param s
	 * @param px
	 * @param py
	 * @param height gibt die Schrifthöhe an
	 * @param width falls > 0 wird der Text skaliert, so dass er die angegebene Breite erhält
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 * @param underline gibt an, ob der Text unterstrichen dargestellt werden soll

	 */
	public static void drawString(Graphics2D g, String s, int px, int py, int height, int width, ORIENTATIONX ox, ORIENTATIONY oy, double arg, boolean underline) {
		if(height>3) {
			// Größe des Strings berechnen
			Font font=g.getFont();
			g.setFont(new Font(font.getFamily(),font.getStyle(),height));
			FontMetrics fm=g.getFontMetrics();
			int b=fm.stringWidth(s);
			int h=fm.getAscent();
			
			if(b>0) {
				g.translate(px, py);
				g.rotate(arg);
				
				// String auszeichnen
				int x=0; int y=0;
				if(ox==ORIENTATIONX.RIGHT)  x=-b-2;
				if(ox==ORIENTATIONX.LEFT)   x=2;
				if(ox==ORIENTATIONX.CENTER) x=-b/2;
				
				if(oy==ORIENTATIONY.BOTTOM) y=-2;
				if(oy==ORIENTATIONY.CENTER) y=h/2;
				if(oy==ORIENTATIONY.TOP)    y=h+2;
				double fakt = 1;
				if(width>0) {
					// String skalieren
					fakt = (double)width/b;
				}
				// Scaling affects only x, so the font height stays as requested.
				g.scale(fakt, 1);
				g.drawString(s, x, y);
				if(underline) {
					g.drawLine(x, y, x+b, y);
				}
					
				
				// The scale is undone before the rotation because transforms must be reverted in
				// reverse order.
				g.scale(1/fakt, 1);
				g.rotate(-arg);
				g.translate(-px, -py);
			}
			g.setFont(font);
		}
	}
	
	/**
	 * zeichnet einen Text mit Indexzeichnung im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param var
	 * @param index
	 * @param px
	 * @param py
	 * @param height
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 * @param underline = boolean ob der String unterstrichen werden soll
	 */
	public static void drawString(Graphics2D g,String var, String index,int px,int py,int height,ORIENTATIONX ox,ORIENTATIONY oy,double arg, boolean underline) {
		if(height>3) {
			// Größe des Strings berechnen
			Font font=g.getFont();
			Font varFont = new Font(font.getFamily(),font.getStyle(),height);
			// The index uses 3/4 of the main font size. For example, height 16 gives an index at
			// 12.
			Font indexFont = new Font(font.getFamily(),font.getStyle(),height*3/4);
			g.setFont(varFont);
			FontMetrics fm=g.getFontMetrics();
			int bv=fm.stringWidth(var);
			int hv=fm.getAscent();
			g.setFont(indexFont);
			fm=g.getFontMetrics();
			int bi=fm.stringWidth(index);
			
			int b=bv+bi;
			// The box height is 7/6 of the main ascent. The variable is raised by h/6 below so the
			// index sits lower, like a subscript.
			int h=(hv)*7/6;
			
			// This overload takes the angle in degrees and converts it to radians. The other
			// drawString variants pass arg to rotate unchanged, so they expect radians.
			arg=arg*Math.PI/180.0;
			
			// Only an empty variable name suppresses drawing. An empty index alone still draws the
			// variable.
			if(bv>0) {
				g.translate(px, py);
				g.rotate(arg);
				
				// String auszeichnen
				int x=0; int y=0;
				// The anchor uses the combined width of variable and index, so centering places
				// the whole label.
				if(ox==ORIENTATIONX.RIGHT)  x=-b-2;
				if(ox==ORIENTATIONX.LEFT)   x=2;
				if(ox==ORIENTATIONX.CENTER) x=-b/2;
				
				if(oy==ORIENTATIONY.BOTTOM) y=-2;
				if(oy==ORIENTATIONY.CENTER) y=h/2;
				if(oy==ORIENTATIONY.TOP)    y=h+2;
				g.setFont(varFont);
				g.drawString(var, x, y-h/6);
				if(underline) {
					// The underline covers only the variable part, not the index.
					g.drawLine(x, y, x+bv, y);
				}
				g.setFont(indexFont);
				g.drawString(index, x+bv, y);
				
				g.rotate(-arg);
				g.translate(-px, -py);
			}
			g.setFont(font);
		}
	}

	
	/**
	 * zeichnet einen Text mit Indexzeichnung im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param var
	 * @param index
	 * @param px
	 * @param py
	 * @param height gibt die Schrifthöhe an
	 * @param width falls > 0 wird der Text skaliert, so dass er die angegebene Breite erhält
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 */
	public static void drawString(Graphics2D g,String var, String index,int px,int py,int height,int width,ORIENTATIONX ox,ORIENTATIONY oy,double arg) {
		if(height>3) {
			// Größe des Strings berechnen
			Font font=g.getFont();
			Font varFont = new Font(font.getFamily(),font.getStyle(),height);
			Font indexFont = new Font(font.getFamily(),font.getStyle(),height*3/4);
			g.setFont(varFont);
			FontMetrics fm=g.getFontMetrics();
			int bv=fm.stringWidth(var);
			int hv=fm.getAscent();
			g.setFont(indexFont);
			fm=g.getFontMetrics();
			int bi=fm.stringWidth(index);
			
			int b=bv+bi;
			// This variant uses a 5/4 box height and raises the variable by h/4, giving a larger
			// subscript drop than the underlined variant. Here arg is in radians.
			int h=(hv)*5/4;
			

			
			if(bv>0) {
				g.translate(px, py);
				g.rotate(arg);
				
				// String auszeichnen
				int x=0; int y=0;
				if(ox==ORIENTATIONX.RIGHT)  x=-b-2;
				if(ox==ORIENTATIONX.LEFT)   x=2;
				if(ox==ORIENTATIONX.CENTER) x=-b/2;
				
				if(oy==ORIENTATIONY.BOTTOM) y=-2;
				if(oy==ORIENTATIONY.CENTER) y=h/2;
				if(oy==ORIENTATIONY.TOP)    y=h+2;
				
				double fakt = 1;
				if(width>0) {
					// String skalieren
					fakt = (double)width/b;
				}
				g.scale(fakt, 1);
				g.setFont(varFont);
				g.drawString(var, x, y-h/4);
				g.setFont(indexFont);
				g.drawString(index, x+bv, y);

				g.scale(1/fakt, 1);
				g.rotate(-arg);
				g.translate(-px, -py);
			}
			g.setFont(font);
		}
	}
	
	
	/**
	 * Breite und Höhe des Strings bei der angegebenen Fontgröße
	 * @param g
	 * @param s
	 * @param height
	 * @return int [] {width,height}
	 */
	public static int [] getStringDimensions(Graphics2D g,String s,int height) {
		// Heights under 4 are clamped to 4. The returned height is the ascent at that size.
		if(height<4) height=4;
		Font font=g.getFont();
		g.setFont(new Font(font.getFamily(),font.getStyle(),height));
		FontMetrics fm=g.getFontMetrics();
		int b=fm.stringWidth(s);
		int h=fm.getAscent();
		g.setFont(font);
		return new int[]{b,h};
	}

	public static int getStringWidth(Graphics2D g,String s,int height) {return GO.getStringDimensions(g, s, height)[0];}
	
	/**
	 * Breite und Höhe des Strings bei aktueller Fontgröße
	 * @param g
	 * @param s
	 * @return int [] {width,height}
	 */
	public static int [] getStringDimensions(Graphics2D g,String s) {
		// Measures with the current font without changing it.
		FontMetrics fm=g.getFontMetrics();
		int b=fm.stringWidth(s);
		int h=fm.getAscent();
		return new int[]{b,h};
	}

	public static int getStringWidth(Graphics2D g,String s) {return GO.getStringDimensions(g, s)[0];}

	/**
	 * Höhe des Strings
	 * @param g
	 * @param s
	 * @param height
	 * @return int height
	 */
	public static int getStringHeight(Graphics2D g,String s,int height) {return GO.getStringDimensions(g, s, height)[1];}

	
	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Stringbreite und Stringhöhe
	 * @param g
	 * @param s
	 * @param p px,py of string
	 * @param height
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 */
	public static void drawString(Graphics2D g,String s,IVect p,int height,ORIENTATIONX ox,ORIENTATIONY oy,double arg) {
		GO.drawString(g, s, p.x, p.y, height, ox, oy, arg);
	}

	/**
	 * zeichnet einen Text im angegebenen Winkel unter Berücksichtigung der Anpassung an eine Breite
	 * @param g
	 * @param s
	 * @param p px,py of string
	 * @param height gibt die Schrifthöhe an
	 * @param width falls > 0 wird der Text skaliert, so dass er die angegebene Breite erhält
	 * @param ox orientiert, ob der Punkt rechts, links oder zentriert gesetzt werden soll
	 * @param oy orientiert, ob der Punkt oben, unten oder zentriert gesetzt werden soll
	 * @param arg
	 */
	public static void drawString(Graphics2D g,String s,IVect p,int height,int width,ORIENTATIONX ox,ORIENTATIONY oy,double arg) {
		GO.drawString(g, s, p.x, p.y, height, width, ox, oy, arg, false);
	}


	
	public static void paintTextRot(Graphics2D g,String text,int x,int y,int w) {
		GO.paintTextRot(g, text, x, y, w, false);
	}
	public static void paintTextRot(Graphics2D g,String text,int x,int y,int w,boolean par) {
		// Adding 90000 keeps negative degree values positive before the integer division. Any
		// angle then falls into one quarter-turn step. For example, w=-90 gives 89910/90=999 and
		// 999%4=3, which is 3π/2. w=135 gives 1001%4=1, which is π/2, because angles are truncated
		// to multiples of 90.
		int rw=((w+90000)/90) % 4;
		double wink=0.0;
		switch(rw) {
		case 0: wink=0; break;
		// With `par` set, vertical orientations are replaced by horizontal ones, so the text is
		// never drawn sideways, only upright or upside down.
		case 1: if(par) wink=0; else wink=Math.PI/2; break;
		case 2: wink=Math.PI; break;
		case 3: if(par) wink=Math.PI; else wink=Math.PI*3/2; break;
		}
		FontMetrics fm=g.getFontMetrics();
		
		int b=fm.stringWidth(text);
		int h=fm.getHeight();
		
		g.translate(x, y);
		g.rotate(wink);
		// Text is centered horizontally on (x,y). A quarter line height plus 2 px shifts the
		// baseline so the glyphs appear roughly centered vertically.
		g.drawString(text,-b/2,h/4+2);
		g.rotate(-wink);
		g.translate(-x, -y);
	}
	
	public static void paintTextRotInd(Graphics2D g,String text,String index,int x,int y,int w,boolean underlined) {
		Font font=g.getFont();
		// Uses the same quarter-turn rounding as paintTextRot, without the `par` option.
		int rw=((w+90000)/90) % 4;
		double wink=0.0;
		switch(rw) {
		case 0: wink=0; break;
		case 1: wink=Math.PI/2; break;
		case 2: wink=Math.PI; break;
		case 3: wink=Math.PI*3/2; break;
		}
		FontMetrics fm=g.getFontMetrics();
		
		int b=fm.stringWidth(text);
		int h=fm.getHeight();
		// The index font is 2/3 of the current size. Its width is measured with it, and the
		// combined width centers text and index together.
		g.setFont(new Font(font.getFamily(),font.getStyle(),2*font.getSize()/3));
		Font fontIndex = g.getFont();
		fm=g.getFontMetrics();
		int bi=fm.stringWidth(index);
		
		g.translate(x, y);
		g.rotate(wink);
		g.setFont(font);
		g.drawString(text,-(b+bi)/2,h/4);
		if(underlined) {
			g.drawLine(-(b+bi)/2+1, h/4+4, -(b+bi)/2+b-1, h/4+4);
		}
		g.setFont(fontIndex);
		// The index baseline is a quarter of the main font size lower than the text, so it appears
		// as a subscript.
		g.drawString(index,-(b+bi)/2+b,h/4+font.getSize()/4);
		g.rotate(-wink);
		g.translate(-x, -y);
		// Restores the caller's font, because the index font was the last one set.
		g.setFont(font);
	}
	public static void paintText(Graphics2D g,String text,int x,int y,int w) {
		FontMetrics fm=g.getFontMetrics();
		
		int b=fm.stringWidth(text);
		int h=fm.getHeight();
		g.translate(x, y);
		// Unlike paintTextRot, the angle here is applied in full degrees, not rounded to quarter
		// turns.
		g.rotate(((double)w)*Math.PI/180);
		g.drawString(text,-b/2,3*h/8);
		g.rotate(-((double)w)*Math.PI/180);
		g.translate(-x, -y);
	}
	
	/**
	 * Builds the colour through an HSB round trip from 0–255 RGB components.
	 */
	public static Color RGBColor(int r,int g,int b) {
		float [] hsb = Color.RGBtoHSB(r, g, b, null);
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
	
	/**
	 * Einen Text in einen Color umwandeln
	 * @param color
	 * @return Color (oder NULL - falls Farbe nicht gefunden wird) 
	 */
	public static Color parseColor(String color) {
		Color c = null;
		// Names are matched case-insensitively in English or German. A null argument throws on
		// toLowerCase.
		switch (color.toLowerCase()) {
			case "red", "rot"             : return Color.red;                        // Color by Name
			case "blue", "blau"           : return Color.blue;
			case "green", "grün"          : return Color.green;
			case "yellow", "gelb"         : return Color.yellow;
			case "black", "schwarz"       : return Color.black;
			case "magenta", "violett"     : return Color.magenta;
			case "white", "weiß", "weiss" : return Color.white;
			case "gray", "grau"           : return Color.gray;
			case "darkgray","dunkelgrau"  : return Color.darkGray;
			case "lightgray", "hellgrau"  : return Color.lightGray;
			case "pink", "rosa"           : return Color.pink;
			case "darkgreen", "dunkelgrün": return GO.RGBColor(0, 100, 0);    // Color by Mixing
			case "brown", "braun"         : return GO.RGBColor(150,100, 0);
			case "greenyellow", "grüngelb": return GO.RGBColor(190,190, 0);
			case "orange"                 : return Color.ORANGE;
			case "cyan"                   : return Color.cyan;
			default :
				try {
					// Anything not named is handed to Color.decode, which accepts numeric forms
					// such as "#00FF00" or "0x00ff00". Unparsable text yields null instead of an
					// exception.
					return Color.decode(color);
				} catch(Exception e) {c=null;}
		}
			
		return c;
	}
	
	/**
	 * Einen Text in einen Color umwandeln, null=black
	 * @param color
	 * @param stdColor (oder null für black)
	 * @return Color (oder stdColor bzw. black - falls Farbe nicht gefunden wird) 
	 */
	public static Color parseColor(String color,Color stdColor,VarHash vars) {
		// A plain colour name or number wins. Only otherwise is the text evaluated as an
		// expression.
		Color c=GO.parseColor(color);
		if(c!=null) return c;

		try {
			// One pair of surrounding braces is stripped, so "{expr}" and "expr" evaluate the
			// same.
			if(color.startsWith("{") && color.endsWith("}")) {
				color=color.substring(1, color.length()-1);
			}
			// The expression is evaluated with the given variables, and its unquoted result is
			// parsed again as a colour name or number.
			CalcErgebnis e=Calculate.calculate(color.trim(), vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
			color=e.toStringUnquoted().trim();
			c=GO.parseColor(color);
			if(c!=null) return c;
		} catch (Exception e) {}
		// A null default means black, so this method never returns null.
		if(stdColor==null) stdColor=Color.black;
		return stdColor;
	}

	
	/**
	 * Einen Text in einen Color umwandeln, null=black
	 * @param color
	 * @param stdColor (oder null für black)
	 * @return Color (oder stdColor bzw. black - falls Farbe nicht gefunden wird) 
	 */
	public static Color parseColor(String color,Color stdColor) {
		// Unlike the single-argument version, a null text is accepted here and yields the default.
		if(color!=null) {
			Color c=GO.parseColor(color);
			if(c!=null) return c;
		}
		if(stdColor==null) stdColor=Color.black;
		return stdColor;
	}
	

	
	/**
	 * erzeugt eine Linie mit der gewünschten Breite und Linienstil
	 * @param width
	 * @param style
	 * @return
	 */
	public static Stroke parseLineStyle(double width,String style) {
		float w=(float)width;
		// A width of 0 is treated as 1 px, so a stroke is always visible.
		if(width==0.0) w=1;
		Stroke stroke=new BasicStroke(w);
		
		int cap=BasicStroke.CAP_BUTT;
		
		// A null or empty style returns a solid stroke with the default cap and join settings of
		// BasicStroke.
		if(style==null) return stroke;
		if(style.length()<1) return stroke;

		int join=BasicStroke.JOIN_MITER;    // JOIN_BEVEL|JOIN_MITER|JOIN_ROUND
		
		// The miter limit scales with the width, at 5× the line width.
		float limit=w*5;
		// The gap factor applies to every dash appended after it is set. A digit changes only the
		// dashes that follow it.
		float blank=2;
		Vector<Float> muster=new Vector<Float>();
		char ca[]=style.toCharArray();
		for(char c:ca) {
			switch(c) {
				case 'r': cap=BasicStroke.CAP_ROUND;break;
				case 's': cap=BasicStroke.CAP_SQUARE;break;
				case 'b': cap=BasicStroke.CAP_BUTT;break;
				case 'S': join=BasicStroke.JOIN_MITER;break;
				case 'R': join=BasicStroke.JOIN_ROUND;break;
				case 'B': join=BasicStroke.JOIN_BEVEL;break;
				// Each dash symbol appends a dash and a gap, both in multiples of the width. '-'
				// gives 9w, '_' gives 30w and '.' gives w, and each is followed by w*blank. For
				// example, w=2 and "-." give [18,4,2,4].
				case '-': muster.add(w*9); muster.add(w*blank); break;
				case '_': muster.add(w*30); muster.add(w*blank); break;
				case '.': muster.add(w); muster.add(w*blank); break;
				// A space doubles the last entry, which is the preceding gap. A leading space with
				// no dash yet is ignored.
				case ' ': if(muster.size()>0) muster.set(muster.size()-1, muster.get(muster.size()-1)*2); break;
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				// A digit d sets the gap factor to d/2. For example, '4' gives 2 (the default),
				// '1' gives 0.5 and '9' gives 4.5. '0' gives 5.
				case '9': blank=Float.parseFloat(""+c)*0.5f; break;
				case '0': blank=5; break;
			}
		}
		float[] m=new float[muster.size()];
		for(int i=0; i<m.length; i++) {
			m[i]=muster.get(i);
		}
		// With no dash symbols, a single dash of 1e9 makes the line effectively solid. BasicStroke
		// needs a non-empty dash array with a nonzero sum.
		if(m.length==0) {
			m=new float[1];
			m[0]=1000000000;
		}
		//	Muster   SitzenBleiben
		//        Linienbreite
		//               Endpoint-Stil
		//                     Junctions-Stil
		//                               Junctions-Limit
		//        0                       Musterstartpunkt
		stroke=new BasicStroke(w,              cap,   join,    limit,  m,      (float)0);
		
		return stroke;
	}

	
	
	

	
	/**
	 * zeichnet eingestellte Punkte an den Endpunkten einer Linie<br>
	 * linepointstyle übergeben:<br>
	 * 'S'=simple, 'R'=rounded, 'B'=bended
	 * zuerst Linienstil immer klein-Großschreibung außer Pointstyle Symbole<br>
	 * danach Start-Punkt-End<br>
	 * beginnt mit '<' oder '>', dann Punktstil angeben<br>
	 * '<': zeichnet Pfeil in die andere Richtung, es muss gelten: stil='<.O>x.'<br>
	 * '>':zeichnet Pfeil in vorgegebener Richtung<br>
	 * 'D','d':Dreieck unten, ausgefüllt bzw. gezeichnet<br>
	 * 'R','r':Richt aus- bzw. gezeichnet<br>
	 * 'O','o':Kreis aus- bzw. gezeichnet<br>
	 * 'Q','q':Quadrat aus- bzw. gezeichnet<br>
	 * 'x':schräges Kreuz<br>
	 * '+':aufrechtes Kreuz<br>
	 * '.':kleiner ausgefüllter Kreis<br>
	 * nächstes Zeichen '|' besagt, dass die Pfeilspitze direkt darüber sein soll (für '<' und '>')<br>
	 * danach Punkt-Trennzeichen '-'<br>
	 * Beispiel: stil1='R-D-O<--Q>.|x' ... stil2='r--'<br>
	 * Innere Punkte als Folge: stil1 12
	 * @param g
	 * @param pos - Index des Punktes der gezeichnet werden soll
	 * @param x Gesamtliste der x-Punkte der Linie 
	 * @param y Gesamtliste der y-Punkte der Linie
	 * @param size
	 * @param pointstyle Schema siehe oben
	 */
	public static void drawLineEndpoint(Graphics2D g,int pos,double x[],double y[],double size,String pointstyle) {
		// Mode 2 selects the last '-'-separated field of the style.
		drawLinePoint(g, pos, x, y, size, pointstyle, 2);
	}

	/**
	 * zeichnet eingestellte Punkte an den Endpunkten einer Linie<br>
	 * linepointstyle übergeben:<br>
	 * 'S'=simple, 'R'=rounded, 'B'=bended
	 * zuerst Linienstil immer klein-Großschreibung außer Pointstyle Symbole<br>
	 * danach Start-Punkt-End<br>
	 * beginnt mit '<' oder '>', dann Punktstil angeben<br>
	 * '<': zeichnet Pfeil in die andere Richtung, es muss gelten: stil='<.O>x.'<br>
	 * '>':zeichnet Pfeil in vorgegebener Richtung<br>
	 * 'D','d':Dreieck unten, ausgefüllt bzw. gezeichnet<br>
	 * 'R','r':Richt aus- bzw. gezeichnet<br>
	 * 'O','o':Kreis aus- bzw. gezeichnet<br>
	 * 'Q','q':Quadrat aus- bzw. gezeichnet<br>
	 * 'x':schräges Kreuz<br>
	 * '+':aufrechtes Kreuz<br>
	 * '.':kleiner ausgefüllter Kreis<br>
	 * nächstes Zeichen '|' besagt, dass die Pfeilspitze direkt darüber sein soll (für '<' und '>')<br>
	 * danach Punkt-Trennzeichen '-'<br>
	 * Beispiel: stil1='R-D-O<--Q>.|x' ... stil2='r--'<br>
	 * Innere Punkte als Folge: stil1 12
	 * @param g
	 * @param pos - Index des Punktes der gezeichnet werden soll
	 * @param x Gesamtliste der x-Punkte der Linie 
	 * @param y Gesamtliste der y-Punkte der Linie
	 * @param size
	 * @param pointstyle Schema siehe oben
	 */
	public static void drawLineStartpoint(Graphics2D g,int pos,double x[],double y[],double size,String pointstyle) {
		// Mode 0 selects the first '-'-separated field of the style.
		drawLinePoint(g, pos, x, y, size, pointstyle, 0);
	}

	/**
	 * zeichnet eingestellte Punkte an den inneren Punkten einer Linie<br>
	 * linepointstyle übergeben:<br>
	 * 'S'=simple, 'R'=rounded, 'B'=bended
	 * zuerst Linienstil immer klein-Großschreibung außer Pointstyle Symbole<br>
	 * danach Start-Punkt-End<br>
	 * beginnt mit '<' oder '>', dann Punktstil angeben<br>
	 * '<': zeichnet Pfeil in die andere Richtung, es muss gelten: stil='<.O>x.'<br>
	 * '>':zeichnet Pfeil in vorgegebener Richtung<br>
	 * 'D','d':Dreieck unten, ausgefüllt bzw. gezeichnet<br>
	 * 'R','r':Richt aus- bzw. gezeichnet<br>
	 * 'O','o':Kreis aus- bzw. gezeichnet<br>
	 * 'Q','q':Quadrat aus- bzw. gezeichnet<br>
	 * 'x':schräges Kreuz<br>
	 * '+':aufrechtes Kreuz<br>
	 * '.':kleiner ausgefüllter Kreis<br>
	 * nächstes Zeichen '|' besagt, dass die Pfeilspitze direkt darüber sein soll (für '<' und '>')<br>
	 * danach Punkt-Trennzeichen '-'<br>
	 * Beispiel: stil1='R-D-O<--Q>.|x' ... stil2='r--'<br>
	 * Innere Punkte als Folge: stil1 12
	 * @param g
	 * @param pos - Index des Punktes der gezeichnet werden soll
	 * @param x Gesamtliste der x-Punkte der Linie 
	 * @param y Gesamtliste der y-Punkte der Linie
	 * @param size
	 * @param pointstyle Schema siehe oben
	 */
	public static void drawLinePoint(Graphics2D g,int pos,double x[],double y[],double size,String pointstyle) {
		// Mode 1 selects among the middle fields, cycling by point index.
		drawLinePoint(g, pos, x, y, size, pointstyle, 1);
	}
	
	/**
	 * Returns the direction of the line at point pos. It uses the nearest finite point before and
	 * the nearest finite point after that differ from pos. If no such neighbour exists, pos itself
	 * is used. If both ends coincide, the result is 0. Only the arrow styles use the result.
	 */
	private static double calcAngle(int pos,double x[],double y[]) {
		// Winkel bestimmen
		double xL=x[pos]; double yL=y[pos];
		double xR=x[pos]; double yR=y[pos];
		int i;
		// Setting i to -1 ends the backward scan at the first usable neighbour.
		for(i=pos; i>=0; i--) {
			if(Double.isFinite(x[i])&&Double.isFinite(y[i]))
				if(x[i]!=x[pos]||y[i]!=y[pos]) {xL=x[i]; yL=y[i]; i=-1;}
		}
		for(i=pos; i<x.length; i++) {
			if(Double.isFinite(x[i])&&Double.isFinite(y[i]))
				if(x[i]!=x[pos]||y[i]!=y[pos]) {xR=x[i]; yR=y[i]; i=x.length;}
		}
		double angle=0;
		if(Double.isFinite(xL)&&Double.isFinite(xR)&&Double.isFinite(yL)&&Double.isFinite(yR)) {
			if(xL!=xR||yL!=yR)
				angle=Math.atan2((yR-yL),(xR-xL));
		}
		return angle;
	}
	
	/**
	 * zeichnet eingestellte Punkte an den Endpunkten einer Linie<br>
	 * linepointstyle übergeben:<br>
	 * 'S'=simple, 'R'=rounded, 'B'=bended
	 * zuerst Linienstil immer klein-Großschreibung außer Pointstyle Symbole<br>
	 * danach Start-Punkt-End<br>
	 * beginnt mit '<' oder '>', dann Punktstil angeben<br>
	 * '<': zeichnet Pfeil in die andere Richtung, es muss gelten: stil='<.O>x.'<br>
	 * '>':zeichnet Pfeil in vorgegebener Richtung<br>
	 * 'D','d':Dreieck unten, ausgefüllt bzw. gezeichnet<br>
	 * 'R','r':Richt aus- bzw. gezeichnet<br>
	 * 'O','o':Kreis aus- bzw. gezeichnet<br>
	 * 'Q','q':Quadrat aus- bzw. gezeichnet<br>
	 * 'x':schräges Kreuz<br>
	 * '+':aufrechtes Kreuz<br>
	 * '.':kleiner ausgefüllter Kreis<br>
	 * nächstes Zeichen '|' besagt, dass die Pfeilspitze direkt darüber sein soll (für '<' und '>')<br>
	 * danach Punkt-Trennzeichen '-'<br>
	 * Beispiel: stil1='R-D-O<--Q>.|x' ... stil2='r--'<br>
	 * Innere Punkte als Folge: stil1 12
	 * @param g
	 * @param pos - Index des Punktes der gezeichnet werden soll
	 * @param x Gesamtliste der x-Punkte der Linie 
	 * @param y Gesamtliste der y-Punkte der Linie
	 * @param size
	 * @param pointstyle Schema siehe oben
	 * @param mode: 0=start, 1=inner, 2=end
	 */
	private static void drawLinePoint(Graphics2D g,int pos,double x[],double y[],double size,String pointstyle,int mode) {
		String start="",end="" ,st;
		Vector<String> point=new Vector<String>();
		double angle;
		if(pointstyle==null) return;
		if(pointstyle.length()<1) return;
		// A trailing space keeps a final empty field, so split does not drop it. For example,
		// "r--" becomes the fields "r", "", " ": start r, one empty inner style, and end " ".
		pointstyle=pointstyle+" ";
		String style[]=pointstyle.split("-");
		int align;

		if(style.length<1) return;
		// A single field (no '-') is used only for inner points. Start and end stay empty and
		// therefore draw nothing.
		if(style.length==1) {point.add(style[0]);}
		else if(style.length==2) {
			start=style[0]; 
			end=style[1];
		} else {
			start=style[0];
			end=style[style.length-1];
			for(int i=0; i<style.length-2; i++) point.add(style[i+1]);
		}

		switch(mode) {
		case 1:
			if(point.size()>0) {
				// Inner styles repeat cyclically, with point index 1 using the first inner field.
				// For example, with inner styles A and B, pos 1 gives A, pos 2 gives B and pos 3
				// gives A.
				if(point.size()>1) st=point.get((pos-1+point.size()) % point.size());
				else st=point.get(0);
			} else return;
			break;
		case 0:st=start; break;
		case 2:st=end; break;
		default: return;
		}
		
		align=0;
		// A leading '|' selects RIGHT. A '|' anywhere else selects LEFT. All '|' characters are
		// then removed before the symbol is read.
		if(st.startsWith("|")) align=RIGHT;
		if((st.startsWith("|")==false)&&st.contains("|")) align=LEFT;
		st=st.replaceAll("\\|", "");
		// An empty field, or one holding only '|', draws nothing at that point.
		if(st.length()<=0) return;
			

		// Only the first character selects the symbol. The rest of the field, including the
		// padding space, is ignored.
		char c=st.charAt(0);
		st=st.substring(1);
		
			
		switch(c) {
		case '.': {
			// Symbol sizes are fractions of `size`: the dot has radius size/6, most symbols
			// size/4, and the squares size/5.
			int as=(int)(size/6.0);
			angle=calcAngle(pos, x, y);
			g.fillOval((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);  // Punkt
			} break;
		case '+': {
			int as=(int)(size/4.0);
			angle=calcAngle(pos, x, y);
			g.drawLine((int)x[pos]-as, (int)y[pos], (int)x[pos]+as, (int)y[pos]);   // +
			g.drawLine((int)x[pos], (int)y[pos]-as, (int)x[pos], (int)y[pos]+as);
			} break;
		case 'x': {
			int as=(int)(size/4.0);
			angle=calcAngle(pos, x, y);
			g.drawLine((int)x[pos]-as, (int)y[pos]-as, (int)x[pos]+as, (int)y[pos]+as);  // x
			g.drawLine((int)x[pos]-as, (int)y[pos]+as, (int)x[pos]+as, (int)y[pos]-as);
			} break;
		case 'O': {
			int as=(int)(size/4.0);
			angle=calcAngle(pos, x, y);
			g.fillOval((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);  // Kreis
			g.drawOval((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);
			} break;
		case 'o': {
			int as=(int)(size/4.0);
			angle=calcAngle(pos, x, y);
			g.drawOval((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);
			} break;
		case 'Q': {
			int as=(int)(size/5.0);
			angle=calcAngle(pos, x, y);
			g.fillRect((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);    // Rect
			g.drawRect((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);
			} break;
		case 'q': {
			int as=(int)(size/5.0);
			angle=calcAngle(pos, x, y);
			g.drawRect((int)x[pos]-as, (int)y[pos]-as, 2*as, 2*as);
			} break;
		case 'D': {
			int as=(int)((size)*0.25);
			int as2=(int)((size)*0.22);
			angle=calcAngle(pos, x, y);
			int[] xp=new int[3]; int[] yp=new int[3];
			xp[0]=(int)x[pos]-as; yp[0]=(int)y[pos]+as2;
			xp[1]=(int)x[pos];    yp[1]=(int)y[pos]-as2;
			xp[2]=(int)x[pos]+as; yp[2]=(int)y[pos]+as2;
			g.fillPolygon(xp, yp, 3);
			g.drawPolygon(xp, yp, 3);
			} break;
		case 'd': {
			int as=(int)((size)*0.25);
			int as2=(int)((size)*0.22);
			angle=calcAngle(pos, x, y);
			int[] xp=new int[3]; int[] yp=new int[3];
			xp[0]=(int)x[pos]-as; yp[0]=(int)y[pos]+as2;
			xp[1]=(int)x[pos];    yp[1]=(int)y[pos]-as2;
			xp[2]=(int)x[pos]+as; yp[2]=(int)y[pos]+as2;
			g.drawPolygon(xp, yp, 3);
			} break;
		case 'R': {
			int as=(int)((size)/4.0);
			angle=calcAngle(pos, x, y);
			int[] xp=new int[4]; int[] yp=new int[4];
			xp[0]=(int)x[pos];      yp[0]=(int)y[pos]-as;
			xp[1]=(int)x[pos]+as;   yp[1]=(int)y[pos];
			xp[2]=(int)x[pos];      yp[2]=(int)y[pos]+as;
			xp[3]=(int)x[pos]-as;   yp[3]=(int)y[pos];
			g.fillPolygon(xp, yp, 4);
			g.drawPolygon(xp, yp, 4);
			} break;
		case 'r': {
			int as=(int)((size)/4.0);
			angle=calcAngle(pos, x, y);
			int[] xp=new int[4]; int[] yp=new int[4];
			xp[0]=(int)x[pos];      yp[0]=(int)y[pos]-as;
			xp[1]=(int)x[pos]+as;   yp[1]=(int)y[pos];
			xp[2]=(int)x[pos];      yp[2]=(int)y[pos]+as;
			xp[3]=(int)x[pos]-as;   yp[3]=(int)y[pos];
			g.drawPolygon(xp, yp, 4);
			} break;
		case '<': {
			angle=calcAngle(pos, x, y);
			// '<' points against the line direction, so half a turn is added.
			angle+=Math.PI;
			switch(align) {
			case GO.RIGHT:           GO.drawArrow(g, x[pos], y[pos], angle, size,GO.RIGHT);break;
			case GO.LEFT:            GO.drawArrow(g, x[pos], y[pos], angle, size,GO.LEFT);break;
			default:                 GO.drawArrow(g, x[pos], y[pos], angle, size,GO.CENTER);break;
			}
			} break;
		case '>': {
			angle=calcAngle(pos, x, y);
			switch(align) {
			// For '>', the alignment is passed swapped relative to '<', because the arrow faces
			// the other way and the tip must end up on the same side of the '|'.
			case GO.RIGHT:           GO.drawArrow(g, x[pos], y[pos], angle, size,GO.LEFT);break;
			case GO.LEFT:            GO.drawArrow(g, x[pos], y[pos], angle, size,GO.RIGHT);break;
			default:                 GO.drawArrow(g, x[pos], y[pos], angle, size,GO.CENTER);break;
			}
			} break;
		}
	}
	



	/**
	 * Linien zeichnen
	 * @param g
	 * @param x
	 * @param y
	 * @param n
	 * @param clipArea Bereich, außerhalb dessen die Linie unterbrochen wird
	 */
	public static void drawPolyline(Graphics2D g,int x[],int y[],int n, Rectangle clipArea) {
		// Each inner vector is one polyline piece. A new piece starts whenever a segment breaks
		// the line.
		Vector<Vector<Integer>> px=new Vector<Vector<Integer>>();
		Vector<Vector<Integer>> py=new Vector<Vector<Integer>>();
		int minx=(int)clipArea.getMinX(), maxx=(int)clipArea.getMaxX();
		int miny=(int)clipArea.getMinY(), maxy=(int)clipArea.getMaxY();
		
		px.add(new Vector<Integer>()); py.add(new Vector<Integer>());
		// A segment breaks the line only when it jumps completely across the clip area, from below
		// the minimum to beyond the maximum in x or y. For example, with x range 0..100, a step
		// from -5 to 120 starts a new piece. Segments that leave on one side stay connected.
		for(int i=0; i<n-1;i++) {
			px.lastElement().add(x[i]); py.lastElement().add(y[i]); 
			if((x[i]<minx&&x[i+1]>maxx)||(x[i+1]<minx&&x[i]>maxx)||(y[i]<miny&&y[i+1]>maxy)||(y[i+1]<miny&&y[i]>maxy)) {
				px.add(new Vector<Integer>());
				py.add(new Vector<Integer>());
			}
		}
		// The last point always closes the current piece. n must be at least 1, or x[n-1] is out
		// of range.
		px.lastElement().add(x[n-1]); py.lastElement().add(y[n-1]);
		for(int i=0; i<px.size(); i++) {
			// The parameter arrays are reused as buffers for each piece. The caller's arrays are
			// not modified.
			x=new int[px.get(i).size()];
			y=new int[py.get(i).size()];
			for(int j=0; j<x.length; j++) {
				x[j]=px.get(i).get(j);
				y[j]=py.get(i).get(j);
			}
			g.drawPolyline(x,y,x.length);
		}
	}
}
