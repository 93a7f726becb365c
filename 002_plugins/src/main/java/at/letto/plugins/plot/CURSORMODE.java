package at.letto.plugins.plot;

// Linien, Punkte und Bereiche anklicken
public enum CURSORMODE {
	/**
	 * Modes for picking lines, points and areas with the cursor.
	 */
	OFF,ON,PIXEL,NUMBERS,ALL,CNUM,CARG,POINT,PNUM,PARG,HLINE,HNUM,VLINE,VNUM,CREL;
}
