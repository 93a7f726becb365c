/*
 * Models a four-wire star connection: three phase impedances and one neutral impedance, all joined
 * on one star bar. setParserElement fills the phases with ZPLL and the neutral with ZPKS, calcS
 * sizes the element from all four, and paintS uses that size to place them. The equations add the
 * neutral to the star-point voltage and to the current balance, and getLoesungsVektor adds US as
 * an extra unknown.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPKS;
import at.letto.plugins.schaltung.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Sternschaltung aus drei Impedanzen mit einer Impedanz im Neutralleiter
 */
public class DSsternN extends DSElement{
	
    @Override
    public String toString() {
    	return "DS("+super.toString()+")";
    }

    @Override
    public String getParserString () {
    	return toString();
    }

    
    /**
     * The phases default to ZPLL and the neutral to ZPKS, so indices 0 to 3 always exist.
     */
    @Override
    public void setParserElement(Element e) {
        super.setParserElement(e);
        if (Z.size()<1) Z.add(new ZPLL());
        if (Z.size()<2) Z.add(new ZPLL());
        if (Z.size()<3) Z.add(new ZPLL());
        if (Z.size()<4) Z.add(new ZPKS());
    }
    
    /**
     * Always four-wire, whatever impedance sits in the neutral.
     */
    @Override
    public boolean isVierleiter () {
    	return true;
    }
    
    /**
     * Works like the plain star but over four impedances: the height is the tallest Sh plus five,
     * and the width is the sum of the Sb values plus one. Example: Sh 3, 4, 3, 1 and Sb 1 each
     * give Sh 9 and Sb 5.
     */
    @Override
    public void calcS(SchaltungsPrintMode printmode) {
    	super.calcS(printmode);
    	
    	Sh = Integer.max(getZ(0).getSh(), getZ(1).getSh());
    	Sh = Integer.max(Sh, getZ(2).getSh());
    	Sh = Integer.max(Sh, getZ(3).getSh())+5;
	    Sb = getZ(0).getSb() + getZ(1).getSb() + getZ(2).getSb() + getZ(3).getSb() + 1;
    }
    
    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
    	Font font = g.getFont();
    	g.setFont(new Font(font.getFamily(),font.getStyle(), M*5/10 ));
    	
    	x1 = x+1*M/2+getZ(0).getSb()*M/2;
    	x2 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M/2;
    	x3 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M/2;
    	x4 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M+getZ(3).getSb()*M/2;
    	
    	// Each impedance's midpoint is placed at y + M/2 + (Sh-1)*M/2, so all four are centered on
    	// one line.
    	y1 = y+M/2+(Sh-1-getZ(0).getSh())*M/2;
    	y2 = y+M/2+(Sh-1-getZ(1).getSh())*M/2;
    	y3 = y+M/2+(Sh-1-getZ(2).getSh())*M/2;
    	y4 = y+M/2+(Sh-1-getZ(3).getSh())*M/2;
    	yS = y-M/2+(Sh-1)*M;
    	
    	Schaltung.paintZp(getZ(0),g, x1, y1, -90, M, mode);
    	Schaltung.paintZp(getZ(1),g, x2, y2, -90, M, mode);
    	Schaltung.paintZp(getZ(2),g, x3, y3, -90, M, mode);
    	Schaltung.paintZp(getZ(3),g, x4, y4, -90, M, mode);
    	
    	g.setColor(Color.black);
    	// The inherited painter runs after the impedances are placed and before the neutral drop,
    	// which starts at the neutral line height y+3M/2.
    	super.paintS(g, x, y, M, mode, w);     // Netz
        g.drawLine(x4, y+3*M/2,x4,y4); 
        
        // The junction dot on the neutral line is drawn in every position except RECHTS.
        if (mode.position!=SchaltungsPrintMode.POSITION.RECHTS) {
            point(g, x4,y+3*M/2,M);
        }
        
        g.drawLine(x1, y1+getZ(0).getSh()*M,x1,yS);
        g.drawLine(x2, y2+getZ(1).getSh()*M,x2,yS); 
        g.drawLine(x3, y3+getZ(2).getSh()*M,x3,yS);
        g.drawLine(x4, y4+getZ(3).getSh()*M,x4,yS);
        // Dots mark the two inner columns, and the star bar spans from the first phase column to
        // the neutral column.
        point(g,x2,yS,M); 
        point(g,x3,yS,M); 
        g.drawLine(x1,yS,x4,yS);
        
        g.setFont(font);
    }

	/**
	 * All four branches, the neutral included, are tied to the star-point voltage US. Voltages
	 * pass through to the right side, and each left current splits into its impedance current and
	 * the right-side current. The four-current star-point equation is added unless the position is
	 * LINKS.
	 */
	@Override
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getMaximaGSVect(indexL,indexR,position);
        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
        ret.addAll(getZ(0).getMaximaGSVect(gsmode));
        ret.addAll(getZ(1).getMaximaGSVect(gsmode));
        ret.addAll(getZ(2).getMaximaGSVect(gsmode));
        ret.addAll(getZ(3).getMaximaGSVect(gsmode));

        ret.add("U1"+indexL+"="+getZ(0).getUName(gsmode)+ "+US"+ indexL);
        ret.add("U2"+indexL+"="+getZ(1).getUName(gsmode)+ "+US"+ indexL);
        ret.add("U3"+indexL+"="+getZ(2).getUName(gsmode)+ "+US"+ indexL);
        ret.add("UN"+indexL+"="+getZ(3).getUName(gsmode)+ "+US"+ indexL);

        ret.add("U1"+indexL+"=U1"+indexR);
        ret.add("U2"+indexL+"=U2"+indexR);
        ret.add("U3"+indexL+"=U3"+indexR);
        ret.add("UN"+indexL+"=UN"+indexR);

        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode)+"+I1"+indexR);
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode)+"+I2"+indexR);
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode)+"+I3"+indexR);
        ret.add("IN"+indexL+"="+getZ(3).getIName(gsmode)+"+IN"+indexR);
	    if (position!=SchaltungsPrintMode.POSITION.LINKS)
	    	ret.add(getZ(0).getIName(gsmode)+getZ(1).getIName(gsmode)+getZ(2).getIName(gsmode)+getZ(3).getIName(gsmode)+"=0");
        return ret;
	}

	/**
	 * Adds the unknowns of the four impedances and the star-point voltage US.
	 */
	@Override
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);
        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(3).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.add("US"+indexL);
        return ret;
	}
}
