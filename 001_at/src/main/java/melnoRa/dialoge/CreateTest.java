/*
 * Session-scoped JSF controller behind the dialogs that create, edit and save course activities:
 * tests, folders and internet links, including tests bound to an individual assessment
 * (Beurteilung) or a class assessment (KlassenBeurteilung). The create methods build a new
 * Activity with its ActivityType and refreshed parent, and the test variants attach a Test through
 * setTest and open the dialog; changeActivity reloads an existing activity into the same state.
 * The dialog handlers and saveActivity share the working fields a, gruppenzahl, gruppierung and
 * testBereich. saveActivity persists through the injected UserTransaction and then refreshes the
 * assessment view, the main view or the test tree, depending on beurteilungsMode and lettoMode.
 * Per-mode default test settings are kept as JSON in defaultConfig and stored under the config key
 * "defaultTestConfig".
 */
package melnoRa.dialoge;

import at.letto.data.dto.beurteilung.ActivityBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.GroupModes;
import at.letto.data.dto.enums.ShowTestResults;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityMember;
import daten.database.ActivityType;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Gruppierung;
import daten.database.InetLink;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import jsf.beurteilung.jsfApi.BeurteilungsHandler;

import letto.components.Msg;
import letto.config.TestBereiche;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.LettoWeb;
import melnoRa.neu.SelTree;
import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.Toolbar;

import org.primefaces.PrimeFaces;
import org.primefaces.shaded.json.JSONObject;

@Named("createtest")
@SessionScoped
public class CreateTest implements Serializable {
	private static final long serialVersionUID = -1L;
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	@Inject private ConfigApplication confApplication;
	@Inject private ConfigBean conf;

// Controller

	@Inject private LettoWeb moodleWeb;
	@Inject private Login l;
	@Inject private moodle m;

// lokale Verwaltung

	private Activity a;
	/**
	 * Number of test groups, kept as text for the dialog; onChangeTestGruppe parses it with
	 * Integer.parseInt, so non-numeric input throws NumberFormatException there.
	 */
	private String gruppenzahl;
	boolean lettoMode = false;			// gibt an, ob dieses Dialog für moodle oder für letto verwendet wird
	boolean beurteilungsMode = false;	// gibt an, ob die Anlage bei einer Individualbeurteilung gestartet wurde

	private List<Gruppierung> gruppierungen;			// zum Zusammenführen von Gruppen werden alle anderen bestehenden Gruppierungen benötigt
	/**
	 * Grouping the edited test should join; null means a new test stays ungrouped, and on an edit
	 * a non-leading test is detached into its own new grouping.
	 */
	private Gruppierung gruppierung = null;
	private BeurteilungsConfig beurtConf;
	/**
	 * Area definitions as a comma-separated list of "name-percent-minPercent" entries, applied to
	 * every test group by changeBereich.
	 */
	private String testBereich = "";
	private TestBereiche testBereiche;

// Konfiguration für Onlinetests

	private HashMap<BeurteilungsartGlobal, JSONObject> defaultConfig  = new HashMap<>();

// Initialisierungen

	@PostConstruct
	public void init() {
		// TestBereiche is built without a test here; createTest and changeActivity rebuild it for
		// the test being edited.
		testBereiche = new TestBereiche((String)conf.get("testBereiche"), null);
		loadDefaultConfig();
	}

	/**
	 * Collects the tests that sit directly in the folder and loads every grouping that contains
	 * any of them. The query only runs when at least one test exists, so the IN parameter never
	 * receives an empty list; otherwise the list is reset to empty.
	 */
	private void loadGruppierungen(Activities folder) {
		// notwendig zum Verbinden von Gruppen
		List<Test> testsInFolder = new ArrayList<>();
		for (Activity act : folder.getActivities()) {
			if (act.isActivityTest()) testsInFolder.add(act.getTest());
		}
		if (testsInFolder.size()>0) {
			gruppierungen = em.createQuery("select distinct g from Gruppierung g where g.tests in :Tests", Gruppierung.class)
					.setParameter("Tests", testsInFolder)
					.getResultList();
		} else {
			gruppierungen = new ArrayList<>();
		}
	}

	private Activity createActivity(TestTreeNode node, String actType) {
		if (node==null) return null;
		// A class folder (LehrerKlasse) takes precedence over the node's activity as the parent.
		Activities folder = node.getLehrerKlasse() != null ? node.getLehrerKlasse() : node.getActivity();
		return createActivity(folder, actType);
	}

	/**
	 * Shared setup for folders and links: refreshes the groupings, resolves the ActivityType by
	 * name and attaches the reloaded parent. getSingleResult throws unless exactly one type
	 * matches.
	 */
	private Activity createActivity(Activities folder, String actType) {
		if (folder==null) return null;
		loadGruppierungen(folder);
		Activity a = new Activity();
		ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name", actType).getSingleResult();
		a.setActivityType(type);
		LehrerKlasse lk = setRefreshedParent(folder, a);
		setBeurtConf(lk.getBeurteilungsKonfiguration(em));
		return a;
	}

	public ActivityBeurteilungDTO createTestBeurt(int idBeurteilung) {
		Beurteilung b = Beurteilung.find(idBeurteilung, em);
		return createTestBeurt(b);
	}

	/**
	 * Creates a test activity for an individual assessment and links the two in both directions.
	 * setTest runs first and already picks a Beurteilungsart from the test mode; the assessment's
	 * own Beurteilungsart then overrides it, and the name is taken from the global assessment
	 * type.
	 */
	public ActivityBeurteilungDTO createTestBeurt(Beurteilung b) {
		a = new Activity();
		ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name", "Test").getSingleResult();
		a.setActivityType(type);
		a.setBeurteilung(b);
		b.setActivity(a);
		setTest();
		LehrerKlasse lk = b.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
		Beurteilungsart ba = conf.getBeurteilungsart(b);
		a.getTest().setBeurteilungsart(ba);
		a.setName(b.getBeurteilungsartGlobal().getName());
		lettoMode = true;
		return new ActivityBeurteilungDTO(a.getId(),a.getName(), a.isVisible(), b.getId());
	}

	public void createTestKB(int idKb) {
		KlassenBeurteilung kb = KlassenBeurteilung.find(idKb, em);
		createTestKB(kb);
	}

	public void createTestKB(KlassenBeurteilung kb) {
		a = new Activity();
		ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name","Test").getSingleResult();
		a.setActivityType(type);
		a.setKlassenBeurteilung(kb);
		kb.setActivity(a);
		setTest();
		// A sub-assessment takes its class, configuration and Beurteilungsart from its parent; a
		// top-level one uses itself.
		KlassenBeurteilung parent = kb.getParent()!=null ? kb.getParent() : kb;
		LehrerKlasse lk = parent.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
		Beurteilungsart ba = conf.getBeurteilungsart(parent);
		a.getTest().setBeurteilungsart(ba);
		// With a parent named "P" and a child named "C" the activity is named "P - C"; a top-level
		// assessment keeps its own name.
		String name = kb.getParent()!=null ? kb.getParent().getName() + " - " + kb.getName() : kb.getName();
		a.setName(name);
		lettoMode = true;
	}

	/**
	 * Folders start visible; lettoMode decides which view saveActivity refreshes later.
	 */
	public void createFolder(TestTreeNode parent, boolean lettoMode) {
		a = createActivity(parent, "Folder");
		a.setVisible(true);
		this.lettoMode = lettoMode;
	}

	public void createLink(TestTreeNode parent, boolean lettoMode) {
		a = createActivity(parent, "InetLink");
		a.setVisible(true);
		a.setLinks(new InetLink());
		this.lettoMode = lettoMode;
	}

	/**
	 * Flips visibility, loads the activity into the dialog state through changeActivity, then
	 * saves at once without waiting for the dialog.
	 */
	public void toggleVisibility(Activity activity, boolean letto) {
		activity.setVisible(!activity.isVisible());
		changeActivity(activity, letto);
		saveActivity();
	}

	public void changeActivityById(int idActivity, boolean letto) {
		Activity act = Activity.find(idActivity, em);
		changeActivity(act, letto);
	}

	/**
	 * Loads an existing activity into the dialog state and opens the matching dialog. Outside
	 * letto mode the toolbar selection is first switched to tests. The activity is reloaded
	 * through the EntityManager by id, so later edits work on that instance rather than on the
	 * argument.
	 */
	public void changeActivity(Activity activity, boolean letto) {
		if (!letto) {
			Toolbar tb = ((Toolbar)moodle.findBean("tb"));
			tb.setSelection(SelTree.Test, null);
		}
		this.a = Activity.find(activity.getId(), em);
		LehrerKlasse lk = a.getLehrerKlasse();
		setBeurtConf(lk.getBeurteilungsKonfiguration(em));
		lettoMode = letto;
		if (a.isActivityTest()) {
			testBereiche = new TestBereiche((String)conf.get("testBereiche"), a.getTest());
			// The area definition string is read from the first test group only, so every group is
			// assumed to share the same areas.
			testBereich = a.getTest().getTestGruppe().get(0).getBereichsDefinitions();
			gruppierung = null;
			gruppenzahl = a.getTest().getTestGruppe().size() + "";
			if (a.getTest().getGruppierung()!=null && a.getKlassenBeurteilung()==null && a.getBeurteilung()==null) {
				// gruppierung setzen, wenn Gruppe mehrere Tests verbindet,
				// und der aktuelle nicht der Leader ist!
				gruppierung = a.getTest().getGruppierung();
				gruppenzahl = a.getTest().getTestGruppe().size() + "";
				// The other groupings of the same folder are loaded so the dialog can offer them
				// as targets.
				loadGruppierungen(a.getParent());
				if (gruppierung.getFirstTest()==null) {
					// gruppierungen ohne Test bleiben hängen -> daher Test anbinden!
					gruppierung.getTests().add(a.getTest());
				}
                if (gruppierung.getFirstTest().equals(a.getTest())) {
					// erster in der Gruppe muss zuerst versetzt werden
					gruppierungen.remove(a.getTest().getGruppierung());
					gruppierung = null;
				}
			}
			a.getTest().getMode();
			update("createTestDial", "openDialog('createTestDial');");
		} else if (a.isLink()) {
			PrimeFaces.current().ajax().update("createLink");
			PrimeFaces.current().executeScript("openDialog('createLink');");
		} else {
			PrimeFaces.current().ajax().update("createFolder");
			PrimeFaces.current().executeScript("openDialog('createFolder');");
		}
	}

	public void createTest(Activities folder) {
		createTest(folder, true);
	}

	/**
	 * Reloads the parent by id so the new activity hangs on a fresh instance. For a folder
	 * activity the class is read back from the new activity; any other Activities type leaves the
	 * parent unset and returns null.
	 */
	private LehrerKlasse setRefreshedParent(Activities folder, Activity a) {
		LehrerKlasse lk = null;
		if (folder instanceof Activity) {
			Activity x = (Activity) folder;
			x = Activity.find(x.getId(),em);
			a.setParentFolder(x);
			lk = a.getLehrerKlasse();
		} else if (folder instanceof LehrerKlasse) {
			lk = (LehrerKlasse)folder;
			lk = LehrerKlasse.find(lk.getId(),em);
			a.setLehrerKlasse(lk);
		}
		return lk;
	}

	/**
	 * The parent must be set before setTest, because setTest calls onChangeTestmode, which reads
	 * a.getLehrerKlasse().
	 */
	public void createTest(Activities folder, boolean lettoMode) {
		loadGruppierungen(folder);
		a = new Activity();
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name","Test").getSingleResult();
		a.setActivityType(type);
		LehrerKlasse lk = setRefreshedParent(folder, a);
		setTest();
		this.lettoMode = lettoMode;
		testBereiche = new TestBereiche((String)conf.get("testBereiche"), null);
		if (lk!=null) {
			setBeurtConf(lk.getBeurteilungsKonfiguration(em));
		}
	}

	/**
	 * Attaches a fresh Test to a and prepares it. Applying defaults and calling onChangeTestmode
	 * make sure at least one group named "Gruppe 1" exists. gruppenzahl is then taken from the
	 * actual group count, so onChangeTestGruppe only runs changeBereich. Finally the dialog is
	 * opened.
	 */
	private void setTest() {
		Test t = new Test();
		t.setMode(confApplication.getOnlineTests().get(0));	// so kann nicht nullpointerexception entstehen
		a.setTest(t);
		// The back-reference must be set before loadTestDefault, which calls
		// t.getActivity().setVisible.
		t.setActivity(a);
		gruppierung = null;
		loadTestDefault(t);
		onChangeTestmode();
		gruppenzahl = a.getTest().getTestGruppe().size() + "";
		onChangeTestGruppe();
		PrimeFaces.current().ajax().update("createTestDial");
		PrimeFaces.current().executeScript("openDialog('createTestDial');");

	}

	// löscht Verbindung einer Frage q zu Testgruppe g
	public void delTestQuestion(TestFrage q, TestGruppe g) {
		// Nothing happens without a current activity or test.
		if (a==null) return;
		Test t = a.getTest();
		if (t==null) return;
		// The question is removed only from that group, and its back-reference is cleared only
		// when it was really contained.
		if (g.getTestFragen().contains(q)) {
			g.getTestFragen().remove(q);
			q.setTestGruppe(null);
		}
	}

	public void selTestQuestion(TestFrage qu) {
		// The question is shown only when the "moodleweb" bean can be found.
		LettoWeb lettoWeb = (LettoWeb)moodle.findBean("moodleweb");
		if (lettoWeb==null) return;
		lettoWeb.showQuestion(qu.getQuestion());
	}

	public void validateTestDate(FacesContext context, UIComponent component, Object value) {
		// Rejects test dates outside the valid period of the class's school year.
		if (!a.getLehrerKlasse().getKlasse().isDateOK((Date)value)) {
			FacesMessage msg = new FacesMessage("Datum passt nicht zum Schuljahr");
			throw new ValidatorException(msg);
		}
	}
	public void validateTestName(FacesContext context, UIComponent component, Object value) {
		String val = (String) value;
		// Slashes and backslashes are rejected before the uniqueness check.
		if (val.contains("/") || val.contains("\\")) {
			throw new ValidatorException(new FacesMessage("Der Name darf keine Sonderzeichen enthalten!"));
		}
		// The name must be unique among the siblings in the parent folder; the activity itself is
		// skipped by id comparison.
		for (Activity x : a.getParent().getActivities()) {
			if (a.getId()!=x.getId() && x.getName()!=null && x.getName().equals(value)) {
				FacesMessage msg = new FacesMessage("Dieser Name wird schon verwendet!");
				throw new ValidatorException(msg);
			}
		}

	}
	/**
	 * Runs when the test mode changes. The activity is auto-renamed only when its name is null or
	 * contains the name of any online-test mode, so custom names survive. For example, with 2
	 * existing tests of mode "X" in the class, the name becomes "3. X". A null mode falls back to
	 * the first online-test mode without renaming. Each call resets the test date to now and makes
	 * sure one group exists, then applies the mode's defaults.
	 */
	public void onChangeTestmode() {
		LehrerKlasse lk = a.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
		BeurteilungsartGlobal testArt = a.getTest().getMode();
		int anz = Activity.getTestAnz(lk, testArt);
		Beurteilungsart tba = conf.getBeurteilungsart(testArt, null, false);
		boolean found = false;
		for (BeurteilungsartGlobal ba: confApplication.getOnlineTests()) {
			if (a.getName()==null || a.getName().contains(ba.getName())) {
				found = true;
				break;
			}
		}
		if (found && testArt!=null) a.setName(++anz + ". " + testArt.getName());
		Test t = a.getTest();
		t.setMode(testArt!=null ? testArt : confApplication.getOnlineTests().get(0));
		t.setBeurteilungsart(tba);
		a.setVisible(t.isVisible());
		gruppenzahl = a.getTest().getTestGruppe().size() + "";
		t.setTestDatum(new Date());
		if (t.getTestGruppe().size()==0) {
			TestGruppe g = new TestGruppe();
			g.setGruppenName("Gruppe 1");
			g.setTest(t);
			t.getTestGruppe().add(g);
		}
		loadTestDefault(t);
	}
	/**
	 * Applies testBereich to every group's areas (sub-TestGruppen). It refuses if any group
	 * already holds questions. Surplus areas beyond the new count are dropped only when they hold
	 * no questions; otherwise it shows an error.
	 */
	public void changeBereich() {
		Test t = a.getTest();
		if (testBereich==null) testBereich = "";
		String[] bereicheArray = testBereich.split(",");
		// An empty string still splits into one element, so it is mapped to zero areas here.
		int len = testBereich.isEmpty() ? 0 : bereicheArray.length;
		for (TestGruppe g : t.getTestGruppe()) {
			if (g.getTestFragen().size()>0) {
				Msg.err("In einer Testgruppe sind Fragen definiert!","Bereiche können nur dann angelegt werden, wenn alle Testgruppen keine Fragen enthalten!");
				return;
			}
			if (g.getBereiche().size()>len) {
				// leere Bereiche kann man wegsteichen
				boolean empty = true;
				for (int i=len ; i<g.getBereiche().size(); i++) {
					if (g.getBereiche().get(i).getTestFragen().size()>0) empty=false;
				}
				if (!empty) {
					Msg.err("Es sind zu viele Bereiche für diese Definition in der aktuellen Testgruppe definiert!", "Bitte korrigieren Sie zuerst die Bereiche in den Testgruppen!");
					return;
				} else {
					// leere bereiche weg streichen
					while (len<g.getBereiche().size()) g.getBereiche().remove(len);
				}
			}
		}

		int i=0;
		// With no definitions, only the trimming above applies.
		if (len==0) return;
		for (String ber : bereicheArray) {
			// For example, "A-60-50" gives the name "A", 60.0 percent and a pass mark of 50.0;
			// missing or unparsable parts stay 0.0 through the empty catches.
			String[] x = ber.split("-");            // str ist also bereiche mit % und Bestehen-geteilt dann durch ,
			String bereich = x[0];
			double proz=0.0, minProz=0.0;
			try {
				proz = Double.parseDouble(x[1]);
			} catch (Exception e) {}
			try {
				minProz = Double.parseDouble(x[2]);
			} catch (Exception e) {}
			TestGruppe b;
			// Area i is reused when it exists, otherwise it is created and appended. Surplus areas
			// were trimmed and i counts up from 0, so the appended area lands at index i.
			for (TestGruppe g: t.getTestGruppe()) {
				if (g.getBereiche().size()>=i+1) {
					b = g.getBereiche().get(i);
				} else {
					b = new TestGruppe();
					b.setParent(g);
					g.getBereiche().add(b);
				}
				b.setGruppenName(bereich);
				b.setProzentBereich(proz);
				b.setProzentForPositiv(minProz);
			}
			i++;
		}
	}

	/**
	 * Saves first and stops if saving fails. A test bound to a class assessment switches to the
	 * class-assessment view. The test is then opened in the tree for editing its questions, with
	 * the first group shown.
	 */
	public void changeQuestions() {
		if (!saveActivity()) return;
		moodle m = this.m;
		BeurteilungsHandler beurteilungsHandler = (BeurteilungsHandler) moodle.findBean("beurteilung");
		if (a.getKlassenBeurteilung()!=null) {
			KlassenBeurteilungDTO kbDto = beurteilungsHandler.getKlassenBeurteilung();
			this.m.changeCurrentView("beurteilung/klassenbeurteilung","form_breadcrumbs,navigation_test","beurteilung","loadKlassenBeurteilung",kbDto);
		}
		TestTree testTree = ((TestTree)moodle.findBean("testtree"));
		testTree.update(a.getParent(),a);

		Test t = a.getTest();
		testTree.workWith(t,true);
		if (t.getTestGruppe().size()>0) {
			testTree.showGruppe(t.getTestGruppe().get(0),null, false);
		}
	}

	/**
	 * Persists the current activity and refreshes the UI. It returns false, leaving the dialog
	 * open, on a date outside the school period, missing rights or a transaction error. New
	 * activities (id 0) and edited ones take separate paths; only edited tests handle grouping
	 * changes.
	 */
	public boolean saveActivity() {

		if (a.getTest()!=null) {
			// Cache aktualisieren, unabhängig davon, ob etwas geändert wurde!
			ConfigApplication.services.testsService.clearTestCache(a.getTest().getId());
		}

		LehrerKlasse lk = a.getLehrerKlasse();
		boolean klassenBeurteilung = a.getKlassenBeurteilung() != null;
		boolean beurteilung = a.getBeurteilung() != null;

		//Test mit Pruefungszeitraum prüfen:
		if (a.isActivityTest() && !lk.getKlasse().isDateOK(a.getTest().getTestDatum())) {
			Msg.warn("Achtung: ", "Das Datum dieses Online-Tests liegt ausserhalb der Gültigkeit des aktuellen Semesters oder Schuljahres!");
			return false;
		}

		// An id of 0 marks an activity that has not been persisted yet.
		if (a.getId()==0) {
			// Neu
			LehrerKlasse.KatalogRechte rights = lk.checkRechte(l.getUser());
			if (rights==LehrerKlasse.KatalogRechte.keineRechte) {
				Msg.err("Sie dürfen in diesem Gegenstand keine Tests anlegen!", "");
				return false;
			}
			else if (rights==LehrerKlasse.KatalogRechte.fremdLehrer) {
				a.setErsteller(l.getUser());
			}
			if (gruppierung!=null) {
				a.getTest().setGruppierung(gruppierung);
			}
			ActivityMember par = null;
			// Only activities in the folder tree are added to their parent's list;
			// assessment-bound ones are reached through their assessment.
			if (!klassenBeurteilung && !beurteilung) {
				par = (ActivityMember) a.getParent();
				if (!par.getActivities().contains(a)) par.getActivities().add(a);
			}

			try {
				utx.begin();
				Beurteilung b = null;
				if (beurteilung) {
					b = a.getBeurteilung();
					// For a sub-assessment the top-level assessment is merged instead.
					if (b.getParent()!=null) b = b.getParent();
					b = em.merge(b);
				}
				if (klassenBeurteilung) {
					em.merge(a.getKlassenBeurteilung());
				} else if (par!=null) {
					par = em.merge(par);
				}
				// a is replaced by the instance returned from merge, so later reads use that
				// instance instead of the detached one.
				a = em.merge(a);
				utx.commit();
				// Individual assessments refresh the assessment handler and switch to the
				// assessment view.
				if (beurteilung) {
					BeurteilungsHandler bh = (BeurteilungsHandler) moodle.findBean("beurteilung");
					bh.setBeurteilung(b.toDto(bh.getBeurteilungsConfigDTO()));
					m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "showBeurteilungIndivid", b, true);
				}
				if (!beurteilung && !klassenBeurteilung && a.isActivityTest()) {
					// A new tree test reloads the tree category of its first group;
					// onChangeTestmode guarantees that group exists.
					TestGruppe g = a.getTest().getTestGruppe().get(0);
					TestTree testTree = ((TestTree)moodle.findBean("testtree"));
					testTree.reloadTestCat(g);
				}
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
				// Rollback failures are ignored; the original exception is logged and reported.
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
				}
				e.printStackTrace();
				Msg.warn("Fehler beim Anlegen des Tests", e.getStackTrace().toString());
				return false;
			}
		} else {
			// Änderung
			if (a.isActivityTest()) {
				ConfigApplication.services.testsService.clearTestCache(a.getTest().getId());
				Gruppierung oldGruppierung = a.getTest().getGruppierung();
				Gruppierung newGruppierung = null;
				List<Activity> changed = new Vector<>();
				changed.add(a);
				// A non-leading test is removed from its old grouping and either gets a new
				// grouping of its own or joins the chosen one. The old leader's activity is added
				// to the merge list because its grouping changed.
				if (!a.getTest().isMainTestInGroup()) {
					// nicht primärer Test
					if (gruppierung==null) {
						// war vorher Teil einer GruppierungTest, jetzt davon lösen, Gruppierung zum ersten ablegen
						changed.add(oldGruppierung.getFirstTest().getActivity());
						oldGruppierung.getTests().remove(a.getTest());
						newGruppierung = new Gruppierung();
						a.getTest().setGruppierung(newGruppierung);
						newGruppierung.getTests().add(a.getTest());
					} else {
						// nicht erster Test, nur Gruppierung wurde geändert
						changed.add(oldGruppierung.getFirstTest().getActivity());
						oldGruppierung.getTests().remove(a.getTest());
						a.getTest().setGruppierung(gruppierung);
						newGruppierung = gruppierung;
					}
				} else {
					// primärer Test
					if (gruppierung!=null) {
						// Gruppe wechseln
						try {
							utx.begin();
							Iterator<Test> i = oldGruppierung.getTests().iterator();
							while (i.hasNext()) {
								Test grTest = i.next();
								changed.add(grTest.getActivity());
								i.remove();
								grTest.setGruppierung(gruppierung);
								grTest = em.merge(grTest);
								gruppierung.getTests().add(grTest);
							}
							// Freigabe der alten Gruppe:
							oldGruppierung = em.merge(oldGruppierung);
							em.remove(oldGruppierung);
						    utx.commit();
						} catch (Exception e) {
							try {
								utx.rollback();
							} catch (IllegalStateException | SecurityException | SystemException e1) {
							}
							Msg.err(e.getMessage(),e.getStackTrace().toString());
							e.printStackTrace();
							return false;
						}
						newGruppierung = gruppierung;
						// The old grouping was deleted, so its tests are not re-marked below.
						oldGruppierung = null;
					} else {
						oldGruppierung = null;
					}
				}

				// a is merged separately first, so its entry is dropped from the list of other
				// changed activities.
				changed.remove(a);
				try {
					utx.begin();
					a = em.merge(a);
					for (Activity act : changed) {
						em.merge(act);
					}
					utx.commit();
					// A second transaction re-marks the attempts of the leading test in the new
					// and the old grouping. When a leading test keeps its grouping, both are null
					// and nothing is marked.
					utx.begin();
					try {
						if (newGruppierung!=null)
							newGruppierung.getFirstTest().markTestVersuche(em,false);
						if (oldGruppierung!=null)
							oldGruppierung.getFirstTest().markTestVersuche(em,false);
					} catch (Exception e) {
						e.printStackTrace();
						Msg.err("idTest=" + a.getTest().getId(),"");
						throw e;
					}
					utx.commit();
				} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
						| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(),e.getStackTrace().toString());
					e.printStackTrace();
					return false;
				}
			} else {
				// Folders and links only need a single merge.
				try {
					utx.begin();
					a = em.merge(a);
					utx.commit();
				} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
						| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(),e.getStackTrace().toString());
					e.printStackTrace();
					return false;
				}
			}
		}
		// Assessment types configured for it get empty attempt records right after saving.
		if (a.getTest()!=null && a.getTest().getBeurteilungsart()!=null && a.getTest().getBeurteilungsart().getBeurteilungsart().isTestversuchAnlegen()) {
			ConfigApplication.services.testsService.insertEmptyVersuche(a.getTest().getId());
		}

		// The view refreshed after saving depends on the mode: the assessment handler in
		// assessment mode, the current view in letto mode, otherwise the test tree with the first
		// question of the first group (or null).
		if (beurteilungsMode) {
			moodle m = this.m;
			BeurteilungsHandler beurteilungsHandler = (BeurteilungsHandler) moodle.findBean("beurteilung");
			if (a.getKlassenBeurteilung()!=null) {
				beurteilungsHandler.reloadKlassenbeurteilung();
			} else {
				beurteilungsHandler.setActivity(a.getId(),a.getName());
			}
			PrimeFaces.current().ajax().update("main");
		} else {
			if (lettoMode) {
				m.loadCurrentView();
				PrimeFaces.current().ajax().update("main");
			} else {
				TestTree testTree = ((TestTree)moodle.findBean("testtree"));
				testTree.update(a.getParent(), a);

				Test t = a.getTest();
				if (t!=null) {
					testTree.workWith(t,true);
					if (t.getTestGruppe().size()>0) {
						testTree.showGruppe(t.getTestGruppe().get(0),null, false);
					}
					List<TestGruppe> gr = t.getTestGruppe();
					Question q = null;
					if (gr != null && gr.size()>0) {
						List<TestFrage> tf = gr.get(0).getTestFragen();
						if (tf != null && tf.size()>0) {
							q = tf.get(0).getQuestion();
						}
					}
					moodleWeb.showQuestion(q);
				}
				testTree.setUsedQuestions(lk);
				update("treeTests:testTree,questionListForm,toolbarForm:beurtButt,msg,questionHeader",null);
			}
		}
		// The dialog is closed only on success; every failure path returns before this line.
		PrimeFaces.current().executeScript("PF('createTestDial').hide();") ;
		return true;
	}

	/**
	 * Updates each comma-separated component id and runs the script only when it is non-empty.
	 */
	public void update(String ids, String execute) {
		String[] upd = ids.split(",");
		PrimeFaces.current().ajax().update(Arrays.asList(upd));
		if (execute!=null && execute.length()>0) PrimeFaces.current().executeScript(execute);
	}

	public List<GroupModes> getGroupModes() {
		return Arrays.asList(GroupModes.values());
	}


	/**
	 * Resizes the group list to gruppenzahl, then applies the areas again so new groups get them.
	 * For example, going from 3 groups to "1" removes indexes 2 and 1; going from 1 to "3" adds
	 * "Gruppe 2" and "Gruppe 3".
	 */
	public void onChangeTestGruppe() {
		if (a==null) return;
		Test t = a.getTest();
		if (t==null) return;
		int anz = Integer.parseInt(gruppenzahl);
		if (t.getTestGruppe().size()>anz) {
			int i=t.getTestGruppe().size()-1;
			while (i>=anz) {
				t.getTestGruppe().remove(i--);
			}
		} else {
			for (int k=t.getTestGruppe().size() ; k<anz ; k++) {
				TestGruppe g = new TestGruppe();
				g.setGruppenName("Gruppe " + (k+1));
				g.setTest(t);
				t.getTestGruppe().add(g);
			}
		}
		changeBereich();
	}

	// Konfiguration für Onlinetests
	public void loadDefaultConfig() {
		// Reads entries separated by "<x>", each as "modeName=json". The split limit of 2 keeps
		// any '=' inside the JSON. Entries whose name matches no online-test mode are skipped.
		defaultConfig = new HashMap<>();
		String defConf = (String)conf.get("defaultTestConfig");
		if (defConf==null) return;
		for (String d : defConf.split("<x>")) {
			String[] y = d.split("=", 2);
			BeurteilungsartGlobal ba = null;
			try {
				for (BeurteilungsartGlobal c: confApplication.getOnlineTests()) {
					if (c.getName().equals(y[0])) {
						ba = c;
						break;
					}
				}
			} catch (Exception e) {}
			if (ba==null) continue;
			defaultConfig.put(ba,new JSONObject(y[1]));
		}
	}


	/**
	 * Writes defaultConfig back in the format loadDefaultConfig reads. Entry order follows HashMap
	 * iteration, and the change is recorded for the current user.
	 */
	public void storeDefaultConfig() {
		String defConf ="";
		for (BeurteilungsartGlobal key : defaultConfig.keySet()) {
			String k = key.getName() +  "=" + defaultConfig.get(key);
			if (defConf.length()>0) defConf += "<x>";
			defConf += k;
		}
		conf.set("defaultTestConfig",defConf,l.getUser());
	}

	/**
	 * Takes the current dialog settings as the new default for this test's mode and persists them
	 * at once. loadTestDefault reads back only part of these keys: the grouping mode, areas and
	 * Beurteilungsart are stored but not applied.
	 */
	public void changeDefaultConfig() {
		Test t = a.getTest();
		if (t==null) return;
		JSONObject j = new JSONObject();
		j.put("gewichtung", t.getGewichtung());
		j.put("visible", a.isVisible());
		j.put("fragenMischen", t.isFragenMischen());
		j.put("antwortMischen", t.isAntwortMischen());
		j.put("fixReihenfolge", t.isFixReihenfolge());
		if (t.getGruppierung()!=null) j.put("gruppenModus", t.getGruppierung().getGruppenModus());
		j.put("feedback",t.getFeedback());
		j.put("testBereiche",testBereich);
		j.put("password",t.getPassword());
		j.put("dontLeave",t.isDontLeave());
		j.put("beurteilungsart",t.getBeurteilungsart());
		j.put("abzugBeiMehrfachantwort",t.isAbzugBeiMehrfachantwort());
		defaultConfig.put(t.getMode(), j);
		storeDefaultConfig();
	}

	/**
	 * Applies the stored defaults of the test's mode, if any exist. The JSONObject getters throw
	 * when a key is missing, so every stored entry must contain all keys read here. The test must
	 * already be linked to its activity.
	 */
	public void loadTestDefault(Test t) {
		if (t==null) return;
		if (t.getMode()==null) return;
		if (!defaultConfig.containsKey(t.getMode())) return;
		JSONObject j = defaultConfig.get(t.getMode());
		t.setGewichtung(j.getDouble("gewichtung"));
		t.getActivity().setVisible(j.getBoolean("visible"));
		t.setFragenMischen(j.getBoolean("fragenMischen"));
		t.setAntwortMischen(j.getBoolean("antwortMischen"));
		t.setFixReihenfolge(j.getBoolean("fixReihenfolge"));
		t.setFeedback(j.getEnum(FeedbackMode.class,"feedback"));
		t.setPassword(j.getString("password"));
		t.setDontLeave(j.getBoolean("dontLeave"));
		t.setAbzugBeiMehrfachantwort(j.getBoolean("abzugBeiMehrfachantwort"));
	}

	public void checkPdfForStudents() {
	}

	public ShowTestResults[] loadShowTestResults() {
		return ShowTestResults.values();
	}

	// Getter & Setter

	public Activity getA() { return a; }
	public void setA(Activity a) { this.a = a; }
	public String getGruppenzahl() { return gruppenzahl; }
	public void setGruppenzahl(String gruppenzahl) { this.gruppenzahl = gruppenzahl; }
	public boolean isLettoMode() { return lettoMode; }
	public void setLettoMode(boolean lettoMode) { this.lettoMode = lettoMode; }
	public boolean isBeurteilungsMode() { return beurteilungsMode; }
	public void setBeurteilungsMode(boolean beurteilungsMode) { this.beurteilungsMode = beurteilungsMode; }
	public List<Gruppierung> getGruppierungen() { return gruppierungen; }
	public void setGruppierungen(List<Gruppierung> gruppierungen) { this.gruppierungen = gruppierungen; }
	public Gruppierung getGruppierung() { return gruppierung; }
	public void setGruppierung(Gruppierung gruppierung) { this.gruppierung = gruppierung; }
	public BeurteilungsConfig getBeurtConf() { return beurtConf; }
	public void setBeurtConf(BeurteilungsConfig beurtConf) { this.beurtConf = beurtConf; }
	public String getTestBereich() { return testBereich; }
	public void setTestBereich(String testBereich) { this.testBereich = testBereich; }
	public TestBereiche getTestBereiche() { return testBereiche;	}
	public void setTestBereiche(TestBereiche testBereiche) { this.testBereiche = testBereiche; }


}
