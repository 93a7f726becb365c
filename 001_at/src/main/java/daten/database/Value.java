/*
 * Mutable holder of one string value for a single matrix cell, starting as an empty string rather
 * than null.
 */
package daten.database;

/** Eingabefeld einer Zelle der Matrixeingabe */
public class Value {
	private String val = "";

	public Value() { }

	public Value(String val) { this.val = val; }

	public String getVal() { return val; }

	public void setVal(String val) { this.val = val; }
}
