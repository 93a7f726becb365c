/*
 * Stores one answer of a SubQuestion as a JPA entity. It holds a grade percentage (fraction), a
 * text or formula, feedback, a tolerance string, a unit, Maxima commands and an expected answer,
 * while transient fields carry values set by the browser or server during grading. The
 * constructors build an answer from Moodle XML, LETTO XML or a compact "=text#feedback" string,
 * and the toLettoXML, toXML and toTEX methods write it back out. Most setters call setChanged only
 * when the value really differs, which notifies the parent SubQuestion. The suffix of the
 * tolerance string selects its kind: "%" means relative, "g" means geometric, and anything else
 * means nominal.
 */
package daten.database;

import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.math.html.HTMLnode;
import at.letto.tools.RegExp;
import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.Tex;

import daten.moodle.MoodleUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLnode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Klasse beschreibt eine Richtige Antwort
 * In Klasse {@link SubQuestion#getAnswers()}
 *
 */
@Entity
@Table(name="answer")
@NamedQueries({
	@NamedQuery(name="Answer.findAll", query="SELECT a FROM Answer a")
})
public class Answer implements Serializable, Changeable, Selectable {
 
	// Codes for the tolerancetype tag in Moodle XML: gettolerancetype returns one of them, and the
	// Moodle import constructor maps each back to a tolerance string.
	public static final int TOL_REL=1;
	public static final int TOL_NOM=2;
	public static final int TOL_GEO=3;
 
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	// Owning subquestion; toXML, toTEX, calcAnswer, setEinheit and getZielEinheit dereference both
	// parent and parent.getParent() without checks, so both must be set before they run.
	@ManyToOne
	@JoinColumn(name="idAnswer")
	@CascadeOnDelete
	private SubQuestion parent;
		
	/** fraction wird für CalcMultiChoice benötigt
	 * 
	 */
	private double fraction=0;

	/** Dieses Attribute enthält das Format der Antwort
	 * VALUES ('html'); oder 'plain'
	 * Wird auch bei CalcMultiChoice für die Texteingabe verwendet
	 */
    @Column(length=20)
	private String format="html";
	
    /** Dieses Attribut enthält die Angabe bei der Moodle und Calc Fragen.<br>
	 * Bei Moodle Fragen enthält es die Richtige Antwort.<br>
	  * Bei der MultichoiceQuestion enthält es die falsche Antwort<br>
	  * Bei CalcMultiChoice enthält es die Eingabe des Fragmtentes (freie Eingabe)
	 */
	@Lob
	private String text = "";
	
	// Cached calculation result, only read and written through getErg and setErg, and not
	// persisted.
	@Transient
	private CalcErgebnis erg;

	// Optional HTML rendering of text; getTextHtml falls back to text while this is null.
	@Transient 
	private String textHtml = null;
	
    /** Dieses Attribut enthält das Feedback von False Antworten<br>
	 * 
	 */
	@Lob
	private String feedback = "";
	
	// Kept as a string so its suffix records the tolerance kind; the default "1.0%" gives
	// getDoubleTolerance 0.01 and type TOL_REL.
	@Column(length=20)
	private String tolerance ="1.0%";
	
	/** dieses Attribut enthält die Einheit für das Feld
	 * 
	 */
	private String einheit = "";
	
	// Exported as correctanswerformat and correctanswerlength only for CALCULATED subquestions;
	// these defaults remain when an import has no such tags.
	private int correctAnswerFormat = 2;
	private int correctAnswerLength = 5;
	/** optionale Maxima Befehle die für eine Antwort im einer Numerischen Frage notwendig sind 
	 * 
	 */
	@Lob
	private String maxima = "";  
	
	// Expected answer text; isAnswerMatchingOK compares it with answerServer, and the cloze string
	// from toXML() is built from it.
	@Lob
	private String answer = "";
	/** auf dieses Attribut greigt der Browser zu
	 * er kann hier den Wert setzen
	 */
	@Transient
	private String serverTXT = "";
	// Transient companion of serverTXT, passed through unchanged by its getter and setter.
	@Transient
	private String serverTxtHtml = "";
	/**
	 * Hier steht das Ergebnis des Servers für eine falsche Antwort drin
	 */
	@Transient
	private String answerServer = "";
	// Transient image forms of the server answer and of the answer; getAnswerImg falls back to
	// answer when answerImg is empty.
	@Transient
	private String answerServerImg = "";
	@Transient
	private String answerImg = "";
	
	@Transient public String MaximaSubFeld = "";
	
	
	// No-argument constructor as required by JPA; parent stays null, so setChanged does nothing
	// until a parent is set.
	public Answer ()
	{}
	
	/** Konstruktor für neues Objekt mit parent Question
	 * 
	 */
	public Answer(SubQuestion parent) { 
		this.parent=parent;
	}
	
	/** Konstruktor für Import von XML in ein neues Objekt
	 * @param parent
	 * @param n das Node Element muss <answer> enthalten
	 */
	public Answer(SubQuestion parent, Node n, XMLnode.XMLMODE XMLmode) { 
		this.parent=parent;
		// Defaults when the XML has no tolerance tags: type 1 with value 0 gives the tolerance
		// string "0.0%".
		double tol=0;
		int toltype=1;
		NamedNodeMap attr=n.getAttributes();
		// Every attribute is offered to both importers, which pick the one with the matching name;
		// the fraction goes through setFraction(String), which scales the CalcToleranz value by
		// 100.
		for (int j=0;j<attr.getLength();j++)
		{
			format = XMLnode.NodeImportAttribut(format,attr.item(j),"format");
			setFraction(XMLnode.NodeImportAttribut(Werte.doubleToString(fraction),attr.item(j),"fraction"));
		}
		NodeList c = n.getChildNodes();
		// This local MoodleText shadows the feedback field while parsing; its text is copied back
		// into the field after the loop.
		MoodleText feedback = new MoodleText(parent.getParent()); feedback.setText(this.feedback);
		// Each child node is offered to every importer, so tags may appear in any order and the
		// last matching one wins.
		for (int i=0;i<c.getLength();i++)
		{
			Node quest = c.item(i);
			text = XMLnode.NodeImportText(text,quest);
			answer = XMLnode.NodeImportTagText(answer, quest, "answer");
			feedback = XMLnode.NodeImportMoodleText(parent.getParent(),feedback,quest,"feedback",XMLmode);
			tol =  XMLnode.NodeImportDouble(tol, quest,"tolerance");
			toltype = XMLnode.NodeImportInt(toltype, quest,"tolerancetype");
			
			correctAnswerFormat = XMLnode.NodeImportInt(correctAnswerFormat, quest,"correctanswerformat");
			correctAnswerLength = XMLnode.NodeImportInt(correctAnswerLength, quest,"correctanswerlength");
			maxima = XMLnode.NodeImportCData(maxima, quest, "maxima");
		}
		// Removes opening and closing tags whose names start with p or br, so "<p>5</p>" becomes
		// "5".
		text = text.replaceAll("\\<\\/*p[^\\>]*\\>", "");
		text = text.replaceAll("\\<\\/*br[^\\>]*\\>", "");
		this.feedback = feedback.getText();
		// Relative tolerance arrives as a fraction and is stored as a percent: tol 0.01 with type
		// 1 gives "1.0%", tol 0.5 with type 2 gives "0.5", and with type 3 gives "0.5g". Any other
		// type keeps the default.
		switch (toltype)
		{
		case TOL_REL: this.tolerance = "" + (tol*100) + "%"; break;
		case TOL_NOM: this.tolerance = "" + tol; break;
		case TOL_GEO: this.tolerance = "" + (tol) + "g" ; break;
		}
	}
	/** Konstruktor um eine Antwort aus einem String zu erzeugen
	 * @param parent
	 * @param text = csv oder db-txt des Element e.g. (=$x,feedback
	 */
	public Answer(SubQuestion parent, String text)
	{ this.parent= parent;
	
	  // A leading "=" sets fraction to 100 and "%n%" sets it to n; the rest becomes the working
	  // string. For example "%50%3.5#close" gives fraction 50 and continues with "3.5#close".
	  // Without a match the fraction stays 0.
	  Matcher m = Pattern.compile("(\\=|\\%\\d+\\%)(.*)").matcher(text);
	  if (m.find())
	  {
			MatchResult r = m.toMatchResult();
			if (r.group(1).equals("="))
				fraction = 100;
			else
			if (r.group(1).length()>0)
				fraction = Integer.parseInt(r.group(1).replaceAll("\\%", ""));
			else
				fraction = 0;
			text = r.group(2);
	  }
	  // The greedy first group splits at the last '#': "3.5#close" gives text "3.5" and feedback
	  // "close".
	  m = Pattern.compile("(.*)\\#(.*)").matcher(text);
	  if (m.find())
	  {
		MatchResult r = m.toMatchResult();
		this.text = r.group(1);
		this.feedback = r.group(2);
	  }
	  else
		this.text = text;
	  // Strips one pair of surrounding double quotes, so "\"a,b\"" becomes a,b.
	  if (this.text.startsWith("\"") && this.text.endsWith("\""))
		this.text = this.text.substring(1, this.text.length()-1);
	}
	
	/** Funktion liefert eine neue Kopie der Antwort zurück, optional mit ID
	 * 
	 * @return
	 */
	public Answer clone(SubQuestion parent, boolean cloneIDs)
	{
		 // copy fills a fresh answer attached to the new parent; the id is carried over only when
		 // cloneIDs is true, so by default the clone is persisted as a new row.
		 Answer ret = Answer.copy(this, new Answer(parent));
		 if (cloneIDs)
			ret.id = this.id;
		 return ret;
	}
	public Answer clone(SubQuestion parent)
	{
		 return clone(parent,false);
	}
	
	// Assigns fields directly rather than through setters, so no change notification fires. The
	// id, parent, erg, serverTxtHtml and MaximaSubFeld are not copied.
	public static Answer copy(Answer source, Answer dest)
	{
		dest.fraction = source.fraction;
		dest.format = source.format;
		dest.text = source.text;
		dest.feedback = source.feedback;
		dest.serverTXT = source.serverTXT;
		dest.tolerance = source.tolerance;
		dest.correctAnswerFormat = source.correctAnswerFormat;
		dest.correctAnswerLength = source.correctAnswerLength;
		dest.maxima = source.maxima;
		dest.answer = source.answer;
		dest.answerImg = source.answerImg;
		dest.einheit = source.einheit;
		dest.answerServer = source.answerServer;
		dest.answerServerImg = source.answerServerImg;
		dest.textHtml = source.textHtml;
		return dest;
	}
	
	// Forwards the change flag to the owning subquestion; without a parent it is a no-op.
	@Override
	public void setChanged()
	{	if (parent != null) parent.setChanged();
	}
	// Forwards the flag to the question two levels up, if both levels exist.
	public void setMaximaChanged(boolean maximaChanged)
	{	if (parent != null && parent.getParent() != null) parent.getParent().setMaximaChanged(maximaChanged);
	}
	// Converts the tolerance string to a number: "1.0%" gives 0.01, "0.5g" gives 0.5 and "0.2"
	// gives 0.2. Any text that does not parse gives 0.
	public double getDoubleTolerance()
    {
    	Matcher m = Pattern.compile("(.*)\\%").matcher(getTolerance());
    	if (m.find())
    	{
    		MatchResult result = m.toMatchResult();
    		try {
				return Double.parseDouble(result.group(1))/100;
			} catch (NumberFormatException e)	
			{
				return 0;
			}
    	} else
    	{
    		Matcher m1 = Pattern.compile("(.*)g").matcher(getTolerance());
    		if (m1.find())
        	{
        		MatchResult result = m1.toMatchResult();
        		try {
    				return Double.parseDouble(result.group(1));
    			} catch (NumberFormatException e)	
    			{
    				return 0;
    			}
        	}
    		
    	}
    	try {
			return Double.parseDouble(getTolerance());
		} catch (NumberFormatException e) {	}
    	return 0;
    }
	
	// Tests the suffixes in the same order as getDoubleTolerance, so the type and the number
	// always agree.
	public int gettolerancetype()
    {
    	if (Pattern.compile("(.*)\\%").matcher(getTolerance()).find())
    		return TOL_REL;
    	else
    	if (Pattern.compile("(.*)g").matcher(getTolerance()).find())
    		return TOL_GEO;
    	else
    		return TOL_NOM;
    }
		
	/** Konstruktor für Import Answer aus LETTO-XML in ein neues Objekt
	 * 
	 * @param parent: SubQuestion 
	 * @param n: das Node Element muss <answer> enthalten
	 */
	public Answer(SubQuestion parent, Node n)
	{ this.parent = parent;
	  // Reads the camel-case tags that toLettoXML writes, including the id, so the two round-trip.
	  NodeList c = n.getChildNodes();
	  for (int i=0;i<c.getLength();i++)
		{ Node quest = c.item(i);
		  id = XMLnode.NodeImportInt(id, quest, "id");
		  fraction = XMLnode.NodeImportDouble(fraction, quest, "fraction");
		  format = XMLnode.LettoImportCData(format, quest, "format");
		  text = XMLnode.LettoImportCData(text, quest, "text");
		  feedback = XMLnode.LettoImportCData(feedback, quest, "feedback");
		  tolerance = XMLnode.LettoImportCData(tolerance, quest, "tolerance");
		  correctAnswerFormat = XMLnode.NodeImportInt(correctAnswerFormat, quest, "correctAnswerFormat");
		  correctAnswerLength = XMLnode.NodeImportInt(correctAnswerLength, quest, "correctAnswerLength");
		  maxima = XMLnode.LettoImportCData(maxima, quest, "maxima");
		  answer = XMLnode.LettoImportCData(answer, quest, "answer");
		  einheit = XMLnode.LettoImportCData(einheit, quest, "einheit"); 
		} 
	// When the answer brings Maxima code but the question has none, the code moves to the question
	// and the answer keeps only the result variable. "a:2\nb:a*3" becomes question code unchanged
	// with answer maxima "b"; "a:2\na*3" becomes "a:2\nerg:a*3" with answer maxima "erg".
	if (maxima.length()> 0 && parent.getParent() != null && parent.getParent().getMaxima().length()==0)
		{
			String[] m = maxima.split("\\s*\\n\\s*"); String erg="erg";
			boolean ergfound=false;
			// Only the last non-empty line is examined, since it defines the result.
			for (int i=m.length-1;i>=0 && !ergfound;i--)
			{
				if (m[i].length()>0)
				{ ergfound=true;
					MatchResult mr = RegExp.findMatchFirst("^([^\\:]+)\\:.*", m[i]);
					if (mr==null)
						m[i] = "erg:"+m[i];
					else
						erg=mr.group(1);
				}
			}
			if (ergfound)
			{
			    maxima="";
				for (String ml : m)
				{ if (maxima.length()>0) maxima+="\n";
				  maxima +=ml;
				}
			    parent.getParent().setMaxima(maxima); 
			    maxima = erg;
			}
		}	  	
	}
	
	/** Funktion um eine Antwort ins LETTO-XML zu schreiben
	 * 
	 * @param t: Tiefe vom tab's
	 * @return
	 */
	public String toLettoXML(int t)
	{ String ret = XMLnode.tab(t)+"<answer>\n";
	
	// Writes every persistent field except parent, one tag per field at depth t+1.
	ret += XMLnode.XMLInt(t+1, "id", id);
	ret += XMLnode.XMLDouble(t+1, "fraction", fraction);
	ret += XMLnode.XMLCData(t+1, "format", format);
	ret += XMLnode.XMLCData(t+1, "text", text);
	ret += XMLnode.XMLCData(t+1, "feedback", feedback);
	ret += XMLnode.XMLCData(t+1, "tolerance", tolerance);
	
	ret += XMLnode.XMLInt(t+1, "correctAnswerFormat", correctAnswerFormat);
	ret += XMLnode.XMLInt(t+1, "correctAnswerLength", correctAnswerLength);
	ret += XMLnode.XMLCData(t+1, "maxima", maxima);
	ret += XMLnode.XMLCData(t+1, "answer", answer);
	ret += XMLnode.XMLCData(t+1, "einheit", einheit);
		
	ret+=XMLnode.tab(t)+"</answer>\n";
	return ret; 
	}
	
	/** FUNKTION um die Antworten der Moodle Fragen ins XML-Format zu exportieren.
	 * 
	 * @param expmode XMLmode LETTO oder MOODLE
	 * @param t int tiefe
	 * @param calc Fragetyp
	 * @return
	 */
	public String toXML(XMLnode.XMLMODE expmode, int t, QuestionType calc)
	{
		// A dataset number of -1 means no dataset, so no <angabe> block is written.
		return toXML(-1,expmode,t,calc);
	}
	
	// Whatever type is passed in, MoodleClozeCalc is used for the mode tag and for calcAnswer, so
	// calcAnswer never takes its multichoice branch here.
	public String toXML(int datasetNr, XMLnode.XMLMODE expmode, int t, QuestionType calc)
	{
		// der Export erfolgt immer als MoodleClozeCalc
		calc = QuestionType.MoodleClozeCalc;
		String ret = "";
		int toltype = gettolerancetype();
		double tol = getDoubleTolerance();
		ret += XMLnode.tab(t+2)+"<answer";
		ret += " fraction=\""+fraction+"\"";
		if (format.length()>0)
			ret += " format=\""+format+"\"";
		ret += ">\n";
		// Text answers are written as XHTML with variables substituted in standard mode, as
		// Moodle-ready CDATA in moodle mode, and raw otherwise.
		if (parent.getMode() == SQMODE.TEXT)
		{ if (expmode == XMLnode.XMLMODE.standard)
			ret += XMLnode.XMLXHTML(t+3, "text", HTMLtool.StringToXML(HTMLnode.replaceVarsXHTML(text, parent.getParent().getVars())));
		  else 
		  if (expmode == XMLnode.XMLMODE.moodle)
			ret += XMLnode.XMLCData(t+3, "text", HTMLParser.GUIToXML(HTMLnode.replaceVarsXHTML(text, parent.getParent().getVars())));
		  else
		    ret += XMLnode.XMLCData(t+3, "text", text);			
		}
		else
		{ if (expmode == XMLnode.XMLMODE.standard)
			ret += XMLnode.XMLXHTML(t+3, "text", HTMLtool.StringToXML(HTMLnode.replaceVarsXHTML(text, parent.getParent().getVars())));
		  else
		    ret += XMLnode.XMLString(t+3, "text", text);			
		}
		// Moodle output leaves out the LETTO-specific answer and mode tags.
		if (expmode != XMLnode.XMLMODE.moodle) 
		{	ret += XMLnode.XMLTagText(t+3, "answer", answer);	
			ret += XMLnode.XMLInt(t+3, "mode", calc.ordinal());
		}
		// Tolerance is written as a number plus type: "2%" gives tolerance 0.02 and type 1, which
		// the Moodle import constructor turns back into "2.0%".
		if (parent.getMode() == SQMODE.CALCULATED)
		{ ret += XMLnode.XMLDouble(t+3, "tolerance", tol);
		}
		if (parent.getMode() == SQMODE.CALCULATED)
		{	ret += XMLnode.XMLInt(t+3, "tolerancetype", toltype);
			ret += XMLnode.XMLInt(t+3, "correctanswerformat", correctAnswerFormat);
			ret += XMLnode.XMLInt(t+3, "correctanswerlength", correctAnswerLength);
		}
		ret += XMLnode.XMLMaxima(t+3, "maxima", maxima,expmode);
		ret += XMLnode.tab(t+3)+"<feedback format=\"html\">\n";
		ret += XMLnode.XMLCData(t+4, "text", feedback);
		ret += XMLnode.tab(t+3)+"</feedback>\n";
		// Standard mode adds the dataset variables, if a dataset number is given, and always the
		// computed result from calcAnswer.
		if (expmode == XMLnode.XMLMODE.standard)
		{ if (datasetNr > -1)
		  { ret += XMLnode.tab(t+3)+"<angabe>\n";
		    for (String key : parent.getParent().getVars().keySet())
		    { ret += XMLnode.tab(t+4)+"<var name=\""+key+"\">"+parent.getParent().getVars().getString(key)+"</var>\n";  }
		    ret += XMLnode.tab(t+3)+"</angabe>\n";
		  }
		  ret += XMLnode.tab(t+3)+"<ergebnis>";
		  ret += calcAnswer(datasetNr, calc); 
		  ret += XMLnode.tab(t+3)+"</ergebnis>\n";
		}
		ret += XMLnode.tab(t+2)+"</answer>\n";		
		return ret;
	}

	/** FUNKTION um die Antworten der Moodle Fragen ins TEX-Format ins Latex Format damit sie in der PDF ausgegeben werden.
	 * 
	 * @param printmode für Angabe oder Loesungen
	 * @param calc Fragetyp, MoodleCalculated_Multi für MultiChoice Fragen
	 * @return
	 */
	public String toTEX(int datasetNr, Tex.PRINTMODE printmode, QuestionType calc) 
	{
		return toTEX(datasetNr,printmode,calc,"");
	}
	
	// The einheit parameter is the target unit for formatting the result, not the answer's own
	// unit field.
	public String toTEX(int datasetNr, Tex.PRINTMODE printmode, QuestionType calc, String einheit) 
	{
		String ret = "";
		ret += "\\begin{minipage}{\\textwidth}";  
		// Chooses the tick column. For multichoice with results: "(x)" above 99.9, "( )" below
		// 0.1, and otherwise "(x)" or "(50)" in formula mode. Other types print the truncated
		// fraction, where the +0.01 turns 99.999 into 100.
		if (calc == QuestionType.MoodleCalculated_Multi && printmode.ergebnis())
	 	{   if (fraction > 99.9) 
		    { ret += Tex.minipage("(x)", "10mm"); }
		    else
		    	if (fraction < 0.1) 
		    	{ ret += Tex.minipage("( )", "10mm"); }
		    	else
		    	{ String symb = "x"; if (printmode.formel()) symb =""+((int)fraction);
		    	  ret += Tex.minipage("("+symb+")", "10mm"); 
		    	}
	 	} else if (calc == QuestionType.MoodleCalculated_Multi) 
	 		{ ret += Tex.minipage("( )", "10mm"); }
	    else if (printmode.ergebnis()) 
	 		{ ret += Tex.minipage("("+(int)(fraction+0.01)+")","10mm"); }
		// Calculated answers are evaluated against the question variables and printed in the
		// target unit; any exception prints "Berechnungsfehler" instead of stopping the export.
		if (parent.getMode() == SQMODE.CALCULATED) 
		{ if (text.length()>0)
		  { try {
				ZielEinheit ze = new ZielEinheit(einheit, parent.getParent().getLettoDatasetDefinitions());
				CalcErgebnis erg = getParent().getParent().calcLoesung(parent.getParent().getVars(), text, new ZielEinheit(einheit, parent.getParent().getLettoDatasetDefinitions()), getToleranz(), true);
				ret += "$"+erg.toTex(ze)+"$";
			} catch (Exception e) {	ret += "Berechnungsfehler"; }
		  }
		  else 
			ret += Tex.stringToTex(text,false);
		  // The raw tolerance string is appended, as in "± 1.0%", except for multichoice.
		  if (getDoubleTolerance()>0 && calc != QuestionType.MoodleCalculated_Multi)
			ret += " $\\pm$ "+ Tex.stringToTex(tolerance,false);
		} else
		{ String wd= "0.5\\textwidth"; 
		  String rule="";
		  if (calc == QuestionType.MoodleCalculated_Multi) rule ="";
		  else rule = "\\rule{0mm}{0mm}\\\\";
		  ret += Tex.minipage(rule+new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.TEXA, null, parent.getParent(), -1),wd); 
		}
		String angabe ="";
		// Lists the dataset variables as key:value, leaving out the physical constants.
		if (datasetNr>-1)
		{ VarHash consts = Calculate.getConstants(Calculate.CONST.PHYSIC);
		  for (String key : parent.getParent().getVars().keySet())
		  {	if (!consts.containsKey(key))
		      angabe += key+":"+parent.getParent().getVars().getString(key)+"$ "; 
		  }
		}
		// Formula mode prints the givens and the Maxima commands in blue; without Maxima code, a
		// short text under 80 characters is shown instead. The CalcMaxima instance is closed after
		// both parts.
		if (parent.getMode() == SQMODE.CALCULATED && printmode.formel()) 
		{ CalcMaxima m = new CalcMaxima(PARSER.MAXIMA,parent.getParent().isUseSymbolicMode(),parent.getParent());
		  if ( angabe.replaceAll("\\s", "").length() > 0)
		  { ret += "\n\n"+Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
		 	ret += m.maximaToTex(angabe, parent.getParent().getVars(),parent.getParent());
		  	ret += "\\end{minipage}";
		  }
		  if ( maxima.replaceAll("\\s", "").length() > 0)
		  { ret += "\n\n"+Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
		    ret += m.maximaToTex(maxima, parent.getParent().getVars(),parent.getParent());
		    ret += "\\end{minipage}";
		  } else if (text.length()<80 && text.replaceAll("\\s", "").length()>0)
		  {	ret += "\n\n"+Tex.skip(10)+" \\begin{minipage}{0.9\\textwidth}\\color{blue}";
		    ret += Tex.stringToTex(text,false);
		    ret += "\\end{minipage}"; 
		  }
		  m.close();
		}
		ret += "\\end{minipage}";	
		return ret;
	}
	// Produces the result for export. Calculated multichoice renders the text as HTML, other
	// calculated answers evaluate the formula numerically with the answer's tolerance, and
	// non-calculated answers render the HTML for the dataset. An empty formula yields "", and an
	// evaluation error yields "Berechnungsfehler".
	public String calcAnswer(int datasetNr,QuestionType calc) {
		String ret = "";
		if (parent.getMode() == SQMODE.CALCULATED)
		{ if (calc == QuestionType.MoodleCalculated_Multi)
		  { ret = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.TEXN, null, parent.getParent(), datasetNr);
		  }
		  else
		  if (text.length()>0)
			try {
				ret = ParserCache.getCache().calculate(text, parent.getParent().getVars(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG, getToleranz(),getParent().getParent())).toString();
			} catch (Exception e) {
				ret = "Berechnungsfehler"; 
			}
		  else ret = text;
		}	 
		else
		{ HTMLmain h = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
		  ret =  h.toString(HTMLMODE.TEXN, null,parent.getParent(), datasetNr);
		}
		return ret;
	}

	// Without multichoice the type is null, which takes the non-multichoice branches; -1 means no
	// dataset variables are listed.
	public String toTEX(Tex.PRINTMODE printmode, boolean multichoice) 
	{
		QuestionType mode=null;
		if (multichoice) mode=QuestionType.MoodleCalculated_Multi;
		return toTEX(-1,printmode, mode);
	}
	
	
	// Returns "" when the text is a number and rewrites it in place through Werte.doubleToString;
	// this bypasses setText, so no change is signalled. Otherwise it returns an error message.
	public String CheckQuestionNumeric() 
	{
		String ret = "";
		if (!Werte.isDouble(text))
		{ ret += text+" ist nicht numerisch!!\n";
		}
		else
		{ text = Werte.doubleToString(Double.parseDouble(text));
		}
		if (ret.length()>0) return ret;
		return ret;
	}
	// Returns "" only if every fraction lies in [-100, 100] and at least one is exactly 100. {100,
	// -50} passes, while {50, 50} and an empty list fail.
	public static String check100(List<Answer> answers) 
	{
		String ret = "";
		boolean is100=false;
		for (Answer a : answers)
		{
			 if (a.fraction<-100.0 || a.fraction>100.0)
				 return "Prozentwert ungültig!!";
			 else if (a.fraction==100.0)
					is100 = true; 
		}
		if (!is100 ) return "Mindestens eine Antwort muss 100% haben!!";
		return ret;
	}
	// Builds the cloze string: "=" above 99, "%50.0%" for fraction 50, then the answer, then
	// "#feedback" when the feedback is longer than one character and the question is not
	// MoodleClozeCalc.
	public String toXML() {
		String ret = "";
		if (fraction>99) ret += "="; else if (fraction>0) ret += "%"+fraction+"%";
		ret += answer;
		if (feedback.length()>1 && (parent.getParent().getQuestionType()!=QuestionType.MoodleClozeCalc))
			ret += "#"+feedback;
		return ret;
	}
	// These characters are cloze syntax, so they must not appear in the answer or feedback; the
	// problems found are joined into one string, empty when there are none.
	public String CheckQuestion(SQMODE choice) 
	{
		String ret ="";
		if (answer.matches("(?s).*[=\\#\\~\\{\\}].*"))
			ret += "=#~{} in Antwort nicht erlaubt!";
		if (feedback.matches("(?s).*[=\\#\\~\\{\\}].*") && (parent.getParent().getQuestionType()!=QuestionType.MoodleClozeCalc))
			ret += "=#~{} in Feedback nicht erlaubt!";
		if (fraction<0 || fraction>100)
			ret += "fraction ungültig!";
		return ret;
	}
	// Writes a matching-style subquestion element; an empty text becomes <text/>.
	public String toXML(int t) {
		String ret = "";
		ret += XMLnode.tab(t)+"<subquestion";
		if (format.length()>0) ret += " format=\""+format+"\"";
		ret += ">\n";
		if (text.length()<1)
			ret += XMLnode.tab(t+1)+"<text/>\n";
		else
			ret += XMLnode.tab(t+1)+"<text><![CDATA["+this.text+"]]></text>\n";
		ret += XMLnode.XMLTagText(t+1, "answer", answer);
		ret += XMLnode.tab(t)+"</subquestion>\n";
		return ret;
	}
	public boolean isCheck() {
		return (fraction>0);
	}
	// In single choice every sibling, including this answer, is first set to -100, so this
	// answer's 100 must come afterwards. Other modes map true and false to 100 and -100.
	public void setCheck(boolean serverCB) {
		 if (parent != null && parent.getMode()==SQMODE.SINGLECHOICE)
		 {
			 parent.getAnswers().forEach(a->a.setFraction(-100));
			 setFraction(100);
		 }
		 else
		 setFraction(serverCB?100:-100);
	}
	// "" and "0" mean unchecked; any other value counts as checked.
	public boolean isServerCB() {
		return !(serverTXT.equals("") || serverTXT.equals("0"));
	}
	public void setServerCB(boolean serverCB) {
		setServerTXT(serverCB?"1":"0");
	}
	// The fraction is truncated first, so 0.5 counts as a wrong choice that must stay unchecked.
	// Positive answers need serverTXT "1", and the others need "0" or "".
	public boolean isAnswerOK()
	{
		int x = (int)getFraction();
		if (x>0 && serverTXT.equals("1"))
			return true;
		else
		if (x<=0 && (serverTXT.equals("0") || serverTXT.equals("")))
			return true;
		else
			return false;
	}
	public String getColorClassMatching()
	{
		return isAnswerMatchingOK()?"ergTrue":"ergFalse";
	}
	// Exact string equality, or no server answer when the text is empty too.
	public boolean isAnswerMatchingOK() {
		return answer.equals(answerServer) || (answerServer.isEmpty() && text.isEmpty());
	}
	public String getColorClass() {
		return isAnswerOK()?"ergTrue":"ergFalse";
	}
	
	public String getServerTXT() {
		return serverTXT;
	}
	public void setServerTXT(String serverTXT) {
		this.serverTXT = serverTXT;
	}
	public void setAnswerServer(String answerServer) {
		this.answerServer = answerServer;
	}
	public String getAnswerServer() {
		return answerServer;
	}
	public void setAnswerServerImg(String answerServerImg) {
		this.answerServerImg = answerServerImg;
	}
	public String getAnswerServerImg() {
		return answerServerImg;
	}
	public void setAnswerImg(String answerImg) {
		this.answerImg = answerImg;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public SubQuestion getParent() {
		return parent;
	}
	public void setParent(SubQuestion parent) {
		this.parent = parent;
	}
	// Truncates toward zero: 33.3 gives 33.
	public int getGrade() {
		return (int)fraction;
	}
	public void setGrade(int grade) {
		setFraction(grade);
	}
	public double getFraction() {
		return fraction;
	}
	public void setFraction(double fraction) {
		if (this.fraction != fraction) setChanged();
		this.fraction = fraction;
	}
	// The CalcToleranz value is multiplied by 100 and compared before storing, like the double
	// overload.
	public void setFraction(String fraction) {
		double f = (new CalcToleranz(fraction)).getToleranz()*100;
		if (this.fraction != f) setChanged();
		this.fraction = f;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		if (!this.format.equals(format)) setChanged();
		this.format = format;
	}
	public String getText() {
		return text; 
	}
	public String getTextUml() {
		return text; 
	}

	public void setTextHtml(String textHtml)
	{ this.textHtml = textHtml;		
	}
	
	public String getTextHtml() {
		return textHtml!=null?textHtml:text; 
	}
	// Compares the untrimmed value but stores it trimmed, with null becoming "".
	public void setText(String text) {
		if (!this.text.equals(text)) setChanged();
		this.text = text!=null?text.trim():"";
	}
	public String getFeedback() {
		return feedback;
	}
	public void setFeedback(String feedback) {
		if (feedback != this.feedback) setChanged();
		this.feedback = feedback;
	}
	public String getTolerance() {
		return tolerance;
	}
	// A tolerance change also flags the question's Maxima as changed, since calcAnswer and toTEX
	// pass the tolerance into the calculation.
	public void setTolerance(String tolerance) {
		if (!this.tolerance.equals(tolerance)) { setChanged(); setMaximaChanged(true); }
		this.tolerance = tolerance;
	}
	public int getCorrectAnswerFormat() {
		return correctAnswerFormat;
	}
	public void setCorrectAnswerFormat(int correctAnswerFormat) {
		if (this.correctAnswerFormat != correctAnswerFormat) setChanged();
		this.correctAnswerFormat = correctAnswerFormat;
	}
	public int getCorrectAnswerLength() {
		return correctAnswerLength;
	}
	public void setCorrectAnswerLength(int correctAnswerLength) {
		if (this.correctAnswerLength != correctAnswerLength) setChanged();
		this.correctAnswerLength = correctAnswerLength;
	}
	public String getMaxima() {
		return maxima;
	}
	// The question-level flag is set inside a try block, so a missing parent does not stop the
	// assignment.
	public void setMaxima(String maxima) {
		if (!this.maxima.equals(maxima)) 
		{ setChanged();
		  try { parent.getParent().setMaximaChanged(true); } catch (Exception e) {}
		}
		this.maxima = maxima;
	}
	public String getAnswer() {
		return answer;  
	}
	public String getAnswerImg() {
		// Without a separate HTML answer, the plain answer is returned (as getTextHtml does for the text).
		return answerImg!=null && !answerImg.isEmpty() ? answerImg : answer;
	}
	public void setAnswer(String answer) {
		if (!this.answer.equals(answer)) setChanged();
		this.answer = answer!=null?answer.trim():"";
	}
	// Comma-joined fraction, answer, server answer and text, e.g. "100.0,5,4,x".
	public String toString() {
		return this.fraction+","+this.answer+","+this.answerServer+","+this.text;
	}
	public String getEinheit() {
		return einheit;
	}
	
	// Attaches a formula symbol when the trimmed Maxima code is a bare identifier such as "U1", or
	// a call whose name contains opt around one identifier, such as "unitopt(x)". Other code
	// leaves the symbol unset.
	public ZielEinheit getZielEinheit() {
		ZielEinheit ze = new ZielEinheit(einheit, parent.getParent().getLettoDatasetDefinitions());
		String maxima = getMaxima().trim();	
		Matcher m;
		
		if ( (m = pFZ.matcher(maxima)).find() )
			ze.setFormelzeichen(m.group("fz"));				// answer = x oder y
		else
		if ( (m = pFZopt.matcher(maxima)).find() )			// answer = opt(x) oder opt(y) ...
			ze.setFormelzeichen(m.group("fz"));
		return ze; 
	}

	// Identifiers must start with a letter and then may contain letters, digits and underscores.
	private static Pattern pFZ    = Pattern.compile("^(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)$");					// answer = x, oder y oder z
	private static Pattern pFZopt = Pattern.compile("^[a-zA-Z]*opt[a-zA-Z]*\\(\\s*(?<fz>[a-zA-Z]+[a-zA-Z0-9_]*)\\s*\\)$");		// answer = opt(x) oder unitopt(x) oder optx(y) etc

	// For calculated and numerical question types, a changed unit replaces the question's whole
	// unit list with one MoodleUnit built from this unit and 1.
	public void setEinheit(String einheit) {
		if (einheit != this.einheit) 
		{
			QuestionType qTyp = parent.getParent().getQuestionType();

			if (qTyp == QuestionType.MoodleCalculated || qTyp == QuestionType.MoodleCalculated_Multi || qTyp == QuestionType.MoodleCalculated_Simple
				|| qTyp == QuestionType.MoodleNumerical)
			{
				List<MoodleUnit> ul = new ArrayList<>();
				ul.add(new MoodleUnit(einheit,1));
				parent.getParent().setUnitList(ul);
			}
			setChanged();
		}
		this.einheit = einheit;
	}
	public CalcErgebnis getErg() {
		return erg;
	}
	public void setErg(CalcErgebnis erg) {
		this.erg = erg;
	}
	
	// A new CalcToleranz is built from the current string on each call, so it always reflects
	// setTolerance.
	public CalcToleranz getToleranz()
	{ return new CalcToleranz(tolerance);
	}
	public String getServerTxtHtml() {
		return serverTxtHtml;
	}
	public void setServerTxtHtml(String serverTxtHtml) {
		this.serverTxtHtml = serverTxtHtml;
	}
}
