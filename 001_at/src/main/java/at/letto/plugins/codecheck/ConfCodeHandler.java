/*
 * Session-scoped JSF bean behind the configuration page of the code-check plugin. It holds the
 * form state for every scoring area: imports, regex keywords, documentation and naming-convention
 * scoring, the dynamic check with its test sets, check methods and regex partial results, and the
 * sample code. setAnswer parses a quote-escaped JSON BewertungConfiguration into these fields, and
 * getAnswer assembles the fields back into such an object and escapes its JSON the same way. The
 * button handlers check the current input fields and then add to or remove from the lists that
 * getAnswer later saves. While the configuring flag is set, setAnswer ignores its input; the next
 * getAnswer call clears the flag.
 */
package at.letto.plugins.codecheck;

import at.letto.plugins.PluginHandlerConfig;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration.DynamicCheckType;
import at.letto.plugins.codecheck.konfiguration.CheckMethode;
import at.letto.plugins.codecheck.konfiguration.DokumentationConfiguration;
import at.letto.plugins.codecheck.konfiguration.NameConventionConfiguration;
import at.letto.plugins.codecheck.konfiguration.RegexTeilergebnis;
import at.letto.plugins.codecheck.konfiguration.Schluesselwort;
import at.letto.plugins.codecheck.konfiguration.Schluesselwort.SchluesselwortArt;
import at.letto.plugins.codecheck.konfiguration.TestSet;
import at.letto.plugins.interfaces.PluginService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Named;

import org.primefaces.event.TabChangeEvent;

/**
 * Handler für Konfigurationsseite
 *
 */

@Named("confCode")
@SessionScoped
public class ConfCodeHandler extends PluginHandlerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Source language of the checked code; getAnswer saves it and testeMustercodeBtnPressed passes
	 * it to the plugin.
	 */
	private String sprache;
	/**
	 * Width and height are stored as strings and written to the configuration unchanged; these
	 * defaults stay until setAnswer loads saved values.
	 */
	private String breite = "70";
	private String hoehe = "30";
	
	// wird benutzt, damit nicht von der gespeicherten auf die aktuelle Antwort
	// geschlossen wird (siehe getAnswer())
	private boolean configuring = false;
	
	/**
	 * Between this call and the next getAnswer, setAnswer ignores its parameter, so the values
	 * being edited in the form are not overwritten by the stored answer.
	 */
	public void setConfiguring() {
		this.configuring = true;
	};
	/**
	 * Lets setAnswer load stored answers again without waiting for a getAnswer call.
	 */
	public void stopConfiguring() {
		this.configuring = false;
	};
	
	/**
	 * Text field for the next import; addImportBtnPressed reads it.
	 */
	private String importsText;
	/**
	 * Imports saved with the configuration; addImportBtnPressed keeps them free of duplicates.
	 */
	private ArrayList<String> imports = new ArrayList<String>();
	/**
	 * Saved as the configuration's checkImports flag.
	 */
	private boolean importsCheckbox;
	
	
	/**
	 * Adds the typed import only when it is non-null, non-empty and not yet in the list, so
	 * pressing the button twice with "java.util.List" stores it once.
	 */
	public void addImportBtnPressed(AjaxBehaviorEvent e){
		// nur wirksam, wenn nicht bereits vorhanden
		if (importsText!=null && !importsText.equals("") && !imports.contains(importsText))
			imports.add(importsText);
	};
	
	/**
	 * Removes the first entry equal to the given string; an absent string leaves the list
	 * unchanged.
	 */
	public void removeImport(String imp){
		imports.remove(imp);
	};
	
	
	/**
	 * Keyword rules saved with the configuration; addKeyword appends to it and allows duplicates.
	 */
	private ArrayList<Schluesselwort> keywords = new ArrayList<Schluesselwort>();
			
	/**
	 * Input fields for the next keyword; addKeyword is the only method here that reads them.
	 */
	private String ausdruckTextfeld;
	private SchluesselwortArt artChoicebox = SchluesselwortArt.RELEVANT;
	private int vonTextfeld;
	private int bisTextfeld;
	private int punkteTextfeld;
	private int abzugTextfeld;
	private boolean teilpunkteCheckbox;
	/**
	 * Saved as notParsableAbzug in the configuration.
	 */
	private boolean styleAbzugSyntaxfehlerCheckbox;

	/**
	 * Documentation scoring, passed to the DokumentationConfiguration constructor in the order
	 * points, partial points, max errors, deduction, main-method check.
	 */
	private int dokuPunkteSpinner;
	private int dokuTeilpunkteSpinner;
	private int dokuMaxFehlerSpinner;
	private int dokuAbzugSpinner;
	private boolean checkMainDokuCheckbox;
	
	/**
	 * Naming-convention scoring; the four numbers go to the NameConventionConfiguration
	 * constructor and the six flags below are set on it one by one.
	 */
	private int nameConvPunkteSpinner;
	private int nameConvTeilpunkteSpinner;
	private int nameConvMaxFehlerSpinner;
	private int nameConvAbzugSpinner;
	private boolean checkMethodenNamenCheckbox;
	private boolean checkKlassenNamenCheckbox;
	private boolean checkInstanzVariablenNamenCheckbox;
	private boolean checkLocalVariablenNamenCheckbox;
	private boolean checkKonstantenNamenCheckbox;
	private boolean checkPackageNamenCheckbox;

	/**
	 * Security check starts enabled; setAnswer replaces it with the stored value.
	 */
	private boolean dynamischAktiviertCheckBox;
	private boolean securityAktiviertCheckBox=true;
	/**
	 * Default check type until setAnswer loads a stored one.
	 */
	private DynamicCheckType dynamicCheckChoiceBox = DynamicCheckType.INTERNE_VARIABLEN;
	private int dynamicCheckPunkteSpinner;

	/**
	 * Input for the dynamic check test sets; dynEingabewerte collects the values of the test set
	 * being entered and is also saved as the configuration's input values.
	 */
	private boolean dynamischErgebnisExaktCheckbox;
	private String dynEingabewertText;
	private ArrayList<String> dynEingabewerte = new ArrayList<String>();
	
	/**
	 * Input for a regex partial result and the list it is added to; each regex appears at most
	 * once.
	 */
	private String dynRegexCheckTextField;
	private int dynRegexCheckPunkte;
	private ArrayList<RegexTeilergebnis> regexTeilergebnisse = new ArrayList<>();
	
	/**
	 * Test sets of the whole dynamic check; addDynTestsetsBtnPressed keeps all of them at the same
	 * number of values as the first one.
	 */
	private ArrayList<TestSet> testsetsDynamicCheck = new ArrayList<TestSet>();
	private int dynTestsetPunkteSpinner;

	/**
	 * Expected result for the next dynamic test set; left empty, it is stored as "".
	 */
	private String dynTestsetLoesungText;

	/**
	 * Sample code saved with the configuration.
	 */
	private String mustercodeTextarea; 
	
	// Daten, die vom Benutzer eingegeben werden:
	private String dynMethodNameTextField;
	/**
	 * Points, void flag, parameter names and insertion positions for the check method being built;
	 * addDynNewMethodBtnPressed copies them into a CheckMethode.
	 */
	private int dynMethodPunkteSpinner;
	private boolean dynMethodIsVoidCheckbox;
	private String dynMethodParamTextField;
	private int dynMethodParamPositionSpinner;
	private ArrayList<String> dynMethodParams = new ArrayList<String>();
	private String dynMethodTestwertTextField;
	private int dynMethodTestwertPositionSpinner;
	// hier werden die einzugebenden Testwerte der Reihe nach eingetragen:
	private ArrayList<String> dynMethodTestwerte = new ArrayList<String>();

	// erlaubte Testsets 
	private ArrayList<TestSet> testsets =  new ArrayList<TestSet>();
	/**
	 * Check methods saved as the dynamic check methods; names are unique because adding a method
	 * removes the one with the same name first.
	 */
	private ArrayList<CheckMethode> checkMethods = new ArrayList<CheckMethode>();
	
	// der Text, der nach dem Testen des Mustercodes angezeigt werden soll
	private String mustercodeTestErgebnisText = "Keine Pr\u00fcfung der Konfiguration durchgef\u00fchrt.";
	/**
	 * Expected result for the next method test set; left empty, addDynMethodTestsetBtnPressed
	 * stores "0".
	 */
	private String dynMethodTestsetLoesungText;
	
	/**
	 * wird ausgefuehrt, wenn ein Tab gewechselt wird. Damit kann man bspw.
	 * wenn man zum Mustercode-Tab gewechselt hat, die Fehlermeldung im Infotext loeschen.
	 * 
	 * @param event TabChangeEvent
	 */
	public void onTabChange(TabChangeEvent event) {
		// Only the tab with id "tabMustercode" resets the result text, so an old test result is
		// not shown when the user returns to that tab.
		if(event.getTab().getId().equals("tabMustercode")){
			resetMustercodeTestErgebnis();
		}
	}

	
	/**
	 * Sets the same text the field starts with, meaning no test has run yet.
	 */
	public void resetMustercodeTestErgebnis(){
		mustercodeTestErgebnisText = "Keine Pr\u00fcfung der Konfiguration durchgef\u00fchrt.";
	}
	
	/**
	 * The fallback message stays when the plugin service is missing or is not a PluginCodeCheck.
	 * Otherwise the plugin tests the sample code with the language, the configuration as getAnswer
	 * serializes it (which also clears the configuring flag) and the question's variables.
	 */
	public void testeMustercodeBtnPressed(){
		String output = "Konnte die Konfiguration nicht testen. Plugin ist nicht korrekt ladbar!";
		PluginService pluginService = questionPlugin.getPluginService();
		if (pluginService!=null && pluginService instanceof PluginCodeCheck){
			PluginCodeCheck pluginCodeCheck = (PluginCodeCheck) pluginService;
			// vars in hashmap auslesen
			output = pluginCodeCheck.testeMustercode(sprache, getAnswer(), getQuestion().getMVars().toVarHashDto(false));
		}
		mustercodeTestErgebnisText = output; 
	}
	
	// fuegt eine neue Methode hinzu und loescht die alte, die den selben namen hatte
	public void addDynNewMethodBtnPressed(AjaxBehaviorEvent e){
		// neue methode erstellen:
		CheckMethode checkMethod = new CheckMethode();
		// A method is built only if it has a name, more than zero points, a parameter list, and
		// either at least one test set or no parameters at all. For example, a method with
		// parameters [a, b] and no test sets is rejected. The parameter list and each test set are
		// copied, so later edits in the form do not change the stored method.
		if (dynMethodNameTextField!=null
				&& dynMethodNameTextField.length() > 0 
				&& (dynMethodPunkteSpinner > 0 )
				&& dynMethodParams!=null
				&& testsets!=null 
				&& (testsets.size()>0 
						|| dynMethodParams.size() ==0)){
			// alles ist erfuellt
			checkMethod.setName(new String(dynMethodNameTextField));
			checkMethod.setPunkte(dynMethodPunkteSpinner);
			checkMethod.setParameter((ArrayList<String>) dynMethodParams.clone());
			ArrayList<TestSet> ts = new ArrayList<TestSet>();
			for (TestSet t: testsets)
				try {
					ts.add(t.clone());
				} catch (CloneNotSupportedException ex) {
					// The checked exception from clone is rethrown unchecked, so a single test set
					// that cannot be cloned ends the whole button action.
					throw new RuntimeException("Testset kann nicht geklont werden!");
				}
			checkMethod.setTestSets(ts);
			checkMethod.setVoid(dynMethodIsVoidCheckbox);
		}
		
		// wenn die Methode nicht ordentlich erstellt wurde, wird die gleichnamige Methode
		// der liste nicht geloescht
		if (checkMethod.getName()!=null){
			// The first method with the same name is removed and the new one is appended at the
			// end. Replacing a in [a, b] gives [b, a]. The break ends the loop right after the
			// removal, before the iterator moves on over the changed list.
			for (CheckMethode met : checkMethods)
				if (met.getName().equals(checkMethod.getName())){
					// schon vorhanden
					// die alte erstmal entfernen
					checkMethods.remove(met);
					break;
				}
			checkMethods.add(checkMethod);
		}
	}
	
	/**
	 * Removes the given method by equality; nothing happens if it is not in the list.
	 */
	public void removeCheckMethode(CheckMethode method){
		checkMethods.remove(method);
	}

	// uebergibt die daten der methode ins Erstellwerkzeug
	public void editCheckMethode(CheckMethode method) {
		// Loads a stored method into the input fields without removing it from the list; pressing
		// add again with the same name replaces it. The parameter list and the test sets are
		// copied, so edits in the form and changes to the stored method stay separate.
		dynMethodNameTextField = new String(method.getName());
		dynMethodPunkteSpinner = method.getPunkte();
		this.dynMethodParams =  (ArrayList<String>) method.getParameter().clone();
		// testsets kopieren, da aussen geaendert werden kann und innen auch
		this.testsets = new ArrayList<TestSet>();
		for (TestSet t: method.getTestSets())
			try {
				this.testsets.add(t.clone());
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Testset kann nicht geklont werden!");
			}
		dynMethodIsVoidCheckbox = method.isVoid();
	};

	// fuegt ein testset hinzu
	public void addDynMethodTestsetBtnPressed(AjaxBehaviorEvent e){
		// A test set is accepted only when exactly one value has been entered for each parameter.
		// With parameters [x, y], the values must be two entries such as ["1", "2"].
		if (this.dynMethodTestwerte != null
				&& this.dynMethodTestwerte.size()==this.dynMethodParams.size()
				&& this.dynMethodTestwerte.size()>0){
			// TestSet hinzufuegen
			ArrayList<String> testwerte = new ArrayList<String>();
			for (String testWert : dynMethodTestwerte)
				testwerte.add(new String(testWert));
			// neues Testset erstellen
			TestSet testset = new TestSet(testwerte);
			if (this.dynMethodTestsetLoesungText!=null 
					&& !this.dynMethodTestsetLoesungText.isEmpty())
				testset.setLoesung(this.dynMethodTestsetLoesungText);
			else 
				testset.setLoesung("0");
			// Clears the value list, so the next test set starts empty. The expected-result text
			// is kept for the next entry.
			testsets.add(testset);
			// neuer Eingabe-Vorgang
			dynMethodTestwerte = new ArrayList<String>();
		}
	}

	// addDynTestsetsBtnPressed(AjaxBehaviorEvent) sollte ziemlich der Selbe
	// wie addDynMethodTestsetBtnPressed(AjaxBehaviorEvent) sein
	public void addDynTestsetsBtnPressed(AjaxBehaviorEvent e){
		// Every dynamic test set must have as many values as the first one in the list, its points
		// must be above zero and at least one value is needed. With a first set of two values, a
		// three-value entry is ignored; the very first set fixes the count.
		if (testsetsDynamicCheck != null
				&& (testsetsDynamicCheck.size()==0 
							|| testsetsDynamicCheck.get(0).getTestwerte().size()
							== dynEingabewerte.size())
				&& dynTestsetPunkteSpinner > 0
				&& dynEingabewerte!=null 
				&& dynEingabewerte.size()>0){
			// Testset hinzufuegen
			ArrayList<String> testwerte = new ArrayList<String>();
			for (String testWert : dynEingabewerte)
				testwerte.add( new String (testWert));
			TestSet testset = new TestSet(testwerte);
			testset.setPunkte(dynTestsetPunkteSpinner);
			if (this.dynTestsetLoesungText!=null 
					&& !this.dynTestsetLoesungText.isEmpty())
				testset.setLoesung(this.dynTestsetLoesungText);
			else 
				testset.setLoesung("");
	
			testsetsDynamicCheck.add(testset);
			// neuer Eingabe-Vorgang
			dynEingabewerte = new ArrayList<String>();
		}
	}

	
	public void editTestset(TestSet testset){
		// Testparameter vom dadrueberstehenden Testset uebnehmen
		dynMethodTestwerte = new ArrayList<String>();
		dynMethodTestwerte.addAll((ArrayList<String>)testset.getTestwerte().clone());
		dynMethodTestsetLoesungText = testset.getLoesung();
	}

	// loescht das Testset und legt seine Daten in die Eingabemaske
	public void removeDynTestset(TestSet testset){
		// Removes the set and loads its values, points and expected result into the input fields,
		// so the user can change it and add it again.
		testsetsDynamicCheck.remove(testset);
		// und Eingabewerte
		editDynTestset(testset);
	}

	/**
	 * Replaces the input values with a copy of the test set's values. The set stays in
	 * testsetsDynamicCheck.
	 */
	public void editDynTestset(TestSet testset){
		// Testparameter vom testset uebnehmen
		dynEingabewerte = new ArrayList<String>();
		dynEingabewerte.addAll((ArrayList<String>)testset.getTestwerte().clone());
		dynTestsetPunkteSpinner = testset.getPunkte();
		dynTestsetLoesungText = testset.getLoesung();
	}
	
	
	/**
	 * Removes the method test set and puts its values back into the input list; the
	 * expected-result field is not loaded here, unlike editTestset.
	 */
	public void removeTestset(TestSet testset){
		testsets.remove(testset);
		dynMethodTestwerte = (ArrayList<String>) testset.getTestwerte().clone();
	}
	
	
	// fuegt einen Methodentestwert an die ausgewaehlte Stelle ein
	public void addDynMethodTestwertBtnPressed(AjaxBehaviorEvent e){
		// Positions past the end are clamped to the list size, so the value is appended. Values
		// are added only while there are fewer of them than parameters, and the position then
		// moves one step on. Example: two parameters, empty list, position 5 → clamped to 0,
		// inserted at 0, position becomes 1.
		if (dynMethodTestwertTextField!=null){
			if (dynMethodTestwerte.size() < dynMethodTestwertPositionSpinner)
				dynMethodTestwertPositionSpinner = dynMethodTestwerte.size();
			if (dynMethodTestwerte.size() < dynMethodParams.size()){
				dynMethodTestwerte.add(dynMethodTestwertPositionSpinner,
						new String (dynMethodTestwertTextField));				
				dynMethodTestwertPositionSpinner = dynMethodTestwertPositionSpinner+1;
			}
				
		}
	}
	
	/**
	 * Removes the first equal value only, so with ["1", "1"] one "1" remains.
	 */
	public void removeDynMethodTestwert(String wert){
		dynMethodTestwerte.remove(wert);
	}
	
	/**
	 * fuegt den eingetragenen Namen des Parameters an der gewaehlten Position ein
	 */
	public void addDynMethodParamBtnPressed(AjaxBehaviorEvent e){
		// Inserts the name at the clamped position and moves the position on, the same way test
		// values are inserted. Existing method test sets are cleared because their value count no
		// longer matches the parameter count.
		if (dynMethodParamTextField!=null
				&& (!dynMethodParamTextField.equals(""))){
			if (dynMethodParams.size()< dynMethodParamPositionSpinner)
				dynMethodParamPositionSpinner = dynMethodParams.size();
			dynMethodParams.add(dynMethodParamPositionSpinner, 
					dynMethodParamTextField);
			dynMethodParamPositionSpinner++;
			// bereits eingetragene Testsets passen nicht mehr zu den Parametern
			testsets = new ArrayList<TestSet>();
		}
	}
	
	public void removeDynMethodParam(String param){
		// Removes the first equal name. The partly entered values and all test sets are cleared
		// because they were aligned by index to the old parameter list.
		dynMethodParams.remove(param);
		// auch dynMethodTestwerte, sonst wird Index nicht mehr zu param passen
		dynMethodTestwerte = new ArrayList<String>();
		// bereits eingetragene Testsets wegen Parameteranzahl loeschen
		testsets = new ArrayList<TestSet>();
	}

	
	/**
	 * Removes by equality; an unknown entry leaves the list unchanged.
	 */
	public void removeRegexTeilergebnis(RegexTeilergebnis regexTeilergebnis){
		regexTeilergebnisse.remove(regexTeilergebnis);
	}
	
	public void addRegexTeilergebnisBtnPressed(AjaxBehaviorEvent e){
		// Needs positive points and a non-empty text. Pattern.compile rejects an invalid regex by
		// throwing, and the catch then skips the add. A regex already in the list keeps its first
		// points, so adding "a+" twice with 2 and then 5 points leaves 2.
		if (dynRegexCheckPunkte >0 && 
				dynRegexCheckTextField!=null && 
				dynRegexCheckTextField.length()>0){
			try {
				Pattern.compile(dynRegexCheckTextField);
				boolean enthalten = false;
				for (RegexTeilergebnis reg : regexTeilergebnisse)
					if (reg.getRegex().equals(dynRegexCheckTextField))
						enthalten = true;
				if (!enthalten)
					regexTeilergebnisse.add(new RegexTeilergebnis(dynRegexCheckTextField, dynRegexCheckPunkte));
			} catch (Exception e1) {
				// ungueltiges Regex wird ignoriert
			}
		}
	}

	/**
	 * Removes the first value equal to the argument.
	 */
	public void removeDynEingabewert(String wert){
		dynEingabewerte.remove(wert);
	}


	public void addDynEingabewertBtnPressed(AjaxBehaviorEvent e){
		// Null or empty text is ignored; duplicate values are allowed, because a test set may
		// repeat an input.
		if (dynEingabewertText!=null && (!dynEingabewertText.equals(""))){
			dynEingabewerte.add(dynEingabewertText);
		}
	}
	public void addKeyword(){
		// The expression must be a non-empty valid regex, and both points and deduction must be
		// zero or more with at least one above zero. Points 0 and deduction 2 are accepted; 0 and
		// 0, or −1 and 3, are rejected. The range and the partial-points flag are taken without
		// checks.
		if ((ausdruckTextfeld!=null && ausdruckTextfeld.length()>0)
				&& isRegex(ausdruckTextfeld)
				&& (punkteTextfeld >= 0 && abzugTextfeld >=0   // es sollte nicht nur null sein
					&& (punkteTextfeld > 0 || abzugTextfeld > 0 ))){
				            
			Schluesselwort newKeyword = new Schluesselwort();
			newKeyword.setAusdruck(ausdruckTextfeld);
			newKeyword.setArt(artChoicebox);
	        newKeyword.setVon(vonTextfeld);
	        newKeyword.setBis(bisTextfeld);
	        newKeyword.setPunkte(punkteTextfeld);
	        newKeyword.setAbzug(abzugTextfeld);
	        newKeyword.setTeilpunkte(teilpunkteCheckbox);
			keywords.add(newKeyword);
		}
              
	}
	
	/**
	 * Removes the given keyword by equality.
	 */
	public void removeKeyword(Schluesselwort key){
		keywords.remove(key);
	}
	
	
	/**
	 * Ueberprueft, ob ein String ein gueltiges regex ist
	 */
	private boolean isRegex(String regex){
		// Any exception from Pattern.compile counts as invalid, so a null string also gives false.
		boolean isRegex;
		try {
			Pattern.compile(regex);
			isRegex=true;
		} catch (Exception e){
			isRegex=false;
		}
			
		return isRegex;
	}
	
	/**
	 * While configuring is set the call does nothing. Otherwise the stored text is requoted and
	 * parsed with Jackson; if parsing fails the method returns and every field keeps its value.
	 * The lists of the parsed object become the bean's lists directly, except the input values,
	 * which are copied into a new list.
	 */
	@Override
	public void setAnswer(String param) {
		if(!configuring){
			// Antwort einlesen
			param = reQuoteJSON(param);
			
			BewertungConfiguration copy = new BewertungConfiguration();

			ObjectMapper mapper = new ObjectMapper();
			try {
				copy = mapper.readValue(param, BewertungConfiguration.class);
				
			}catch (Exception e){
				return;
			}
			
			sprache = copy.getSprache();
			breite = copy.getBreite();
			hoehe = copy.getHoehe();
			imports = copy.getImports();
			importsCheckbox = copy.isCheckImports();
			keywords = copy.getKeywords();
	        nameConvAbzugSpinner = copy.getNameConvConfiguration().getAbzug();
	        nameConvMaxFehlerSpinner = copy.getNameConvConfiguration().getMaxFehler();
	        nameConvPunkteSpinner = copy.getNameConvConfiguration().getPunkte();
	        nameConvTeilpunkteSpinner = copy.getNameConvConfiguration().getTeilpunkte();
	        
	        checkInstanzVariablenNamenCheckbox = copy.getNameConvConfiguration().isCheckInstanzVariablenNamen();
	        checkLocalVariablenNamenCheckbox = copy.getNameConvConfiguration().isCheckLocalVariablenNamen();
	        checkKlassenNamenCheckbox = copy.getNameConvConfiguration().isCheckKlassenNamen();
	        checkKonstantenNamenCheckbox = copy.getNameConvConfiguration().isCheckKonstantenNamen();
	        checkMethodenNamenCheckbox = copy.getNameConvConfiguration().isCheckMethodenNamen();
	        checkPackageNamenCheckbox = copy.getNameConvConfiguration().isCheckPackageNamen();
	        
	    	dokuAbzugSpinner = copy.getDokumentationConfig().getAbzug();
	    	dokuMaxFehlerSpinner = copy.getDokumentationConfig().getMaxFehler();
	    	dokuPunkteSpinner = copy.getDokumentationConfig().getPunkte();
	    	dokuTeilpunkteSpinner = copy.getDokumentationConfig().getTeilpunkte();
	    	checkMainDokuCheckbox = copy.getDokumentationConfig().isCheckMainMethod();
			styleAbzugSyntaxfehlerCheckbox = copy.isNotParsableAbzug();
	        
			dynamicCheckPunkteSpinner = copy.getDynamicCheckPunkte();
			dynamicCheckChoiceBox = copy.getDynamicCheckType();
			checkMethods = copy.getDynamicCheckMethoden();
			dynEingabewerte = new ArrayList<String>();
			dynamischErgebnisExaktCheckbox = copy.isErgebnisExakt();
			for (String wert : copy.getDynamicCheckEingabewerte())
				dynEingabewerte.add(wert);
			testsetsDynamicCheck = copy.getDynamicCheckTestsets();
			setDynamischAktiviertCheckBox( copy.isDynamicCodecheckActivated());
			
			mustercodeTextarea = copy.getMustercode();
			securityAktiviertCheckBox=copy.isActivateSecurityCheck();
			regexTeilergebnisse = copy.getRegexErgebnisse();
		} // nothing to do while saving the answer
	}

	/**
	 * Clears the configuring flag, so later setAnswer calls load again. Builds a
	 * BewertungConfiguration from the fields and passes the bean's own lists to it, copying only
	 * the input values into an array. If serialization fails the result is "", which setAnswer
	 * cannot parse and so ignores.
	 */
	@Override
	public String getAnswer() {
		// Methode sollte aufgerufen werden sobald
		// der Wert im Konfigtool veraendert wurde
		configuring = false;
		ObjectMapper mapper = new ObjectMapper();
		
		// Informationen sammeln
		BewertungConfiguration copy = new BewertungConfiguration();
		copy.setSprache(getSprache());
		copy.setBreite(getBreite());
		copy.setHoehe(getHoehe());
		copy.setImports(getImports());
		copy.setKeywords(getKeywords());
		copy.setCheckImports(isImportsCheckbox());
		copy.setDokumentationConfig(new DokumentationConfiguration(
				dokuPunkteSpinner, dokuTeilpunkteSpinner,
        		dokuMaxFehlerSpinner, dokuAbzugSpinner, checkMainDokuCheckbox));
		NameConventionConfiguration nameConfig = (new NameConventionConfiguration(
				nameConvPunkteSpinner, nameConvTeilpunkteSpinner,
				nameConvMaxFehlerSpinner, nameConvAbzugSpinner));
		nameConfig.setCheckInstanzVariablenNamen(checkInstanzVariablenNamenCheckbox);
		nameConfig.setCheckLocalVariablenNamen(checkLocalVariablenNamenCheckbox);
		nameConfig.setCheckKlassenNamen(checkKlassenNamenCheckbox);
		nameConfig.setCheckKonstantenNamen(checkKonstantenNamenCheckbox);
		nameConfig.setCheckMethodenNamen(checkMethodenNamenCheckbox);
		nameConfig.setCheckPackageNamen(checkPackageNamenCheckbox);
		copy.setNameConvConfiguration(nameConfig);
		copy.setNotParsableAbzug(styleAbzugSyntaxfehlerCheckbox);
		copy.setDynamicCheckPunkte(dynamicCheckPunkteSpinner);
		copy.setDynamicCheckType(dynamicCheckChoiceBox);
		copy.setDynamicCheckMethoden(checkMethods);
		copy.setErgebnisExakt(dynamischErgebnisExaktCheckbox);
		// Copies the input values in list order into an array of the same length.
		String[] eingabewerte = new String[dynEingabewerte.size()];
		int count = 0;
		for (String wert : dynEingabewerte){
			eingabewerte[count] = wert;
			count++;
		}
		copy.setDynamicCheckTestsets(testsetsDynamicCheck);
		copy.setDynamicCheckEingabewerte(eingabewerte);
		copy.setDynamicCodecheckActivated(isDynamischAktiviertCheckBox());
		// Mustercode
		copy.setMustercode(mustercodeTextarea);
		copy.setRegexErgebnisse(regexTeilergebnisse);
		copy.setActivateSecurityCheck(securityAktiviertCheckBox);
		
		
		try {
			String output = mapper.writeValueAsString(copy);
			// Escapes the quotes so the JSON can be stored as the answer; setAnswer reverses this
			// with reQuoteJSON.
			return deQuoteJSON(output);
		} catch (JsonProcessingException e) {
			// Konfiguration konnte nicht serialisiert werden
			return "";
		}
	}
	
	// Anfuehrungszeichen escapen: ersetzte " mit '#'
	public static String deQuoteJSON(String json){
		// Replaces each double quote with the three characters '#', so {"a":1} becomes
		// {'#'a'#':1}.
		return json.replace("\"", "'#'");
	}
	
	// Anfuehrungszeichen hinzufuegen: ersetzte '#' mit "
	public static String reQuoteJSON(String json){
		// Turns each '#' back into a double quote; this reverses deQuoteJSON as long as the JSON
		// contained no '#' of its own.
		return json.replace("'#'","\"");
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

	public String getImportsText() {
		return importsText;
	}


	public void setImportsText(String importsText) {
		this.importsText = importsText;
	}


	/**
	 * Returns the live list, so changes made through it are saved by the next getAnswer.
	 */
	public ArrayList<String> getImports() {
		return imports;
	}


	public void setImports(ArrayList<String> imports) {
		this.imports = imports;
	}

	public ArrayList<Schluesselwort> getKeywords() {
		return keywords;
	}


	public void setKeywords(ArrayList<Schluesselwort> keywords) {
		this.keywords = keywords;
	}


	public String getAusdruckTextfeld() {
		return ausdruckTextfeld;
	}


	public void setAusdruckTextfeld(String ausdruckTextfeld) {
		this.ausdruckTextfeld = ausdruckTextfeld;
	}


	public SchluesselwortArt getArtChoicebox() {
		return artChoicebox;
	}


	public void setArtChoicebox(SchluesselwortArt artChoicebox) {
		this.artChoicebox = artChoicebox;
	}


	public int getVonTextfeld() {
		return vonTextfeld;
	}


	public void setVonTextfeld(int vonTextfeld) {
		this.vonTextfeld = vonTextfeld;
	}


	public int getBisTextfeld() {
		return bisTextfeld;
	}


	public void setBisTextfeld(int bisTextfeld) {
		this.bisTextfeld = bisTextfeld;
	}


	public int getPunkteTextfeld() {
		return punkteTextfeld;
	}


	public void setPunkteTextfeld(int punkteTextfeld) {
		this.punkteTextfeld = punkteTextfeld;
	}


	public int getAbzugTextfeld() {
		return abzugTextfeld;
	}


	public void setAbzugTextfeld(int abzugTextfeld) {
		this.abzugTextfeld = abzugTextfeld;
	}


	/**
	 * Choices for the keyword type selection: every constant of the enum.
	 */
	public SchluesselwortArt[] getSchluesselwortArten(){
		return SchluesselwortArt.values();
	}
	
	/**
	 * Choices for the dynamic check type selection: every constant of the enum.
	 */
	public DynamicCheckType[] getDynamicCheckTypes(){
		return DynamicCheckType.values();
	}
	public boolean isTeilpunkteCheckbox() {
		return teilpunkteCheckbox;
	}


	public void setTeilpunkteCheckbox(boolean teilpunkteCheckbox) {
		this.teilpunkteCheckbox = teilpunkteCheckbox;
	}


	public boolean isImportsCheckbox() {
		return importsCheckbox;
	}


	public void setImportsCheckbox(boolean importsCheckbox) {
		this.importsCheckbox = importsCheckbox;
	}


	public boolean isStyleAbzugSyntaxfehlerCheckbox() {
		return styleAbzugSyntaxfehlerCheckbox;
	}


	public void setStyleAbzugSyntaxfehlerCheckbox(
			boolean styleAbzugSyntaxfehlerCheckbox) {
		this.styleAbzugSyntaxfehlerCheckbox = styleAbzugSyntaxfehlerCheckbox;
	}


	public int getDokuPunkteSpinner() {
		return dokuPunkteSpinner;
	}


	public void setDokuPunkteSpinner(int dokuPunkteSpinner) {
		this.dokuPunkteSpinner = dokuPunkteSpinner;
	}


	public int getDokuTeilpunkteSpinner() {
		return dokuTeilpunkteSpinner;
	}


	public void setDokuTeilpunkteSpinner(int dokuTeilpunkteSpinner) {
		this.dokuTeilpunkteSpinner = dokuTeilpunkteSpinner;
	}


	public int getDokuMaxFehlerSpinner() {
		return dokuMaxFehlerSpinner;
	}


	public void setDokuMaxFehlerSpinner(int dokuMaxFehlerSpinner) {
		this.dokuMaxFehlerSpinner = dokuMaxFehlerSpinner;
	}


	public int getDokuAbzugSpinner() {
		return dokuAbzugSpinner;
	}


	public void setDokuAbzugSpinner(int dokuAbzugSpinner) {
		this.dokuAbzugSpinner = dokuAbzugSpinner;
	}


	public int getNameConvPunkteSpinner() {
		return nameConvPunkteSpinner;
	}


	public void setNameConvPunkteSpinner(int nameConvPunkteSpinner) {
		this.nameConvPunkteSpinner = nameConvPunkteSpinner;
	}


	public int getNameConvTeilpunkteSpinner() {
		return nameConvTeilpunkteSpinner;
	}


	public void setNameConvTeilpunkteSpinner(int nameConvTeilpunkteSpinner) {
		this.nameConvTeilpunkteSpinner = nameConvTeilpunkteSpinner;
	}


	public int getNameConvMaxFehlerSpinner() {
		return nameConvMaxFehlerSpinner;
	}


	public void setNameConvMaxFehlerSpinner(int nameConvMaxFehlerSpinner) {
		this.nameConvMaxFehlerSpinner = nameConvMaxFehlerSpinner;
	}


	public int getNameConvAbzugSpinner() {
		return nameConvAbzugSpinner;
	}


	public void setNameConvAbzugSpinner(int nameConvAbzugSpinner) {
		this.nameConvAbzugSpinner = nameConvAbzugSpinner;
	}


	public boolean isDynamischAktiviertCheckBox() {
		return dynamischAktiviertCheckBox;
	}


	public void setDynamischAktiviertCheckBox(boolean dynamischAktiviertCheckBox) {
		this.dynamischAktiviertCheckBox = dynamischAktiviertCheckBox;
	}


	public DynamicCheckType getDynamicCheckChoiceBox() {
		return dynamicCheckChoiceBox;
	}


	public void setDynamicCheckChoiceBox(DynamicCheckType dynamicCheckChoiceBox) {
		this.dynamicCheckChoiceBox = dynamicCheckChoiceBox;
	}

	public int getDynamicCheckPunkteSpinner() {
		return dynamicCheckPunkteSpinner;
	}

	public void setDynamicCheckPunkteSpinner(int dynamicCheckPunkteSpinner) {
		this.dynamicCheckPunkteSpinner = dynamicCheckPunkteSpinner;
	}
	
	public boolean isDynamischErgebnisExaktCheckbox() {
		return dynamischErgebnisExaktCheckbox;
	}

	public void setDynamischErgebnisExaktCheckbox(
			boolean dynamischErgebnisExaktCheckbox) {
		this.dynamischErgebnisExaktCheckbox = dynamischErgebnisExaktCheckbox;
	}

	public String getDynEingabewertText() {
		return dynEingabewertText;
	}

	public void setDynEingabewertText(String dynEingabewertText) {
		this.dynEingabewertText = dynEingabewertText;
	}

	/**
	 * Live list of the values entered for the next dynamic test set; getAnswer also saves it as
	 * the configuration's input values.
	 */
	public ArrayList<String> getDynEingabewerte() {
		return dynEingabewerte;
	}

	public void setDynEingabewerte(ArrayList<String> dynEingabewerte) {
		this.dynEingabewerte = dynEingabewerte;
	}
	
	public boolean isSecurityAktiviertCheckBox() {
		return securityAktiviertCheckBox;
	}


	public void setSecurityAktiviertCheckBox(
			boolean securityAktiviertCheckBox) {
		this.securityAktiviertCheckBox = securityAktiviertCheckBox;
	}

	public String getDynRegexCheckTextField() {
		return dynRegexCheckTextField;
	}

	public void setDynRegexCheckTextField(String dynRegexCheckTextField) {
		this.dynRegexCheckTextField = dynRegexCheckTextField;
	}
	
	public int getDynRegexCheckPunkte() {
		return dynRegexCheckPunkte;
	}


	public void setDynRegexCheckPunkte(int dynRegexCheckPunkte) {
		this.dynRegexCheckPunkte = dynRegexCheckPunkte;
	}

	/**
	 * Live list; getAnswer passes this instance to the configuration unchanged.
	 */
	public ArrayList<RegexTeilergebnis> getRegexTeilergebnisse() {
		return regexTeilergebnisse;
	}

	public void setRegexTeilergebnisse(
			ArrayList<RegexTeilergebnis> regexTeilergebnisse) {
		this.regexTeilergebnisse = regexTeilergebnisse;
	}

	public String getDynMethodNameTextField() {
		return dynMethodNameTextField;
	}


	public void setDynMethodNameTextField(String dynMethodNameTextField) {
		this.dynMethodNameTextField = dynMethodNameTextField;
	}


	public int getDynMethodPunkteSpinner() {
		return dynMethodPunkteSpinner;
	}


	public void setDynMethodPunkteSpinner(int dynMethodPunkteSpinner) {
		this.dynMethodPunkteSpinner = dynMethodPunkteSpinner;
	}
	
	public boolean isDynMethodIsVoidCheckbox() {
		return dynMethodIsVoidCheckbox;
	}


	public void setDynMethodIsVoidCheckbox(boolean dynMethodIsVoidCheckbox) {
		this.dynMethodIsVoidCheckbox = dynMethodIsVoidCheckbox;
	}
	public String getDynMethodParamTextField() {
		return dynMethodParamTextField;
	}


	public void setDynMethodParamTextField(String dynMethodParamTextField) {
		this.dynMethodParamTextField = dynMethodParamTextField;
	}


	/**
	 * Changing this list directly does not clear the test sets, unlike the add and remove
	 * handlers.
	 */
	public ArrayList<String> getDynMethodParams() {
		return dynMethodParams;
	}


	public void setDynMethodParams(ArrayList<String> dynMethodParams) {
		this.dynMethodParams = dynMethodParams;
	}


	public int getDynMethodParamPositionSpinner() {
		return dynMethodParamPositionSpinner;
	}


	public void setDynMethodParamPositionSpinner(int dynMethodParamPositionSpinner) {
		this.dynMethodParamPositionSpinner = dynMethodParamPositionSpinner;
	}
		
	public String getDynMethodTestwertTextField() {
		return dynMethodTestwertTextField;
	}


	public void setDynMethodTestwertTextField(String dynMethodTestwertTextField) {
		this.dynMethodTestwertTextField = dynMethodTestwertTextField;
	}
	
	public int getDynMethodTestwertPositionSpinner() {
		return dynMethodTestwertPositionSpinner;
	}


	public void setDynMethodTestwertPositionSpinner(
			int dynMethodTestwertPositionSpinner) {
		this.dynMethodTestwertPositionSpinner = dynMethodTestwertPositionSpinner;
	}
	
	public ArrayList<String> getDynMethodTestwerte() {
		return dynMethodTestwerte;
	}


	public void setDynMethodTestwerte(ArrayList<String> dynMethodTestwerte) {
		this.dynMethodTestwerte = dynMethodTestwerte;
	}

	/**
	 * Test sets of the check method being built, cleared whenever the parameter list changes
	 * through the handlers.
	 */
	public ArrayList<TestSet> getTestsets() {
		return testsets;
	}

	public void setTestsets(ArrayList<TestSet> testsets) {
		this.testsets = testsets;
	}


	/**
	 * Live list; getAnswer saves this instance as the dynamic check methods.
	 */
	public ArrayList<CheckMethode> getCheckMethods() {
		return checkMethods;
	}

	public void setCheckMethods(ArrayList<CheckMethode> checkMethods) {
		this.checkMethods = checkMethods;
	}


	public String getMustercodeTextarea() {
		return mustercodeTextarea;
	}

	public void setMustercodeTextarea(String mustercodeTextarea) {
		this.mustercodeTextarea = mustercodeTextarea;
	}

	public boolean isCheckMainDokuCheckbox() {
		return checkMainDokuCheckbox;
	}


	public void setCheckMainDokuCheckbox(boolean checkMainDokuCheckbox) {
		this.checkMainDokuCheckbox = checkMainDokuCheckbox;
	}
	
	/**
	 * Live list; addDynTestsetsBtnPressed relies on its first entry for the expected value count.
	 */
	public ArrayList<TestSet> getTestsetsDynamicCheck() {
		return testsetsDynamicCheck;
	}


	public void setTestsetsDynamicCheck(ArrayList<TestSet> testsetsDynamicCheck) {
		this.testsetsDynamicCheck = testsetsDynamicCheck;
	}

	public int getDynTestsetPunkteSpinner() {
		return dynTestsetPunkteSpinner;
	}


	public void setDynTestsetPunkteSpinner(int dynTestsetPunkteSpinner) {
		this.dynTestsetPunkteSpinner = dynTestsetPunkteSpinner;
	}

	/**
	 * Text shown under the sample code; testeMustercodeBtnPressed and onTabChange replace it.
	 */
	public String getMustercodeTestErgebnisText() {
		return mustercodeTestErgebnisText;
	}

	public void setMustercodeTestErgebnisText(String mustercodeTestErgebnisText) {
		this.mustercodeTestErgebnisText = mustercodeTestErgebnisText;
	}


	public String getDynTestsetLoesungText() {
		return dynTestsetLoesungText;
	}


	public void setDynTestsetLoesungText(String dynTestsetLoesungText) {
		this.dynTestsetLoesungText = dynTestsetLoesungText;
	}
	
	public String getDynMethodTestsetLoesungText() {
		return dynMethodTestsetLoesungText;
	}


	public void setDynMethodTestsetLoesungText(String dynMethodTestsetLoesungText) {
		this.dynMethodTestsetLoesungText = dynMethodTestsetLoesungText;
	}


	public boolean isCheckMethodenNamenCheckbox() {
		return checkMethodenNamenCheckbox;
	}


	public void setCheckMethodenNamenCheckbox(boolean checkMethodenNamenCheckbox) {
		this.checkMethodenNamenCheckbox = checkMethodenNamenCheckbox;
	}


	public boolean isCheckKlassenNamenCheckbox() {
		return checkKlassenNamenCheckbox;
	}


	public void setCheckKlassenNamenCheckbox(boolean checkKlassenNamenCheckbox) {
		this.checkKlassenNamenCheckbox = checkKlassenNamenCheckbox;
	}


	public boolean isCheckInstanzVariablenNamenCheckbox() {
		return checkInstanzVariablenNamenCheckbox;
	}


	public void setCheckInstanzVariablenNamenCheckbox(
			boolean checkInstanzVariablenNamenCheckbox) {
		this.checkInstanzVariablenNamenCheckbox = checkInstanzVariablenNamenCheckbox;
	}


	public boolean isCheckLocalVariablenNamenCheckbox() {
		return checkLocalVariablenNamenCheckbox;
	}


	public void setCheckLocalVariablenNamenCheckbox(
			boolean checkLocalVariablenNamenCheckbox) {
		this.checkLocalVariablenNamenCheckbox = checkLocalVariablenNamenCheckbox;
	}


	public boolean isCheckKonstantenNamenCheckbox() {
		return checkKonstantenNamenCheckbox;
	}


	public void setCheckKonstantenNamenCheckbox(boolean checkKonstantenNamenCheckbox) {
		this.checkKonstantenNamenCheckbox = checkKonstantenNamenCheckbox;
	}


	public boolean isCheckPackageNamenCheckbox() {
		return checkPackageNamenCheckbox;
	}


	public void setCheckPackageNamenCheckbox(boolean checkPackageNamenCheckbox) {
		this.checkPackageNamenCheckbox = checkPackageNamenCheckbox;
	}
	
	
}
