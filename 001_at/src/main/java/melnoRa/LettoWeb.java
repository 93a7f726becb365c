/*
 * Backs the question editor for one user session. The edited question in q is always a deep clone,
 * and the tree and database copies are only replaced through saveQuestion. Most UI actions first
 * call saveQuestion. When it returns false, because a confirmation dialog was opened or the save
 * was refused, the action stores itself in methodCall. forceSave, forceSplit, forceForeign and
 * resetQuestion then replay it with execFunction. Multiple-choice and matching rows typed into the
 * inputsMC buffer are turned into answers of the selected subquestion before that subquestion
 * changes or the question is saved. Every database write runs inside utx begin/commit and rolls
 * back on failure.
 */
package melnoRa;

import at.letto.ServerConfiguration;
import at.letto.data.dto.enums.Encoding;
import at.letto.data.dto.enums.UserRights;
import at.letto.data.dto.enums.UserRightsModes;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.Variable;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.math.plugins.PluginInfo;
import at.letto.testquestion.handler.ExecTimer;
import at.letto.testquestion.handler.SHOWMODE;
import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.testquestion.service.QuestionTextService;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;

import daten.database.Activity;
import daten.database.Answer;
import daten.database.Category;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.Import;
import letto.Tools;
import letto.components.Msg;
import letto.login.Login;
import letto.moodle;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;
import letto.xml.XMLfileLTO;

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.KompetenzQuestionZuordnung;
import melnoRa.neu.CategoryTreeNode;
import melnoRa.neu.DeletedQuestion;
import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.Toolbar;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.SlideEndEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

// Bean=LettoWeb, Load: AnsichtHändlers, MenuHandlers
// Anzeigen div. Dialoge
@Named("moodleweb") 
@SessionScoped
public class LettoWeb implements Serializable {

	/**
	 * Used by onHelp and loadHelpQuestion to load the help content.
	 */
	@Inject
	private HelpBean help;
	
	/**
	 * Used only by onLogout; licence and user data come from the separately injected login field.
	 */
	@Inject
	private Login logHandler;
	/**
	 * Supplies maximaPath, moodle.mac, maximaForSave and questChangeTestSolved; conf below has the
	 * same type and supplies lastSelectedCategory, exchange, Toleranz and SQ_Prozent.
	 */
	@Inject
	private ConfigBean config;
	
	@Inject
	private TreeBean tree;
	@Inject
	private TestTree testTree;
	@Inject
	private Toolbar tb;		  
	@Inject
	private KompetenzQuestionZuordnung kompQ;
	@Inject
	private moodle m;
	@Inject
	private ConfigBean conf;
	@Inject
	PluginHandler pluginHandler;

	/**
	 * The parent of this answer decides which subquestion moveSubquestion, moveAnswer,
	 * exportSubQuestion and deleteSubQuestion act on; setSelectedAnswer keeps sq in step with it.
	 */
	private Answer selectedAnswer=null;
	
	private static final long serialVersionUID = -7653146745588609007L;

	/**
	 * Every merge below is wrapped in utx.begin()/commit(), with rollback() in the catch block.
	 */
	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;
	@Inject
	private TestRunningHandler trApi;
	
	/**
	 * Set only by printQuestion and by the setter.
	 */
	private Object printObject;

	private Question q;
	private boolean kompetenzen=false;	// true -> Zuordnung zu den Kompetenzen verwenden
	private Ansichten ansicht;

	private boolean feedback = false;
	
	/**
	 * toogleKompetenzen switches this between 23 and 50.
	 */
	private int dsWidth=23;								// width Datasetauswahl-Tree
	/**
	 * Holds one deferred call, registered when saveQuestion did not finish, so the action can be
	 * run again after the user answers the save dialog.
	 */
	private MethodCall methodCall;
	private boolean detailDarstellung= false;
	/**
	 * Filled by showQuestion before switching questions and by saveQuestionButton after a
	 * completed save; resetQuestionTree shows it again.
	 */
	private Question restoreTo=null;							// Frage vor der Bearbeitung (wird im "zurücksetzen" angezeigt)
	/**
	 * Created in init from em and utx; writes a text snapshot on every database save and loads the
	 * list for the history dialog.
	 */
	private QuestionTextService questionTextService;
	
	// Attribute die einfach von anderen Klassen vewendet worden sind
	private int dsNr = 0;
	private String msg = "";
	private String maximaResult = "";
	private MoodleDatasetDefinition selectedDataset;
	private SubQuestion sq;
	/**
	 * Reset to true at the start of every saveQuestion; set to false when the Maxima result dialog
	 * is opened during a save or when resetQuestion discards edits.
	 */
	private boolean changeAllowed = true;
	/**
	 * Last result of searchClosedTestQuestions, kept so the split and overwrite branches of
	 * saveQuestion use the same list.
	 */
	private List<TestFrage> closedTestfragen;
	/**
	 * Fixed buffer of 20 editor rows, rebuilt by defineInputMC and emptied again by
	 * addInputsMCtoSQ.
	 */
	private List<InputMC> inputsMC = new ArrayList<>();
		
	/**
	 * Returns 0 both for the first subquestion and when nothing is selected or the subquestion has
	 * no parent.
	 */
	public int getIndexSelSubquestion() {
		if (sq==null || sq.getParent()==null) return 0;
		return sq.getParent().getSubQuestions().indexOf(sq);
	}
	
	/**
	 * An index out of range or a null q is swallowed, and the selection stays as it was.
	 */
	public void setIndexSelSubquestion(int i) {
		try {
			this.setSelectedSubQuestion(q.getSubQuestions().get(i));
		} catch (Exception e) {}
	}
	

	/**
	 * Pending input rows are written into the old subquestion before switching, so typed answers
	 * are not lost; selecting the same subquestion again does nothing.
	 */
	public void setSelectedSubQuestion(SubQuestion sq) {
		try {							//   sub-question ausgewählt
			if (this.sq==null || !this.sq.equals(sq)) {
				this.addInputsMCtoSQ(this.sq);
				this.sq = sq;
				selectedAnswer = this.sq.getFirstAnswer();
			} 
		} catch (Exception e) {}
	}

	public void onload() {
	}

	public void onSelectSubquestion(SelectEvent event) {
	}
	
	/**
	 * With competences shown, the dataset tree widens to 50; the assignment is loaded for the
	 * single selected question with its category, or for the whole multi-selection with the
	 * selected category.
	 */
	public void toogleKompetenzen() {
		kompetenzen = !kompetenzen;
		
		dsWidth = kompetenzen?50:23;
		if (isKompetenzen()){
			if (tree.getSelectedQuestions()!=null && tree.getSelectedQuestions().length==1) {
				kompQ.set(q,getCat(q));
			} else {
				kompQ.set(tree.getSelectedQuestions(),tree.getSelCat());
			}
		}
	}
	
	public void toogleFeedback() { setFeedback(!feedback); }

	
	/**
	 * Shows the stored snapshot again without reading the database, and refreshes the fields
	 * without the editor script flag.
	 */
	public void resetQuestionTree() {
		if (restoreTo==null) return;
		Question q = restoreTo;
		showQuestionNoLoad(q, true);
		updateQuestionFields("",false);
	}
	
	
    /**
     * Index of the active TabView tab; insertAnswer also points it at a new answer, and
     * deleteAnswer uses it as the index of the answer to remove.
     */
    private int activeIndex =0;

	/**
	 * Restores the first question of the category remembered in the config under
	 * lastSelectedCategory; a missing key, a failed cast or a failed query is ignored and the
	 * editor starts empty.
	 */
	@PostConstruct
	public void init() {
		questionTextService = new QuestionTextService(em,utx);
		methodCall = new MethodCall();
		// Wiederherstellung der letzten selektierten Frage		
		try {
			int id = (int) conf.get("lastSelectedCategory");
			// Only the first question in query result order is restored.
			Question q = em.createQuery("select q from Question q join q.category c where c.id= :id",Question.class)
					.setParameter("id", id).getResultList()
					.stream().findFirst().orElse(null);
			if (q!=null) { showQuestionNoLoad(q, isEditMode()); }
		} catch (Exception e) {	}
		// showQuestionNoLoad also calls defineInputMC, so the buffer holds 20 rows whether or not
		// a question was restored.
		defineInputMC();
	}
	

	/**
	 * Registers the call together with its arguments, so it can be replayed later with the same
	 * values.
	 */
	public void callFunction(Object o,String name,Object ... params) {
		methodCall.setFunction(o, name, params);
	}
	
	/**
	 * Registers the injected tree or testTree bean that matches o's type rather than o itself; an
	 * object of any other type registers nothing.
	 */
	public void callFunction(Object o,String name) {
		
		if(o instanceof TreeBean) {
			methodCall.setFunction(tree, name);
		}
		if(o instanceof TestTree) {
			methodCall.setFunction(testTree, name);
		} else if (o instanceof LettoWeb) {
			methodCall.setFunction(this, name);
		}
		
	}
	


	/**
	 * The index request parameter defaults to 0 when missing or not numeric; a missing text
	 * element is ignored silently.
	 */
	public void initCKEditorValue() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText=null;
		try {
		  moodleText = q.getMoodleTexte().get(i);
		  moodleText.initCKEditorValue(params.get("val"));
		}  catch (Exception e) {}
	}
	

	
	/**
	 * Returns an empty outcome so JSF stays on the view; nothing else happens unless the save
	 * finished.
	 */
	public String letto() {
		if (!saveQuestion()) return "";
		m.backToOldView();
		return "";
	}
	
	
	/**
	 * Only leaves for the results page after the pending edits were saved.
	 */
	public String showTestResults(Activity a) {
		if (!saveQuestion()) return "";
		Login.redirect("main.jsf");
		m.showTestResults(a);
		return "";
	}
	
	/**
	 * Only makes sure pending edits are saved before the menu action; a false result means a
	 * dialog is open and nothing else runs.
	 */
	public void onKompetenz() {
		if (!saveQuestion()) return;
		
	}
	
	public void onLogin() {
		if (!saveQuestion()) return;
		
	}

	/**
	 * Registers itself before returning, so confirming the save dialog completes the logout.
	 */
	public void onLogout() {
		if (!saveQuestion()) {
			methodCall.setFunction(this, "onLogout");
			return;
		}
		logHandler.logout();
	}
	
	public void onAbos() {
		if (!saveQuestion()) return;
		
	}
	
	/**
	 * The configuration dialog opens only after a finished save; otherwise the call is replayed
	 * from the save dialog.
	 */
	public void onSetup() {
		if (!saveQuestion()){
			methodCall.setFunction(this, "onSetup");
			return ;
		}
		
		PrimeFaces.current().executeScript("openDialog('configDial');");		
	}
	
	public void onHelp() {
		if (!saveQuestion()) return ;
		help.loadHelpInfo();
	}
	
	public void loadHelpQuestion() {
		help.loadHelpQuestion(q);
	}
	
	public void onFeedback() {
		if (!saveQuestion()) return ;
		
	}

	
	public void onErgebnis() {
		onErgebnis(q);
	}
	
	/**
	 * Previews a trashed question straight from its stored XML without restoring it.
	 */
	public void onPapierkorb(DeletedQuestion q) {
		trApi.selQuestionPreviewXml(q.getXml());
	}
	

	
	/**
	 * Parses the trashed XML with the current licence and Maxima settings and appends the question
	 * to its former category. Setting the id to 0 makes the merge insert a new row. The new last
	 * entry is selected and the item leaves the trash. Parse and save errors are swallowed.
	 */
	public void onWiederherstellen(DeletedQuestion q) {
		XMLconfig xmlConf = new XMLconfig();
		BufferedReader reader = new BufferedReader(new StringReader(q.getXml()));
		try {
			LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
			Question qu = (Question)XMLfileLTO.loadXML(reader,xmlConf,lettoConfigDto);
			Category c = tree.getCategory(q.getCategoryId().intValue());
			// If the former category no longer exists, the question stays in the trash.
			if (c==null) {
				Msg.err("Categorie konnte nicht mehr gefunden werden.","Daher konnte die Frage nicht mehr wiederhergestellt werden!");
				return;
			}
			qu.setId(0);
			c.getQuestions().add(qu);
			qu.setCategory(c);
			tree.saveCat(c);
			tree.selectNode(c, c.getQuestions().size()-1);
			tree.getMistkuebel().remove(q);
			PrimeFaces.current().executeScript("PF('papierkorb').hide(); ");
		} catch (Exception e) {}
		
	}
	
	/**
	 * Previews the question by its stored id, so it runs only after pending edits reached the
	 * database.
	 */
	public void onErgebnis(Question q) {
		if (!saveQuestion()) {
			methodCall.setFunction(this, "onErgebnis");
			return ;
		}
		loadQuestionDto(q.getId());
	}
	
	private void loadQuestionDto(long idQuestion) {
		trApi.setDialogSize();
		// The empty string means no explicit dataset is passed, and the preview uses dsNr.
		trApi.selQuestionPreview((int)idQuestion,dsNr,"");
	}
	
	public void setDatasetNr() {
		trApi.setDataset(dsNr);
	}
	
	
	/**
	 * Reloads the question for dataset nr without the Maxima calculation; onMaxima passes true in
	 * the same position to calculate.
	 */
	public void setDatasetNr(int nr) {
		if (q==null) return;
		LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		q.loadQuestion(nr, "", false, lettoConfigDto, login.getUser());
	}	

	public void onShowFiles() {
	
	}

	/**
	 * Escapes only single and double quotes with a backslash, e.g. it's "x" becomes it\'s \"x\".
	 */
	public String escapeChars(String text) {
		return text.replace("'", "\\'").replace("\"", "\\\"");
	}

	private static String jsEscape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"':  sb.append("\\\""); break;
			case '`':  sb.append("\\`"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<':  sb.append("\\u003c"); break;
			case '>':  sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Every dataset definition not imported from a file gets 40 new values; the leading ':' is
	 * stripped first, as the inline comment says, so that a new set is drawn. dsNr -2 followed by
	 * loadDataset(0) reloads the values.
	 */
	public void onMischen() {
		for (MoodleDatasetDefinition d : q.getDatasetDefinitions()) {
			if (!d.getZahlenbereich().startsWith("import")) {
				d.setZahlenbereich(d.getZahlenbereich().replaceAll("^:", ""));						// erstes Zeichen weg, damit neuer Satz gewürfelt wird!
				d.generateDataset(40);
				q.setDsNr(-2);
				q.loadDataset(0,"");
			}
		}
		// The confirmation message appears only when the save finished.
		if (!saveQuestion()) return;
		
		FacesMessage msg = new FacesMessage("Datensätze wurden neu gewürfelt:", "");
		FacesContext.getCurrentInstance().addMessage(null, msg);
	}
	
	public void onDatasetDialog() {
		if (!saveQuestion()) return;
	}
	
	public void onKontrolle() {
		if (!saveQuestion()) return;
		// The check result is kept in msg for the page to display.
		msg = q.CheckQuestion();
	}
	
	/**
	 * Saves first so the removal works on stored data, runs Del_DS on q under the selection timer,
	 * then saves again because the removal changed the question.
	 */
	public void onRemoveDatasets() {
		if (!saveQuestion()) return;
		ExecTimer.execWithTimer(q, LettoTimer.getSelQuestionTimer(), "Del_DS");
		saveQuestion();
		
		FacesMessage msg = new FacesMessage("Nicht verwendete Datensätze wurden entfernt!", "");
		FacesContext.getCurrentInstance().addMessage(null, msg);
	}
	
	public void onHelpQuestion() {
		if (!saveQuestion()) return ;
	}
	
	/**
	 * Runs the Maxima calculation for the current dataset and shows the result dialog. dsNr is set
	 * to -1 before loadQuestion while the old number is still passed in. The result dialog opens
	 * only for a non-empty result. The final save passes calculate=false so the calculation is not
	 * repeated.
	 */
	public void onMaxima(Boolean showMaximaErg) {
		LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		int nr = q.getDsNr();
		q.setDsNr(-1);
		q.loadQuestion(nr,"", true, lettoConfigDto, login.getUser());  //Maxima berechnen
		// With showMaximaErg the full Maxima output is shown, otherwise only the error part; a
		// null result is reported as a timeout.
		maximaResult = showMaximaErg?q.getMaximaResult():q.getMaximaResultErr();
		if (maximaResult==null) maximaResult = "Timeout bei der Maxima-Berechnung";
		// Test ob in einer Moodle-Cloze-Faga alle subquestions im Fragetext vorkommen
		String text = q.getQuestionText().getText();
		
		// For cloze-calc questions the non-boolean subquestion tags missing from the text are
		// listed, e.g. with Q0 and Q1 and only [Q0] in the text the message names [Q1].
		if (q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) {
			String missing=q.getSubQuestions().stream()
			.filter(sq->sq.getMode()!=SQMODE.BOOLSCH)						// boolsche sq kommen nicht im Text vor
			.map(sq->"["+sq.getName()+"]")
			.filter(name->!text.contains(name))
			.collect(Collectors.joining(","));		
			if (!missing.isEmpty()) maximaResult = maximaResult +"<br>"+"Folgende Teilfragen kommen nicht im Fragetext vor: <b>"+missing+"</b>";
		}
		String[] upd = new String[2];
		upd[0] = "maximaErgDial";
		upd[1] = "qDetail";
		PrimeFaces.current().ajax().update(Arrays.asList(upd));
		
		if (maximaResult.length()>0) {
			PrimeFaces.current().executeScript("PF('statusDialog').hide(); PF('maximaErgDial').show();");
		} else {
			PrimeFaces.current().executeScript("PF('statusDialog').hide(); ");
		}
		paintVorschau();
		
		// redraw follows showMaximaErg; a false result registers onMaxima with the same flag for
		// replay.
		if (!saveQuestion(showMaximaErg,false)) {
			methodCall.setFunction(this, "onMaxima", showMaximaErg);
			return ;
		}
		
	}
	
	/**
	 * Renders the stored plugin tag again; the pluginPattern groups name and par select the plugin
	 * and its parameters, and any rendering failure leaves the preview unchanged.
	 */
	public void paintVorschau() {
		if (plugin!=null && !plugin.isEmpty()) {
			Matcher m = PluginInfo.pluginPattern.matcher(plugin);
			if (m.find()) {
				try {
					FileDTO img = getPluginImage(q, m.group("name"), m.group("par"));
					q.getQuestionText().setPreview(img,plugin);
					PrimeFaces.current().ajax().update(new String[] {"preView"});
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Uses the temporary image service of the plugin handler; showQuestionEdit renders through the
	 * server-wide plugin image service instead.
	 */
	private FileDTO getPluginImage(Question q, String name, String par) {
	   	ImageService imgService = pluginHandler.getTempPluginImageService();
		return q.getPlugin(name).getImage(par,q,imgService);
	}
	
	
	/**
	 * The edited row is resolved through the EL variable ds. A null from generateDataset(40) means
	 * the definition could not be parsed, so range and unit are cleared. Otherwise the values are
	 * reloaded from dataset 0 and the preview is repainted.
	 */
	public void onDatasetEdit(final CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		MoodleDatasetDefinition ds=context.getApplication().evaluateExpressionGet(context, "#{ds}", MoodleDatasetDefinition.class);
		selectedDataset = ds;
		if (ds==null) {Msg.err("Datensatz konnte nicht aufgelöst werden!",""); return;}		
		if (ds.generateDataset(40)==null) {
			 FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR,
					 "Fehler bei Datensatzerzeugung",
	                    "Der eingegebene String konnte nicht zu einer korrekten Datensatzdefinition aufgelöst werden.");
	            FacesContext.getCurrentInstance().addMessage(null, message);
            ds.setZahlenbereich("");
            ds.setEinheit("");
            return;
		} else {
			q.setDsNr(-2);
			q.loadDataset(0,"");
			Msg.info("Datensätze definiert:",ds.getItems());
		}
		paintVorschau();
    }

	/**
	 * Only cloze-calc questions take their points from the subquestions, e.g. grades 1, 2 and 0.5
	 * give 3.5 points; other types keep their own value.
	 */
	public void calcPunkte() {												// Fragrpunkte ändern sich quf Subquestiobn, wenn mehrere vorhanden sind
		if (q.getQuestionType()==QuestionType.MoodleClozeCalc) {
			double points=0;
			for (SubQuestion sq : q.getSubQuestions()) {
				points+= sq.getGrade();
			}
			q.setPunkte(points);
		}
	}
	
	/**
	 * Stores the plugin name followed by a colon with empty parameters, e.g. a plugin named P
	 * gives "P:".
	 */
	public void selectPlugin(LettoPlugin qp) {
		sq.setPluginInfo(qp.getName()+":");
 		PrimeFaces.current().ajax().update(new String[] {"subquestForm"});
	}
	
	/**
	 * Pending rows are flushed under the old mode before sqMode is applied. A slider gets
	 * "min:0;max:100" only when its first answer text is empty. Plugin mode with no plugins shows
	 * an alert, with exactly one plugin selects it at once, and with more plugins opens the
	 * selection dialog.
	 */
	public void onChangeSubQuestionmode() {
		addInputsMCtoSQ(sq);
		sq.setMode(sqMode);
		if (sq.getMode()==SQMODE.SCHIEBER && (sq.getFirstAnswer().getText()==null || sq.getFirstAnswer().getText().isEmpty())) {
			sq.getFirstAnswer().setText("min:0;max:100");
		}
		if (sq.getMode()==SQMODE.PLUGIN) {
			setSq(sq);
			Question q = sq.getParent();
			if (q.getPluginList().size()==0) {
				PrimeFaces.current().executeScript("alert('Achtung: Kein Plugin definiert');");
				return;
			}
			if (q.getPluginList().size()==1) {
				// Key of the only entry in the plugin map.
				String key =  q.getPluginList().keySet().toArray(new String[1])[0];
				LettoPlugin qp = q.getPluginList().get(key);
				this.sq = sq;
				selectPlugin(qp);
				return;
			}
			PrimeFaces.current().ajax().update(new String[] {"pluginSelectDial"});
			PrimeFaces.current().executeScript("openDialog('pluginSelectDial');");
		}
	}
	
	/**
	 * Turns someone else's question into an own copy. The stored original loses its category but,
	 * as the inline comment says, stays in the tests that use it. A clone with id 0, revision
	 * numbers 1 and the current user as owner takes the old position in the category. A failed
	 * commit is rolled back and reported, and the copy is still added.
	 */
	public void saveForeignQuestion() {
		Category c = getCat(q);
		int pos = c.getQuestions().indexOf(q);
		c.getQuestions().remove(q);
		Question old = Question.findId(q.getId(), em);		// die Frage bleibt nur in den Tests, in denen sie verwendet wurde
		old.setCategory(null);
		try { utx.begin(); em.merge(old); utx.commit(); } catch (Exception e) { try { utx.rollback(); } catch (Exception e1) {} Msg.err(e.getMessage(), ""); }
		q = q.clone();
		q.setId(0);
		q.setRevNrLocal(1);
		q.setRevNrServer(1);
		q.setIdUser(login.getUser().getId());
		q.sqlSynchronized.status = 5;	
		q.setChanged(false);
		c.getQuestions().add(pos,q);
		q.setCategory(c);
		tree.saveCat(c);
		tree.selectNode(c, 0);
	}
	
	// Editor für InputMC:
	public class InputMC {
		private boolean check=false;
		private String feld1="";
		private String feld2="";
		/**
		 * In single-choice mode, clears the check on all rows and sets every existing answer's
		 * fraction to -100 before checking this row, so at most one is marked correct; other modes
		 * do nothing.
		 */
		public void changeCheckBox(SubQuestion sq) {
			if (sq!=null && sq.getMode()==SQMODE.SINGLECHOICE) {
				inputsMC.forEach(mc->mc.check=false);
				sq.getAnswers().forEach(a->a.setFraction(-100.0));
				this.check=true;
			}
		}
		public boolean isCheck() {
			return check;
		}
		public String getFeld1() {
			return feld1;
		}
		public String getFeld2() {
			return feld2;
		}
		public void setCheck(boolean check) {
			this.check = check;
		}
		public void setFeld1(String feld1) {
			this.feld1 = feld1;
		}
		public void setFeld2(String feld2) {
			this.feld2 = feld2;
		}
		public InputMC(boolean check, String feld1, String feld2) {
			super();
			this.check = check;
			this.feld1 = feld1;
			this.feld2 = feld2;
		}
		public InputMC() {
			super();
		}
	}
	
	public void clearInputSingleCheckBoxes(SubQuestion sq) {
		if (sq!=null && sq.getMode()==SQMODE.SINGLECHOICE) inputsMC.forEach(mc->mc.check=false);
	}
	
	/**
	 * Clears first so repeated calls keep exactly 20 rows.
	 */
	private void defineInputMC() {
		inputsMC.clear();
		for (int i=0;i<20;i++) inputsMC.add(new InputMC());
	}
	
	/**
	 * Turns filled buffer rows into answers of sq for matching, multiple and single choice. A row
	 * counts when either field is non-empty. Every row is emptied afterwards, whether used or not.
	 * autoFraction runs only if at least one answer was added. Example: rows ("a","",true) and
	 * ("","",false) add one checked answer "a", and both rows end up blank. A null sq does
	 * nothing.
	 */
	private void addInputsMCtoSQ(SubQuestion sq) {
		if (sq==null) return;
		if (sq.getMode()==SQMODE.ZUORDNUNG || sq.getMode()==SQMODE.MULTICHOICE || sq.getMode()==SQMODE.SINGLECHOICE) {
			boolean added=false;
			for (InputMC inp : inputsMC) {
				if (!inp.feld1.isEmpty() || !inp.feld2.isEmpty())  {			// mindestens ein Feld gesetzt: Antwort speichern
					added=true;
					Answer a = new Answer();
					if (sq.getMode()==SQMODE.ZUORDNUNG) {
						a.setText(inp.feld1);
						a.setAnswer(inp.feld2);
					} else {
						a.setText(inp.feld1);
						a.setFeedback(inp.feld2);
						a.setCheck(inp.check);
					}
					sq.getAnswers().add(a);
					a.setParent(sq);
					sq.setChanged();
				}
				inp.check=false; inp.feld1 = ""; inp.feld2 = "";			// in beiden Fällen (gespeichert oder leer/unbrauchbar: Felder und Checkbox löschen
			}
			if (added) sq.autoFraction();
		}
		// Matching answers are trimmed on both sides every time this runs, including answers that
		// already existed.
		if (sq.getMode()==SQMODE.ZUORDNUNG) {
			for (Answer a: sq.getAnswers()) {
				a.setText(a.getText().trim());
				a.setAnswer(a.getAnswer().trim());
			}
		}
	}

	
	public void changeSubQuestionMode(SubQuestion sq) {
		addInputsMCtoSQ(sq);
	}


	/**
	 * Saves without redrawing the tree.
	 */
	public boolean saveQuestion() { return saveQuestion(false); }

	/**
	 * Looks the category up in the tree by id so the tree's own instance is changed; falls back to
	 * the tree's selected category when there is no question or no category.
	 */
	private Category getCat(Question q) {
		if (q != null && q.getCategory() != null)
			return tree.getCategory(q.getCategory().getId());
		else
			return tree.getSelCat();
	}
	
	/**
	 * Whether Maxima is calculated while saving comes from the maximaForSave setting.
	 */
	public boolean saveQuestion(boolean redraw) {
		return saveQuestion(redraw,((boolean)config.get("maximaForSave")));
	}
	
	
	
	/**
	 * Returns true when the question was saved or there was nothing to save. It returns false when
	 * the save was refused or a confirmation dialog was opened, and callers then register their
	 * action in methodCall. A true result does not always mean a write happened, e.g. for blocked
	 * questions or missing rights.
	 */
	public boolean saveQuestion(boolean redraw, boolean calculate) {
		this.changeAllowed = true;
		// getCat accepts a null question, so it can run before the null check.
		Category selCat = getCat(q); 									// Selected Category from Question
		if (q==null) return true;
		// Flushes the buffer rows before the change check, so rows typed since the last selection
		// are included in this save.
		addInputsMCtoSQ(sq);
		if (!q.isChanged()) return true;								// keine Änderung
		// Blocked questions are never written but report success, so callers carry on.
		if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()==IconType.BLOCKED) return true;						// gesperrte Frage
		String msg=q.CheckQuestion();
		// Check findings are shown as a warning and do not stop the save.
		if (msg!=null && !msg.isEmpty()) Msg.warn(msg,"");
		selectedDataset=null;												// Datases-Auflistung zurücksetzen
		boolean changed = false;
		AtomicBoolean acs = new AtomicBoolean(changed);
		// Antworttexte im Single-Choice-Modus prüfen
		q.getSubQuestions().stream().filter(sq->sq.getMode().equals(SQMODE.SINGLECHOICE))
		.map(sq->sq.getAnswers()).flatMap(Collection<Answer>::stream)
		.forEach(a-> {
			String ans = a.getText();
			String corr = ans;
			if (!ans.equals(corr)) acs.set(true);
			a.setText(corr);
		});
		if (acs.get()) Msg.warn("Eine Single-Choice-Antwort enthielt unerlaubte Sonderzeichen. Diese wurden beim Speichern entfernt.","");

		// Keeps the first subquestion's mode in line with the question type: multichoice and
		// true/false use MULTICHOICE, matching uses ZUORDNUNG, calculated uses CALCULATED.
		if (q.getQuestionType().equals(QuestionType.MoodleMultichoice)) q.getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
		if (q.getQuestionType().equals(QuestionType.MoodleTrueFalse)) q.getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
		if (q.getQuestionType().equals(QuestionType.MoodleMatching)) q.getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
		if (q.getQuestionType().equals(QuestionType.MoodleCalculated)) q.getFirstSubquestion().setMode(SQMODE.CALCULATED);
		// Maxima-Antworten berechnen
		// Berechnung der Zwischenergebnisse darf nicht durchgeführt werden, da sonnst die PreCalc-Formeln verloren gehen!
		if (!q.isPreCalc() & calculate 
				&& (q.isMaximaChanged() || q.isPluginChanged()) ) {
			
			// Reached only when the question is not preCalc, calculate is set and the Maxima code
			// or a plugin changed; the calculation runs under the Maxima timer. A status other
			// than OK prints the stored exception and puts the status into the result text.
			TimerCall.CallResult ret = TimerCall.exec(q,LettoTimer.getOnMaximaTimer(),"calcMaxima");		// es muss neu Maxima berechnet werden, weil sich die Fragende oder die Frage geändert hat!
			if (ret.status == TimerCall.RESULT.OK)
				maximaResult=q.getMaximaResultErr();
			else {
				System.err.println("Fehler bei LettoWeb.saveQuestion in question.calcMaxima() - Stacktrace:");
				Exception e = ret.getException();
				RuntimeException re = ret.getRuntimeException();
				if (e!=null) e.printStackTrace();
				else if (re!=null) re.printStackTrace();
				maximaResult = "Fehler in der LettoWeb.saveQuestion in Maxima-Berechnung: "+ret.status.toString()+" stacktrace siehe logfile";
			}

			// For a non-empty result, the dialog and forms are refreshed and maximaChanged is
			// cleared so the next save does not calculate again. changeAllowed becomes false and q
			// is reselected in the tree. The save still goes on below.
			if (maximaResult!=null && maximaResult.length()>0) {
				String[] upd = new String[4];
				upd[0] = "maximaErgDial";
				upd[1] = "loesungsForm";
				upd[2] = "subquestForm";
				upd[3] = "questionListForm";
				PrimeFaces.current().ajax().update(Arrays.asList(upd));
				PrimeFaces.current().executeScript("PF('statusDialog').hide(); openDialog('maximaErgDial');");
				q.setMaximaChanged(false);
				this.changeAllowed = false;							// es wurde gefragt ! Daher muss noch einmal
				Question[] list = new Question[1];					// gespeichert werden
				list[0] = q;
				tree.setSelectedQuestions(list);
			} 
		}
		
		// Encrypt Question (Achtung - nur wenn man das Passwort, Benutzer kennt, darf dieser die Frage speichern, damit erstellt wird.
		
		if (q.getLicenceKey()!=null && !q.getLicenceKey().isEmpty()) {
			try {
				// Only the part of the licence key before the first ';' is looked up.
				String key = q.getLicenceKey().split(";")[0];
				String licInfo = login.getLicence().getKeyForBeispielsammlung(key);
				// A missing entry leads to an exception on the next line, which the catch turns
				// into an aborted save.
				if (licInfo==null) key = "";
				// The entry has the form password:user1|user2. A user not listed, or an entry
				// without a user part, aborts the save with false.
				String[] x = licInfo.split(":");
				String pwd = x[0];
				boolean allow = false;
				if (x.length>1) {							// Nutzer-Beschränkung definiert
					String[] users = x[1].split("\\|");		// Benutzer in List umwandeln
					allow = Arrays.stream(users).anyMatch(s-> s.equals(login.getUser().getName()));		// ist Benutzer in der List?
				}
				if (!allow) {	// Nutzer-Zugriff nicht gegeben. Speichern verhindern. Damit wird verhindert, das Nutzer die Frage abändern, die sie nicht verwenden dürfen
					Msg.err("Frage konnte nicht mehr korrekt verschlüsselt werden!", "Der Vorgang wird bagebrochen.");
					return false;
				}
				// The question is encrypted again with the looked-up password before it is
				// written.
				q.encryt(key, pwd,true);
			} catch (Exception e) {
				Msg.err("Frage konnte nicht mehr korrekt verschlüsselt werden!", "Der Vorgang wird abgebrochen.");
				return false;
			}
		}
		
		
		// Aktuelle Frage abspeichern
		Test t = tb.isTestNode() ? testTree.getTest() : null;
		// Test questions of this question used in finished attempts; in test view the attempts of
		// the open test itself are left out.
		closedTestfragen = searchClosedTestQuestions(q,t);			// geschlossene TestFragen laden.
		if (tb.isTestNode()) {
			TestFrage tf = testTree.getSelectedTestQuestion();		// gewählte Testfrage
			// When the edited question does not change a question from a category, it is stored as
			// a new row attached only to the selected test question: id 0, current user as owner,
			// no category. q then becomes the merged instance. The method returns true even when
			// the transaction failed, after showing the error.
			if (!tree.changeInCategory(q.getCategory())) { // neue Frage, die nicht alte aus der Kategorie ändert !
				int pos=0;
				try {
					pos= tf.getTestGruppe().getTestFragen().indexOf(tf);
				} catch (Exception e) {}
				q.setId(0);
				q.setIdUser(login.getUser().getId());
				q.setCategory(null);
				tf.setQuestion(q);

				try {
					utx.begin();
					tf = em.merge(tf);
					utx.commit();
					q = tf.getQuestion();
					testTree.updateNodeForTestGruppe(tf.getTestGruppe());
					PrimeFaces.current().ajax().update(new String[] {"questionListForm"});
				} catch (Exception ex) {
					try {
						utx.rollback();
					} catch (Exception e) {e.printStackTrace();}
					Msg.err("Fehler beim Datenbankzugriff", ex.getMessage());
					ex.printStackTrace();
				}
				return true;
			}
			// No finished attempts use the question, so the stored version can be overwritten.
			if (closedTestfragen.size()==0) {	// Test ist noch nicht gewertet, daher Frage direkt speichern
				saveQuestionToDatabase(q,redraw);
				return true;
			}
	    	// questChangeTestSolved chooses the policy: 0 splits the question off the finished
	    	// tests, 1 asks in a dialog and returns false, 2 overwrites. Any other value falls
	    	// through to the category path below.
	    	switch ((int)config.get("questChangeTestSolved")) {				// Einstellung, von soll ich immer fragen
			case 0: saveSplit(q,closedTestfragen,redraw); return true;		// immer originatfrage verwenden, Test nicht wieterverwenden
			case 1: PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');"); return false;
			case 2: saveQuestionToDatabase(q,redraw); return true;			// immer alte Frage überschreiben erzwingen
			default:
				break;
	    	}
		}
		

		// Frage ist aus einer Kategorie
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Change,null);			// Prüfen, ob Fragen in der Kategorie verändert werden dürfen
		// Without Change rights on the category the edit is dropped, yet true is returned so the
		// calling action still runs.
		if (!r.isEditable()) {
			Msg.err("Sie haben nicht die Berechtigung zum Verändern von Fragen in dieser Kategorie!","");
			return true;														// Berechtigung nicht gegeben, Frage darf nicht gespeichert werden
		}
		
    	// Same policy as in test view, but the category view opens the confSaveQuestion dialog.
    	if (closedTestfragen.size()>0) {										// Frage wurde schon gewertet und darf nicht verändert werden.
	    	switch ((int)config.get("questChangeTestSolved")) {					// Einstellung, von soll ich immer fragen
			case 0: saveSplit(q,closedTestfragen,redraw); return true;			// immer originatfrage verwenden, Test nicht wieterverwenden
			case 1: PrimeFaces.current().executeScript("openDialog('confSaveQuestion');"); return false;
			case 2: saveQuestionToDatabase(q,redraw); return true;				// immer alte Frage überschreiben erzwingen
			default:
				break;
	    	}		
		}
		// Only the normal path recomputes the fractions of MULTICHOICE subquestions; the split and
		// overwrite branches above skip this.
		q.getSubQuestions().forEach(sq-> { if (sq.getMode()==SQMODE.MULTICHOICE) sq.autoFraction();	});			// Antworten bei MULTI automatisch korrigieren
		saveQuestionToDatabase(q,redraw);
		// Clearing the flag on the edited copy makes the next save return early until something
		// changes.
		q.setChanged(false);
		return true;
	}
	
	
	/**
	 * Selects each TestFrage that points to q and appears in a TestDetail of a finished
	 * TestVersuch; group by returns every test question once. When t is given, attempts of that
	 * test are excluded.
	 */
	public List<TestFrage> searchClosedTestQuestions(Question q, Test t) {
			// Testfragen dieser Frage, die in bereits abgeschlossenen Testversuchen verwendet wurden
			String sql = "select tf from Question q join TestFrage tf on tf.question = q " 
			+"join TestDetail td on td.frage = tf "
			+"join TestVersuch tv on td.testVersuch = tv "
			+"where tv.finished = true and q = :q ";
			if (t!=null) sql = sql + " and tv.test != :test";
			sql = sql + " group by tf";
			TypedQuery<TestFrage> query = em.createQuery(sql,TestFrage.class);
			query.setParameter("q", q);
			if (t!=null) query.setParameter("test", t);
			List<TestFrage> closedTestfragen = query.getResultList();
			return closedTestfragen;
	}
	
	/**
	 * Handler for the overwrite choice in the save dialog: writes the question, clears the change
	 * flag and replays the deferred action.
	 */
	public void forceSave(boolean redraw) {
		saveQuestionToDatabase(q,redraw);
		q.setChanged(false);
		methodCall.execFunction();
	}
	
	
	/**
	 * Handler for the split choice: searches the finished test questions again for the open test,
	 * splits and replays the deferred action.
	 */
	public void forceSplit() {
		saveSplit(q,true);
		q.setChanged(false);
		methodCall.execFunction();
	}
	
	/**
	 * Handler for the choice to keep an own copy of someone else's question, followed by a refresh
	 * of fields and editor and the deferred action.
	 */
	public void forceForeign() {
		saveForeignQuestion();
		q.setChanged(false);;
		updateQuestionFields();
		if (m.isEdit()) setCKEditorText("ckEditForm:qText", 0);
		methodCall.execFunction();
		tree.setExternChanged(false);
	}
	
	
	public void updateQuestionFields() { updateQuestionFields(""); }
	public void updateQuestionFields(String ids) { updateQuestionFields(ids,true); }
	/**
	 * In edit mode the components listed in questionIDs are refreshed, otherwise questionForm.
	 * Extra ids are appended, e.g. "a,b" gives questionForm, a and b. The editor script is then
	 * re-run, and editing is enabled only when isQuestionEnabled allows it for the question's
	 * category.
	 */
	public void updateQuestionFields(String ids, boolean execScript) {
		String id = isEditMode()?questionIDs:"questionForm";
		if (ids!=null && ids.length()>0) id += ","+ids;			// evt. weitere IDs zum Updaten
		String[] upd = id.split(",");
		// Editoren bei Bedarf aktivieren
		PrimeFaces.current().ajax().update(Arrays.asList(upd));	// Editoren müssen hier nicht deaktiviert werden, da die ID der Editoren gleich bleibt und beim laden erzeugt werden (error wird abgefangen)
		PrimeFaces.current().executeScript("questListEventEnd();");		// Editoren neu setzen
		// Block CKEditors, if question is blocked
		boolean en = q!=null?isQuestionEnabled(q.getCategory()):false;
		PrimeFaces.current().executeScript("enableEditor("+en+");"); 	// CKEditoren enablen
	}
	
	/**
	 * Comma-separated component ids refreshed in edit mode; ids with a colon are prefixed by their
	 * form id.
	 */
	public static String questionIDs = "qHeader,dsFrame,titelDetails,"
			+ "pluginFormEdit:plugins,pluginFormEdit:pluginUpdate,pluginFormEdit:ttPluginButtonText,pluginFormEdit:qPunkte,"
			+ "pluginFormEdit:cbStreng,pluginFormEdit:qPenalty,pluginFormEdit:qEinheitenFehler,pluginFormEdit:cbAddDocs,"
			+ "questionFormEdit:qName,questionFormEdit:useConst,questionFormEdit:useSymbolicMode,questionFormEdit:sendToParser,"
			+ "preView,previewDetailsForm:previewDetail,msg,qDetail,maximaForm,toolbarForm,questionFormEdit";

	/**
	 * Runs the question's plugin context script, then loads text element textId into the editor
	 * htmlId. The element is also kept in the moodleText field. Without that element the editor is
	 * cleared, an error is shown and the Maxima editor is left alone. Without a question both
	 * editors are cleared.
	 */
	public void setCKEditorText(String htmlId, int textId) {
		if (q != null) {
			PrimeFaces.current().executeScript(q.getPluginContext());
			try {
				moodleText = q.getMoodleTexte().get(textId);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
				String script="setEditorValue('"+jsEscape(htmlId)+"', '" + moodleText.getTextEditor() +"')";
				PrimeFaces.current().executeScript(script);
			} catch (Exception e) {
				Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
				PrimeFaces.current().executeScript("setEditorValue('"+jsEscape(htmlId)+"', '')");
				return;
			}
		} else 
			PrimeFaces.current().executeScript("setEditorValue('"+jsEscape(htmlId)+"', '')");
		// Empty when there is no question or it has no Maxima code.
		String maxima = q!=null?q.getMaxima()!=null?q.getMaxima():"":"";	
		PrimeFaces.current().executeScript("setAceEditorValue('editorMaxima', '" + jsEscape(maxima) +"');");
	}
	
	/**
	 * Reads the editor id and the text index from the request; the index defaults to 0.
	 */
	public void loadCKEditor() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String id = params.get("id"); 
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		setCKEditorText(id, i);
	}
	
	/**
	 * Checked in order: no question or a blocked question is disabled, and any question is enabled
	 * when tb.isTestNode() is true. A null category disables it; otherwise Insert rights decide.
	 * When the rights call gives null, the question is enabled only if a preview question is
	 * loaded.
	 */
	public boolean isQuestionEnabled(Category c) {
		if (q == null)
			return false;
		if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()==IconType.BLOCKED) return false;
		if (tb.isTestNode()) return true;
		if (c == null)
			return false;
		UserRights rechte = c.checkRights(login.getUser(), null, UserRightsModes.Insert,null);
		if (rechte != null)
			return rechte.isEditable();
		return trApi.getInputQuestion() != null;
	}

	
	/**
	 * checkLizenz may switch to the preview and stop here; otherwise the first subquestion is
	 * selected before edit mode is set.
	 */
	public void edit() {
        if (q != null) {
			if (!checkLizenz(q)) return;
        	sq = q.getSubQuestions().stream().findFirst().orElse(null);
        }
		setEditMode(true);
	}
	
	public void	edit(TestFrage q) {
		edit(q.getId());
	}
	
	
	/**
	 * Opens a test question by id on the edit page. The tree selection is cleared and the whole
	 * shared entity cache is evicted so the test question is read fresh. The question must belong
	 * to a group whose test has an activity. If reloadTestCat gives null, the question is opened
	 * from its category, or a warning is shown when it has none. The redirect happens in every
	 * case that passes the group check.
	 */
	public void	edit(int idTestFrage) {
		TreeBean tree = (TreeBean) moodle.findBean("tree");
		tree.setSelectedQuestions(null);
		trApi.initBeispielsammlung();
		em.getEntityManagerFactory().getCache().evictAll();
		// Frage laden
		TestFrage tf = null;
		try {
			tf = em.createNamedQuery("TestFrage.findId",TestFrage.class).setParameter("id", idTestFrage).getSingleResult();
		} catch (Exception e) {
			Msg.err("Frage wurde in Datenbank nicht gefunden", "");
			return;
		}
		TestGruppe gruppe = tf.getTestGruppe();
		if (gruppe==null || gruppe.getTest()==null || gruppe.getTest().getActivity()==null) {					// TestFrage ist keiner TestGruppe zugeordnet
	    	Msg.err("Testgruppe zu dieser Frage wurde in Datenbank nicht gefunden", "");
			return;
		}
		if (testTree.reloadTestCat(gruppe)==null) {
			Question qu = tf.getQuestion();
			if (qu.getCategory()!=null) tree.selectNodeQuestion(qu.getCategory(), qu);
			  else Msg.warn("Achtung, Sie k\u00f6nnen keine Tests von Kollegen \u00f6ffnen!","Diese Frage kann nicht editiert werden!");
		} else {
			testTree.showGruppe(gruppe,tf,false);
		}
		m.setViewName("", "", "beispiele", "", new Object[] {null});
		Login.redirect("makeLetto/edit.jsf");
	}
	
	/**
	 * Saves first, with replay, and opens the question from its category without reloading the
	 * page; questions without a category cannot be shown.
	 */
	public void toHistory(Question q) {
		if (!saveQuestion(false)) {
			callFunction(this,"toHistory",q);
			return;
		}
		if (q.getCategory()==null) {
			Msg.err("Frage kann nicht angezeigt werden, weil sie keiner Kategorie zugeordnet ist!","");
			return;
		}
		edit(q.getCategory().getCategoryPath(),q,false);
	}
	
	public void edit(String categoryPath, Question q) {
		edit(categoryPath, q, true);
	}
	
	
	/**
	 * The category is found by its path; only reloadAll redirects to the edit page.
	 */
	public void edit(String categoryPath, Question q, boolean reloadAll) {
		Category c = tree.getCategory(categoryPath);
		tree.selectNodeQuestion(c, q);
		if (reloadAll) Login.redirect("makeLetto/edit.jsf");
	}
	
	/**
	 * The save result is ignored here, so the preview always opens, even when a dialog was raised.
	 */
	public void preview() {
		if (this.q!=null) {
			addInputsMCtoSQ(sq);
			saveQuestion();
			trApi.selQuestionPreview((int)q.getId(),dsNr,"");
		}
		setEditMode(false);
		Login.redirect("makeLetto/main.jsf");
	}
	
	/**
	 * A new restore point is taken only after a completed save; updadeQuestion then shows the
	 * question again from a fresh clone.
	 */
	public void saveQuestionButton() {
		if (this.q==null) return;
		if (saveQuestion())	restoreTo = q.cloneComplete();			// neue Frage speicher: diese Frage wiederherstellen!
		updadeQuestion();
	}
	
	/**
	 * Keeps finished tests on the old version. The stored original is loaded and fully cloned as a
	 * new question with id 0 and no category. Every finished test question is pointed at that
	 * clone in one transaction. Only then is the edited question written over the original. If the
	 * transaction fails, it is rolled back and the edit is not saved.
	 */
	public void saveSplit(Question q,List<TestFrage> closedTestfragen,boolean redraw) {
		Question oldQ = Question.findId(q.getId(),em);
		try {
			utx.begin();
			Question qClone = oldQ.cloneComplete();								// im Test verwendete Frage = undoliste Frage
			qClone.setCategory(null);
			qClone.setChanged(false);
			qClone.setId(0l);
			for (TestFrage testFr : closedTestfragen) {			// für alle gespeicherten Tests: Frage zu der ursprünglichen Frage ändern und ändern speichern
				testFr.setQuestion(qClone);
				em.merge(testFr);
			}
			utx.commit();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException 
				| HeuristicMixedException | HeuristicRollbackException e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			return;
		} 
		saveQuestionToDatabase(q,redraw);
		q.setChanged(false);
	}
	
	/**
	 * Searches the finished test questions again, leaving out the attempts of the open test.
	 */
	public void saveSplit(Question q, boolean redraw) {
		Test t = testTree.getTest();
		saveSplit(q,searchClosedTestQuestions(q,t),redraw);
	}
	
	/**
	 * Reloads the stored question and discards the edits. changeAllowed is set false, the deferred
	 * action is replayed and the UI is refreshed.
	 */
	public void resetQuestion() {
		showQuestion(q.getId());
		q.setChanged(false);
		changeAllowed = false;
		methodCall.execFunction();
		// alles updaten
		updateQuestionFields();
		if (m.isEdit()) setCKEditorText("ckEditForm:qText", 0);
		
	}

	List<QuestionTextHistoryDTO> textHistory;
	
	/**
	 * Loads the saved text snapshots of the current question for the history dialog.
	 */
	public void showQuestionTextHistory() {
		if (q==null) return;
		textHistory = questionTextService.loadHistory(q.getId());
	}
	
	/**
	 * Copies the chosen snapshot into the question text and the editor, then shows the question
	 * again. The new copy is marked changed afterwards so the restored text is written on the next
	 * save.
	 */
	public void setCKEditorTextFromHistory(QuestionTextHistoryDTO hist) {
		if (q==null) return;
		q.getQuestionText().setText(hist.getText());
		q.getQuestionText().setQuestionText((hist.getText()));
		setCKEditorText("ckEditForm:qText", 0);
		showQuestionNoLoad(q, isEditMode());
		q.setChanged();
	}
	
	/**
	 * Writes a complete clone, so the edited copy in q stays as it is. A snapshot of the text goes
	 * to the history first, with the user's name and school. Empty answers and subquestions are
	 * removed from the clone only. In the category tree the entry found by indexOf is replaced at
	 * the same position, or the clone is appended. Without a category the clone is merged alone
	 * and q becomes the merged instance.
	 */
	private void saveQuestionToDatabase(Question qu,boolean redraw) {							// Frage in der Datenbank speichern
		TreeNode n = tb.getSelNode();
		Question qSave = qu.cloneComplete();
		// snapshot
		User u = login.getUser();
		String info = u.getFullName2()+"<br/>"+u.getSchule().getName();
		questionTextService.saveHistory(qu.getId(), qu.getQuestionText().getText(), info);
		qSave.removeEmptyAnswers();										// alle leeren Antworten löschen
		qSave.removeEmptySubquestions();								// alle leeren Subfragen löschen
		kompQ.saveKompetenzSingleQuestion(qSave);
		Category cat=null;
		// Drops the cached copy for this id so later tests load the saved version.
		TestDetailServiceDatabase.questionCache.remove((int)qSave.getId());
		// Outside test view the category comes from getCat; in test view only a question that has
		// a category is put back into the tree.
		if (!tb.isTestNode()) {
			cat = getCat(q);
		} else
			cat = q.getCategory()!=null?tree.getCategory(getCat(q).getId()):null;
		if (cat!=null) {
			int pos = cat.getQuestions().indexOf(qSave);				// alte Frage mit ID in Kategorie suchen
			if (pos>=0) {
				cat.getQuestions().remove(pos);					// Frage in Kategorie löschen
				cat.getQuestions().add(pos,qSave);
			} else {
				cat.getQuestions().add(qSave);
				pos = cat.getQuestions().size()-1;
			}
			qSave.setCategory(cat);
			tree.saveCat(cat);
			try {
				utx.begin();
				qSave = em.merge(qSave);
				utx.commit();
			} catch (Exception e) {
				try { utx.rollback(); } catch (Exception e1) {}					// am Ende in jedem Fall begin() dann rollback() oder comit()
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}
			// With redraw, a category node reselects the saved position and a test node reloads
			// its test category.
			if (redraw) {
				if (n instanceof CategoryTreeNode)
					tree.selectNode(cat, pos);
				else if (n instanceof TestTreeNode)
					testTree.reloadTestCat((TestTreeNode)n);
			}
		} else { // Frage ist nicht mit einer Kategorie verknüpft
			try {
				utx.begin();
				q = em.merge(qSave);
				utx.commit();
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException 
					| HeuristicMixedException | HeuristicRollbackException e ) {
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}					// am Ende in jedem Fall begin() dann rollback() oder comit()
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}			
			if (n instanceof TestTreeNode) testTree.reloadTestCat((TestTreeNode)n);
		}
	}
	
	/**
	 * Before switching, the current question is cloned into restoreTo, unless restoreTo already
	 * holds a snapshot of that id. A null argument clears the editor and the preview. Otherwise
	 * the question is reloaded from the database by id.
	 */
	public void showQuestion(Question quest) {
		if (q == null) restoreTo = null;
		else if (restoreTo==null || restoreTo.getId()!=q.getId())
			restoreTo = q.cloneComplete();
		if (quest==null) {			// keine Frage ausgewählt (Kategorie wahrscheinlich auch nicht)
			q=null;
			updateQuestionFields();
			if (m.isEdit()) setCKEditorText("ckEditForm:qText", 0);
			trApi.clearQuestion();
			return;
		}
		q = quest;
		showQuestion(quest.getId());
	}

	/**
	 * Most recent first and without duplicates; once the list reaches 14 entries, everything from
	 * index 14 on is removed, e.g. 15 entries shrink to 14.
	 */
	public void addQuestionToHistory(Question q) {
		int max = 14;
		if (history.contains(q))
			history.remove(q);
		history.add(0, q);
		if (history.size() >= max) {
			for (ListIterator<Question> i = history.listIterator(max); i.hasNext();) {
				i.next();
				i.remove();
			}
		}
	}

	/**
	 * Vector gives synchronized access to the list of recently shown questions.
	 */
	private List<Question> history = new Vector<>();
	
	public void changeShowMode() {
		trApi.toggleFeedbackMode();
	}
	
	public void showQuestion(long id) { showQuestion(id,isEditMode()); }
	
	/**
	 * The whole shared cache is evicted so findId reads the stored state and not a cached entity.
	 */
	public void showQuestion(long id, boolean editMode) {
		em.getEntityManagerFactory().getCache().evictAll();
		q = Question.findId(id,em);
		showQuestionNoLoad(q,editMode);
	}
	

	/**
	 * Only in edit mode with the competence view: one selected question is assigned alone,
	 * otherwise the whole selection with the selected category.
	 */
	public void setKompetenzen(Question q) {
		if (isEditMode() & isKompetenzen()){
			if (tree.getSelectedQuestions().length==1) {		// Mehrfachauswahl !!
				kompQ.set(q,getCat(q));
			} else {
				kompQ.set(tree.getSelectedQuestions(), tree.getSelCat());
			}
		}
	}
	
	public void updadeQuestion() {
		showQuestionNoLoad(q,isEditMode());
	}

	/**
	 * Shows a deep clone of quest so edits never touch the entity passed in. The first subquestion
	 * is selected and the buffer rows are reset. The question goes into the history and the
	 * competence view. Edit mode checks the licence, loads the question for its current dataset
	 * and runs showQuestionEdit under the selection timer. Otherwise the preview is loaded. A
	 * calculation error in the preview reloads the whole page instead of refreshing fields.
	 */
	public void showQuestionNoLoad(Question quest, boolean editMode) {
		LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		if (quest==null) return;
		sq=null;
		q = quest.cloneComplete();	/// Sicherheitshalber wird immer ein Clone verwedet, damit die Datenbank-Objekte nicht zersört werden
		sq = q.getSubQuestions().size()>0?q.getSubQuestions().get(0):null;
		defineInputMC();
		// With the exchange setting, the question is also serialised as letto XML into
		// questionExchange for the exchange field.
		if ((boolean)conf.get("exchange")) {
			Vector<String> xml = new Vector<String>();
			final String DatabaseInfo = "sql";
			xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1 + "\" databaseinfo=\""+DatabaseInfo+"\">\n");
			xml.add(q.toLettoXML(1));
			xml.add("</letto>\n");
			String txt="";
			for (String s : xml) txt += s;
			questionExchange=txt;
			PrimeFaces.current().ajax().update(new String[] {"exchange"});
		}
		addQuestionToHistory(q);
		setKompetenzen(q);
		if (editMode) {
			if (!checkLizenz(q)) return;
			q.loadQuestion(q.getDsNr(), "", false, lettoConfigDto, login.getUser());			// evt. Plugins nachladen
			ExecTimer.execWithTimer(this, LettoTimer.getSelQuestionTimer(), "showQuestionEdit", quest);
        } else {
			trApi.selQuestionPreview((int)q.getId(), dsNr,"");
		}
		if (trApi.getInputQuestion()!=null && trApi.getInputQuestion().isCalcError()) {
			Login.reloadPage();
		}
		else {
			updateQuestionFields();
			if (m.isEdit()) setCKEditorText("ckEditForm:qText", 0);
		}
    }
	
	/**
	 * Applies the same password:user1|user2 format as saveQuestion. A listed user gets the
	 * question decrypted with the password. Anyone else gets the preview with the question's test
	 * dataset, leaves edit mode and is redirected. Questions without a licence key always pass.
	 */
	private boolean checkLizenz(Question q) {
		if (q.getLicenceKey()!=null && !q.getLicenceKey().isEmpty()) {
			String key = login.getLicence().getKeyForBeispielsammlung(q.getLicenceKey().split(";")[0]);
			// A key that is not found becomes empty, which has no user part and is therefore
			// refused.
			if (key==null) key="";
			String[] x = key.split(":");
			boolean allow = false;
			if (x.length>1) {
				String[] users = x[1].split("\\|");		// Benutzer in List umwandeln
				allow = Arrays.stream(users).anyMatch(s-> s.equals(login.getUser().getName()));		// ist Benutzer in der List?		
				q.decryptQuestion(x[0]);
			}
			if (!allow) {
				String dataset = q.getTestDataset();
				trApi.selQuestionPreview((int)q.getId(), dsNr,dataset);
				setEditMode(false);
				Login.redirect("makeLetto/main.jsf");
				return false;
			}					
		}
		return true;
	}
	
	/**
	 * Chooses the preview picture. With files attached, the first [IMGn] tag selects file n when n
	 * is below the file count, e.g. [IMG2] with two files clears the preview. Without files, a
	 * [PIG ...] tag holding a quoted part is rendered through its plugin, with &quot; turned into
	 * quotes first, and is remembered in plugin. The change flag is reset afterwards because
	 * rendering may set it.
	 */
	public void showQuestionEdit(Question quest) {
		if (q.getQuestionText().getFiles().size()>0)	{
			Matcher m = imgPattern.matcher(q.getQuestionText().getText()); 
			if (m.find()) {
				String nr = m.group(1);
				int i = Integer.parseInt(nr);
				if (i<q.getQuestionText().getFiles().size()) 
					  q.getQuestionText().setPreview(i);
				else  q.getQuestionText().clearPreview();
			} else
				q.getQuestionText().clearPreview();
		} else {
			String tx = q.getQuestionText().getText();
			Matcher m = pig.matcher(tx.replaceAll("&quot;", "\"")); 
			if (m.find()) {
				String pi = m.group("PIG");
				pi = pi.replaceAll("&quot;", "\"");
				if (pi!=null && q.getQuestionText().isChanged(pi)) {
					m = PluginInfo.pluginPattern.matcher(pi);
					if (m.find()) {
						try {
							FileDTO fileDTO = q.getPlugin(m.group("name")).getImage(m.group("par"), q,ServerConfiguration.service.getPluginImageService());
							q.getQuestionText().setPreview(fileDTO,pi);
							plugin=pi;
						} catch (Exception e) {}
					}
				}
			}
			else	q.getQuestionText().clearPreview();
		}
		q.setChanged(false);					// evt. Änderung durch Plugin...und ...wieder zurücksetzen
	}

	/**
	 * Clears the toolbar selection and saves with replay. In test view the new name is copied into
	 * the single selected test question; otherwise the selected category is reloaded to show it.
	 */
	public void changeName() {
		resetSelection();
		if (!saveQuestion()) {
			callFunction(this,"changeName");
			return ;
		}
		if (tb.isTestNode() && testTree.getSelectedTestQuestions()!=null) {
			if (testTree.getSelectedTestQuestions().length==1) {
				testTree.getSelectedTestQuestions()[0].getQuestion().setName(q.getName());
			}
		} else {
			tree.loadSelCat();
		}
	}
	
	/**
	 * The slider value is the dataset number; a failed cast or rendering is ignored.
	 */
	public void setPluginDataset(SlideEndEvent event) {
		try {
			int dsNr = (int)event.getValue(); 
			showLoadedPlugin(dsNr);	
		} catch (Exception e) {}
	}
	
	/**
	 * Opens the load page for the question selected in the tree after a finished save.
	 */
	public void previewQuestion() {
		if (q==null) return;
		if (!saveQuestion()) {
			callFunction(this,"previewQuestion");
			return ;
		}
		Question qPreview = tree.getSelQuestion();
		Login.redirect("load.jsf?questID="+qPreview.getId()+".jsf");
	}
	
	
	public void resetSelection() {
		tb.setSelection(null,null);
	}

	public void printQuestion() {
		printObject = q;
	}

	public void focusEdit() {
		resetSelection();
	}

	public void focus() {
		resetSelection();
	}


	/**
	 * Writes the editor content back into text element index. For cloze questions the main text,
	 * index 0, also creates the subquestions, and the text returned from that is stored. The
	 * selected dataset is cleared.
	 */
	public void blurCKEditor() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
			return;
		}
		String txt = params.get("val");
		if (i==0 && q.getQuestionType().equals(QuestionType.MoodleCloze)) txt=q.setSubQuestionsFromText(txt);			// Subquestions aus dem Text anlegen
		moodleText.setText(txt);
		selectedDataset=null;
	}
	
	/**
	 * Fields of the new-dataset dialog: the name here, the value range and unit below.
	 */
	private String insNewDS="";										// variablen für Erzeugung neuer Variablen
	private String insNewDsWert="";									// Wertebereich
	private String insNewDsEH="";									// Einheit
	
	// neue Variablennamen
    public void insertDatasetStart() {
		this.insNewDS="";
		this.insNewDsWert="";
		this.insNewDsEH="";
    }

    /**
     * Defaults come from the category variable: the unit only when units are used, otherwise
     * empty, and always the default range for the entered name.
     */
    public void insertDatasetChangeName() {
    	Variable variable = tree.getVariable();
    	if (variable.isUseEinheiten()) this.insNewDsEH="";
    	this.insNewDsEH=variable.isUseEinheiten()?variable.getDefaultEH(this.insNewDS):"";			// wenn Einheiten verwendet werden, der dafault-wert aus den Kategorieeigenschaften
		this.insNewDsWert=variable.getDefaultDS(this.insNewDS);
    }
    
    /**
     * Braces and underscores are stripped, e.g. v_{0} becomes v0, and the result must start with a
     * letter followed by word characters. Duplicates are refused when the selected dataset's
     * parent is known. With range and unit both empty, the unit is the SI base unit found for the
     * name. Otherwise a definition is built from the entered values.
     */
    public void insertDataset() {
		String var = insNewDS;
		if (var==null || var.isEmpty()) return;
		var = var.replaceAll("[\\{\\}\\_]","");
		if (!var.matches("[A-Za-z]\\w*")) {
			Msg.err("Datensätze dürfen keine Sonderzeichen enthalten!","");
			return;
		}
		try {
			if (selectedDataset.getParent().getDatasetNames().contains(var)) {
				Msg.err("Diese Datensatzbezeichnung existiert schon!","Bitte geben Sie einen anderen Variablennamen ein.");
				return;
			}
		} catch (Exception e) {}												// Frage hat noch keine datasets
		if (insNewDsWert.isEmpty() && insNewDsEH.isEmpty())
			{
			PhysicalDimension eh = EinheitenParser.getSIDimension(var);
			String einheit = eh != null ? eh.getGrundEinheit().toString():"";
			selectedDataset = q.addDataset(var, einheit,tree.getVariable());
			} else
			{
			selectedDataset = new MoodleDatasetDefinition(q, var, this.insNewDsWert, this.insNewDsEH);
			q.getDatasetDefinitions().add(selectedDataset);
			}
		q.reloadDataset();
		q.setChanged();
    }
    
    /**
     * Reads the upload as UTF-8 into one text with a newline per line; a header line of names and
     * one line per dataset are expected, and import errors are ignored.
     */
    public void importDatasets(FileUploadEvent event) throws Exception {
		if (q==null) return;
		InputStream inputStream = event.getFile().getInputStream();
		Encoding encode = Encoding.UTF8;
		BufferedReader datei = Import.getReader(inputStream, encode);
		String s;
		StringBuilder table = new StringBuilder();					// Kopfzeile mit den Namen, dann eine Zeile je Datensatz
		while ((s = datei.readLine()) != null) table.append(s).append("\n");
		try {
			q.importDataset(table.toString());
		} catch (Exception e) {}
    }
    
    /**
     * Removes only the selected definition; no dataset values are reloaded.
     */
    public void deleteDataset() { 	// Datensatz wird gelöscht
		if (selectedDataset==null) return;
		q.getDatasetDefinitions().remove(selectedDataset);
		q.setChanged();
    }
    
    /**
     * Renames the selected definition after the same checks as insertDataset, then reloads the
     * values of the current dataset number.
     */
    public void changeDataset() 	// Datensatz wird abgeändert
    {
		if (selectedDataset==null) return;
		String var = insNewDS;
		if (var==null || var.isEmpty()) return;
		var = var.replaceAll("[\\{\\}\\_]","");
		if (!var.matches("[A-Za-z]\\w*")) {
			Msg.err("Datensätze dürfen keine Sonderzeichen enthalten!","");
			return;
		}
		try {
			if (selectedDataset.getParent().getDatasetNames().contains(var)) {
				Msg.err("Diese Datensatzbezeichnung existiert schon!","Bitte geben Sie einen anderen Variablennamen ein.");
				return;
			}
		} catch (Exception e) {}		// nur zu überprüfen, wenn der Parent schon gesetzt ist
		selectedDataset.setName(var);
		q.setDsNr(-2);
		q.loadDataset(dsNr,"");
		q.setChanged();
    }
    
   
	/**
	 * imgNr and the text index come from the request. The file is removed unless the text has
	 * fewer files than imgNr; preview and plugin tag are cleared.
	 */
	public void delImgFromServer() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String nr = params.get("imgNr");
		Msg.info("Img"+nr+": löschen","");
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
			return;
		}
		try {
			int imgNr = Integer.parseInt(nr);
			if (moodleText.getFilesSize()<imgNr) return;
			moodleText.removeFile(imgNr);
			moodleText.clearPreview();
			plugin = "";
		} catch (Exception e) {}
	}

	
	/**
	 * Adds an empty SVG picture, stored as Base64, and opens the freehand dialog. The file name
	 * counts from 1 and the tag from 0, e.g. with two files present the file is Freihand_3.svg and
	 * the tag [IMG2].
	 */
	public void insertImageFreehand() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String id = params.get("id");
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		try {
			moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
			return;
		}
		int ImgNr = moodleText.getFilesSize();
		String content = "<svg xmlns='http://www.w3.org/2000/svg'></svg>";
		String img = Base64.getEncoder().encodeToString(content.getBytes());
		MoodleFile file = new MoodleFile(moodleText);
		moodleText.addfile(file);
		file.setFilename("Freihand_"+(ImgNr+1)+".svg");
		file.setImage(img,true);
		moodleText.setPreview(ImgNr);
		plugin = "";
		moodleText.openFreehandDialog();
        String imgKennung = "[IMG" + ImgNr + "]";
        PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",jsEscape(id),jsEscape(imgKennung),false));
	}
	
	
	/**
	 * Must run before uploadFile: it stores type, optional dialog id, editor id and text index as
	 * "typ[;id]#editor#index", e.g. type img, editor ed1 and index 0 give img#ed1#0.
	 */
	public void prepareUpload() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		imgKennung = params.get("typ");
		String idEditor = params.get("id");								// CKEditor id
		// Bild für ein Plugin auswählen
		if (imgKennung.equals("imgMC")){
			imgKennung+=";"+params.get("id");     		
		}
		imgKennung += "#"+idEditor+"#"+params.get("index");
	}
	
	// Upload-Action from a File or a Picture
	// imgKennung= "img" or "link" or imgMC;<dialogid=zuo> 
	public void uploadFile(FileUploadEvent event) {
        // Splits the descriptor from prepareUpload into type, editor id and text index, then
        // attaches the file to that text element and previews it. Type img with a picture
        // extension inserts [IMGn], link inserts [LINKn name] for any file, and imgMC sends [IMGn]
        // to the dialog id after the ';'.
        UploadedFile file = event.getFile();
		try (final InputStream input = file.getInputStream()) {
			final byte[] fileContent = new byte[(int) file.getSize()];
			input.read(fileContent);
			String[] x = imgKennung.split("#");
			imgKennung = x[0];
			String idEditor = x[1];
			int i = 0;
			try { i = Integer.parseInt(x[2]);} catch (Exception e) {}
			MoodleText moodleText;
			try {
				moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
			} catch (Exception e) {
				Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
				return;
			}
			int ImgNr = moodleText.getFilesSize();
			String fileName = file.getFileName();
			String ext="";
			// Extension after the last dot, lower case, e.g. A.PNG gives png; a name without a dot
			// gives "" and counts as no picture.
			Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
			if (m.find()) ext = m.toMatchResult().group(1).toLowerCase();
			if (ext.equals("pdf")) {
			}
			moodleText.addfile(new MoodleFile(moodleText));
			moodleText.getfile(ImgNr).setFilename(fileName);
			moodleText.getfile(ImgNr).setImage(fileContent);
			moodleText.setPreview(ImgNr);
			plugin = "";
			Vector<String> fileTypes = new Vector<String>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
    		boolean img = fileTypes.contains(ext);
			if (imgKennung!=null) {
				if (imgKennung.equals("img") && img) {
					imgKennung = "[IMG" + ImgNr + "]";
									 PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsEscape(idEditor), jsEscape(imgKennung), false));
				}
				if (imgKennung.equals("link")) {
					imgKennung = "[LINK" + ImgNr + " "+fileName+"]";
									 PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsEscape(idEditor), jsEscape(imgKennung), false));
				}
			}
			// Bild für ein Plugin auswählen
			if (imgKennung.startsWith("imgMC") && img) {
				try {
					String id = imgKennung.split(";")[1];
					String script = String.format("insIMG_Tag('%s','%s')","[IMG" + ImgNr + "]",jsEscape(id));
					PrimeFaces.current().executeScript(script);
			  } catch (Exception e) {}
			}
		} catch (IOException e) {
			Msg.err("Err. beim Hochladen der Datei", "");
		}
	}	

		
	/**
	 * val is a data URL; only the part after the first comma is kept, e.g.
	 * data:image/png;base64,AAA gives AAA. It is stored as Clipboard.png. Mode ckedit inserts the
	 * tag into the CKEditor; anything else uses insIMG_Tag.
	 */
	public void uploadClip() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String id = params.get("id"); 															// CKEditor id
		String img = params.get("val");
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText;
		try {
			moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {
			Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
			return;
		}
		int pos = img.indexOf(",");
		img = img.substring(pos+1);						// img beginnt ab hier
		int ImgNr = moodleText.getFilesSize();
		String fileName = "Clipboard.png";
		// Filesize von aktuellem MoodleText bestimmen
		// file zu diesem MoodleText hinzufügen
		moodleText.addfile(new MoodleFile(moodleText));
		moodleText.getfile(ImgNr).setFilename(fileName);
		moodleText.getfile(ImgNr).setImage(img,true);
		moodleText.setPreview(ImgNr);
		plugin = "";

		String imgName = "[IMG" + ImgNr + "]";
		Msg.info("Info", "Image hinzugefügt");	
		String mode = params.get("mode");
		if (mode!=null && mode.equals("ckedit")) 
		{
			PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", jsEscape(id), jsEscape(imgName), false));
		}
		else
		{
		PrimeFaces.current().executeScript(String.format("insIMG_Tag('%s','%s');", jsEscape(imgName), jsEscape(id)));
		}
	}
		
	/**
	 * Always works on the first subquestion; the new answer copies unit and fraction of the first
	 * answer, and activeIndex moves to it.
	 */
	public void insertAnswer() {
		SubQuestion sq = q.getSubQuestions().get(0);
		Answer newAnswer = new Answer(sq);
		sq.getAnswers().add(newAnswer);
		Answer first = sq.getFirstAnswer();
		newAnswer.setEinheit(first.getEinheit());
		newAnswer.setFraction(first.getFraction());
		activeIndex = sq.getAnswers().size()-1;
	}

	
	/**
	 * Removes the answer at activeIndex of the first subquestion if that index exists.
	 */
	public void deleteAnswer() {
		SubQuestion sq = q.getSubQuestions().get(0);
		if (sq.getAnswers().size()>activeIndex) sq.getAnswers().remove(activeIndex);
	}
	
	
	/**
	 * Moves the selected answer's subquestion by i places, e.g. position 2 with i=-1 goes to 1;
	 * moves past either end are refused with a message.
	 */
	public void moveSubquestion(int i) {
		if (selectedAnswer==null) {
			Msg.err("Keine Teilfrage ausgewählt","");
			return ;
		}
		int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
		if (pos<0) {
			Msg.err("Teilfrage nicht gefunden","");
		} else {
			SubQuestion sq = q.getSubQuestions().get(pos);
			int newPos = pos+i;
			if (newPos>=0 && newPos<q.getSubQuestions().size()) {
				q.getSubQuestions().remove(sq);
				q.getSubQuestions().add(newPos,sq);
				q.setChanged(true);
				q.getNewAnswers();
				PrimeFaces.current().ajax().update(new String[] {"subquestForm:subQuest"});
			} else Msg.err("Teilfrage kann nicht mehr verschoben werden, weil die Grenzen innerhalb der Frage schon erreicht wurden!","");
		}
	}
	
	
	/**
	 * Moves the selected answer within its subquestion by i places under the same bounds check.
	 */
	public void moveAnswer(int i) {
		if (q==null) return;
		if (selectedAnswer==null) return;
		
		int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
		if (pos<0) {
			Msg.err("Subquestion nicht gefunden","");
			return ;
		}
		
		SubQuestion sq = q.getSubQuestions().get(pos);
		 
		pos = sq.getAnswers().indexOf(selectedAnswer);
		if (pos<0) {
			Msg.err("Antwort nicht gefunden","");
		} else {
			int newPos = pos+i;
			if (newPos>=0 && newPos<sq.getAnswers().size()) {
				sq.getAnswers().remove(selectedAnswer);
				sq.getAnswers().add(newPos,selectedAnswer);
				q.setChanged(true);
				q.getNewAnswers();
				PrimeFaces.current().ajax().update(new String[] {"subquestForm:subQuest"});
			} else Msg.err("Antwort kann nicht mehr verschoben werden, weil die Grenzen der Subquestion schon erreicht wurden!","");
		}
	}
	
	/**
	 * Removes all subquestions and answers and strips every [Qn] tag from the text, e.g. "a [Q0]
	 * b" becomes "a  b".
	 */
	public void deleteSubQuestions() {
		if (this.q!=null) this.q.getSubQuestions().clear();
		q.clearAnswers();
		String txt = q.getQuestionText().getText();
		Matcher m = findQustionTags.matcher(txt);
		q.getQuestionText().setText(m.replaceAll(""));
		setCKEditorText("ckEditForm:qText", 0);
	}					// kompletle Block löschen

	/**
	 * Renames each Qn that is not part of a longer word, keeping the character before it. Names
	 * missing from the map stay unchanged. Example: with Q3 mapped to Q0, "x:Q3+Q30" gives
	 * "x:Q0+Q30", because Q30 matches as a whole and is not in the map.
	 */
	private String renameMaximaSubQuestion(String maxima,HashMap<String,String> nameChange) {
		Matcher m = findMaximaTags.matcher(maxima);
		StringBuffer sb = new StringBuffer(maxima.length());
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)+nameChange.getOrDefault(m.group(2),m.group(2))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Names the subquestions Q0, Q1 and so on in list order and records old to new names. The text
	 * tags, the question's Maxima code and every answer's Maxima code are rewritten in one pass
	 * per string. Swapped names therefore do not collide, e.g. Q2 and Q5 become Q0 and Q1, and
	 * [Q5] becomes [Q1].
	 */
	public void renumberSubQuestions() {				// nummeriert die Subquestions durch env. auch in der Maxima-Berechnung neu
		if (q==null) return;
		HashMap<String,String> nameChange = new HashMap<>();
		int i = 0;
		// Namen der Teilfragen umnummerieren und hashmap mit Änderungen aufbauen
		for (SubQuestion sq : q.getSubQuestions()) {
			String newName = "Q" + i++;
			nameChange.put(sq.getName(), newName);
			sq.setName(newName);
		}
		String txt = q.getQuestionText().getText();
		Matcher m = findQustionTags.matcher(txt);			// alle Tags [Qxxx] suchen und ersetzen
		StringBuffer sb = new StringBuffer(txt.length());
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("["+nameChange.getOrDefault(m.group(1),m.group(1))+"]"));
		}
		m.appendTail(sb);
		q.getQuestionText().setText(sb.toString());
		setCKEditorText("ckEditForm:qText", 0);
		q.setMaxima(renameMaximaSubQuestion(q.getMaxima(), nameChange));
		for (SubQuestion sq:q.getSubQuestions()) {
			for (Answer a:sq.getAnswers())
				a.setMaxima(renameMaximaSubQuestion(a.getMaxima(), nameChange));
		}
		
	}
	
	
	public void exportSubQuestions() {}

	public void importSubQuestions() {}

	private static String replaceMatches(Matcher m, Function<MatchResult, String> mapping) {
	    StringBuffer sb = new StringBuffer();

	    while (m.find()) {
	        MatchResult matchResult = m.toMatchResult();
	        m.appendReplacement(sb, mapping.apply(matchResult));
	    }
	    m.appendTail(sb);

	    return sb.toString();
	}

	
	/**
	 * XML of the shown question, filled only when the exchange setting is on.
	 */
	private String questionExchange;
	
	
	/**
	 * Group 1 is the file index in an [IMGn] tag, e.g. [IMG3] gives 3.
	 */
	private static Pattern imgPattern = Pattern.compile("\\[IMG([0-9]+)\\]");

	// Plugin-Tag [PIG ...] im Fragetext
	private Pattern pig = Pattern.compile("(?<PIG>\\[PIG[^\\]\"]+(\"[^\"]*\")[^\\]\"]*\\])");

	// Teilfragen-Tags [Qn] im Fragetext
	private static Pattern findQustionTags = Pattern.compile("\\[(Q\\d+)\\]");

	// Teilfragen-Namen Qn in Maxima-Ausdrücken
	private static Pattern findMaximaTags = Pattern.compile("(^|[^\\w])(Q\\d+)(?!\\w)");

    private String plugin;   // Plugin Name und Parameter

	/**
	 * Keeps the index of the tab that was switched to.
	 */
	public void onTabChange(TabChangeEvent event) {
		activeIndex = ((TabView) event.getSource()).getIndex();
	}

	/**
	 * Loads the question for dsNr first so variables of that dataset exist, then renders the
	 * stored plugin tag with them.
	 */
	public void showLoadedPlugin(int dsNr) {
		if (plugin==null) return ;
		LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		q.loadQuestion(dsNr, "", false, lettoConfigDto, login.getUser());	// evt. neue Variablen aus den Datensätzen erzeugen
		Matcher m = PluginInfo.pluginPattern.matcher(plugin);
		if (m.find()) {
			try {
				FileDTO img = getPluginImage(q, m.group("name"), m.group("par"));
				q.getQuestionText().setPreview(img,plugin);	
			} catch (Exception e) {}
		}
	}

    /**
     * Non-breaking spaces in the tag are turned into plain spaces before comparing. An invalid
     * index falls back to the question text. Rendering happens only when the tag differs from the
     * one already previewed.
     */
    public void showPlugin() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String pigTag = params.get("pi").replaceAll("\u00a0", " "); 
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText;
		moodleText = q.getQuestionText();
		try {
			moodleText = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {}
    	
		if (pigTag == null || !moodleText.isChanged(pigTag)) return;
    	Matcher m = PluginInfo.pluginPattern.matcher(pigTag);
    	if (m.find()) {
        		try {
            		FileDTO img = getPluginImage(q, m.group("name"), m.group("par"));
            		plugin=pigTag;
            		moodleText.setPreview(img,pigTag);		
            	} catch (Exception e) {}
    	}
    }
	
	
	/**
	 * Inserts a new subquestion, recomputes the points and writes the returned tag into the
	 * editor; other question types insert an empty string after the error message.
	 */
	public void insSubQuestion() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String id = params.get("id"); 															// CKEditor id
		String qName = insertSubQuestion(-1);
		calcPunkte();
		PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",jsEscape(id),jsEscape(qName),false));
    }
	
	
	/**
	 * Brackets are stripped from the tag name; only cloze-calc questions actually delete the
	 * subquestion.
	 */
	public void delSubQuestion() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String qName = params.get("qName");
		Msg.info(qName+": löschen","");
		qName = qName.replaceAll("\\[","").replaceAll("\\]","");
		if (q.getQuestionType()==QuestionType.MoodleClozeCalc) q.delSubQuestion(qName);
		q.getNewAnswers();
    }
	
	
	/**
	 * Selects the first answer of the subquestion with the given name, which also makes it the
	 * current subquestion.
	 */
	public void showSubQuestion() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String qName = params.get("qName");
		qName = qName.replaceAll("\\[","").replaceAll("\\]","");
		for (SubQuestion sq: q.getSubQuestions())	{
			if (sq.getName().equals(qName)) {
				setSelectedAnswer(sq.getFirstAnswer());
				break;
			}
		}
    }
	
	
	/**
	 * The target is the selected answer's subquestion, or the first one. Tolerance and percentage
	 * come from the config. Text and regexp subquestions then take unit and fraction from their
	 * first answer instead.
	 */
	public void insSubqAnswer() {
		Answer a = new Answer();
		SubQuestion sq = selectedAnswer==null?q.getFirstSubquestion():selectedAnswer.getParent();
		a.setParent(sq);
		a.setTolerance((String)conf.get("Toleranz"));
		a.setFraction((String)conf.get("SQ_Prozent"));
		sq.getAnswers().add(a);
		q.getNewAnswers();
		if (sq.getMode()==SQMODE.TEXT || sq.getMode()==SQMODE.REGEXP) {
			Answer x = sq.getAnswers().get(0);
			a.setEinheit(x.getEinheit());
			a.setFraction(x.getFraction());
		}
    }
	

	/**
	 * A subquestion always keeps at least one answer.
	 */
	public void delSubqAnswer() {
		if (selectedAnswer==null) {
			Msg.warn("Keine Teilfrage ausgewählt!", "Subquestion konnte nicht gelöscht werden.");
			return;
		}
		if (selectedAnswer.getParent().getAnswers().size()<2) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Antwort kann nicht gelöscht werden", "Es muss mehr als eine Antwort geben!");
            FacesContext.getCurrentInstance().addMessage(null, msg);
		} else {
			selectedAnswer.getParent().getAnswers().remove(selectedAnswer);
			q.getNewAnswers();
			q.setChanged();
		}
    }
  
	public void addFeedbackToAnswer() {
		if (this.selectedAnswer==null) {
			Msg.err("Keine Antwort ausgewählt!","Feedback kann nicht hinzugefügt werden. Bitte wählen Sie eine Antwort aus!");
			return;
		}
		PrimeFaces.current().executeScript("openDialog('feedbackAnswer');");
	}
	
	/**
	 * The imported subquestion gets the next free number after the highest numeric Q suffix. Names
	 * without a number count as 0, e.g. Q0 and Q3 give Q4, and an empty list gives Q0. Objects
	 * other than a subquestion are ignored, and id 0 makes it a new row.
	 */
	public void importSubQuestion(FileUploadEvent event) {
		try {
			InputStream inputStream = event.getFile().getInputStream();
			Encoding encode = Encoding.UTF8;
			BufferedReader datei = Import.getReader(inputStream, encode);
			XMLconfig xmlConf = new XMLconfig();
			LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
			Object impObj=XMLfileLTO.loadXML(datei, xmlConf,lettoConfigDto);			
			int pos = -1;
			int maxQNr = q.getSubQuestions().stream().map(sq->{
				try {
					return Integer.parseInt(sq.getName().replaceAll("^Q", ""));
				} catch (Exception e) {}
				return 0;
			}).max(Integer::compareTo).orElse(-1);
			if (impObj instanceof SubQuestion) {
				SubQuestion sq=(SubQuestion)impObj;
				sq.setId(0);
				sq.setName("Q"+(maxQNr+1));
				q.getSubQuestions().add(sq);
				sq.setParent(q);
				q.clearAnswers();
				q.setChanged();
			} 
		} catch( Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Wraps the subquestion in a letto XML document and downloads it as <question
	 * name>_<subquestion name>.lto.
	 */
	public void exportSubQuestion() {
		if (this.selectedAnswer==null) {
			Msg.warn("Sie müssen eine Teilfrage markiert haben, um sie exportieren zu können!","");
			return ;
		}
		SubQuestion sq = selectedAnswer.getParent();
		Vector<String> xml = new Vector<String>();
		final String DatabaseInfo = "sql";
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1 + "\" databaseinfo=\""+DatabaseInfo+"\">\n");
		xml.add(sq.toLettoXML(1));
		xml.add("</letto>\n");
		String outXML="";
		for (String s : xml) outXML += s;
		Tools.downloadString(outXML,Cmd.renameFile(sq.getParent().getName())+"_"+sq.getName()+".lto",Tools.ExportTyp.xml);
	}

	
	/**
	 * Refused while student answers refer to this subquestion by name. After removal the points
	 * are recomputed, and the subquestion now at the same index, or the last one, is selected. Its
	 * [name] tags are removed from the text.
	 */
	public void deleteSubQuestion() {
		addInputsMCtoSQ(this.sq);
		if (selectedAnswer==null) {
			Msg.warn("Sie müssen eine Teilfrage markiert haben, um eine Teilfrage löschen zu können!","");
			return ;
		}
		SubQuestion sq=selectedAnswer.getParent();
		String name = sq.getName();
		String sql = "select count(tas) from TestAnswerSubQuestion tas join tas.parent ta join ta.testDetail td join td.frage tf "+
				"join tf.question q join q.subQuestions sq where sq.name = tas.subQuest and sq = :sq";
		long anz = em.createQuery(sql,Long.class).setParameter("sq", sq).getSingleResult();
		if (anz>0) {
			Msg.warn("Zu dieser Teilfrage gibt es bereits Schülerantworten.","Die Teilfrage kann daher nicht gelöscht werden!");
			return;
		}
		List<SubQuestion> sqs = sq.getParent().getSubQuestions();
		int i = sqs.indexOf(sq);
		sqs.remove(sq);
		sq.setParent(null);
		q.getNewAnswers();
		calcPunkte();
		selectedAnswer = null;
		try {
			sq = sqs.size()>i?sqs.get(i):sqs.get(sqs.size()-1);
			addInputsMCtoSQ(sq);
			setSelectedAnswer(sq.getFirstAnswer());
		} catch (Exception e) {}		
		String txt = q.getQuestionText().getText().replaceAll("\\["+name+"\\]","");
		q.getQuestionText().setText(txt);
		setCKEditorText("ckEditForm:qText", 0);
	}
	
	public void insertSubQuestion() {
		insertSubQuestion(-1);
		calcPunkte();
	}
	
	/**
	 * Only cloze-calc questions accept subquestions; the new calculated one takes competence and
	 * level from the category, tolerance from the config and 100 percent, and its name is
	 * returned.
	 */
	public String insertSubQuestion(int nr) {
		addInputsMCtoSQ(sq);
		String ins="";
		if (q.getQuestionType()==QuestionType.MoodleClozeCalc) {
			ins=q.insSubQuestion(-1, SQMODE.CALCULATED, getCat(q).getKomp(), getCat(q).getLevel(), (String)conf.get("Toleranz"), "100%");
			q.getNewAnswers();
		}			// nur Moodle Calc-Cloze
		else	{
			Msg.err("Teilfragen sind nur in Mehrfachberechnungsfragen erlaubt!","");
			return "";
		}
		return ins;
	}

	

	/**
	 * The name must start with a letter and may contain word characters, braces and underscores,
	 * which are then stripped. Not full inserts {var}. Full inserts a formula line built from the
	 * unit's symbol: if the symbol is U, then U1 gives $U_1 = {U1}$ and U12 gives $U_{12} =
	 * {U12}$. A name not starting with the symbol gives $var = {var}$. The unit correction comes
	 * from the category or the global default.
	 */
	public void insDataset() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String val = params.get("ds"); 															// Datensatzbezeichnung
		boolean full = params.get("full").equals("true");
		String id = params.get("id");															// Textfeld, in welches geschrieben wird
		if (!val.matches("[a-zA-Z][\\w\\{\\}\\_]*")) {
			Msg.err("Ungültige Datensatzbezeichnung","Datensätze müssen mit einem Buchstaben beginnen und dürfen keine Sonderzeichen enthalten!");
			return;
		}
		String var = val.replaceAll("[\\{\\}\\_]","");
		String ins="";
		PhysicalDimension eh = EinheitenParser.getSIDimension(var);
		String einheit = eh != null ? eh.getGrundEinheit().toString():"";
		if (full) {
			String formelZeichen = eh!=null?eh.getFormelZeichen():"";
			if (var.startsWith(formelZeichen) && !formelZeichen.isEmpty()) {
				String index = var.substring(formelZeichen.length());
				String bez = formelZeichen;
				if (index.length()==0) bez +=   index;
									else if (index.length()==1) bez+="_"+index;
									else bez+="_{"+index+"}";
				ins = "$"+bez+" = {"+var+"}$";
			} else ins = "$"+var+" = {"+var+"}$";
		} else ins = "{"+var+"}";
		Category cat = getCat(q);
		String ehKorr = cat==null?Conf.Get("datasetDefault"):cat.findEinheitenKorrText();
		Variable varEH = new Variable(ehKorr);
		this.selectedDataset = q.addDataset(var,einheit,varEH);		// Einheitenkorrektur nach Kategorie oder Globalen Werten setzen
		q.setDsNr(-2);
		q.loadDataset(0,"");
		PrimeFaces.current().executeScript(String.format("replaceWord('%s','%s',%s);",jsEscape(id),jsEscape(ins),true));
    }
		
	/**
	 * Shows file nr of text element index as preview; a number that does not parse or does not
	 * exist reports an error.
	 */
	public void reload() {
		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String typ = params.get("typ");
		String nr = params.get("nr");
		String msg = "Img: "+typ+", Plugin: "+nr;
		int i=0;
		try {
			i = Integer.parseInt(params.get("index"));
		} catch (Exception e) {}
		MoodleText moodleText;
		moodleText = q.getQuestionText();
		try {
			moodleText  = q.getMoodleTexte().get(i);										// Editor-Textelement muss in der Liste der Texte vorhanden sein!
		} catch (Exception e) {}
	
		try {
			int nr1 = Integer.parseInt(nr);
			moodleText.setPreview(nr1);
        	Msg.info("Bild neu laden",msg);
		} catch (Exception e) {
        	Msg.err("Fehler Bild laden", "Das Bild mit dem Index "+nr+" konnte nicht geladen werden,\nda es in der Frage nicht existiert!");
		}
    }
	
	//	Datensatzpanel wird bei diesen Fragetypen angezeigt!
	public boolean isDatasetPanel() {
		// The four calculated question types show the dataset panel.
		if (q==null) return false;
		switch (q.getQuestionType()) {
		case MoodleCalculated:				return true;
		case MoodleCalculated_Multi :		return true;
		case MoodleCalculated_Simple :		return true;
		case MoodleClozeCalc :				return true;
		
		default:
			return false;
		}
	}
	
	private boolean detailMode = false;
	/**
	 * Flushes the rows, switches between the two cloze-calc panels and rebuilds the answer list.
	 */
	public void toggleDetailMode(){
		addInputsMCtoSQ(sq);
		detailMode=!detailMode;
		q.getNewAnswers();
	}
	
	/**
	 * Maps the question type to the editor panel name; cloze-calc depends on detailMode.
	 */
	public String getSubPanel() {
		if (q==null) return "default";
		switch (q.getQuestionType()) {
		case MoodleCalculated:			return "loesung";	
		case MoodleCalculated_Multi :	return "loesung";
		case MoodleCalculated_Simple :	return "loesung";
		case MoodleClozeCalc :			return detailMode?"subquestions":"subquestionsOld";

		case MoodleNumerical:			return "loesung";
		case MoodleCloze:				return "lueckentext";
		case MoodleMatching:			return "matching";
		case MoodleMultichoice :		return "multichoice";
		case MoodleEssay:				return "feedback";
		case MoodleDescription:			return "feedback";
		default:
			return "default";
		}
	}
	
	public String getFeedback() {
		return q.getTextFeedback();
	}	
	
	
	public enum Ansichten {Kompetenz,KompDataHor,KompDataVert};
	
	/**
	 * One item per mode, labelled with the lower-case enum name.
	 */
	public Object[] getSubquestionModes() {
		SelectItem[] items = new SelectItem[SQMODE.values().length];
		    for (int i = 0; i < items.length; i++) {
		        items[i] = new SelectItem(SQMODE.values()[i], SQMODE.values()[i].toString().toLowerCase());
		    }
		return items;
	}
	
	public List<SQMODE> getSqModes() {
		return Arrays.asList(SQMODE.values());
	}

	// Ergebnis sind wichtige Zwischenergebnisse für alle Datensätze
	public void initZwischenergebnisse(int dsNr) {
		// Switches the dataset and discards all cached intermediate results.
		this.dsNr = dsNr;
		zwischenergebnisse = new HashMap<>();
	}
	
	/**
	 * Intermediate results cached by dataset number until initZwischenergebnisse runs.
	 */
	HashMap<Integer,VarHash> zwischenergebnisse = new HashMap<>();
	
	/**
	 * Computes on a clone for dsNr so the edited question keeps its loaded values. Each Maxima
	 * result has the variables inserted and is optimised numerically. The result is cached for
	 * dsNr.
	 */
	public VarHash getZwischenergebnisse(int dsNr) {
		if (q==null) return null;
		if (zwischenergebnisse.containsKey(dsNr)) {
			return zwischenergebnisse.get(dsNr);
		}
		Question q = this.q.clone();					// Klon, damit alte Ergebnisse nicht mehr geholt werden
		LettoConfigDto lettoConfigDto=new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		q.loadQuestion(dsNr, "", false, lettoConfigDto, login.getUser());
		VarHash vars = new VarHash();
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
		q.getVarsMaxima().keySet().forEach(k->  vars.put(k, q.getVarsMaxima().getErgebnis(k).insertVars(q.getVars(), cp).optimize(cp)));
		zwischenergebnisse.put(dsNr, vars);
		return vars;
	}
	
	
	public Question getQ() {return q;}
	/**
	 * Also resets the preview question of the test handler.
	 */
	public void setQ(Question q) { 
		this.q = q; 
		trApi.resetQuestion();
	}
	
    public String res(String text) { return ServerConfiguration.service.Res(text); }
    public List<String> getFragetypen() { return Question.Fragetypen(); } 
	public boolean isEditMode() { return m.isEdit(); }
	public void setEditMode(boolean editMode) { m.setEdit(editMode); }
	
	public String getMaximaResult() { return maximaResult; }
	public void setMaximaResult(String maximaResult) { this.maximaResult = maximaResult;	}
	
	public Answer getSelectedAnswer() {return this.selectedAnswer;}
	
	/**
	 * A null answer is ignored; otherwise the current subquestion follows the answer's parent.
	 */
	public void setSelectedAnswer(Answer selectedAnswer) {
		if (selectedAnswer==null) return ;
		this.selectedAnswer = selectedAnswer;
		this.sq=selectedAnswer.getParent();
	}
	
	public MoodleDatasetDefinition getSelectedDataset() {return selectedDataset;}
	/**
	 * A null value is ignored, so this setter cannot clear the selection.
	 */
	public void setSelectedDataset(MoodleDatasetDefinition selectedDataset) {
		if (selectedDataset==null) return ;
		this.selectedDataset = selectedDataset;
	}
	  	
	/**
	 * Skips the first two frames, getStackTrace and this method, and lists the rest as
	 * class.method:line, one per line.
	 */
	public static String getCallStack() { // Gibt einen String mit dem StackTrace zurück 
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String out= "";
		for ( int i = 2; i < stackTraceElements.length; i++ )
		{
		StackTraceElement ste = stackTraceElements[ i ];
		String classname = ste.getClassName();
		String methodName = ste.getMethodName();
		int lineNumber = ste.getLineNumber();
		out+=classname+"."+methodName+":"+lineNumber+"\n";
		}		
		return out;
	}
	
	public String getMsg() { return msg; }

	public void setMsg(String msg) { this.msg = msg; }

	public Object getPrintObject() { return this.printObject; }

	public void setPrintObject(Object printObject) { this.printObject = printObject; }

	public List<Breite> getBreitendefs() { return Arrays.asList(Breite.values()); }
	
	public boolean isKompetenzen() { return kompetenzen; }

	public void setKompetenzen(boolean kompetenzen) { this.kompetenzen = kompetenzen; }

	public int getDsWidth() { return dsWidth; }

	public void setDsWidth(int dsWidth) { this.dsWidth = dsWidth; }


	/**
	 * The feedback is stored as GUI HTML and shown as plain text; setFeedbackText converts back.
	 */
	public String getFeedbackText() {
		if (this.q==null) return "";
		HTMLmain n = new HTMLmain(q.getGeneralFeedback().getText(),HTMLParser.HTMLPARSEMODE.GUI);
		return n.toString(HTMLMODE.TEXT,null,null,0);			// TEXT Mode weil Feld in der Maske GUI-Woring hat	
	}
	
	
	public void setFeedbackText(String feedbackText) {
		if (this.q==null) return ;
		HTMLmain n = new HTMLmain(feedbackText,HTMLParser.HTMLPARSEMODE.TEXT);	// TEXT Mode weil Feld in der Maske GUI-Woring hat
		feedbackText=n.toString(HTMLMODE.GUI,null,null,0);						// GUI zeigt auf / \ und <> und erstezt sie durch &divide; &lt; &gt; (damit es angezeigt wird muss ][>/\ durch &...; ersetzt werden
		q.getGeneralFeedback().setText(feedbackText);		
	}   
	
	
	/**
	 * Keeps the unit penalty within 0 to 1, e.g. 1.5 becomes 1 with an error message.
	 */
	public void checkEhKorr() {
		if (this.q==null) return;
		if (this.q.getUnitPenalty()<0) {
			q.setUnitPenalty(0);
			Msg.err("Der Wert für den Einheitenfeher muss zwischen 0 und 1 liegen!","");
		}
		if (this.q.getUnitPenalty()>1) {
			q.setUnitPenalty(1);
			Msg.err("Der Wert für den Einheitenfeher muss zwischen 0 und 1 liegen!","");
		}
	}
	
	
	public boolean isFeedback() { return feedback; }
	
	/**
	 * Feedback on shows results; off returns to the example collection mode.
	 */
	public void setFeedback(boolean feedback) { 
		this.feedback = feedback;
		this.trApi.setShowMode(feedback?SHOWMODE.RESULT:SHOWMODE.BEISPIELSAMMLUNG);
	}
	
	public int getActiveIndex() { return activeIndex; }
	
	public void setActiveIndex(int activeIndex) { this.activeIndex = activeIndex; }
	
	public Ansichten getAnsicht() { return ansicht; }

	public void setAnsicht(Ansichten ansicht) { this.ansicht = ansicht; }

	public boolean isChangeAllowed() { return changeAllowed; }

	public void setChangeAllowed(boolean changeAllowed) { this.changeAllowed = changeAllowed; }

	public SubQuestion getSq() { return sq; }

	public void setSq(SubQuestion sq) { this.sq =sq;}

	public int getDsNr() { return dsNr; }

	public void setDsNr(int dsNr) { 
		this.dsNr = dsNr;
		}
	
    public void setDetailDarstellung(boolean detailDarstellung) { this.detailDarstellung = detailDarstellung; }

    public boolean getDetailDarstellung() { return detailDarstellung; }
    

    /**
     * A unit that ZielEinheit cannot parse is cleared and the parse message is shown.
     */
    public void checkEinheit(Answer answer) {
      try {
			new ZielEinheit(answer.getEinheit());
		} catch (Exception e) {
			answer.setEinheit("");
			Msg.err(e.getMessage(), "Die Einheit wurde gelöscht!");
		}
    }

    /**
     * The Maxima text comes from the request parameter maxima; failures are ignored.
     */
    public void defineMaximaVal() {
    	try {
    		Map<String,String> params =  FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
    		String maxima = params.get("maxima"); 		
    		q.setMaxima(maxima);
    	} catch (Exception e) {}
    }
    
	public Question getRestoreTo() {
		return restoreTo;
	}
	
	public void setRestoreTo(Question restoreTo) {
		this.restoreTo = restoreTo;
	}
	
	public List<InputMC> getInputsMC() {
		return inputsMC;
	}
	
	public List<QuestionTextHistoryDTO> getTextHistory() { return textHistory; }
	public List<Question> getHistory() { return history; }
	public void setHistory(List<Question> history) { this.history = history; }
	public String getQuestionExchange() { return questionExchange; }
	public void setQuestionExchange(String questionExchange) { this.questionExchange = questionExchange; }
	public String getInsNewDS() { return insNewDS; }
	public void setInsNewDS(String insNewDS) { this.insNewDS = insNewDS; }
	public String getInsNewDsWert() { return insNewDsWert; }
	public void setInsNewDsWert(String insNewDsWert) { this.insNewDsWert = insNewDsWert; }
	public String getInsNewDsEH() { return insNewDsEH; }
	public void setInsNewDsEH(String insNewDsEH) { this.insNewDsEH = insNewDsEH; }
	public MoodleText getMoodleText() { return moodleText; }
	public void setMoodleText(MoodleText moodleText) { this.moodleText = moodleText; }
	public String getImgKennung() {	return imgKennung; }
	public void setImgKennung(String imgKennung) { this.imgKennung = imgKennung; }
	public boolean isDetailMode() { return detailMode;	}
	public void setDetailMode(boolean detailMode) { this.detailMode = detailMode; }
	public SQMODE getSqMode() {
		return sqMode;
	}
	public void setSqMode(SQMODE sqMode) {
		this.sqMode = sqMode;
	}

	/**
	 * Last text element loaded by setCKEditorText or insertImageFreehand, also read and written by
	 * the page.
	 */
	private MoodleText moodleText = null;
	/**
	 * uploadFile overwrites it first with the type part and then with the inserted tag.
	 */
	private String imgKennung="";					// Speichert die Bezeichnung für das Bild, was erzeugt werden soll: 

	/**
	 * Mode chosen in the page; onChangeSubQuestionmode applies it to the current subquestion.
	 */
	private SQMODE sqMode;
	
}
