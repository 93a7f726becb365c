/*
 * Adds six on/off switches to the inherited ModulConfiguration numbers: for method, class,
 * instance variable, local variable, constant and package names. Every switch starts false, and
 * neither constructor sets one, so each must be enabled through its setter.
 */
package at.letto.plugins.codecheck.konfiguration;

public class NameConventionConfiguration extends ModulConfiguration{
	private boolean checkMethodenNamen;
	
	private boolean checkKlassenNamen;
	
	private boolean checkInstanzVariablenNamen;
	
	private boolean checkLocalVariablenNamen;
	
	private boolean checkKonstantenNamen;
	
	private boolean checkPackageNamen;
	
	public NameConventionConfiguration() {
		
	}
	
	/**
	 * Passes the four numbers to ModulConfiguration and leaves all six switches false.
	 */
	public NameConventionConfiguration(int punkte ,int teilpunkte,int maxFehler,int abzug) {
		super(punkte, teilpunkte, maxFehler, abzug);

	}
	
	public boolean isCheckMethodenNamen() {
		return checkMethodenNamen;
	}
	public void setCheckMethodenNamen(boolean checkMethodenNamen) {
		this.checkMethodenNamen = checkMethodenNamen;
	}
	public boolean isCheckKlassenNamen() {
		return checkKlassenNamen;
	}
	public void setCheckKlassenNamen(boolean checkKlassenNamen) {
		this.checkKlassenNamen = checkKlassenNamen;
	}
	public boolean isCheckInstanzVariablenNamen() {
		return checkInstanzVariablenNamen;
	}
	public void setCheckInstanzVariablenNamen(boolean checkInstanzVariablenNamen) {
		this.checkInstanzVariablenNamen = checkInstanzVariablenNamen;
	}
	public boolean isCheckLocalVariablenNamen() {
		return checkLocalVariablenNamen;
	}
	/**
	 * The value is written to checkLocalVariablenNamen even though the parameter is named
	 * checkInstanzVariablenNamen; checkInstanzVariablenNamen stays unchanged.
	 */
	public void setCheckLocalVariablenNamen(boolean checkInstanzVariablenNamen) {
		this.checkLocalVariablenNamen = checkInstanzVariablenNamen;
	}
	public boolean isCheckKonstantenNamen() {
		return checkKonstantenNamen;
	}
	public void setCheckKonstantenNamen(boolean checkKonstantenNamen) {
		this.checkKonstantenNamen = checkKonstantenNamen;
	}
	public boolean isCheckPackageNamen() {
		return checkPackageNamen;
	}
	public void setCheckPackageNamen(boolean checkPackageNamen) {
		this.checkPackageNamen = checkPackageNamen;
	}

}
