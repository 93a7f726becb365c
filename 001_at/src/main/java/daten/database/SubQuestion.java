/*
 * Models one scorable part of a question as a JPA entity: points, answer mode, answer list, plugin
 * settings and links to competences. It is built from Moodle-style XML, the LETTO XML written by
 * toLettoXML, or bracketed cloze strings, and can be written back to each of these forms. During a
 * test, setAnswerTextSubQuest decodes a student's raw input into transient state on the answers
 * (server texts, ticked flags, matching assignments). getAnswerTextSubQuest encodes that state
 * back into one string, which score() grades according to the mode; toTex renders question, input
 * and solution as LaTeX. The matching UI shares the order arrays reihenfolge and
 * reihenfolgeZuordnung and the lazily built MatchingInfo cache, which must be reset to null
 * whenever assignments change. Persistent setters report changes through setChanged to the parent
 * question.
 */
package daten.database;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.testquestion.dto.renderedQuestion.SchieberSetting;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.enums.Score;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;

import daten.moodle.ScoreInfo;
import daten.tools.VectorTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.primefaces.event.DragDropEvent;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Unterfrage einer Frage
 */
@Entity
@Table(name = "subquestion")
@NamedQueries({@NamedQuery(name = "SubQuestion.findAll",query = "SELECT q FROM SubQuestion q")})
public class SubQuestion implements LettoSubQuestion, Serializable, Changeable, XMLsaveable {

    // Element name used for the opening and closing tags in toLettoXML.
    public static final String XMLTAG = "subquestion";

    // Generated by JPA. The value 0 means the row has not been stored yet, and equals falls back
    // to object identity in that case.
    @Id @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name="ID", unique = true, nullable = false)
    private long id;                 // interne Fragen-ID
    //-------------------------------------------------------------------------------
    private double grade = 0;                     // Punkte der Frage, kann auch 0 sein (Musterlösung)
    //-------------------------------------------------------------------------------
    private SQMODE mode = SQMODE.CALCULATED;
    //-------------------------------------------------------------------------------
    @Enumerated (EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;
    //-------------------------------------------------------------------------------
    @Enumerated (EnumType.ORDINAL)
    private Schwierigkeit schwierigkeit = Schwierigkeit.Normal;
    //-------------------------------------------------------------------------------
    @Column(length = 80)
    private String name = "";
    //-------------------------------------------------------------------------------
    @Lob
    private String pluginInfo = "";	// Plugin und Parameter als String
    //-------------------------------------------------------------------------------
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn
    private List<Answer> answers = new Vector<>();
    //-------------------------------------------------------------------------------
    @OneToMany(mappedBy = "subQuestionOld", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
    private List<TestAnswerSubQuestion> antwortenSubquestionsOld = new ArrayList<>();
    //-------------------------------------------------------------------------------
    @Lob
    private String maxima = "";
    //-------------------------------------------------------------------------------
    @ManyToOne
    @CascadeOnDelete
    private Question parent;      // parent question

    //-------------------------------------------------------------------------------
    @OneToMany(mappedBy = "subQuestion", cascade=CascadeType.ALL, orphanRemoval=true)
    public List<KompetenzSubquestion> kompetenzenLink = new ArrayList<>();

    // Zwischenergebnisse während der Eingabe der Antworten:
    //-------------------------------------------------------------------------------
    @Transient
    private CalcErgebnis erg;             // Zwischenlösung

    //-------------------------------------------------------------------------------
    @Transient
    public List<List<Value>> matrixInp = null;  // ObjektModell des MatrixInputs
    //-------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------
    @Transient
    protected int[] reihenfolge;
    //-------------------------------------------------------------------------------
    @Transient
    private int[] reihenfolgeZuordnung;


    //-------------------------------------------------------------------------------
	@Transient
	private String textFeedback = "";

    // temporäre Ergebnisstrukturen
	//-------------------------------------------------------------------------------
	@Transient
	public CalcErgebnis erg1[];
	//-------------------------------------------------------------------------------
	@Transient
	private Score scored = Score.NotScored;
	//-------------------------------------------------------------------------------
	@Transient
	private String scoreText = "";	// Ausgabe bei Schularbeit
	//-------------------------------------------------------------------------------
	@Transient
	private String scoreInfo = "";	// Ausgabe bei Schularbeit
	//-------------------------------------------------------------------------------
	@Transient
	private String pluginInputImage = "";	// Image für InputElement
	//-------------------------------------------------------------------------------
	@Transient
	private PluginDto pluginDto;	// pluginDto
	//-------------------------------------------------------------------------------
	@Transient
	private MatchingInfo matchingInfos = null;
	//-------------------------------------------------------------------------------
	@Transient
	private String answerText;	// Eingabe des Schülers
	//-----------------------------------------------------------------------------


	//-------------------------------------------------------------------------------
    public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
    	// setChanged runs only when the enum constant actually differs. The field is assigned
    	// either way.
    	if (shuffleAnswers != this.shuffleAnswers) setChanged();
		this.shuffleAnswers = shuffleAnswers;
	}
	//-------------------------------------------------------------------------------
	public void setSchwierigkeit (Schwierigkeit schwierigkeit) {
		if (schwierigkeit != this.schwierigkeit) setChanged();
		this.schwierigkeit = schwierigkeit;
	}
	//-------------------------------------------------------------------------------
	public List<AntwortenMischen> getAntwortenMischen()
	{
		// The selectable options depend on the current mode, so they change when setMode is
		// called.
		return AntwortenMischen.getAntwortenMischen(this.mode);
	}
	//-------------------------------------------------------------------------------
	public List<Schwierigkeit> getSchwierigkeiten()
	{
		return Schwierigkeit.getSchwierigkeiten(this.mode);
	}
	//-------------------------------------------------------------------------------
	public void removeKompetenz(Kompetenz k,EntityManager em)
	{
		// Removes every link to k, not just the first one, because the loop continues after a
		// match. Removing through the iterator avoids a concurrent modification error. When an
		// EntityManager is passed, each removal is deleted in its own transaction.
		Iterator<KompetenzSubquestion> iterator = this.kompetenzenLink.iterator();
		while (iterator.hasNext())
		{
			KompetenzSubquestion kl = iterator.next();
			if (kl.getKompetenz().equals(k))
			{
				iterator.remove();
				setChanged();
				
				if (em != null)
				{
					em.getTransaction().begin();
					em.remove(kl);
					em.getTransaction().commit();
				}
			}
		}
	}
	//-------------------------------------------------------------------------------
	public void changeKompetenz(Kompetenz k, Level level, EntityManager em)
	{
		// Only the first link to k gets the new level, then the method returns. If no link exists,
		// nothing changes and setChanged is not called.
		Iterator<KompetenzSubquestion> iterator = this.kompetenzenLink.iterator();
		while (iterator.hasNext())
		{
			KompetenzSubquestion kl = iterator.next();
			if (kl.getKompetenz().equals(k))
			{
				kl.setLevel(level);
				if (em != null)
				{
					em.getTransaction().begin();
					em.merge(kl);
					em.getTransaction().commit();
				}
				setChanged();
				return;
			}
		}
	}
	//-------------------------------------------------------------------------------
	public void addKompetenz(Kompetenz k, Level level, EntityManager em)
	{
		// Links are matched by Kompetenz.equals. When a link already exists, the level argument is
		// ignored and the stored level stays as it is.
		Iterator<KompetenzSubquestion> iterator = this.kompetenzenLink.iterator();
		while (iterator.hasNext())
		{
			KompetenzSubquestion kl = iterator.next();
			if (kl.getKompetenz().equals(k))
			{
				return; // schon vorhanden nichts machen -> return ohne dem weiterhin auf changed
			}
		}
		// The new link points back to this sub question as its owner. It is persisted in its own
		// transaction only when an EntityManager is given.
		KompetenzSubquestion n = new KompetenzSubquestion(this, k, level);
		this.getKompetenzenLink().add(n);
		setChanged();

		if (em != null)
		{
			em.getTransaction().begin();
			em.persist(n);
			em.getTransaction().commit();
		}
	}
	//-------------------------------------------------------------------------------
	public SubQuestion()
	{
		// The list field starts as a Vector, but this constructor and the parent constructor
		// replace it with an ArrayList.
		answers = new ArrayList<>();
	} // constructor für JPA
	//-------------------------------------------------------------------------------
    public SubQuestion(Question parent) {
		this.answers = new ArrayList<>();
		this.parent = parent;
	}
	//-------------------------------------------------------------------------------
	public SubQuestion(Question parent,Answer...answers)
    {
        // Keeps the Vector from the field initialiser and sets this object as each answer's
        // parent. An empty argument list leaves no answers.
        for (Answer a:answers) {
            this.answers.add(a);
            a.setParent(this);
        }
        this.parent = parent;
    }
	//-------------------------------------------------------------------------------
	public SubQuestion(String text, String name, Question parent)
	{
		// Parses the first "{grade:MODE:answers}" block in text. For "{1.5:X:a~b}" the grade is
		// 1.5, the mode is SQMODE.parse("X"), and the answers are "a" and "b". Answers made only
		// of whitespace are skipped. Without a match, grade 0, mode CALCULATED and an empty answer
		// list remain.
		this.parent = parent;
        this.name = name;
        String nr = "";
        String nu = "";
        String aw = "";
        try {
            Matcher m = Pattern.compile("\\{(\\d+\\.?\\d*)\\:([^\\:]+)\\:(.+)\\}").matcher(text);
            if (m.find()) {
                MatchResult r = m.toMatchResult();
                nr = r.group(1);
                nu = r.group(2);
                aw = r.group(3);
                this.grade = Double.parseDouble(nr);
                this.mode = SQMODE.parse(nu);
                String[] a = aw.split("\\~");
                for (String s : a) {
                    if (s.replaceAll("\\s","").length()>0)
                        this.answers.add(new Answer(this, s));
                }
            }
        } catch (IllegalStateException e) {
        }
	}
	//-------------------------------------------------------------------------------
	public SubQuestion (Question parent, Node n, XMLnode.XMLMODE XMLmode) {
		// Reads the name attribute, then offers every child node to each import helper, passing
		// the current field value in as the fallback. Only element children named "answer" become
		// Answer objects.
		this.parent = parent;
		NamedNodeMap attr = n.getAttributes();
		for (int j=0;j<attr.getLength();j++) {
			name = XMLnode.NodeImportAttribut(name, attr.item(j),"name");
		}
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node quest = c.item(i);
			grade      = XMLnode.NodeImportDouble (grade,quest,"grade");
			mode       = SQMODE.parse(XMLnode.NodeImportInt(mode.ordinal(), quest, "mode"));
			maxima     = XMLnode.NodeImportCData(maxima,quest,"maxima");
			// These setters call setChanged, so building from XML can mark the parent question as
			// changed when a value differs from the default.
			setShuffleAnswers (AntwortenMischen.getType(XMLnode.NodeImportInt(getShuffleAnswers().ordinal(), quest, "shuffleanswers")));
			setSchwierigkeit (Schwierigkeit.getType(XMLnode.NodeImportInt(getSchwierigkeit().ordinal(), quest, "schwierigkeit")));
			if (quest.getNodeName().equals("answer") && quest.getNodeType()==Node.ELEMENT_NODE) {
				answers.add(new Answer(this,quest,XMLmode));
			}
		}
	}
	//-------------------------------------------------------------------------------
	public SubQuestion (Question parent, Node n) {
		// Counterpart of toLettoXML. A sub-question-level "einheit" becomes the unit of each
		// answer that has none of its own, but only for answers read after the einheit node,
		// because it is applied when each answer is created.
		this.parent = parent;
		String einheit = "";
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node quest = c.item(i);
			this.id = XMLnode.NodeImportLong(this.id, quest,"id");
			this.grade      = XMLnode.NodeImportDouble (grade,quest,"grade");
			this.mode       = SQMODE.parse(XMLnode.NodeImportInt(this.mode.ordinal(), quest, "mode"));
			this.name       = XMLnode.LettoImportCData(this.name,quest,"name");
			this.maxima     = XMLnode.LettoImportCData(this.maxima,quest,"maxima");
			einheit         = XMLnode.LettoImportCData(einheit,quest,"einheit");
			this.pluginInfo = XMLnode.LettoImportCData(this.pluginInfo,quest,"plugininfo");
			this.pluginInputImage = XMLnode.LettoImportCData(this.pluginInputImage,quest,"plugininputimage");
			setShuffleAnswers (AntwortenMischen.getType(XMLnode.NodeImportInt(getShuffleAnswers().ordinal(), quest, "shuffleanswers")));
			setSchwierigkeit (Schwierigkeit.getType(XMLnode.NodeImportInt(getSchwierigkeit().ordinal(), quest, "schwierigkeit")));
			if (quest.getNodeName().equals("answer") && n.getNodeType()==Node.ELEMENT_NODE) {
				Answer a = new Answer(this,quest);
				if (a.getEinheit().length()==0) a.setEinheit(einheit);
				answers.add(a);	
			}

		}
	}
	//-------------------------------------------------------------------------------
	public SubQuestion (PluginSubQuestionDto dto) {
		// Always throws, so this constructor cannot produce an object.
		throw new RuntimeException("Generation of SubQuestion from PluginSubQuestionDto is not actually implemented!");
	}
	//-------------------------------------------------------------------------------
	public PluginSubQuestionDto toPluginSubQuestionDto(){
    	// The transfer object carries only the name and the grade. Answers and mode are not
    	// included.
    	return new  PluginSubQuestionDto(this.getName(),this.getGrade());
	}
	//-------------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj) {
		// An object of another class is never equal. If the other side has id 0, object identity
		// decides; otherwise the ids are compared. hashCode combines id and name.
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SubQuestion q = (SubQuestion) obj;
		if (q.id == 0) return super.equals(obj);
		return q.getId() == id;
	}
	//-------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		return Objects.hash(id,name);
	}
	//-------------------------------------------------------------------------------
	public String toLettoXML(int tabs) {
		// Writes one element per field, each indented one level deeper. The answers follow as
		// nested elements produced by Answer.toLettoXML. Null shuffle or difficulty values are
		// left out.
		String ret = XMLnode.tab(tabs)+"<"+XMLTAG+">\n";
		ret += XMLnode.XMLInt(tabs+1,"id",id);
		ret += XMLnode.XMLDouble(tabs+1,"grade",grade);
		ret += XMLnode.XMLInt(tabs+1,"mode",mode.ordinal());
		ret += XMLnode.XMLCData(tabs+1,"name",name);
		ret += XMLnode.XMLCData(tabs+1,"maxima",maxima);
		ret += XMLnode.XMLCData(tabs+1,"plugininfo",pluginInfo);
		ret += XMLnode.XMLCData(tabs+1,"plugininputimage",pluginInputImage);
		if (shuffleAnswers!=null) 	ret += XMLnode.XMLInt(tabs+1,"shuffleAnswers",shuffleAnswers.getId());
		if (schwierigkeit!=null) 	ret += XMLnode.XMLInt(tabs+1,"schwierigkeit",schwierigkeit.getId());
		for (Answer a : answers)
			ret += a.toLettoXML(tabs + 1);
		ret +=XMLnode.tab(tabs)+"</"+XMLTAG+">\n";
		return ret;
	}
	//-------------------------------------------------------------------------------
    @Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// The name goes into the attribute as it is. Child elements are indented at tabs+3 and the
		// answers block is built by XMLnode.XMLAnswers with no XML mode.
		xml.add(XMLnode.tab(tabs+2)+"<subquestion name=\""+getName()+"\">");
		xml.add(XMLnode.XMLDouble(tabs+3,"grade",grade));
		xml.add(XMLnode.XMLInt(tabs+3,"mode",mode.ordinal()));
		xml.add(XMLnode.XMLCData(tabs+3,"maxima",maxima));
		xml.add(XMLnode.XMLAnswers(getAnswers(),null,tabs+1));
		xml.add(XMLnode.tab(tabs+2)+"</subquestion>");
	}
	//-------------------------------------------------------------------------------
	public String toXML(XMLnode.XMLMODE mode, int tabs) {
		String ret = "";
		ret +=XMLnode.tab(tabs+2)+"<subquestion name=\""+getName()+"\">\n";
		ret += XMLnode.XMLDouble(tabs+3,"grade",grade);
		ret += XMLnode.XMLInt(tabs+3,"mode",this.mode.ordinal());
		ret += XMLnode.XMLCData(tabs+3,"maxima",maxima);
		ret += XMLnode.XMLAnswers(getAnswers(), mode, tabs + 1);
		ret +=XMLnode.tab(tabs+2)+"</subquestion>\n";
		return ret;
	}
	//-------------------------------------------------------------------------------
	public SubQuestion clone (Question parent, boolean cloneIDs)
	{
		// Copies into a fresh object with the given parent. The id is carried over only when
		// cloneIDs is true; otherwise it stays 0 and the copy counts as unsaved.
		SubQuestion ret = copy(this, new SubQuestion(parent), cloneIDs);
		if (cloneIDs) ret.id = this.id;
		return ret;
	}
	//-------------------------------------------------------------------------------
	public SubQuestion clone (Question parent)
	{
		return clone(parent,false);
	}
	//-------------------------------------------------------------------------------
	public static SubQuestion copy (SubQuestion source, SubQuestion dest, boolean cloneIDs)
	{
		// Copies only the persistent scalar fields. id, parent, pluginInputImage and all transient
		// scoring and matching state are left untouched in dest.
		dest.grade = source.grade;
		dest.mode = source.mode;
		dest.name = source.name;
		dest.maxima = source.maxima;
		dest.pluginInfo = source.pluginInfo;
		dest.shuffleAnswers = source.shuffleAnswers;
		dest.schwierigkeit = source.schwierigkeit;
		// Empties the existing list object instead of replacing it, so any reference to dest's
		// answer list stays valid. The cloned answers get dest as their parent.
		dest.answers.removeAll(dest.answers);
		for (Answer a : source.answers) {
			dest.answers.add(a.clone(dest,cloneIDs));
		}
		// Clears the competence links in place through the iterator before the source links are
		// cloned with dest as owner.
		Iterator<KompetenzSubquestion> iterator = dest.kompetenzenLink.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
		for (KompetenzSubquestion kl : source.kompetenzenLink)
			dest.kompetenzenLink.add(kl.clone(dest,cloneIDs));
		return dest;
	}
	//-------------------------------------------------------------------------------
	@Override
	public void setChanged() {
		// No own dirty flag is kept. Without a parent the call does nothing.
		if (parent!=null) parent.setChanged();
	}
	//-------------------------------------------------------------------------------
	public String toClozeXML() {
		// Produces the form that the String constructor parses. The grade is printed as a Java
		// double, so 1 becomes "1.0", which the parsing pattern accepts. Answers are joined with
		// "~".
		String ret = "{";
		ret += grade+":";
		ret += mode.toString();
		ret += ":";
		String sep = "";
		for (Answer a:answers) {
			ret += sep+a.toXML();
			sep = "~";
		}
		ret += "}";
		return ret;
	}
	//-------------------------------------------------------------------------------
	private static String GradeClozeString (double grade) {
		// Adding 0.0001 absorbs binary rounding before the value is cut to two decimals. For
		// example, 2.5 becomes "2.5001", then "2.50", then "2.5". 1 becomes "1" and then "",
		// because grade 1 is the default that ClozeStringToSubQuestion assumes. 0 prints as
		// "1.0E-4" and returns "0", and negative grades return "0".
		String s = ""+(grade+0.0001);
		if (s.startsWith("-"))    return "0";
		if (s.contains("E"))      return "0";
		if (s.endsWith(".0"))   return s.substring(0,s.indexOf("."));
		if (s.equals("0"))      return s;
		s = s.substring(0,s.indexOf(".")+3);
		while (s.endsWith("0")) s = s.substring(0,s.length()-1);
		if (s.endsWith("."))    s = s.substring(0,s.indexOf("."));
		if (s.equals("1"))      return "";
		return s;
	}
	//-------------------------------------------------------------------------------
	public String toClozeString () {
		// Header rule: "M" or "S" plus the grade and "|" for choice modes. Other modes write the
		// grade and "|" only when GradeClozeString is not empty, so a grade of 1 gives just
		// "[a,b]".
		String ret = "[";
		switch (this.mode) {
		case MULTICHOICE:ret += "M"+GradeClozeString(grade)+"|";break; // M1|
		case SINGLECHOICE:ret += "S"+GradeClozeString(grade)+"|";break; // S|
		default:String g = GradeClozeString(grade); ret += g; if (g.length()>0) ret += "|";break;
		}
		String tz = "";
		for (Answer a:answers) {
			String aText = a.getText();
			// Commas separate answers and brackets close the block, so they are written as "\,"
			// and "\[" / "\]". ClozeStringToSubQuestion reverses this.
			aText = aText.replaceAll(Pattern.quote(","), "\\\\,");
			aText = aText.replaceAll(Pattern.quote("["), "\\\\\\[").replaceAll(Pattern.quote("]"), "\\\\\\]");
			// A leading "=" in the text is escaped as "\=", and a unit of "=" is marked by
			// prefixing "=". The parser reverses both: "\=x" keeps the text "=x", and "=x" gives
			// the text "x" with unit "=".
			if (aText.startsWith("=") && a.getEinheit().startsWith("="))       aText = "="+aText;
			else if (aText.startsWith("=")) aText = "\\"+aText;
			else if (a.getEinheit().startsWith("=")) aText = "="+aText;
			ret += tz; tz = ",";
			switch (this.mode) {
			// Multichoice marks answers with fraction 0.01 or more with "x:". Singlechoice uses
			// "x:" above grade 99 and writes the grade followed by ":" for partial grades. Other
			// modes write full answers bare, partial ones with their grade and ":", and wrong ones
			// with "0:".
			case MULTICHOICE: if (a.getFraction()>=0.01) ret += "x:"; ret += aText; break;
			case SINGLECHOICE: if (a.getGrade()>99) ret += "x:"; else if (a.getGrade()>0) {ret += a.getGrade(); ret += ":";}; ret += aText; break;
			default:
				if (a.getGrade()>99) {
					// ret is shorter than 2 only while nothing but "[" has been written, so this
					// case applies just to the first answer when there is no grade prefix.
					if (aText.startsWith(",")) ret += "1:";
					else if (ret.length()<2 && (aText.startsWith("IMG") || aText.startsWith("listing") || aText.startsWith("LINK") || aText.startsWith("PI")))
						ret += "1:";
					ret += aText;
				} else if (a.getGrade()>0) {
					ret += a.getGrade(); ret += ":"+aText;
				} else
					ret += "0:"+aText;
				break;
			}
		}
		ret += "]";
		return ret;
	}
	//-------------------------------------------------------------------------------
	public static SubQuestion ClozeStringToSubQuestion (Question q, String s) {
		// Grade 1 is the default, matching GradeClozeString, which omits grade 1. The first
		// pattern that matches sets the mode: "M…|" multichoice, "S…|" singlechoice, "…|" text,
		// and a string without "|" is text as a whole. DOTALL lets the answer part span lines.
		SubQuestion ret = new SubQuestion(q);
		double grade = 1;
		ret.setGrade(grade);
		String answers="";
		Matcher m;
		if ((m=Pattern.compile("^M([\\d\\.]*)\\|(.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(s)).find()) {
			ret.mode = SQMODE.MULTICHOICE;
			if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
			answers = m.group(2);
		} else if ((m=Pattern.compile("^S([\\d\\.]*)\\|(.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(s)).find()) {
			ret.mode = SQMODE.SINGLECHOICE;
			if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
			answers = m.group(2);
		} else if ((m=Pattern.compile("^([\\d\\.]*)\\|(.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(s)).find()) {
			ret.mode = SQMODE.TEXT;
			if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
			answers = m.group(2);
		} else {
			ret.mode = SQMODE.TEXT;
			answers = s;
		}
		// Escaped "\," and doubled ",," are turned into a placeholder before splitting on a comma
		// with optional spaces, then restored. "a\,b, c" gives the answers "a,b" and "c".
		answers = answers.replaceAll(Pattern.quote("\\,"), "&komma;").replaceAll(Pattern.quote(",,"), "&komma;");
		String[] aw = answers.split(",\\s*");
		for (String a:aw) {
			a = a.replaceAll("&komma;", ",");
			a = a.replaceAll(Pattern.quote("\\["), "\\[").replaceAll(Pattern.quote("\\]"), "\\]");
			Answer answer = new Answer(ret);
			// "x:" means 100. A numeric prefix from -1 to 1 is read as a fraction and scaled, so
			// "0.5:" gives 50 and "1:" gives 100, while "50:" stays 50. Prefixing "0" lets ".5"
			// parse. Without a prefix, text answers get 100 and choice answers get -100.
			if (a.startsWith("x:"))    {answer.setFraction(100); a = a.substring(2);}
			else if ((m=Pattern.compile("^([\\d\\.]+)\\:(.*)$",Pattern.DOTALL|Pattern.MULTILINE).matcher(a)).find()) {
				double f = Double.parseDouble("0"+m.group(1));
				if (f<=1 && f >=-1) f=f*100;
				answer.setFraction(f);
				a = m.group(2);
			}
			else if (ret.mode==SQMODE.TEXT)    {
				answer.setFraction(100);
			}
			else										    {
				// Answer als Errortext automatisch falsch
				answer.setFraction(-100);
			}
			if (a.startsWith("\\=")) a = a.substring(1);
			else if (a.startsWith("=")) {a = a.substring(1);answer.setEinheit("=");}
			answer.setText(a);
			ret.answers.add(answer);
		}
		return ret;
	}
	//-------------------------------------------------------------------------------
	public String toXHTML(String tag) {
		// The first character of tag is dropped to form nr, so "x12" gives nr="12". Answer grades
		// are truncated to int.
		String nr = tag.substring(1);
		String ret = "<Q nr=\""+nr+"\" grade=\""+grade+"\" mode=\"";
		ret += mode.toString();
		ret += "\">";
		for (Answer a:answers) {
			ret += "<answer grade=\""+(int)a.getFraction()+"\"";
			// Calculated and slider answers output the solution computed through
			// parent.calcLoesung with that answer's unit and tolerance; other modes output the
			// stored answer text.
			if (this.mode==SQMODE.CALCULATED || this.mode==SQMODE.SCHIEBER)
				ret += ">"+
						this.parent.calcLoesung(this.parent.getVars(),a.getText(),new ZielEinheit(a.getEinheit(),this.getParent().getLettoDatasetDefinitions()),a.getToleranz(),true).toString();
			else
				ret += ">"+a.getAnswer();
			ret += "</answer>";
		}
		ret += "</Q>";
		return ret;
	}
	//-------------------------------------------------------------------------------
	public Vector<String> getLinkeElemente(boolean shuffle) {
		// Collects the trimmed answer texts and drops empty ones. It shuffles with
		// Collections.shuffle, not with reihenfolge, so the result can differ from the order shown
		// through getMatchingInfos.
		Vector<String> ret = new Vector<String>();
		List<Answer> qa = new ArrayList<Answer>();
		for (Answer a : getAnswers())
			qa.add(a);
		for (int i=0;i<qa.size();i++) {
			Answer a = this.getAnswers().get(i);
			String s = a.getText().trim();
			if (s.length()>0) ret.add(s);
		}
		if (shuffle) {
			switch (this.getShuffleAnswers()) {
			case Mischen: Collections.shuffle(ret); break;
			case Nur_links_mischen: Collections.shuffle(ret); break;
			default: break;
			}
		}
		return ret;
	}
	//-------------------------------------------------------------------------------
	public Vector<String> getRechteElemente(boolean shuffle) {
		// Same as getLinkeElemente but for getAnswer values. The right side is shuffled only for
		// Mischen and Nur_rechts_mischen.
		Vector<String> ret = new Vector<String>();
		List<Answer> qa = new ArrayList<Answer>();
		for (Answer a : getAnswers())
			qa.add(a);
		for (int i=0;i<qa.size();i++) {
			Answer a = this.getAnswers().get(i);
			String s = a.getAnswer().trim();
			if (s.length()>0) ret.add(s);
		}
		if (shuffle) {
			switch (this.getShuffleAnswers()) {
			case Mischen: Collections.shuffle(ret); break;
			case Nur_rechts_mischen: Collections.shuffle(ret); break;
			default: break;
			}
		}
		return ret;
	}
	//-------------------------------------------------------------------------------
	public String  toTex(TexPrintContext context, VarHash vars) {
		// Builds a LaTeX fragment for the mode. printmode decides whether a blank form, the
		// student's input (printmode.antwort()), the solution (printmode.ergebnis()) or cloze info
		// is printed.
		Tex.PRINTMODE printmode = context.getMode().getPrintmode();
		String ret = "";
		// A missing status is treated as OK, so getScoreTexColor can be called in every branch
		// below.
		if (scored == null) scored = Score.OK;
		String antwort = "";
		switch (this.mode) {
		case MULTICHOICE:
		case SINGLECHOICE:
			ret += "\n\n";
			ret += "\\begingroup \\leftskip10mm ";
			String space = "2mm";
			// PRINTANTWORTERGEBNIS needs a third column so the solution mark and the student's
			// mark sit side by side.
			if (printmode==Tex.PRINTMODE.PRINTANTWORTERGEBNIS)
				ret += "\\begin{tabular}[\\textwidth]{|l|l|l|}\\hline\n";
			else
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
			for (Answer a:answers) {
				String s = "\\hspace{4mm}";
				// In solution modes, answers with a positive grade get a blue X in the first
				// column. PRINTANTWORT and PRINTEINSICHTNAHME leave that column out.
				if (printmode.ergebnis() && a.getGrade()>0) s = "{\\color{blue}"+"X"+"}"; 
				if ((printmode!=Tex.PRINTMODE.PRINTANTWORT) && (printmode!=Tex.PRINTMODE.PRINTEINSICHTNAHME))
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s+" \\vspace{"+space+"} \\end{minipage} &";
				if (printmode.antwort()) {
					// For ticked boxes, the colour shows whether the tick was right. An unticked
					// box that should have been ticked gets an empty red box, and an unticked
					// wrong answer keeps the plain spacing.
					if (a.isServerCB()) {
						if (a.getGrade()>0) 
							s = "\\colorbox{colorok}{X}";
						else 
							s = "\\colorbox{colorfalsch}{X}";
					} else {
						if (a.getGrade()>0) 
							s = "\\colorbox{colorfalsch}{$\\,\\,$}";
					}
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s+" \\vspace{"+space+"} \\end{minipage} &";
				}
				ret += "\\begin{minipage}{0.85\\textwidth} \\vspace{"+space+"} ";
				ret += parent.answerToTEX(a.getText());
				ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
			}
			ret += "\\end{tabular}";
			ret += "\\par\\endgroup\n\n";
			break;
		case REGEXP:
		case TEXT:
			// The solution is the text of an answer graded exactly 100, and the last such answer
			// wins. Cloze questions use the answer text, other types use getAnswer.
			for (Answer a:answers) {
				if (a.getGrade()==100) {
					if (parent.getQuestionType()==QuestionType.MoodleCloze) 
						antwort = a.getText();
					else
						antwort = a.getAnswer();
				}
			}
			switch (printmode) {
			case PRINTFRAGE: {
				// Blank box width is 3 per solution character, clamped to 30..100. A 5-character
				// solution gives 30; 50 characters give 100.
				int w = antwort.length() * 3;
				if (w < 30) w = 30;
				if (w > 100) w = 100;
				ret += Tex.clozeBox(w);
			} break;
			case PRINTANTWORT:
			case PRINTEINSICHTNAHME:
				// The "}" closes the group opened by getScoreTexColor, so every branch that prints
				// the score colour must also append it.
				ret += this.scored.getScoreTexColor()+Tex.stringToTex(this.answerText)+"}";
				antwort = Tex.stringToTex(antwort,false);
				break;
			case PRINTANTWORTERGEBNIS:
				ret += this.scored.getScoreTexColor()+Tex.stringToTex(this.answerText)+"}";
				antwort = Tex.stringToTex(antwort,false);
				ret += " {\\color{blue}"+antwort+"} ";
				break;
			case PRINTERGEBNIS:
			case PRINTFORMEL:
				antwort = Tex.stringToTex(antwort,false);
				ret += "{\\color{blue}"+antwort+"} ";
				break;
			case PRINTINFO:
				ret += "\n"+"{\\small\\color{colorinfo}"+Tex.stringToTex(toClozeXML(),false)+"}";
				break;
			}
			break;
		// Boolean parts print scoreText, the text stored from scoring, not the raw input.
		case BOOLSCH:
			if (printmode.antwort())
				ret += this.scored.getScoreTexColor()+scoreText+"}"+"\n\n";
			else if (printmode.ergebnis())
				ret += "{\\color{blue}BOOLSCH: "+scoreText+"}"+"\n\n";
			break;
		case CALCULATED:
			String antwortstring = "";
			// The cached result is used first. Otherwise each answer graded 100 is evaluated with
			// the given variables in LOESUNG mode. A failed evaluation prints "Berechnungsfehler"
			// instead of aborting the whole rendering.
			CalcErgebnis erg = this.getErg();
			if (erg != null) {
				antwortstring = erg.toString();
				antwort = "$"+erg.toTex()+"$";
			} else {
				for (Answer a:answers) {
					if (a.getGrade()==100) {
						String aw = a.getText();
						try {
							erg = Calculate.calculate(aw,vars, new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.LOESUNG,a.getToleranz(),this.getParent()));
							antwortstring = erg.toString();
							antwort = "$"+erg.toTex(new PrintPrecision())+"$";
						} catch (Exception e) {
							e.printStackTrace();
							antwort = "Berechnungsfehler";
						}
					}
				}
			}
			switch (printmode) {
			case PRINTFRAGE: {
				int w = antwortstring.length() * 3;
				if (w < 30) w = 30;
				if (w > 100) w = 100;
				ret += Tex.clozeBox(w);
			} break;
			case PRINTANTWORT:
			case PRINTEINSICHTNAHME:
			    // A part worth 0 points is printed in the partly-correct colour whatever its score
			    // status.
			    if (this.grade==0)
					ret += "{\\color{colortextteilrichtig}"+Tex.stringToTex(this.answerText)+"}";
			    else
					ret += this.scored.getScoreTexColor()+Tex.stringToTex(this.answerText)+"}";
					break;
			case PRINTANTWORTERGEBNIS:
				// "<n>" separators from multi-field input are removed, and null input prints as
				// empty.
				ret += this.scored.getScoreTexColor()+Tex.stringToTex(this.answerText==null ? "" : this.answerText.replaceAll("<n>",""))+"}";
				ret += " {\\color{blue}"+antwort+"} ";
				break;
			case PRINTERGEBNIS:
			case PRINTFORMEL:
				ret += " {\\color{blue}"+antwort+"} ";
				break;
			case PRINTINFO:
				ret += "\n"+"{\\small\\color{colorinfo}"+Tex.stringToTex(toClozeXML(),false)+"}";
				break;
			}
			break;
		case ZUORDNUNG:
			ret += "\n\n";
			ret += Tex.skip(10);
			space = "2mm";
			// Each row shows the left text, the student's assignment coloured by correctness, an
			// OK or "--" box, and the correct right text. Unshuffled lists are used so that row i
			// lines up with answers.get(i).
			if (printmode==Tex.PRINTMODE.PRINTANTWORTERGEBNIS) {
				Vector<String> links = this.getLinkeElemente(false);
				Vector<String> rechts = this.getRechteElemente(false);
				ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|l|}\\hline\n";
				for (int i=0;i<links.size();i++) {
					boolean ok = rechts.get(i).trim().equals(this.answers.get(i).getAnswerServer().trim());
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += parent.answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} & ";
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					if (ok) ret+= "{\\color{coloroktext}"; else ret+= "{\\color{colorfalsch}";
					ret += parent.answerToTEX(getAnswers().get(i).getAnswerServer());
					ret += "}\\vspace{"+space+"} \\end{minipage} & ";
					if (ok) ret += "\\colorbox{colorok}{OK}&";
					else ret += "\\colorbox{colorfalsch}{--}&";
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += "{\\color{blue}"; ret += parent.answerToTEX(rechts.get(i));ret += "}";
					ret += " \\vspace{"+space+"} \\end{minipage} ";
					ret += "\\\\ \\hline\n";
				}
				ret += "\\end{tabular}\n\n";
			}
			else if (printmode.antwort()) {
				Vector<String> links = this.getLinkeElemente(false);
				Vector<String> rechts = this.getRechteElemente(false);
				ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|}\\hline\n";
				for (int i=0;i<links.size();i++) {
					boolean ok = rechts.get(i).trim().equals(this.answers.get(i).getAnswerServer().trim());
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += parent.answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} & ";
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					if (ok) ret+= "{\\color{coloroktext}"; else ret+= "{\\color{colorfalsch}";
					ret += parent.answerToTEX(getAnswers().get(i).getAnswerServer());
					ret += "}\\vspace{"+space+"} \\end{minipage} & ";
					if (ok) ret += "\\colorbox{colorok}{OK}";
					else ret += "\\colorbox{colorfalsch}{--}";
					ret += "\\\\ \\hline\n";
				}
				ret += "\\end{tabular}\n\n";
			}
			else {
				// Two side-by-side tables. Left rows are labelled A, B, C… because 65 is 'A'. Only
				// PRINTFRAGE shuffles; in other modes the right rows stay in answer order and get
				// the blue letter of the left row with the same index.
				Vector<String> links = this.getLinkeElemente(printmode==Tex.PRINTMODE.PRINTFRAGE);
				Vector<String> rechts = this.getRechteElemente(printmode==Tex.PRINTMODE.PRINTFRAGE);
				ret += "\\begin{minipage}[t]{\\textwidth}";
				ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
				for (int i=0;i<links.size();i++) {
					char n = (char) (65+i);
					ret += "\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{"+space+"} "+"\\textbf{"+n+"}\\vspace{"+space+"} \\end{minipage} &";
					ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{"+space+"} ";
					ret += parent.answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
				}
				ret += "\\end{tabular}";
				ret += "\\end{minipage}\\hspace{8mm}\n";
				ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
				for (int i=0;i<rechts.size();i++) {
					char n = (char) (65+i);
					String s = "\\hspace{8mm}";
					if (i<links.size() && printmode!=Tex.PRINTMODE.PRINTFRAGE) s = "{\\color{blue}"+n; 
					ret += "\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{"+space+"} "+s+" \\vspace{"+space+"} \\end{minipage} &";
					ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{"+space+"} ";
					ret += parent.answerToTEX(rechts.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
				}
				ret += "\\end{tabular}";
				ret += "\\end{minipage}\n";
				ret += "\\end{minipage}\n\n";
			}
			break;
		case FREITEXT: {
			for (Answer a:answers) {
				if (a.getGrade()==100) 
					antwort = a.getText();
			}
			// Newlines are doubled because a single newline in LaTeX does not start a new
			// paragraph.
			antwort = Tex.stringToTex(antwort.replaceAll("\n", "\n\n"),false);
			if (printmode==Tex.PRINTMODE.PRINTERGEBNIS) {
				ret += "{\\color{blue}"+antwort+"} ";
			} else if (printmode.antwort()) {
				String santwort = answerText;
				if (santwort==null) santwort="";
				santwort = Tex.stringToTex(santwort.replaceAll("\n", "\n\n"),false);
				ret += this.scored.getScoreTexColor();
				ret += santwort + "} ";
				if (printmode.ergebnis())
					ret += " {\\color{blue}"+antwort+"} ";
			} else {
				// Neither answer nor solution mode, so a larger blank box is printed for writing
				// in.
				ret += "\n\n"+Tex.clozeBox(170,4);
			}
		}
		break;
		case IMAGE: {
			for (Answer a:answers) {
				if (a.getGrade()==100) 
					antwort = a.getText();
			}
			antwort = Tex.stringToTex(antwort.replaceAll("\n", "\n\n"),false);
			if (printmode.ergebnis())
				ret += "{\\color{blue}"+antwort+"} ";
			if (printmode.antwort()) {
				// The student's image is expected as a data URL "data:image/<ext>…base64,<data>".
				// Only png, jpg, jpeg and pdf are saved to a temporary file and embedded; other
				// types, or a missing context, print nothing.
				String santwort = answerText==null ? "" : answerText.trim();
				Matcher m = Pattern.compile("^data:image/(?<ext>[^;\\+]+).*base64,(?<image>.*)$").matcher(santwort);
				if (m.find()) {
					String extension = m.group("ext").toLowerCase();
					String image = m.group("image");
					if (context!=null) switch (extension) {
					case "png":
					case "jpg":
					case "pdf":
					case "jpeg": {
						String filename = Tex.saveTmpImg(image,context,extension);
						ret += "\n\n"+ Tex.getImageString(filename) +"\n\n";
					} break;
					}
				}
			}
			if (printmode==Tex.PRINTMODE.PRINTFRAGE)
				ret += "\n\n"+Tex.clozeBox(170,4);
		}
		break;
		case PLUGIN:

			try {
				// The last answer graded 100 is shown, otherwise the first one. With no answers,
				// get(0) throws and the outer catch returns what has been built so far.
				Answer answer = answers.get(0);
				for (Answer a:answers) {
					if (a.getGrade()==100)
						answer = a;
				}

				if (pluginDto != null) {
					String imageurl = pluginDto.getImageUrl();
					// Everything after the first "plugins" in the image URL is appended to the
					// local image directory. A URL without it is printed as text.
					String[] ss = imageurl.split("plugins");
					if (ss.length>1) {
						String filename = "/opt/letto/images/plugins/"+ss[1];
						ret += "\n\n" + Tex.getImageString(filename) + "\n\n";
					} else {
						ret += Tex.stringToTex("Bild-URL:"+imageurl+"\n\n");
					}
				}

				ret += Tex.stringToTex("Plugins als Subquestion können noch nicht gedruckt werden!!\n\n");
				antwort = answer.getText();
				antwort = Tex.stringToTex(antwort.replaceAll("\n", "\n\n"),false);
				if (printmode==Tex.PRINTMODE.PRINTERGEBNIS) {
					ret += "{\\color{blue}"+antwort+"} ";
				} else if (printmode.antwort()) {
					String santwort = answerText;
					// In answer modes the stored score text is printed, not the raw input.
					santwort = scoreText;
					if (santwort==null) santwort="";
					santwort = Tex.stringToTex(santwort,false);
					ret += this.scored.getScoreTexColor();
					ret += santwort + "} ";
					if (printmode.ergebnis()) {
						ret += " {\\color{blue}"+antwort+"} ";
					}
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	//-------------------------------------------------------------------------------
	public String TherightAnswer() {
		// First answer graded exactly 100; "" when there is none.
		for (Answer a:this.answers) {
			if (a.getGrade()==100) return a.getAnswer();
		}
		return ""; 
	}
	//-------------------------------------------------------------------------------
	public String CheckQuestion() {
		// Collects problem messages prefixed with the name; an empty result means nothing was
		// found. Points below 1, a blank name and the lack of an answer graded 100 are reported,
		// plus each answer's own check for this mode.
		String ret = "";
		if (this.grade < 1) ret += "<"+name+"> Punkte falsch!";
		if (name.replace(" ", "").length()<1) ret += "<"+name+"> Name fehlt!";
		if (name.replace(" ", "").length()<1) ret += "<"+name+"> Name fehlt!";
		boolean correctAnswer = false;
		for (Answer a:answers) {
			ret += a.CheckQuestion(mode);
			if (a.getGrade()==100) correctAnswer = true;
		}
		if (!correctAnswer) ret += "<"+name+"> korrekte Antwort fehlt!";
		return ret;
	}

	//-------------------------------------------------------------------------------
	public String getFirstAnswerText() {
		// Returns the student's stored text of the first answer, trimmed, or null when there are
		// no answers.
		if (answers.size()>0) return answers.get(0).getServerTXT().trim();
		return null;
	}
	//-------------------------------------------------------------------------------
	public Answer getFirstAnswer() {
		// Never returns null. With an empty list, a blank answer is created, appended and
		// returned, so calling it changes the list.
		if (answers.size()>0) return answers.get(0);
		Answer a = new Answer(this);
		answers.add(a);
		return a;
	}
	//-------------------------------------------------------------------------------
	public String getErgText() {
		// Calculated and slider parts render the first answer's computed result as inline math in
		// its unit, with the parent's dataset definitions. Other modes return the text of the
		// answer with the highest fraction; ties go to the later answer because of ">=". Fractions
		// 50, 100, 100 give the third text. Exceptions leave whatever was found so far.
		String ret = "";
		try {
			if (answers.size()==0) return "";
			Answer a  = answers.get(0);
			if (this.mode==SQMODE.CALCULATED || this.mode==SQMODE.SCHIEBER) {
				CalcErgebnis erg = a.getErg();
				if (erg==null) return "";
				ZielEinheit ze = new ZielEinheit();
				ze = new ZielEinheit(a.getEinheit());
				ze.addDatasets(this.parent.getLettoDatasetDefinitions());
				return "$"+erg.toTex(ze)+"$";
			} else {
				double proz = 0;
				for (Answer ans : answers) {
					ret = (ans.getFraction() >= proz ? ans.getAnswer() : ret);
					proz = (ans.getFraction() > proz ? ans.getFraction() : proz);
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}
	//-------------------------------------------------------------------------------
	public List<String> getErgTexte() {
		// One entry per answer, without duplicates. Calculated parts stop at the first answer
		// without a result and return what they have. Singlechoice adds the text of answers above
		// 99.99 and "" for the others. Other modes repeat the best-answer search from getErgText,
		// so only one entry remains.
		List<String> ret = new ArrayList<>();
		for (Answer a : answers) {
			String txt = "";
			try {
				if (this.mode==SQMODE.CALCULATED || this.mode==SQMODE.SCHIEBER) {
					CalcErgebnis erg = a.getErg();
					if (erg==null) return ret;
					ZielEinheit ze = new ZielEinheit();
					ze = new ZielEinheit(a.getEinheit());
					ze.addDatasets(this.parent.getLettoDatasetDefinitions());
					txt= "$"+erg.toTex(ze)+"$";
				} else if (mode == SQMODE.SINGLECHOICE) {
					if (a.getFraction() > 99.99) txt = a.getText();
				} else {
					double proz = 0;
					for (Answer ans : answers) {
						txt = (ans.getFraction() >= proz ? ans.getAnswer() : txt);
						proz = (ans.getFraction() > proz ? ans.getFraction() : proz);
					}
				}
			} catch (Exception e) {
			}
			if (!ret.contains(txt)) ret.add(txt);
		}
		return ret;
	}

	//-------------------------------------------------------------------------------
	public void setFirstAnswerText (String answerText) {
		// The raw value is stored even when null. The trimmed copy and its HTML form from
		// parent.getHtmlText go to the first answer, so a parent is required whenever answers
		// exist.
		this.answerText = answerText;
		if (answerText==null) return;
		if (answers.size()>0) {
			String txt = answerText.trim();
			answers.get(0).setServerTXT(txt);
			String textImg = parent.getHtmlText(txt,false);
			answers.get(0).setServerTxtHtml(textImg);
		}
	}
	//-------------------------------------------------------------------------------
	public List<String> getAnswersText()
	{
		Vector<String> l = new Vector<>();
		for (Answer a:answers)
			l.add(a.getAnswer());
		return l;
	}
	//-------------------------------------------------------------------------------
	public void setAnswerTextSubQuest(String answer)
	{
		// Decodes the encoded input into answer state; getAnswerTextSubQuest produces the same
		// encodings. For PLUGIN the plugin lookup runs first, its result is not used, and the
		// input is then stored as plain text.
		if (getMode()==SQMODE.PLUGIN) {
			getPlugin();
			setFirstAnswerText(answer);
		}
		else if (getMode()==SQMODE.ZUORDNUNG) {
			// All assignments are cleared first, so null or empty input leaves the question
			// unanswered.
			for (Answer sq:getAnswers()) {
				sq.setAnswerServer("");
			}
			if (answer == null) return;
			if (answer.length()==0) return;
			String antwort = answer;
			int pos;
			// An optional ":Rf:[..][..]" suffix holds the stored orders. It is cut off before
			// splitting the entries on "<n>", one entry per non-empty left item in unsorted answer
			// order.
			if ((pos=answer.indexOf(":Rf")) >=0)
				antwort= answer.substring(0,pos);
			String[] erg = antwort.split("<n>");
			List<Answer> left = new ArrayList<>();
			for (Answer a:getMatchingInfos().leftUnsorted) {
				if ((a.getText() != null) && (!a.getText().isEmpty()))
				{
					left.add(a);
				}
			}
			try {
				// With "<d>", each entry is "left<d>right" and the part after "<d>" is assigned.
				// The orders are then created anew, because no stored order came with this format.
				if (answer.contains("<d>"))
				{
					for (int i=0;i<erg.length;i++)
					{
						String[] x = erg[i].split("<d>");
						if (x.length == 1) {
							left.get(i).setAnswerServer("");
						} else {
							Answer ans = left.get(i);
							if(ans != null)
								ans.setAnswerServer(x[1]);
						}
					}
					reihenfolge = null;
					reihenfolgeZuordnung = null;
					reihenfolgeFestlegenMatching();
				}
				else
				{
					// Plain entries are right texts. The orders come from the suffix:
					// "a<n>b:Rf:[1, 0][0, 1]" assigns "a" and "b" and restores {1,0} and {0,1}.
					// More entries than left items throw, and the catch keeps the assignments made
					// so far.
					for (int i=0;i<erg.length;i++) {
						Answer ans = left.get(i);
						if(ans != null)
							ans.setAnswerServer(erg[i]);
					}
					Matcher m = reihenfolgePattern.matcher(answer);
					if (m.find()) {
						reihenfolge = getArray(m.group(1));
						reihenfolgeZuordnung = getArray(m.group(2));
					}
				}
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Each answer's image is set from the answer whose right text equals its assignment,
			// or "" when none matches.
			for (Answer ans:answers) {
				if (ans != null)
					ans.setAnswerServerImg(searchAnswerImg(ans.getAnswerServer()));
			}
			// Assignments changed, so the cached left/right views are rebuilt on next access.
			matchingInfos = null;
		} else if (getMode()==SQMODE.MULTIPLECALC || getMode()==SQMODE.MULTIPLETEXT)  {
			for (Answer a:getAnswers()) {
				a.setServerTXT("");
			}
			if (answer == null) return;
			if (answer.trim().length()==0) return;
			// Values separated by "<n>" go to the answers in order; answers without a value keep
			// "". "3<n>4" fills the first two answers.
			String[] inp = answer.split("<n>");
			int j = 0;
			for (Answer a:getAnswers()) {
				if (inp.length>j) a.setServerTXT(inp[j++]);
			}
		} else if (getMode()==SQMODE.MULTICHOICE) {
			for (Answer a:getAnswers()) {
				a.setServerCB(false);
			}
			if (answer == null) return;
			if (answer.trim().length()==0) return;
			// A flag of "1" ticks an answer, anything else or a missing flag leaves it unticked.
			// "1<n>0<n>1" ticks the first and third answers.
			String[] mc = answer.split("<n>");
			int j = 0;
			for (Answer a:getAnswers()) {
				boolean cb = false;
				if (mc.length>j) {
					String x = mc[j];
					if (x!=null && x.equals("1")) cb = true;
				}
				a.setServerCB(cb);
				j++;
			}
		} else {
			setFirstAnswerText(answer);
			// Also rebuilds the matrix grid; this has an effect only when the first answer's
			// result is a matrix.
			this.setMatrixInput(answer);
		}
	}
	//-------------------------------------------------------------------------------
	private static int[] getArray(String content) {
		// Splits on commas and trims. Entries that cannot be parsed stay 0, so " 2, x,1" gives
		// {2,0,1} and "" gives {0}.
		String[] werte =content.split(",");
		int[] erg = new int[werte.length];
		for (int i=0; i<erg.length;i++){
			try {
				erg[i]= Integer.parseInt(werte[i].trim());
			} catch (Exception ex){}
		}
		return erg;
	}

	//-------------------------------------------------------------------------------
	private String searchAnswerImg(String answerServ) {
		// Compares trimmed right texts and returns the image of the first match.
		for (Answer a:this.getAnswers()) {
			if (a.getAnswer().trim().equals(answerServ.trim()))
				return a.getAnswerImg();
		}
		return "";
	}
	//-------------------------------------------------------------------------------
	public String getAnswerTextSubQuest()
	{
		// When the parent is a calculated-multi question, all server texts are joined with "<n>"
		// whatever the mode.
		if (this.parent!=null && this.parent.getQuestionType()==QuestionType.MoodleCalculated_Multi) {
			StringBuilder sb = new StringBuilder();
			for (Answer a:this.answers) {
				if (sb.length()>0) sb.append("<n>");
				sb.append(a.getServerTXT());
			}
			return sb.toString();
		} else
			if (getMode()==SQMODE.ZUORDNUNG) {
				// Joins the assignments in unsorted left order and appends ":Rf:" with both orders
				// in Arrays.toString form, e.g. "a<n>b:Rf:[1, 0][0, 1]". This is the format that
				// reihenfolgePattern and getArray read back. An input with no assignment returns
				// "" without the suffix.
				StringBuilder s = new StringBuilder();
				int i=0;
				boolean answerd = false;
				for (Answer sq:this.getMatchingInfos().leftUnsorted) {
					if (i++>0) s.append("<n>");
					String ans = sq.getAnswerServer();
					if (ans != null && !ans.isEmpty())
						answerd = true;
					s.append(ans);
				}
				if (!answerd) return "";
				return s.toString()+":Rf:"+Arrays.toString(reihenfolge)+Arrays.toString(reihenfolgeZuordnung);
			} else
				if (getMode()==SQMODE.MULTIPLECALC || getMode()==SQMODE.MULTIPLETEXT) {
					// Returns "" unless at least one field has text; otherwise all fields are
					// joined with "<n>", including empty ones.
					StringBuilder s = new StringBuilder();
					boolean empty = true;
					for (Answer a:this.getAnswers()) {
						if (a.getServerTXT()!=null && !a.getServerTXT().isEmpty()) {
							empty = false;
							break;
						}
						if (!empty) break;
					}
					for (Answer a:this.getAnswers()) {
						if (s.length()>0) s.append("<n>");
						s.append(a.getServerTXT());
					}
					if (empty) return "";
					return s.toString();
				} else
					if (getMode()==SQMODE.MULTICHOICE) {
						// Encodes ticks as "1" or "0" joined with "<n>", and returns "" when
						// nothing is ticked.
						StringBuilder s = new StringBuilder();
						boolean empty = true;
						for (Answer a:this.getAnswers()) {
							if (a.isServerCB()) {
								empty = false;
								break;
							}
							if (!empty) break;
						}
						for (Answer a:getAnswers()) {
							if (a.isServerCB()) empty = false;
							if (s.length()>0) s.append("<n>");
							s.append((a.isServerCB()?1:0));
						}
						if (empty) return "";
						return s.toString();
					} else {
						// The matrix grid is flattened into the first answer first, so cell edits
						// are part of the returned text.
						if (this.matrixInp != null) setFirstAnswerText(matrixInputToString());
						return getFirstAnswerText();
					}
	}
	//-------------------------------------------------------------------------------
	private String validationMessage(CalcErgebnis wert, ZielEinheit ze) {
		// The unit mode picks the message first. For other modes the class of the expected result
		// decides, and anything else gets the generic message.
		switch (ze.getMode()) {
		case EINHEIT:return "Dies ist keine gültige Zahl mit Einheit";
		case COLOR:return "Dies ist kein gültiger Farbcode!";
		case HEX:
		case LONG:
		case BIN:return "Dies ist keine gültige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Binär: 0b01000100, Farbcode: re-gr-bl";
		case SYMBOL: return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
		case IP: return "Dies ist keine gültige IP-Adresse!";
		case FREQUENZ: return "Dies ist keine gültige Funktion in der Variablen f!";
		case LAPLACE: return "Dies ist keine gültige Funktion in der Variablen s!";
		case OMEGA: return "Dies ist keine gültige Funktion in der Variablen w!";
		case FUNCTION: return "Dies ist keine gültige Funktion in den geforderten Variablen!";
		case RATIONAL: return "Dies ist keine gültiger ganzzahliger Bruch";
		default: 
			if (wert instanceof CalcLong)               return "Dies ist keine gültige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Binär: 0b01000100, Farbcode: re-gr-bl";
			else if (wert instanceof CalcRational)      return "Dies ist kein gültiger natürlicher Bruch";
			else if (wert instanceof CalcDouble)        return "Dies ist keine gültige Zahl!";
			else if (wert instanceof CalcDoubleEinheit) return "Dies ist keine gültige Zahl mit Einheit";
			else if (wert instanceof CalcComplex)       return "Dies ist keine gültige komplexe Zahl!";
			else if (wert instanceof CalcComplexEinheit)return "Dies ist keine gültige komplex Zahl mit Einheit";
			else if (wert instanceof CalcVector)        return "Dies ist kein gültiger Vektor! Eingabeformat: [1,4,5]";
			else if (wert instanceof CalcMatrix)        return "Dies ist keine gültige Matrix! Eingabeformat: [[1,4],[2,3]] oder matrix([2,3],[3,5])";
			else if (wert instanceof CalcBoolean)       return "Dies ist keine gültiger boolscher Wert! gültige Werte: true,false,0,1,H,L,high,low";
			else if (wert instanceof CalcSymbol)        return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
		}
		return "Eingabe konnte nicht korrekt interpretiert werden!";
	}
	//-------------------------------------------------------------------------------
	public String validate(String value) {
		// Only calculated modes with at least one answer are checked. The first answer's result
		// supplies the validation info, or a calc-error flag when there is none, and a unit that
		// cannot be parsed falls back to the default. Every other case falls through to null.
		switch (this.mode) {
		case CALCULATED:
		case MULTIPLECALC:
			if (getAnswers().size()>0) {
				Answer a = getAnswers().get(0);
				CalcErgebnis wert = a.getErg();
				ValidationInfoDto vi = new ValidationInfoDto();
				if (wert==null) {
					vi.setCalcError(true);
				} else
					vi = wert.getValidationInfo();
				try {
					ZielEinheit ze = new ZielEinheit();
					try {ze = new ZielEinheit(a.getEinheit());} catch (Exception e1) {}
					return ScoreTools.validate(value, vi, ze, this.getParent());
				} catch (Exception ex) {
					return "Eingabe konnte nicht korrekt interpretiert werden!";
				}
			}
		default:
		}
		return null;
	}
	//-------------------------------------------------------------------------------
	public String parseEingabeTex(String value) {
		// Modes other than calculated return a single space instead of a formula.
		switch (this.mode) {
		case MULTICHOICE: break;
		case SINGLECHOICE: break;    	
		case REGEXP:
		case BOOLSCH: break;
		case TEXT: break;
		case ZUORDNUNG:
		case FREITEXT:
		case IMAGE:
		case PLUGIN:
		case SCHIEBER:
		case MULTIPLETEXT:
			return " ";
		case CALCULATED:
		case MULTIPLECALC:
			if (getAnswers().size()>0) {
				Answer a = getAnswers().get(0);
				CalcErgebnis wert = a.getErg();
				ValidationInfoDto vi = new ValidationInfoDto();
				if (wert==null) {
					vi.setCalcError(true);
				} else
					vi = wert.getValidationInfo();
				try {
					ZielEinheit ze = new ZielEinheit();
					try {
						ze = new ZielEinheit(a.getEinheit());
						// A unit target is replaced by a plain target that keeps only the print
						// mode and calc flag, so the preview treats the input as a plain number.
						if (ze.getMode()==ZielEinheit.MODE.EINHEIT) { //über double eingeben
							ZielEinheit.PRINTMODE pm = ze.getPrintmode();
							boolean calc = ze.isCalc();
							ze = new ZielEinheit();
							ze.setPrintmode(pm);
							ze.setCalc(calc);
						}
					} catch (Exception e1) {}
					return ScoreTools.parseEingabeTex(value, vi, ze, this.getParent());
				} catch (Exception ex) {
					return " ";
				}
			}
		}
		return " ";
	}
	//-------------------------------------------------------------------------------
	public CalcErgebnis parseAnswer(String serverEingabe,CalcErgebnis wert, ZielEinheit ze, boolean vorschau) {
		return ScoreTools.parseAnswer(serverEingabe, wert, ze, vorschau,this.getParent());
	}
	//-------------------------------------------------------------------------------
	public ScoreInfo scoreAnswer(String serverEingabeString,CalcErgebnis wert, String einheit, double points, CalcToleranz toleranz) {
		// If parsing the unit or the input throws, the result is 0 of points with status
		// EINHEITENFEHLER_Lehrer.
		ScoreInfo info = null;
		ZielEinheit ze = new ZielEinheit();
		try {
			ze = new ZielEinheit(einheit);
			CalcErgebnis eingabeErgebnis = parseAnswer(serverEingabeString,wert,ze,false);
			info = scoreAnswer(serverEingabeString,eingabeErgebnis,wert,ze,points,toleranz);
		} catch (Exception e) {
			info = new ScoreInfo(new CalcString(serverEingabeString), new ZielEinheit(), 0, points, Score.EINHEITENFEHLER_Lehrer);
		}
		return info;
	}
	//-------------------------------------------------------------------------------
	public ScoreInfo scoreAnswer(String serverEingabeString, CalcErgebnis serverEingabe,CalcErgebnis wert, ZielEinheit ze, double points, CalcToleranz toleranz) {
		this.getParent().getUnitPenalty();
		// Scoring is delegated with the parent's unit penalty and symbolic-mode setting.
		ScoreInfoDto dto = ScoreTools.scoreAnswer(
				serverEingabeString,
				serverEingabe,
				wert,
				ze, 
				points,
				toleranz, 
				this.parent,
				this.parent.getUnitPenalty(),
				this.parent.isUseSymbolicMode());
		return new ScoreInfo(dto);
	}
	//-------------------------------------------------------------------------------
	/** die in der TestAntwort gespeicherte Eingabe zu dieser Subquestion wird ohne Bewertung zurückgegeben
	 */
	public static String getUserInput(TestAntwort a, SubQuestion sq) {
		// The stored input holds one segment per sub question, separated by "<c>", in the order of
		// the parent's list. "4<c>abc" gives "abc" for the second sub question; missing segments
		// give "".
		if (a==null) return "";
		String answerText = a.getEingabe();
		if (answerText==null)   return "";
		String[] erg = answerText.split("<c>");
		int pos = sq.getParent().getSubQuestions().indexOf(sq);
		if (pos<erg.length) return erg[pos];
		return "";
	}
	//-------------------------------------------------------------------------------
	/** Die Subfrage wird nach ta (TestAnswer) bewertet,
	 *  der Score wird im TestAnswerSubquestion zu dieser Subquestion gespeichert
	 * @param ta Antwort zu einem bestimmten Testversuch
	 * @param schuelerErgebnisse Ergebnisse des Schülers aus anderen Fragen
	 * @param korr Korrekturfaktor für diese Frage
	 * @return Bewertung der Subfrage
	 */
	public ScoreInfo score (TestAntwort ta,VarHash schuelerErgebnisse, double korr) {
		// Grades the input currently loaded through setAnswerTextSubQuest, so that must run first.
		// The result is scaled by korr and stored on this attempt's TestAnswerSubQuestion, and a
		// penalty for repeated answers may follow.
		ScoreInfo ret = null;
		// temporäre Ergebnisstrukturen
		TestDetail td = ta.getTestDetail();
		Test 	       test = td.getTestVersuch().getTest();
		String inp = getAnswerTextSubQuest(); // zu bewertender Input extrahieren
		ret = score(inp, td, schuelerErgebnisse); // Hauptscore hier berechnen
		scored = ret.status;

		// Target and achieved points are both scaled: grade 2 with korr 0.5 gives soll 1.
		double soll = grade * korr;
		double ist = ret.punkte * korr;
		ret.punkte = ist;
		ret.sollpunkte = soll;
		// Subquestion Answer aus dem Detail holen
		TestAnswerSubQuestion tas = ta.getAntwortenSubquestionsForSq(this);
		tas.setSoll(soll);
		tas.setIst(ist);
		tas.setOrigIst(ist);
		tas.setScored(ret.status);
		tas.setScoreText(ret.getHtmlScoreInfo());		
		tas.setLehrerScored(false);
		

		// Index 1 of the attempt list is taken as the previous attempt.
		if (td.getTestAntworten().size()<2) return ret; // diese Version ist die Erste und es gibt noch keine vorherige Version
		TestAntwort lastAnswer = td.getTestAntworten().get(1);
		
		TestAnswerSubQuestion tasOld = lastAnswer.getAntwortenSubquestionsForSq(this);
		// A missing original score counts as 0.
		if (tasOld.getOrigIst() == null) tasOld.setOrigIst(0D);
		// The change count carries over from the previous attempt and grows only when the input
		// differs from a non-empty earlier input.
		tas.setScoreAnzahl(tasOld.getScoreAnzahl());

		String inpOld = getUserInput (lastAnswer,this);
		inp = getUserInput (ta,this);
		// nur wenn etwas verändert wurde wird erhöht!
		if (!(inp.equals(inpOld)) && (!inpOld.isEmpty()))
			tas.setScoreAnzahl(tas.getScoreAnzahl()+1);
		// The penalty share is the change count times the deduction, capped at 1. orig is the
		// larger of the previous original and previous final points. With a deduction of 0.1,
		// count 2, previous 1 point and new 2 points, the result is 1 + (2-1)*0.8 = 1.8. A new
		// result of 0.5 gives 0.5*0.8 = 0.4. The result is clamped to 0..soll.
		if (test.isAbzugBeiMehrfachantwort() && (ist>0) && (tas.getScoreAnzahl()>0)) {
			// hier nur falls
			// - diese Antwort mit >0 Pkt bewertet wurde und
			// - bereits Änderungen an der Antwort gemacht wurden
			// erfolgt eine Anpassung
			String abzug = td.getFrage().getQuestion().getAbzug();
			if (abzug==null || abzug.trim().isEmpty()) abzug = "0";
			double penalty = new CalcToleranz(abzug).getToleranz();
			double proz = (tas.getScoreAnzahl() * penalty ) ;
			if (proz>1) proz = 1;
			double orig = (tasOld.getOrigIst()<tasOld.getIst()?
					tasOld.getIst() :
					tasOld.getOrigIst());
			if (orig<=ist) 
				ist = (double)tasOld.getIst() + (ist-orig)*(1-proz);
			else
				ist = ist*(1-proz);
			if (ist<0) ist = 0;
			if (ist>soll) ist = soll;
			// Unreduced points keep OK. Otherwise the status tells whether the original answer
			// reached 99% of soll, and a note such as " (-20%)" is stored.
			if (penalty>0) {
				if (ist>tas.getOrigIst()*0.99999)
					ret.status = Score.OK;
				else {
					ret.status    =  (tas.getOrigIst() >= tas.getSoll()*0.99?
							Score.MEHRFACHANTWORT_OK:
							Score.MEHRFACHANTWORT_TW_RICHTIG);
					tas.setScoreInfo(String.format(" (-%.0f%%)",proz*100));
				}
			}
			setScoreInfo(tas.getScoreInfo());
			tas.setScored(ret.status);
			tas.setIst(ist);
		}

		// Any penalty note comes first, then a newline, then this run's score info.
		String sqInfo = tas.getScoreInfo(); // ist bereits enthalten wenn welches gesetzt wurde
		if (sqInfo!=null && !sqInfo.isEmpty()) sqInfo+="\n";
		sqInfo += ret.getHtmlScoreInfo(); // dies sind die Infos die bei dieser Bewertung heraus kommen
		tas.setScoreInfo(sqInfo);
		ret.punkte = ist;
		scored = ret.status;
		scored = ret.status;
		
		return ret;
	}
	//-------------------------------------------------------------------------------
	public ScoreInfo score(String inp, TestDetail td, VarHash schuelerErgebnisse) {
		// Core grading for one input string. The variables combine the parent's solution variables
		// with results from other questions whose names are not already taken.
		String serverEingabe = inp;	// unbereinigter String von der Oberfläche
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE,CALCMODE.EQUALS);
		ScoreInfo ret = null;
		VarHash vars = new VarHash();	// temp. Variablen in VarHash eintragen
		vars.addHashtableCalcErgebnis(this.parent.getVars()); // in Lösungen und Musterlösungen enthaltene Vars
		for (String key : schuelerErgebnisse.keySet()) {	// haben aber VOR schueler ergebnissen Vorrang
			if (!vars.containsKey(key))
				vars.putGet(schuelerErgebnisse, key);
		}
		switch (mode) {
		// Sums the truncated fractions of ticked answers: fractions 50, 50, -100 with the first
		// and third ticked give -50. In strict mode, one wrong tick or one missing correct tick
		// gives -100.
		case MULTICHOICE: {
			double proz = 0;
			for (Answer a:answers) {
				int erg = (int) a.getFraction();
				if (this.schwierigkeit==Schwierigkeit.Streng && ((a.isServerCB() && erg==0) || (!a.isServerCB() && erg>0))) {
					proz = -100;
					break;
				}
				proz += (a.isServerCB() ? erg:0);
			}
			return new ScoreInfo(proz, grade);
		}
		case SINGLECHOICE: {
			double proz = 0;
			// The selection is the first answer's server text. It gets the fraction of the answer
			// whose trimmed text equals it, or 0 when none does.
			String ans="";try{ans= answers.get(0).getServerTXT();}catch (Exception e) {}
			for (Answer a:answers) {
				int erg = (int) a.getFraction();
				if (a.getText().trim().equals(ans)) {
					proz = erg;
					break;
				}
			}
			return new ScoreInfo(proz,grade);
		}
		case REGEXP: {
			// inp ist der vom Server gespeicherte String der Eingabe
			for (Answer a:getAnswers()) {
				try {
					// Status thresholds used here and in TEXT: above 98 is OK, above 2 is partly
					// right, otherwise wrong.
					double points =grade*a.getGrade()/100;
					Score sc;
					if (a.getGrade()>98)		{sc = Score.OK;}
					else if (a.getGrade()>2)	{sc = Score.TEILWEISE_OK;}
					else						{sc = Score.FALSCH;}
					ZielEinheit ze;
					try {
						ze = new ZielEinheit(a.getEinheit());
					} catch (Exception e1) {
						ze = new ZielEinheit();
					}
					String loesung = a.getText();
					serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
					Matcher m = null;
					// Each answer text is a regex that must match the whole normalised input.
					// Unless the target forces exact matching in normal mode, the match ignores
					// case and umlauts also accept transliterations, so "Müller" accepts
					// "mueller". The first matching answer in list order wins, and an invalid
					// regex skips that answer.
					if (ze.getForce()==ZielEinheit.FORCEMODE.FORCE && ze.getMode()==ZielEinheit.MODE.NORMAL)
						m = Pattern.compile("^"+loesung+"$",Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE).matcher(serverEingabe);
					else {
						loesung = loesung.replaceAll("[üÜ]","(ü|(ue))")
								.replaceAll("[äÄ]","(ä|(ae))")
								.replaceAll("[öÖ]","(ö|(oe))")
								.replaceAll("ß","(ß|(sz)|(ss))");
						m = Pattern.compile("^"+loesung+"$",Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE|Pattern.CASE_INSENSITIVE).matcher(serverEingabe);
					}
					if (m.find()) {
						return new ScoreInfo(new CalcString(serverEingabe), new ZielEinheit(), points, points, sc);
					}
				} catch (Exception e) {}
			}
			return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
		}
		case BOOLSCH:  {
			// Each answer text is a boolean expression evaluated with the combined variables. The
			// first one that is true scores grade times its grade / 100, partly right below 95.
			// Its getAnswer, or the first answer's, is the feedback.
			for (Answer a:getAnswers()) {
				try {
					CalcToleranz toleranz=  a.getToleranz();
					String ausdruck = a.getText();
					ZielEinheit ze = new ZielEinheit();
					CalcToleranz tol=a.getToleranz();
					CalcErgebnis wert = this.parent.calcLoesung(vars, ausdruck, ze, tol, true);
					if (!wert.isNumeric()) {
						wert = wert.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.EQUALS,toleranz,this.getParent()));
					}
					ScoreInfo info = new ScoreInfo(wert, new ZielEinheit("symbolic"),0,grade,Score.FALSCH);
					String scinfo = a.getAnswer();
					if (scinfo.trim().length()==0) scinfo = getAnswers().get(0).getAnswer();
					info.setHtmlScoreInfo(scinfo);
					if (wert instanceof CalcBoolean && ((CalcBoolean) wert).toBoolean()) {
						info.punkte = grade*a.getGrade()/100;
						info.status  = (a.getGrade()<95?Score.TEILWEISE_OK:Score.OK);
						ret = info;
						break;
					}
				} catch (Exception e) {}
			}
			// No true expression gives 0 points and wrong, with the first answer's text as
			// feedback.
			if (ret==null)
				ret = new ScoreInfo(0.,Score.FALSCH);
			if (ret.getHtmlScoreInfo().isEmpty())
				ret.setHtmlScoreInfo(getFirstAnswer().getAnswer());
			return ret;
		}
		case CALCULATED: {
			ret = null;
			CalcErgebnis eingabewert = null; // zum Abspeichern des Schülerergebnisses, gleich für alle Answer
			for(Answer a : getAnswers()) {
				try {
					CalcToleranz toleranz = a.getToleranz();
					// The stored result is used unless the expression contains the name of a
					// result from another question; then it is recomputed with those values. The
					// test is a substring check, so a short name like "a" matches many texts.
					CalcErgebnis wert = a.getErg();
					String ausdruck = a.getText();
					// Wenn Antwort von anderen Fragen enthalten ist, dann übergebene Schüler-
					// ergebnisse einsetzen um die Antwort zu bilden
					boolean schuelerErgebnisseEinsetzen = false; // Frage abhängig falsch berechnet
					for(String vn: schuelerErgebnisse.keySet()) {
						if(a.getText().contains(vn)) {
							schuelerErgebnisseEinsetzen=true;
						}
					}
					if(schuelerErgebnisseEinsetzen) {
						ZielEinheit ze = new ZielEinheit();
						try {
							ze = a.getZielEinheit();
						}catch (Exception ex){}
						wert = this.parent.calcLoesung(vars, ausdruck,ze, toleranz, true);
						if (!wert.isNumeric())
							wert = wert.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL,CALCMODE.EQUALS,toleranz,this.getParent()));
					}

					// A derived answer that cannot be computed is skipped. Any other unusable
					// solution ends scoring with ANGABEFEHLER_EH.
					if (wert==null || wert instanceof CalcError) {
						if(schuelerErgebnisseEinsetzen) continue;
						return new ScoreInfo(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert,
								new ZielEinheit(),
								0,
								grade,
								Score.ANGABEFEHLER_EH);
					}
					ScoreInfo info = scoreAnswer(serverEingabe,wert, a.getEinheit(), grade*a.getGrade()/100, toleranz);
					eingabewert = info.getSchuelerErgebnis();
					if (info.status==Score.NichtEntschieden) continue;
					// Derived answers count only above 0.02 points. Unit errors are returned
					// unchanged; otherwise the status comes from the points: with grade 2, 1.97 is
					// OK, 1.5 partly right and 0.01 wrong.
					if(!schuelerErgebnisseEinsetzen || info.punkte > 0.02) { //verhindern, dass bei abgeleiteten Scores gleiche "Falschantworten" triggern
						if (info.status==Score.EINHEITENFEHLER || info.status==Score.EINHEITENFEHLER_Lehrer || (info.status == Score.FALSCH_Lehrer && !schuelerErgebnisseEinsetzen))
							return info;
						ret = info;
						ret.setHtmlScoreInfo(a.getFeedback());
						if (ret.punkte > grade*0.98 ) ret.status = Score.OK;
						else if (ret.punkte > 0.02) ret.status = Score.TEILWEISE_OK;
						else ret.status = Score.FALSCH;
						return ret; // immer nur erstes Ergebnis nehmen!
					}
				} catch (Exception e) {}
			}
			// No answer decided, so the parsed input (or the last one scoreAnswer reported) is
			// returned with 0 points and FALSCH.
			return new ScoreInfo(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert, new ZielEinheit(), 0, grade, Score.FALSCH);
		}    
		// First pass: exact match after collapsing whitespace and XML-unescaping the solution.
		// Second pass: case-insensitive, except where the unit forces exactness or the parent is a
		// drag-and-drop cloze. Solution "Wien" with input "wien" fails the first pass and matches
		// in the second.
		case TEXT: {
			serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
			boolean hasLoesung = false;
			for (Answer a:getAnswers()) { // erst auf genaue Lösung
				double points =grade*a.getGrade()/100;
				Score sc;
				if (a.getGrade()>98)		{sc = Score.OK;}
				else if (a.getGrade()>2)	{sc = Score.TEILWEISE_OK;}
				else						{sc = Score.FALSCH;}
				String loesung = a.getText().trim().replaceAll("\\s+", " ");
				loesung = HTMLtool.XMLToString(loesung);
				if (loesung.length()>0) {
					hasLoesung = true;
					if (serverEingabe.equals(loesung)) {
						return new ScoreInfo(new CalcString(serverEingabe),new ZielEinheit(),points,grade,sc);
					}
				}
			}
			for (Answer a:getAnswers()) {	// oder nicht case sensitive
				double points =grade*a.getGrade()/100;
				Score sc;
				if (a.getGrade()>98)		{sc = Score.OK;}
				else if (a.getGrade()>2)	{sc = Score.TEILWEISE_OK;}
				else						{sc = Score.FALSCH;}
				ZielEinheit ze;
				try {
					ze = new ZielEinheit(a.getEinheit());
				} catch (Exception e1) {
					ze = new ZielEinheit();
				}
				String loesung = a.getText().trim().replaceAll("\\s+", " ");
				if (this.parent.getQuestionType()==QuestionType.MoodleCloze && this.parent.getSingle()==LueckentextMode.DragAndDrop)
					ze.setForce(ZielEinheit.FORCEMODE.FORCE); // Drag und Drop case sensitive machen
				if (loesung.length()>0) {
					if (((ze.getForce()==ZielEinheit.FORCEMODE.FORCE && ze.getMode()==ZielEinheit.MODE.NORMAL) || !serverEingabe.equalsIgnoreCase(loesung)) && !serverEingabe.equals(loesung)) {
						if (ze.getForce()==ZielEinheit.FORCEMODE.FORCE && ze.getMode()==ZielEinheit.MODE.NORMAL && serverEingabe.equals(loesung))
							return new ScoreInfo(new CalcString(serverEingabe),new ZielEinheit(),points,grade,sc);
						continue;
					}
					return new ScoreInfo(new CalcString(serverEingabe),new ZielEinheit(),points,grade,sc);
				}
			}
			// If every solution text is empty, the input cannot be judged and is returned as
			// NotScored instead of wrong.
			if (hasLoesung)
				return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
			else
			return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.NotScored);
		}
		case ZUORDNUNG: {
			// A left item is right when some answer has the same text and its correct right text
			// equals the assignment. Normal subtracts one for each wrong item, strict gives -100
			// on the first wrong one, and other levels only leave it uncounted. With 3 of 4 right,
			// Normal gives 50% and the others 75%.
			int anzL = getMatchingInfos().getLeft().size();
			int anz = anzL;
			int korr = 0;
			boolean strengFalsch = false;
			for (Answer a:getMatchingInfos().getLeft()) {
				boolean ok = false;
				for (Answer x:answers) {
					if (x.getText().equals(a.getText()) &&
							x.getAnswer().equals(a.getAnswerServer())) {
						korr++;
						ok = true;
						break;
					}
				}
				if (this.schwierigkeit==Schwierigkeit.Streng && !ok) {
					strengFalsch = true;
					break;
				}
				if (this.schwierigkeit==Schwierigkeit.Normal && !ok) {
					korr--;
				}
			}
			double proz = strengFalsch ? -100 : (anz>0?100.0*korr/anz:0);
			return new ScoreInfo(proz,grade);
		}
		// Free text and image answers are not scored automatically.
		case FREITEXT:
		case IMAGE:
			return new ScoreInfo(0., Score.NotScored);
		case PLUGIN: {
			for (Answer a:getAnswers()) {
				a.getToleranz();
				try {
					ScoreInfo info = null;
					if (info.status==Score.NichtEntschieden) continue;
					ret = info;
					if (ret.punkte > grade*0.98 ) ret.status = Score.OK;
					else if (ret.punkte > 0.02) ret.status = Score.TEILWEISE_OK;
					else ret.status = Score.FALSCH;
					if (info.status==Score.FALSCH) continue;
					return ret;
				} catch (Exception e) {
					ret = new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0., grade, Score.ANGABEFEHLER_EH);
				}
			}
			if (ret!=null)
				return ret;
		}
		// Reached from the PLUGIN case when no result was returned; gives 0 points with FALSCH.
		return new ScoreInfo(new CalcString(inp),new ZielEinheit(),0,grade,Score.FALSCH);
		// Slider parts always get the full grade.
		case SCHIEBER:
			// es wird immer gleich OK vergeben
			return new ScoreInfo(getGrade(),Score.OK);
		}
		// Modes without a case here get 0 points and NotScored.
		return new ScoreInfo(0.,Score.NotScored);
	}
	//-------------------------------------------------------------------------------
	public  List<Answer> getFeedbackMatching()
	{
		// Works on clones without a parent, so the answers themselves stay unchanged. Two left
		// items with the same text whose assignments are each other's correct answers are swapped.
		// Items "x"→"1" and "x"→"2" assigned "2" and "1" are both shown as right.
		List<Answer> erg = new ArrayList<>();
		for (Answer a: answers)
			erg.add(a.clone(null));

		for(Answer a: erg)
		{
			if (a.getAnswer().equals(a.getAnswerServer()) || a.getAnswerServer().isEmpty()) continue;
			for (Answer x: erg) {
				if (x.getText().equals(a.getText()) &&
						a.getAnswer().equals(x.getAnswerServer())) {
					String inp = a.getAnswerServer();
					String inpImg = a.getAnswerServerImg();
					a.setAnswerServer(x.getAnswerServer());
					a.setAnswerServerImg(x.getAnswerServerImg());
					x.setAnswerServer(inp);
					x.setAnswerServerImg(inpImg);
					break;
				}
			}
		}
		return erg;
	}
	//-------------------------------------------------------------------------------
	public void autoFraction()
	{
		// Bei Multiplechoice wird grade auf den Antworten verteilt und negative
		// Punkte auf die nicht korrekten vergeben!!!
		if ((mode != SQMODE.MULTICHOICE) && (mode != SQMODE.SINGLECHOICE) ) return;
		// Only multichoice fractions are redistributed.
		if (mode == SQMODE.SINGLECHOICE ) return;
		// Anzahl der ausgewählten Elemente ermitteln
		int CountSelected = 0;
		for (Answer a:getAnswers()) {
			double Proz = a.getFraction();
			if (Proz>0) CountSelected++;
		}
		//Berechnung Prozentsatz per Antwort
		Integer Prozent = ((CountSelected != 0) ? (100 / CountSelected) : 0);
		for (Answer a:getAnswers()) {
			double Proz = a.getFraction();
			// Prozentsatz je Element setzen
			if (Proz>0) a.setFraction(Prozent);
			else a.setFraction(-100);

			if ((schwierigkeit != null)
					&& (schwierigkeit == Schwierigkeit.HundertProz) && Proz>0)
				a.setFraction(100);

			if ((schwierigkeit != null)
					&& (schwierigkeit == Schwierigkeit.Mild) && Proz<=0)
				a.setFraction(-Prozent);
		}
		// Rundungsdifferenz auf die erste richtige Antwort legen
		if (((Prozent*CountSelected) != 100) && (schwierigkeit != Schwierigkeit.HundertProz)) {
			Integer Korr = 100-Prozent*CountSelected+Prozent;
			for (Answer a:answers) {
				double Proz = a.getFraction();
				if (Proz>0) {
					a.setFraction(Korr);
					break;
				}
			}
		}
	}
	//-------------------------------------------------------------------------------
	public MatchingInfo getMatchingInfos() {
		// Built on first access and reused until a method sets matchingInfos to null.
		if (matchingInfos == null)
			matchingInfos = loadMatchingInfos();
		return matchingInfos;
	}
	//-------------------------------------------------------------------------------
	public void clearMatchingInfos()
	{
		matchingInfos = null;
	}
    //-------------------------------------------------------------------------------
	final static private Pattern reihenfolgePattern = Pattern.compile(":Rf:\\[([^\\]]*)\\]\\[([^\\]]*)\\]");
    //-------------------------------------------------------------------------------
	public MatchingInfo loadMatchingInfos() {
		// Left holds answers with text, right holds answers with a right text, and answered holds
		// those with an assignment. Each assignment uses up the first unused right answer with
		// that text, so with rights "A","A","B" and one "A" assigned, one "A" stays open.
		MatchingInfo info = new MatchingInfo();
		info.left = new ArrayList<>();
		info.openLeft = new ArrayList<>();
		info.right = new ArrayList<>();
		info.answered = new ArrayList<>();
		ArrayList<Answer> rightAnswered = new ArrayList<>();
		for (Answer a:this.getAnswers()) {
			if (a.getText() != null && !a.getText().isEmpty())
				info.left.add(a);
			if (a.getAnswer() != null && !a.getAnswer().isEmpty())
				info.right.add(a);
			if (a.getAnswerServer() != null && !a.getAnswerServer().isEmpty())
			{
				info.answered.add(a);
				for (Answer ax:answers)
					if (a.getAnswerServer().equals(ax.getAnswer()) && !rightAnswered.contains(ax))
					{
						rightAnswered.add(ax);
						break;
					}
			}
			if ((a.getAnswerServer() != null && !a.getAnswerServer().isEmpty()) ||
					(a.getText() == null) ||
					a.getText().isEmpty()) continue;
			info.openLeft.add(a);
		}
		// Orders are created or renewed when missing or sized differently, before left and right
		// are reordered. leftUnsorted keeps answer order for the input encoding.
		checkReihenfolge(info.left.size(), info.right.size());
		info.leftUnsorted = info.left;
		info.left = getAnswersSorted(info.left, reihenfolge);
		info.right = getAnswersSorted(info.right, reihenfolgeZuordnung);
		// retainAll on a copy of the sorted left list keeps the open items in display order.
		ArrayList<Answer> ol = new ArrayList<>(info.left);
		ol.retainAll(info.openLeft);
		info.openLeft = ol;
		info.openRight = new ArrayList<>(info.right);
		for (Answer x:rightAnswered)
			info.openRight.remove(x);
		return info;
	}
	//-------------------------------------------------------------------------------
	public void resetSubQuestion()
	{
		for (Answer a:getAnswers()) {
			a.setAnswerServer("");
			a.setAnswerServerImg("");
		}
		clearMatchingInfos();
	}
	//-------------------------------------------------------------------------------
	private transient static Pattern p = Pattern.compile("questionForm:mcq:\\d+:((drag)|(drop)):(?<nr>\\d+):((drag)|(drop))Area");
	//-------------------------------------------------------------------------------
	public void onMatchDrop(DragDropEvent event) {
		try {
			Matcher m1 = p.matcher(event.getDragId());
			if (!m1.matches()) return;
			int dragId = Integer.parseInt(m1.group("nr"));
			Matcher m2 = p.matcher(event.getDropId());
			if (!m2.matches()) return;
			int dropId = Integer.parseInt(m2.group("nr"));
			// The drag index points into openRight and the drop index into the sorted left list,
			// both of the current cache, which must be what the page showed. The cache is cleared
			// afterwards; any failure leaves the state unchanged.
			Answer from = getMatchingInfos().openRight.get(dragId);
			Answer to = getMatchingInfos().left.get(dropId);
			to.setAnswerServer(from.getAnswer());
			to.setAnswerServerImg(from.getAnswerImg());
			matchingInfos = null;
		} catch (Exception e) {
			return;
		}
	}
	//-------------------------------------------------------------------------------
	public void deleteZuordnung(Answer zuordnung) {
		// Clears one assignment and its image and drops the cache so the right item becomes open
		// again.
		zuordnung.setAnswerServer("");
		zuordnung.setAnswerServerImg("");
		matchingInfos = null;
	}
	//-------------------------------------------------------------------------------
	public String getKorrekteLoesung()
	{
		// For non-choice modes, the first answer graded exactly 100 is described according to the
		// mode, and "" is returned when there is none or the mode has no case. Choice modes join
		// the HTML texts of all positive-graded answers with " | ".
		if ((mode!=SQMODE.MULTICHOICE)&&(mode!=SQMODE.SINGLECHOICE)) {
			for(Answer a:answers) {
				if (a.getGrade() == 100) {
					switch (this.mode) {
						case MULTICHOICE:return "MULTIPLECHOICE";
						case SINGLECHOICE:  return "SINGLECHOICE";
						case REGEXP:        return a.getText();
						case TEXT:          return a.getText();
						case BOOLSCH:       return a.getAnswer();
						case CALCULATED:
							try {
								return a.getErg().toString(a.getZielEinheit());
							} catch (Exception e) {
								return "keine Antwort berechnet!";
							}
						case ZUORDNUNG:     return "ZUORDNUNG";
						case FREITEXT:
						case IMAGE:         return a.getText();
						case PLUGIN:        return "PLUGIN:"+a.getText();
					}
					return "";
				}
			}
		} else {
			String ret = "";
			for (Answer a:answers) {
				if (a.getGrade() > 0) {
					ret += (ret.length() > 0 ? " | " : "")+a.getTextHtml();
				}
			}
			return ret;
		}
		return "";
	}
	//-------------------------------------------------------------------------------
    public long getId() {
        return this.id;
    }
    //-------------------------------------------------------------------------------
    public void setId(long id) {
    	// An id of 0 also resets every answer id to 0.
    	if (id==0) for (Answer a:answers)
    		a.setId(0);
		if (id!=this.id) setChanged();
        this.id = id;
    }
    //-------------------------------------------------------------------------------
    public double getGrade() {
        return this.grade;
    }
    //-------------------------------------------------------------------------------
    public void setGrade(double grade) {
    	// Assigns and marks a change only when the value differs.
    	if (grade!=this.grade) { setChanged(); this.grade = grade; }
    }
    //-------------------------------------------------------------------------------
    public SQMODE getMode() {
        return this.mode;
    }
    //-------------------------------------------------------------------------------
    public void setMode(SQMODE mode) {
		if (mode!=this.mode) setChanged();
        this.mode = mode;
    }
    //-------------------------------------------------------------------------------
    public String getName() {
        return this.name;
    }
    //-------------------------------------------------------------------------------
    public void setName(String name) {
		// Compares references, so an equal string in a different object still marks a change. The
		// same holds for maxima and pluginInfo.
		if (name!=this.name) setChanged();
        this.name = name;
    }
    //-------------------------------------------------------------------------------
    public List<Answer> getAnswers() {
        return this.answers;
    }
    //-------------------------------------------------------------------------------
    public void setAnswers(List<Answer> answers) {
		// Replaces the list object itself, unlike copy, which refills the existing one.
		if (answers!=this.answers) setChanged();
        this.answers = answers;
    }
    //-------------------------------------------------------------------------------
    public String getMaxima() {
        return this.maxima;
    }
    //-------------------------------------------------------------------------------
    public void setMaxima(String maxima) {
		if (maxima!=this.maxima) setChanged();
        this.maxima = maxima;
    }
    //-------------------------------------------------------------------------------
    public Question getParent() {
        return this.parent;
    }
    //-------------------------------------------------------------------------------
    public void setParent(Question parent) {
		if (parent!=this.parent) setChanged();
        this.parent = parent;
    }
    //-------------------------------------------------------------------------------
	public String getAnswerText() { return answerText; }
	public void setAnswerText(String answerText) { this.answerText = answerText; }
    //-------------------------------------------------------------------------------
    @Override
    public String toString() {
    	return "SubQuestion["+
        	"mode="+mode+", "+
            "grade="+grade+", "+
            "name="+name+", "+
            "answers="+Question.getListString(answers)+", "+
        	"kompetenz="+Question.getListString(kompetenzenLink)+", "+
            "maxima="+maxima+"]";
    }
    //-------------------------------------------------------------------------------
    public void setScored(Score scored) {
        this.scored = scored;
    }
    //-------------------------------------------------------------------------------
    public String getEinheiten()
    {
    	// Units joined with "<newEH>"; a null unit counts as "".
    	StringBuilder sb = new StringBuilder();
    	for (Answer a: getAnswers())
    	{
    		if (sb.length() != 0) sb.append("<newEH>");
    		String eh = a.getEinheit()!=null?a.getEinheit():"";
    		sb.append(eh);
    	}
    	return sb.toString();
    }
    //-------------------------------------------------------------------------------
    public String getValidierer() {
    	// Chosen from the class of the first answer's result, and the first instanceof that
    	// matches wins. No answer or no result means the string validator; an unlisted type gives
    	// "missingDatatypeValidierer".
    	if (answers.size()==0) return "stringValidierer";
    	CalcErgebnis erg = answers.get(0).getErg();
    	if (erg==null) return "stringValidierer";
    	if      (erg instanceof CalcDouble        ) return "doubleValidierer";
		else if (erg instanceof CalcDoubleEinheit ) return "doubleValidiererEH";
		else if (erg instanceof CalcLong          ) return "longValidierer";
		else if (erg instanceof CalcRational      ) return "rationalValidierer";
		else if (erg instanceof CalcComplex       ) return "complexValidierer";
		else if (erg instanceof CalcComplexEinheit) return "complexValidiererEH";
		else if (erg instanceof CalcVector        ) return "vectorValidierer";
		else if (erg instanceof CalcMatrix        ) return "matrixValidierer";
		else if (erg instanceof CalcSymbol        ) return "symbolValidierer";
		else if (erg instanceof CalcString        ) return "stringValidierer";
    	return "missingDatatypeValidierer";
    }
	//-------------------------------------------------------------------------------
    public int getFieldSize() {
    	try {
	    	// 5 without a result, 10 for double and long types, 15 for rational, 20 for complex.
	    	// Otherwise it is the printed length but at least 10, so "[1,2,3,4,5,6]" gives 13. An
	    	// exception, e.g. no answers, gives 10.
	    	CalcErgebnis erg = answers.get(0).getErg();
	    	if (erg==null) return 5;
	    	if      (erg instanceof CalcDouble || erg instanceof CalcDoubleEinheit || erg instanceof CalcLong) return 10;
			else if (erg instanceof CalcRational) return 15;
			else if (erg instanceof CalcComplex) return 20;
			int n = erg.toString().length();
			return n > 10?n:10;
		} catch (Exception e) {}
		return 10;
    }
	//-------------------------------------------------------------------------------
    public Score getScored() {
        return scored;
    }
    //-------------------------------------------------------------------------------
    public String matrixInputToString () {
    	// Writes rows as "[a,b]" inside one outer bracket, e.g. "[[1,2],[3,4]]". With no rows the
    	// result is just "]".
    	if (this.matrixInp==null) return "";
    	StringBuilder sb = new StringBuilder();
    	for (List<Value> line:this.matrixInp) {
    		if (sb.length()>0) sb.append(","); else sb.append("[");
    		StringBuilder l = new StringBuilder();
    		for (Value el:line) {
    			if (l.length()>0) l.append(","); else l.append("[");
    			l.append(el.getVal());
    		}
    		l.append("]");
    		sb.append(l);
    	}
		sb.append("]");
    	return sb.toString();
    }
    //-------------------------------------------------------------------------------
	
    static Pattern pMatrix = Pattern.compile("\\[(?<val>[^\\[\\]]*?)\\]");
    
    // The grid takes its size from the first answer's matrix. Each non-empty bracket group fills
    // the next row, and values beyond the size are ignored. A 2×2 grid with "[[1,2],[3]]" gives
    // 1,2 and 3 plus a blank cell. Without a matrix result, matrixInp stays null.
    public void setMatrixInput (String answer) {
    	CalcMatrix m = null;
    	matrixInp = null;
    	if (answers.size()==0) return;
    	CalcErgebnis erg = answers.get(0).getErg();
    	if (erg==null) return;
    	if (!(erg instanceof CalcMatrix)) return;
		m = (CalcMatrix)erg;
    	ArrayList<List<Value>> values = new ArrayList<>();
    	for (int i=0; i<m.getZeilen();i++) {
    		ArrayList<Value> line = new ArrayList<>();
    		for (int j=0; j<m.getSpalten(); j++) line.add(new Value());
    		values.add(line);
    	}
    	if (answer!=null && answer.trim().length()!=0) {
	    	int x=0, y=0;
	    	Matcher match = pMatrix.matcher(answer);
	    	while (match.find()) {
	    		String line = match.group("val");
	    		if (line!=null && line.length()>0) {
	    			if (values.size()>x) {
	    		    	y = 0;
	    				for (String s : line.split(",")) {
	    					if (values.get(x).size()>y) values.get(x).set(y, new Value(s));
	    					y++;
	    				}
	    			}
	    			x++;
	    		}
	    	}
    	}
    	matrixInp = values;
    }
    //-------------------------------------------------------------------------------
	public static List<List<String>> getMatrix(String answer) {
    	Matcher match = pMatrix.matcher(answer);
		List<List<String>> matrix = new ArrayList<>();
		while (match.find()) {
    		// The appended space keeps a trailing empty cell, because split drops trailing empty
    		// strings: "[1,]" gives "1" and " ".
    		String line = match.group("val")+" ";
    		if (line!=null && line.length()>0) {
    			List<String> zeile = new ArrayList<>();
    			for (String s : line.split(",")) zeile.add(s);
    			matrix.add(zeile);
    		}
    	}
    	return matrix;
	}
    //-------------------------------------------------------------------------------
	public Level containsKompetenz (Kompetenz k) {
		// Level of the first link to k, or null when there is none.
		for (KompetenzSubquestion l:this.getKompetenzenLink())
			if (l.getKompetenz().equals(k))
				return l.getLevel();
		return null;
	}
	//-------------------------------------------------------------------------------
	public String getKompetenzenString () {
		String erg = "";
		// Sorts the persistent list in place, so this getter also reorders kompetenzenLink.
		Collections.sort(kompetenzenLink, new KompetenzSubquestion.KompetenzComparator());
		for (KompetenzSubquestion kl:kompetenzenLink) {
			erg += kl.toString()+";";
		}
		return erg;
	}
	//-------------------------------------------------------------------------------
	public List<KompetenzSubquestion> getKompetenzenLink() {
		return kompetenzenLink;
	}
	//-------------------------------------------------------------------------------
	public void setKompetenzenLink(List<KompetenzSubquestion> kompetenzenLink) {
		this.kompetenzenLink = kompetenzenLink;
	}
	//-------------------------------------------------------------------------------
	public String getScoreText() {
		return scoreText;
	}
	//-------------------------------------------------------------------------------
	public String getScoreInfo() {
		return scoreInfo;
	}
	//-------------------------------------------------------------------------------
	public void setScoreInfo(String scoreInfo) {
		this.scoreInfo = scoreInfo;
	}
	//-------------------------------------------------------------------------------
	public void setScoreText(String scoreText) {
		this.scoreText = scoreText;
	}
	//-------------------------------------------------------------------------------
	public CalcErgebnis getErg() {
		return erg;
	}
	//-------------------------------------------------------------------------------
	public void setErg(CalcErgebnis erg) {
		this.erg = erg;
	}
	//-------------------------------------------------------------------------------
	public List<List<Value>> getMatrixInput() {
		return this.matrixInp;
	}
	//-------------------------------------------------------------------------------
	public void reihenfolgeFestlegen(){
		reihenfolgeFestlegen(answers.size(),answers.size());
	}
	//-------------------------------------------------------------------------------
	public void reihenfolgeFestlegenMatching(){
		MatchingInfo info = getMatchingInfos();
		reihenfolgeFestlegen(info.left.size(), info.right.size());
	}
	//-------------------------------------------------------------------------------
	public void reihenfolgeFestlegen(int anzLinks, int anzRechts){
		// For choice and matching modes, a missing shuffle setting is taken from the parent, then
		// defaults to Mischen; it is written without setChanged. Other modes without a setting
		// keep their orders.
		if  ((mode == SQMODE.MULTICHOICE) || (mode == SQMODE.SINGLECHOICE)) {
			if (shuffleAnswers == null)
				shuffleAnswers = parent.getShuffleAnswers();
			if (shuffleAnswers == null)
				shuffleAnswers = AntwortenMischen.Mischen;
		}
		if (mode == SQMODE.ZUORDNUNG && shuffleAnswers == null) {
			shuffleAnswers = parent.getShuffleAnswers();
			if (shuffleAnswers == null)
				shuffleAnswers = AntwortenMischen.Mischen;
		}
		if (shuffleAnswers == null) return;
		switch (this.getShuffleAnswers()) {
		// getZufallszahlen is used for a shuffled side and getSortedZahlen for a fixed side.
		case Mischen:
			reihenfolge = VectorTools.getZufallszahlen(anzLinks);
			reihenfolgeZuordnung = VectorTools.getZufallszahlen(anzRechts);
			break;
		case Nur_links_mischen:
			reihenfolge = VectorTools.getZufallszahlen(anzLinks);
			reihenfolgeZuordnung = VectorTools.getSortedZahlen(anzRechts);
			break;
		case Nicht_mischen:
			reihenfolge = VectorTools.getSortedZahlen(anzLinks);
			reihenfolgeZuordnung = VectorTools.getSortedZahlen(anzRechts);
			break;
		case Nur_rechts_mischen:
			reihenfolge = VectorTools.getSortedZahlen(anzLinks);
			reihenfolgeZuordnung = VectorTools.getZufallszahlen(anzRechts);
			break;
		default:
			break;
		}
	}
	//-------------------------------------------------------------------------------
	private void checkReihenfolge(int sizeLeft, int sizeRight){
		// Both orders are renewed together when both are missing or either length differs from its
		// side. Adding a fourth answer to a 3-length order renews both.
		if (reihenfolge == null && reihenfolgeZuordnung == null)
			reihenfolgeFestlegen(sizeLeft, sizeRight);
		if (reihenfolge != null && reihenfolge.length != sizeLeft)
			reihenfolgeFestlegen(sizeLeft, sizeRight);
		if (reihenfolgeZuordnung != null && reihenfolgeZuordnung.length != sizeRight)
			reihenfolgeFestlegen(sizeLeft, sizeRight);
	}
	//-------------------------------------------------------------------------------
	public List<Answer> getAnswersSorted(){
		// The right size is given as 0, so an existing non-empty right order counts as mismatched
		// and both orders are drawn again.
		checkReihenfolge(answers.size(),0);
		return getAnswersSorted(answers,reihenfolge);
	}
	//-------------------------------------------------------------------------------
	public List<Answer> getAnswersSorted(List<Answer> toSort, int[] reihenfolge){
		// If the order is missing or sized differently, a copy of all answers is returned, not
		// toSort.
		if (reihenfolge == null || toSort == null ||  toSort.size() != reihenfolge.length)
			return new ArrayList<>(answers);
		List<Answer> ans = new ArrayList<>();
		for (int i = 0; i < toSort.size(); i++) {
			Answer sq = toSort.get(reihenfolge[i]);
			ans.add(sq);
		}
		return ans;
	}
	//-------------------------------------------------------------------------------
	public InputElement getInputElement() {
		// A text field unless a plugin is resolved.
		LettoPlugin pi = getPlugin();
		if (pi == null)
			return InputElement.TextField;
		return pi.getInputElement();
	}
	//-------------------------------------------------------------------------------
	public String getPluginInfo() {
		return pluginInfo;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param pluginInfo the pluginInfo to set
	 */
	public void setPluginInfo(String pluginInfo) {
		if (pluginInfo!=this.pluginInfo) setChanged();
		this.pluginInfo = pluginInfo;
	}
	//-------------------------------------------------------------------------------
	/**
	 * setzt pluginInfo aus Pluginname, Buttontext und Parametern
	 */
	public void setPluginInfo(String pluginname, String buttoninfo, String params) {
		// Null parts become "". An empty name is replaced by the parent's plugin when it has
		// exactly one. ("P","Go","a,b") gives "P:Go;a,b", and an empty button text leaves out the
		// ":".
		if (pluginname==null) pluginname = ""; 
		if (buttoninfo==null) buttoninfo =""; 
		if (params==null) params =""; 
		if (pluginname == "" && this.parent != null  && this.parent.getPluginList().size()==1)
			pluginname = this.parent.getPluginList().keySet().iterator().next();		
		String ret = pluginname;
		if (buttoninfo.length()>0) {
			if (ret.length()>0) ret+= ":";
			ret += buttoninfo;
		}
		ret += ";"+params;
		setPluginInfo(ret);
	}
	//-------------------------------------------------------------------------------
	public boolean isPluginLE() {
		return false;
	}
	//-------------------------------------------------------------------------------
	public boolean isPluginJSF() {
		return false;
	}
	//-------------------------------------------------------------------------------
	public String getPluginName() {
		// Text before the first ";", then before the first ":": "P:Go;a,b" gives "P". Errors give
		// "".
		try {
			String [] x = pluginInfo.split(";");
			String ns = pluginInfo;
			if (x!=null && x.length>0) ns = x[0];			
			String[] y = ns.split(":");
			if (y!=null && y.length>0) return y[0];
		} catch (Exception e) {}
		return "";
	}
	//-------------------------------------------------------------------------------
	public String getPluginButtontext() {
		// The second ":" part of the name section: "P:Go;a,b" gives "Go", and no ":" gives "".
		try {
			String [] x = pluginInfo.split(";");
			String ns = pluginInfo;
			if (x!=null && x.length>0) ns = x[0];			
			String[] y = ns.split(":");
			if (y!=null && y.length>1) return y[1];
		} catch (Exception e) {}
		return "";
	}
	//-------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------
	public String getPluginParams() {
		try {
			Matcher m;
			// Takes everything after the first ";" of the whole string, which is the params part.
			if (!(m=Pattern.compile("(^[^;]*);(.*$)").matcher(pluginInfo)).find()) return "";
			m.group(1).trim();
			// Trimmed. Text without a ";" gives "".
			return m.group(2).trim();
		} catch (Exception e) {}
		return "";
	}
	//-------------------------------------------------------------------------------
	public LettoPlugin getPlugin() {
		// Null unless a name is set, the mode is PLUGIN and the parent returns a LettoPlugin;
		// instanceof also rejects null.
		String name = this.getPluginName();
		if (name==null || name.length()<1) return null;
		if(!this.mode.equals(SQMODE.PLUGIN)) return null;
		LettoPlugin plugin = this.parent.getPlugin(this.getPluginName());
		if (! (plugin instanceof LettoPlugin)) return null;
		return plugin;
	}
	//-------------------------------------------------------------------------------
	public SchieberSetting getSchieberData() {
		// Outside slider mode, a default setting is returned. Otherwise the first answer's text is
		// parsed, and getFirstAnswer may add a blank answer.
		if (mode != SQMODE.SCHIEBER)	return new SchieberSetting();
		Answer a = getFirstAnswer();
		if (a==null)					return new SchieberSetting();
		return new SchieberSetting(a.getText());
	}
	//-------------------------------------------------------------------------------
	public String[] getPluginParamsArray() {
		// Empty params give one empty element, not an empty array.
		String[] ret = getPluginParams().split(",");
		if (ret==null) return new String[]{};
		for (int i=0;i<ret.length;i++) ret[i] = ret[i].trim();
		return ret;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param name the plugin Name to set
	 */
	public void setPluginName(String name) {
		// Each of these setters rebuilds the whole encoded string from the new part and the two
		// current parts.
		setPluginInfo(name,getPluginButtontext(),getPluginParams());
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param text the plugin buttontext to set
	 */
	public void setPluginButtontext(String text) {
		setPluginInfo(getPluginName(),text,getPluginParams());
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param params the plugininfo params to set
	 */
	public void setPluginParams(String params) {
		setPluginInfo(getPluginName(), getPluginButtontext(),params);
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param params the plugininfo params to set
	 */
	public void setPluginParams(String[] params) {
		// Joined with commas. getPluginParamsArray splits on commas, so an element that contains a
		// comma comes back as two.
		String p = "";
		String del = "";
		for (String s:params) {
			p += del+s;
			del = ",";
		}
		setPluginParams(p);		
	}
	//-------------------------------------------------------------------------------
	/**
	 * @return the pluginInputImage
	 */
	public String getPluginInputImage() {
		return pluginInputImage;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param pluginInputImage the pluginInputImage to set
	 */
	public void setPluginInputImage(String pluginInputImage) {
		this.pluginInputImage = pluginInputImage;
	}
	//-------------------------------------------------------------------------------
	public String getBewertungsImg() {
		// Both derive from the last scoring status and the points.
		return ScoreInfo.getImageName(this.scored,this.grade);
	}
	//-------------------------------------------------------------------------------
	public String getBewertungsColor() {
		return ScoreInfo.getColorClassString(this.scored,this.grade);
	}
	//-------------------------------------------------------------------------------
	/**
	 * @return the shuffleAnswers
	 */
	public AntwortenMischen getShuffleAnswers() {
		return shuffleAnswers;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @return the schwierigkeit
	 */
	public Schwierigkeit getSchwierigkeit() {
		return schwierigkeit;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @return the textFeedback
	 */
	public String getTextFeedback() {
		return textFeedback;
	}
	//-------------------------------------------------------------------------------
	/**
	 * @param textFeedback the textFeedback to set
	 */
	public void setTextFeedback(String textFeedback) {
		this.textFeedback = textFeedback;
	}
	//-------------------------------------------------------------------------------

	/**
	 * @return the pluginDto
	 */
	public PluginDto getPluginDto() {
		return pluginDto;
	}

	/**
	 * @param pluginDto the pluginDto to set
	 */
	public void setPluginDto(PluginDto pluginDto) {
		this.pluginDto = pluginDto;
	}
	//-------------------------------------------------------------------------------



	public class MatchingInfo {
		private List<Answer> left;
		/**
		 * Left items in answer order; the "<n>" input encoding and decoding depend on this order.
		 */
		private List<Answer> leftUnsorted;
		/**
		 * Unassigned left items in display order; drop targets come from the full sorted left
		 * list.
		 */
		private List<Answer> openLeft;
		private List<Answer> right;
		/**
		 * Right items not yet used by any assignment; drag indices point into this list.
		 */
		private List<Answer> openRight;
		private List<Answer> answered;

		public List<Answer> getLeft() {
			return left;
		}

		public void setLeft(List<Answer> left) {
			this.left = left;
		}

		public List<Answer> getOpenLeft() {
			return openLeft;
		}

		public void setOpenLeft(List<Answer> openLeft) {
			this.openLeft = openLeft;
		}

		public List<Answer> getRight() {
			return right;
		}

		public void setRight(List<Answer> right) {
			this.right = right;
		}

		public List<Answer> getOpenRight() {
			return openRight;
		}

		public void setOpenRight(List<Answer> openRight) {
			this.openRight = openRight;
		}

		public List<Answer> getAnswered() {
			return answered;
		}

		public void setAnswered(List<Answer> answered) {
			this.answered = answered;
		}
	}
}
