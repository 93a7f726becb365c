package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Three-wire delta element with three components. It reports itself as not four-wire.
 */
public class DSdreieck extends DSElement {

    public String toString() {
        return "DD("+super.toString()+")";
    }

    @Override
    public String getParserString() {
        return toString();
    }

    @Override
    public void setParserElement(Element e) {
        super.setParserElement(e);
        // Keeps the parsed components and fills any missing slots with ZPLL defaults, so getZ(0)
        // to getZ(2) below always exist.
        if (Z.size()<1) Z.add(new ZPLL());
        if (Z.size()<2) Z.add(new ZPLL());
        if (Z.size()<3) Z.add(new ZPLL());
    }

    @Override
    public boolean isVierleiter() {
        return false;
    }


    /**
     * Die Funktion berechnet die neuen Sh und Sb Werte
     * @param printmode
     */
    public void calcS(SchaltungsPrintMode printmode) {
        super.calcS(printmode);
        // Same sizing rule as the star element, but over three components. Example: heights 2,3,2
        // and widths 1,1,1 give Sh=8 and Sb=4.
        Sh=Integer.max(Integer.max(getZ(0).getSh(), getZ(1).getSh()), getZ(2).getSh())+5;
        Sb=getZ(0).getSb()+getZ(1).getSb()+getZ(2).getSb()+1;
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

        x1=x+M/2+getZ(0).getSb()*M/2; //Horizontaler Punkt des 1.Bauteils
        x2=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M/2; //Horizontaler Punkt des 2.Bauteils
        x3=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M/2; //Horizontaler Punkt des 3.Bauteils
        // x4 lies M/2 right of the last column, and y4 equals yS.
        x4=x+M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M+M/2; //spannung

        y1=y+M/2+(Sh-1-getZ(0).getSh())*M/2; //Vertikaler Punkt des 1.Bauteils
        y2=y+M/2+(Sh-1-getZ(1).getSh())*M/2; //Vertikaler Punkt des 2.Bauteils
        y3=y+M/2+(Sh-1-getZ(2).getSh())*M/2; //Vertikaler Punkt des 3.Bauteils
        y4=y-M/2+(Sh-1)*M;
        yS=y-M/2+(Sh-1)* M; //Spannungsabgriff

        //Zeichnen der einzelnen Bauteile
        Schaltung.paintZp(getZ(0), g, x1, y1, -90, M, mode);
        Schaltung.paintZp(getZ(1), g, x2, y2, -90, M, mode);
        Schaltung.paintZp(getZ(2), g, x3, y3, -90, M, mode);

        g.setColor(Color.black);

        super.paintS(g, x, y, M, mode, w);

        //Zeichnen der oberen Leitungen
        //Bauteilverbindung
        int yo=Integer.min(Integer.min(y1,y2),y3)-M/2;
        int yu=Integer.max(Integer.max(y1+getZ(0).getSh()*M,y2+getZ(1).getSh()*M),y3+getZ(2).getSh()*M)+M/2;
        g.drawLine(x1,y1+getZ(0).getSh()*M,x1,yu);
        g.drawLine(x2,y2+getZ(1).getSh()*M,x2,yu);
        g.drawLine(x3,y3+getZ(2).getSh()*M,x3,yu+M/2);

        // The triangle is closed in a cycle. The bottom of Z1 goes to the top of Z2, the bottom of
        // Z2 to the top of Z3, and the bottom of Z3 around the left edge to the top of Z1. A dot
        // marks each junction.
        int xi=x1+ getZ(0).getSb() * M / 2;
        g.drawLine(x1,yu, xi,yu);
        g.drawLine(xi,yu, xi,yo);
        g.drawLine(xi,yo, x2,yo);
        point(g, x2, yo, M);
        xi=x2+ getZ(1).getSb() * M / 2;
        g.drawLine(x2,yu, xi,yu);
        g.drawLine(xi,yu, xi,yo);
        g.drawLine(xi,yo, x3,yo);
        point(g, x3, yo, M);
        xi=x1- getZ(0).getSb() * M / 2;
        g.drawLine(x3,yu+M/2, xi,yu+M/2);
        g.drawLine(xi,yu+M/2, xi,yo);
        g.drawLine(xi,yo, x1,yo);
        point(g, x1, yo, M);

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
        Vector<String> ret=super.getMaximaGSVect(indexL, indexR, position);

        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;

        ret.addAll(getZ(0).getMaximaGSVect(gsmode));
        ret.addAll(getZ(1).getMaximaGSVect(gsmode));
        ret.addAll(getZ(2).getMaximaGSVect(gsmode));

        // Cyclic delta rule: each phase potential equals its component voltage plus the next phase
        // potential (1→2→3→1). The neutral passes through unchanged.
        ret.add("U1"+indexL+"="+getZ(0).getUName(gsmode)+"+U2"+indexL); //U1L--Z1--U2L
        ret.add("U2"+indexL+"="+getZ(1).getUName(gsmode)+"+U3"+indexL); //U2L--Z2--U3L
        ret.add("U3"+indexL+"="+getZ(2).getUName(gsmode)+"+U1"+indexL); //U3L--Z3--U1L
        ret.add("U1"+indexL+"="+"U1"+indexR); //U1r=U1L
        ret.add("U2"+indexL+"="+"U2"+indexR); //U2r=U2L
        ret.add("U3"+indexL+"="+"U3"+indexR); //U3r=U3L
        ret.add("UN"+indexL+"="+"UN"+indexR); //UNr=UNL
        ret.add("I1"+indexL+getZ(2).getIName(gsmode)+"="+getZ(0).getIName(gsmode)+"+I1"+indexR);
        ret.add("I2"+indexL+getZ(0).getIName(gsmode)+"="+getZ(1).getIName(gsmode)+"+I2"+indexR);
        ret.add("I3"+indexL+getZ(1).getIName(gsmode)+"="+getZ(2).getIName(gsmode)+"+I3"+indexR);
        ret.add("IN"+indexL+"="+"IN"+indexR); //INr=INL

        return ret;
    }

    @Override
    public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        Vector<String> ret=super.getLoesungsVektor(indexL, indexR, position);
        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
        return ret;
    }

}
