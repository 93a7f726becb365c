/*
 * Holds the grading settings for one submitted program: language, the breite and hoehe strings,
 * import and keyword rules, the documentation and naming sub-configurations, regex partial
 * results, a tolerance, and the dynamic check setup with methods, test sets and input values. The
 * constructor fills every collection and both sub-configurations, so callers can add to them
 * without null checks. The other references stay null until a setter runs. Getters hand out the
 * stored lists and array themselves, so edits made through them change this configuration
 * directly.
 */
package at.letto.plugins.codecheck.konfiguration;

import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;

public class BewertungConfiguration {
	
	private String sprache;

	private  String breite;
	
	private  String hoehe;
	
	private ArrayList<String> imports;
	
	private boolean checkImports;
	
	
	private ArrayList<Schluesselwort> keywords;

	
	private DokumentationConfiguration dokumentationConfig;
	
	private NameConventionConfiguration nameConvConfiguration;
	
	private boolean notParsableAbzug;
	
	
	//hier kommen die codecheck bedingungen
	private boolean dynamicCodecheckActivated;
	
	private DynamicCheckType dynamicCheckType;
	
	/**
	 * An int with no initializer, so it is 0 until setDynamicCheckPunkte is called.
	 */
	private int dynamicCheckPunkte;
	
	private String[] dynamicCheckEingabewerte;
	 
	
	/**
	 * Starts true, while every other boolean flag here starts false.
	 */
	private boolean ergebnisExakt= true;
	
	private ArrayList<RegexTeilergebnis> regexErgebnisse;
	/**
	 * Not created by the constructor, so getToleranz returns null until a ToleranzDto is set.
	 */
	private ToleranzDto toleranz;
	
	private ArrayList<CheckMethode> dynamicCheckMethoden;
	
	private String mustercode;
	
	private boolean activateSecurityCheck;
	
	private ArrayList<TestSet> dynamicCheckTestsets;
	
	private String dynamicLoesung;

	/**
	 * Null until setVars is called; the constructor does not create a VarHashDto.
	 */
	private VarHashDto vars = null;

	/**
	 * Lombok derives the names from this boolean field as isScore() and setScore(boolean),
	 * dropping the is prefix in the setter.
	 */
	@Getter
	@Setter
	private boolean isScore = false;
	
	//initiiert die konfig-parameter
	public BewertungConfiguration() {
		// Lists start empty rather than null, so callers can iterate or add right away. sprache,
		// breite, hoehe, mustercode, dynamicLoesung, toleranz and dynamicCheckType are left null
		// here.
		imports=new ArrayList<>();
		keywords = new ArrayList<Schluesselwort>();
		dokumentationConfig = new DokumentationConfiguration();
		nameConvConfiguration=new NameConventionConfiguration();
		dynamicCheckMethoden= new ArrayList<CheckMethode>();
		regexErgebnisse = new ArrayList<RegexTeilergebnis>();
		// Zero-length rather than null, so a loop over the input values of a new instance runs
		// zero times.
		dynamicCheckEingabewerte = new String[0];
		dynamicCheckTestsets = new ArrayList<TestSet>();
	}

	public String getSprache() {
		return sprache;
	}

	public void setSprache(String sprache) {
		this.sprache = sprache;
	}

	public String getBreite() {
		return breite;
	}

	public void setBreite(String breite) {
		this.breite = breite;
	}

	public String getHoehe() {
		return hoehe;
	}

	public void setHoehe(String hoehe) {
		this.hoehe = hoehe;
	}

	/**
	 * Returns the stored list, not a copy, so adding to it changes this configuration.
	 */
	public ArrayList<String> getImports() {
		return imports;
	}

	public void setImports(ArrayList<String> imports) {
		// Keeps the given reference; passing null replaces the empty list made by the constructor.
		this.imports = imports;
	}
	
	public ArrayList<Schluesselwort> getKeywords() {
		return keywords;
	}

	public void setKeywords(ArrayList<Schluesselwort> keywords) {
		this.keywords = keywords;
	}

	public boolean isCheckImports() {
		return checkImports;
	}

	public void setCheckImports(boolean checkImports) {
		this.checkImports = checkImports;
	}

	public DokumentationConfiguration getDokumentationConfig() {
		return dokumentationConfig;
	}

	public void setDokumentationConfig(DokumentationConfiguration dokumentationConfig) {
		this.dokumentationConfig = dokumentationConfig;
	}

	public NameConventionConfiguration getNameConvConfiguration() {
		return nameConvConfiguration;
	}

	public void setNameConvConfiguration(NameConventionConfiguration nameConvConfiguration) {
		this.nameConvConfiguration = nameConvConfiguration;
	}

	public boolean isNotParsableAbzug() {
		return notParsableAbzug;
	}

	public void setNotParsableAbzug(boolean notParsableAbzug) {
		this.notParsableAbzug = notParsableAbzug;
	}

	public boolean isDynamicCodecheckActivated() {
		return dynamicCodecheckActivated;
	}

	public void setDynamicCodecheckActivated(boolean dynamicCodecheckActivated) {
		this.dynamicCodecheckActivated = dynamicCodecheckActivated;
	}

	public DynamicCheckType getDynamicCheckType() {
		return dynamicCheckType;
	}

	public void setDynamicCheckType(DynamicCheckType dynamicCheckType) {
		this.dynamicCheckType = dynamicCheckType;
	}

	public int getDynamicCheckPunkte() {
		return dynamicCheckPunkte;
	}

	public void setDynamicCheckPunkte(int dynamicCheckPunkte) {
		this.dynamicCheckPunkte = dynamicCheckPunkte;
	}

	

	/**
	 * Returns the stored array itself, so writing into its slots changes this configuration.
	 */
	public String[] getDynamicCheckEingabewerte() {
		return dynamicCheckEingabewerte;
	}

	public void setDynamicCheckEingabewerte(String[] dynamicCheckEingabewerte) {
		this.dynamicCheckEingabewerte = dynamicCheckEingabewerte;
	}

	public boolean isErgebnisExakt() {
		return ergebnisExakt;
	}

	public void setErgebnisExakt(boolean ergebnisExakt) {
		this.ergebnisExakt = ergebnisExakt;
	}

	public ArrayList<CheckMethode> getDynamicCheckMethoden() {
		return dynamicCheckMethoden;
	}

	public void setDynamicCheckMethoden(ArrayList<CheckMethode> dynamicCheckMethoden) {
		this.dynamicCheckMethoden = dynamicCheckMethoden;
	}

	public String getMustercode() {
		return mustercode;
	}

	public void setMustercode(String mustercode) {
		this.mustercode = mustercode;
	}

	/**
	 * Three modes for the dynamic check, chosen through dynamicCheckType; nothing in this class
	 * branches on the chosen value.
	 */
	public enum DynamicCheckType{
		SYSTEM_INPUT,PROGRAMMARGUMENTE,INTERNE_VARIABLEN
	}

	public ArrayList<RegexTeilergebnis> getRegexErgebnisse() {
		return regexErgebnisse;
	}

	public void setRegexErgebnisse(ArrayList<RegexTeilergebnis> regexErgebnisse) {
		this.regexErgebnisse = regexErgebnisse;
	}

	public ToleranzDto getToleranz() {
		return toleranz;
	}

	public void setToleranz(ToleranzDto toleranz) {
		this.toleranz = toleranz;
	}

	public boolean isActivateSecurityCheck() {
		return activateSecurityCheck;
	}

	public void setActivateSecurityCheck(boolean activateSecurityCheck) {
		this.activateSecurityCheck = activateSecurityCheck;
	}

	public ArrayList<TestSet> getDynamicCheckTestsets() {
		return dynamicCheckTestsets;
	}

	public void setDynamicCheckTestsets(ArrayList<TestSet> dynamicCheckTestsets) {
		this.dynamicCheckTestsets = dynamicCheckTestsets;
	}

	public String getDynamicLoesung() {
		return dynamicLoesung;
	}

	public void setDynamicLoesung(String dynamicLoesung) {
		this.dynamicLoesung = dynamicLoesung;
	}

	/**
	 * set vars
	 * @param vars VarHash
	 */
	public void setVars(VarHashDto vars) {
		this.vars = vars;
	}

	public VarHashDto getVars() {
		return vars;
	}
}
