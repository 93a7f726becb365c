package at.letto.plugins.plugintools.graphic;

import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.enums.ORIENTATIONX;
import at.letto.plugins.enums.ORIENTATIONY;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class JavaScriptTools {

    /**
     * Maps transparency to alpha, clamped to 0..1: 0 or less is opaque (255), 1 or more is fully
     * transparent (0), and 0.25 gives (int)(255*0.75) = 191.
     */
    public static Color transparencyColor(Color color, double transparency) {
        int alpha = transparency <= 0 ? 255 : transparency >= 1 ? 0 : (int)(255.0 * ( 1.0- transparency));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /** ------------------------------ GRAFIK FUNKTIONEN
     * Zeichnet eine Linie
     * @param g
     * @param x1 Ursprung x-Koordinate
     * @param y1 Ursprung y-Koordinate
     * @param x2 Endpunkt x-Koordinate
     * @param y2 Endpunkt y-Koordinate
     * @param width Linienbreite in Pixel
     * @param color Farbe der Linie
     */
    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2, double width, Color color) {
        // Every drawing method saves and restores the colour and/or stroke it changes, so the
        // caller's Graphics2D state is the same afterwards.
        Color c = g.getColor();
        g.setColor(color);
        drawLine(g, x1, y1, x2, y2, width);
        g.setColor(c);
    }

    /**
     * Zeichnet eine Linie in der aktuellen Farbe
     * @param g
     * @param x1 Ursprung x-Koordinate
     * @param y1 Ursprung y-Koordinate
     * @param x2 Endpunkt x-Koordinate
     * @param y2 Endpunkt y-Koordinate
     * @param width Linienbreite in Pixel
     */
    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2, double width) {
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) width));

        // Coordinates are truncated by the int cast, toward zero, so 2.9 becomes 2 and -0.5
        // becomes 0.
        g.drawLine((int)x1, (int)y1,(int) x2, (int)y2);
        g.setStroke(s);
    }
    public static void dLine(Graphics2D g, double x1, double y1, double x2, double y2, double width) {
        drawLine(g,x1,y1,x2,y2,width);
    }

    /**
     * Zeichnet einen Text auf die Zeichenfläche (aktuelle Farbe)
     * @param g
     * @param x   unten links
     * @param y   unten links
     * @param text enthält die Text-Ausgabe
     */
    public static void drawText(Graphics2D g, double x, double y, String text) {
        // The font size is fixed at 48 here and in fillText; drawTextCS takes the size as a
        // parameter.
        GO.drawString(g,text,(int)x,(int)y,48, ORIENTATIONX.LEFT, ORIENTATIONY.TOP,0.0);
    }

    /**
     * Zeichnet einen Text auf die Zeichenfläche
     * @param g
     * @param text enthält die Text-Ausgabe
     * @param x   unten links
     * @param y   unten links
     * @param color
     */
    public static void fillText(Graphics2D g, String text, double x, double y, Color color) {
        Color c=g.getColor();
        g.setColor(color);
        GO.drawString(g,text,(int)x,(int)y,48, ORIENTATIONX.LEFT, ORIENTATIONY.TOP,0.0);
        g.setColor(c);
    }

    public static void drawTextCS(Graphics2D g, double x, double y, String text, double size, Color color, boolean hcenter, boolean vcenter) {
        Color c=g.getColor();
        g.setColor(color);
        GO.drawString(g,text,(int)x,(int)y,(int)size,hcenter ?ORIENTATIONX.CENTER: ORIENTATIONX.LEFT, vcenter ?ORIENTATIONY.CENTER:ORIENTATIONY.TOP,0.0);
        g.setColor(c);
    }

    /** Zeichnet einen Pfeil (Pfeillinie)
     * @param g     Grafik-Objekt
     * @param x1    Ursprung x
     * @param y1    Ursprung y
     * @param x2    Pfeilspitze x
     * @param y2    Pfeilspitze y
     * @param width Linienbreite in Pixel
     * @param color Farbe der Linie
     */
    public static void drawArrow(Graphics2D g, double x1, double y1, double x2, double y2, double width, Color color) {
        Color c = g.getColor();
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) width));
        g.setColor(color);
        GO.drawArrow(g,(int)x1,(int)y1,(int)x2,(int)y2);
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     * Zeichnet einen Kreis
     *
     * @param g
     * @param mx    Mittelpunkt x-Koordinate
     * @param my    Mittelpunkt y-Koordinate
     * @param r     Radius in Pixel
     * @param width Linienbreite in Pixel
     * @param color Farbe
     */
    public static void drawCircle(Graphics2D g, double mx, double my, double r, double width, Color color) {
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) width));
        Color oldColor=g.getColor();
        g.setColor(color);
        // drawOval takes the bounding box, so the centre is shifted by r and the size is 2r; r=10
        // at (50,50) gives the box (40,40,20,20).
        g.drawOval((int)(mx-r),(int)(my-r),(int)(2*r),(int)(2*r));
        g.setColor(oldColor);
        g.setStroke(s);
    }

    /**
     * Zeichnet ein Rechteck
     *
     * @param g
     * @param x     Ursprung x-Koordinate
     * @param y     Ursprung y-Koordinate
     * @param w     Breite in Pixel
     * @param h     Höhe in Pixel
     * @param width Linienbreite in Pixel
     * @param color Farbe des Strichs
     */
    public static void drawRect(Graphics2D g, double x, double y, double w, double h, double width, Color color) {
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke((float) width));
        Color oldColor=g.getColor();
        g.setColor(color);
        g.drawRect((int)x,(int)y,(int)w,(int)h);
        g.setColor(oldColor);
        g.setStroke(s);
    }

    /**
     * Zeichnet ein ausgefülltes Rechteck
     *
     * @param g
     * @param x     Ursprung x-Koordinate
     * @param y     Ursprung y-Koordinate
     * @param w     Breite in Pixel
     * @param h     Höhe in Pixel
     * @param color Farbe der Ausfüllung
     */
    public static void fillRect(Graphics2D g, double x, double y, double w, double h, Color color) {
        Color oldColor=g.getColor();
        g.setColor(color);
        g.fillRect((int)x,(int)y,(int)w,(int)h);
        g.setColor(oldColor);
    }

    /**
     * Zeichnet ein ausgefülltes Polygon
     *
     * @param g
     * @param x      x-Koordinaten des Polygons
     * @param y      y-Koordinaten des Polygons
     * @param anzahl Anzahl der Punkte im Polygon
     * @param color  Farbe der Ausfüllung
     */
    public static void fillPolygon(Graphics2D g, double[] x, double[] y, int anzahl, Color color) {
        Color oldColor=g.getColor();
        g.setColor(color);
        // anzahl must not exceed the length of x or y, or the copy loop throws
        // ArrayIndexOutOfBoundsException.
        int[] xa=new int[anzahl]; int[] ya=new int[anzahl];
        for (int i=0;i<anzahl;i++) {xa[i]=(int)x[i];ya[i]=(int)y[i];}
        g.fillPolygon(xa,ya,anzahl);
        g.setColor(oldColor);
    }

    /**
     * Zeichnet einen ausgefüllten Kreis
     *
     * @param g
     * @param mx    Mittelpunkt x-Koordinate
     * @param my    Mittelpunkt y-Koordinate
     * @param r     Radius in Pixel
     * @param color Füllfarbe
     */
    public static void fillCircle(Graphics2D g, double mx, double my, double r, Color color) {
        fillCircle(g,mx,my,r,color,0.0);
    }

    /**
     * Zeichnet einen ausgefüllten Kreis
     *
     * @param g
     * @param mx         Mittelpunkt x-Koordinate
     * @param my         Mittelpunkt y-Koordinate
     * @param r          Radius in Pixel
     * @param color      Füllfarbe
     * @param trasparenz Transparenz zwischen 0 und 1
     */
    public static void fillCircle(Graphics2D g, double mx, double my, double r, Color color, double trasparenz) {
        Color oldColor=g.getColor();
        g.setColor(color);
        // The colour is replaced only for trasparenz > 0; otherwise the alpha already in color is
        // kept.
        if (trasparenz>0) g.setColor(transparencyColor(color,trasparenz));
        g.fillOval((int)(mx-r),(int)(my-r),(int)(2*r),(int)(2*r));
        g.setColor(oldColor);
    }

    /**
     * ------------------------------ VEKTOR FUNKTIONEN
     * Kreuzprodukt zweier zweidimensionaler Vektoren (z-Komponente)
     * @param x
     * @param y
     * @return
     */
    public static double vex2D(double[] x, double[] y) {
        // Any length other than 2 throws a RuntimeException.
        if ((x.length == 2) && (y.length == 2)) {
            return x[0]*y[1] - x[1]*y[0];
        } else {
            throw new RuntimeException("x and y must be 2D!");
        }
    }
    /**
     * Kreuzprodukt zweier Vektoren
     *
     * @param x
     * @param y
     * @return
     */
    public static double[] vex(double[] x, double[] y) {
        // The 2D case returns a one-element array holding only the z-component; the 3D case
        // returns the full cross product.
        if ((x.length == 2) && (y.length == 2)) {
            double[] result = new double[1];
            result[0] = x[0]*y[1] - x[1]*y[0];
            return result;
        } else if ((x.length == 3) && (y.length == 3)) {
            double[] result = new double[3];
            result[0] = x[1]*y[2] - x[2]*y[1];
            result[1] = x[2]*y[0] - x[0]*y[2];
            result[2] = x[0]*y[1] - x[1]*y[0];
            return result;
        } else {
            throw new RuntimeException("x and y must be 2D or 3D!");
        }
    }

    /**
     * Inneres Produkt zweier Vektoren
     *
     * @param x
     * @param y
     * @return
     */
    public static double vin(double[] x, double[] y) {
        double e = 0.0;
        // Vectors of different length give 0.0 instead of an error.
        if (x.length == y.length) {
           for (int i = 0; i < x.length; i++) {
                e += x[i] * y[i];
            }
        }
        return e;
    }



    /**
     * Liefert die Länge des Vektors
     *
     * @param x
     * @return
     */
    public static double vabs(double[] x) {
        double e = 0;
        for (int i = 0; i < x.length; i++) {
            e += x[i] * x[i];
        }
        return Math.sqrt(e);
    }

    /**
     * Liefer den negativen Vektor zu x
     *
     * @param x
     * @return
     */
    public static double[] vneg(double[] x) {
        double[] e = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            e[i] = -x[i];
        }
        return e;
    }

    /**
     * Addiert zwei Vektoren
     *
     * @param x
     * @param y
     * @return
     */
    public static double[] vadd(double[] x, double[] y) {
        // The result has the length of x, so y must be at least as long as x.
        double[] e = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            e[i] = x[i] + y[i];
        }
        return e;
    }

    /**
     * Liefert den Vektor x-y
     *
     * @param x
     * @param y
     * @return
     */
    public static double[] vsub(double[] x, double[] y) {
        return vadd(x, vneg(y));
    }

    /** Formatiertes String-Number
     * @param number Zahl
     * @return formatierter String (Scientific oder Std.)
     */
    public static String numberToString(double number) {

        // Values near zero return early, so toExponential is never called with 0 from here.
        if (Math.abs(number)<1e-30)        return "0.0";
        else if (Math.abs(number)>100e3)   return toExponential(number,4);
        else if (Math.abs(number)>=1000)   return toFixed(number,0);
        else if (Math.abs(number)>=100)    return toFixed(number,1);
        else if (Math.abs(number)>=10)     return toFixed(number,2);
        else if (Math.abs(number)>=1)      return toFixed(number,3);
        else if (Math.abs(number)>=0.1)    return toFixed(number,4);
        else if (Math.abs(number)>=0.01)   return toFixed(number,5);
        // Below 0.01 the output is scientific again, e.g. 0.00123 gives "1.23e-3"; above 100e3,
        // 123456 gives "1.2346e5".
        return toExponential(number,4);
    }


    /**
     * Generiert einen String im exponential Format
     * @param number Zahl
     * @param dezimals Anzahl der Nachkommastellen
     * @return String
     */
    public static String toExponential(double number,int dezimals) {
        int exponent = 0;
        int g = 1;
        String sign = "";
        if (number < 0) {
            number = -number;
            sign = "-";
        }
        for (int i = 0; i < dezimals; i++) g *= 10;
        // Scales until the rounded value has exactly dezimals+1 digits. For 12345.678 with
        // dezimals 4, g=10000 and the rounded value 12346 is already in range, so the exponent
        // ends as 0+4 and the result is "1.2346e4".
        while ((int) (number+0.5) < g) {
            number *= 10;
            exponent--;
        }
        while ((int)(number+0.5) >= g * 10) {
            number /= 10;
            exponent++;
        }
        // The mantissa is written with one digit before the point, so the dezimals digits shifted
        // behind the point are added back to the exponent.
        exponent += dezimals;
        String sn = "" + (int)(number+0.5);
        sn = sign + sn.substring(0,1) + "." + sn.substring(1);
        while (sn.endsWith("0")) sn = sn.substring(0,sn.length()-1); //alle Nullen am Ende entfernen
        if (sn.endsWith(".")) sn = sn.substring(0,sn.length()-1);
        sn = sn + "e" + exponent;
        return sn;
    }

    /**
     * Generiert einen String im Fixed Point Format
     * @param number Zahl
     * @param dezimals Anzahl der Nachkommastellen
     * @return String
     */
    public static String toFixed(double number,int dezimals) {
        int exponent = 0;
        int g = 1;
        String sign = "";
        if (number < 0) {
            number = -number;
            sign = "-";
        }
        // Shifts the wanted decimals into the integer part before rounding, e.g. 3.14159 with 2
        // gives 314 and then "3.14".
        for (int i = 0; i < dezimals; i++) number *= 10;
        String sn = "" + (int)(number+0.5);
        while (sn.length() < dezimals+1) sn = "0"+sn;   //nahe Null
        sn = sign + sn.substring(0,sn.length()-dezimals) + "." + sn.substring(sn.length()-dezimals);
        while (sn.endsWith("0")) sn = sn.substring(0,sn.length()-1); //alle Nullen am Ende entfernen
        if (sn.endsWith(".")) sn = sn.substring(0,sn.length()-1);
        return sn;
    }


    public static Color parseColor(String c) {
        // Matching ignores case and surrounding blanks; any unknown name gives black, and a null
        // name throws NullPointerException.
        switch (c.trim().toLowerCase()) {
            case "red" -> {return Color.red;}
            case "green" -> {return Color.green;}
            case "blue" -> {return Color.blue;}
            case "gray" -> {return Color.gray;}
            case "darkgray" -> {return Color.darkGray;}
            case "lightgray" -> {return Color.lightGray;}
            case "orange" -> {return Color.orange;}
            case "magenta" -> {return Color.magenta;}
            case "yellow" -> {return Color.yellow;}
            case "cyan" -> {return Color.cyan;}
            case "pink" -> {return Color.pink;}
            case "white" -> {return Color.white;}
            default -> {
                return Color.black;
            }
        }
    }



}
