/*
 * Pairs a regex string with an int point value. The no-arg constructor leaves regex null and
 * punkte 0.
 */
package at.letto.plugins.codecheck.konfiguration;

public class RegexTeilergebnis {
	private String regex;
	private int punkte;
	public String getRegex() {
		return regex;
	}
	public void setRegex(String regex) {
		this.regex = regex;
	}
	public int getPunkte() {
		return punkte;
	}
	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}
	
	public RegexTeilergebnis(String regex, int punkte) {
		super();
		this.regex = regex;
		this.punkte = punkte;
	}
	
	public RegexTeilergebnis() {}
	
	

}
