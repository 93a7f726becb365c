/*
 * JPA entity for the "tests" table: it holds the settings of a test that belongs to an Activity.
 * These settings are the grading scheme, the mode, points, weight, the optional start/stop window
 * and the shuffle, unit and display options. Each Test owns its TestVersuch and TestGruppe rows
 * and deletes them with itself, and it can share a Gruppierung with other tests so that their
 * attempts are evaluated together. Grades come from getNote and getNoteZiffer, which fall back to
 * a built-in five-step scheme. The XML constructor reads one element's children into the fields,
 * and toXML writes them back in a fixed order. copy and clone produce an unsaved duplicate.
 */
package daten.database;

import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.LettoConfigDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
  Stellt einen Test (Versuch) dar
 */
@SuppressWarnings("hiding")
@Entity
@Table(name="tests")
@NamedQueries({
	// Test.findID binds the named parameter "id" and is used by find. The native query
	// Test.TestsForBeurteilung takes a collection of test ids and returns distinct rows ordered by
	// test date, then by the activity's list order. The mapping below passes twelve columns per
	// row to the TestDTO constructor.
	@NamedQuery(name="Test.findAll", query="SELECT t FROM Test t"),
	@NamedQuery(name="Test.findID", query="SELECT t FROM Test t where t.id = :id")
})
@NamedNativeQuery(
		name="Test.TestsForBeurteilung",
		query="select distinct t.id, a.id, a.idLk, t.gewichtung, t.punkte, a.name, a.path, mo.name, glob.name, t.testDatum, "
				+ "g.id, g.gruppenModus from activity a join tests t on a.idTest = t.id join beurteilungsartGlobal mo on "
				+ "mo.id = t.MODE_ID left join gruppierung g on g.id = t.idGruppierung  left join beurteilungsart b on "
				+ "t.BEURTEILUNGSART_ID = b.id left join beurteilungsartGlobal glob on glob.id = b.idBeurteilungsart "
				+ "where t.id in :ids order by t.TESTDATUM, a.activities_ORDER",
		resultSetMapping="TestBeurteilungDTO"
)
@SqlResultSetMapping(
		name="TestBeurteilungDTO",
		classes={
				@ConstructorResult(
						targetClass=TestDTO.class,
						columns={
								@ColumnResult(name="idTest"),
								@ColumnResult(name="idActivity"),
								@ColumnResult(name="idLk"),
								@ColumnResult(name="gewicht"),
								@ColumnResult(name="punkteSoll"),
								@ColumnResult(name="name"),
								@ColumnResult(name="parentFolder"),
								@ColumnResult(name="beurteilungsart"),
								@ColumnResult(name="beurteilungsschema"),
								@ColumnResult(name="datum"),
								@ColumnResult(name="idGruppe"),
								@ColumnResult(name="gruppenModus")
						}
				)
		}
)

public class Test implements Serializable, IdEntity, XMLsaveable, TestTreeObject {
	// Used as the element name for both the opening and the closing tag in toXML.
	public final static String XMLTAG = "Test";
	// Returns every FeedbackMode constant as a fixed-size list, whatever this test's feedback
	// field holds.
	public List<FeedbackMode> getFeedbackModes() {
		return Arrays.asList(FeedbackMode.values());
	}

	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	// When this is null, getNote and getNoteZiffer grade with getDefaultBeurteilungsart instead.
	@ManyToOne
	private Beurteilungsart beurteilungsart = null;
	// Several tests can point to one Gruppierung. getKatalogTestVersuche and markTestVersuche
	// query attempts across all tests that share it, and persist/merge cascade to it.
	@ManyToOne(cascade={CascadeType.PERSIST, CascadeType.MERGE})
	@JoinColumn(name="idGruppierung")
	private Gruppierung gruppierung;
	// This is the inverse side, so the foreign key is owned by Activity.test. getName and getPath
	// read through this field.
	@OneToOne(mappedBy = "test")
	private Activity activity;
	// orphanRemoval deletes an attempt once it leaves this list. CascadeOnDelete lets EclipseLink
	// rely on the database to delete dependent rows.
	@OneToMany(mappedBy = "test", cascade= CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestVersuch> testVersuche = new ArrayList<TestVersuch>();
	@OneToMany(mappedBy = "test", cascade= CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestGruppe> testGruppe = new ArrayList<TestGruppe>();
	// Used only by copy, hashCode and the accessors; neither toXML nor the XML constructor touches
	// it.
	private int modus;
	
	// Any accessor that reads mode handles null with a default: test mode on, one allowed attempt,
	// not visible, check not possible, empty name and abbreviation.
	@ManyToOne
	private BeurteilungsartGlobal mode;
	private int punkte;
	@Temporal(TemporalType.TIMESTAMP)
	private Date testDatum;
	private int testNr;
	private double gewichtung = 1.0d;
	@Column(length=200)
	String beschreibung;
	
	// start and stop only switch on the lower and upper bound checks of isAvailable; the bounds
	// themselves are testStart and testStop.
	boolean start = false;
	boolean stop = false;
	@Temporal(TemporalType.TIMESTAMP)
	Date testStart;
	@Temporal(TemporalType.TIMESTAMP)
	Date testStop;
	
	private boolean begrenzung = false;
	private int dauer = 0;
	private boolean fragenMischen = true;		// Optionen beim Test
	private boolean antwortMischen= true;
	private boolean fixReihenfolge = false;
	@Column(name = "PDFFORSTUDENT")
	private boolean pdfForStudent = false;		// Student kann sich den Test als PDF herunterladen
	
	@Column(name = "ONRAMP")
	private boolean onRamp = false;
	private boolean abzugBeiMehrfachantwort = false;
	private boolean globalUnits = true;
	private int showUnits = 0;
	private int unitGradingType = 2;
	private double unitPenalty = 0.1;
	private int unitsLeft = 0;

	// Copied by copy but neither written by toXML nor read by the XML constructor. The same holds
	// for dontLeave, focuslostOnSizeChange, pdfForStudent, onRamp, feedback and testResults.
	private String password = "";
	private boolean dontLeave = false;

	private boolean focuslostOnSizeChange = false;

	// Both enums are stored by ordinal, so reordering or inserting constants in FeedbackMode or
	// ShowTestResults changes the meaning of rows already stored.
	@Enumerated(EnumType.ORDINAL)
	private FeedbackMode feedback = FeedbackMode.NoFeedback;
	@Enumerated(EnumType.ORDINAL)
	private ShowTestResults testResults =  ShowTestResults.KEINE_ERGEBNISSE;


	// Every new Test starts with its own empty Gruppierung. Because of the persist cascade, it is
	// saved with the test unless setGruppierung replaces it first.
	public Test() {
		gruppierung = new Gruppierung();
	}


	@Override
	public String getName() {
		// Throws if no activity is attached, unlike getPath, which turns any exception into an
		// empty string.
		return getActivity().getName();
	}

	@Override
	public String getPath(User curUser) {
		try {
			return getActivity().getPath(curUser);
		} catch (Exception e) {
			return "";
		}
	}

	// Without a grouping, this returns catalog attempts with positive target points for this test
	// alone. With a grouping, it returns such attempts from every test that shares the same
	// Gruppierung.
	public List<TestVersuch> getKatalogTestVersuche(EntityManager em) {
		if (gruppierung == null) 
			return em.createQuery("select v from TestVersuch v where v.test = :Test and v.punkteSoll > 0 and v.usedForKatalog = true", TestVersuch.class).setParameter("Test", this).getResultList();
		return em.createQuery("select v from TestVersuch v join v.test t join t.gruppierung g where t.gruppierung = :Gruppierung and v.punkteSoll > 0 and v.usedForKatalog = true", TestVersuch.class).setParameter("Gruppierung", gruppierung).getResultList();
	}

	// Without a grouping, or with a grouping that lists no tests, a test counts as the main one.
	// Otherwise it is the main test only if it equals getFirstTest, and equals compares ids.
	public boolean isMainTestInGroup() {
		if (gruppierung==null) return true;
		if (gruppierung.getTests().size()==0) return true;
		return gruppierung.getFirstTest().equals(this);
	}

	/** markiert fuer jeden Schueler der Klasse die Versuche aller Tests der Gruppierung */
	public void markTestVersuche(EntityManager em, boolean calcSum) {
		// With no grouping nothing is marked.
		Gruppierung gruppe = getGruppierung();
		if (gruppe==null) return;

		// Walks every student of the class behind activity → LehrerKlasse → Klasse. For each
		// student it loads that user's attempts across all tests of the grouping and lets
		// TestVersuch.markVersuch mark them, optionally with sums.
		for (SchuelerKlasse sk : getActivity().getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
			List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :Gruppierung and v.user = :User", TestVersuch.class).setParameter("Gruppierung", gruppe).setParameter("User", sk.getUser()).getResultList();
			if (gruppe==null) gruppe = new Gruppierung();
			TestVersuch.markVersuch(versuche, gruppe, calcSum);
		}
	}

	// The new Test() passed in already holds a fresh Gruppierung, so a clone never shares the
	// source's grouping. The activity and the attempts are not carried over.
	@Override
	public Test clone() {
		return copy(this, new Test());
	}

	// Resets id to 0 so that persisting dest creates a new row. mode and beurteilungsart are
	// shared references, not duplicates. Each TestGruppe is cloned with dest as its parent and
	// appended to any groups dest already has.
	public static Test copy(Test source, Test dest) {
		dest.id = 0;
		dest.mode = source.mode;
		dest.abzugBeiMehrfachantwort = source.abzugBeiMehrfachantwort;
		dest.antwortMischen = source.antwortMischen;
		dest.begrenzung = source.begrenzung;
		dest.beschreibung = source.beschreibung;
		dest.beurteilungsart = source.beurteilungsart;
		dest.dauer = source.dauer;
		dest.fragenMischen = source.fragenMischen;
		dest.globalUnits = source.globalUnits;
		dest.modus = source.modus;
		dest.punkte = source.punkte;
		dest.showUnits = source.showUnits;
		dest.start = source.start;
		dest.stop = source.stop;
		dest.testDatum = source.testDatum;
		dest.testNr = source.testNr;
		dest.testStart = source.testStart;
		dest.testStop = source.testStop;
		dest.unitGradingType = source.unitGradingType;
		dest.unitPenalty = source.unitPenalty;
		dest.unitsLeft = source.unitsLeft;
		dest.password = source.password;
		dest.dontLeave = source.dontLeave;
		dest.focuslostOnSizeChange = source.focuslostOnSizeChange;
		dest.testResults = source.testResults;
		dest.gewichtung = source.gewichtung;
		dest.fixReihenfolge = source.fixReihenfolge;
		dest.feedback = source.feedback;
		dest.pdfForStudent = source.pdfForStudent;
		dest.onRamp = source.onRamp;
		for (TestGruppe g : source.testGruppe)
			dest.testGruppe.add(g.clone(dest));
		return dest;
	}

	public static Test find(long id, EntityManager em) {

		// Evicts the whole shared cache of the factory, for every entity type and not just tests,
		// so the query below reads current database state. getSingleResult throws when no test has
		// this id.
		em.getEntityManagerFactory().getCache().evictAll(); // sorgt dafür das alles direkt auf der DB ist
		return (Test)em.createNamedQuery("Test.findID").setParameter("id", id).getSingleResult();
	}

	// Equality depends only on the id. Two unsaved tests, both with id 0, therefore compare equal.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Test t = (Test) obj;
		return t.getId() == id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, activity, modus);
	}

	// Both bounds are exclusive. With start set and testStart at 09:00, a date of 08:59 gives
	// false and exactly 09:00 gives true. A null bound, or a cleared start/stop flag, leaves that
	// side open.
	public boolean isAvailable(Date date) {
		if (start) {
			if ((testStart != null) && (date.before(testStart)))
				return false;
		}
		if (stop) {
			if ((testStop != null) && (date.after(testStop)))
				return false;
		}
		return true;
	}

	// A test counts as test mode only when its mode allows exactly one attempt; a missing mode is
	// treated the same way.
	public boolean isTestMode() {
		return mode==null?true:(mode.getErlaubteVersuche()==1);
	}

	public boolean isVisible() {
		return mode==null?false:mode.isVisible();
	}

	public String getModeName() {
		return mode==null?"":mode.getName();
	}

	public String getModeAbk() {
		return mode==null?"":mode.getAbk();
	}

	/** holt die Beurteilung aus dem Beurteilungsschema */
	public String getNote(double proz) {
		// Grades with the built-in five-step scheme when no scheme is attached.
		Beurteilungsart beurteilungsart = this.beurteilungsart;
		if (beurteilungsart == null) {
			beurteilungsart = getDefaultBeurteilungsart();
		}
		Bewertungen bew = beurteilungsart.getBewertung(proz);
		// When the scheme has no entry for the percentage, a fixed message is returned, whereas
		// getNoteZiffer returns an empty string in that case.
		return bew!=null?bew.getText():"Beurteilung für diesen Test nicht gesetzt";
	}

	/** holt die Bewertung aus dem Beurteilungsschema */
	public String getNoteZiffer(double proz) {
		// Same fallback as getNote, but returns the entry's symbol rather than its text.
		Beurteilungsart beurteilungsart = this.beurteilungsart;
		if (beurteilungsart == null) {
			beurteilungsart = getDefaultBeurteilungsart();
		}
		Bewertungen bew = beurteilungsart.getBewertung(proz);
		return bew!=null?bew.getSymbol():"";
	}

	/**
	 * Gibt das Standard 5 teilige Beurteilungsschemar zurück in der Homogenisierten
	 * Form
	 * 
	 * @return das Beurteilungsschema
	 */
	public Beurteilungsart getDefaultBeurteilungsart() {
		// Builds a new, unsaved Beurteilungsart on every call, with five Bewertungen labelled "1"
		// to "5". Each entry carries two percentage values and points back to the scheme as its
		// parent.
		Beurteilungsart result = new Beurteilungsart();
		result.getBewertungen().add(new Bewertungen("1", "Sehr Gut", 100.0D, 88.5010D, result));
		result.getBewertungen().add(new Bewertungen("2", "Gut", 82.0D, 75.0010D, result));
		result.getBewertungen().add(new Bewertungen("3", "Befriedigend", 68.0D, 62.5010D, result));
		result.getBewertungen().add(new Bewertungen("4", "Genügend", 57.0D, 50.0010D, result));
		result.getBewertungen().add(new Bewertungen("5", "Nicht Genügend", 38.5D, 0.0D, result));
		return result;
	}


	public int getErlaubteVersuche() {
		return mode==null?1:mode.getErlaubteVersuche();
	}

	public boolean isCheckPossible() {
		return mode==null?false:mode.isCheckPossible();
	}

	public List<TestVersuch> getTestVersuche() {
		return testVersuche;
	}

	// Sorts the mapped collection itself, so the list returned by getTestVersuche is reordered as
	// well.
	public List<TestVersuch> getTestVersucheSorted() {
		Collections.sort(testVersuche, new TestVersuchNameComparator());
		return testVersuche;
	}

	// Returns the first group whose name equals the argument, or null; a null name throws.
	public TestGruppe getTestGruppe(String name) {
		for (TestGruppe g : testGruppe)
			if (name.equals(g.getGruppenName()))
				return g;
		return null;
	}


	// Orders attempts by their users' names through User.compareName. Any exception, for example
	// from a missing user, makes the pair count as equal.
	public static class TestVersuchNameComparator implements Comparator<TestVersuch> {
		@Override
		public int compare(TestVersuch o1, TestVersuch o2) {
			try {
				return User.compareName(o1.getUser(), o2.getUser());
			} catch (Exception e) {
				return 0;
			}
		}
	}

	// ++++++++++++++++++++++++++++ XML Konstruktoren und ähnliches +++++++++++++++++++++++++++
	public Test(Activity parent, Node element, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		// Unknown child elements are ignored, and a later element with the same tag overwrites an
		// earlier one.
		NodeList children = element.getChildNodes();
		// Set before the loop because the visibility check below hides the parent activity through
		// getActivity.
		activity = parent;
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("abzugBeiMehrfachantwort"))
					abzugBeiMehrfachantwort = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("antwortMischen"))
					antwortMischen = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("begrenzung"))
					begrenzung = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("beschreibung"))
					beschreibung = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("BeurteilungsArt"))
					beurteilungsart = (new Beurteilungsart(node, conf, null, null));
				// Runs for every child element once a scheme has been read. With Sichtbarkeit 2,
				// an invisible scheme hides the parent activity.
				if (conf.getInt("Sichtbarkeit") == 2 && beurteilungsart != null) {
					if (!beurteilungsart.getBeurteilungsart().isVisible()) {
						this.getActivity().setVisible(false);
					}
				}
				if (node.getNodeName().equals("dauer"))
					dauer = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("fixReihenfolge"))
					fixReihenfolge = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("fragenMischen"))
					fragenMischen = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("gewichtung"))
					gewichtung = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("globalUnits"))
					globalUnits = XMLnode.getBooleanNode(node);
				gruppierung = new Gruppierung();
				if (node.getNodeName().equals("beurteilungsartglobal"))
					mode = new BeurteilungsartGlobal(node, conf);
				if (node.getNodeName().equals("punkte"))
					punkte = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("showUnits"))
					showUnits = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("start"))
					start = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("stop"))
					stop = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("testDatum")) testDatum = XMLnode.getDateNode(node);
				// Each group receives this test as its parent and is appended to the groups
				// already read.
				if (node.getNodeName().equals("TestGruppe"))
					testGruppe.add(new TestGruppe(this, node, conf, lettoConfigDto));
				if (node.getNodeName().equals("testNr")) 
					testNr = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("testStart")) 
					testStart = XMLnode.getDateNode(node);
				if (node.getNodeName().equals("testStop"))
					testStop = XMLnode.getDateNode(node);
				if (node.getNodeName().equals("unitGradingType"))
					unitGradingType = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("unitPenalty"))
					unitPenalty = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("unitsLeft"))
					unitsLeft = XMLnode.getIntNode(node);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Writes child elements in the order the XML constructor can read them. Nested objects
		// write their own elements, null dates are left out, and attempts are added only when
		// ExportAll is above 0.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		// The id is always exported as 0 rather than the real id.
		xml.add(XMLnode.XMLInt(tabs + 1, "id", 0L));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "abzugBeiMehrfachantwort", abzugBeiMehrfachantwort));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "antwortMischen", antwortMischen));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "begrenzung", begrenzung));
		xml.add(XMLnode.XMLCData(tabs + 1, "beschreibung", beschreibung));
		// With no scheme, no BeurteilungsArt element is written, so a re-import leaves the scheme
		// null and grading uses the default scheme.
		if (beurteilungsart != null)
			beurteilungsart.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLInt(tabs + 1, "dauer", dauer));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "fixReihenfolge", fixReihenfolge));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "fragenMischen", fragenMischen));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewichtung", gewichtung));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "globalUnits", globalUnits));
		// With no mode, no beurteilungsartglobal element is written, so a re-import leaves mode
		// null and its accessors fall back to their defaults.
		if (mode != null)
			mode.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLInt(tabs + 1, "punkte", punkte));
		xml.add(XMLnode.XMLInt(tabs + 1, "showUnits", showUnits));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "start", start));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "stop", stop));
		if (testDatum != null)
			xml.add(XMLnode.XMLDate(tabs + 1, "testDatum", testDatum));
		for (TestGruppe tg : testGruppe)
			tg.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLInt(tabs + 1, "testNr", testNr));
		if (testStart != null)
			xml.add(XMLnode.XMLDate(tabs + 1, "testStart", testStart));
		if (testStop != null)
			xml.add(XMLnode.XMLDate(tabs + 1, "testStop", testStop));
		xml.add(XMLnode.XMLInt(tabs + 1, "unitGradingType", unitGradingType));
		xml.add(XMLnode.XMLDouble(tabs + 1, "unitPenalty", unitPenalty));
		xml.add(XMLnode.XMLInt(tabs + 1, "unitsLeft", unitsLeft));
		// Wenn man alles exportiert dann gehören auch alle Versuche mit dabei
		if (conf.getInt("ExportAll") > 0)
			for (TestVersuch v : testVersuche)
				v.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public int getId() {
		return id;
	}

	public Beurteilungsart getBeurteilungsart() {
		return beurteilungsart;
	}

	public Gruppierung getGruppierung() {
		return gruppierung;
	}

	public Activity getActivity() {
		return activity;
	}

	// Returns the mapped list itself, so adding or removing groups here changes what is persisted.
	public List<TestGruppe> getTestGruppe() {
		return testGruppe;
	}

	public int getModus() {
		return modus;
	}

	public BeurteilungsartGlobal getMode() {
		return mode;
	}

	public int getPunkte() {
		return punkte;
	}

	public Date getTestDatum() {
		return testDatum;
	}

	public int getTestNr() {
		return testNr;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public boolean isStart() {
		return start;
	}

	public boolean isStop() {
		return stop;
	}

	public Date getTestStart() {
		return testStart;
	}

	public Date getTestStop() {
		return testStop;
	}

	public boolean isBegrenzung() {
		return begrenzung;
	}

	public int getDauer() {
		return dauer;
	}

	public boolean isFragenMischen() {
		return fragenMischen;
	}

	public boolean isAntwortMischen() {
		return antwortMischen;
	}

	public boolean isFixReihenfolge() {
		return fixReihenfolge;
	}

	public boolean isPdfForStudent() {
		return pdfForStudent;
	}

	public boolean isOnRamp() {
		return onRamp;
	}

	public boolean isAbzugBeiMehrfachantwort() {
		return abzugBeiMehrfachantwort;
	}

	public boolean isGlobalUnits() {
		return globalUnits;
	}

	public int getShowUnits() {
		return showUnits;
	}

	public int getUnitGradingType() {
		return unitGradingType;
	}

	// Defaults to 0.1 for a new test; the XML constructor keeps that default when no unitPenalty
	// element is present.
	public double getUnitPenalty() {
		return unitPenalty;
	}

	public int getUnitsLeft() {
		return unitsLeft;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDontLeave() {
		return dontLeave;
	}

	public boolean isFocuslostOnSizeChange() {
		return focuslostOnSizeChange;
	}

	public FeedbackMode getFeedback() {
		return feedback;
	}

	public ShowTestResults getTestResults() {
		return testResults;
	}

	// Also changes what equals and hashCode see, so do not change it while the test sits in a
	// hash-based collection.
	public void setId(int id) {
		this.id = id;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	// Passing null makes getKatalogTestVersuche use the single-test query, makes isMainTestInGroup
	// return true and makes markTestVersuche do nothing.
	public void setGruppierung(Gruppierung gruppierung) {
		this.gruppierung = gruppierung;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setTestVersuche(List<TestVersuch> testVersuche) {
		this.testVersuche = testVersuche;
	}

	public void setTestGruppe(List<TestGruppe> testGruppe) {
		this.testGruppe = testGruppe;
	}

	public void setModus(int modus) {
		this.modus = modus;
	}

	// With null, the mode accessors return their defaults, among them one allowed attempt and test
	// mode.
	public void setMode(BeurteilungsartGlobal mode) {
		this.mode = mode;
	}

	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}

	public void setTestDatum(Date testDatum) {
		this.testDatum = testDatum;
	}

	public void setTestNr(int testNr) {
		this.testNr = testNr;
	}

	public void setGewichtung(double gewichtung) {
		this.gewichtung = gewichtung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	// Only enables the lower bound; isAvailable still ignores it while testStart is null.
	public void setStart(boolean start) {
		this.start = start;
	}

	// Only enables the upper bound; isAvailable still ignores it while testStop is null.
	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void setTestStart(Date testStart) {
		this.testStart = testStart;
	}

	public void setTestStop(Date testStop) {
		this.testStop = testStop;
	}

	public void setBegrenzung(boolean begrenzung) {
		this.begrenzung = begrenzung;
	}

	public void setDauer(int dauer) {
		this.dauer = dauer;
	}

	public void setFragenMischen(boolean fragenMischen) {
		this.fragenMischen = fragenMischen;
	}

	public void setAntwortMischen(boolean antwortMischen) {
		this.antwortMischen = antwortMischen;
	}

	public void setFixReihenfolge(boolean fixReihenfolge) {
		this.fixReihenfolge = fixReihenfolge;
	}

	public void setPdfForStudent(boolean pdfForStudent) {
		this.pdfForStudent = pdfForStudent;
	}

	public void setOnRamp(boolean onRamp) {
		this.onRamp = onRamp;
	}

	public void setAbzugBeiMehrfachantwort(boolean abzugBeiMehrfachantwort) {
		this.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort;
	}

	public void setGlobalUnits(boolean globalUnits) {
		this.globalUnits = globalUnits;
	}

	public void setShowUnits(int showUnits) {
		this.showUnits = showUnits;
	}

	public void setUnitGradingType(int unitGradingType) {
		this.unitGradingType = unitGradingType;
	}

	public void setUnitPenalty(double unitPenalty) {
		this.unitPenalty = unitPenalty;
	}

	public void setUnitsLeft(int unitsLeft) {
		this.unitsLeft = unitsLeft;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDontLeave(boolean dontLeave) {
		this.dontLeave = dontLeave;
	}

	public void setFocuslostOnSizeChange(boolean focuslostOnSizeChange) {
		this.focuslostOnSizeChange = focuslostOnSizeChange;
	}

	public void setFeedback(FeedbackMode feedback) {
		this.feedback = feedback;
	}

	public void setTestResults(ShowTestResults testResults) {
		this.testResults = testResults;
	}
}
