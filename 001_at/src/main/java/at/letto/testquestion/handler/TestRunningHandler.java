package at.letto.testquestion.handler;

import at.letto.LeTToLogger;
import at.letto.ParallelMethods;
import at.letto.ServerConfiguration;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.globalinterfaces.ImageService;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.testquestion.dto.renderedQuestion.FileOnFileSystemDto;
import at.letto.testquestion.dto.renderedQuestion.InputAnswer;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.EditResultsDto;
import at.letto.testquestion.dto.testresult.HeaderResultsDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.StudentFileDto;
import at.letto.testquestion.dto.testresult.StudentFilesInTestDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.testquestion.service.ConnectionTimer;
import at.letto.testquestion.service.FindNextHelper;
import at.letto.testquestion.service.InputQuestionService;
import at.letto.testquestion.service.MatchingService;
import at.letto.testquestion.service.NextDetail;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.testquestion.service.TestsService;
import at.letto.tests.service.ScoreService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.Score;
import at.letto.tools.html.HTMLMODE;

import daten.database.Activity;
import daten.database.MoodleFile;
import daten.database.TestDetail;
import daten.database.User;
import daten.tools.VectorTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.event.Observes;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.components.TreeLink;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import letto.moodle;
import letto.service.ErgebisStatistikService;

import lombok.Getter;
import lombok.Setter;

import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;
import melnoRa.neu.TestTree;
import melnoRa.neu.TreeBean;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;
import org.primefaces.model.file.UploadedFile;

/**
 * Diese Backing-Bean steuert den Ablauf des Tests für den Schüler!
 *
 */

@Named("trApi")
@SessionScoped
@Getter
@Setter
public class TestRunningHandler extends ParallelMethods implements Serializable {

	private static final long serialVersionUID = -8053658989542925264L;

	@PersistenceContext
	private EntityManager em;
	
	
	@Resource
	private UserTransaction utx;
	 
	@Inject
	private Login login;
	
	@Inject
	private moodle main;
	
	@Inject 
	private ConfigBean config;
	
	@Inject
	private UserAgentProcessor uaProc;

	
	private TestsService testsService;
	private TestDetailServiceDatabase tdService;
	
	private TestInhaltDto 		test;
	private TestVersuchDto 		testVersuch;
	private VersuchResultDto    versuchResultDto;
	private List<TestVersuchDto>versuche = null;  // Hier werden alle derzeitigen Versuche des aktuellen Test gespeichert, die der aktuelle User hat.
	private InputQuestion 		inputQuestion;    // Hier ist die aktuell bearbeitete Frage des Schülers gespeichert!
	private InputSubQuestion 	sq;              // Hier ist die aktuell bearbeitete Subfrage gespeichert
	private BeurteilungsconfigDTO schema;		 // Hier ist das Beurteilungsschema
	private int           		id;              // Testversuch-Nr für den Start!
	private int 				testZeit=0;
	private boolean             scoreNotStartedTests=false;
	private String passwortTest="";            
	private boolean showFotoAnswer=false;
	private boolean showClipAnswer=false;
	private SHOWMODE showMode=SHOWMODE.TEST;
	private boolean validation=true;			// beim Schliessen des Ergebnisdialogs wird die Validation abgeschaltet!
	private KlassenInfoDTO klassenInfo;      // Die Lehrer,Schüler,Fremdlehrer Info für den aktuellen Test
	private List<FileOnFileSystemDto> filesOnFilesystem;  // Liste der Files, die der Schüler für diese Frage abgegeben hat!

    private ConnectionTimer connectionTimer; // überwacht die Timer der Seite und erkennt so einen Absturz

	// Nur für Fotos
	private String path;
	private String imgBezeichnung;
	private ImageService imgService;
	
	private boolean showNoGroups=false;			// unterdrückt eine Gruppenanzeige
    
    private LettoConfigDto confQuestionLoad;
	private String textFeedback="";
	private String remainingTimeSec="";
	
	private InputAnswer selBegriffDto =null;	// für ein gewähltes Element BEGRIFF in Matching
	private InputAnswer selAntwortDto =null;	// für ein gewähltes Element ANTWORT in Matching
	@Transient
	private static Pattern p = Pattern.compile("questionForm:mcq:(?<sqIndex>\\d+):((drag)|(drop)):(?<nr>\\d+):((drag)|(drop))Area");  // So sind die drag/drop Callbacks
	private String oldInputText = ""; // für den Vergleich der vorigen Eingabe bei TEX-Formeln.
	private String ergTexPrev = "";
	
	private int fileNr=-1;
	private TestFrageDto testFrage;
	private String exportMode="best";
	
	private boolean onlyStarted=false;			// Nur Schüler exportieren, die den Test auch wirklich gestartet haben.
	
	private ShowTestResults showTestResults=ShowTestResults.ALLE_ERGEBNISSE;
	private boolean showSchuelerBeispielNr;
	private TestResultsDto ergebnisse;
	private List<InputQuestion> erg;
	private HashMap<Integer, Boolean> changedTestsRescore=new HashMap<Integer, Boolean>();
	private BarChartModel prozentAuswertung;
	private BarChartModel notenAuswertung;
	private boolean showAllStudents=true;  // Bei automatischer Abrechnung nicht alle Schüler anzeigen
	
	Map<Integer,String>	schuelerGruppen;
	int width=1000;     // in pixel, Größe des dialogs für Messagebox mit Frage auf dem Screen!
	int height=600;

	private List<TestVersuchDto> testVersucheCurrent;  // diese Versuche gehören zu dem aktuellen Test und haben alle Versuche aller Schüler des aktuellen Tests.

	private int frageNr=0;
	
	
	private Map<String,String> tooltipsSq;

	
	private boolean sortedByGruppe=false;  // Ob die Console sortiert nach Gruppe ausgegeben wird.

	private String imgLink="";
	private List<TestFrageDto> testfragen;
	private List<TestAntwortDto> testAntworten;
	
	private DefaultTreeNode testRoot=null;
	private TreeNode selectedTestNode;

	/**
	 * Leading digits followed by an underscore, read as the test detail id of an uploaded
	 * correction.
	 */
	private static Pattern patternTdId = Pattern.compile("^(\\d+)_");





	/**
	 * Splits the files of the current question into student submissions and corrections by their
	 * korr flag.
	 */
	public List<FileOnFileSystemDto> getStudentFiles() {
		return filesOnFilesystem.stream().filter(f -> !f.isKorr()).collect(Collectors.toList());
	}
	
	public List<FileOnFileSystemDto> getKorrFiles() {
		return filesOnFilesystem.stream().filter(f -> f.isKorr()).collect(Collectors.toList());
	}
	
	@PostConstruct
	public void init() {
		testsService = ConfigApplication.services.testsService;
		tdService    = ConfigApplication.services.tdService;
		initTestTree(login.getUser(), test);
		
		// Without a licence the method returns here, so path, image service and confQuestionLoad
		// stay unset.
		if (login.getLicence()==null) return;
		// With automatic billing, only students who actually started are exported, and not all
		// students are listed.
		onlyStarted=login.getLicence().isAutomaticBill();
		showAllStudents=!login.getLicence().isAutomaticBill();

		path=ConfigApplication.leTToProperties.propertyString("pathUserPhotos");

		imgBezeichnung =config.get("schuelerPhoto")==null ? "SokratesID" : (String)config.get("schuelerPhoto");
		imgService=ServerConfiguration.service.getFotoImageService();
		
		confQuestionLoad = new LettoConfigDto(login.getLicence(), (String)config.get("maximaPath"), (String)config.get("moodle.mac"));
		ConfigApplication.services.tdService.setLettoConfigDto(new LettoConfigDto(login.getLicence(), (String)config.get("maximaPath"), (String)config.get("moodle.mac")));
	}
	
	/**
	 * Payload for CDI events. observe prints the message of each event fired in this session.
	 */
	public static class TestEvent {
	    private final String message;

	    public TestEvent(String message) {
	        this.message = message;
	    }

	    public String getMessage() {
	        return message;
	    }
	}

	public void observe(@Observes TestEvent event) {
	    System.out.println(event.message);
	}
	
	/**
	 * lädt den Test und alle zugehörigen Versuche des aktuellen Users
	 * @param idTest
	 */
	public void loadTest(int idTest) {
		clearTest();
		TestInhaltDto testInhalt = testsService.loadTestInhalt(idTest);
		if (testInhalt==null) {
			// Der Test konnte nicht geladen werden.
			clearTest();
			return;
		}
		test = testInhalt;
		schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
		versuche = testsService.findTestVersucheByUserId(login.getIdUser(), test.getId());
		klassenInfo = ConfigApplication.services.beurteilungService.findKlassenInfo(test.getTestEigenschaften().getIdLk());
		LeTToLogger.logTestsLogger("loadTest END;t="+idTest+";U="+login.getIdUser());
	}
	
	public void loadAndStartTest(int idTest) {
		LeTToLogger.logTestsLogger("loadAndTest START;t="+idTest+";U="+login.getIdUser());
		loadTest(idTest);
		// Without an attempt, a new one is started in the first test group. Otherwise the first
		// attempt in the list is opened. The test must load and have at least one group.
		if (versuche.size()==0) {
			startTestByGroupID(test.getTestGruppen().get(0).getId());
		} else {
			openTestVersuchByID(versuche.get(0).getId());
		}
		LeTToLogger.logTestsLogger("loadAndTest START;t="+idTest+";U="+login.getIdUser());
	}
	
	public void pollConnectionTimer() {
		if (connectionTimer!=null) connectionTimer.update();
	}
	
	public void reloadTest() {
		if (test==null) return;
		LeTToLogger.logTestsLogger("reloadTest START;t="+test.getIdTest()+";U="+login.getIdUser());
		// UpdateProzedur
		test =testsService.loadTestInhalt(test.getIdTest());
		LeTToLogger.logTestsLogger("reloadTest END;t="+test.getIdTest()+";U="+login.getIdUser());
	}
	
	public void clearTest() {
		test=null;
		schema=null;
		inputQuestion=null;
		clearTestVersuch();
	}
	
	public void clearTestVersuch() {
		testVersuch=null;
	}
	
	// -------------------------------------------------------------------------------------------------------------
	//						Beispielsammlung
	// -------------------------------------------------------------------------------------------------------------

	
	public void initBeispielsammlung() {
		showMode=SHOWMODE.PREVIEW;
		testVersuch=null;
		test=null;
		versuche=null;
	}

	
	
	// -------------------------------------------------------------------------------------------------------------
	//									Test starten,beenden,bearbeiten allem...
	// -------------------------------------------------------------------------------------------------------------
	
	/**
	 * Die beantworteten Fragen bleiben stehen, neue Fragen können beantwortet werden
	 */
	public void continueTest() {
		main.setViewNameNoStackBack("testsDto/testfrage");
	}
	
	/**
	 * Testet, ob für den Schüler ein neuer Versuch erlaubt ist.
	 *
	 * @return true, wenn der Test gestartet werden kann, sonst false
	 */
	public boolean isNewTestVersuchAvailable() { return testsService.isNewTestVersuchAvailable(test, versuche); }
	
	/**
	 * Startet den Test, wenn der Schüler auch einen neuen Versuch starten kann lt. Konfiguration
	 */
	public void startTest() {
		startTestByGroupID(-1);
	}

	/**
	 * Starte den Test für den aktuellen User in einer gewissen Gruppe
	 * @param id id der Gruppe (Testgruppe)
	 */
	public void startTestByGroupID(int id) {
		singleExecute(TestRunningHandler::startTestByGroupID_OnlyOnce, this, id, "startTestByGroupID");
	}

	/**
	 * Wird über singleExecute nur einmal gleichzeitig ausgeführt
	 * @param id
	 */
	public String startTestByGroupID_OnlyOnce(int id) {
		if (test==null) return "";
		LeTToLogger.logTestsLogger("startTestByGroupID START;t="+test.getIdTest()+";U="+login.getIdUser());
		// The test is reloaded so that the password and the allowed attempts are checked against
		// the DB.
		loadTest(test.getIdTest());		// Aktuellen Test laden.
		
		TestEigenschaftsDto t = test.getTestEigenschaften();

		// Passwort Prüfung
		if (!Cmd.isEmpty(t.getPassword()) && !t.getPassword().equals(passwortTest)){
			LeTToLogger.logTestsLogger("startTestByGroupID END;t="+test.getIdTest()+";U="+login.getIdUser());
			Msg.err("Falsches Testpasswort!","Sie können den Tets nur mit korrektem Passwort öffnen.");
			return "";
		}

        if (this.isNewTestVersuchAvailable()) {
        	testVersuch  = testsService.createTestVersuch(test, login.getIdUser(), id, false);
        	// The new attempt opens on the first question of the first area.
        	selQuestionBereich(0,0); // Die Frage mit dem Bereich und Detail 0 laden und als aktuelle Frage speichern!
        }
        LeTToLogger.logTestsLogger("startTestByGroupID END;t="+test.getIdTest()+";U="+login.getIdUser());
		return "";
	}

	
	public void startTest(int idTest,int idUser, int idGruppe) {
		LeTToLogger.logTestsLogger("startTest START;t="+idTest+"g="+idGruppe+";U="+idUser);
		loadTest(idTest);
		if (this.isNewTestVersuchAvailable()) {
			testVersuch  = testsService.createTestVersuch(test, idUser, idGruppe, false);
		}
		LeTToLogger.logTestsLogger("startTest END;t="+idTest+"g="+idGruppe+";U="+idUser);
	}

	public void startTest(int idUser, int idGruppe) {
		if (test==null) return;
		LeTToLogger.logTestsLogger("startTest START;gruppe="+idGruppe+";U="+idUser);
		if (this.isNewTestVersuchAvailable()) {
			testVersuch  = testsService.createTestVersuch(test, idUser, idGruppe, false);
		}
		LeTToLogger.logTestsLogger("startTest END;gruppe="+idGruppe+";U="+idUser);
	}
	
	
	
	/**
	 * Schliesst den Test in der DB ab
	 */
	public void closeTest() {
		try {
			LeTToLogger.logTestsLogger("closeTest START;t="+test.getId()+";U="+login.getIdUser());
			test = testsService.closeTest(test);
			Msg.info("Test wurde erfolgreich geschlossen", "");
			LeTToLogger.logTestsLogger("closeTest END;t="+test.getId()+";U="+login.getIdUser());
		} catch (RuntimeException e) {
			Msg.err(e.getMessage(), "");
		}
	}
	

	/**
	 * Beurteilt einen TestVersuch neu.
	 * Die id des Versuch muss gesetzt sein!
	 * 
	 * @param v TestVersuch für den Testuser, der neu beurteilt werden soll
	 */
	public void rescoreTestVersuch(TestVersuchDto v) {
		// Passing the attempt's own finished flag keeps a running attempt open and a closed one
		// closed.
		rescoreTestVersuch(v,v.isFinished(),true);
	}
	

	
	
	/**
	 * Beurteilt einen TestVersuch neu.
	 * Die id des Versuch muss gesetzt sein!
	 * 
	 * @param v TestVersuch für den Testuser, der neu beurteilt werden soll
	 * @return Den neu berechneten TestVersuch
	 */
	public TestVersuchDto rescoreTestVersuch(TestVersuchDto v, boolean closeVersuch, boolean rescoreTestQuestions) {
		return rescoreTestVersuch(v, closeVersuch, rescoreTestQuestions, true, false);
	}
	
	/**
	 * Beurteilt einen TestVersuch neu.
	 * Mit clearLehrerBeurteilung werden Lehrerbeurteilungen wieder durch die automatische Bepunktung überschrieben!
	 * Die id des Versuch muss gesetzt sein!
	 * 
	 * @param v TestVersuch für den Testuser, der neu beurteilt werden soll
	 * @return Den neu berechneten TestVersuch
	 */
	public TestVersuchDto rescoreTestVersuch(TestVersuchDto v, boolean closeVersuch, boolean rescoreTestQuestions, boolean msg, boolean clearLehrerBeurteilung) {
		LeTToLogger.logTestsLogger("rescoreTestVersuch START;v="+v.getId()+";U="+v.getIdUser());
        ObjAndMsg<TestVersuchDto> ret = testsService.rescoreTestVersuch(v.getId(), test.getId(), closeVersuch, rescoreTestQuestions, false, clearLehrerBeurteilung, confQuestionLoad);
      	if (!ret.isOk()) {Msg.err(ret.getMsg(),""); return null;}
      	testVersuch = ret.object;
      	main.showTestResultsTest(test.getId());
      	if (msg) Msg.info("Ergebnisse wurden neu beurteilt!","");
		LeTToLogger.logTestsLogger("rescoreTestVersuch END;v="+v.getId()+";U="+v.getIdUser());
        return testVersuch;
	}
	
	/** Diese Eigenschaft steuert, ob ein Check-Button existiert. */
	public boolean isCheckPossible() { 
		if (isCheckInTestPossible()) {
			if (inputQuestion==null) return true;
			QuestionType typ = inputQuestion.getAngabe().getQuestionType(); 
			// Essay questions never get a check button.
			if (typ==QuestionType.MoodleEssay) return false;
			return isAnswerPossible();
		}
		return false;
	}
	
	/** Berechnet, ob im ggst. Test die Beurteilungsart das Beurteilen der Fragen erlaubt. */
	public boolean isCheckInTestPossible() {
		// Without a test (preview), checking is always allowed. Without a loaded schema it never
		// is.
		if (test==null) return true;
		if (schema==null) return false;
		if (showMode==SHOWMODE.BEISPIELSAMMLUNG) return true;
		String mode = test.getTestEigenschaften().getMode();
		// A Beurteilungsart loaded from the DB is put into the schema's hash under the mode, so
		// later calls find it there.
		BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
		if (ba==null) {
			ba =  ConfigApplication.services.beurteilungConfigServiceDatabase.loadBeurteilungsartByBezeichner(mode);
			if (ba==null) return false;
			schema.getBeurteilungsartHash().put(mode, ba);
		}
		return ba.getBeurteilungsart().isCheckPossible();
	}
	
	/** ermittelt, ob ein Frageversuch für den aktuellen Versuch möglich ist */
	public boolean isAnswerPossible() {
		// Requires a loaded question; inputQuestion is read before the test null check.
		TestDetailDto testDetail = inputQuestion.getTestDetail();
		if (test==null) return true;
		return testsService.isAnswerPossible(testDetail, testVersuch, test.getTestEigenschaften());
	}
	
	/**
	 * Beendet den geladenen Test und scored alle Versuche, die noch nicht geschlossen sind.
	 */
	public void stopTest() {

		final Date endStamp = new Date();
		LeTToLogger.logTestsLogger("stopTest START;t="+test.getIdTest()+";U="+login.getIdUser());
		
		
		// Test Schliessen in der Datenbank
		try {
			// If closing fails, nothing is rescored and the method ends here.
			test = testsService.closeTest(test);
			Msg.info("Test wurde erfolgreich geschlossen", "");
		} catch (RuntimeException e) {
			Msg.err(e.getMessage(), "");
			LeTToLogger.logTestsLogger("stopTest END;t="+test.getIdTest()+";U="+login.getIdUser());
			return;
		}
		
		if (showMode!=SHOWMODE.BEISPIELSAMMLUNG) {
			// Werden leere Versuche für nicht angetretene Schüler erstellt
			if (scoreNotStartedTests) testsService.insertEmptyVersuche(test.getIdTest());
			
			// Die noch offenen Versuche werden geschlossen.
			testsService.findOpenTestVersucheByTestId(test.getIdTest()).forEach(v -> {
				rescoreTestVersuch(v, true, true, false, false);
			});

			try {
				main.showTestResultsTest(test.getIdTest());
				// Sicher stellen, das die Testansicht neu geladen wird!
				ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
				// Redirecting to the current URI forces the page to be rebuilt with the closed
				// test.
				ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
			} catch (Exception e) {
				try {
					utx.rollback(); 
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			} 

		}
		LeTToLogger.logTestsLogger("stopTest END;t="+test.getIdTest()+";U="+login.getIdUser());
	}


	
	/**
	 * Lädt den Versuch in die Ansicht zum Starten, Weiterarbeiten oder Anzeigen.
	 * @param id Die id des Testversuchs in der DB
	 */
	public void openTestVersuchByID(int id) {
		LeTToLogger.logTestsLogger("openTestVersuchByID START;t="+id+";U="+login.getIdUser());
		reloadTest();
		TestVersuchDto v=testsService.loadTestVersuch(id, test, true);
		if (v==null) {
			Msg.err("Testversuch mit der id = "+id+" konnte nicht geladen werden.", "Dieser Testversuch wurde nicht in der DB gefunden!");
			LeTToLogger.logTestsLogger("openTestVersuchByID END;t="+id+";U="+login.getIdUser());
			return;
		}
		testVersuch=v;
		// An attempt that lost focus is not reopened. It is stored as lost again and the start
		// page is shown.
		if (v.isFocusLost()) {
			focusLost(v);
			LeTToLogger.logTestsLogger("openTestVersuchByID END;t="+id+";U="+login.getIdUser());
			return;
		}

		v.setTest(test.getTestEigenschaften());
		// Test die Frage, ob für den Versuch die Test-Dauer noch in der Zeit sind
		if (!v.isFinished()) {
			// A running attempt outside the test's available time goes to the time error page
			// instead of the questions.
			if (!testsService.isTestAvailable(test.getTestEigenschaften(), new Date())) {
				main.setViewName("testsDto/testTimeErr", "trApi", "openTestVersuchByID", v.getId());
				LeTToLogger.logTestsLogger("openTestVersuchByID END;t="+id+";U="+login.getIdUser());
				return;
			}
		}
		
		boolean usetest=showTestVersuchResults(v);
        if (usetest==false) return;
		
		if (v.isFinished() && test.getTestEigenschaften().isAnonym()) {
			main.setViewName("testsDto/testresultAnonym", "trApi", "openTestVersuch", v);
			LeTToLogger.logTestsLogger("openTestVersuchByID END;t="+id+";U="+login.getIdUser());
			return;
		}
		// Tragen den Start oder die Fortsetzung in das Protokoll ein!
		String protokoll=v.getFocusLostProtokoll();
		if (protokoll==null) protokoll="";
		// Protocol lines: "E:" with the date when a finished attempt is reopened, "F:" with the
		// time when a running one is continued. focusLost adds "X:" and focusLostNoResponse adds
		// "NoConn:".
		if (v.isFinished()) protokoll+="E:"+Datum.simpleDateFormat.format(new Date())+"\n";
		           else     protokoll+="F:"+Datum.simpleTimeFormat.format(new Date())+"\n";
		v.setFocusLostProtokoll(protokoll);
			
		ConfigApplication.services.testsServiceDatabase.updateTestVersuchProtokoll(v.getId(), protokoll);
		
		int idTd = testsService.getIdNextDetail(v, test);
		
		selQuestion(idTd);
		
		main.setViewName("testsDto/testfrage", "form_questList", "trApi", "openTestVersuch", v);
		if (v.getTest().isFocuslostOnSizeChange() && !v.isFinished()) {
			// In Vollbildmodus schalten
			PrimeFaces.current().executeScript("fullscreen();");
		}
		LeTToLogger.logTestsLogger("openTestVersuchByID END;t="+id+";U="+login.getIdUser());
	}
	
	/**
	 * Returns false, after switching to the result page, only for a finished attempt while the
	 * test has not reached its stop time and its Beurteilungsart forbids checking. After the stop
	 * time, results are always shown.
	 */
	private boolean showTestVersuchResults(TestVersuchDto v) {
        if (v.isFinished()) {
        	// Berechnen, ob der Test noch läuft, oder er evtl. schon fertig ist!
        	TestInhaltDto test = testsService.loadTestInhalt(this.test.getId());
        	TestEigenschaftsDto t = test.getTestEigenschaften();
        	if (t.isStop() && t.getTestStop()!=null && t.getTestStop().before(new Date())) {
        		// Der Test ist fertig!!  dann geht es danach zu den Ergebnissen
        	} else {
        		String mode=t.getMode();
        		BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
        		if (ba==null) {
        			ba =  ConfigApplication.services.beurteilungConfigServiceDatabase.loadBeurteilungsartByBezeichner(mode);
        		}
        		if (ba!=null && ba.getBeurteilungsart().isCheckPossible()) return true;
        		testVersuch=v;
        		main.setViewName("testsDto/testresult", "trApi", "openTestVersuch",v);
	        	return false;
        	}
        }
        return true;
	}

	/**
	 * Speichert den Versuch außerhalb der Beispielsammlung und navigiert weiter
	 */
	public void cancelTest() {
		try {
			if (showMode!=SHOWMODE.BEISPIELSAMMLUNG) {
				utx.begin();
				// merge persists the session copy of the attempt inside the user transaction. On
				// failure the transaction is rolled back and navigation still happens.
				testVersuch = em.merge(testVersuch);
				utx.commit();
			} 
			
			 
		} catch (Exception e) {
			try {
				utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
		}
		main.navigateForce();
	}

	// ---------------------------------------------------------------------------------------
	//                        Hier kommen die Eingaben u könnten beantwortet werden
	// ---------------------------------------------------------------------------------------
		
	
	
	/**
	 * speichert die Eingaben in der DB und geht zur nächsten Frage, ohne Antwort zu bewerten
	 */
	public void storeAnswerWeb() {
		if (!checkTestOpen() && testVersuch.isFocusLost()) return;
		if (inputQuestion==null) return;   // Wir können auch gar nichts speichern, wenn es keine Frage gibt
		storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);
		nextQuestion();
	}
	
	
	/**
	 * Geht eine Frage weiter im Sinne des aktuellen Tests
	 */
	public void nextQuestion() {
		LeTToLogger.logTestsLogger("nextQuestion START;t="+test.getIdTest()+"v:"+testVersuch.getId()+";U="+login.getIdUser());
		
		if (testVersuch.isFocusLost()) {
			loadTest(test.getIdTest());
			main.setViewName("testsDto/testStart", "moodle", "windowChange");
			PrimeFaces.current().ajax().update(new String[]{"main","questList"});
			PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
			LeTToLogger.logTestsLogger("nextQuestion END;t="+test.getIdTest()+"v:"+testVersuch.getId()+";U="+login.getIdUser());
			return;
		}

		TestDetailDto next=null;

		reloadTest();
		testVersuch=testsService.adaptTo(testVersuch, test);

		if (inputQuestion==null) {
			Msg.err("Keine Frage ist aktuell geladen!", "");
			LeTToLogger.logTestsLogger("nextQuestion END;t="+test.getIdTest()+"v:"+testVersuch.getId()+";U="+login.getIdUser());
			return;
		}
		TestDetailDto testDetail  = inputQuestion.getTestDetail();
		
		// The area holding the current detail is searched. If none holds it, the first area is
		// used.
		TestBereichDetailsDto ber = testVersuch.getBereiche().stream().filter(b -> b.getTestDetails().stream().anyMatch(td -> td.getId()==testDetail.getId())).findFirst().orElse(testVersuch.getBereiche().get(0));
		if (ber==null) throw new RuntimeException("Kein Testbereich wurde gefunden");
		
		try {
			// indexOf(null) is -1 when the detail is missing from the area, so pos becomes 0 and
			// the area's first detail is shown.
			int pos = ber.getTestDetails().indexOf(ber.getTestDetails().stream().filter(td -> td.getId()==testDetail.getId()).findFirst().orElse(null))+1;
			if (pos>=ber.getTestDetails().size()) {
				// Die nächste Frage im nächsten Block suchen
				int indexBereich = testVersuch.getBereiche().indexOf(ber);
				// Dann gibt es noch einen nächsten Bereich
				if (indexBereich>=0 && indexBereich+1<testVersuch.getBereiche().size()) {
					// An empty following area makes get(0) throw. The exception is swallowed, so
					// next stays null and the finish page is shown.
					next = testVersuch.getBereiche().get(indexBereich+1).getTestDetails().get(0);
				}
			} else {
				next = ber.getTestDetails().get(pos);
			}
		} catch (Exception x) {
		}
		
		// No next detail means the last question of the last area was passed, so the view goes to
		// the finish page.
		if (next==null) {
			// Gehe zum Finish :
			main.setViewName("testsDto/testFinish","trApi","closeTestMsg",(Object[])null);
			LeTToLogger.logTestsLogger("nextQuestion END;t="+test.getIdTest()+"v:"+testVersuch.getId()+";U="+login.getIdUser());
			return;
		} else {
			loadQuestion(next);
		}
		LeTToLogger.logTestsLogger("nextQuestion END;t="+test.getIdTest()+"v:"+testVersuch.getId()+";U="+login.getIdUser());
	}
	
	/**
	 * Prüft, ob der aktuelle Versuch noch offen ist, sonst wird auf die passende Seite umgeschaltet
	 */
	private boolean checkTestOpen() {
		if (testVersuch==null) return false;     // kein Versuch definiert, also geht sicherlich nichts
		aktualisiereTestVersuch();
		if (testVersuch.isFocusLost()) {
			main.setViewName("testsDto/testStart", "moodle", "windowChange");
			PrimeFaces.current().ajax().update(new String[]{"main","questList"});
			PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
			return false;
		} else {
			
			boolean isfinished=testVersuch.isFinished();
			if (showMode!=SHOWMODE.BEISPIELSAMMLUNG) {
				// Prüfen, ob der Versuch in der DB inzwischen geschlossen wurde!
				TestVersuchDto v=testsService.loadTestVersuchSimple(testVersuch.getId());
				// An attempt missing from the DB counts as not open.
				if (v==null) return false;

				if ( v.isFinished() && !isfinished ) {
					main.setViewName("testsDto/testresult","trApi","checkTestOpen",(Object[])null);
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Only the status fields are taken over from the DB. Details and answers held in the session
	 * stay as they are.
	 */
	private void aktualisiereTestVersuch() {
  		if (testVersuch==null) return;
  		
  		// Übernimmt den Stand des Versuchs aus der DB
  		ConfigApplication.repos.testsRepository.findTestVersuchDto(testVersuch.getId()).ifPresent(vDb -> {
  			testVersuch.setFinished(vDb.isFinished());
  	  		testVersuch.setFocusLost(vDb.isFocusLost());
  	  		testVersuch.setFocusLostCleared(vDb.isFocusLostCleared());
  	  		testVersuch.setFocusLostProtokoll(vDb.getFocusLostProtokoll());
  	  		testVersuch.setPunkteSoll(vDb.getPunkteSoll());
  		});
	}
	
	public void changeMatchingView() {
		uaProc.setMobile(!uaProc.isMatchMobile());
	}
	/**
	 * Mischt die Werte einer Frage durch neues Berechnen und neu laden!!!
	 * @param inc die Anzahl der Selektoren, die das Dataset weiter geschaltet wird. Erhöht/vermindert die Nummer des Datasets! 0 wählt zufällig.
	 */
	public void mischenWerte(int inc) {
		if (inputQuestion==null) {
			Msg.err("Keine Frage ist aktuell geladen!", "");
			return;
		}
		TestDetailDto testDetail = inputQuestion.getTestDetail();
		int sel = testDetail.getSelektor();
		// The dataset number always stays in 0..39. Example: selector 1 with inc=-3 gives -2, then
		// +40 gives 38. The final %40 also folds a random value of 40 back to 0.
		if (inc==0) sel=VectorTools.random(0 ,40);
		else {
			sel +=inc;
			if (sel<0) sel+=40;
		}
		sel%=40;   // Im Bereich 0..40-1 halten!
		testDetail.setSelektor(sel);
		
		String dataset = testsService.loadDatasetString(testDetail.getIdQuestion(), sel);
		testDetail.setDataset(dataset);
		loadQuestion(testDetail);
		// The inputs are cleared after the reload, because answers given for the old dataset no
		// longer fit the new values.
		resetQuestion();
		// Nur in der Beispielsammlung wird auch die Preview in der Letto-Zeile umgeschaltet
		if (showMode.equals(SHOWMODE.BEISPIELSAMMLUNG)) {
			LettoWeb lettoWeb = (LettoWeb)main.findBean("moodleweb");
			lettoWeb.setDsNr(sel);
		}
    }
	
	
	/**
	 * Schaltet im BereichTest eine Frage weiter, die Request-Parameter nr und berNr sind gesetzt!
	 */
	public void selQuestionBereichRemote() {
		try {
			Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
	    	String nrTxt     = params.get("nr");
			String berTxt    = params.get("berNr");
			
			int nr    = Integer.parseInt(nrTxt);
			int berNr = Integer.parseInt(berTxt);
			selQuestionBereich(nr, berNr);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Schaltet im Bereichstest im entsprechenden Block eine Frage weiter.
	 * @param nr
	 * @param berNr
	 */
	public void selQuestionBereich(Integer nr, Integer berNr) {
		if (testVersuch==null) return;
		LeTToLogger.logTestsLogger("selQuestionBereich START;v="+testVersuch.getId()+"nr:"+nr+";U="+login.getIdUser());

		// Stops only when the attempt is not open and focus was lost. For an attempt closed
		// elsewhere, checkTestOpen has already switched the view and execution continues.
		if (!checkTestOpen() && testVersuch.isFocusLost()) return; 
		if (!testVersuch.isFinished() && !validation) return;
		// With onRamp, only the first question can be picked directly while the attempt runs.
		// Going further has to go through checkAnswerNext, which requires a correct answer.
		if (nr!=0) {  // bei der ersten Frage herrscht noch kein Zwang zur korrekten Antwort
			if ( test.getTestEigenschaften().isOnRamp() && !testVersuch.isFinished()) {
				// Wenn man weitergeht, muss die Frage richtig sein.
				Msg.warn("Die Fragen müssen in der korrekten Reihenfolge und RICHTIG beantwort sein, bevor sie zur nächsten Frage weiterschalten können",
						"Wählen Sie bitten den Button 'Prüfen und zur nächsten Frage'");
				LeTToLogger.logTestsLogger("selQuestionBereich END;v="+testVersuch.getId()+"nr:"+nr+";U="+login.getIdUser());
				return;
			}
		}

		if (!showTestVersuchResults(testVersuch)) return;

		reloadTest();
		
		testVersuch=testsService.adaptTo(testVersuch, test);
		
        TestVersuchDto v=testVersuch;
		// A negative area number is treated as the first area. Numbers past the end end in the
		// error message below.
		if (berNr<0) berNr=0;
        TestDetailDto td=null;
		try {
			td = v.getBereiche().get(berNr).getTestDetails().get(nr);
		} catch (Exception e) {
			Msg.err("Frage konnte nicht geladen werden!", "");
			LeTToLogger.logTestsLogger("selQuestionBereich END;v="+testVersuch.getId()+"nr:"+nr+";U="+login.getIdUser());
			return;
		}            
        selQuestion(td);
		LeTToLogger.logTestsLogger("selQuestionBereich END;v="+testVersuch.getId()+"nr:"+nr+";U="+login.getIdUser());
	}


	public InputQuestion selQuestionPreview(int idQuestion, int dsNr, String dataset) {
		TestDetailDto td = new TestDetailDto();
		td.setIdQuestion(idQuestion);
		td.setSelektor(dsNr);
		td.setDataset(dataset);
		showMode = SHOWMODE.BEISPIELSAMMLUNG;
		inputQuestion = loadQuestion(td);
    	return inputQuestion;
	}

	
	public InputQuestion selQuestionPreviewXml(String xml) {
		inputQuestion = Msg.handleObjAndMsg(ConfigApplication.services.tdService.loadTestQuestionFromXml(xml, confQuestionLoad));
		showMode = SHOWMODE.BEISPIELSAMMLUNG;
    	return inputQuestion;
	}
	
	/**
	 * Lädt die Frage zum übergebenen TestDetail und wählt sie an
	 * @param idTestDetail
	 */
	public void selQuestion(int idTestDetail) {
		// A loaded question is kept while validation is off.
		if (inputQuestion!=null && !validation) return;
		InputQuestion iq = Msg.handleObjAndMsg(tdService.loadTestQuestion(idTestDetail));
		selQuestion(iq.getTestDetail());
	}
	
	/**
	 * wählt eine andere Frage an
	 *
	 */
	public void selQuestion(TestDetailDto td) {
		if (td==null) return;
		singleExecute(TestRunningHandler::selQuestionOneTime, this, td, "dosomething");
	}
	
	public String selQuestionOneTime(TestDetailDto td) {
		if (inputQuestion!=null && !validation) return "";
		if (td==null) {
			Msg.err("Keine Frage ist aktuell geladen!", "");
			return "";
		}
		LeTToLogger.logTestsLogger("selQuestion START;td="+td.getId()+";U="+login.getIdUser());
		TestDetailDto testDetail = td;
		TestVersuchDto v = testVersuch;
		// Als erstes wird die bisherige Frage gespeichert!
		if (v!=null && !v.isFinished() && testDetail!=null) {  
			storeAnswer();
		}
		TestEigenschaftsDto t = test.getTestEigenschaften();
		
		Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
		x.add("main");
		x.add("form_questList");
		
		
		// The global setting showTestResults overrides the test's own result setting by forcing
		// all results.
		boolean testErgebnisse = (Boolean)config.get("showTestResults");
    	ShowTestResults showTestResults = testErgebnisse ? ShowTestResults.ALLE_ERGEBNISSE  
    			                                         : t.getTestResults();
		
		if (showTestResults == ShowTestResults.KEINE_ERGEBNISSE) {
			// A student with only one allowed attempt does not see a finished attempt's answers
			// when the test shows no results or is still available.
			if (v.isFinished() && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
				main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion",td);
				LeTToLogger.logTestsLogger("selQuestion END;td="+td.getId()+";U="+login.getIdUser());
				return "";
			}
		}
		
		// Test Überprüfen, ob er noch in der zur Verfügung stehenden Zeit ist.
		boolean available=testsService.isTestAvailable(test.getTestEigenschaften(), new Date());
		if (v.isFinished() && available && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
			main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion",td);
			LeTToLogger.logTestsLogger("selQuestion END;td="+td.getId()+";U="+login.getIdUser());
			return "";
		}
		
		showMode = SHOWMODE.TEST;
		loadQuestion(td);
		main.setViewName("testsDto/testfrage", "form_questList", "trApi", "selQuestion",id);			
		LeTToLogger.logTestsLogger("selQuestion END;td="+td.getId()+";U="+login.getIdUser());
		return "";
	}
	


	private InputQuestion loadQuestion(int idDetail ) {
		ObjAndMsg<InputQuestion> ret =  tdService.loadTestQuestion(idDetail);
		return loadQuestion(ret);
	} 

	public void setShowTestResults(ShowTestResults showTestResults) {
		this.showTestResults = showTestResults;
	}
	
	
	/**
	 * Details with a DB id are loaded as stored. A detail without an id is rendered directly from
	 * its question id, selector and dataset, as in the preview.
	 */
	private InputQuestion loadQuestion(TestDetailDto detail) {
		ObjAndMsg<InputQuestion> ret =  detail.getId()>0 ? tdService.loadTestQuestion(detail.getId())
												 : tdService.loadTestQuestion(detail,-1,true,confQuestionLoad);
		return loadQuestion(ret);
	} 
			
	/**
	 * The inputQuestion field is set before the error check, so it holds ret.object even when a
	 * placeholder or null is returned.
	 */
	private InputQuestion loadQuestion(ObjAndMsg<InputQuestion> ret) {
		inputQuestion=ret.object;
		if (inputQuestion==null) return null;
		TestDetailDto  detail  = inputQuestion.getTestDetail();
		LeTToLogger.logTestsLogger("loadQuestion START;td="+detail.getId()+";U="+login.getIdUser());
		// Zum laden der Fragennummer suchen!
		boolean found=false;
		// The number is 1-based and counts through all areas in order, matched by test question.
		// Example: areas with 3 and 2 details, where the second detail of the second area is
		// number 5.
		int nr=1;
		if (testVersuch!=null) {
			for(TestBereichDetailsDto b:testVersuch.getBereiche() ) {
				for(TestDetailDto td:b.getTestDetails()) {
					if (td.getIdTestFrage()==detail.getIdTestFrage()) {
						detail.setBpNrSchueler(nr);
						found=true;
						break;
					} else {
						nr++;
					}
				}
				if (found) break;
			}
		}
		// Wenn im Detail keine Punkte stehen, werden die Punkte des Ergebnisses übernommen
		try {
			// Details without points take the maximum from the question result. If there is no
			// result, the exception is swallowed and the points stay 0.
			if (detail.getPoints()==0) { detail.setPoints(inputQuestion.getErgebnis().getPunkte());
			                             detail.setPointsQuestion(detail.getPoints());
			}
		} catch (Exception e) {
		}
		
		if (!ret.isOk()) {
			// A "DecryptError" returns a placeholder question instead of showing an error message.
			if (ret.getMsg().equals("DecryptError")) {
				LeTToLogger.logTestsLogger("loadQuestion END;td="+detail.getId()+";U="+login.getIdUser());
				return InputQuestionService.loadDecryptError();
			} else {
				Msg.err(ret.getMsg(),"");
				LeTToLogger.logTestsLogger("loadQuestion END;td="+detail.getId()+";U="+login.getIdUser());
				return null;
			}
		}

		loadFilesOnFileSystem(detail, completePath("pathProjektAbgaben"));
		
		// Stream zurücksetzen
		PrimeFaces.current().executeScript("stopStream();");
		showFotoAnswer=false;
		showClipAnswer=false;
		LeTToLogger.logTestsLogger("loadQuestion END;td="+detail.getId()+";U="+login.getIdUser());
		return inputQuestion;
	}

	
	// -------------------------------------------------------------------------------------------------------------
	//								AJAX: Testdialoge
	// -------------------------------------------------------------------------------------------------------------
	
	/**
	 * Speichert die letzte Frage und zeigt den Abschlussdialog des Versuchs
	 */
    public void closeTestMsg() {
    	if (inputQuestion!=null ) {
    		// After closeResultsDialog has cleared validation, the last question is neither stored
    		// nor is the view switched.
    		if (!isValidation()) return;
    		storeAnswer();    // Letzte Frage muss gespeichert werden!
    	}
    	Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
    	x.add("main");
    	x.add("form_questList");
		
		// A finished attempt shows the closed page. A running one shows the finish dialog, where
		// it can still be closed.
		if (testVersuch.isFinished()) {
	       	main.setViewName("testsDto/testClosed","trApi","closeTestMsg",(Object[])null);    		
		} else {
	       	main.setViewName("testsDto/testFinish","trApi","closeTestMsg",(Object[])null);
		}
    }

    public void closeTestVersuch() {
    	testVersuch = rescoreTestVersuch(testVersuch, true, true);
    
    	clearQuestion();
    	
    	// an anonymous test: rescoring already left the user an empty closed attempt and detached the scored one
    	if (testVersuch.getIdParentAnonym() > 0 || test.getTestEigenschaften().isAnonym()) {
    	  if (testVersuch.getIdParentAnonym() > 0) { // Bei anonymen holen wir noch den wirklichen Versuch aus der Db um ihn abzuschließen!
    		TestVersuchDto v = testsService.loadTestVersuchSimple(testVersuch.getIdParentAnonym());
    		v.setIdVersuchAnonym(0);
    		v.setPunkteIst(100.0);
    		v.setPunkteSoll(100.0);
    		v.setFinished(true);
    		ObjAndMsg<TestVersuchDto> ret=testsService.saveTestVersuch(v, true);
    		if (ret.isOk()) testVersuch=ret.object;
    	    else   { Msg.err(ret.getMsg(),""); }
    	  }
    		main.setViewName("testsDto/testresultAnonym","trApi","closeTestVersuch",(Object[])null);
		    return;
    	}
    	
    	boolean usetest=showTestVersuchResults(testVersuch);
    	if (usetest==false) return;
    	
    	openTestVersuchByID(testVersuch.getId());
    	main.setViewName("testsDto/testresult","trApi","closeTestVersuch",(Object[])null);
    }

    
    
    
    
   // -------------------------------------------------------------------------------------------------------------
	//										Eingabe für jede Frage
	// -------------------------------------------------------------------------------------------------------------
    
  
	/** Öffnet einen geschlossenen Versuch wieder und aktualisiert die Ergebnistabelle */
	public void reOpenTestVersuch(int idVersuch) {
		ResultsConfigDto c = new ResultsConfigDto(test.getId(), -1, idVersuch, false, false, false,false, showNoGroups, false, null);
		ObjAndMsg<VersuchResultDto> v = testsService.reOpenTestVersuch(c);
		putVersuchInResultsTable(v);
	}

	/** Erzeugt einen neuen Versuch für den aktuellen User und speichert ihn außerhalb der Beispielsammlung */
	public TestVersuchDto newTestVersuch(int idGruppe) {
		TestVersuchDto v = testsService.createTestVersuch(test,login.getIdUser(),idGruppe,false );
		try {
			// In the Beispielsammlung the new attempt stays in memory only.
			if (showMode==SHOWMODE.BEISPIELSAMMLUNG) {
			} else {
				v = Msg.handleObjAndMsg(testsService.saveTestVersuch(v));
			}
		} catch (Exception e) {
			Msg.err(e.getMessage(),"");
		}
		return v;
	}
	
    public boolean isFeedbackPossible() {
    	return isFeedbackPossible(false);
    }
    
    
    
    public boolean isGeneralFeedback() {
    	if (testVersuch==null) return false;
    	if (testVersuch.getTest()==null) return false;
    	switch (test.getTestEigenschaften().getFeedback()) {
		case FeedbackAfterTest:
    	    // After-test feedback is only shown once the attempt is finished.
    	    return testVersuch.isFinished() ? true : false; 
    	case FeedbackQuestion:
    		return true;
    	case NoFeedback:
    		return false;
		default:
			break;
		} 
    	return false;
    }
    
    public String getGeneralFeedback() {
        try {
        	return testsService.getFeedback(getLastAnswer().getBewertung());
		} catch (Exception e) {
			return "";
		}
    }
    
    public void showGeneralFeedback(InputSubQuestion sq) {
    	textFeedback = sq!=null ? sq.getAngabe().getFeedback() 
    							: inputQuestion.getAngabe().getFeedback();
    }
    
    public boolean isFeedbackPossible(boolean lehrer) {
    	// Without a test (preview), the feedback setting of the moodleweb bean decides.
    	if (test==null) {
	    	LettoWeb lettoWeb = (LettoWeb)main.findBean("moodleweb");
    		return lettoWeb.isFeedback();
    	}
    	if (showMode==SHOWMODE.BEISPIELSAMMLUNG) return false;
    	if (showMode==SHOWMODE.RESULT) return true;
    	
    	if (test==null) return false;
    	if (test==null) {
    		if (getLastAnswer()==null) return false;
    		return true;
    	}
    	// Teachers may always see feedback and correct.
    	if (lehrer) return true;  // als Lehrer darf man immer verbessern!
    	// For a running attempt the result is always false, because erg is never changed.
    	boolean erg=false;
        if (testVersuch==null) return true; 
        if (testVersuch.isFinished()) return true; 
        if (getLastAnswer()==null) return false; 
        if (getLastAnswer().getBewertung()==null) return false;
    	return erg;
    }


    
    /**
     *  Poll-Method: Berechnet, wie lange der Test noch dauert!
     */
    public void onPollRemainingTime() {
    	if (testVersuch==null) return;
    	if (!test.getTestEigenschaften().isBegrenzung()) return;
    	Date d = new Date();
    	// The elapsed time is in seconds. Example: Dauer 45 minutes and 2710 s elapsed give rest =
    	// 2700-2710 = -10, so the attempt is closed.
    	int duration=(int)((d.getTime()-testVersuch.getStartDatum().getTime())/1000);
    	int rest = test.getTestEigenschaften().getDauer()*60-duration;
    	// Shown as minutes:seconds; rest=125 shows "2:05".
    	remainingTimeSec=(rest/60)+":"+String.format("%02d", (rest%60));
    	if (rest<=0) {
    		// The current input is saved before closing, so that the rescore in closeTestVersuch
    		// includes it.
    		storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);     // Somit wurde die aktuelle Frage gespeichert.
    		closeTestVersuch();
    		Login.redirect("main.jsf");
    		return;
    	}
    }

    
    // ------------------------------------------------------------------------------
	
	public String getMatchingColorAnswerDto(InputAnswer a) { if (selAntwortDto!=null && a!=null) 
        return selAntwortDto.equals(a) ? "#E5FFD3" : ""; else return "";
}
public String getMatchingColorBegriffDto(InputAnswer a) { if (selBegriffDto!=null && a!=null) 
       return selBegriffDto.equals(a) ? "#E5FFD3" : ""; else return ""; 
}
	
	public void clickMatchingDto() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String text =params.get("id");
		// Ids look like "questionForm:mcq:0:zu:3:begriff" (or "zuo"). art selects which side was
		// clicked.
		Pattern p = Pattern.compile("questionForm:mcq:(?<sqnr>\\d+):zuo?:(?<nr>\\d+):(?<art>\\w+)");
		try {
			Matcher m1 = p.matcher(text);
			if (m1.matches()) {
				int sqnr  = Integer.parseInt(m1.group("sqnr"));
				int nr  = Integer.parseInt(m1.group("nr"));
				String art = m1.group("art");
				InputSubQuestion sq = inputQuestion.getSubQuestions().get(sqnr);
				switch(art) {
				case "begriff": selBegriffDto = sq.getMatchingInfos().getOpenLeft().get(nr); break;
				case "answer" : selAntwortDto = sq.getMatchingInfos().getOpenRight().get(nr); break;
				}
				// Sind Begriff und Antwort gewählt, wird die Antwort zugeordnet
				if (selBegriffDto!=null && selAntwortDto!=null) {
    				selBegriffDto.getInput().setInput(selAntwortDto.getHtml().getShortAnswer());
    				selBegriffDto=null;
    				selAntwortDto=null;
    				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info:", "Antwort zugeordnet"));
    				MatchingService.clearMatchingInfos(sq);
				}
			}
		} catch (Exception x) {
		}
	}
	
	

	/**
	 * PrimefacesEvent: Matching-Element verschoben
	 * @param event
	 */
	public void onMatchDrop(DragDropEvent event) {
		try {
			// Ids look like "questionForm:mcq:2:drag:5:dragArea", giving subquestion 2 and element
			// 5. Ids that do not match are ignored.
			Matcher m1 = p.matcher(event.getDragId());
			if (!m1.matches()) return;
			int indexSq = Integer.parseInt(m1.group("sqIndex")); // Index in der Liste der SQs
			int dragId = Integer.parseInt(m1.group("nr"));  // Index des gezogenen Elements!
			
			Matcher m2 = p.matcher(event.getDropId());
			if (!m2.matches()) return;
			int dropId = Integer.parseInt(m2.group("nr"));
			if (inputQuestion.getSubQuestions().size()<=indexSq) return;
			InputSubQuestion sq = inputQuestion.getSubQuestions().get(indexSq);
			// The dragged element comes from the open right list, and the drop target is the left
			// list.
			InputAnswer from  = sq.getMatchingInfos().getOpenRight().get(dragId);
			InputAnswer to    = sq.getMatchingInfos().getLeft().get(dropId);    // Dropfeld (Links)
			to.setAnswerServer(from.getAnswer());          // direktes Setzen der Antwort
			// The matching info is reset so that it is rebuilt from the new assignment.
			sq.setMatchingInfos(null);
		} catch (Exception e) {
		}
	}

	
	public void deleteZuordnung(InputSubQuestion sq,InputAnswer a) {
		a.getInput().setInput("");
		sq.setMatchingInfos(null);
	}
	
	public boolean isTestMenue() {
		if (test==null) return false;
		int idLk = test.getTestEigenschaften().getIdLk();
		if (klassenInfo==null) return false;
		if (login.isSchueler()) return false;
		// Students never get the test menu. Teachers get it only if they are listed as Fremdlehrer
		// or as teaching the class, matched by user id.
		if (klassenInfo.getFremdLehrer().stream().anyMatch(l -> l.getIduser()==login.getIdUser())) return true;
		if (klassenInfo.getUnterrichtendeLehrer().stream().anyMatch(l -> l.getIduser()==login.getIdUser())) return true;
		return false;
	}
	
	public void handleFileUpload(FileUploadEvent event) {
		UploadedFile file = event.getFile();
		if (test==null) {
			Msg.err("Dokumente können nur zur Laufzeit eines Tests abgegeben werden!", "");
			return;
		}
		if (inputQuestion==null) {
			Msg.err("Keine Frage ist aktuell geladen!", "");
			return;
		}
		TestDetailDto testDetail = inputQuestion.getTestDetail();
    	try (InputStream input = file.getInputStream()) {
    		String pathProjektAbgaben=completePath("pathProjektAbgaben");
    		String relPath=test.getTestEigenschaften().getPathToDocuments();
			String path=pathProjektAbgaben+relPath;
			if (!path.isEmpty()) Files.createDirectories(Paths.get(path)); 
        	String fileName=file.getFileName();
        	// getName strips any directory part sent by the client, so only the bare file name is
        	// used.
        	if (fileName!=null) fileName=FilenameUtils.getName(fileName);
			// TODO Dateiname sauber machen, UTF-8 entfernen und durch C nnn ersetzen
			String name=testDetail.getFragenname()+"_"+testVersuch.getUsername()+"_"+testDetail.getId()+"_"+fileName;
			name=Cmd.renameFile(name);
			Files.copy(input, new File(path+"/"+name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	    	// Der Filepathname wird nun im TestDetail gespeichert.
	    	testDetail.getFiles().add(relPath+"/"+name);
	    	tdService.saveTestDetailFilePath(testDetail);
	    	// Lade die Files erneut, um die Downloadmöglichkeit zu aktualisieren
	    	loadFilesOnFileSystem(testDetail, completePath("pathProjektAbgaben"));
	    	// Update the property filesToQuestion, to show the filenames.
	    	PrimeFaces.current().ajax().update(new String[]{"questionForm:filesToQuestion"});    	
		} catch (IOException e) {
			Msg.err("Err. beim Speichern der Datei", "");
		}  
    	// The question is reloaded in every case, including after a failed save.
    	loadQuestion(testDetail);    		
    }
    
    public void handleImageSq(FileUploadEvent event) {
    	// The input is cleared first, so a failed upload leaves no old image behind.
    	sq.getInput().getFirstAnswer().setInput("");
		UploadedFile file = event.getFile();
    	try (InputStream input = file.getInputStream()) {
    		byte[] imageBytes = new byte[(int)file.getSize()];
    		input.read(imageBytes, 0, imageBytes.length);
    		input.close();
			String typ = Cmd.getFileTyp(file.getFileName());
			String imageStr="data:image/"+typ+"+xml;charset=utf-8;base64,"+Base64.getEncoder().encodeToString(imageBytes);
			sq.getInput().getFirstAnswer().setInput(imageStr);
    	    PrimeFaces.current().ajax().update(new String[]{"questionForm"});
    	    PrimeFaces.current().executeScript("PF('statusDialog').hide();");
		} catch (IOException e) {
			Msg.err("Err. beim Speichern der Datei", "");
		}
    }
    
    
    /**
     * Löscht den Dateinamen im TestDetail zuerst
     * Löscht dann das File auf dem Filesystem
     * lädt die Filenames in eine Componente
     * zeigt diese auf seite an
     * @param pfad
     */
	public void delFileFromServer(String pfad) {
		if (inputQuestion==null) {
			Msg.err("Keine Frage ist aktuell geladen!", "");
			return;
		}
		// The absolute upload folder prefix and backslashes are removed, so the path matches the
		// relative entries stored in the detail.
		String pf = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
		if (!pf.endsWith("/"))pf+="/";
		pf=pf.replaceAll("\\\\", "/");
		pfad=pfad.replaceAll("\\\\", "/");
		pfad=pfad.replaceAll(pf, "");
		TestDetailDto testDetail = inputQuestion.getTestDetail();
		String pathProjekte = completePath("pathProjektAbgaben"); 
		try {
	    	// A file is only deleted when it is listed in the detail and exists on disk. The list
	    	// is saved to the DB before the file is removed.
	    	if (testDetail.getFiles().contains(pfad)) {
	    		Path p = Paths.get(pathProjekte+pfad);
	    		try {
		    		if (p.toFile().exists()) {
		    			String finalPfad=pfad;
		    	    	testDetail.setFiles(testDetail.getFiles().stream().filter(x -> !x.equals(finalPfad)).collect(Collectors.toList()));
		    			tdService.saveTestDetailFilePath(testDetail);
		    			Files.delete(p);
		    		} 
		    	} catch (Exception e) {
		    		Msg.err("Fehler beim Löschen der Datei", e.getMessage());
		    	} 
			} 
	    	loadFilesOnFileSystem(testDetail, pathProjekte);
	    	// Update the property filesToQuestion, to show the filenames.
	    	PrimeFaces.current().ajax().update(new String[]{"questionForm:filesToQuestion"});
		} catch (Exception x) {
    		Msg.err("Fehler beim Löschen der Datei", x.getMessage());
		}
	}

	public void loadFilesOnFileSystem(TestDetailDto td, String pathProjektAbgaben) {
		  filesOnFilesystem=new ArrayList<>();
		  if (td!=null && td.getFiles()!=null) {
			  for(String p : td.getFiles()) {
				  // Entries that do not exist as written are taken as relative to the upload
				  // folder.
				  if (!new File(p).exists()) {
					  String projPath=completePath("pathProjektAbgaben");
					  p=projPath+p;
					  
				  }
				  filesOnFilesystem.add(new FileOnFileSystemDto(p, td));
			  }
		  }
	}

	/**
	 * Macht aus einem Filepath einen Download, wobei der Filename explizit angegeben wird
	 * @param path FilePath zum Pfad
	 * @param name Dateiname, wie geladen wird
	 */
	public void loadFileFromServer(String path,String name) {
		try {
			  Path p = Paths.get(path);
			  // Downloads outside the upload folder are refused before any bytes are read.
			  if (!isInAbgabenFolder(p)) {
				  Msg.err("Fehler beim Öffnen der Datei", "");
				  return;
			  }
			  byte[] fileBytes = Files.readAllBytes(p);
			  int dotpos=name.lastIndexOf(".");
			  // The extension comes from the stored path, so the offered name does not change the
			  // file type.
			  String ext = FilenameUtils.getExtension(path);
			  Tools.download(fileBytes, ext, name);
		} catch (IOException e) {
    		Msg.err("Fehler beim Öffnen der Datei", e.getMessage());
		}    	
	}

	/**
	 * Macht aus einem Filepath einen Download
	 * @param path FilePath zum Pfad
	 */
	public void loadFileFromServer(String path) {
		try {
			  Path p = Paths.get(path);
			  String name = p.getFileName().toString();
			  loadFileFromServer(path, name);
		} catch (Exception e) {
		}    	
	}

    /**
     * Das inputQuestion wird zurückgesetzt.
     */
	public void clearQuestion() {
		inputQuestion=null;
    }

    
	/**
	 * Hiermit wird die aktuelle Frage in der Variable inputQuestion ohne Beurteilung gespeichert!
	 * @return immer true
	 */
	public boolean storeAnswer() {
		storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);
		return true;
	}
	
	/**
	 * Beurteilt und speichert die aktuelle Antwort
	 */
	public void checkAnswer() {
		storeAnswerDetail(AnswerMode.beurteilen);
	}
	
	/**
	 * Beurteilt die aktuelle Antwort und geht nur bei richtiger Antwort zur nächsten Frage
	 */
	public void checkAnswerNext() {
		TestAntwortDto ans = storeAnswerDetail(AnswerMode.beurteilen);
		if (ans==null) return;
		// The next question is only reached when the answer is scored as fully correct.
		if (ans!=null && ans.getBewertung()==Score.OK) nextQuestion();
		else Msg.warn("Die Fragen müssen RICHTIG beantwort sein, bevor Sie zur nächsten Frage wechseln können", "Beantworten Sie die Frage bitte richtig und prüfen Sie erneut!");
	}
	
	/**
	 * Ermittelt die letzte Antwort des inputQuestion.
	 * @return
	 */
	public TestAntwortDto getLastAnswer() {
		if (inputQuestion==null) return null;
		if (inputQuestion.getTestDetail()==null) return null;
		return inputQuestion.getTestDetail().getTestAntwort();
	}
	

	/**
	 * Alle Eingaben der aktuellen Frage werden zurückgesetzt!
	 */
	public void resetQuestion(){
		TestsService.clearAnswers(inputQuestion);
    }

	/**
	 * Methode um die aktuelle Antwort (Eingabe des Benutzers) 
	 * zu speichern und zu beantworten. Die Antwort wird wieder als
	 * inputQuestion gespeichert
	 * 
	 * @param mode
	 */
	public TestAntwortDto storeAnswerDetail(AnswerMode mode) {
		if (!checkTestOpen() && testVersuch!=null && testVersuch.isFocusLost()) return null;
		if (inputQuestion==null) return null; // Wenn es keine Frage gibt, dann können wir auch nicht speichern
		return storeAnswerDetail(mode, inputQuestion);
	}
	
	/**
	 * Methode um die aktuelle Antwort (Eingabe des Benutzers) 
	 * zu speichern und zu beantworten. Die Antwort wird wieder als
	 * inputQuestion gespeichert
	 * 
	 * 
	 * @param mode  Der Modus
	 *        nichtBeurteilen   : nur Speichern
	 *        beurteilen        : beurteilen und speichern
	 * @param inputQuestion  Die Frage, die vom User die Anwort ist.
	 */
	public TestAntwortDto storeAnswerDetail(AnswerMode mode, InputQuestion inputQuestion ) {
		if (inputQuestion==null) return null;
		int idTd = inputQuestion.getIdTestDetail();
		LeTToLogger.logTestsLogger("storeAnswerDetail START;td="+idTd+";U="+login.getIdUser());
	    TestDetailDto td = inputQuestion.getTestDetail();
		// Ermitteln, welche Testeigenschaften für diesen Test gelten!!!
		TestEigenschaftsDto t=null;
		if (showMode==SHOWMODE.BEISPIELSAMMLUNG || test==null) {
			t = new TestEigenschaftsDto();
		} else {
			// The test is reloaded on every store, so the stop time and properties checked below
			// reflect the DB and not the session copy.
			test=testsService.loadTestInhalt(test.getIdTest());  // Aktuellen Test laden
			t=test.getTestEigenschaften();
			// Hier die Prüfung tätigen, ob die DetailFrage schon gelöscht wurde!
			boolean exists=testsService.checkTestDetailInTest(idTd);
			if (!exists) {
				Msg.err("Diese Testfrage existiert nicht mehr in diesem Test!", "Die Eingabe wird verworfen!");
				testVersuch = testsService.adaptTo(testVersuch, test);
				LeTToLogger.logTestsLogger("storeAnswerDetail STOP;td="+idTd+";U="+login.getIdUser());
				return null;
			}
		}


		// Wenn aktueller Modus nicht Rescore und die Endezeit überschritten ist, wird der Versuch beurteilt und geschlossen!
		if (mode!=AnswerMode.reScore) {
			// When the stop time has passed, the attempt is scored and closed, and the time-out
			// view is set. The answer below is still processed after that.
			if (t.isStop() && t.getTestStop()!=null && t.getTestStop().before(new Date())) {
				ObjAndMsg<TestVersuchDto> msg = testsService.rescoreTestVersuch(td.getIdTestVersuch(), test.getId(), true,true,true, false,confQuestionLoad);
				if (!msg.isOk()) { Msg.err(msg.getMsg(),""); LeTToLogger.logTestsLogger("storeAnswerDetail STOP;td="+idTd+";U="+login.getIdUser());return null; }
				// Neu anzeigen
                main.setViewName("testsDto/testTimeErr","trApi","loadTest",test.getIdTest());
				Msg.err("Test wurde abgebrochen!", "");
			}
		}
		

		TestAntwortDto a = inputQuestion.getInput();
		String answerString=ScoreService.getAnswerText(a);
		// A multichoice answer without any "1" is treated as empty text. An untouched multichoice
		// therefore compares equal to an empty previous input.
		if (inputQuestion.getAngabe().getQuestionType().equals(QuestionType.MoodleMultichoice) && !answerString.contains("1")) answerString="";
		
		boolean changed = a.isChanged() || !answerString.equals(ScoreService.getAnswerText(inputQuestion.getInputOld()));
		// Überspringen, wenn die Antwort nicht geändert wurde
		if (!changed) {
			// Unchanged input is normally skipped. With a fixed order, an answer that has no DB id
			// yet (id 0) is still stored, so the question counts as visited. Checking an unchanged
			// answer only returns early when it is already scored.
			if (!t.isFixReihenfolge() || a.getId()!=0) {
				if (mode==AnswerMode.nichtBeurteilen) {
					return a;
				} else if (mode==AnswerMode.beurteilen) {
					if (a.getBewertung()!=Score.NotScored) return a;
				}
			}
		}
		if (showMode == SHOWMODE.BEISPIELSAMMLUNG) {
			a = tdService.score(mode, inputQuestion, false,t);
		} else {
			// Without a change and in plain store mode, the DB is not written, unless the order is
			// fixed.
			if (!changed && mode==AnswerMode.nichtBeurteilen && !t.isFixReihenfolge()) {
				// Hier ist kein Speichern notwendig!
			} else {
				// Speichern der Antwort in der DB
				ObjAndMsg<TestAntwortDto> ret = tdService.saveAnswer(mode, a, false,t);
				
				if (ret==null) { return null; }
				if (!ret.isOk()) {
					Msg.err(ret.msg.getMeldung(),"");
					LeTToLogger.logTestsLogger("storeAnswerDetail STOP;td="+idTd+";U="+login.getIdUser());
					return null;
				}
				a=ret.object;
				
				if (showMode!=SHOWMODE.BEISPIELSAMMLUNG) {
					
					tdService.saveStudentAnswerToDB(ret.object);
					// The session copy of the attempt gets the saved answer too, so that the
					// navigation shows the new state without a reload.
					findDetailInTestVersuch(idTd).ifPresent(tdx -> tdx.setTestAntwort(ret.object));
					
				}
			}

		}

		
		if (td.isChanged()) {
			tdService.saveTestDetailFeedback(td.getId(), td.getIndividualFeedback());
		}


		// Only persisted details (id > 0) have an attempt in the DB whose result can be
		// recomputed. Preview details have id 0.
		if (td.getId()>0) {
			testsService.rescoreTestVersuchResult(new ResultsConfigDto(test.getId(),-1,td.getIdTestVersuch(),false,false,false,false, showNoGroups, true, confQuestionLoad));
		}

		a.setChanged(false);
		// The stored answer becomes the new reference for the change check on the next store.
		inputQuestion.setInputOld(a);
		InputQuestionService.addAnswerToQuestion(inputQuestion, a);
		
		LeTToLogger.logTestsLogger("storeAnswerDetail STOP;td="+idTd+";U="+login.getIdUser());
		return a;
	}
	
	public Optional<TestDetailDto> findDetailInTestVersuch(int idDetail) {
		if (testVersuch==null) return Optional.empty();
		return testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).filter(td -> td.getId()==idDetail).findFirst();
	}
	
	
	
	/**
	 * Setzt den gespeicherten Text für das TexPreview!
	 * @param sq
	 */
	public void setTexPrevDto(InputSubQuestion sq) {
       	String text = sq.getAnswerTextSubQuest();
    	// oldInputText is shared with setTexPrevFromAnswer, so both skip parsing when the text is
    	// the same as last time.
    	if (oldInputText.equals(text)) return;// wenn die Antwort schon einmal gesetzt wurde, dann muss sie nicht neu geparst werden!
    	oldInputText=text;
		String tex = sq.parseEingabeTex(text);
		setErgTexPrev(tex);
		PrimeFaces.current().ajax().update(new String[]{"inpTip"});
		PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
	}

	public void setTexPrevFromAnswer(InputAnswer a) {
       	String text = a.getInput().getInput();
    	if (oldInputText.equals(text)) return;// wenn die Antwort schon einmal gesetzt wurde, dann muss sie nicht neu geparst werden!
    	oldInputText=text;
		String tex = a.getParent().parseEingabeTex(text);
		setErgTexPrev(tex);
		PrimeFaces.current().ajax().update(new String[]{"inpTip"});
		PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
	}

	/**
	 * Primefaces-Event für Cloze mit Drag und Drop, Antworten ziehen
	 * @param event
	 */
	public void onClozeDrop(DragDropEvent event) {
		Pattern p = Pattern.compile("questionForm:((drag)|(mcq)):(?<nr>\\d+):((drag)|(drop))Area");
		try {
			Matcher m1 = p.matcher(event.getDragId());
			if (!m1.matches()) return;
			int dragId = Integer.parseInt(m1.group("nr"));  // Index der gezogenen Antwort!
			Matcher m2 = p.matcher(event.getDropId());
			if (!m2.matches()) return;
			int dropId = Integer.parseInt(m2.group("nr")); // Index des Zielfeldes!
			// The drop index picks the subquestion, and the drag index picks the text in
			// getAnswerTexte().
			int sqNr=0; 
			inputQuestion.getSubQuestions().get(dropId).getInput().getFirstAnswer().setInput(inputQuestion.getAnswerTexte().get(dragId));
		} catch (Exception e) {
		}
	}
	
	
	
	// -------------------------------------------------------------------------------------------------------------
	//									PICTURE-Methods
	// -------------------------------------------------------------------------------------------------------------



	public void setFileNr() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
    	String nr    = params.get("imgNr");
		try {
			fileNr = Integer.parseInt(nr);
		} catch (Exception e) {
			fileNr=-1;
		}    	
	}
	
	
	public void downloadFile() {
	}
	
	public void loadMoodleFile(MoodleFile f) {
		byte[] img=null;    
		byte[] b = f.getImage().getInhaltImg().getBytes();
		img = Base64.getMimeDecoder().decode(b);
		Tools.download(img, f.getFileType(), f.getFilename());
	}
	
	

	// -------------------------------------------------------------------------------------------------------------
	//									FOCUS-Methods
	// -------------------------------------------------------------------------------------------------------------

	/**
	 * Wenn der Test kein Verlassen erlaubt und der Versuch läuft, wird der Versuch beendet.
	 * TODO optimieren
	 */
	public void windowChange() {
		if (testVersuch==null) return;
		// A running attempt of a test that forbids leaving is stored as lost. The session then
		// drops it, so later actions find no attempt.
		if (testVersuch!=null && test.getTestEigenschaften().isDontLeave() && !testVersuch.isFinished() && showMode!=SHOWMODE.BEISPIELSAMMLUNG) {
			focusLost(testVersuch);
			this.testVersuch=null;
		}    	
	}
	
	public void focusLost(TestVersuchDto testVersuch) {
		// The current input is stored before the attempt is marked finished.
		storeAnswerDetail(AnswerMode.nichtBeurteilen);
    	testVersuch.setFinished(true);
    	testVersuch.setFocusLost(true);
    	String protokoll =testVersuch.getFocusLostProtokoll();
    	if (protokoll==null) protokoll="";
    	protokoll += "X:"+Datum.simpleTimeFormat.format(new Date())+";\n";
    	testVersuch.setFocusLostProtokoll(protokoll);
    	testsService.saveTestVersuch(testVersuch);
		
		     loadTest(test.getId());
		     main.setViewName("testsDto/testStart", "moodle", "windowChange");
		     PrimeFaces.current().ajax().update(new String[]{"main","questList"});
			 PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }
	
	/**
	 * Wird aufgerufen, wenn keine response vom Server innerhalb eines Zeitintervalls gekommen ist!
	 */
	public void focusLostNoResponse() {
		// Unlike focusLost, the current answer is not stored before the attempt is closed.
		if (testVersuch==null) return;
		testVersuch.setFinished(true);
    	testVersuch.setFocusLost(true);
    	String protokoll =testVersuch.getFocusLostProtokoll();
    	if (protokoll==null) protokoll="";
    	protokoll += "NoConn:"+Datum.simpleTimeFormat.format(new Date())+";\n";
    	testVersuch.setFocusLostProtokoll(protokoll);
    	testsService.saveTestVersuch(testVersuch);
	}

	/**
	 * Liefert, ob eine Größenänderung des Fensters als Focusverlust gilt!
	 * @return
	 */
	public boolean isFocusLostOnSizeChange() {
		TestEigenschaftsDto t = test.getTestEigenschaften();
		if (t==null) return false;
		if (!t.isDontLeave()) return false;
		return t.isFocuslostOnSizeChange();
	}
	
	
	
    
	// -------------------------------------------------------------------------------------------------------------
	//									Resultate , Fragenauswertung
	// -------------------------------------------------------------------------------------------------------------

    
	public void showResults(Integer idTest, Boolean polling) {
		singleExecute(TestRunningHandler::showResultsOnlyOnce, this, idTest, polling, "showResults");
	}

    
    /**
     * Zeigt die gesamten Ergebnisse für den LehrerTest an.
     *
     * @param idTest
     */
    public String showResultsOnlyOnce(Integer idTest, Boolean polling) {
    	LeTToLogger.logTestsLogger("showResultsOnlyOnce START;t="+idTest+";U="+login.getIdUser());
    	test=testsService.loadTestInhalt(idTest);
    	ConfigApplication.leTToProperties.propertyString("pathUserPhotos");
    	String schuelerFoto = (String)config.get("schuelerPhoto");
    	
    	ResultsConfigDto conf = new ResultsConfigDto(-1,idTest,showNoGroups);
    	conf.setAllStudents(!login.getLicence().isAutomaticBill());
		ergebnisse = testsService.loadTestResults(conf);
    	userFotosForResult();
		klassenInfo = ConfigApplication.services.beurteilungService.findKlassenInfo(test.getTestEigenschaften().getIdLk());
		sortResultTable();
		
    	LeTToLogger.logTestsLogger("showResultsOnlyOnce END;t="+idTest+";U="+login.getIdUser());

		return "";
    }
    
    
	
	/**
	 * Lädt die Ergebnisse pro Frage und schaltet auf die Fragen-Auswertung um
	 */
	public void showFragenStatistik() {
		if (login.getUser().getIsStudent()) return; 
		LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(), (String)config.get("maximaPath"), (String)config.get("moodle.mac"));
		erg = ErgebisStatistikService.loadErgebnisseProFrage(test.getId(), em, lettoConfigDto);
		main.setViewName("testsDto/fragenAuswertung", "trApi", "showTestResult",(Object[])null);
	}
	
	
	/**
	 * Setzt die Fotos für alle Schüler, wenn Fotos angezeigt werden sollen
	 */
	private void userFotosForResult() {
		String anzeigeConf = (String)config.get("angezeigteBeurteilungen");
		int idLk = test.getTestEigenschaften().getIdLk();
		String lkConf = ConfigApplication.repos.beurteilungsRepository.findConfig(idLk);
		// A non-empty per-class configuration replaces the global list. Entries are
		// comma-separated and trimmed, and photos are loaded only when "Fotos" is one of them.
		anzeigeConf=Cmd.isEmpty(lkConf) ? anzeigeConf : lkConf; 
		List<String> showTestModes = Arrays.asList(anzeigeConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());

		if (!showTestModes.contains("Fotos")) return; 
		ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream).forEach(v -> setFotoForVersuch(v));
	}
	
	
	
	private void setFotoForVersuch(VersuchResultDto v) {
		// Hier wird der Dateiname generiert: SokratesID oder "nachname.vorname"
		String imgName = (imgBezeichnung.equals("SokratesID") && v.getSokratesId()!=null)
								? v.getSokratesId()
								: v.getFullname().replaceAll("([^ ]*)\\s*(.*)", "$2 $1")
						.toLowerCase().trim().replaceAll("\\s\\s", ".").replaceAll("\\s", ".")
						;
		imgName = imgName.toLowerCase().replaceAll(" ", ".");
		imgName=Cmd.removeUmlaute(imgName);
		imgName+=".jpg";
		// Without an image service, no photo URL is set.
		v.setFoto(imgService!=null ? imgService.getURL(imgName) : "");
	}
	
	
	public void showResults() {
		if (test==null) return;
		showResults(test.getId(), false);		
	}
	
	
	
	/**
	 * Exportiert alle Schüler-Ergebnisse!!!
	 */
	public void exportResults() {
		TestExportService.exportResultsDto(test.getIdTest(), onlyStarted,exportMode,config.getCharset(),config.getCsvTrennzeichen(),config.getCsvKomma());
	}
	
	
	/**
	 * Zeigt das Testergebnis des aktuellen Versuchs als TestResult an
	 */
	public void showTestResult() {
		clearQuestion();
		main.setViewName("testsDto/testresult", "trApi", "showTestResult",(Object[])null);
	}
	
		
	
	// -------------------------------------------------------------------------------------------------------------
	//								FREIGABE-Methods
	// -------------------------------------------------------------------------------------------------------------

	/**
	 * Übernimmt die aktuelle Antwort als JSON in das TestDetail und lädt die Seite neu
     */
	public void sendFeedback() {
	    if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
	    TestDetailDto testDetail = inputQuestion.getTestDetail();
		if (testDetail==null) return;
		if (showMode==SHOWMODE.BEISPIELSAMMLUNG) return;

		testDetail.getTestAntwortJson();
		String newAnswer = JSON.objToJson(testDetail.getTestAntwort());
		// The JSON is only replaced when the answer differs or the detail was marked as changed.
		if (!newAnswer.equals(testDetail.getTestAntwortJson()) || testDetail.isChanged()) testDetail.setTestAntwortJson(newAnswer);
		Login.reloadPage();
	}
	


	// -------------------------------------------------------------------------------------------------------------
	//									RESCORE-Methods
	// -------------------------------------------------------------------------------------------------------------
	
	
	/**
	 *  speichert die aktuelle Bewertung und zeigt das Detail des nächsten Schülers
	 */
	public void rescoreNextUser(int i) {
		NextDetail next=null;
		for(TestGruppeResultsDto g : ergebnisse.getGruppen()) {
			for(VersuchResultDto v : g.getVersuche()) {
				Optional<DetailResultlDto>  tdOpt = v.getDetails().stream().filter(d -> d!=null && d.getId() == inputQuestion.getTestDetail().getId()).findFirst();
				if (tdOpt.isPresent()) {
					next = new FindNextHelper(g,v,tdOpt.get(),ergebnisse.getGruppen()).findNextUser(i);
					break;
				}
			}
		}
		if (next!=null) {
			// Erst einmal alles in die DB speichern:
			rescoreBpManuell();
			setDetailFeedback(next.getTd());
		}
	}
	
	/**
	 *  speichert die aktuelle Bewertung und zeigt das nächste Beispiel
	 */
	public void rescoreNextBp(int i) {
		NextDetail next=null;
		for(TestGruppeResultsDto g : ergebnisse.getGruppen()) {
			for(VersuchResultDto v : g.getVersuche()) {
				Optional<DetailResultlDto>  tdOpt = v.getDetails().stream().filter(d -> d!=null && d.getId() == inputQuestion.getTestDetail().getId()).findFirst();
				if (tdOpt.isPresent()) {
					next = new FindNextHelper(g,v,tdOpt.get(),ergebnisse.getGruppen()).findNextBp(i);
					break;
				}
			}
		}
		if (next!=null) {
			// Erst einmal alles in die DB speichern:
			rescoreBpManuell();
			setDetailFeedback(next.getTd());      
		}
		
	}
	
	
	/**
	 * Lehrer darf noch jede Antwort verbessern!
	 */
	public void rescoreManuell() {
		try {
			rescoreBpManuell();
		} catch (Exception e) {
			Msg.err(e.getMessage(), "");
		}
	}
	
	
	/**
	 * Versucht ein automatisches Korrigieren, indem die Eingabewerte neu bewertet werden.
	 */
	public void rescoreAutomatic() {
		if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
		TestDetailDto testDetail = inputQuestion.getTestDetail();

		LeTToLogger.logTestsLogger("rescoreAutomatic START;td="+testDetail.getId()+";U="+login.getIdUser());
		ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(testDetail.getId());
		if (ret.isOk()) {
			InputQuestion inp = ret.object;
			TestAntwortDto a;
			// The answer is reloaded from the DB and scored again in reScore mode. The attempt's
			// total is then recomputed without closing it.
			ObjAndMsg<TestAntwortDto> erg = tdService.score(AnswerMode.reScore, inp.getInput(),-1L,true,test.getTestEigenschaften());
			a=Msg.handleObjAndMsg(erg);
			tdService.saveStudentAnswerToDB(a);
			rescoreTestversuch(inputQuestion.getTestDetail().getIdTestVersuch(), false, false,false, false);
		}
		
		LeTToLogger.logTestsLogger("rescoreAutomatic END;td="+testDetail.getId()+";U="+login.getIdUser());
	}
	
	/**
	 * Übernimmt die manuell vom Lehrer vergebenen Punkte bzw. das geänderte Feedback.
	 */
	private void rescoreBpManuell() {
		if (inputQuestion==null) return;
		if (showMode==SHOWMODE.BEISPIELSAMMLUNG) return;
		if (showMode==SHOWMODE.PREVIEW) return;
		
		TestDetailDto testDetail = inputQuestion.getTestDetail();
		LeTToLogger.logTestsLogger("rescoreBpManuell START;td="+testDetail.getId()+";U="+login.getIdUser());

		// Only a changed answer counts as a teacher rescore. setDetailFeedback clears the changed
		// flags, so merely opening a detail saves nothing.
		if (inputQuestion.getInput().isChanged()) {
			TestAntwortDto a = inputQuestion.getInput();
			Score bewertung=Score.FALSCH_Lehrer;
			// zuerst auf OK prüfen
			if (inputQuestion.getTestDetail().getPoints()-a.getPoints()<0.01*testDetail.getPoints()) bewertung=Score.OK_Lehrer;
			else if (a.getPoints()>0) bewertung=Score.TEILWEISE_OK_Lehrer;
			// A unit error found by automatic scoring is kept as the teacher variant, but only
			// when the teacher's points are partial.
			if (a.getBewertung()==Score.EINHEITENFEHLER && bewertung==Score.TEILWEISE_OK_Lehrer) bewertung=Score.EINHEITENFEHLER_Lehrer;
			a.setBewertung(bewertung);
			a.setManuellScored(true);
			a.setUserReScore(login.getIdUser());
			// The answer is stored first, because the attempt's total recomputed next must include
			// the new points.
			storeAnswerDetail(AnswerMode.reScore,inputQuestion);
			rescoreTestversuch(inputQuestion.getTestDetail().getIdTestVersuch(), false, false,false, false);    // die Summe des Versuchs muss neu berechnet werden!
		} else if (inputQuestion.getTestDetail().isChanged()) {
			// Im Detail wurde das Feedback geändert!
			tdService.saveTestDetailFeedback(inputQuestion.getTestDetail().getId(), inputQuestion.getTestDetail().getIndividualFeedback());
		}
		LeTToLogger.logTestsLogger("rescoreBpManuell END;td="+testDetail.getId()+";U="+login.getIdUser());
	}


	/**
	 * rescored einen Testversuch und aktualisiert ihn in der Ergebnistabelle
	 * @param idVersuch Die ID des zu bewertenden Versuchs
	 * @param closeVersuch, wenn true und der Versuch noch nicht geschlossen ist, wird der Versuch durch diesen Eingriff geschlossen
	 * @param rescoreTestQuestions wenn true, werden die Fragen neu bewertet
	 * @param rescoreNotScored wenn true, werden auch alle nicht bepunkteten Fragen bepunktet
	 * @return Das Ergebnis des neu bewerteten Versuchs
	 */
	public ObjAndMsg<VersuchResultDto> rescoreTestversuch(int idVersuch, boolean closeVersuch, boolean rescoreTestQuestions, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
		LeTToLogger.logTestsLogger("rescoreTestversuch START;v="+idVersuch+";U="+login.getIdUser());
	    ObjAndMsg<VersuchResultDto> ret = testsService.rescoreTestVersuchResult(new ResultsConfigDto(test.getId(), -1, idVersuch, closeVersuch, rescoreTestQuestions, rescoreNotScored, clearLehrerBeurteilung, showNoGroups, true, confQuestionLoad));
	    putVersuchInResultsTable(ret);
		LeTToLogger.logTestsLogger("rescoreTestversuch END;v="+idVersuch+";U="+login.getIdUser());
		return ret;
	}
	
	/**
	 * The returned attempt replaces the row in every group that holds it. Rows are matched by
	 * attempt id first, and only if that id is positive. Otherwise the row of the same user is
	 * replaced.
	 */
	private int putVersuchInResultsTable(ObjAndMsg<VersuchResultDto> ret) {
	    VersuchResultDto v=Msg.handleObjAndMsg(ret);
		setFotoForVersuch(v);
  	    // Diesen Versuch in der ErgebnisListe ersetzen: zuerst über die id des Versuchs, sonst über die userid
  	    if (v!=null && ergebnisse!=null) {
  	    	ergebnisse.getGruppen().stream().forEach(g -> {
  	    		    int pos=-1; boolean found=false;
  	    			for(VersuchResultDto versuchResultDto:g.getVersuche()) { 
  	    				pos++;
  	    				if (versuchResultDto.getId()==v.getId() && v.getId()>0) {
  	    					found=true;
  	    					break;
  	    				}
  	    			}
  	    			if (!found) { 
  	    				pos=-1;
  	    				for (VersuchResultDto versuchResultDto:g.getVersuche()) {
  	    					pos++;
  	    					if (versuchResultDto.getIdUser()==v.getIdUser()) { found=true; break; }
  	    				}
  	    			}
	    			// The table is refreshed only when a row was replaced. An attempt without a
	    			// matching row is not added to the table.
	    			if (found) {
		  		    	g.getVersuche().set(pos, v);
		  		    	PrimeFaces.current().ajax().update(new String[]{"ergTable"});
	    			}
  	    	});
  	    }
  	    return v.getId();
	}
	


	/**
	 * Beurteilt alle Versuche des Tests neu
	 */
	public void rescoreAll() {
		rescoreAll(false, false, false, false);
	}
	

	public void rescoreAllClearLehrerBeurteilung() {
		rescoreAll(false, false, false, true);
	}
	
	/**
	 * Beurteilt alle Versuche des Tests neu und merkt in changedTestsRescore die Versuche, deren Prozentwert sich geändert hat
	 * @param closeVersuch  Wenn true wird jeder nicht geschlossene Versuch aktiv beendet
	 * @param rescoreNotStartedTests Wenn true werden für Schüler ohne Versuch leere Versuche angelegt
	 * @param rescoreNotScored       Wenn true werden auch alle nicht bepunkteten Fragen bepunktet
	 */
	public void rescoreAll(boolean closeVersuch, boolean rescoreNotStartedTests, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
		if (test!=null) LeTToLogger.logTestsLogger("rescoreAll START;t="+test.getIdTest()+";U="+login.getIdUser());
		changedTestsRescore=new HashMap<Integer, Boolean>();
		this.reloadTest();
		// Empty attempts are inserted before the attempts are listed, so they are rescored in the
		// same pass.
		if (rescoreNotStartedTests) testsService.insertEmptyVersuche(test.getIdTest()); 
		testsService.findTestVersucheByTestId(test.getIdTest()).forEach(v -> {
				double prozOld=0.0;
				try {
					// prozOld is PunkteIst/PunkteSoll, or 0 when PunkteSoll is not positive. Any
					// difference after the rescore, compared as an exact double, marks the attempt
					// as changed.
					if (v.getPunkteSoll()<=0) prozOld=0.0;
					              	 else prozOld=(double)v.getPunkteIst()/(double)v.getPunkteSoll();
				} catch (Exception e) {
				}
				ObjAndMsg<VersuchResultDto> ret = rescoreTestversuch(v.getId(),closeVersuch,true, rescoreNotScored, clearLehrerBeurteilung);    
				// Prüfe, ob sich das Ergebnis geändert hat!
				if (ret.isOk() && ret.object.getProzent()!=prozOld) changedTestsRescore.put(v.getId(), true);
			}
		);
		if (test!=null) LeTToLogger.logTestsLogger("rescoreAll END;t="+test.getIdTest()+";U="+login.getIdUser());
	}
	
	/**
	 * Bewertet alle ausgewählten Testfragen neu!
	 */
	public void rescoreQuestions(boolean clearLehrerBeurteilungen) {
		testfragen.forEach(f -> rescoreQuestion(f.getId(), clearLehrerBeurteilungen));
	}
	
	/**
	 * Vergibt für jeden Versuch für diese Testfrage wieder die Punkte neu!
	 * @param idTestFrage ID der neu zu berechnenden Testfrage
	 */
	public void rescoreQuestion(int idTestFrage) {
		rescoreQuestion(idTestFrage,false);
	}
	
	/**
	 * Vergibt für jeden Versuch für diese Testfrage wieder die Punkte neu!
	 * @param idTestFrage ID der neu zu berechnenden Testfrage
	 */
	public void rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung) {
		rescoreQuestion(idTestFrage,clearLehrerBeurteilung,false, test.getId());
	}
	
	/**
	 * Vergibt für jeden Versuch für diese Testfrage wieder die Punkte neu und lädt die Ergebnisse!
	 * @param idTestFrage ID der neu zu berechnenden Testfrage
	 * @param pointsChanged wird nicht ausgewertet
	 */
	public void rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung, boolean pointsChanged, int idTest) {
		ergebnisse = testsService.rescoreQuestion(idTestFrage,clearLehrerBeurteilung, idTest, showAllStudents, showNoGroups, confQuestionLoad);
		userFotosForResult();
		Msg.info("Neubewertung erfolgreich abgeschlossen: ", "");
	}




	
	
	
	// -------------------------------------------------------------------------------------------------------------
	//							Manipulate Tests, Fragen, Versuche
	// -------------------------------------------------------------------------------------------------------------

	
	
	/**
	 * blockiert den Versuch eines Users für den aktuellen Test!
	 * @param idUser Der zu blockierende User
	 */
	public void blockTestVersuch(int idUser) {
		putVersuchInResultsTable(testsService.blockTestVersuch(new ResultsConfigDto(idUser, test.getId(), false)));
	}

	
	public void blockAllTestVersuche() {
		ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream).map(v -> v.getIdUser()).forEach(idUser -> {
			putVersuchInResultsTable(testsService.blockTestVersuch(new ResultsConfigDto(idUser, test.getId(), false)));
		});
	}

	/**
	 * Methode um Versuche zu sperren
	 * 
     */
	public void sperrenTestVersuch(int idVersuch) {
		LeTToLogger.logTestsLogger("sperrenTestVersuch START;v="+idVersuch+";U="+login.getIdUser());
		VersuchResultDto v = Msg.handleObjAndMsg(testsService.sperrenTestVersuch(new ResultsConfigDto(idVersuch, showNoGroups)));
  	    // Diesen Versuch in der ErgebnisListe updaten!
  	    if (v!=null && ergebnisse!=null) {
  	    	// Only the focus and finished state is copied into the existing row, so the row's
  	    	// points and details stay as loaded. The row is looked up in the attempt's own group
  	    	// only.
  	    	ergebnisse.getGruppen().stream().filter(g -> Objects.equals(g.getIdGruppe(), v.getIdGruppe())).findFirst().ifPresent(g -> {
  		    	int pos=-1; boolean found=false;
  	    			for(VersuchResultDto versuchResultDto:g.getVersuche()) { 
  	    				pos++;
  	    				if (versuchResultDto.getId()==v.getId()) {
  	    					found=true;
  	    					break;
  	    				}
  	    			}
  	    		if (found) {
  	    			VersuchResultDto vTable=g.getVersuche().get(pos);
  	    			if (vTable!=null) {
  	    				vTable.setFinished     (v.isFinished());
  	    				vTable.setFocusLostCleared(v.isFocusLostCleared());
  	    				vTable.setFocusLost    (v.isFocusLost());
  	    				vTable.setFocusLostProtokoll(v.getFocusLostProtokoll());
  	    			}
  	  		    	PrimeFaces.current().ajax().update(new String[]{"ergTable"});
  	    		}
  	    	});
  		    LeTToLogger.logTestsLogger("sperrenTestVersuch END;v="+idVersuch+";U="+login.getIdUser());

  	    	return;
  	    }
	}

	
	
	/**
	 * Ein neuer Versuch für einen User wird angelegt!
	 * @param idUser Der User, für den der Versuch angelegt wird
	 */
	public int createTestVersuch(int idUser) {
		return createTestVersuch(idUser, test.getId());
	}

	public int createTestVersuch(int idUser,int idTest) {
		return putVersuchInResultsTable(testsService.createTestVersuchResult(new ResultsConfigDto(idUser, idTest, false)));
	}






	private int getRandom(int min, int max) {
		// Both ends are included. Example: min 1 and max 6 gives 1 + (int)(r*6), so 1..6.
		return min + (int) (Math.random() * ((max - min) + 1));
	}

	
	
	
	// -------------------------------------------------------------------------
	//									Test-Statistik
	// -------------------------------------------------------------------------

	
	/**
	 * rechnet die Prozent in die Anzahl von Studenten um!
	 */
	private void setProzentStatistik() {
        // Baue die Prozent-Statistik auf
        prozentAuswertung = new BarChartModel();
        ChartSeries chart = new ChartSeries();
        chart.setLabel("Notenverteilung");
        
    	ResultsConfigDto conf = new ResultsConfigDto(-1,test.getIdTest(),showNoGroups);
    	conf.setAllStudents(!login.getLicence().isAutomaticBill());
        ergebnisse = testsService.loadTestResults(conf);
    	userFotosForResult();
        
        if (ergebnisse==null) return;
        
        ArrayList<String> erg = new ArrayList<String>();
        
        int Anz=20;
        double delta=100/Anz;
        
        AtomicInteger nichtBeurteilt = new AtomicInteger();
        int[] verteilung = new int[Anz];
        ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream).forEach(v -> { if (v.isFinished())
		{
        	// 100 Prozent entsprechen Anz-1
        	// i1 berechnet aus dem Wert für die Prozente den Index im Array
        	try {
				// delta is 100/Anz computed in int, so 5 for Anz=20. Anz has to divide 100 for the
				// buckets to match the labels below. Example: 37 of 40 points is 92.5%,
				// 92.5/5=18.5, so bucket 18 ("90% - 95%").
				int i1 = (v.getPunkteSoll()<=0) ? 0
												: (int)( (double)v.getPunkteIst()/(double)v.getPunkteSoll()*100.0/delta);
				// Exactly 100% gives index 20, so it is folded into the last bucket (95-100%).
				// Scores above 100% land there too.
				if (i1>=Anz) i1=Anz-1;
				verteilung[i1]++;
			} catch (Exception e) {}
		} else nichtBeurteilt.getAndIncrement(); });
	        	
        int Proz_old=0;
        for(int i=0;i<verteilung.length;i++) {
        	int Proz=(i+1)*100/Anz;
        	String mld = Proz_old+"% - "+Proz+"%: "+verteilung[i];
        	Proz_old=Proz;
        	erg.add(mld);
        }
        erg.add("Nicht beurteilt: "+nichtBeurteilt);

        int i=1;
        for(int proz:verteilung) {
        	// Chart keys are the upper bounds of the buckets: 5, 10, … 100.
        	String nr=(i++)*5+"";
        	chart.set(nr, proz); 
        }
        prozentAuswertung.addSeries(chart);
	}
	
	/**
	 * Erstellt die Notenverteilung
	 */
    private void setNotenStatistik() {
        notenAuswertung = new BarChartModel();
        ChartSeries notenChart = new ChartSeries();
        notenChart.setLabel("Notenverteilung");
        
        if (ergebnisse==null) { // ggf. Laden
	    	ResultsConfigDto conf = new ResultsConfigDto(-1,test.getIdTest(),showNoGroups);
	    	conf.setAllStudents(!login.getLicence().isAutomaticBill());
	        ergebnisse = testsService.loadTestResults(conf);
	    	userFotosForResult();
        }
        
        if (ergebnisse==null) return;  // Wenn nichts geladen, dann verschwinden
        
        // Notenverteilung erstellen
        HashMap<String,Integer> noten = new LinkedHashMap<String,Integer>();  
        if (schema==null) { // ggf. Laden
			schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
        }
        // Grades appear in the order of the Bewertungen of the test's Beurteilungsart, because
        // noten is a LinkedHashMap. A grade with neither text nor symbol gets no bar.
        BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getTestEigenschaften().getMode());
       	ba.getBewertungen().forEach( b -> {
    		if (b.getText()!=null || b.getSymbol()!=null) {  // Bewertungen ohne Text und Symbol werden nicht angezeigt
    			noten.put((b.getText()!=null) ? b.getText() : b.getSymbol(),0);
    		}
        });
        
        
        ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream).forEach(v -> { if (v.isFinished()) {
        	double proz = (v.getPunkteSoll()<=0) ? 0.0
										         : (double)v.getPunkteIst()/(double)v.getPunkteSoll()*100.0;
			String note = v.getNote();
			try {
				// An attempt whose grade is null or not among the listed grades is not counted in
				// any bar.
				if (noten.containsKey(note) && note!=null) {
		        	noten.put(note,noten.get(note)+1);
				}
			} catch (Exception e) {
			}
		} else {} });
        for(String key:noten.keySet()) {
        	notenChart.set(key, noten.get(key));
        }
        notenAuswertung.addSeries(notenChart);
	}	


	/**
	 * Zeigt die Statistik als Auswertung an
	 */
	public void showStatistik() {
		// Prozentstatistik aufbauen
		setProzentStatistik();
        // Notenstatistik aufbauen
		setNotenStatistik();
		main.setViewName("testsDto/statistik", "trApi", "showStatistik",(Object[])null);
	}
	
	
	
	/**
	 * Versuche eines Schülers für den aktuellen Test holen
	 * @return Liste der Versuche des Users
	 */
	@SuppressWarnings("unused")
	public List<TestVersuchDto> getTestVersuche(long idUser) {
		return testsService.findTestVersucheByUserId((int)idUser, test.getId());
	}


	

	
	//----------------------------------------------------------------------------------
	//							Druck-Methode
	//----------------------------------------------------------------------------------
	
	public void printTest() {
		TestExportService.printTest(test.getIdTest(), login.getUserName(), confQuestionLoad, login.getUser());
	}
	
	
	
	//----------------------------------------------------------------------------------
	//							Rückkehr zu MakeLetTo
	//----------------------------------------------------------------------------------
	
	
	/**
	 * Wechselt zu MakeLetTo, um Fragen in den aktuellen Test einzufügen.
	 */
	public String showMakeLetto() {
		TreeBean tree = (TreeBean)main.findBean("tree");
		tree.setSelectedQuestions(null);
		TestTree testTree = (TestTree)main.findBean("testtree");
		testTree.setInsertIntoTestById(test.getId());
		Login.redirect("makeLetto/edit.jsf");		
		return "";
	}



	
	/**
	 * Löscht eine Testantwort in der DB
	 * @param idTestAntwort Id der zu löschenden TestAntwort
	 * @param idTestDetail Id des zugehörigen TestDetails
	 */
	public void delAnswer(int idTestAntwort, int idTestDetail) {
		tdService.delTestAntwort(idTestAntwort, idTestDetail);		
	}
	
	
	
	/**
	 * Löscht einen Versuch
	 * Das Testergebnis  wird neu geladen.
	 * @param id
	 */
	public void delTestVersuch(int id) {
		testsService.delTestVersuch(id);
		showResults(test.getIdTest(), false);
	}
	
	/**
	 * Übernimmt die Punkte der ersten ausgewählten Testfrage und lädt die Ergebnisse neu
	 */
	public void changePunkteTestFrage() {
		if (testfragen==null || testfragen.size()==0) return;
		// Only the first selected test question is changed.
		testsService.changePunkteTestFrage(testfragen.get(0), test.getIdTest(), showAllStudents,showNoGroups, confQuestionLoad);
    	ergebnisse = ConfigApplication.services.testsService.loadTestResultsInput(new ResultsConfigDto(-1,test.getIdTest(),showNoGroups));
	}
	
	
	/* Liefert die Nummer des Beispiels im Versuch */
	public String getBpNr(TestDetail d) {
		if (d==null) return "";
		int i=1;
		// The number is 1-based and found by question id. If the question is not found, it is the
		// number of details plus 1.
		for(TestDetail td:d.getTestVersuch().getTestDetails()) {
			if (td.getFrage().getId()==d.getFrage().getId()) break;
			i++;
		}
		return i+"";
	}

	/**
	 * Lädt alle Schülergruppen für die ID der lehrerKlasse
	 */
	public void loadSchuelerGruppen(Activity a) {
		if (a==null) return;
		int idLk=a.getLehrerKlasse().getId();
		String sql="select new at.letto.data.dto.beurteilung.StudentGroupDto(g.id, u.id, g.gruppenName) "+
				"from LehrerKlasse lk "+
				"join lk.klasse k "+
				"join k.schuelerKlasses sk "+
				"join sk.user u "+
				"join sk.schuelerGruppen g "+
				"where g.gegenstand = lk.gegenstand and lk.id = :idLk";
		// A student in several groups of the subject keeps only one name. On duplicate user ids,
		// the later row replaces the earlier one.
		schuelerGruppen = em.createQuery(sql, StudentGroupDto.class).setParameter("idLk", idLk).getResultStream().collect(Collectors.toMap(StudentGroupDto::getIdUser, g -> g.getGruppenName(),(g2,g1) -> g1));  
	}
	
	
	/**
	 * Schaltet die aktuelle Frage auf das Dataset mit der Nummer dsNr um
	 */
	public void setDataset(int dsNr) {
	    if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
	    TestDetailDto testDetail = inputQuestion.getTestDetail();

		
		testDetail.setSelektor(dsNr);
		String dataset = testsService.loadDatasetString(testDetail.getIdQuestion(), dsNr);
		testDetail.setDataset(dataset);
		
		// Unlike mischenWerte, the current inputs are kept.
		loadQuestion(testDetail);		
	}
	




	
	
	
	//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Setzt die Punkte der Antwort auf die Summe der nicht negativen Punkte der Subfragen
	 */
	public void recalcPointsSubquestions() {
		// Negative subquestion points count as 0, and missing ones are skipped. Example: 2, -1 and
		// null add up to 2.
		inputQuestion.getInput().setPoints(
				inputQuestion.getInput().getSqAntworten().stream()
				.filter(sq -> sq.getIst()!=null)
				.mapToDouble(sq -> sq.getIst()>=0 ? sq.getIst() : 0 )
				.sum());
	}
	
	
	//----------------------------------------------------------------------------------------------
	//									Dialog-Anzeige
	//----------------------------------------------------------------------------------------------

	public void setDialogSize() {
		width = 1000;
		height= 600;
		String size = (String)config.get("dialogSize");
		// Expected format "width;height", for example "1200;800". With "1200" alone, width becomes
		// 1200 and height stays 600, because the missing second part throws after width is set.
		String[] d = size.split(";");
		try {
			width = Integer.parseInt(d[0]);
			height= Integer.parseInt(d[1]);
		} catch (Exception e) {
		}
	}
	

	/**
	 * Clearing validation makes selQuestion, selQuestionBereich and closeTestMsg ignore requests
	 * once the results dialog is closed.
	 */
	public void closeResultsDialog() {
		clear();
		PrimeFaces.current().dialog().closeDynamic(null);
		validation=false;
 	}
	
	public void clear() {
		clearTest();
	}
	
	
	// -------------------------------------------------------------------------------------------------------------
	//										Polling-Informationen
	// -------------------------------------------------------------------------------------------------------------

	
	public void loadTestVersuche(int aktId) {
		if (test==null) return;
		this.reloadTest();
		
		// Es werden alle Versuche des Tests geladen
		testVersucheCurrent = testsService.loadTestVersucheSimple(test.getId());
	}		
	
	public void setPollingResults() {
		loadTestVersuche(-1);
		Login.redirect("pollresults.jsf");
	}

	
	public void showTestProtokoll() {
		main.setViewName("testsDto/testProtokoll", "trApi", "showTestProtokoll");
	}
	
	
	public void setDetailFeedback(DetailResultlDto detail) {
		showTestResults = ShowTestResults.ALLE_ERGEBNISSE;
		setDialogSize();
		showMode = SHOWMODE.RESULT;
		// Passing null clears the question and only switches to result mode.
		if (detail==null) {
			inputQuestion=null;
			return;
		}
		inputQuestion=loadQuestion(detail.getId());
		if (inputQuestion==null) { // Es wird dann bereits über loadQuestion eine Fehlermeldung ausgegeben
			Msg.err("Testfrage konnte nicht gefunden werden.","");
			return;
		}
		
		// Die Filenamen aus dem Ergebnis übernehmen
		inputQuestion.getTestDetail().setFiles(detail.getFiles());		
		
		// für das Popup
		tooltipsSq = inputQuestion.getAngabe().getSubQuestions().stream().collect(Collectors.toMap(sq -> sq.getName(), sq -> new HTMLmain(sq.getHtmlText(),HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.GUI,null,null,-1)));
		inputQuestion.getTestDetail().setBpNrSchueler(detail.getBpNr());  
		inputQuestion.getTestDetail().setUser(detail.getUser());
		// Both flags are reset so that rescoreBpManuell and storeAnswerDetail see a freshly loaded
		// detail as untouched.
		inputQuestion.getTestDetail().setChanged(false);  // nicht als geändert gelten lassen, weil noch überhaupt nix geändert wurde!
		inputQuestion.getInput().setChanged(false);  // nicht als geändert gelten lassen, weil noch überhaupt nix geändert wurde!
	}


	public Object[] createArray(int size) {
		return new Object[size];
	}

	// --------------------------------------------------------------------------------------
	public void changeTestangaben() {
		if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
	    TestDetailDto testDetail = inputQuestion.getTestDetail();
		
		if (testDetail.getDataset()==null) return;
		
		
		// Only id, number and user are carried over, which is enough for setDetailFeedback to
		// reload the detail with its new dataset.
		DetailResultlDto d = new DetailResultlDto();
		d.setId(testDetail.getId());
		d.setBpNr(testDetail.getBpNrSchueler());
		d.setUser(testDetail.getUser());
		
		tdService.saveTestDetailDataset(testDetail.getId(), testDetail.getDataset()); 
		setDetailFeedback(d);
	}
	
	
	
	public void setStartReihenfolge() {
		testsService.saveTestVersuchStartPos(versuchResultDto.getId(), versuchResultDto.getIndexStartQuestion());
		// The entered start order is cleared once it has been saved.
		versuchResultDto.setIndexStartQuestion("");
		PrimeFaces.current().ajax().update(new String[]{"main"});
	}




	// ---------------------------------------------------------------------------------------------------------
	
	
	public void sortByName() { sortedByGruppe=false; sortResultTable();}
	public void sortByGruppe() { sortedByGruppe=true; sortResultTable();}
	
	public void sortResultTable() {
		boolean byGruppe = sortedByGruppe;
		final Collator collator = Collator.getInstance(Locale.GERMAN);
		// SECONDARY strength ignores case but keeps accents apart: "müller" equals "Müller", but
		// "Muller" does not.
		collator.setStrength(Collator.SECONDARY);
		ergebnisse.getGruppen().stream().forEach(g -> {
			g.setVersuche(g.getVersuche().stream()
					.sorted(Comparator.comparing( sortedByGruppe ? VersuchResultDto::getSchuelergruppe 
													: VersuchResultDto::getFullname,collator))
					.collect(Collectors.toList()));
		});
	}
	
	
	public boolean isFocusLost() {
		if (versuche==null) return false;
		return versuche.stream().anyMatch(v -> v.isFocusLost());
	}
	
	
	/**
	 * An unfinished attempt blocks a new one. Example: with 2 allowed attempts and 2 present, no
	 * new one is offered. Zero or fewer allowed attempts means no limit.
	 */
	public boolean isNewTestAvailable() {
		if (test==null) return false;
		boolean openTest=false;
		if (test.getTestEigenschaften().getMode()==null) return false;
		if (versuche!=null) {
			int vAnz=versuche.size();
			int erl=test.getTestEigenschaften().getErlaubteVersuche();
			if (vAnz > 0 && vAnz >= erl && erl>0) return false;
			for(TestVersuchDto v:versuche) if (!v.isFinished()) openTest=true;
		} 
		if (openTest) return false;
		return testsService.isTestAvailable(test.getTestEigenschaften(), new Date());	
	}


	public String getGruppenFarbe() {
		if (testVersuch==null) return "";
		// Groups are colored by their position in the test. The sixth group and any group that is
		// not found both get black.
		String[] cols = {"green","red","blue","magenta","orange","black"};
		for(int i=0;i<test.getTestGruppen().size() && i<cols.length;i++) {
			if (test.getTestGruppen().get(i).getId()==testVersuch.getIdTestGruppe()) return cols[i];
		}
		return cols[5];  // black = default
	}

	
	public String getFeedbackColor(TestDetailDto detail) {
	    // For a finished attempt whose results are hidden, no feedback color is shown.
	    if (testVersuch.isFinished()) if (!showTestVersuchResults(testVersuch)) return "";
		return ConfigApplication.services.testsService.getFeedbackColor(detail.getTestAntwort());
	}
	
	
	public long getAnzahlFragen() {
		if (testVersuch==null) return 0;
		return testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).count();
	}
	
	
	
	public void showImageDetail() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		imgLink = params.get("imgLink");
	}

	
	public void toggleFeedbackMode() {
		// Every mode except Beispielsammlung switches to it, and Beispielsammlung switches to the
		// result mode.
		if (showMode==SHOWMODE.BEISPIELSAMMLUNG) showMode=SHOWMODE.RESULT;
		                                    else showMode=SHOWMODE.BEISPIELSAMMLUNG;
	}
	
	
	public void edit() {
		if (validation && inputQuestion!=null && inputQuestion.getTestDetail()!=null) {
			int idFrage = inputQuestion.getTestDetail().getIdTestFrage();
	    	LettoWeb lettoWeb = (LettoWeb)main.findBean("moodleweb");
			lettoWeb.setEditMode(true);
			lettoWeb.edit(idFrage);
		}
	}	

	// ---------------------------------------------------------------------------------
	
	public void saveFeedbackFileToTestDetail(FileUploadEvent event) {
		if (inputQuestion==null) {
			Msg.err("Keine Frage zur Bearbeitung geladen!", "");
			return;
		}
		UploadedFile file = event.getFile();
		try (InputStream input = file.getInputStream();) {

			ImageService imgService = ServerConfiguration.service.getImageService();
			// The array is sized from the reported upload size.
			byte[] fileContent = new byte[(int)file.getSize()];
			input.read(fileContent);
			
			String webpath = tdService.saveFeedbackFileToTestDetail(inputQuestion.getIdTestDetail(), fileContent, file.getFileName());
			inputQuestion.getTestDetail().setFeedbackFilename(webpath);
			findTdDto(ergebnisse, inputQuestion.getTestDetail()).ifPresent(td -> td.setFeedbackDocument(webpath));
			
		} catch (Exception e) {
			Msg.err(e.getMessage(), e.getStackTrace().toString());
		}     
	}
	

	/**
	 * Details are matched by user and detail id.
	 */
	private Optional<DetailResultlDto> findTdDto(TestResultsDto results, TestDetailDto td) {
		return ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream)
						 .filter(v -> v.getIdUser()==td.getIdUser())
						 .map(v -> v.getDetails()).flatMap(Collection::stream)
						 .filter(t_d -> t_d.getId() == td.getId()).findFirst();
	}
	
	public void removeDocumentfromTestDetail() {
		if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
	    TestDetailDto testDetail = inputQuestion.getTestDetail();
		if (testDetail==null) {
			Msg.err("Keine Frage zur Bearbeitung geladen!", "");
			return;
		}
		tdService.removeFeedbackFileFromTestDetail(testDetail.getId());
		testDetail.setFeedbackFilename("");
		testDetail.setFeedbackMd5("");
		findTdDto(ergebnisse, testDetail).ifPresent(td -> td.setFeedbackDocument(""));
	}  
	
	
	// Wählt die Testfragen zum Header der Ergebnistabelle aus
    public void selectTestFrageFromHeader(HeaderResultsDto h) {
    	if (test==null) return;
		Set<Integer> ids = h.getFragen().stream().map(f -> f.getIdFrage()).collect(Collectors.toSet());
    	// Collects the test questions of the header across all groups, areas and groupings.
    	testfragen = test.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
						.map(b -> b.getGruppierungen()).flatMap(Collection::stream)
						.map(g -> g.getTestFragen()).flatMap(Collection::stream)
						.filter(tf -> ids.contains(tf.getId()))
						.collect(Collectors.toList());
	}

    
	public void showResultsInput() {
    	ergebnisse = ConfigApplication.services.testsService.loadTestResultsInput(new ResultsConfigDto(-1,test.getIdTest(),showNoGroups));
    	sortResultTable();
		main.setViewName("testsDto/testresultsInput","trApi","showStatistik",(Object[])null);	
    }
	
	
	// Wird beim Bearbeiten einer Ergebniszelle der Tabelle aufgerufen
	public void onErgEdit(CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		VersuchResultDto v  = context.getApplication().evaluateExpressionGet(context, "#{v}", VersuchResultDto.class);
		DynamicColumn col = (DynamicColumn) event.getColumn();
		DetailResultlDto td = v.getDetails().get(col.getIndex());
		ObjAndMsg<VersuchResultDto> ret = ConfigApplication.services.testsService.editInputResultsTable(new EditResultsDto(v.getIdUser(), v.getId(), td.getIdTestFrage(), test.getId(),td.getPoints(), login.getIdUser(),showNoGroups,confQuestionLoad));
		putVersuchInResultsTable(ret);
	}
	
	

	public void loadTestAntworten() {
		if (inputQuestion==null || inputQuestion.getTestDetail()==null) { Msg.err("Keine Frage ist aktuell geladen!", ""); return; }
	    TestDetailDto testDetail = inputQuestion.getTestDetail();
		if (testDetail==null) return;
		testAntworten = tdService.findTestAntwortenForDetail(testDetail.getId());
	}

	
	public void setTestAntwortenForInput(TestAntwortDto a) {
		if (inputQuestion!=null && inputQuestion.getTestDetail()!=null) {
		    TestDetailDto testDetail = inputQuestion.getTestDetail();
			if (a==null) return;
			if (inputQuestion==null) return;
			InputQuestionService.addAnswerToQuestion(inputQuestion, a);
		} else Msg.err("Keine Frage ist aktuell geladen!", "");
	}
	
	
	
	
	


	public DefaultTreeNode getTestRoot() {
		if (testRoot==null && test!=null && login.isLehrer()) initTestTree(login.getUser(), test);
		return testRoot;
	}
	
	
	
	public void initTestTree(User u,TestInhaltDto t) {
		testRoot=null;
		if (u.getIsAdmin() || u.getIsTeacher()) {
			TreeLink testTree=new TreeLink("",null,null);
			testTree.addChild(new TreeLink("Zum Test",t));
			testTree.addChild(new TreeLink("Testeinstellungen",t));
			testTree.addChild(new TreeLink("Fragen bearbeiten",t));
			testTree.addChild(new TreeLink("Teststatistik",t));
			testTree.addChild(new TreeLink("Ergebnisse",t));
			testTree.addChild(new TreeLink("Test Beenden",t));
			testRoot=TreeLink.setRoot(testTree,true);
		}
	}

	public void loadSchuelerFile(String filename, int idTd) {
		StudentFileDto s = new StudentFileDto(filename,idTd);
		loadFileFromServer(filename, s.getZipName());
	}
	
	public void loadAsZip() {
		if (testfragen==null || testfragen.size()==0) {
			Msg.err("Keine Testfragen ausgewählt","Zip-Ausgabe wird abgebrochen");
			return;
		}
		TestFrageDto testFrage=testfragen.get(0);
		// With several selected questions, the zip name gets the prefix "Gr_" before the first
		// question's name.
		String name = testfragen.size()>1 ? "Gr_"+testFrage.getName()
										  : testFrage.getName();


		// Die Files aller Details der ausgewählten Testfragen sammeln
		StudentFilesInTestDto f = new StudentFilesInTestDto(new Vector<StudentFileDto>(),ergebnisse.getName(),name);
		ergebnisse.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream)
								.map(v -> v.getDetails()).flatMap(Collection::stream)
								.filter(td -> td!=null && testfragen.stream().anyMatch(tf -> tf.getId()==td.getIdTestFrage()))
								.forEach(td -> { f.add(td.getFiles(),td.getId()); });
		TestExportService.loadAsZip(f);
	}
	
	

	public String loadFeedbackStudent() {
		if (inputQuestion!=null && inputQuestion.getTestDetail()!=null) {
			ImageService imgService = ServerConfiguration.service.getImageService();
			return  imgService.getURL(inputQuestion.getTestDetail().getFeedbackFilename());
		} 
		return "";
	}

	
	public boolean isVortragender() {
		if (test==null) return false;
		if (klassenInfo==null) return false;
		// Vortragender Lehrer oder Fremdlehrer der Klasse
		String name = login.getUser().getFullName2().trim();
		// The class teacher is matched by trimmed full name, while Fremdlehrer are matched by user
		// id.
		if (klassenInfo.getLehrer().trim().equals(name)) return true;
		for(LehrerInfoDTO fl : klassenInfo.getFremdLehrer()) if (fl.getIduser()==login.getUser().getId()) return true;  
		return false;
	}
	

	public QuestionHtmlDTO showHtmlQuestion(Activity a) {
		return tdService.loadHtmlQuestion(a.getQuestion().getId(), confQuestionLoad).getHtmlDto();
	}
	
	public void uploadKorrektur(FileUploadEvent event) {
		
		UploadedFile f = event.getFile();
		try {
			// A .zip upload is unpacked and each contained file is saved as a correction. Any
			// other upload is saved as a single correction file.
			if (FilenameUtils.getExtension(f.getFileName()).equals("zip")) {
				ZipInputStream zis = new ZipInputStream(f.getInputStream());
				ZipEntry entry;
				Map<String,InputStream> fileEntries = new HashMap<String,InputStream>();
				while ((entry = zis.getNextEntry()) != null) { 
					if(!entry.isDirectory()) {
		    			Path p = Paths.get(entry.toString());
		    			String filename = p.getFileName().toString();
		    			// Entries are keyed by file name without their folder. If two entries
		    			// share a file name in different folders, the later one replaces the
		    			// earlier one.
		    			fileEntries.put(p.getFileName().toString(), convertZipInputStreamToInputStream(zis));
					}
				}
				zis.close();
				f.getInputStream().close();
				fileEntries.keySet().forEach(k -> saveKorrektur(k, fileEntries.get(k)));
			} else {
				saveKorrektur(f.getFileName(), f.getInputStream());
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Each zip entry is copied into memory here, because the ZipInputStream only stays positioned
	 * on this entry until the next getNextEntry call.
	 */
	private InputStream convertZipInputStreamToInputStream(ZipInputStream in) throws IOException  {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
	    return new ByteArrayInputStream(out.toByteArray());
	}
	
	
	/**
	 * Only files whose name starts with digits and an underscore are handled. For example,
	 * "123_bericht.pdf" belongs to test detail 123. Other names, unknown details and any exception
	 * leave the file unsaved without a message.
	 */
	private String saveKorrektur(String filename, InputStream input) {
		Matcher m = patternTdId.matcher(filename);
		if (m.find()) {
			try {
				String id = m.group(1);
				int idTd = Integer.parseInt(id);
				ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(idTd);
				if (ret.isOk()) {
					String pathProjektAbgaben=completePath("pathProjektAbgaben");
		    		String relPath=test.getTestEigenschaften().getPathToDocuments();
					String path=pathProjektAbgaben+relPath;
					if (!path.isEmpty()) Files.createDirectories(Paths.get(path)); 
		        	String fileName=filename;
		        	if (fileName!=null) fileName=FilenameUtils.getName(fileName);
					String end = FilenameUtils.getExtension(fileName);
					// TODO Dateiname sauber machen, UTF-8 entfernen und durch C nnn ersetzen
					String name="korr_"+fileName;
					name=Cmd.renameFile(name);
					Files.copy(input, new File(path+"/"+name).toPath(), StandardCopyOption.REPLACE_EXISTING);
					TestDetailDto td = ret.object.getTestDetail();
					path=path.replaceAll("\\\\", "/");
					String korrName=relPath+"/"+name;
					// The contains check keeps one entry per correction file when the same file is
					// uploaded again. The file on disk is overwritten by REPLACE_EXISTING.
					if (!td.getFiles().contains(korrName)) td.getFiles().add(korrName);
					tdService.saveTestDetailFilePath(td);
				}
			} catch (Exception e) {
			}
		}
		return "";
	}
	
	
	/**
	 * Always returns the configured folder with a trailing "/". Callers can then append a relative
	 * path such as getPathToDocuments() or a stored file entry directly.
	 */
	private String completePath(String prop) {
		String path=ConfigApplication.leTToProperties.propertyString(prop);
		if (!path.endsWith("/")) path+="/";
		return path;
	}
	
	public void downloadAbgabe(String file) {
		file = completePath("pathProjektAbgaben")+file;
		try {
			if (!isInAbgabenFolder(Paths.get(file))) {
				Msg.err("Fehler beim Öffnen der Datei", "");
				return;
			}
		} catch (Exception e) {
			Msg.err("Fehler beim Öffnen der Datei", e.getMessage());
			return;
		}
        Tools.downloadFile(file);
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
	 * first. For example, base/../other becomes a sibling of base and is rejected. Path.startsWith
	 * compares whole name elements, so a folder "abgaben2" does not count as inside "abgaben".
	 */
	private boolean isInAbgabenFolder(Path p) {
		Path base = Paths.get(completePath("pathProjektAbgaben")).toAbsolutePath().normalize();
		return p.toAbsolutePath().normalize().startsWith(base);
	}
	
	
}
