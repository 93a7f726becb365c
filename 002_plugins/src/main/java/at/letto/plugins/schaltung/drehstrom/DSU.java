package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPKS;
import at.letto.plugins.schaltung.zweipol.ZPParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Four-wire three-phase element: slots 0 to 2 are the phase components and slot 3 is the neutral
 * component.
 */
public class DSU extends DSElement {

    public String toString() {
        return "DSU("+super.toString()+")";
    }

    @Override
    public String getParserString() {
        return toString();
    }

    @Override
    public void setParserElement(Element e) {
        super.setParserElement(e);
        // Keeps the parsed components and fills any missing slots with defaults, so getZ(0) to
        // getZ(3) below always exist.
        if (Z.size()<1) Z.add(new ZPParser.ZPUwR());
        if (Z.size()<2) Z.add(new ZPParser.ZPUwR());
        if (Z.size()<3) Z.add(new ZPParser.ZPUwR());
        if (Z.size()<4) Z.add(new ZPKS());
    }

    @Override
    public boolean isVierleiter() {
        return true;
    }


    /**
     * Die Funktion berechnet die neuen Sh und Sb Werte
     * @param printmode
     */
    public void calcS(SchaltungsPrintMode printmode) {
        super.calcS(printmode);
        // Height is the tallest of the four components plus 5 rows for the wiring. Width is the
        // sum of the component widths plus 1. Example: heights 2,3,2,1 and widths 1,1,1,1 give
        // Sh=8 and Sb=5.
        Sh=Integer.max(getZ(0).getSh(), getZ(1).getSh());
        Sh=Integer.max(Sh, getZ(2).getSh());
        Sh=Integer.max(Sh, getZ(3).getSh());
        Sh+=5;
        Sb=getZ(0).getSb()+getZ(1).getSb()+getZ(2).getSb()+getZ(3).getSb()+1;
    }

    /**
     * Vor dieser Funktion muss calcS() aufgerufen werden um Sb und Sh zu berechnen
     * @param g Graphics2D Objekt zum Zeichnen
     * @param x globaler horizontaler Offset zum Zeichnen [Pixel]
     * @param y globaler vertikler Offset zum Zeichnen [Pixel]
     * @param M Skalierungsfaktor [Pixel] - 1 M entspricht 1 Bausteingröße!
     * @param mode Print-Modus
     * @param w Breite des hinteren Anschlußfeldes bei Bausteinen
     */
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w)  {
        Font font=g.getFont();
        g.setFont(new Font(font.getFamily(), font.getStyle(), 5*M/10));

        // Components sit side by side, starting M/2 from x, each centred in a column as wide as
        // its Sb.
        x1=x+M/2+getZ(0).getSb()*M/2; //Horizontaler Punkt des 1.Bauteils
        x2=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M/2; //Horizontaler Punkt des 2.Bauteils
        x3=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+2+getZ(2).getSb()*M/2; //Horizontaler Punkt des 3.Bauteils
        x4=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M+getZ(3).getSb()*M/2; //Horizontaler Punkt des 4.Bauteils

        // Each component is centred vertically within Sh-1 rows according to its own height.
        y1=y+M/2+(Sh-1-getZ(0).getSh())*M/2; //Vertikaler Punkt des 1.Bauteils
        y2=y+M/2+(Sh-1-getZ(1).getSh())*M/2; //Vertikaler Punkt des 2.Bauteils
        y3=y+M/2+(Sh-1-getZ(2).getSh())*M/2; //Vertikaler Punkt des 3.Bauteils
        y4=y+M/2+(Sh-1-getZ(3).getSh())*M/2; //Vertikaler Punkt des 4.Bauteils

        // Common connection line one row above the bottom of the element. Example: M=40 and Sh=8
        // give y+260.
        yS=y-M/2+(Sh-1)* M; //Spannungskorrektur

        //Zeichnen der einzelnen Bauteile
        Schaltung.paintZp(getZ(0), g, x1, y1, -90, M, mode);
        Schaltung.paintZp(getZ(1), g, x2, y2, -90, M, mode);
        Schaltung.paintZp(getZ(2), g, x3, y3, -90, M, mode);
        Schaltung.paintZp(getZ(3), g, x4, y4, -90, M, mode);

        g.setColor(Color.black);

        super.paintS(g, x, y, M, mode, w);
        //Zeichnen der Top Leitungen
        g.drawLine(x4, y+3*M/2, x4, y4); //N - Verbindung
        g.drawLine(x1, y1+getZ(0).getSh()*M, x1, yS);
        g.drawLine(x2, y2+getZ(1).getSh()*M, x2, yS);
        g.drawLine(x3, y3+getZ(2).getSh()*M, x3, yS);
        g.drawLine(x4, y4+getZ(3).getSh()*M, x4, yS); //N - Verbindung

        // The three phase components are always joined at yS. The line reaches the neutral column
        // only in four-wire print mode.
        point(g, x2, yS, M);
        g.drawLine(x1, yS, x3, yS);

        if (mode.vierleiter) {
            point(g, x3, yS, M);
            g.drawLine(x1, yS, x4, yS);
        }

        g.setColor(Color.black);

        //Zeichnen der des Bottom
        int yk=yS+M;
        g.drawLine(x2, yk, x3, yk);
        for (int j=x2;j<=x3-M/5;j+=M/4) {
            g.drawLine(j, yk+M/4, j+M/4, yk);
        }
        int xk=(x2+x3)/2;
        g.drawLine(xk, yk, xk, yS);
        point(g, xk, yS, M);

        g.setFont(font);
    }

    /**
     * S1L--Z1--S12--Z2--S2L
     *             |
     *             ZS 3
     *             |
     *       N-----S3L
     * @param indexL Index der linken Seite
     * @param indexR Index der rechten Seite
     * @return
     */
    public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // Each component's voltage equals its phase potential on the left. Potentials pass
        // unchanged from left to right. Each left current is the component current plus the right
        // current.
        Vector<String> ret=super.getMaximaGSVect(indexL, indexR, position);

        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;

        ret.addAll(getZ(0).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(1).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(2).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(3).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));

        ret.add(getZ(0).getUName(gsmode)+"=U1"+indexL); //Z1 an U1L
        ret.add(getZ(1).getUName(gsmode)+"=U2"+indexL); //Z2 an U2L
        ret.add(getZ(2).getUName(gsmode)+"=U3"+indexL); //Z3 an U3L
        ret.add(getZ(3).getUName(gsmode)+"=UN"+indexL); //ZN an UNL
        ret.add("U1"+indexL+"="+"U1"+indexR); //U1r=U1L
        ret.add("U2"+indexL+"="+"U2"+indexR); //U2r=U2L
        ret.add("U3"+indexL+"="+"U3"+indexR); //U3r=U3L
        ret.add("UN"+indexL+"="+"UN"+indexR); //UNr=UNL
        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode)+"+I1"+indexR); //I1L=Z1I+I1r
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode)+"+I2"+indexR); //I2L=Z2I+I2r
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode)+"+I3"+indexR); //I3L=Z3I+I3r
        ret.add("IN"+indexL+"="+getZ(3).getIName(gsmode)+"+IN"+indexR); //INL=ZNI+INr
        if (position!=SchaltungsPrintMode.POSITION.LINKS) ret.add(getZ(0).getIName(gsmode)+getZ(1).getIName(gsmode)+getZ(2).getIName(gsmode)+getZ(3).getIName(gsmode)+"=0");

        return ret;
    }

    @Override
    public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // Solution variables are those of the base element followed by those of the four
        // components, in slot order.
        Vector<String> ret=super.getLoesungsVektor(indexL, indexR, position);
        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        ret.addAll(getZ(3).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        return ret;
    }
}
