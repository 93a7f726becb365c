/*
 * Holds an image width together with its unit and renders it as a CSS-style width string.
 */
package daten.database;

import at.letto.tools.enums.Breite;

public class BildAngaben {
	private Breite breite = Breite.Prozent;
	private double width = 100;

	public BildAngaben(double width,Breite breite) {
		this.width=width;
		this.breite=breite;
	}

	public String getBreitenAng() {
		// The unit is "px" only for Pixel; any other Breite gives "%". For example, width 50 with
		// Pixel gives "50.0px".
		return width+(breite==Breite.Pixel? "px" : "%");
	}

	public Breite getBreite() {
		return breite;
	}

	public void setBreite(Breite breite) {
		this.breite = breite;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}
}
