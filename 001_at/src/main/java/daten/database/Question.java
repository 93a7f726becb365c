/*
 * Holds a question of the collection as a JPA entity with its sub-questions, six indexed texts and
 * dataset definitions, and computes answers for one chosen dataset. The constructors create an
 * empty question or import the LeTTo or the Moodle XML format; toLettoXML and toXML write these
 * formats back. loadQuestion is the central step before display, printing or scoring: it loads the
 * plugins, fills vars from a dataset, runs the plugin and question Maxima code and then
 * calcResults, so the transient fields vars, varsMaxima, maximaConst and dsNr describe the dataset
 * last loaded. Encryption rewrites maxima, texts and answer texts in place, and copy serves both
 * clone variants.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Variable;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.html.HTMLnode;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.service.QuestionPluginService;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;

import daten.moodle.MoodleUnit;
import daten.moodle.ScoreInfo;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import lombok.Getter;
import lombok.Setter;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Frage der Fragensammlung mit ihren Teilfragen, Texten und Datensätzen */
@Entity
@Table(name = "question")
@NamedQueries({
	@NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
	@NamedQuery(name = "Question.findId", query = "SELECT q FROM Question q WHERE q.id = :id"),
	@NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q WHERE q.md5 = :md5")})
@Getter @Setter
public class Question extends LettoQuestion implements CalcParamsQuestionInfo, Serializable, XMLsaveable, Cloneable {

	private static final long serialVersionUID = 1L;
	// Element name written and expected around one question in the LeTTo XML format.
	public static final String XMLTAG = "question";
	/** Textarten der Einträge in moodleTexte, der Index entspricht der Position in der Liste */
	private static final String[] TEXTARTEN = {"questiontext", "generalfeedback", "correctfeedback", "partiallycorrectfeedback", "incorrectfeedback", "graderinfo"};
	// Prefix that marks a string as already encrypted; crypt skips strings that carry it and
	// decrypt only handles strings that carry it.
	private static final String CRYPT = "#LETTOCRYPT#";

	// A long id, unlike most other entities here; equals and hashCode are based on it.
	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;
	@Column(length = 255) private String name = "";
	@ManyToOne @JoinColumn(name = "idCategory")
	private Category category;
	// Older many-to-many link owned by Category.questions, kept next to the current single
	// category field.
	@ManyToMany(mappedBy = "questions")
	private List<Category> categoriesOld = new ArrayList<>();
	// Stored as an ordinal, and the LeTTo XML import reads the type through the same ordinal, so
	// reordering QuestionType breaks both stored rows and exported files.
	@Enumerated(EnumType.ORDINAL) private QuestionType questionType = QuestionType.MoodleClozeCalc;
	// Sub-questions are loaded eagerly and kept in list order by an order column; removing one
	// from the list deletes its row because of orphanRemoval.
	@OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@CascadeOnDelete @OrderColumn
	private List<SubQuestion> subQuestions = new ArrayList<>();
	// The list position is the text kind: index 0 to 5 follow TEXTARTEN and any further entries
	// are exported as hints.
	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete @OrderColumn
	private List<MoodleText> moodleTexte = new ArrayList<>();
	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete @OrderColumn
	private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();
	// The comment is saved and deleted together with the question and removed when the field is
	// set to null.
	@OneToOne(mappedBy = "question", cascade = CascadeType.ALL, orphanRemoval = true)
	private QuestionComment questionComment;
	private double punkte = 1;
	@Column(length = 40) private String abzug = "";
	@Column(length = 40) private String abzugMax = "";
	private Boolean hidden = false;
	@Column(length = 255) private String tag = "";
	private Boolean noAutoCorrect = false;
	// Null means no mode was set; the LeTTo XML writes it as -1.
	@Enumerated(EnumType.ORDINAL) private LueckentextMode single;
	@Column(length = 20) private String answerNumbering = "abc";
	private int unitGradingType;
	private double unitPenalty = 0.1;
	private int showUnits;
	private Boolean unitsLeft = false;
	private Boolean synchronize = false;
	@Lob private String maxima = "";
	@Lob private String maximaAngabe = "";
	@Column(length = 40) private String responseFormat = "editor";
	private int responseFieldLines = 15;
	private int attachments;
	private Boolean usecase = false;
	@Lob private String units = "";
	@Lob private String plugins = "";
	private boolean sendToParser;
	private boolean streng;
	private boolean useSymbolicMode;
	@Enumerated(EnumType.ORDINAL) private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;
	private boolean maximaChanged;
	@Lob private String questionInfo = "";
	private boolean addDocumentsPossible;
	@Column(length = 255) private String licenceKey = "";
	private boolean pluginChanged;
	private int idUser;
	@Column(length = 40) private String md5 = "";
	private boolean randomDataset;
	private boolean konstanteMitProzent;
	private boolean preCalc;
	private int revNrLocal;
	private int revNrServer;

	/** Synchronisationsstatus mit einem anderen Server */
	public static class SqlSync implements Serializable { public int status; }

	// Transient and public; copy carries its status value into clones.
	@Transient public SqlSync sqlSynchronized = new SqlSync();
	// Only marks in-memory edits and is never stored; setChanged sets it and cloneComplete copies
	// it.
	@Transient private boolean changed;
	// Number of the dataset last loaded; -1 means none has been loaded yet, and -2 is kept by
	// loadDataset so that a question loaded with it does not take a dataset number.
	@Transient private int dsNr = -1;
	// Text form name=value, one line per dataset variable, of the values last loaded by
	// loadDataset.
	@Transient private String testDataset = "";
	// Current variable values of the loaded dataset, extended by the Maxima and plugin results in
	// loadQuestion.
	@Transient private VarHash vars = new VarHash();
	// Copy of vars taken after the Maxima code ran; getMVars returns it to the calculation code.
	@Transient private VarHash varsMaxima = new VarHash();
	/** in der Maxima-Definition der Frage berechnete Variable */
	@Transient private VarHash maximaConst = new VarHash();
	// Output of the last loadQuestion, either the assignment list or the raw Maxima output.
	@Transient private String maximaResult = "";
	// Collected error lines from the Maxima assignments, the plugin Maxima code and the Maxima
	// run; loadQuestion returns it.
	@Transient private String maximaResultErr = "";
	// Set by decryptQuestion when decryption fails and cleared when it succeeds.
	@Transient private boolean decryptError;
	// Cache of the plugins named in plugins; null means not loaded yet, and setPlugins resets it
	// when the definition changes.
	@Transient private LinkedHashMap<String, LettoPlugin> pluginList;
	// JavaScript calls loadPlugin(type, name) for every JavaScript plugin, built by loadPlugins.
	@Transient private String pluginContext = "";
	@Transient private String textFeedback = "";
	// The answer set by setAnswers, read by getPointsAntwort.
	@Transient private TestAntwort testAntwort;
	@Transient private List<MoodleText> hints = new ArrayList<>();
	@Transient private List<MoodleUnit> unitList = new ArrayList<>();
	@Transient private LettoConfigDto lettoConfigDto;

	public Question() { }

	// Unlike the empty constructor, this one creates the six texts and a first sub-question Q0 so
	// the editor has something to show.
	public Question(QuestionType questionType) {
		this.questionType = questionType;
		ini();
	}

	// The loop stops once six texts exist, so existing texts are never replaced, and Q0 is only
	// added when the question has no sub-question.
	private void ini() {
		while (moodleTexte.size() < TEXTARTEN.length) moodleTexte.add(new MoodleText(this));
		if (subQuestions.isEmpty()) subQuestions.add(new SubQuestion("", "Q0", this));
	}

	/** Import aus dem LeTTo-XML-Format */
	public Question(Category category, Node n, LettoConfigDto lettoConfigDto) {
		this.category = category;
		this.lettoConfigDto = lettoConfigDto;
		NodeList c = n.getChildNodes();
		// Every child node is offered to every field import; the current value is passed in and
		// assigned back, so missing tags keep the field defaults.
		for (int i = 0; i < c.getLength(); i++) {
			Node q = c.item(i);
			id = XMLnode.NodeImportLong(id, q, "id");
			name = XMLnode.LettoImportCData(name, q, "name");
			// The stored number is used directly as an index into QuestionType, so a value outside
			// the enum's range throws instead of falling back.
			questionType = QuestionType.values()[XMLnode.NodeImportInt(questionType.ordinal(), q, "questiontype")];
			punkte = XMLnode.NodeImportDouble(punkte, q, "punkte");
			abzug = XMLnode.LettoImportCData(abzug, q, "abzug");
			abzugMax = XMLnode.LettoImportCData(abzugMax, q, "abzugmax");
			tag = XMLnode.LettoImportCData(tag, q, "tag");
			maxima = XMLnode.LettoImportCData(maxima, q, "maxima");
			maximaAngabe = XMLnode.LettoImportCData(maximaAngabe, q, "maximaangabe");
			units = XMLnode.LettoImportCData(units, q, "units");
			plugins = XMLnode.LettoImportCData(plugins, q, "plugins");
			questionInfo = XMLnode.LettoImportCData(questionInfo, q, "questioninfo");
			licenceKey = XMLnode.LettoImportCData(licenceKey, q, "licencekey");
			md5 = XMLnode.LettoImportCData(md5, q, "md5");
			answerNumbering = XMLnode.LettoImportCData(answerNumbering, q, "answernumbering");
			responseFormat = XMLnode.LettoImportCData(responseFormat, q, "responseformat");
			idUser = XMLnode.NodeImportInt(idUser, q, "idUser");
			unitGradingType = XMLnode.NodeImportInt(unitGradingType, q, "unitgradingtype");
			unitPenalty = XMLnode.NodeImportDouble(unitPenalty, q, "unitpenalty");
			showUnits = XMLnode.NodeImportInt(showUnits, q, "showunits");
			responseFieldLines = XMLnode.NodeImportInt(responseFieldLines, q, "responsefieldlines");
			attachments = XMLnode.NodeImportInt(attachments, q, "attachments");
			// -1 stands for no mode; only an index inside LueckentextMode changes single, so an
			// unknown number leaves it null.
			int sg = XMLnode.NodeImportInt(-1, q, "single");
			if (sg >= 0 && sg < LueckentextMode.values().length) single = LueckentextMode.values()[sg];
			shuffleAnswers = AntwortenMischen.getType(XMLnode.NodeImportInt(shuffleAnswers.ordinal(), q, "shuffleanswers"));
			// The boolean flags and nested elements are only read from element nodes; text and
			// comment nodes end here.
			if (q.getNodeType() != Node.ELEMENT_NODE) continue;
			switch (q.getNodeName()) {
				case "hidden": hidden = XMLnode.getBooleanNode(q); break;
				case "noautocorrect": noAutoCorrect = XMLnode.getBooleanNode(q); break;
				case "unitsleft": unitsLeft = XMLnode.getBooleanNode(q); break;
				case "synchronize": synchronize = XMLnode.getBooleanNode(q); break;
				case "usecase": usecase = XMLnode.getBooleanNode(q); break;
				case "sendtoparser": sendToParser = XMLnode.getBooleanNode(q); break;
				case "streng": streng = XMLnode.getBooleanNode(q); break;
				case "usesymbolicmode": useSymbolicMode = XMLnode.getBooleanNode(q); break;
				case "adddocuments": addDocumentsPossible = XMLnode.getBooleanNode(q); break;
				case "randomdataset": randomDataset = XMLnode.getBooleanNode(q); break;
				case "konstantemitprozent": konstanteMitProzent = XMLnode.getBooleanNode(q); break;
				case "precalc": preCalc = XMLnode.getBooleanNode(q); break;
				// Texts are appended in document order, so their position in the file decides
				// which text kind each one becomes.
				case "text": moodleTexte.add(new MoodleText(this, q)); break;
				case SubQuestion.XMLTAG: subQuestions.add(new SubQuestion(this, q)); break;
				case "dataset": datasetDefinitions.add(new MoodleDatasetDefinition(this, q)); break;
				default: break;
			}
		}
		while (moodleTexte.size() < TEXTARTEN.length) moodleTexte.add(new MoodleText(this));
	}

	/** Import aus dem Moodle-XML-Format */
	public Question(QuestionType questionType, Node n, XMLnode.XMLMODE mode, XMLfile.FILEVERSION version, LettoConfigDto lettoConfigDto) {
		this.questionType = questionType;
		this.lettoConfigDto = lettoConfigDto;
		for (int i = 0; i < TEXTARTEN.length; i++) moodleTexte.add(new MoodleText(this));
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node q = c.item(i);
			// Each child node is again offered to every field import, with the current value as
			// fallback.
			name = XMLnode.NodeImportTagText(name, q, "name");
			// Moodle calls the points defaultgrade and the penalty penalty; they fill punkte and
			// abzug.
			punkte = XMLnode.NodeImportDouble(punkte, q, "defaultgrade");
			abzug = XMLnode.NodeImportString(abzug, q, "penalty");
			tag = XMLnode.NodeImportTagText(tag, q, "tag");
			maxima = XMLnode.NodeImportCData(maxima, q, "maxima");
			plugins = XMLnode.NodeImportCData(plugins, q, "plugins");
			answerNumbering = XMLnode.NodeImportString(answerNumbering, q, "answernumbering");
			responseFormat = XMLnode.NodeImportString(responseFormat, q, "responseformat");
			unitGradingType = XMLnode.NodeImportInt(unitGradingType, q, "unitgradingtype");
			unitPenalty = XMLnode.NodeImportDouble(unitPenalty, q, "unitpenalty");
			showUnits = XMLnode.NodeImportInt(showUnits, q, "showunits");
			responseFieldLines = XMLnode.NodeImportInt(responseFieldLines, q, "responsefieldlines");
			attachments = XMLnode.NodeImportInt(attachments, q, "attachments");
			// Each text kind is matched by its TEXTARTEN name, so a questiontext tag fills index 0
			// and a graderinfo tag index 5.
			for (int t = 0; t < TEXTARTEN.length; t++)
				moodleTexte.set(t, XMLnode.NodeImportMoodleText(this, moodleTexte.get(t), q, TEXTARTEN[t], mode));
			if (q.getNodeType() != Node.ELEMENT_NODE) continue;
			switch (q.getNodeName()) {
				case "hidden": hidden = XMLnode.getBooleanNode(q); break;
				case "unitsleft": unitsLeft = XMLnode.getBooleanNode(q); break;
				case "synchronize": synchronize = XMLnode.getBooleanNode(q); break;
				case "usecase": usecase = XMLnode.getBooleanNode(q); break;
				// Moodle only has a boolean for shuffling, so it maps to the two AntwortenMischen
				// values Mischen and Nicht_mischen.
				case "shuffleanswers": shuffleAnswers = XMLnode.getBooleanNode(q) ? AntwortenMischen.Mischen : AntwortenMischen.Nicht_mischen; break;
				case "subquestion": subQuestions.add(new SubQuestion(this, q, mode)); break;
				// Plain answer elements belong to the first sub-question; getFirstSubquestion
				// creates Q0 on the first answer if none exists yet.
				case "answer": getFirstSubquestion().getAnswers().add(new Answer(getFirstSubquestion(), q, mode)); break;
				case "dataset_definitions":
					NodeList d = q.getChildNodes();
					for (int j = 0; j < d.getLength(); j++)
						if (d.item(j).getNodeType() == Node.ELEMENT_NODE && d.item(j).getNodeName().equals("dataset_definition"))
							datasetDefinitions.add(new MoodleDatasetDefinition(this, d.item(j), mode));
					break;
				default: break;
			}
		}
		// Makes sure the imported question has at least one sub-question even without answer or
		// subquestion elements.
		if (subQuestions.isEmpty()) getFirstSubquestion();
	}

	// ------------------------------------------------------------------ Export

	public String toLettoXML(int tabs) {
		StringBuilder r = new StringBuilder(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		int t = tabs + 1;
		// Booleans that are boxed are written as true only for Boolean.TRUE, so null values export
		// as false.
		r.append(XMLnode.XMLInt(t, "id", id)).append(XMLnode.XMLCData(t, "name", name))
		 .append(XMLnode.XMLInt(t, "questiontype", questionType.ordinal())).append(XMLnode.XMLDouble(t, "punkte", punkte))
		 .append(XMLnode.XMLCData(t, "abzug", abzug)).append(XMLnode.XMLCData(t, "abzugmax", abzugMax))
		 .append(XMLnode.XMLCData(t, "tag", tag)).append(XMLnode.XMLCData(t, "maxima", maxima))
		 .append(XMLnode.XMLCData(t, "maximaangabe", maximaAngabe)).append(XMLnode.XMLCData(t, "units", units))
		 .append(XMLnode.XMLCData(t, "plugins", plugins)).append(XMLnode.XMLCData(t, "questioninfo", questionInfo))
		 .append(XMLnode.XMLCData(t, "licencekey", licenceKey)).append(XMLnode.XMLCData(t, "md5", md5))
		 .append(XMLnode.XMLCData(t, "answernumbering", answerNumbering)).append(XMLnode.XMLCData(t, "responseformat", responseFormat))
		 .append(XMLnode.XMLInt(t, "idUser", idUser)).append(XMLnode.XMLInt(t, "unitgradingtype", unitGradingType))
		 .append(XMLnode.XMLDouble(t, "unitpenalty", unitPenalty)).append(XMLnode.XMLInt(t, "showunits", showUnits))
		 .append(XMLnode.XMLInt(t, "responsefieldlines", responseFieldLines)).append(XMLnode.XMLInt(t, "attachments", attachments))
		 .append(XMLnode.XMLInt(t, "single", single == null ? -1 : single.ordinal())).append(XMLnode.XMLInt(t, "shuffleanswers", shuffleAnswers.ordinal()))
		 .append(XMLnode.XMLBoolean(t, "hidden", Boolean.TRUE.equals(hidden))).append(XMLnode.XMLBoolean(t, "noautocorrect", Boolean.TRUE.equals(noAutoCorrect)))
		 .append(XMLnode.XMLBoolean(t, "unitsleft", Boolean.TRUE.equals(unitsLeft))).append(XMLnode.XMLBoolean(t, "synchronize", Boolean.TRUE.equals(synchronize)))
		 .append(XMLnode.XMLBoolean(t, "usecase", Boolean.TRUE.equals(usecase))).append(XMLnode.XMLBoolean(t, "sendtoparser", sendToParser))
		 .append(XMLnode.XMLBoolean(t, "streng", streng)).append(XMLnode.XMLBoolean(t, "usesymbolicmode", useSymbolicMode))
		 .append(XMLnode.XMLBoolean(t, "adddocuments", addDocumentsPossible)).append(XMLnode.XMLBoolean(t, "randomdataset", randomDataset))
		 .append(XMLnode.XMLBoolean(t, "konstantemitprozent", konstanteMitProzent)).append(XMLnode.XMLBoolean(t, "precalc", preCalc));
		// Positions 0 to 5 get their TEXTARTEN name and every further text is tagged hint; for
		// example the seventh text is written as hint.
		for (int i = 0; i < moodleTexte.size(); i++) r.append(moodleTexte.get(i).toLettoXML(t, i < TEXTARTEN.length ? TEXTARTEN[i] : "hint"));
		for (SubQuestion sq : subQuestions) r.append(sq.toLettoXML(t));
		for (MoodleDatasetDefinition ds : datasetDefinitions) r.append(ds.toLettoXML(t));
		return r.append(XMLnode.tab(tabs)).append("</").append(XMLTAG).append(">\n").toString();
	}

	// Adds the complete LeTTo XML of the question as a single entry to the vector.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(toLettoXML(tabs));
	}

	/** Export im Moodle-Format */
	public String toXML(XMLnode.XMLMODE mode, int tabs) {
		StringBuilder r = new StringBuilder(XMLnode.tab(tabs + 1) + "<question type=\"" + questionType.getMoodleName() + "\">\n");
		int t = tabs + 2;
		r.append(XMLnode.XMLTagText(t, "name", name));
		// Only the six named text kinds are exported; extra texts are left out, and each text may
		// use the sub-questions and the current dataset number.
		for (int i = 0; i < Math.min(TEXTARTEN.length, moodleTexte.size()); i++)
			r.append(moodleTexte.get(i).toXML(t, TEXTARTEN[i], subQuestions, mode, dsNr));
		r.append(XMLnode.XMLDouble(t, "defaultgrade", punkte)).append(XMLnode.XMLString(t, "penalty", abzug))
		 .append(XMLnode.XMLBoolean(t, "hidden", Boolean.TRUE.equals(hidden))).append(XMLnode.XMLBoolean(t, "shuffleanswers", shuffleAnswers == AntwortenMischen.Mischen))
		 .append(XMLnode.XMLString(t, "answernumbering", answerNumbering)).append(XMLnode.XMLInt(t, "unitgradingtype", unitGradingType))
		 .append(XMLnode.XMLDouble(t, "unitpenalty", unitPenalty)).append(XMLnode.XMLInt(t, "showunits", showUnits))
		 .append(XMLnode.XMLBoolean(t, "unitsleft", Boolean.TRUE.equals(unitsLeft))).append(XMLnode.XMLBoolean(t, "synchronize", Boolean.TRUE.equals(synchronize)))
		 .append(XMLnode.XMLMaxima(t, "maxima", maxima, mode));
		// The plugin definition is not part of the Moodle format, so it is only written in the
		// other modes.
		if (mode != XMLnode.XMLMODE.moodle) r.append(XMLnode.XMLCData(t, "plugins", plugins));
		for (SubQuestion sq : subQuestions) r.append(sq.toXML(mode, tabs));
		// The dataset_definitions wrapper is left out when the question has no datasets.
		if (!datasetDefinitions.isEmpty()) {
			r.append(XMLnode.tab(t)).append("<dataset_definitions>\n");
			for (MoodleDatasetDefinition ds : datasetDefinitions) r.append(ds.toXML(tabs));
			r.append(XMLnode.tab(t)).append("</dataset_definitions>\n");
		}
		return r.append(XMLnode.tab(tabs + 1)).append("</question>\n").toString();
	}

	// The question is loaded again only when the printed dataset differs from the one loaded,
	// which avoids rerunning Maxima for every print of the same dataset.
	public Object toTEX(TexPrintContext context) {
		if (dsNr != context.getDatasetNr()) loadQuestion(context.getDatasetNr(), context.getTestDataset(), false, context.getLettoConfigDto(), context.getUser());
		StringBuilder r = new StringBuilder();
		if (getQuestionText() != null) r.append(getQuestionText().toTEX(context));
		for (SubQuestion sq : subQuestions) r.append(sq.toTex(context, vars));
		return r.toString();
	}

	// Replaces each {name} by the value of the variable of that name and leaves unknown names as
	// written; for example "{R}" with R=100 becomes "100" before the conversion to TeX.
	public String answerToTEX(String answer) {
		// A missing answer prints as an empty string.
		if (answer == null) return "";
		Matcher m = Pattern.compile("\\{([^\\}]+)\\}").matcher(answer);
		StringBuffer sb = new StringBuffer();
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(vars.containsKey(m.group(1)) ? vars.getString(m.group(1)) : m.group(0)));
		m.appendTail(sb);
		return Tex.stringToTex(sb.toString());
	}

	// ------------------------------------------------------------------ Texte

	private MoodleText text(int i) {
		while (moodleTexte.size() <= i) moodleTexte.add(new MoodleText(this));
		return moodleTexte.get(i);
	}
	// Calls text(i) first so that the index exists before set; a non-null text is attached to this
	// question as its parent.
	private void text(int i, MoodleText t) { text(i); if (t != null) t.setParent(this); moodleTexte.set(i, t); }
	public MoodleText getQuestionText() { return text(0); }
	public void setQuestionText(MoodleText t) { text(0, t); }
	public MoodleText getGeneralFeedback() { return text(1); }
	public void setGeneralFeedback(MoodleText t) { text(1, t); }
	public MoodleText getCorrectFeedback() { return text(2); }
	public void setCorrectFeedback(MoodleText t) { text(2, t); }
	public MoodleText getPartiallyCorrectFeedback() { return text(3); }
	public void setPartiallyCorrectFeedback(MoodleText t) { text(3, t); }
	public MoodleText getIncorrectFeedback() { return text(4); }
	public void setIncorrectFeedback(MoodleText t) { text(4, t); }
	public MoodleText getGraderinfo() { return text(5); }
	public void setGraderinfo(MoodleText t) { text(5, t); }

	// First inserts the variable values into the HTML, then replaces the plugin images, the file
	// images and the file links in one pass over the text.
	public String getHtmlText(String txt, boolean answers) {
		String s = HTMLnode.replaceVarsXHTML(txt == null ? "" : txt, vars);
		// die Bilder der Plugins [PIG name "par"] und die Dateien der Frage [IMGn], [LINKn name] wie im Editor
		Matcher m = Pattern.compile("\\[PIG\\s+(?<name>[^\\s\"&\\]]+)\\s*(\"|&quot;)(?<par>.*?)(\"|&quot;)\\s*/?\\]|\\[IMG(?<img>\\d+)\\]|\\[LINK(?<link>\\d+)\\s*(?<file>[^\\]]*)\\]").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String r = m.group();
			// A replacement that fails, for example for an unknown plugin or file number, keeps
			// the original marker text because r starts as the matched text.
			try {
				if (m.group("name") != null) r = ImageService.getImageWeb(getPlugin(m.group("name")).getImage(m.group("par"), this, ServerConfiguration.service.getPluginImageService()), true);
				else if (m.group("img") != null) r = getQuestionText().getfile(Integer.parseInt(m.group("img"))).getImageWeb(new BildAngaben(100.0, Breite.Prozent), true);
				else r = getQuestionText().getfile(Integer.parseInt(m.group("link"))).getLinkWeb(Integer.parseInt(m.group("link")), m.group("file"));
			} catch (Exception e) { }
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		s = m.appendTail(sb).toString();
		// With answers false the sub-question placeholders such as [Q0] are removed from the
		// result.
		return answers ? s : s.replaceAll("\\[Q\\d+\\]", "");
	}

	/** Fragetext, in dem die Teilfragen-Platzhalter [Qn] durch die Antworten ersetzt sind */
	public String getTextWithAnswers() {
		String txt = getQuestionText().getText();
		// Each placeholder is replaced by the cloze form of its sub-question; placeholders without
		// a matching sub-question stay in the text.
		for (SubQuestion sq : subQuestions) txt = txt.replace("[" + sq.getName() + "]", sq.toClozeString());
		return txt;
	}

	/** legt aus den Cloze-Blöcken {..} im Text Teilfragen an und liefert den Text mit Platzhaltern [Qn] */
	public String setSubQuestionsFromText(String txt) {
		Matcher m = Pattern.compile("\\{\\d+(\\.\\d*)?\\:[^\\:\\}]+\\:[^\\}]*\\}").matcher(txt);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			SubQuestion sq = SubQuestion.ClozeStringToSubQuestion(this, m.group());
			// The name follows the current list size; with two sub-questions present, the block
			// "{1:NUMERICAL:=5}" becomes Q2 and the text gets [Q2].
			sq.setName("Q" + subQuestions.size());
			subQuestions.add(sq);
			m.appendReplacement(sb, Matcher.quoteReplacement("[" + sq.getName() + "]"));
			setChanged();
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ------------------------------------------------------------------ Teilfragen und Antworten

	public SubQuestion getFirstSubquestion() {
		if (subQuestions.isEmpty()) subQuestions.add(new SubQuestion("", "Q0", this));
		return subQuestions.get(0);
	}

	/** Abschnitt des Fragetextes bis zur Teilfrage sq (der letzte Abschnitt hat keine Teilfrage) */
	@Getter
	public static class ClozeQuestion {
		private final String angabe;
		private final SubQuestion sq;
		ClozeQuestion(String angabe, SubQuestion sq) { this.angabe = angabe; this.sq = sq; }
	}

	/** zerlegt den Fragetext an den Platzhaltern [Qn] in Abschnitte mit den eingesetzten Variablenwerten */
	public List<ClozeQuestion> getClozeQuestions() {
		List<ClozeQuestion> r = new ArrayList<>();
		String txt = getQuestionText().getText();
		Matcher m = Pattern.compile("\\[(Q\\d+)\\]").matcher(txt == null ? "" : txt);
		int pos = 0;
		while (m.find()) {
			SubQuestion sq = subQuestions.stream().filter(x -> x.getName().equals(m.group(1))).findFirst().orElse(null);
			// A placeholder without a sub-question of that name is skipped without moving pos, so
			// its text stays inside the next segment.
			if (sq == null) continue;
			r.add(new ClozeQuestion(getHtmlText(txt.substring(pos, m.start()), true), sq));
			pos = m.end();
		}
		// a text without placeholders (single questions: multiple choice, matching, ...) belongs to the first sub-question
		r.add(new ClozeQuestion(getHtmlText(txt == null ? "" : txt.substring(pos), true), r.isEmpty() && !subQuestions.isEmpty() ? subQuestions.get(0) : null));
		return r;
	}

	// A null list leaves the first sub-question unchanged; otherwise every answer is attached to
	// it before the list replaces its answers.
	public void setFirstAnswers(List<Answer> answers) {
		if (answers == null) return;
		SubQuestion sq = getFirstSubquestion();
		answers.forEach(a -> a.setParent(sq));
		sq.setAnswers(answers);
	}

	// Finds the highest number among the names Qn and uses the next one; with Q0 and Q2 present
	// the new sub-question is Q3, and names that are not Q plus a number are ignored.
	public String insSubQuestion(int pos, SQMODE mode, Kompetenz k, Level level, String toleranz, String fraction) {
		int nr = 0;
		for (SubQuestion s : subQuestions) {
			try { nr = Math.max(nr, Integer.parseInt(s.getName().replaceAll("^Q", "")) + 1); } catch (NumberFormatException e) { }
		}
		SubQuestion sq = new SubQuestion(this);
		sq.setName("Q" + nr);
		sq.setMode(mode);
		// The new sub-question starts with one empty answer that carries the given fraction and
		// tolerance.
		Answer a = new Answer(sq, "");
		a.setFraction(fraction);
		a.setTolerance(toleranz);
		sq.getAnswers().add(a);
		if (k != null) sq.addKompetenz(k, level, null);
		// A position outside 0 to size appends at the end; otherwise the sub-question is inserted
		// before the given index.
		if (pos < 0 || pos > subQuestions.size()) subQuestions.add(sq); else subQuestions.add(pos, sq);
		setChanged();
		// Returns the placeholder for the caller to insert into the question text.
		return "[" + sq.getName() + "]";
	}

	public void delSubQuestion(String name) {
		// The question is marked changed only when a sub-question with that name was removed.
		if (subQuestions.removeIf(sq -> sq.getName().equals(name))) setChanged();
	}

	public void removeEmptyAnswers() {
		// An answer is removed only when both its text and its answer field are null or blank.
		for (SubQuestion sq : subQuestions)
			sq.getAnswers().removeIf(a -> (a.getText() == null || a.getText().trim().isEmpty()) && (a.getAnswer() == null || a.getAnswer().trim().isEmpty()));
	}

	// Runs only with at least two sub-questions and then removes each one without answers.
	public void removeEmptySubquestions() {
		if (subQuestions.size() > 1) subQuestions.removeIf(sq -> sq.getAnswers().isEmpty());
	}

	/** setzt die Eingaben aller Teilfragen zurück */
	public void clearAnswers() {
		for (SubQuestion sq : subQuestions) { sq.setAnswerText(""); sq.resetSubQuestion(); }
	}

	/** berechnet die Ergebnisse aller Antworten neu (nach Änderung der Fragendefinition) */
	public void getNewAnswers() {
		// The matching data is cleared first, so calcResults recalculates the solutions from the
		// current definition.
		for (SubQuestion sq : subQuestions) sq.clearMatchingInfos();
		calcResults(false, false);
	}

	/** Berechnet die Lösungen der Antworten der Berechnungs- und Plugin-Teilfragen im aktuellen Datensatz */
	public void calcResults(boolean maximaBerechnen, boolean vorschau) {
		for (SubQuestion sq : subQuestions) {
			if (sq.getMode() != SQMODE.CALCULATED && sq.getMode() != SQMODE.PLUGIN) continue;
			for (Answer a : sq.getAnswers()) {
				if (a.getText() == null || a.getText().trim().isEmpty()) continue;
				try {
					// In preview mode the result is not optimized; otherwise optimize gets the
					// current variable values.
					CalcErgebnis e = calcLoesung(vars, a.getText(), new ZielEinheit(a.getEinheit(), getLettoDatasetDefinitions()), a.getToleranz(), !vorschau);
					a.setErg(e);
					a.setAnswerServer(e.toString());
				} catch (Exception e) {
					// A calculation error is stored as a CalcError on the answer instead of
					// stopping the loop, so the other answers still get results.
					a.setErg(new CalcError(String.valueOf(e.getMessage())));
				}
			}
		}
	}

	// Keeps the answer for getPointsAntwort and copies each sub-question's input into it; a null
	// answer clears all inputs instead.
	public void setAnswers(TestAntwort a) {
		testAntwort = a;
		if (a == null) { clearAnswers(); return; }
		for (SubQuestion sq : subQuestions) sq.setAnswerTextSubQuest(SubQuestion.getUserInput(a, sq));
	}

	// Converts the transfer object into a new TestAntwort and uses the same path as the entity
	// version.
	public void setAnswers(TestAntwortDto a) {
		if (a == null) { setAnswers((TestAntwort) null); return; }
		TestAntwort ta = new TestAntwort();
		TestDetailServiceDatabase.loadTestAntwort(a, ta, null);
		setAnswers(ta);
	}

	public String getAnswerText() {
		// The inputs of all sub-questions in list order, joined by semicolons.
		return subQuestions.stream().map(SubQuestion::getAnswerTextSubQuest).collect(Collectors.joining(";"));
	}

	/** bewertet die Schülerantwort, Punkte bezogen auf die Punkte der Frage */
	public ScoreInfo score(TestAntwort a) {
		VarHash schueler = new VarHash();
		double soll = 0, ist = 0;
		ScoreInfo ret = new ScoreInfo(0.0, at.letto.tools.enums.Score.NotScored);
		for (SubQuestion sq : subQuestions) {
			// Each sub-question writes the student's values into the shared schueler table, so
			// later sub-questions can see earlier inputs.
			ScoreInfo si = sq.score(a, schueler, 1);
			soll += sq.getGrade();
			// A sub-question that returns no score still counts in the maximum but adds no points.
			if (si != null) { ist += si.punkte; ret.subInfo.put(sq, si); }
		}
		// Without any grade the percentage is 0 instead of a division by zero.
		ScoreInfo erg = new ScoreInfo(soll > 0 ? 100.0 * ist / soll : 0, punkte);
		erg.subInfo = ret.subInfo;
		erg.sollpunkte = punkte;
		return erg;
	}

	public double getPointsAntwort() {
		return testAntwort == null ? 0 : testAntwort.getPoints();
	}

	// Checks the question text against all sub-questions, then appends the messages of every
	// sub-question; an empty result means no message was produced.
	public String CheckQuestion() {
		StringBuilder msg = new StringBuilder(getQuestionText().CheckQuestion(new ArrayList<>(subQuestions)));
		for (SubQuestion sq : subQuestions) msg.append(sq.CheckQuestion());
		return msg.toString();
	}

	public static List<String> Fragetypen() {
		return Arrays.stream(QuestionType.values()).map(QuestionType::toString).collect(Collectors.toList());
	}

	// Appends " (Kopie)" to the name, turning a null name into " (Kopie)".
	public void changeName() {
		name = (name == null ? "" : name) + " (Kopie)";
		setChanged();
	}

	public void setChanged() { changed = true; }
	public void setChanged(boolean changed) { this.changed = changed; }

	// ------------------------------------------------------------------ Datensätze und Variable

	public List<LettoDatasetDefinition> getLettoDatasetDefinitions() {
		// Returns a new list, so changes to it do not change the dataset definitions of the
		// question.
		return new ArrayList<>(datasetDefinitions);
	}

	public List<String> getDatasetNames() {
		return datasetDefinitions.stream().map(MoodleDatasetDefinition::getName).collect(Collectors.toList());
	}

	@Override
	public VarHash getMVars() { return varsMaxima; }

	@Override
	public String getMoodlemac() { return lettoConfigDto == null ? "" : lettoConfigDto.getMoodleMac(); }

	// Returns null when the name is not a question plugin or the call throws.
	@Override
	public CalcErgebnis parserPlugin(String name, VarHash vars, CalcParams cp, CalcErgebnis... p) {
		try {
			LettoPlugin pi = getPluginList().get(name);
			if (!(pi instanceof QuestionPluginService)) return null;
			// Starts from a copy of the question's values so the plugin cannot change vars; values
			// passed by the caller are added on top.
			VarHash v = copy(this.vars); // die Werte der Frage, beim Parsen sind die übergebenen Variablen leer
			if (vars != null) v.addHashtableCalcErgebnis(vars);
			return ((QuestionPluginService) pi).parserPlugin(v, cp, p);
		} catch (Exception e) {
			return null;
		}
	}

	// The copy is a new table filled with the entries of v.
	private static VarHash copy(VarHash v) {
		VarHash r = new VarHash();
		r.addHashtableCalcErgebnis(v);
		return r;
	}

	/** Daten der Frage für die Plugins */
	@Override
	public PluginQuestionDto toPluginQuestionDto() {
		// Collects the id, variable tables, Maxima code, points, file names of the question text
		// and sub-question data for the plugins.
		return new PluginQuestionDto(id, vars.toVarHashDto(false), varsMaxima.toVarHashDto(false), varsMaxima.toVarHashDto(false), maxima,
				maximaAngabe, lettoConfigDto == null ? "" : lettoConfigDto.getMoodleMac(), punkte,
				getQuestionText().getFiles().stream().map(MoodleFile::getFilename).collect(Collectors.toList()),
				subQuestions.stream().map(SubQuestion::toPluginSubQuestionDto).collect(Collectors.toList()));
	}

	// An unknown name creates a definition whose range and unit come from the variable when one is
	// given; an existing definition keeps its range and only takes the new unit.
	public MoodleDatasetDefinition addDataset(String name, String einheit, Variable variable) {
		MoodleDatasetDefinition ds = datasetDefinitions.stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
		if (ds == null) {
			ds = new MoodleDatasetDefinition(this, name, variable == null ? "" : variable.getDefaultDS(name), variable == null ? einheit : variable.getDefaultEH(name));
			datasetDefinitions.add(ds);
		} else ds.changeDataset(ds.getZahlenbereich(), einheit, false);
		setChanged();
		return ds;
	}

	// Afterwards 40 values are generated in each case; with useTemplate an existing definition
	// keeps its range and unit and only gets new values.
	public void addDataset(String name, String bereich, String einheit, boolean useTemplate) {
		MoodleDatasetDefinition ds = datasetDefinitions.stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
		if (ds == null) datasetDefinitions.add(ds = new MoodleDatasetDefinition(this, name, bereich, einheit));
		else if (!useTemplate) ds.changeDataset(bereich, einheit, true);
		ds.generateDataset(40);
	}

	/** liest Datensätze aus einer Tabelle: erste Zeile Namen, weitere Zeilen Werte (getrennt durch ; oder Tab) */
	public void importDataset(String s) {
		String[] lines = s.split("\\r?\\n");
		// A table with only a header line or less changes nothing.
		if (lines.length < 2) return;
		String[] names = lines[0].split("[;\\t]");
		for (int c = 0; c < names.length; c++) {
			String n = names[c].trim();
			if (n.isEmpty()) continue;
			MoodleDatasetDefinition ds = datasetDefinitions.stream().filter(d -> d.getName().equals(n)).findFirst().orElse(null);
			if (ds == null) datasetDefinitions.add(ds = new MoodleDatasetDefinition(this, n, "import", ""));
			StringBuilder items = new StringBuilder();
			for (int l = 1; l < lines.length; l++) {
				String[] w = lines[l].split("[;\\t]");
				// Short rows are skipped for the missing columns instead of adding empty items.
				if (c < w.length) items.append(items.length() > 0 ? ";" : "").append(w[c].trim());
			}
			ds.setZahlenbereich("import");
			ds.setItems(items.toString());
		}
		setChanged();
	}

	/** entfernt die Datensätze, deren Namen weder in den Texten noch im Maxima-Code, den Plugins oder den Antworten vorkommen */
	public void Del_DS() {
		StringBuilder used = new StringBuilder(maxima + "\n" + maximaAngabe + "\n" + plugins);
		for (MoodleText t : moodleTexte) used.append('\n').append(t.getText());
		for (SubQuestion sq : subQuestions) {
			used.append('\n').append(sq.getMaxima()).append('\n').append(sq.getPluginInfo());
			for (Answer a : sq.getAnswers()) used.append('\n').append(a.getText()).append('\n').append(a.getMaxima()).append('\n').append(a.getAnswer());
		}
		// The name must not be surrounded by letters, digits or underscores, so the dataset R
		// counts as used in "R*2" but not inside "R1".
		if (datasetDefinitions.removeIf(d -> !Pattern.compile("(?<![\\w])" + Pattern.quote(d.getName().trim()) + "(?![\\w])").matcher(used).find())) setChanged();
	}

	// Regenerates 40 values per definition and loads the current dataset again, using dataset 0
	// while none is loaded.
	public void reloadDataset() {
		for (MoodleDatasetDefinition ds : datasetDefinitions) ds.generateDataset(40);
		loadDataset(dsNr < 0 ? 0 : dsNr, "");
	}

	/**
	 * lädt die Werte des Datensatzes nr in die Variablen (nr &lt; 0: zufällig erzeugte Werte),
	 * ist dataset nicht leer, werden die Werte aus dem gespeicherten Datensatz (name=wert;...) verwendet
	 */
	public void loadDataset(int nr, String dataset) {
		// Starts from an empty table, so values of the previous dataset never remain in vars.
		vars = new VarHash();
		if (dataset != null && !dataset.isEmpty()) {
			for (String e : dataset.split("\n")) {
				int p = e.indexOf('=');
				// Lines without "=" or with "=" in the first position are skipped; values for
				// names without a definition are ignored.
				if (p < 1) continue;
				String n = e.substring(0, p).trim();
				datasetDefinitions.stream().filter(d -> d.getName().trim().equals(n)).findFirst()
						.ifPresent(d -> d.setDatasetWert(e.substring(p + 1), vars));
			}
		} else for (MoodleDatasetDefinition ds : datasetDefinitions) ds.getWerte(nr, vars);
		StringBuilder sb = new StringBuilder();
		// Lists only the defined variables that received a value, in the order of the definitions,
		// as name=value lines.
		for (MoodleDatasetDefinition ds : datasetDefinitions)
			if (vars.containsKey(ds.getName().trim())) sb.append(ds.getName().trim()).append('=').append(vars.getString(ds.getName().trim())).append('\n');
		testDataset = sb.toString();
		// dsNr -2 is kept so that a question in that state does not take a dataset number.
		if (dsNr != -2) dsNr = nr;
		// varsMaxima starts as a copy of the dataset values; loadQuestion replaces it after the
		// Maxima code ran.
		varsMaxima = copy(vars);
	}

	/**
	 * lädt die Frage im Datensatz dsNr, berechnet den Maxima-Code der Frage und alle Lösungen
	 * @return Fehlermeldung oder ""
	 */
	public String loadQuestion(int dsNr, String dataset, boolean maximaBerechnen, LettoConfigDto lettoConfigDto, User user) {
		// A null configuration keeps the one already set on the question.
		if (lettoConfigDto != null) this.lettoConfigDto = lettoConfigDto;
		loadPlugins();
		loadDataset(dsNr, dataset);
		maximaResultErr = "";
		maximaConst = new VarHash();
		// The plugin results are added before the question's own Maxima lines, so these lines can
		// use them.
		calcPluginMaxima();
		StringBuilder res = new StringBuilder();
		// Each statement separated by a newline, ; or $ is read as name: expression and calculated
		// with the values known so far, so a line may use names defined above it.
		for (String line : (maxima == null ? "" : maxima).split("[\\n;$]")) {
			Matcher m = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\:\\s*(.+?)\\s*$").matcher(line);
			// Statements that do not start with a name and a colon, such as function definitions
			// or plain calls, are skipped.
			if (!m.find()) continue;
			try {
				CalcErgebnis e = calcLoesung(vars, m.group(2), null, null, true);
				vars.put(m.group(1), e);
				maximaConst.put(m.group(1), e);
				res.append(m.group(1)).append(" = ").append(e).append('\n');
			} catch (Exception e) {
				// A failing statement is recorded with its name and the next statement is still
				// calculated.
				maximaResultErr += m.group(1) + ": " + e.getMessage() + "\n";
			}
		}
		maximaResult = res.toString();
		// When Maxima itself is asked for, the dataset values are passed in front of the code as
		// assignments without units, ended by $.
		if (maximaBerechnen && maxima != null && !maxima.trim().isEmpty()) {
			StringBuilder angabe = new StringBuilder();
			for (MoodleDatasetDefinition ds : datasetDefinitions)
				if (vars.containsKey(ds.getName().trim())) angabe.append(ds.getName().trim()).append(':').append(vars.getErgebnis(ds.getName().trim()).entferneEinheit(new CalcParams(ZielEinheit.OPTMODE.NUMERIC))).append("$\n");
			CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, useSymbolicMode, this);
			try {
				maximaResult = m.execute(angabe + maxima).getOut();
			} catch (Exception e) {
				maximaResultErr += "Maxima: " + e.getMessage() + "\n";
			} finally {
				// The Maxima session is closed in finally, also when execute throws.
				m.close();
			}
		}
		// varsMaxima gets the values after all Maxima results were added, and calcResults then
		// calculates the answers with them.
		varsMaxima = copy(vars);
		calcResults(maximaBerechnen, false);
		// a plug-in sub-question gets the data of its plug-in (input mode, axes), which scoring reads; as in the plug-in
		// dialog (PluginHandler.loadPluginDto), a plug-in that fails to draw leaves it as it was
		for (SubQuestion sq : subQuestions)
			try {
				// A plugin that throws while loading its data leaves the sub-question's previous
				// plugin data in place.
				if (sq.getPlugin() != null) sq.setPluginDto(sq.getPlugin().loadPluginDto(sq.getPluginParams(), this, ServerConfiguration.service.getPluginImageService(), 0));
			} catch (Exception e) { }
		return maximaResultErr;
	}

	/**
	 * rechnet die Gleichungssysteme der Plugins (zB Schaltungen) mit den Werten der Datensätze in Maxima; die Ergebnisse
	 * (SI-Werte, die Einheit aus dem Formelzeichen, zB UR1 in V) stehen den Lösungen der Frage zur Verfügung
	 */
	private void calcPluginMaxima() {
		StringBuilder code = new StringBuilder();
		// A plugin that is not a question plugin or throws adds no code; the cast failure is
		// caught like other errors.
		for (LettoPlugin pi : getPluginList().values())
			try {
				code.append(((QuestionPluginService) pi).getMaxima("", this, new PluginMaximaCalcModeDto(true, false))).append("$\n");
			} catch (Exception e) { }
		// When the plugins yield nothing but whitespace and $ signs, Maxima is not started at all.
		if (code.toString().replaceAll("[\\s$]", "").isEmpty()) return;
		for (MoodleDatasetDefinition ds : datasetDefinitions)
			try {
				Complex c = vars.getErgebnis(ds.getName().trim()).toComplex();
				// Each dataset value is put in front of the code as real+(imag)*%i, so later lines
				// can use it; values that cannot be turned into complex numbers are left out.
				code.insert(0, ds.getName().trim() + ":" + c.getReal() + "+(" + c.getImag() + ")*%i$\n");
			} catch (Exception e) { }
		CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, useSymbolicMode, this);
		try {
			// The added loop prints every defined Maxima value as "name = number" in rectangular
			// float form, and only these lines are read back.
			for (String z : m.execute(code + "for v in values do print(v, \"=\", float(rectform(ev(v))))$").getOut().split("\n")) {
				Matcher mz = Pattern.compile("^([A-Za-z]\\w*) = ([-+0-9.e%i* ]+)$").matcher(z.trim());
				// A result whose name already exists in vars does not overwrite it, so dataset and
				// earlier values win.
				if (!mz.find() || vars.containsKey(mz.group(1))) continue;
				CalcErgebnis e = CalcErgebnis.parse(mz.group(2), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
				PhysicalDimension d = EinheitenParser.getSIDimension(mz.group(1));
				// The unit comes from the name via its SI dimension, for example UR1 as a voltage
				// in V; names without a dimension stay without unit.
				vars.put(mz.group(1), d == null ? e : e.setEinheit(d.getGrundEinheit(), false));
			}
		} catch (Exception e) {
			maximaResultErr += "Maxima: " + e.getMessage() + "\n";
		} finally {
			m.close();
		}
	}

	// Same as loadQuestion, without returning the error text.
	public void loadQuestionTimer(int dsNr, String dataset, boolean maximaBerechnen, LettoConfigDto lettoConfigDto, User user) {
		loadQuestion(dsNr, dataset, maximaBerechnen, lettoConfigDto, user);
	}

	/** berechnet den Ausdruck mit den Variablen vars und rechnet ihn in die Zieleinheit um */
	public CalcErgebnis calcLoesung(VarHash vars, String ausdruck, ZielEinheit ze, CalcToleranz toleranz, boolean optimize) {
		// The expression is parsed in solution mode with the given tolerance, its variables are
		// replaced by their values, and it is optionally simplified before being converted to the
		// target unit.
		CalcParams params = new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.LOESUNG, toleranz, this);
		CalcErgebnis e = CalcErgebnis.parse(ausdruck, params).insertVars(vars, params);
		if (optimize) e = e.optimize(vars, params);
		// Without a target unit the result keeps the unit it was calculated with.
		if (ze != null) e = e.setZielEinheit(ze);
		return e;
	}

	// ------------------------------------------------------------------ Plugins

	public void loadPlugins() {
		// Reloads the plugins from the definition text and rebuilds the JavaScript calls for every
		// JavaScript plugin.
		pluginList = QuestionPluginService.loadPlugins(ConfigApplication.staticMicroServiceConfiguration, plugins);
		pluginContext = pluginList.values().stream().filter(LettoPlugin::isJavaScript)
				.map(p -> "loadPlugin('" + p.getTyp() + "','" + p.getName() + "');").collect(Collectors.joining());
	}

	public LinkedHashMap<String, LettoPlugin> getPluginList() {
		// Loads the plugins on first use or after setPlugins reset the cache.
		if (pluginList == null) loadPlugins();
		return pluginList;
	}

	public LettoPlugin getPlugin(String name) {
		return getPluginList().get(name);
	}

	public void setPlugins(String plugins) {
		// Only a changed definition resets the cache and sets pluginChanged; the same text keeps
		// both.
		if (plugins != null && !plugins.equals(this.plugins)) { pluginChanged = true; pluginList = null; }
		this.plugins = plugins;
	}

	// ------------------------------------------------------------------ Kompetenzen

	public void setKompetenzenToCategory(Category c, boolean deleteExisting) {
		// A null category does nothing.
		if (c == null) return;
		for (SubQuestion sq : subQuestions) {
			// With deleteExisting the competences of each sub-question are removed before the
			// category's competence is added.
			if (deleteExisting) sq.getKompetenzenLink().clear();
			if (c.getKomp() != null) sq.addKompetenz(c.getKomp(), c.getLevel(), null);
		}
	}

	// ------------------------------------------------------------------ Verschlüsselung

	private static SecretKeySpec key(String pwd) throws Exception {
		// The AES key is the SHA-256 hash of the password, so every password gives a 256-bit key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	private static String crypt(String s, String pwd) throws Exception {
		// Null, empty and already encrypted strings are returned unchanged, so encrypting a
		// question twice changes nothing the second time.
		if (s == null || s.isEmpty() || s.startsWith(CRYPT)) return s;
		// A new 12-byte IV is drawn per string, so equal texts give different encrypted texts.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key(pwd), new GCMParameterSpec(128, iv));
		byte[] enc = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
		// Result form: marker, Base64 IV, colon, Base64 of the encrypted bytes with the 128-bit
		// GCM tag.
		return CRYPT + Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(enc);
	}

	private static String decrypt(String s, String pwd) throws Exception {
		// Strings without the marker are taken as plain text and returned unchanged.
		if (s == null || !s.startsWith(CRYPT)) return s;
		String[] x = s.substring(CRYPT.length()).split(":");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// A wrong password or changed data makes doFinal throw because the GCM tag does not match.
		c.init(Cipher.DECRYPT_MODE, key(pwd), new GCMParameterSpec(128, Base64.getDecoder().decode(x[0])));
		return new String(c.doFinal(Base64.getDecoder().decode(x[1])), StandardCharsets.UTF_8);
	}

	private interface Crypt { String apply(String s) throws Exception; }

	// Applies the function to the question's Maxima code, all texts, each sub-question's Maxima
	// code and each answer text, in this order.
	private void cryptAll(Crypt f) throws Exception {
		maxima = f.apply(maxima);
		for (MoodleText t : moodleTexte) t.setText1(f.apply(t.getText()));
		for (SubQuestion sq : subQuestions) {
			sq.setMaxima(f.apply(sq.getMaxima()));
			for (Answer a : sq.getAnswers()) a.setText(f.apply(a.getText()));
		}
	}

	/** verschlüsselt die Frage für die Beispielsammlung name mit dem Passwort pwd */
	public void encryt(String name, String pwd) { encryt(name, pwd, false); }

	// The licence key becomes the collection name unless keepLicenceKey is set and a key is
	// already there.
	public void encryt(String name, String pwd, boolean keepLicenceKey) {
		try {
			cryptAll(s -> crypt(s, pwd));
			if (!keepLicenceKey || licenceKey == null || licenceKey.isEmpty()) licenceKey = name;
			setChanged();
		} catch (Exception e) {
			// Any failure is wrapped in an unchecked exception with the message that the question
			// cannot be encrypted.
			throw new RuntimeException("Frage kann nicht verschlüsselt werden", e);
		}
	}

	/** entschlüsselt die Frage (zum Bearbeiten), bei falschem Schlüssel wird decryptError gesetzt */
	public void decryptQuestion(String pwd) {
		try {
			// Decrypts a cloneComplete copy first; if that throws, the second pass on this
			// question does not run and only decryptError is set.
			Question tmp = cloneComplete();
			tmp.cryptAll(s -> decrypt(s, pwd));
			cryptAll(s -> decrypt(s, pwd));
			decryptError = false;
		} catch (Exception e) {
			decryptError = true;
		}
	}

	/** entschlüsselt die Frage nur für die Anzeige */
	public void decrytForAnzeige(String pwd) {
		decryptQuestion(pwd);
	}

	// ------------------------------------------------------------------ Kopieren und Suchen

	@Override
	public Question clone() {
		return copy(new Question(), false);
	}

	/** vollständige Kopie inklusive aller IDs */
	public Question cloneComplete() {
		Question q = copy(new Question(), true);
		q.id = id;
		q.category = category;
		q.changed = changed;
		q.vars = vars;
		q.varsMaxima = varsMaxima;
		q.dsNr = dsNr;
		q.testDataset = testDataset;
		q.pluginList = pluginList;
		q.lettoConfigDto = lettoConfigDto;
		return q;
	}

	// Copies every persisted field, then clones the texts, sub-questions and datasets with the new
	// question as their parent; ids says whether their ids are kept.
	private Question copy(Question q, boolean ids) {
		q.name = name; q.category = category; q.questionType = questionType; q.punkte = punkte; q.abzug = abzug; q.abzugMax = abzugMax;
		q.hidden = hidden; q.tag = tag; q.noAutoCorrect = noAutoCorrect; q.single = single; q.answerNumbering = answerNumbering;
		q.unitGradingType = unitGradingType; q.unitPenalty = unitPenalty; q.showUnits = showUnits; q.unitsLeft = unitsLeft;
		q.synchronize = synchronize; q.maxima = maxima; q.maximaAngabe = maximaAngabe; q.responseFormat = responseFormat;
		q.responseFieldLines = responseFieldLines; q.attachments = attachments; q.usecase = usecase; q.units = units; q.plugins = plugins;
		q.sendToParser = sendToParser; q.streng = streng; q.useSymbolicMode = useSymbolicMode; q.shuffleAnswers = shuffleAnswers;
		q.maximaChanged = maximaChanged; q.questionInfo = questionInfo; q.addDocumentsPossible = addDocumentsPossible;
		q.licenceKey = licenceKey; q.pluginChanged = pluginChanged; q.idUser = idUser; q.md5 = md5; q.randomDataset = randomDataset;
		q.konstanteMitProzent = konstanteMitProzent; q.preCalc = preCalc; q.revNrLocal = revNrLocal; q.revNrServer = revNrServer;
		// The sync status is copied into the new question's own SqlSync object.
		q.sqlSynchronized.status = sqlSynchronized.status;
		for (MoodleText t : moodleTexte) q.moodleTexte.add(t.clone(q, ids));
		for (SubQuestion sq : subQuestions) q.subQuestions.add(sq.clone(q, ids));
		for (MoodleDatasetDefinition ds : datasetDefinitions) q.datasetDefinitions.add(ds.clone(q, ids));
		// Without a comment the copy has none either.
		if (questionComment != null) q.questionComment = questionComment.clone(q);
		return q;
	}

	/** bei ID 0 auch die IDs der Teilfragen, Texte und Datensätze zurücksetzen, damit die Frage als neue gespeichert wird */
	public void setId(long id) {
		// With id 0 the ids of all sub-questions, texts and datasets are reset too, so persisting
		// writes all of them as new rows.
		if (id == 0) { subQuestions.forEach(sq -> sq.setId(0)); moodleTexte.forEach(t -> t.setId(0)); datasetDefinitions.forEach(d -> d.setId(0)); }
		this.id = id;
	}

	public static Question findId(long id, EntityManager em) {
		return em.find(Question.class, id);
	}

	/** sucht die Frage in der Datenbank: bei gleicher Datenbank über die id, sonst über die MD5-Summe; ohne Treffer die Frage selbst */
	public static Question find(Question q, boolean sameDB, EntityManager em) {
		if (q == null) return null;
		// The id is only used when both questions come from the same database and the id is set.
		Question f = sameDB && q.id > 0 ? em.find(Question.class, q.id) : null;
		if (f == null && q.md5 != null && !q.md5.isEmpty())
			f = em.createNamedQuery("Question.findMd5", Question.class).setParameter("md5", q.md5).getResultStream().findFirst().orElse(null);
		// Without a match the given question is returned unchanged, not null.
		return f != null ? f : q;
	}

	// Joins the toString values of the elements with commas, for example [1, 2] gives "1,2".
	public static String getListString(Collection<?> list) {
		return list.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Question)) return false;
		Question q = (Question) obj;
		// Decides by the other object's id; an unsaved question with id 0 only equals itself.
		return q.id == 0 ? q == this : q.id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		// Shows the name, which may be null.
		return name;
	}
}
