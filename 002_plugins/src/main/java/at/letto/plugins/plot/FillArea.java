/*
 * Plain data holder for a filled plot area: two functions, a colour, an optional from/to range,
 * fill value, stroke and fill mode.
 */
package at.letto.plugins.plot;

import java.awt.Color;

public class FillArea {
	public PlotFunction2D f1 = null;
	public PlotFunction2D f2 = null;
	public Color color = null;
	public Double from = null;	// Bereich
	public Double to = null;	// Bereich
	public int fill = 76;
	public float stroke=0.f; 	// transparent;
	public FILLMODE fillmode = FILLMODE.BETWEEN;
	
	public enum FILLMODE { GREATER, LESS, BETWEEN };
}
