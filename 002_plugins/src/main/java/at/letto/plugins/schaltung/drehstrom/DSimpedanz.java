/*
 * Models a three-phase element with one impedance in series in each conductor and an optional
 * fourth one in the neutral. setParserElement pads the impedance list to four entries, so calcS,
 * paintS and the equation builders can index 0 to 3 without checks. calcS has to run before
 * paintS, because the drawing offsets use the Sb and Sh it computes. The equation methods link
 * each conductor's voltage and current on the left side to those on the right through its
 * impedance.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPKS;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Drehstrom-Element mit je einer Impedanz in jedem Leiter
 */
public class DSimpedanz extends DSElement{
	
    /**
     * Wraps the inherited text in DS(...); getParserString returns this same text.
     */
    @Override
    public String toString() {
    	return "DS("+super.toString()+")";
    }

    @Override
    public String getParserString () {
    	return toString();
    }

    
    /**
     * After the inherited parsing, missing impedances are filled with ZPKS up to four entries; a
     * list that already holds four or more is left unchanged.
     */
    @Override
    public void setParserElement(Element e) {
        super.setParserElement(e);
        if (Z.size()<1) Z.add(new ZPKS());
        if (Z.size()<2) Z.add(new ZPKS());
        if (Z.size()<3) Z.add(new ZPKS());
        if (Z.size()<4) Z.add(new ZPKS());
    }
    
    /**
     * The element is four-wire only when the fourth impedance is not a ZPKS. An element parsed
     * with three impedances gets its neutral filled by setParserElement, so it counts as
     * three-wire.
     */
    @Override
    public boolean isVierleiter () {
    	if (Z.get(3) instanceof ZPKS) return false;
    	return true;
    }
    
    /**
     * The impedances lie horizontally, so their Sh sets the element width and their Sb values
     * stack up as its height, with two grid units of margin each way. Example: impedance Sh 3, 4,
     * 3 and Sb 1 each give Sb 6 and, for three-wire, Sh 5.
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
    	
	    Sb = Integer.max(getZ(0).getSh(), getZ(1).getSh());
	    Sb = Integer.max(Sb, getZ(2).getSh());
	    // The neutral impedance counts toward the size only in four-wire print mode, which matches
	    // paintS drawing it only then.
	    if (printmode.vierleiter) Sb = Integer.max(Sb, getZ(3).getSh());
	    Sb += 2;
	
	    Sh = getZ(0).getSb() + getZ(1).getSb()+ getZ(2).getSb();
	    if (printmode.vierleiter) Sh += getZ(3).getSb();
	    Sh += 2;
    }

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
    	Font font = g.getFont();
    	g.setFont(new Font(font.getFamily(),font.getStyle(), M*5/10 ));
    	
    	// Each impedance is centered in the element width: with Sb 6, an impedance Sh of 4 and M
    	// 20, x1 = x + 20.
    	x1 = x+(Sb-getZ(0).getSh())*M/2;
    	x2 = x+(Sb-getZ(1).getSh())*M/2;
    	x3 = x+(Sb-getZ(2).getSh())*M/2;
    	x4 = x+(Sb-getZ(3).getSh())*M/2;
    	
    	// Rows are stacked top to bottom, and each impedance is centered vertically in its own
    	// band of Sb grid units.
    	y1 = y+getZ(0).getSb()*M/2;
    	y2 = y+getZ(0).getSb()*M+getZ(1).getSb()*M/2;
    	y3 = y+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M/2;
    	y4 = y+getZ(0).getSb()*M+getZ(1).getSb()*M+getZ(2).getSb()*M+getZ(3).getSb()*M/2;
    	
    	Schaltung.paintZp(getZ(0),g, x1, y1, 0, M, mode);
    	Schaltung.paintZp(getZ(1),g, x2, y2, 0, M, mode);
    	Schaltung.paintZp(getZ(2),g, x3, y3, 0, M, mode);
    	if (mode.vierleiter) Schaltung.paintZp(getZ(3),g, x4, y4, 0, M, mode);
    	
    	g.setColor(Color.black);
        // The left terminals sit at y, y+M/2 and y+M. Each one turns down at a different column
        // (3M/4, M/2, M/4), so the three feeds reach their rows without crossing. The neutral runs
        // straight down at x.
        g.drawLine(x,y+0*M/2,x+3*M/4,y+0*M/2); g.drawLine(x+3*M/4,y+0*M/2,x+3*M/4,y1); g.drawLine(x+3*M/4,y1,x1,y1);
        g.drawLine(x,y+1*M/2,x+1*M/2,y+1*M/2); g.drawLine(x+1*M/2,y+1*M/2,x+1*M/2,y2); g.drawLine(x+1*M/2,y2,x2,y2);
        g.drawLine(x,y+2*M/2,x+1*M/4,y+2*M/2); g.drawLine(x+1*M/4,y+2*M/2,x+1*M/4,y3); g.drawLine(x+1*M/4,y3,x3,y3);
        if (mode.vierleiter) {
        	g.drawLine(x,y+3*M/2,x,y4); g.drawLine(x,y4,x4,y4);
        }
        
        // The right side mirrors the left, starting from x+Sb*M and ending at each impedance's far
        // end, x_i + Sh*M.
        g.drawLine(x+Sb*M-0*M/2,y+0*M/2,x+Sb*M-3*M/4,y+0*M/2); g.drawLine(x+Sb*M-3*M/4,y+0*M/2,x+Sb*M-3*M/4,y1); g.drawLine(x+Sb*M-3*M/4,y1,x1+getZ(0).getSh()*M,y1);
        g.drawLine(x+Sb*M,y+1*M/2,x+Sb*M-1*M/2,y+1*M/2); g.drawLine(x+Sb*M-1*M/2,y+1*M/2,x+Sb*M-1*M/2,y2); g.drawLine(x+Sb*M-1*M/2,y2,x2+getZ(1).getSh()*M,y2);
        g.drawLine(x+Sb*M,y+2*M/2,x+Sb*M-1*M/4,y+2*M/2); g.drawLine(x+Sb*M-1*M/4,y+2*M/2,x+Sb*M-1*M/4,y3); g.drawLine(x+Sb*M-1*M/4,y3,x3+getZ(2).getSh()*M,y3);
        if (mode.vierleiter) {
        	g.drawLine(x+Sb*M,y+3*M/2,x+Sb*M,y4); g.drawLine(x+Sb*M,y4,x4+getZ(3).getSh()*M,y4);
        }
        // Restores the font that was replaced at the start of paintS.
        g.setFont(font);
    }

	/**
	 * All four impedances contribute, even in three-wire mode, where the fourth is the ZPKS
	 * filler. For each conductor the left voltage equals the impedance voltage plus the right
	 * voltage, the left current is the impedance current, and the left and right currents are
	 * equal. With indexL a and indexR b, the first voltage line reads U1a=<name>+U1b.
	 */
	@Override
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getMaximaGSVect(indexL,indexR,position);
        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
        ret.addAll(getZ(0).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(1).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(2).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
        ret.addAll(getZ(3).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));

        ret.add("U1"+indexL+"="+getZ(0).getUName(gsmode)+ "+U1"+ indexR);
        ret.add("U2"+indexL+"="+getZ(1).getUName(gsmode)+ "+U2"+ indexR);
        ret.add("U3"+indexL+"="+getZ(2).getUName(gsmode)+ "+U3"+ indexR);
        ret.add("UN"+indexL+"="+getZ(3).getUName(gsmode)+ "+UN"+ indexR);

        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode));
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode));
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode));
        ret.add("IN"+indexL+"="+getZ(3).getIName(gsmode));

        ret.add("I1"+indexL+"=I1"+indexR);
        ret.add("I2"+indexL+"=I2"+indexR);
        ret.add("I3"+indexL+"=I3"+indexR);
        ret.add("IN"+indexL+"=IN"+indexR);

        return ret;
	}

	/**
	 * Collects the unknowns of all four impedances after the inherited ones and adds no unknown of
	 * its own.
	 */
	@Override
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
	    Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);
        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(3).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        return ret;
	}
}
