/*
 * Holds four integer settings, punkte, teilpunkte, maxFehler and abzug, that the documentation and
 * naming-convention configurations inherit. Values are stored as given, with no range checks.
 */
package at.letto.plugins.codecheck.konfiguration;

public class ModulConfiguration{
	private int punkte;
	
	private int teilpunkte;
	
	private int maxFehler;
	
	private	int abzug;
	
	/**
	 * All four values stay 0 when this constructor is used.
	 */
	public ModulConfiguration() {

	}
	
	public ModulConfiguration(int punkte, int teilpunkte, int maxFehler, int abzug) {
		this.punkte = punkte;
		this.teilpunkte=teilpunkte;
		this.maxFehler = maxFehler;
		this.abzug = abzug;
	}
	
	
	public int getPunkte() {
		return punkte;
	}
	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}
	public int getTeilpunkte() {
		return teilpunkte;
	}
	public void setTeilpunkte(int teilpunkte) {
		this.teilpunkte = teilpunkte;
	}
	public int getMaxFehler() {
		return maxFehler;
	}
	public void setMaxFehler(int maxFehler) {
		this.maxFehler = maxFehler;
	}
	public int getAbzug() {
		return abzug;
	}
	public void setAbzug(int abzug) {
		this.abzug = abzug;
	}
	

	

}
