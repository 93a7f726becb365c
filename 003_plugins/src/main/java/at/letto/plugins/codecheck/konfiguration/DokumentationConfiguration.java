/*
 * Adds a checkMainMethod flag, true by default, to the inherited punkte, teilpunkte, maxFehler and
 * abzug values.
 */
package at.letto.plugins.codecheck.konfiguration;

public class DokumentationConfiguration extends ModulConfiguration {
	
	
	private boolean checkMainMethod=true;
	
	/**
	 * Leaves all four inherited numbers at 0 and checkMainMethod at true.
	 */
	public DokumentationConfiguration() {

	}

	public DokumentationConfiguration(int punkte ,int teilpunkte,int maxFehler,int abzug,boolean checkMainMethod) {
		super(punkte, teilpunkte, maxFehler, abzug);
		this.checkMainMethod=checkMainMethod;
	}
	


	public boolean isCheckMainMethod() {
		return checkMainMethod;
	}

	public void setCheckMainMethod(boolean checkMainMethod) {
		this.checkMainMethod = checkMainMethod;
	}

}
