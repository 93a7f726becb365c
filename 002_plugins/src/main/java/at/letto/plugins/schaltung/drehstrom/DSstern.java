/*
 * Draws a three-wire star connection of three impedances joined at a common star point and builds
 * its equations. setParserElement fills in ZPLL impedances up to three, calcS sizes the element
 * from them, and paintS uses that size to place the upright impedances and the star bar. The
 * equation methods use the star-point voltage US, which getLoesungsVektor adds as an extra
 * unknown.
 */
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
 * Drehstrom-Sternschaltung aus drei Impedanzen
 */
public class DSstern extends DSElement{
	
    @Override
    public String toString() {
    	return "DS("+super.toString()+")";
    }

    @Override
    public String getParserString () {
    	return toString();
    }

    
    /**
     * Missing impedances default to ZPLL, so the fixed indices 0 to 2 used below always exist.
     */
    @Override
    public void setParserElement(Element e) {
        super.setParserElement(e);
        if (Z.size()<1) Z.add(new ZPLL());
        if (Z.size()<2) Z.add(new ZPLL());
        if (Z.size()<3) Z.add(new ZPLL());
    }
    
    @Override
    public boolean isVierleiter () {
    	return false;
    }
    
    /**
     * The impedances stand upright. The height is the tallest Sh plus five grid units for the
     * supply lines and star bar, and the width is the sum of the Sb values plus one. Example: Sh
     * 3, 4, 3 and Sb 1 each give Sh 9 and Sb 4.
     */
    @Override
    public void calcS(SchaltungsPrintMode printmode) {
    	super.calcS(printmode);
    	
        // Ausmaße 3Leiter                        Ausmasse 4 Leiter
        //   Dreieck          Stern             Dreieck          Stern
        //                                      Netz            Netz
        // 		  9 11          757              1              1
        // 		  8  6 	    5  1            1   5  1	     3  1  3 
        //      7  4  2 	   5  1 	        4   3  3	       5  1
        //        1 2 1	     1 1 1           1 1 1 1 1		1   1
    	
	    Sh = Integer.max(Integer.max(getZ(0).getSh(), getZ(1).getSh()),getZ(2).getSh())+5;
	    Sb = getZ(0).getSb() + getZ(1).getSb()+ getZ(2).getSb()+1;
	}

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
    	Font font = g.getFont();
    	g.setFont(new Font(font.getFamily(),font.getStyle(), M*5/10 ));
    	
    	// Columns start half a grid unit in, and each impedance is centered in its own Sb band.
    	x1 = x+1*M/2+getZ(0).getSb()*M/2;
    	x2 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M/2;
    	x3 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M/2;
    	x4 = x+1*M/2+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M+M/2;
    	
    	// Whatever its length, each impedance's midpoint lands at y + M/2 + (Sh-1)*M/2, so all
    	// three are centered on one line. The star bar at yS sits one and a half grid units above
    	// the element's bottom edge.
    	y1 = y+M/2+(Sh-1-getZ(0).getSh())*M/2;
    	y2 = y+M/2+(Sh-1-getZ(1).getSh())*M/2;
    	y3 = y+M/2+(Sh-1-getZ(2).getSh())*M/2;
    	y4 = y-M/2+(Sh-1)*M;
    	yS = y-M/2+(Sh-1)*M;
    	
    	Schaltung.paintZp(getZ(0),g, x1, y1, -90, M, mode);
    	Schaltung.paintZp(getZ(1),g, x2, y2, -90, M, mode);
    	Schaltung.paintZp(getZ(2),g, x3, y3, -90, M, mode);
    	
    	g.setColor(Color.black);
    	paintNetz(g,x,y,M,mode, w);
        // Each impedance's lower end is wired down to the star bar, and the dot marks the junction
        // at the middle column.
        g.drawLine(x1, y1+getZ(0).getSh()*M, x1,yS);
        g.drawLine(x2, y2+getZ(1).getSh()*M, x2,yS);
        g.drawLine(x3, y3+getZ(2).getSh()*M, x3,yS);
        point(g,x2,yS,M); 
        g.drawLine(x1,yS,x3,yS);
        g.setFont(font);
    }

	/**
	 * Each phase voltage is the impedance voltage plus the star-point voltage US. Voltages pass
	 * unchanged to the right side, while each left current splits into the impedance current and
	 * the right-side current. The star-point current equation is added only when the position is
	 * not LINKS.
	 */
	@Override
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getMaximaGSVect(indexL,indexR,position);
        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
        ret.addAll(getZ(0).getMaximaGSVect(gsmode));
        ret.addAll(getZ(1).getMaximaGSVect(gsmode));
        ret.addAll(getZ(2).getMaximaGSVect(gsmode));
        ret.add("U1"+indexL+"="+getZ(0).getUName(gsmode)+ "+US"+ indexL);
        ret.add("U2"+indexL+"="+getZ(1).getUName(gsmode)+ "+US"+ indexL);
        ret.add("U3"+indexL+"="+getZ(2).getUName(gsmode)+ "+US"+ indexL);
        ret.add("U1"+indexL+"=U1"+indexR);
        ret.add("U2"+indexL+"=U2"+indexR);
        ret.add("U3"+indexL+"=U3"+indexR);
        ret.add("UN"+indexL+"=UN"+indexR);

        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode)+"+I1"+indexR);
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode)+"+I2"+indexR);
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode)+"+I3"+indexR);
        ret.add("IN"+indexL+"=IN"+indexR);
	    if (position!=SchaltungsPrintMode.POSITION.LINKS)
	    	ret.add(getZ(0).getIName(gsmode)+getZ(1).getIName(gsmode)+getZ(2).getIName(gsmode)+"=0");
        return ret;
	}

	/**
	 * Besides the impedance unknowns, adds the star-point voltage US for this index.
	 */
	@Override
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);
        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.add("US"+indexL);
        return ret;
	}
}
