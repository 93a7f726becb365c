/*
 * Mutable holder for a color, an r value and a list of items, each with x, y, r and color; Lombok
 * generates accessors and constructors.
 */
package at.letto.plugins.plot;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PlotMCDto {
	public String color = "red";
	public double  r = 20;
	/**
	 * Starts empty rather than null, but the all-arguments constructor replaces it with whatever
	 * list it receives.
	 */
	public ArrayList<MCitem> items = new ArrayList<MCitem>();
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class MCitem {
		private double x=0;
		private double y=0;
		private double r=0;
		private String color="";
	}
}
