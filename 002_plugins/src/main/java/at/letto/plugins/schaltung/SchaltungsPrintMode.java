/*
 * Immutable bundle of drawing options for a circuit: flags for component labels, series and
 * parallel arrows, meter underlining and four-wire drawing, plus a position, a drawing height and
 * an index. The public constructor sets only the four flags and fills the rest with defaults. Each
 * set* method returns a new instance with one field replaced and leaves the receiver unchanged, so
 * callers must use the returned object. getIndexString turns the index into a short suffix.
 */
package at.letto.plugins.schaltung;

public class SchaltungsPrintMode {
	public final boolean printWerte;		// Bauteilbeschriftung (R, L, C)
	public final boolean printSerienpfeile; 	// Pfeile für Serienschaltung
	public final boolean printParallelpfeile; 	// Pfeile für Parallelschaltung
	public final boolean UIunderline;			// Voltmeter und Amperemeter unterstreichen
	public final boolean vierleiter;			// Vierleiter

	// Position
	public enum POSITION { LINKS, MITTE, RECHTS };
	public final POSITION position;
	/**
	 * Drawing height; the public constructor sets it to 1.
	 */
	public final int Sh;							// Zeichenbereich
	public final int index;							// z.B.: optional für Buchstaben vor der Schaltung

	/**
	 * Defaults: vierleiter false, position MITTE, Sh 1 and index 0. Index 0 makes getIndexString
	 * return "z", not "".
	 */
	public SchaltungsPrintMode(
			boolean printWerte,
			boolean printSerienpfeile,
			boolean printParallelpfeile,
			boolean underline) {
		this.printWerte = printWerte;
		this.printSerienpfeile = printSerienpfeile;
		this.printParallelpfeile = printParallelpfeile;
		this.UIunderline = underline;
		this.vierleiter = false;
		this.position = POSITION.MITTE;
		this.Sh = 1;
		this.index = 0;
	}

	/**
	 * Private full constructor used only by the set* copy methods, so every field stays final.
	 */
	private SchaltungsPrintMode(
			boolean printWerte,
			boolean printSerienpfeile,
			boolean printParallelpfeile,
			boolean underline,
			POSITION position,
			boolean vierleiter,
			int Sh, int index) {
		this.printWerte = printWerte;
		this.printSerienpfeile = printSerienpfeile;
		this.printParallelpfeile = printParallelpfeile;
		this.UIunderline = underline;
		this.vierleiter = vierleiter;
		this.position = position;
		this.Sh = Sh;
		this.index = index;
	}

	// Erzeugen modifizierter SchaltugnsPrintMode
	public SchaltungsPrintMode setPrintWerte(boolean printWerte) {
		// Builds a copy with only printWerte replaced; the other set* methods follow the same
		// pattern for their own field.
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline,position,vierleiter,Sh,index);
	}
	public SchaltungsPrintMode setPosition(POSITION position) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline,position,vierleiter,Sh,index);
	}
	public SchaltungsPrintMode setVierleiter(boolean vierleiter) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline,position,vierleiter,Sh,index);
	}
	public SchaltungsPrintMode setSh(int Sh) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline,position,vierleiter,Sh,index);
	}
	public SchaltungsPrintMode setIndex(int index) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline,position,vierleiter,Sh,index);
	}

	// Index als String, z.B.: "" für Index 1, "a" für Index 2, "b", für Index 3, "z" für alle Indizes < 1
	public String getIndexString() {
		if(index<1) return "z";
		if(index==1) return "";
		// For index 2 and above, the letter is counted from 'a'. For example, index 4 gives 'a'+2,
		// which is "c".
		return ""+(char)('a'+(index-2));
	}
}
