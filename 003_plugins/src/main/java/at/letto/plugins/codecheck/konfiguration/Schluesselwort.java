/*
 * Describes one keyword rule: the expression, whether it is RELEVANT or VERBOTEN, int bounds von
 * and bis, punkte, abzug and a teilpunkte flag. The full constructor sets all seven fields, and
 * the no-arg constructor leaves them at null, 0 or false.
 */
package at.letto.plugins.codecheck.konfiguration;

public class Schluesselwort {
	
	
	public Schluesselwort() {
		
	}
	
	public Schluesselwort(String ausdruck, SchluesselwortArt art, int von, int bis, int punkte, int abzug, boolean teilpunkte) {
		this.ausdruck = ausdruck;
		this.art = art;
		this.von = von;
		this.bis = bis;
		this.punkte = punkte;
		this.abzug = abzug;
		this.teilpunkte = teilpunkte;
	}
	
	
	public enum SchluesselwortArt{
		RELEVANT("relevant"),
		VERBOTEN("verboten");
		private final String value;
		private SchluesselwortArt(String value) {
			this.value = value;
		}
		/**
		 * Returns the lowercase value, so string concatenation shows "relevant" or "verboten".
		 * Enum.valueOf still needs the constant names RELEVANT or VERBOTEN.
		 */
		public String toString() {  
            return value;  
        } 
		public String getValue() {
			return value;
		}
		
	}
	private  String ausdruck;
	private  SchluesselwortArt art;
	private int von;
	private int bis;
	
	private int punkte;
	private int abzug;
	
	private boolean teilpunkte;
	
	public String getAusdruck() {
		return ausdruck;
	}

	public void setAusdruck(String ausdruck) {
		this.ausdruck = ausdruck;
	}

	public SchluesselwortArt getArt() {
		return art;
	}

	public void setArt(SchluesselwortArt art) {
		this.art = art;
	}

	public int getVon() {
		return von;
	}

	public void setVon(int von) {
		this.von = von;
	}

	public int getBis() {
		return bis;
	}

	public void setBis(int bis) {
		this.bis = bis;
	}

	public int getPunkte() {
		return punkte;
	}

	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}

	public int getAbzug() {
		return abzug;
	}

	public void setAbzug(int abzug) {
		this.abzug = abzug;
	}

	public boolean isTeilpunkte() {
		return teilpunkte;
	}

	public void setTeilpunkte(boolean teilpunkte) {
		this.teilpunkte = teilpunkte;
	}

	@Override
	public String toString() {
		// For example, new Schluesselwort("for", RELEVANT, 1, 3, 2, 0, false) prints
		// "Schluesselwort [ausdruck=for, art=relevant, von=1, bis=3, punkte=2, abzug=0,
		// teilpunkte=false]"; a null art prints as null.
		return "Schluesselwort [ausdruck=" + ausdruck + ", art=" + art + ", von=" + von + ", bis=" + bis + ", punkte=" + punkte + ", abzug=" + abzug + ", teilpunkte=" + teilpunkte + "]";
	}

	

}
