/*
 * Grades a submitted Java program against a model solution by compiling both in memory with
 * Janino, running them and comparing their output or method results. compileCode and
 * compileMustercode give each top-level class a fresh numeric suffix and cache the compiled
 * classes in fields, which macheBewertung and testeMustercode then read, so compilation must come
 * first. macheBewertung combines an output check of main with a reflective check of single
 * methods, each producing a Bewertung tree of points and reasons. Each run happens on a separate
 * thread with a one-second limit and reports back through volatile fields, while System.out and
 * System.in are redirected globally.
 */
package at.letto.plugins.codecheck.bewertungSprachen.checkModule;

import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration.DynamicCheckType;
import at.letto.plugins.codecheck.konfiguration.CheckMethode;
import at.letto.plugins.codecheck.konfiguration.RegexTeilergebnis;
import at.letto.plugins.codecheck.konfiguration.TestSet;
import at.letto.plugins.tools.PluginToolsMath;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConvertUtils;
import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.SimpleCompiler;

public class DynamicCodeCheckerJava extends DynamicCodeChecker {
	/**
	 * Counter appended to class names so that repeated compilations in the same JVM yield
	 * differently named classes; it is shared by all instances and starts at 0.
	 */
	private static volatile int CLASS_ID=0;

	/**
	 * Returns the current value and then increments it, so the first call yields 0 and the next
	 * call 1.
	 */
	public static int getCLASS_ID() {return CLASS_ID++;}

	/**
	 * Only stores the source, its class name and the grading configuration in the superclass;
	 * nothing is compiled until compileCode or compileMustercode runs.
	 */
	public DynamicCodeCheckerJava(String programm, String programmName, BewertungConfiguration bewertungConf) {
		super(programm,programmName,bewertungConf);
	}

	//Compiler:
	private Class<?> compiledProgramm;
	/**
	 * Stays null until compileMustercode succeeds; together with compiledProgramm it is the class
	 * the output and method checks run, so a failed compilation leaves the checks with a null
	 * class.
	 */
	private Class<?> compiledMustercode;

	//Programm ausführen:
	private static Pattern pStringFinder=Pattern.compile("^(?<pre>[^\"]*)(?<string>\"(\"|((((\\\\\")|([^\\\\\"]))*[^\\\\])\")))(?<suf>.*)$");

	/**
	 * Removes calls to System.exit from the submission so that a running submission cannot end the
	 * whole grading JVM; line by line, carriage returns are dropped before the pattern is applied.
	 */
	private String removeForbiddenCode(String programm){
		String[] lines=programm.split("\\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i]=lines[i].replaceAll("\\r","");
			// The argument list may not contain a closing parenthesis, so "System.exit(0);"
			// becomes ";" and the remaining statement still compiles.
			lines[i]=lines[i].replaceAll("System\\.exit\\([^\\)]*\\)","");
		}
		// The rejoin appends "\n" after every line, so the returned source always ends with a line
		// break even if the input did not.
		programm="";
		for(String line: lines){
			programm+=line+"\n";
		}
		return programm;
	}

	//ersetzt classname durch [classname][id]
	private String replaceClassName(String programm,String oldName,int id){
		// Renames the first "class <oldName>" declaration and every later use of the name in code,
		// but not inside string literals; e.g. with id 7, "class Main" becomes "class Main7" and
		// "new Main()" becomes "new Main7()". If no declaration is found, find() fails and end()
		// throws IllegalStateException, which the callers turn into a null result.
		Matcher matcher=Pattern.compile("class\\s+"+oldName).matcher(programm);
		matcher.find();
		// Everything up to the declared name is kept as it is, and the id is glued directly onto
		// the name.
		String newProgramm=programm.substring(0,matcher.end());
		newProgramm+=id;
		// Only the part after the declaration is searched for further uses, so text before the
		// class (imports, comments) keeps the old name.
		String lastProgrammpart=programm.substring(matcher.end());
		String newProgrammName=oldName+id;

		// Lines are split because replaceAllClassName uses ".*", which does not cross line breaks.
		String[] lines=lastProgrammpart.split("\\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i]=lines[i].replaceAll("\\r","");
			String s=lines[i];
			lines[i]="";
			Matcher m;
			// pStringFinder splits the line into code before the first string literal, the literal
			// itself and the rest; e.g. Main.f("Main"); gives pre "Main.f(", the kept literal
			// "\"Main\"" and the suffix ");", which the next iteration examines for further
			// literals.
			while((m=pStringFinder.matcher(s)).find()){
				String pre=m.group("pre");	//replace classname in pre
				String str=m.group("string"); //ignore strings
				String suf=m.group("suf"); //testen im suffix
				pre=replaceAllClassName(pre,oldName,newProgrammName);
				lines[i]+=pre+str;
				s=suf;
			}
			// Once no further literal is found, the remaining text of the line is renamed as plain
			// code.
			lines[i]+=replaceAllClassName(s,oldName,newProgrammName);
		}
		lastProgrammpart="";
		// As in removeForbiddenCode, every line gets a trailing "\n" again.
		for(String line: lines){
			lastProgrammpart+=line+"\n";
		}
		newProgramm+=lastProgrammpart;
		programm=newProgramm;
		return programm;
	}

	/**
	 * Replaces every whole-word occurrence of oldname with newname, where a word boundary is any
	 * character other than a word character, a German umlaut or ß. The greedy pre group makes the
	 * regex hit the last occurrence first; pre and suf are then handled recursively. Example with
	 * newname "Main3": in "Main m = new Main();" the match is the second Main, pre "Main m = new "
	 * is recursed into "Main3 m = new ", giving "Main3 m = new Main3();". "MainHelper" stays
	 * unchanged because the letter H follows the name.
	 */
	public static String replaceAllClassName(String s,String oldname, String newname){
		// Short cut for an unchanged name; otherwise every match would be replaced by the same
		// text.
		if(oldname.equals(newname)) return s;
		String w="[^\\wüöäÜÖÄß_]";
		// pre must be empty or end in a non-word character and suf must be empty or start with
		// one, which enforces whole-word matches.
		Pattern p=Pattern.compile("^(?<pre>(.*"+w+")?)"+oldname+"(?<suf>("+w+".*)?)$");
		Matcher m;
		// Recursion ends because pre and suf are both shorter than s whenever oldname is not
		// empty.
		if((m=p.matcher(s)).find()) {
			String pre = m.group("pre");
			pre = replaceAllClassName(pre,oldname,newname);
			String suf = m.group("suf");
			suf = replaceAllClassName(suf,oldname,newname);
			s = pre + newname + suf;
		}
		return s;
	}

	/**
	 * Compiles the source with a new Janino SimpleCompiler and loads the class by name from that
	 * compiler's class loader, so every compilation has its own loader. A syntax error throws
	 * CompileException, and a name that does not match a compiled class throws
	 * ClassNotFoundException.
	 */
	public Class<?> compileCode(String classname,String javaSourceCode) throws CompileException, ClassNotFoundException {
		final SimpleCompiler compiler=new SimpleCompiler();
		// cook compiles the whole source text, which may declare several classes.
		compiler.cook(javaSourceCode);
		// classname must already carry the numeric suffix added by replaceClassName, otherwise the
		// renamed class is not found.
		Class<?> compiledClass=compiler.getClassLoader().loadClass(classname);
		return compiledClass;
	}

	/**
	 * Compiles the submission once and caches the class; later calls return the cached class
	 * without renaming again.
	 */
	public Class<?> compileCode(){
		// A failed compilation leaves the field null, so the next call tries again on the already
		// renamed source.
		if(compiledProgramm!=null) return compiledProgramm;
		try{
			// Each compilation draws its own id, so submission and model solution never end up
			// with the same class name even if both use the same name.
			int id=getCLASS_ID();
			// Renaming must happen before programmName gets the id, since replaceClassName
			// searches for the old name.
			this.programm=replaceClassName(this.programm,this.programmName,id);
			this.programm=removeForbiddenCode(this.programm);
			// From here on programmName is the compiled class name, e.g. "Main" becomes "Main12".
			this.programmName+=id;

			return compiledProgramm=compileCode(this.programmName,this.programm);
		}catch(Throwable e){
			return null;
		}
	}
	public Class<?> compileMustercode(){
		// Cached like compiledProgramm; a cached class skips all substitutions, so they are
		// applied at most once per successful compilation.
		if(compiledMustercode!=null) return compiledMustercode;
		try{
			// Must run before replaceDatasets and before the renaming, because both work on the
			// text stored in the configuration.
			this.substituteMustercode();
			// Fills placeholders such as {a} with the values of the configuration's variable set.
			this.replaceDatasets();
			String mustercode=this.bewertungConf.getMustercode();
			// JavaParser is used only to find the name of the first declared type, which becomes
			// the class to load.
			JavaParser jp=new JavaParser();
			ParseResult<CompilationUnit> parseResult=jp.parse(mustercode);
			// If parsing yields no compilation unit, get() throws and the method returns null.
			final CompilationUnit cu = parseResult.getResult().get();
			// Only the first top-level type counts; additional types in the model solution are
			// compiled but never loaded by name.
			String mustercodeName=cu.getType(0).getNameAsString();

			int id=getCLASS_ID();

			// The renamed source is written back into the configuration, so later reads of
			// getMustercode see the suffixed class name.
			mustercode=replaceClassName(mustercode,mustercodeName,id);
			// Later calls of compileMustercode return the cached class before this point, so the
			// renamed text is not renamed twice.
			this.bewertungConf.setMustercode(mustercode);
			mustercodeName+=id;

			return compiledMustercode=compileCode(mustercodeName,mustercode);

		}catch(Throwable e){
			return null;
		}
	}

	/**
	 * Replaces each "{name}" in the model solution with the string value of the variable of that
	 * name; e.g. with a = 5, "int x={a};" becomes "int x=5;". The variable name goes into the
	 * regex and the value into the replacement text as they are.
	 */
	private void replaceDatasets(){
		String programm=this.bewertungConf.getMustercode();
		VarHashDto vars=this.bewertungConf.getVars();
		for(String v: vars.getVars().keySet()){
			// replaceAll replaces every occurrence, so a placeholder used several times receives
			// the same value everywhere.
			programm=programm.replaceAll("\\{"+v+"\\}",vars.getString(v));
		}
		this.bewertungConf.setMustercode(programm);
	}

	private void substituteMustercode() {
		// In other modes, or without input values, the markers stay in the source unchanged.
		if(bewertungConf.getDynamicCheckType()==DynamicCheckType.INTERNE_VARIABLEN && bewertungConf.getDynamicCheckEingabewerte()!=null) {
			for (int i=1;i<=bewertungConf.getDynamicCheckEingabewerte().length;i++) {
				String wert=bewertungConf.getDynamicCheckEingabewerte()[i-1];
				// The number is followed by optional whitespace and ")", so index 1 does not match
				// the marker @ReplaceVariable(10); the match runs from the marker across the
				// declaration up to, but not including, the semicolon.
				String regex="@ReplaceVariable\\s*\\(\\s*" + i + "\\s*\\)[^;=]*=(?<x>[^;]*)";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher=pattern.matcher(bewertungConf.getMustercode());
				// Each hit is rebuilt from the configuration's current source: the part up to and
				// including the first "=", then the new value, then the rest from the semicolon
				// on.
				while(matcher.find()) {
					String foundString=bewertungConf.getMustercode().substring(matcher.start(), matcher.end());
					Pattern subPattern=Pattern.compile("=");
					Matcher subMatcher=subPattern.matcher(foundString);
					String newProgramm="";
					// The first "=" inside the match is the assignment, since the part before it
					// may not contain "=" or ";".
					if(subMatcher.find()) newProgramm=bewertungConf.getMustercode().substring(0, matcher.start()+subMatcher.end());
					else {
						newProgramm=bewertungConf.getMustercode().substring(0, matcher.end());
						newProgramm+="=";
					}
					// The old initializer is dropped completely and the value is inserted as raw
					// source text, so string values need their own quotes.
					newProgramm+=wert; 								// Wert wird hinten angestellt
					newProgramm+=bewertungConf.getMustercode().substring(matcher.end());
					bewertungConf.setMustercode(newProgramm);
				}
			}
			// Removes all markers, including those without a matching value, so that the markers
			// do not reach the compiler.
			bewertungConf.setMustercode(bewertungConf.getMustercode().replaceAll("@ReplaceVariable\\s*\\(\\s*[0-9]+\\s*\\)", ""));
		}
	}
	
	
	// #####################################################################
	//  CODE-PRÜFUNG
	// #####################################################################
	
	//Hauptmethode
	@Override
	public Bewertung macheBewertung() {
		// Combines the output check and the method check into one grade; both parts need the
		// compiled classes from compileCode and compileMustercode.
		Bewertung bewertung=new Bewertung();
		bewertung.setName("Dynamischer CodeCheck");
		bewertung.getBegruendung().add(bewertung.getName());

		// Speichert Standardausgabe
		PrintStream stdout = System.out;
		// The output check runs only when it carries points, and its result and total are the
		// starting values of the overall grade.
		if (bewertungConf.getDynamicCheckPunkte() > 0) {
			Bewertung dynamicOutputBewertung = dynamicOutputCheck();
			bewertung.addBewertung(dynamicOutputBewertung);
			bewertung.getBegruendung().addAll(dynamicOutputBewertung.getBegruendung());
			bewertung.setErgebnis(dynamicOutputBewertung.getErgebnis());
			bewertung.setGesamtpunkte(dynamicOutputBewertung.getGesamtpunkte());
		}
		// The method check adds its result and total to the values of the output check, e.g. 3 of
		// 4 points plus 2 of 5 points gives 5 of 9.
		if (bewertungConf.getDynamicCheckMethoden() != null && bewertungConf.getDynamicCheckMethoden().size() > 0) {
			Bewertung dynamicMethodenBewertung = dynamicMethodCheck();
			bewertung.addBewertung(dynamicMethodenBewertung);
			bewertung.getBegruendung().addAll(dynamicMethodenBewertung.getBegruendung());
			bewertung.setErgebnis(bewertung.getErgebnis() + dynamicMethodenBewertung.getErgebnis());
			bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + dynamicMethodenBewertung.getGesamtpunkte());
		}
		// runMethod leaves System.out redirected when a method times out or throws, so the
		// original stream saved at the start is put back here.
		System.setOut(stdout);
		return bewertung;
	}
	

	
	// #####################################################################
	//  OUTPUT DYNAMIC
	// #####################################################################

	
	/**
	 * Diese Methode überprüft anhand eines Testsets den Ausgabecode des Programms.
	 * 
	 * @return Bewertung mit Punkten und Kommentar
	 */
	private Bewertung dynamicOutputCheck() {
		// Runs the model solution and the submission, lets the model's outcome decide whether the
		// part is graded at all, and otherwise compares the two outcomes. INTERNE_VARIABLEN means
		// one run each with the configured values; PROGRAMMARGUMENTE and SYSTEM_INPUT mean one run
		// per test set with that set's points.
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(bewertung.getName());
		DynamicCheckType mode = bewertungConf.getDynamicCheckType();
		// Other modes fall through to the default and return the grade that has only its name and
		// no points.
		switch (mode) {
			case INTERNE_VARIABLEN:
				RunResult resultMuster = runProgramm(compiledMustercode, mode, null);
				RunResult resultProgramm = new RunResult();
				try {
					// Only the submission's source text is scanned, before it runs; a hit skips
					// the run and marks the result SECURITY.
					checkProgrammForSecurityManager();
					resultProgramm = runProgramm(compiledProgramm, mode, null);
				} catch (SecurityException e) {
					// The RunResult created above keeps its empty output; only the outcome
					// changes.
					resultProgramm.result = RESULT.SECURITY;
				}

				// If the model fails, the part returns 0 of 0 points and does not affect the
				// total; only a model that ends normally or with an exception is used as the
				// reference.
				switch(resultMuster.result){
					case TIMEOUT:
						return dynamicCheckNichtGewertet("Der Mustercode liefert ein Timeout");
					case SECURITY:
						return dynamicCheckNichtGewertet("Der Mustercode wirft eine Security-Exception");
					case COMPILERERROR:
					case UNKNOWN:
						return dynamicCheckNichtGewertet("Der Mustercode ist nicht korrekt ausfuehrbar.");

					case EXCEPTION:
					case OK:
						// Timeouts, failed runs and suspicious code of the submission give 0 of
						// all dynamic output points.
						switch(resultProgramm.result){
							case TIMEOUT:		return dynamicCheckNullPunkte("Der Programmcode liefert ein Timeout.",bewertungConf.getDynamicCheckPunkte());
							case COMPILERERROR:
							case UNKNOWN:		return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.",bewertungConf.getDynamicCheckPunkte());
							case EXCEPTION:
								// An exception in the submission counts only if the model also
								// throws; then the two exception texts are compared, e.g. both
								// "Exception Invoke Exception".
								if(resultMuster.result==RESULT.EXCEPTION)
									return compareErgebnisse(resultProgramm.Exception,resultMuster.Exception, bewertungConf.getDynamicCheckPunkte(), null);
								return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.",bewertungConf.getDynamicCheckPunkte());
							case OK:
								if(resultMuster.result==RESULT.OK)
									return compareErgebnisse(resultProgramm.output, resultMuster.output, bewertungConf.getDynamicCheckPunkte(), null);
								return dynamicCheckNullPunkte("Der Programmcode sollte eine Exception werfen.",bewertungConf.getDynamicCheckPunkte());
							case SECURITY:
								return dynamicCheckNullPunkte("Der Programmcode enthält schadhaften Code.",bewertungConf.getDynamicCheckPunkte());
							default: break;
						}
						break;

					default: break;
				}
				break;

			case PROGRAMMARGUMENTE:
			case SYSTEM_INPUT:
				// Each test set is judged separately and its grade is added to the sum; e.g. sets
				// worth 2 and 3 points, the first passing, give 2 of 5.
				for (TestSet testset: bewertungConf.getDynamicCheckTestsets()) {
					resultMuster = runProgramm(compiledMustercode, mode, testset);
					resultProgramm = new RunResult();

					try {
						checkProgrammForSecurityManager();
						resultProgramm = runProgramm(compiledProgramm, mode, testset);
					} catch (SecurityException e) {
						resultProgramm.result = RESULT.SECURITY;
					}

					// Same decision table as in INTERNE_VARIABLEN, but per test set.
					switch(resultMuster.result){
						case TIMEOUT:
						case SECURITY:
						case COMPILERERROR:
						case UNKNOWN:
							// A failing model run only adds reasons; the set's points are not
							// added to the total, so the set drops out of the grade.
							Bewertung subbewertung=dynamicCheckNichtGewertet("Der Mustercode ist nicht korrekt ausfuehrbar.");
							bewertung.addBewertung(subbewertung);
							bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
							break;

						case EXCEPTION:
						case OK:
							switch(resultProgramm.result){
								case TIMEOUT:
									subbewertung = dynamicCheckNullPunkte("Timeout bei der Programmausführung.",testset.getPunkte());
									bewertung.addBewertung(subbewertung);
									// Only the total grows, since the sub grade's result is 0;
									// e.g. a 2-point set that times out adds 2 to the total and 0
									// to the result.
									bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
									bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									break;
								case COMPILERERROR:
								case UNKNOWN:
									subbewertung = dynamicCheckNullPunkte("Der Programmcode kann nicht ausgefuehrt werden.",testset.getPunkte());
									bewertung.addBewertung(subbewertung);
									bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
									bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									break;
								case EXCEPTION:
									if(resultMuster.result==RESULT.EXCEPTION) {
										subbewertung=compareErgebnisse(resultProgramm.Exception,resultMuster.Exception,testset.getPunkte(), testset.werteArray());
										bewertung.addBewertung(subbewertung);
										bewertung.setErgebnis(bewertung.getErgebnis()+subbewertung.getErgebnis());
										bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
										bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									} else {
										subbewertung = dynamicCheckNullPunkte("Der Programmcode kann nicht ausgefuehrt werden.",testset.getPunkte());
										bewertung.addBewertung(subbewertung);
										bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
										bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									}
									break;
								case OK:
									if(resultMuster.result==RESULT.OK) {
										subbewertung=compareErgebnisse(resultProgramm.output,resultMuster.output,testset.getPunkte(), testset.werteArray());
										bewertung.addBewertung(subbewertung);
										bewertung.setErgebnis(bewertung.getErgebnis()+subbewertung.getErgebnis());
										bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
										bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									} else {
										subbewertung=dynamicCheckNullPunkte("Der Programmcode sollte eine Exception liefern!!",testset.getPunkte());
										bewertung.addBewertung(subbewertung);
										bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
										bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									}
									break;
								case SECURITY:
									subbewertung = dynamicCheckNullPunkte("Der Programmcode enthält schadhaften Code.",testset.getPunkte());
									bewertung.addBewertung(subbewertung);
									bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
									bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
									break;
								default: break;
							}
							break;
						default: break;
					}
				}
				break;
			default: break;
		}
		return bewertung;
	}

	/**
	 * Prüft, ob der Programmcode verdächtige Zeichenfolgen enthält, die auf einen
	 * böswilligen Quellcode hinweisen.
	 *
	 * @throws SecurityException wenn eine verdächtige Zeichenfolge gefunden wird
	 */
	private void checkProgrammForSecurityManager() throws SecurityException {
		// Searches the lower-cased source for three patterns and throws on the first hit, anywhere
		// in the text, including comments and string literals. The dots in the second and third
		// pattern are regex wildcards, so "system.setproperty" also matches "system_setproperty".
		Pattern pat1 = Pattern.compile("[a-z]*securitymanager[a-z]*");
		Pattern pat2 = Pattern.compile("system.setproperty");
		Pattern pat3 = Pattern.compile("security.policy");
		Pattern[] patArray = {pat1, pat2, pat3};

		// The patterns are checked in array order; the first match ends the check.
		for (Pattern pat : patArray) {
			// Lower-casing makes "System.setProperty" and "SecurityManager" match the
			// all-lowercase patterns.
			Matcher m = pat.matcher(programm.toLowerCase());

			// Wenn eine verdächtige Zeichenfolge gefunden wird, wird eine SecurityException geworfen.
			if (m.find()) {
				throw new SecurityException();
			}
		}
	}

	/**
	 * Mit dieser Methode werden die Output-Ergebnisse verglichen. Es wird einerseits das von Musterprogramm erzeugte
	 * Ergebnis mit dem vom der Programmcode-Bearbeitung erzeugten Ergebnis verglichen. Andererseits werden
	 * Regex-Teilergebnisse herangezogen, wenn eine Punktelogik verwendet wird.
	 * 
	 * @param outputProgramm
	 *            Von der Programmcode-Bearbeitung erzeugter Output
	 * @param outputMuster
	 *            Von der Musterprogramm-Bearbeitung erzeugter Output
	 * @param punkte
	 *            Anzahl der Gesamtpunkte
	 * @param input
	 * @return Bewertung mit Punkten und Kommentar
	 */
	private Bewertung compareErgebnisse(String outputProgramm, String outputMuster, int punkte, String[] input) {
		// Turns one pair of outputs into a grade worth punkte. In exact mode the whole output must
		// match character for character; otherwise every regex partial result is graded with its
		// own points, and the share reached is scaled to punkte. Example: partial results worth 2
		// and 3, only the first correct, punkte 10: 2/5 = 0.4 gives 4 points. input only serves
		// the reasons text.
		if (outputMuster == null) {
			outputMuster = "";
		}
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Testset");

		bewertung.setOutput(outputProgramm);

		// Vergleicht die Ergebnisse Zeichen für Zeichen
		if (bewertungConf.isErgebnisExakt()) {
			// The total is set before the comparison, so a mismatch gives 0 of punkte rather than
			// 0 of 0.
			bewertung.setGesamtpunkte(punkte);

			// Plain equals: a trailing line break or a different decimal separator already counts
			// as a mismatch.
			if (outputProgramm.equals(outputMuster)) {
				bewertung.setErgebnis(punkte);
				bewertung.getBegruendung().add("Das Ergebnis stimmt exakt überein, deshalb werden alle Punkte für diesen Teil gegeben.");
				return bewertung;
			} else {
				bewertung.setErgebnis(0);
				bewertung.getBegruendung().add("Das Ergebnis stimmt nicht exakt überein, deshalb werden 0 Punkte für diesen Teil gegeben.");
				return bewertung;
			}

		} else { 								// PUNKTELOGIK

			// Vergleicht die Teilergebnisse
			if (bewertungConf.getRegexErgebnisse() != null) {
				// continue regexLoop ends the current partial result, after its sub grade has been
				// stored, and moves on to the next regex.
				regexLoop:
				for (RegexTeilergebnis regex : bewertungConf.getRegexErgebnisse()) {
					Bewertung subbewertung = new Bewertung();
					subbewertung.setName("Regex: " + regex.getRegex());
					subbewertung.setGesamtpunkte(regex.getPunkte());

					// The regex comes from the configuration; an invalid regex throws
					// PatternSyntaxException out of this method.
					Pattern pattern = Pattern.compile(regex.getRegex());
					// Named groups are read from the regex text; without them the whole match is
					// compared.
					Set<String> groupNames = getNamedGroupCandidates(regex.getRegex());

					if (bewertungConf.isScore()) {

						// Score mode: the regex is applied to both outputs. Outputs beginning with
						// "Exception" are the error texts of failed runs; two of them count as a
						// match without any comparison of their content.
						if (outputProgramm.startsWith("Exception")) {							// Ergebnis des Programmcodes
							if (outputMuster.startsWith("Exception")) {							// Ergebnis des Musterprogrammes
								subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
								subbewertung.getBegruendung().add("Exception - OK");
								bewertung.addBewertungAndUpdate(subbewertung);
							} else {
								subbewertung.setErgebnis(0);
								subbewertung.getBegruendung().add("Exception statt " + outputMuster);
								bewertung.addBewertungAndUpdate(subbewertung);
							}
							continue;												// nächstes Teilergebnis
						}
						// Both matchers advance together, so the k-th match in the model output is
						// compared with the k-th match in the submission output. Example with
						// regex "\d+": model "3 4", submission "3 5" gives a fail with reason "5
						// statt 4".
						Matcher matcherProgramm = pattern.matcher(outputProgramm);
						Matcher matcherMuster = pattern.matcher(outputMuster);

						// Prüft, ob auch Matcher im Programm vorhanden sind,
						// sonst gibt es Exceptions bei den getGroups
						while (matcherMuster.find()) {
							// Fewer matches in the submission than in the model give 0 points;
							// extra matches in the submission are never looked at, because the
							// loop follows the model's matches.
							if (!matcherProgramm.find()) {
								subbewertung.getBegruendung().add("Teilergebnis ist nicht vorhanden");
								subbewertung.setErgebnis(0);
								bewertung.addBewertungAndUpdate(subbewertung);
								continue regexLoop;
							}

							String musterErgebnis = "";										// Standardausgabe des Musterprogrammes
							String programmErgebnis = "";									// Ergebnis des Programmcodes

							// Comparison goes through compareErgebnisStrings, so numbers are
							// compared with tolerance and "2,5" equals "2.50".
							if (groupNames.size() == 0) { 									// Wenn keine benannten Gruppen definiert sind
								musterErgebnis = matcherMuster.group();
								programmErgebnis = matcherProgramm.group();

								if (!compareErgebnisStrings(musterErgebnis, programmErgebnis)) {
									subbewertung.setErgebnis(0);
									subbewertung.getBegruendung().add(programmErgebnis + " statt " + musterErgebnis);
									subbewertung.setName("");
									bewertung.addBewertungAndUpdate(subbewertung);
									continue regexLoop;
								} else {
									subbewertung.getBegruendung().add(programmErgebnis);
								}
							} else { 											// Wenn benannte Gruppen definiert sind
								// groupNames is a TreeSet, so groups are compared in alphabetical
								// order of their names, not by their position in the regex.
								for (String group : groupNames) {
									try {
										// A group that took no part in a match yields null, which
										// makes the comparison throw and lands in the catch below.
										musterErgebnis = matcherMuster.group(group);				// Standardausgabe des Musterprogrammes
										programmErgebnis = matcherProgramm.group(group);			// Ergebnis des Programmcodes

										if (!compareErgebnisStrings(musterErgebnis, programmErgebnis)) {
											subbewertung.setErgebnis(0);
											subbewertung.getBegruendung().add(matcherProgramm.group() + " statt " + matcherMuster.group());
											subbewertung.setName("");
											bewertung.addBewertungAndUpdate(subbewertung);
											continue regexLoop;
										} else {
											subbewertung.getBegruendung().add(matcherProgramm.group());
										}

									} catch (Exception e) {
										// A null or empty model value removes this partial result
										// from the total (0 of 0); otherwise the submission gets 0
										// points for it.
										if (musterErgebnis == null || musterErgebnis.length() <= 0) {
											subbewertung.setGesamtpunkte(0);
											subbewertung.setErgebnis(0);
											subbewertung.getBegruendung().add("Ein Teilergebnis ist im Mustercode nicht vorhanden, deshalb wird dieses nicht gewertet.");
										} else {
											subbewertung.getBegruendung().add("Teilergebnis ist nicht vorhanden");
											subbewertung.setErgebnis(0);
										}
										bewertung.addBewertungAndUpdate(subbewertung);
										continue regexLoop;
									}
								}
							}
						}
						// All model matches agreed, which also holds when the model output has no
						// match at all, so the partial result receives its full points.
						subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
						subbewertung.getBegruendung().add(" OK ");
						subbewertung.setName("");

					} else {

						// Without score mode only the submission output is searched, and each
						// match (or named group) is compared with the whole expected output, e.g.
						// regex "\d+(\.\d+)?" on "x=2.50" with expected output "2.5" passes. An
						// empty expected output accepts every match.
						if (outputProgramm.startsWith("Exception")) {							// Ergebnis des Programmcodes
							if (outputMuster.startsWith("Exception")) {							// Ergebnis des Musterprogrammes
								subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
								subbewertung.getBegruendung().add("Exception - OK");
								continue;
							} else {
								subbewertung.setErgebnis(0);
								subbewertung.getBegruendung().add("Exception statt " + outputMuster);
								bewertung.addBewertungAndUpdate(subbewertung);
								continue;
							}
						}

						// Despite its name this matcher scans the submission's output.
						Matcher matcherMuster = pattern.matcher(outputProgramm);
						// Input values are joined with ";" for the reason text, e.g. ["3","4"]
						// becomes "[3;4]".
						if (input != null) {
							String in = "";

							for (String s : input) {
								if (in.length() == 0) {
									in = s;
								} else {
									in = in + ";" + s;
								}
							}
							if (in.length() > 0) {
								subbewertung.getBegruendung().add("[" + in + "]");
							}
						}
						subbewertung.getBegruendung().add(" OUT:");
						boolean gefunden = false;
						// Every match must agree with the expected output; the first mismatch ends
						// the partial result with 0 points.
						while (matcherMuster.find()) {
							gefunden = true;
							String musterErgebnis = "";

							if (groupNames.size() == 0) {									// Wenn keine benannten Gruppen definiert sind
								musterErgebnis = matcherMuster.group();

								// With an empty expected output the match is only recorded, not
								// compared.
								if (outputMuster.length() > 0) {
									if (!compareErgebnisStrings(musterErgebnis, outputMuster)) {
										subbewertung.setErgebnis(0);
										subbewertung.getBegruendung().add(musterErgebnis + " statt " + outputMuster);
										bewertung.addBewertungAndUpdate(subbewertung);
										continue regexLoop;
									} else {
										subbewertung.getBegruendung().add(musterErgebnis);
									}
								} else {
									subbewertung.getBegruendung().add(musterErgebnis);
								}
							} else { 												// Wenn benannte Gruppen definiert sind
								for (String group : groupNames) {
									try {
										musterErgebnis = matcherMuster.group(group);			// Standardausgabe des Musterprogrammes

										if (outputMuster.length() > 0) {
											if (!compareErgebnisStrings(musterErgebnis, outputMuster)) {
												subbewertung.setErgebnis(0);
												subbewertung.getBegruendung().add(musterErgebnis + " statt " + outputMuster);
												bewertung.addBewertungAndUpdate(subbewertung);
												continue regexLoop;
											} else {
												subbewertung.getBegruendung().add(musterErgebnis);
											}
										} else {
											subbewertung.getBegruendung().add(musterErgebnis);
										}
									} catch (Exception e) {
										if (musterErgebnis == null || musterErgebnis.length() <= 0) {
											subbewertung.setGesamtpunkte(0);
											subbewertung.setErgebnis(0);
											subbewertung.getBegruendung().add("Ein Teilergebnis ist im Mustercode nicht vorhanden, deshalb wird dieses nicht gewertet.");
										} else {
											subbewertung.getBegruendung().add("Ein Teilergebnis ist nicht vorhanden, deshalb werden 0 Punkte für diesen Teil gegeben.");
											subbewertung.setErgebnis(0);
										}
										bewertung.addBewertungAndUpdate(subbewertung);
										continue regexLoop;
									}
								}
							}
						}
						// No match with a nonempty expected output gives 0 points; no match with
						// an empty expected output falls through to full points.
						if (!gefunden && outputMuster.length() > 0) {
							subbewertung.setErgebnis(0);
							subbewertung.getBegruendung().add("Teilergebnis ist nicht vorhanden");
							bewertung.addBewertungAndUpdate(subbewertung);
							continue;
						}
						subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
						subbewertung.getBegruendung().add(" OK ");
						subbewertung.setName("");
					}
					bewertung.addBewertungAndUpdate(subbewertung);
				}
			} else {
				bewertung.getBegruendung().add("Die Konfiguration des Beispiels ist inkonsistent, deshalb wird dieser Teil nicht gewertet");
				bewertung.setErgebnis(0);
				bewertung.setGesamtpunkte(0);
			}

			// Testet, bei wie vielen Regex-Ergebnissen das Muster und Programm den gleichen Output erzeugen.
			// Falls dieser mit dem gleichen Ergebnis übereinstimmt, werden Punkte vergeben.
			double punkteVerhaeltnis = bewertung.getErgebnis() / bewertung.getGesamtpunkte();
			// Fall, das nur 0 / 0
			if (bewertung.getErgebnis() == bewertung.getGesamtpunkte()) {
				// Equal result and total, including 0/0 where the division yields NaN, give the
				// full share; so a test set whose partial results all dropped out receives all
				// punkte.
				punkteVerhaeltnis = 1;
			}
			// The share is applied to this test set's punkte instead of the regex points; e.g. 1
			// of 4 regex points with punkte 8 gives 2.
			bewertung.setGesamtpunkte(punkte);
			// setErgebnis reads the total set just before, so this order of the two calls matters.
			bewertung.setErgebnis(punkteVerhaeltnis * bewertung.getGesamtpunkte());
			return bewertung;
		}
	}

	private boolean compareErgebnisStrings(String programm, String muster) {
		// Vergleichen von Zahlen
		try {
			// Commas are read as decimal points; if both strings parse as numbers, they are
			// compared with tolerance, e.g. "2,5" and "2.50" are both 2.5.
			Double musterErgebnisWert = Double.parseDouble(programm.replaceAll(",", "."));
			Double programmErgebnisWert = Double.parseDouble(muster.replaceAll(",", "."));

			return compareDouble(musterErgebnisWert, programmErgebnisWert);
		} catch (Exception e) {
			// If either side is not a number, text comparison follows, ignoring carriage returns,
			// whitespace before line breaks and trailing line breaks.
			if (!equalsString(programm, muster)) {
				return false;
			}
			return true;
		}
	}


	private boolean compareDouble(Double zahl1, Double zahl2) {
		ToleranzDto tol = this.bewertungConf.getToleranz();
		if(tol==null) tol=new ToleranzDto(0.01, TOLERANZMODE.RELATIV);
		// Uses the configured tolerance, or a default-constructed ToleranzDto when none is set;
		// null on either side counts as unequal.
		if (zahl1 != null && zahl2 != null && PluginToolsMath.equals(zahl1, zahl2, this.bewertungConf.getToleranz() != null ? this.bewertungConf.getToleranz() :new ToleranzDto())) {
			return true;
		}
		return false;
	}
	

	// #####################################################################
	//  METHOD DYNAMIC
	// #####################################################################

	private Bewertung dynamicMethodCheck() {
		// For each configured method: looks it up by name and parameter types in both classes,
		// runs it on every test set in both, and compares the results according to their type.
		// Full points only if every test set matches; otherwise 0, with reasons counting the
		// failures, e.g. 3 sets with one mismatch give " 1 von 3 Tests FALSCH".
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Methode");

		for (CheckMethode checkMethode : bewertungConf.getDynamicCheckMethoden()) {
			boolean mustercodeCorrect = false;
			Method methodeMustercode = null;
			Method methodeProgramm = null;
			try {
				// getMethod finds only public methods; without such a method a
				// NoSuchMethodException lands in the Throwable catch, where the lookup variables
				// show which side lacked it.
				methodeMustercode = this.compiledMustercode.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());
				methodeProgramm = this.compiledProgramm.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());

				boolean methodCorrect = true; // Anfang der dynamischen Methodeprüfung
				int anzGes = 0;						// Anzahl der Tests zu dieser Methode
				int anzOk = 0;						// Davon korrekt
				for (TestSet testset : checkMethode.getTestSets()) {

					// mustercodeCorrect becomes true only after the model run returns, so in the
					// catch it tells whether the failure happened in the submission's run.
					mustercodeCorrect = false;
					Object outputMustercode = runMethod(checkMethode.getParameterTypes(), testset, methodeMustercode, checkMethode.isVoid(), compiledMustercode);
					mustercodeCorrect = true;
					// The submission runs with the same test set and parameter conversion as the
					// model.
					Object outputProgramm = runMethod(checkMethode.getParameterTypes(), testset, methodeProgramm, checkMethode.isVoid(), compiledProgramm);

					boolean equal = false;
					// Results of different runtime classes, e.g. Integer and Long, never count as
					// equal; a null return value throws here and ends in the catch.
					if (outputMustercode.getClass().equals(outputProgramm.getClass())) {

						// Double results are compared with the tolerance, and Double and double
						// arrays element by element, each only when the lengths are equal.
						if (outputMustercode instanceof Double) {
							if (compareDouble((Double) outputMustercode, (Double) outputProgramm)) {
								equal = true;
							}
						} else if (outputMustercode instanceof Double[]) {
							// The class check above guarantees that the submission's result has
							// the same array type, so the cast does not fail.
							Double[] musterDoubles = (Double[]) outputMustercode;
							Double[] programmDoubles = (Double[]) outputProgramm;
							if (musterDoubles.length == programmDoubles.length) {
								equal = true;
								for (int i = 0; i < musterDoubles.length; i++) {
									if (!compareDouble(musterDoubles[i], programmDoubles[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof double[]) {
							double[] musterDoublePrims = (double[]) outputMustercode;
							double[] programmDoublePrims = (double[]) outputProgramm;
							if (musterDoublePrims.length == programmDoublePrims.length) {
								equal = true;
								for (int i = 0; i < musterDoublePrims.length; i++) {
									if (!compareDouble(musterDoublePrims[i], programmDoublePrims[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof int[]) {
							int[] musterInts = (int[]) outputMustercode;
							int[] programmInts = (int[]) outputProgramm;
							if(musterInts.length == programmInts.length) {
								equal = true;
								for (int i = 0; i < musterInts.length; i++) {
									if (musterInts[i] != programmInts[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof boolean[]) {
							boolean[] musterBools = (boolean[]) outputMustercode;
							boolean[] programmBools = (boolean[]) outputProgramm;
							if (musterBools.length == programmBools.length) {
								equal = true;
								for (int i = 0; i < musterBools.length; i++) {
									if (musterBools[i] != programmBools[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof char[]) {
							char[] musterChars = (char[]) outputMustercode;
							char[] programmChars = (char[]) outputProgramm;
							if (musterChars.length == programmChars.length) {
								equal = true;
								for (int i = 0; i < musterChars.length; i++) {
									if (musterChars[i] != programmChars[i]) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof Object[]) {
							// Other object arrays are compared via their Arrays.toString text, so
							// number elements still get tolerance only when the whole text parses
							// as a number.
							if (compareErgebnisStrings(Arrays.toString((Object[])outputMustercode), Arrays.toString((Object[])outputProgramm))) {
								equal = true;
							}
						} else if (outputMustercode.getClass().isPrimitive()) {
							if (outputMustercode == outputProgramm) {
								equal = true;
							}
						} else {
							// Everything else is compared via toString, e.g. an Integer 4 against
							// an Integer 4 gives "4" and "4", which are equal.
							if (compareErgebnisStrings(outputMustercode.toString(), outputProgramm.toString())) {
								equal = true;
							}
						}
					}

					// A single failing test set makes the whole method worth 0 points; anzOk only
					// feeds the reasons.
					if (!equal) {
						methodCorrect = false;
					}
					if (equal) {
						anzOk++;
					}
					anzGes++;
				}
				Bewertung subbewertung = new Bewertung();
				subbewertung.setGesamtpunkte(checkMethode.getPunkte());
				subbewertung.setName("Methode: " + checkMethode.getName());
				if (methodCorrect) {
					subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
					subbewertung.getBegruendung().add("Die Methode wurde korrekt implementiert.");
				} else {
					subbewertung.setErgebnis(0);
					// When no test passed, the count appears twice in the reasons: once as "alle"
					// and once as "von".
					if (anzOk == 0) {
						subbewertung.getBegruendung().add(" alle " + anzGes + " Tests FALSCH");
					}
					subbewertung.getBegruendung().add(" " + (anzGes - anzOk) + " von " + anzGes + " Tests FALSCH");
				}
				bewertung.addBewertungAndUpdate(subbewertung);
			} catch (SecurityException e) {
				mustercodeCorrect = false;

				if (mustercodeCorrect != false) {
					bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Der Mustercode wirft beim Ausführen der Methode eine Security-Exception."));
				} else {
					bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Das Programm enthält möglicherweise schadhaften Code."));
				}
			} catch (ClassNotFoundException e) {
				// Raised while converting or looking up parameter types; the method is then left
				// out of the total.
				bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Die Parameter konnten nicht korrekt konvertiert werden, daher kann die Methode nicht bewertet werden."));
			} catch (Throwable e) {
				if (e.getCause() instanceof SecurityException) {
					mustercodeCorrect = false;

					if (mustercodeCorrect != false) {
						bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Der Mustercode wirft beim Ausführen der Methode eine Security-Exception."));

					} else {
						bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Das Programm enthält möglicherweise schadhaften Code."));
					}
				} else {
					// The submission is blamed (0 points) if the model's method was found and
					// either the submission's method was missing or the model run had finished;
					// otherwise the method is not graded.
					if (methodeMustercode != null && (methodeProgramm == null || mustercodeCorrect)) {
						bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Die Methode des Programmes konnte nicht korrekt ausgeführt werden."));
					} else {
						bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Die Methode wurde im Mustercode nicht korrekt implementiert."));
					}
				}
			}
		}
		return bewertung;
	}
	
	
	// #####################################################################
	//  RUN CODE
	// #####################################################################

	public enum RESULT { OK, COMPILERERROR, TIMEOUT, EXCEPTION, SECURITY, UNKNOWN;}
	public static class RunResult{					//Ergebnis eines Programmodeaufrufes
		/**
		 * Starts as UNKNOWN, which dynamicOutputCheck treats as not runnable; Exception holds the
		 * "Exception …" text when result is EXCEPTION, output the captured standard output
		 * otherwise.
		 */
		RESULT result = RESULT.UNKNOWN;
		String output = "";
		String Exception = "";
		@Override
		public String toString(){return result+" "+((result==RESULT.EXCEPTION)?Exception:output);}
	}

	private RunResult runProgramm(Class<?> programm, DynamicCheckType mode, TestSet testset) {
		RunResult result = new RunResult();
		// The original System.in is saved so the finally block can put it back after SYSTEM_INPUT
		// redirected it.
		InputStream stdin = System.in;
		ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());

		try {
			switch (mode) {
				case INTERNE_VARIABLEN:
					// INTERNE_VARIABLEN passes the configured values as main's arguments; testset
					// is null in that mode and is not read.
					result.output = runProgramm(programm, bewertungConf.getDynamicCheckEingabewerte());
					break;
				case PROGRAMMARGUMENTE:
					result.output = runProgramm(programm, testset.werteArray());
					break;
				case SYSTEM_INPUT:
					String eingabewerte = "";
					// Test values become one line each, e.g. ["3","4"] gives the input "3\n4\n";
					// the same values are also passed as arguments.
					for (String str : testset.getTestwerte()) {
						eingabewerte = eingabewerte + str + "\n";
					}
					stream = new ByteArrayInputStream(eingabewerte.getBytes());
					System.setIn(stream);
					result.output = runProgramm(programm, testset.werteArray());
					break;
				default:
					break;
			}
			// Reached only when the run returned without throwing.
			result.result = RESULT.OK;
		} catch (SecurityException e) {
			result.result = RESULT.SECURITY;
		} catch (Throwable e) {
			if (e.getCause() instanceof SecurityException) { result.result = RESULT.SECURITY; }
			// Any throwable other than a direct SecurityException ends as EXCEPTION, except a
			// TimeoutException, which is turned into TIMEOUT below.
			result.result = RESULT.EXCEPTION;
			try {
				if (e instanceof InvocationTargetException) {
					InvocationTargetException te = (InvocationTargetException) e;
					// Only the class name of the InvocationTargetException is kept, not the cause.
					result.Exception = te.getClass().getName();
				}else
					if(e instanceof TimeoutException){
						result.result = RESULT.TIMEOUT;
					}else {
						result.Exception = e.getLocalizedMessage();
						if(result.Exception==null || result.Exception.length()==0) result.Exception = e.getMessage();
						if(result.Exception==null || result.Exception.length()==0) result.Exception = e.toString();
					}
			} catch (Exception ex) {
				result.Exception = e.toString();
			}
			// The "Exception " prefix is what compareErgebnisse checks with startsWith to
			// recognise failed runs.
			result.Exception = "Exception " + result.Exception;
		} finally {
			// Restores standard input for every outcome and closes the byte stream.
			System.setIn(stdin);
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return result;
	}
	//Hilfsmethode zur Ausführung des Programmes
	private String runProgramm(Class<?> programm, String[] eingabewerte) throws Throwable {
		// Runs main of the class with the given arguments on a separate thread, waits at most
		// about 1.1 seconds and returns everything printed to System.out during that time. Any
		// exception thrown by main becomes a RuntimeException with the fixed message "Invoke
		// Exception", so callers see the same text for every exception type.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(byteStream);
		// Only a public main(String[]) is found; otherwise NoSuchMethodException propagates to the
		// caller.
		Method main = programm.getMethod("main", new Class[] { String[].class });
		// The class needs a no-argument constructor, since an instance is created for the call.
		Object instanz = programm.getDeclaredConstructor().newInstance();
		main.setAccessible(true);

		// System.out is redirected for the whole JVM, so output of other threads during the run is
		// captured as well.
		PrintStream oldOut = System.out;
		System.setOut(stream);
		Thread killthread = null;
		// These fields are shared with the tester thread; timeout starts true and is cleared only
		// when the invocation has ended.
		invokeException = null;
		timeout = true;
		// The calling thread is handed to the tester so it can be woken as soon as the program
		// ends.
		Thread timerthread=Thread.currentThread();
		try {
			final Thread testerthread = new Thread() {
				public void run() {
					try { main.invoke(instanz, new Object[] { eingabewerte }); }
					catch(Throwable e){invokeException=e;}
					timeout = false;
					timerthread.interrupt();
				}
			};
			killthread = testerthread;
			testerthread.start();
			// The sleep is the time limit; a program that ends sooner interrupts it, so the
			// InterruptedException is the normal way out.
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
		try {
			// Still running after the limit: the thread is interrupted and given 100 ms to stop
			// before Thread.stop is used.
			if (timeout && killthread != null && killthread.isAlive()) {
				killthread.interrupt();
				// join waits at most 100 ms, so the whole wait stays near 1.1 seconds.
				killthread.join(100);
				if (killthread.isAlive()) {
					System.setOut(oldOut);
					System.out.println("Thread eines Source-Code-Plugins wurde nach einem Timeout brutal abgeschossen!");
					// Errors thrown here, including from stop itself, are swallowed by the empty
					// catch.
					killthread.stop();
				}
			}
		} catch (Throwable e) {
		}
		System.setOut(oldOut);
		// A thread that had to be stopped, or is still running, never cleared the flag, so its run
		// ends as a timeout.
		if (timeout) throw new TimeoutException("Die Ausführung des Programmes dauert zu lange.");
		// The original exception stays in invokeException and is not passed on.
		if(invokeException!=null) throw new RuntimeException("Invoke Exception");
		return byteStream.toString();
	}
	/**
	 * Written by the tester thread and read by the caller after the wait; volatile makes those
	 * writes visible, and since the fields belong to the instance, only one run per instance may
	 * happen at a time.
	 */
	private volatile Object output=null;
	private volatile Throwable invokeException=null;
	private volatile boolean timeout;

	private Object runMethod(Class<?>[] parameterTypes, TestSet testSet, Method methode, boolean isVoid, Class<?> clazz) throws Throwable {

		PrintStream stdout = System.out;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(byteStream);

		System.setOut(stream);
		// The method is invoked on a new instance, so the class needs a no-argument constructor;
		// static methods ignore the instance.
		Object instanz = clazz.getDeclaredConstructor().newInstance();
		methode.setAccessible(true);

		// Each test value is converted by position to the parameter type, e.g. "3" with int.class
		// gives the Integer 3. More values than parameters throw ArrayIndexOutOfBoundsException;
		// fewer leave the last parameters null.
		Object[] parameterValues=new Object[parameterTypes.length];
		int count = 0;
		for (String str: testSet.getTestwerte()) {
			// ConvertUtils is the Apache Commons BeanUtils converter registry.
			parameterValues[count]=ConvertUtils.convert(str, parameterTypes[count]);
			count++;
		}

		output=null;
		Thread killthread = null;
		invokeException = null;
		timeout = true;
		Thread timerthread=Thread.currentThread();
		try {
			final Thread testerthread = new Thread() {
				public void run() {
					// output holds the return value; for a void method invoke returns null and
					// only the captured text counts.
					try { output=methode.invoke(instanz, parameterValues); }
					catch(Throwable e){invokeException=e;}
					timeout = false;
					timerthread.interrupt();
				}
			};
			killthread = testerthread;
			testerthread.start();
			// Same one-second limit and stop sequence as in runProgramm.
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
		try {
			if (timeout && killthread != null && killthread.isAlive()) {
				killthread.interrupt();
				killthread.join(100);
				if (killthread.isAlive()) {
					System.out.println("Thread eines Source-Code-Plugins wurde nach einem Timeout brutal abgeschossen!");
					killthread.stop();
				}
			}
		} catch (Error | Exception e) {
		}
		// On timeout or exception the method throws before System.out is restored; macheBewertung
		// and testeMustercode put the saved stream back at their end.
		if (timeout) throw new TimeoutException("Die Ausführung des Programmes dauert zu lange.");
		// The exception from invoke, usually an InvocationTargetException, is rethrown unchanged,
		// so callers can look at getCause.
		if(invokeException!=null) throw invokeException;

		// Restored only on the normal path.
		System.setOut(stdout);
		// Void methods are graded by what they printed, other methods by their return value.
		if (isVoid) {
			return byteStream.toString();
		} else {
			return output;
		}

	}
	
	
	// #####################################################################
	//  OTHERS
	// #####################################################################


	// Sonderfall, wenn die Bewertung nicht durchgeführt werden konnte, also ein Fehler wahrscheinlich im Musterprogramm enthalten ist
	private Bewertung dynamicCheckNichtGewertet(String grund) {
		// 0 of 0 points, so the part leaves both result and total of the sum unchanged and, in
		// compareErgebnisse, the ratio as well.
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird die dynamische Codeprüfung des erzeugten Programmoutputs nicht gewertet.");
		bewertung.setGesamtpunkte(0);
		bewertung.setErgebnis(0);
		return bewertung;
	}
	
	/**
	 * The full points go into the total with result 0, so the failure lowers the grade.
	 */
	private Bewertung dynamicCheckNullPunkte(String grund, double punkte) {
		Bewertung bewertung=new Bewertung();
		bewertung.setGesamtpunkte(punkte);
		bewertung.setErgebnis(0);
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb werden 0 Punkte für diesen Teil gegeben.");
		return bewertung;
	}
	
	/**
	 * Method counterpart of dynamicCheckNichtGewertet: 0 of 0, the method is left out.
	 */
	private Bewertung methodCheckNichtGewertet(CheckMethode checkMethod, String grund) {
		Bewertung bewertung = new Bewertung();
		bewertung.setGesamtpunkte(0);
		bewertung.setErgebnis(0);
		bewertung.setName("Methode: " + checkMethod.getName());
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird diese Methode nicht gewertet");
		return bewertung;
	}
	
	/**
	 * Method counterpart of dynamicCheckNullPunkte: 0 of the method's points.
	 */
	private Bewertung methodCheckNullPunkte(CheckMethode checkMethod, String grund) {
		Bewertung bewertung = new Bewertung();
		bewertung.setGesamtpunkte(checkMethod.getPunkte());
		bewertung.setErgebnis(0);
		bewertung.setName("Methode: " + checkMethod.getName());
		bewertung.getBegruendung().add(grund);
		bewertung.getBegruendung().add("Deshalb wird diese Methode mit 0 Punkte bewertet.");
		return bewertung;
	}
	
	//Gibt alle Gruppennamen von regular expressions zurück:
	private static Set<String> getNamedGroupCandidates(String regex) {
		// Collects the names in "(?<name>" constructs, where a name starts with a letter followed
		// by letters or digits; e.g. "(?<a>\d+)x(?<b1>\d)" gives {a, b1}.
		Set<String> namedGroups = new TreeSet<>();
		// Lookbehinds "(?<=" and "(?<!" are not collected, since the name must start with a
		// letter.
		Matcher m = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);

		while (m.find()) {
			namedGroups.add(m.group(1));
		}
		return namedGroups;
	}
	
	// #####################################################################
	//  MUSTER CHECK
	// #####################################################################


	/**
	 * Prüft das Musterprogramm auf Korrektheit.
	 * 
	 * @return Bewertung
	 */
	@Override
	public Bewertung testeMustercode() {
		// Grades the model solution on its own: same structure as macheBewertung, but compared
		// against the expected solutions stored in the configuration and test sets, and the
		// produced output is passed on for display.
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamischer CodeCheck");
		bewertung.getBegruendung().add(bewertung.getName());

		// Speichert Standardausgabe
		PrintStream stdout = System.out;
		// Like macheBewertung, the output check only runs when it carries points.
		if (bewertungConf.getDynamicCheckPunkte() > 0) {
			Bewertung dynamicOutputBewertung = dynamicMusterOutputCheck();
			bewertung.addBewertung(dynamicOutputBewertung);
			bewertung.getBegruendung().addAll(dynamicOutputBewertung.getBegruendung());
			bewertung.setErgebnis(dynamicOutputBewertung.getErgebnis());
			bewertung.setGesamtpunkte(dynamicOutputBewertung.getGesamtpunkte());
			bewertung.setOutput(dynamicOutputBewertung.getOutput());
		}
		if (bewertungConf.getDynamicCheckMethoden() != null && bewertungConf.getDynamicCheckMethoden().size() > 0) {
			Bewertung dynamicMethodenBewertung = dynamicMusterMethodCheck();
			bewertung.addBewertung(dynamicMethodenBewertung);
			bewertung.getBegruendung().addAll(dynamicMethodenBewertung.getBegruendung());
			bewertung.setErgebnis(bewertung.getErgebnis() + dynamicMethodenBewertung.getErgebnis());
			bewertung.setGesamtpunkte(bewertung.getGesamtpunkte() + dynamicMethodenBewertung.getGesamtpunkte());
			// The outputs of both parts are concatenated as text.
			bewertung.setOutput(bewertung.getOutput() + dynamicMethodenBewertung.getOutput());
		}
		// Puts back System.out in case a method run left it redirected.
		System.setOut(stdout);
		
		return bewertung;
	}
	
	/**
	 * Runs each configured method of the model solution on its test sets and compares the result
	 * with the set's stored solution. A set without a solution counts as passed, and any failure
	 * while comparing counts as a mismatch.
	 */
	private Bewertung dynamicMusterMethodCheck() {
		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Methode");

		for (CheckMethode checkMethode : bewertungConf.getDynamicCheckMethoden()) {
			Method methodeMustercode = null;
			try {
				// No such public method leads to NoSuchMethodException and, in the catch, 0 points
				// for the method.
				methodeMustercode = this.compiledMustercode.getMethod(checkMethode.getName(), checkMethode.getParameterTypes());

				boolean methodCorrect = true; // Anfang der dynamischen Methodeprüfung
				int anzGes = 0;						// Anzahl der Tests zu dieser Methode
				int anzOk = 0;						// Davon korrekt

				String out="";

				for (TestSet testset : checkMethode.getTestSets()) {
					Object outputMustercode = runMethod(checkMethode.getParameterTypes(), testset, methodeMustercode, checkMethode.isVoid(), compiledMustercode);
					boolean equal = false;
					String loesung=testset.getLoesung();
					// An empty or missing solution passes every result, so a test set without a
					// solution only checks that the method runs.
					if(loesung==null || loesung.length()==0) equal=true;
					else if(outputMustercode.getClass().toString().equals("class java.lang.Double")) equal=compareErgebnisStrings(testset.getLoesung(), outputMustercode.toString());
					else	try{
						if (outputMustercode instanceof Double) {
							Double d2=Double.parseDouble(loesung);
							if (compareDouble((Double) outputMustercode, d2)) {
								equal = true;
							}
						} else if (outputMustercode instanceof Double[]) {
							Double[] musterDoubles = (Double[]) outputMustercode;
							double[] programmDoubles = PluginToolsMath.parsedoubleArray(loesung);
							if(musterDoubles.length == programmDoubles.length) {
								equal = true;
								for (int i = 0; i < musterDoubles.length; i++) {
									if (!compareDouble(musterDoubles[i], programmDoubles[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof double[]) {
							double[] musterDoublePrims = (double[]) outputMustercode;
							double[] programmDoublePrims = PluginToolsMath.parsedoubleArray(loesung);
							if (musterDoublePrims.length == programmDoublePrims.length) {
								equal = true;
								for (int i = 0; i < musterDoublePrims.length; i++) {
									if (!compareDouble(musterDoublePrims[i], programmDoublePrims[i])) {
										equal = false;
									}
								}
							}
						} else if (outputMustercode instanceof int[]) {
							int[] musterInts = (int[]) outputMustercode;
							int[] programmInts = PluginToolsMath.parseintArray(loesung);
							if(musterInts.length == programmInts.length) {
								equal = true;
								for (int i = 0; i < musterInts.length; i++) {
									if (musterInts[i] != programmInts[i]) {
										equal = false;
									}
								}
							}
						} else if (equalsString(outputMustercode.toString(),loesung.replaceAll("\\\\n","\n"))) {
							equal = true;
						}
					}catch(Exception ex){ equal=false; }

					// As in dynamicMethodCheck, one failing test set makes the method worth 0
					// points.
					if (!equal) { methodCorrect = false; }
					if (equal) { anzOk++; }
					anzGes++;
				}
				Bewertung subbewertung = new Bewertung();
				subbewertung.setGesamtpunkte(checkMethode.getPunkte());
				subbewertung.setName("Methode: " + checkMethode.getName());
				if (methodCorrect) {
					subbewertung.setErgebnis(subbewertung.getGesamtpunkte());
					subbewertung.getBegruendung().add(" OK ");
				} else {
					subbewertung.setErgebnis(0);
					if (anzOk==0) { subbewertung.getBegruendung().add(" alle "+anzGes+" Tests FALSCH"); }
					subbewertung.getBegruendung().add(" " + (anzGes-anzOk) + " von " + anzGes + " Tests FALSCH");
				}
				bewertung.addBewertungAndUpdate(subbewertung);
				bewertung.setOutput(out);
			} catch (ClassNotFoundException e) {
				bewertung.addBewertungAndUpdate(methodCheckNichtGewertet(checkMethode, "Die Parameter konnten nicht korrekt konvertiert werden, daher kann die Methode nicht bewertet werden."));
			} catch (Throwable e) {
				// Timeouts, exceptions of the method and a null return value all end here with 0
				// of the method's points.
				bewertung.addBewertungAndUpdate(methodCheckNullPunkte(checkMethode, "Die Methode des Mustercodes konnte nicht korrekt ausgeführt werden."));
			}
		}
		return bewertung;
	}
	
	// Vergleicht zwei Lösungen ohne Carriage Returns, Leerzeichen vor Zeilenumbrüchen und abschließende Zeilenumbrüche
	public boolean equalsString(String loesung1, String loesung2) {
		// Carriage returns are removed and every run of whitespace before a line break collapses
		// into a single break, which also removes blank lines; e.g. "5 \r\n\n" and "5" both become
		// "5" once the trailing breaks are stripped. Null on either side throws
		// NullPointerException.
		loesung1=loesung1.replaceAll("\r","").replaceAll("\\s+\\n","\n");
		loesung2=loesung2.replaceAll("\r","").replaceAll("\\s+\\n","\n");
		while(loesung1.endsWith("\n")) loesung1=loesung1.substring(0,loesung1.length()-1);
		while(loesung2.endsWith("\n")) loesung2=loesung2.substring(0,loesung2.length()-1);
		// Leading spaces and spaces inside lines still count.
		return loesung1.equals(loesung2);
	}
	
	private Bewertung dynamicMusterOutputCheck() {
		String outputProgramm = "";
		String outputMuster = "";

		Bewertung bewertung = new Bewertung();
		bewertung.setName("Dynamische Codeprüfung - Programmoutput");
		bewertung.getBegruendung().add(bewertung.getName());

		switch(bewertungConf.getDynamicCheckType()) {

			// The model's output is compared with the configured solution; a failed run gives 0
			// points.
			case INTERNE_VARIABLEN:
				/**
				 * Bringt Fehler -> keine Punkte
				 */
				try {
					// Despite its name, outputProgramm holds the model solution's output here.
					outputProgramm = runProgramm(this.compiledMustercode, bewertungConf.getDynamicCheckEingabewerte());
					outputMuster = bewertungConf.getDynamicLoesung();
				} catch (Throwable e) { // Wenn der Programmcode nicht ausgeführt werden konnte, sind keine Punkte vorhanden.
					// Any failure, including a timeout, gives 0 of the dynamic points.
					return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.",bewertungConf.getDynamicCheckPunkte());
				}
				// A null configured solution is turned into an empty string inside
				// compareErgebnisse.
				return compareErgebnisse(outputProgramm, outputMuster, bewertungConf.getDynamicCheckPunkte(), null);
			// Each test set's values become main's arguments; the first failing run ends the whole
			// check and returns only that set's 0-point grade, dropping grades of earlier sets.
			case PROGRAMMARGUMENTE:
				/**
				 * Ein Testset ist ein Set aus Programmargumenten und der erwarteten Ausgabe
				 */
				for (TestSet testset: bewertungConf.getDynamicCheckTestsets()) {
					//Mustercode ausführen und Ausgabe speichern
					try{
						// toArray fills the array sized to the number of test values.
						String[] werte=new String[testset.getTestwerte().size()];
						outputProgramm = runProgramm(this.compiledMustercode, testset.getTestwerte().toArray(werte));
					} catch (TimeoutException e) {
						// The timeout message from runProgramm becomes the reason text.
						return dynamicCheckNullPunkte(e.getMessage(), testset.getPunkte());
					} catch(Throwable e){ // Wenn der Programmcode nicht ausgeführt werden konnte, sind keine Punkte vorhanden und die Schleife beendet.
						return dynamicCheckNullPunkte("Der Programmcode kann nicht ausgeführt werden.",testset.getPunkte());
					}
					outputMuster = testset.getLoesung();
					//Erwartete Ausgabe
					if (outputMuster == null) { outputMuster = ""; }

					Bewertung subbewertung = compareErgebnisse(outputProgramm, outputMuster, testset.getPunkte(), testset.werteArray());
					bewertung.addBewertung(subbewertung);
					bewertung.setErgebnis(bewertung.getErgebnis()+subbewertung.getErgebnis());
					bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
					bewertung.getBegruendung().addAll(subbewertung.getBegruendung());
				}
				break;
			case SYSTEM_INPUT:
				// Here a failed run does not end the check: the failure text is compared like
				// normal output, so an expected solution beginning with "Exception" can match it.
				for (TestSet testset: bewertungConf.getDynamicCheckTestsets()) {
					try {
						InputStream stdin = System.in;
						ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
						try {
							//Hier werden alle eingaben durchgegangen
							String eingabewerte = "";
							for (String str: testset.getTestwerte()) {
								eingabewerte=eingabewerte+str+"\n";
							}
							// Test values are fed line by line as standard input and also passed
							// as arguments.
							stream = new ByteArrayInputStream(eingabewerte.getBytes());
							System.setIn(stream);
							//Mustercode ausführen und Ausgabe speichern
							String[] werte=new String[testset.getTestwerte().size()];
							// Output captured by runProgramm, which restores System.out itself
							// before returning or throwing.
							outputProgramm = runProgramm(this.compiledMustercode, testset.getTestwerte().toArray(werte));
							stream.reset();

						} catch (Throwable e) {
							// Wenn der Src-Code nicht ausgeführt werden konnte, wird eine entsprechende Fehlermeldung eingeführt.
							try {
								// runProgramm wraps exceptions as RuntimeException, so the usual
								// text is "Exception: Invoke Exception", or the timeout message
								// after a timeout.
								if (e instanceof InvocationTargetException) {
									InvocationTargetException te = (InvocationTargetException) e;
									outputProgramm = "Exception: " + te.getClass().getName();
								} else {
									// For the RuntimeException from runProgramm the message is
									// "Invoke Exception".
									outputProgramm = "Exception: " + e.getLocalizedMessage();
								}
							} catch (Exception ex) {
								outputProgramm = "Exception: " + e.toString();
							}
						} finally {
							// Standard Eingabe wird wieder zurückgesetzt
							System.setIn(stdin);
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
						// A test set without a solution compares against an empty string.
						outputMuster = testset.getLoesung();
						//Erwartete Ausgabe
						if (outputMuster == null) { outputMuster = ""; }
						
						Bewertung subbewertung=compareErgebnisse(outputProgramm, outputMuster, testset.getPunkte(), testset.werteArray());
						bewertung.addBewertung(subbewertung);
						bewertung.setErgebnis(bewertung.getErgebnis()+subbewertung.getErgebnis());
						bewertung.setGesamtpunkte(bewertung.getGesamtpunkte()+subbewertung.getGesamtpunkte());
						bewertung.getBegruendung().addAll(subbewertung.getBegruendung());

					} catch (Exception e) {
						// An error while grading one test set is only printed; the set adds
						// nothing and the loop goes on with the next one.
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
		// Only the output of the last run is kept for display.
		bewertung.setOutput(outputProgramm);
		return bewertung;
	}
	
}
