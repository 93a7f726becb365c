/*
 * Immutable, serializable pair of a unit name and its conversion multiplier, readable only through
 * getters.
 */
package daten.moodle;

import java.io.Serializable;

/** Einheit einer Moodle-Frage mit ihrem Umrechnungsfaktor */
public class MoodleUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private String unit;
	private double multiplier;

	public MoodleUnit(String unit, double multiplier) {
		this.unit = unit;
		this.multiplier = multiplier;
	}

	public String getUnit() { return unit; }

	public double getMultiplier() { return multiplier; }
}
