/*
 * Persists one user's attempt at a test as a JPA entity. It holds the attempt's TestDetail rows,
 * point totals, timing, focus-loss flags and a stored question order. calcPoints fills punkteIst
 * and punkteSoll from the details' last answers, and the percentage, grade and overview methods
 * read those totals. adaptTo and the remove methods reshape the detail list to fit a TestGruppe,
 * and defineReihenfolge writes the order string that getTestDetailsSorted and the lazy caches
 * built on it read. markVersuch decides which of a user's attempts counts for the catalogue, and
 * toXML, toTex and generateTEX export the attempt as XML or as a LaTeX document.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import daten.tools.VectorTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.components.Msg;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static letto.xml.XMLnode.XMLBoolean;
import static letto.xml.XMLnode.XMLCData;
import static letto.xml.XMLnode.XMLDate;
import static letto.xml.XMLnode.XMLDouble;
import static letto.xml.XMLnode.XMLInt;
import static letto.xml.XMLnode.tab;

@SuppressWarnings("unused")
@Entity
@Table(name = "testVersuch")
@NamedQueries({
        @NamedQuery(name = "TestVersuch.findAll",  query = "SELECT t FROM TestVersuch t"),
        @NamedQuery(name = "TestVersuch.findId",  query = "SELECT t FROM TestVersuch t where t.id = :id"),
        @NamedQuery(name = "TestVersuch.find",query = "SELECT t FROM TestVersuch t where t.test.id = :idTest and t.user.id = :idUser")
})
@Data
public class TestVersuch implements Serializable, IdEntity, XMLsaveable, InterfaceBeurteilung , TexPrintable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "Versuch";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	// Almost every grading and printing method dereferences test through getTest(), so an attempt
	// without a test fails in those methods.
	@ManyToOne
	@JoinColumn(name="idTest")
	private Test test;

    // The TestGruppe whose question groupings and Bereiche decide which details belong to this
    // attempt and in which order toTex prints them.
    @ManyToOne
    @JoinColumn(name="idGruppe")
    private TestGruppe gruppe;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	// @OrderColumn persists each detail's list position. With cascade ALL and orphanRemoval,
	// removing a TestDetail from this list deletes its row on flush, which removeDoubleQuestions,
	// removeQuestions and adaptTo rely on.
	@OrderColumn
	@OneToMany(mappedBy="testVersuch", cascade=CascadeType.ALL, orphanRemoval = true )
    @CascadeOnDelete
	private List<TestDetail> testDetails = new ArrayList<>();

	// Owning side of the link to another attempt: only setting anonym writes the idAnonym column,
	// and merge or persist of this attempt is cascaded to it.
	@OneToOne(cascade = {CascadeType.MERGE, CascadeType.PERSIST})
    @JoinColumn(name="idAnonym")
	private TestVersuch anonym=null;

	// Inverse side of anonym; it is only read from the mapping, and changing it alone writes
	// nothing to the database.
	@OneToOne(mappedBy = "anonym")
	private TestVersuch parentAnonym = null;

	// implementiert InterfaceBeurteilung
	@Override
	public Double getProzent() { return getProzTestVersuch(); }

	// Name and date for the grading interface come from the test's activity and test date, not
	// from this attempt's own start date.
	@Override
	public String getName() { return getTest().getActivity().getName(); }

	@Override
	public Date getDatum() { return getTest().getTestDatum(); }

	// Cache of testDetails in the order given by reihenfolge, built by getTestDetailsSorted and
	// reset by clearTestDetailsSorted or defineReihenfolge(mischen, true).
	@Transient
	private List<TestDetail> testDetailsSorted = null;

	// Cached on first call to getTestDetailsSortedBereiche and returned unchanged afterwards.
	@Transient
	private LinkedHashMap<TestGruppe, List<TestDetail>> testDetailsBereiche = null;

    // Cached on first call to getTestDetailsGruppe and returned unchanged afterwards.
    @Transient
    private List<TestDetail> testDetailsGruppe = null;

	private int remainingTime;
	private boolean finished;
	private boolean focusLost=false;
	private boolean focusLostCleared=false;
	private boolean usedForKatalog;

	private Double punkteIst;
	private Double punkteSoll;

	// Comma-separated zero-based indexes into testDetails. For example "2,0,1" shows the third
	// detail first, then the first, then the second.
	@Lob
	private String reihenfolge="";

	private int openTestTime = -1;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="Startdatum")
	private Date startdatum;

	@Temporal(value= TemporalType.TIMESTAMP)
	private Date  stopdatum;

	private String focusLostProtokoll;

	private String indexStartQuestion= "";

	public void setReihenfolge(String reihenfolge) {
		this.reihenfolge = reihenfolge;
	}

    // Two attempts are equal when their ids match. When the other object's id is 0, it falls back
    // to Object identity, so two unsaved attempts are equal only if they are the same instance.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TestVersuch q = (TestVersuch) obj;
        if (q.id==0) return super.equals(obj);
        return q.getId()==id;
    }

	@ToString.Exclude
	@Transient
	private Date start;


	// Sums each detail's maximum points into punkteSoll and its last answer's points, capped at
	// that maximum, into punkteIst. A detail without an answer adds 0 to punkteIst but still adds
	// its full maximum to punkteSoll.
	public void calcPoints(){
		double punkteIst = 0;
		double punkteMax = 0;
		for (TestDetail td: getTestDetails()) {
			TestAntwort a = td.getLastAnswer();
			double soll = td.getPoints();
			double ist = a!=null ? a.getPoints().doubleValue() : 0;
			punkteMax += soll;
			// Also writes the cap back into the answer. For example, 7 points on a 5-point
			// question become 5 in the answer and add 5 to the sum.
			if (ist>soll) a.setPoints(soll);
			punkteIst += ist<=soll ? ist : soll;
		}
		this.punkteIst = punkteIst;
		this.punkteSoll = punkteMax;
	}

	public void markTestVersuch(EntityManager em) {
		// Uses the stored totals of each attempt without recomputing them.
		markTestVersuch(em,false);
	}

	// Markiert bei mehreren Testversuchen für einen Test den TestVersuch
	// der für den Katalog verwendet wird. (Besetzt usedForKatalog mit true für genau ein TestVersuch)
	public void markTestVersuch(EntityManager em, boolean calcSum) {
		Gruppierung gruppe = getTest().getGruppierung();
		// Loads every attempt of this user across all tests of the same Gruppierung, because the
		// selection applies to the grouping as a whole rather than to a single test.
		List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :Gruppierung and v.user = :User", TestVersuch.class).setParameter("Gruppierung",gruppe).setParameter("User",user).getResultList();
		// The query has already run with the original value; a fresh Gruppierung only supplies the
		// mode used by markVersuch when the test has none.
		if (gruppe==null) gruppe = new Gruppierung();
		markVersuch(versuche,gruppe,calcSum);
	}

	// Clears usedForKatalog on every given attempt and then sets it on at most one, chosen by the
	// grouping's mode. When calcSum is true, each attempt's totals are recomputed first. An empty
	// list changes nothing.
	public static void markVersuch(List<TestVersuch> versuche, Gruppierung gruppe, boolean calcSum) {
		if (versuche.size()==0) return;
		switch (gruppe.getGruppenModus()) {
			case Bester_Versuch:
				TestVersuch best= null;
				// Starts far below any real percentage, so the first eligible attempt always wins
				// the first comparison. The strict > keeps the earlier attempt in the list on a
				// tie.
				double proz = -1000;
				for (TestVersuch v: versuche) {
					v.setUsedForKatalog(false); // erst mal alle auf false setzen
					if (calcSum)  v.calcPoints();
					// Only attempts with a positive punkteSoll can be chosen. If none qualifies,
					// all attempts stay unmarked.
					if (v.getProzTestVersuch()>proz && v.getPunkteSoll()!=null && v.getPunkteSoll()>0) {
						proz = v.getProzTestVersuch();
						best = v;
					}
				}
				if (best!=null)	best.setUsedForKatalog(true);
				break;
			case Erster_Versuch:
				// Starts from the first list element. The strict before() means the earliest
				// attempt in list order wins when start dates are equal.
				TestVersuch first = versuche.get(0);
				Date start = versuche.get(0).getStartdatum();
				for (TestVersuch v: versuche) {
					v.setUsedForKatalog(false); // erst mal alle auf false setzen
					if (calcSum)  v.calcPoints();
					if (v.getStartdatum().before(start)) {
						start = v.getStartdatum();
						first = v;
					}
				}
				if (first!=null) first.setUsedForKatalog(true);
				break;
			case Letzter_Versuch:
				// Mirror of the first-attempt case using after(), so the latest start date wins
				// and the earlier list entry wins a tie.
				TestVersuch last = versuche.get(0);
				start = versuche.get(0).getStartdatum();
				for (TestVersuch v: versuche) {
					v.setUsedForKatalog(false); // erst mal alle auf false setzen
					if (calcSum)  v.calcPoints();
					if (v.getStartdatum().after(start)) {
						start = v.getStartdatum();
						last = v;
					}
				}
				if (last!=null)	last.setUsedForKatalog(true);
				break;
		}
	}

	public static TestVersuch find(long id, EntityManager em) {
		// Evicts the factory's whole shared cache so the attempt is reloaded from the database,
		// which also drops every other cached entity.
		em.getEntityManagerFactory().getCache().evictAll();
		// Any failure, including no matching row, is turned into null.
		try {
			return (TestVersuch) em.createNamedQuery("TestVersuch.findId").setParameter("id", id).getSingleResult();
		} catch (Exception e) {
			return null;
		}
	}

	// Maps display position i to an index into testDetails. Without a stored order, i is returned
	// unchanged. With "2,0,1", position 0 gives 2.
	public int getQuestionNr(int i) {
		if (reihenfolge==null) return i;
		if (reihenfolge.length()==0) return i;
		String rf[] = reihenfolge.split(",");
		// When the order lists more entries than there are details, indexes at or above the detail
		// count are dropped before lookup. For example, "0,3,1,2" with three details becomes
		// [0,1,2], and position 1 gives 1.
		if (rf.length>getTestDetails().size()) {
			// beim Ändern oder Ergänzen einer Frage kann es vorkommen, dass die Reihenfolge nicht stimmt. Dann wird die Reihenfolge korrigiert:
			int max = getTestDetails().size();
			Vector<Integer> x =new Vector<>();
			for (int j=0; j<rf.length; j++) {
				int erg = Integer.parseInt(rf[j].trim());
				if (erg<max) x.add(erg);
			}
		    return x.get(i);
		}
		return Integer.parseInt(rf[i].trim());
	}

	@SuppressWarnings("unused")
	public double getProzTestVersuch() {
		// Returns 0 unless both totals are positive. For example, 7.5 of 10 points gives 75.0.
		if (getPunkteIst()==null || getPunkteIst()<=0) return 0;
		if (getPunkteSoll()==null || getPunkteSoll()<=0) return 0;
		return (100 * punkteIst)/punkteSoll;
	}

	@SuppressWarnings("unused")
	public String getNoteTestVersuch() {
		// Unfinished attempts and missing totals show "---". A negative maximum shows "--- X ---",
		// and a zero maximum counts as 0 %.
		if (!finished) return "---";
		if (getPunkteIst()==null) return "---";
		if (getPunkteSoll()==null) return "---";
		if (getPunkteSoll()<0) return "--- X ---";
		double proz = punkteSoll!=0 ?  punkteIst/punkteSoll*100 : 0;
		// Nudges the percentage up slightly, so a value that floating-point division puts a hair
		// under a grade boundary still reaches it.
		proz += 1e-10;
		String erg = "";
		try {
			erg = test.getNote(proz);
		} catch (Exception e) {
			erg = "Beurteilung für diesen Test nicht gesetzt";
		}
		return erg;
	}

    @Override
    public String getNote() {
        String erg = "";
        if (getPunkteIst()==null) return "";
        if (getPunkteSoll() == null) return "";
        double proz = getPunkteSoll()<=0 ? 0 : (getPunkteIst()/getPunkteSoll()*100);
        try {
            erg = getTest().getNote(proz);
        } catch (Exception e) {
            erg = "Keine Beurteilungen für diesen Test definiert!";
        }
        return erg;
    }

	@Override
	public double getGewichtungBeurteilungsart(BeurteilungsConfig conf) {
        // Weight of the grading type for the test's mode from the configuration, or 1 when the
        // configuration has none for that mode.
        Beurteilungsart ba = conf.getBeurteilungsart(getTest().getMode(), "",false);
        if (ba!=null) return ba.getGewichtung();
        return 1;
	}

	@Override
	public double getGewichtung() {
        return getTest().getGewichtung();
	}

	@Override
	public String getNoteZiffer() {
		if (getPunkteIst()==null) return "--";
		if (getPunkteSoll()==null) return "--";
		double proz = (punkteIst/punkteSoll)*100;
		String erg = "";
		try {
			erg= test.getNoteZiffer(proz);
			if (!finished) erg = "("+erg+")";
		} catch (Exception e) {
			erg = "--";
		}
		return erg;
	}

	// Keeps the first TestDetail for each question id and removes every later one with the same
	// id. The map is used only as a set of ids already seen.
	public void removeDoubleQuestions() {
		ArrayList<TestDetail> rem  = new ArrayList<>();
		HashMap<Long,Long> m = new HashMap<>();
		for (TestDetail d: getTestDetails() ) {
			long id = d.getFrage().getQuestion().getId();
			if (!m.containsKey(id)) m.put(id, id);
			else rem.add(d);
		}
		getTestDetails().removeAll(rem);
	}

	// Details that TestFrage.find cannot locate are skipped. The rest are removed in one call
	// after the loop.
	public void removeQuestions(List<TestFrage> del) {
		List<TestDetail> toRemove = new ArrayList<>();
		for (TestFrage r : del) {
			TestDetail d = r.find(getTestDetails());
			if (d!=null) toRemove.add(d);
        }
		getTestDetails().removeAll(toRemove);
	}

	// Zustand eines TestVersuches so verändern, dass er zur TestGruppe g passt.
	// Neue Fragen werden ergänzt, alte nicht mehr verwendete Fragen werden gelöscht
	public void adaptTo(TestGruppe g) {
		// Each inner list is one grouping of interchangeable questions. For each grouping, the
		// attempt must hold exactly anzahl of them, or one when the grouping has no
		// GruppeVonFragen.
		List<List<TestFrage>> qList =g.getFragenGruppierungen();
		// je Fragengruppe fehlende Fragen ergänzen bzw. überzählige Fragen löschen
		for (List<TestFrage> vect: qList) {
			if (vect.size()>0) {
				Vector<TestDetail> found = new Vector<>();
				int anzahl = vect.get(0).getGruppeVonFragen()!=null ? vect.get(0).getGruppeVonFragen().getAnzahl() : 1;
				for (TestDetail td : getTestDetails()) {
					if (vect.contains(td.getFrage())) found.add(td);
				}
				// If there are too many, the surplus is removed from the end, so the first anzahl
				// found remain.
				if (found.size()>anzahl) {
					// Fragen löschen, nur die ersten anzahl gefundenen bleiben erhalten
					int anz = found.size();
					while (anz>anzahl) getTestDetails().remove(found.get(--anz));
				}
				else if (found.size()<anzahl) { 
					// Frage(n) hinzufügen
					while (found.size()<anzahl) {
						// Bereits vorhandene Fragen sammeln und NICHT mehr hinzufügen. Der Vector uebrig enthält alle Fragen,
						// die noch hinzugefügt werden können...
						Vector<TestFrage> fragen = new Vector<>();
						// Collects the questions already present so that the random pick only
						// draws from questions not yet used in this grouping.
						for (TestDetail td : found) fragen.add(td.getFrage());
						Vector<TestFrage> uebrig = new Vector<>(vect);
						uebrig.removeAll(fragen);
						// Stops adding when the grouping has fewer questions than anzahl requires,
						// leaving the attempt one or more questions short.
						if (uebrig.size()==0) {
							Msg.err("Fehler bei der Fragengruppierung:","Bei der Testdefinition wurden zu viele Fragen für diese Fragengruppe angegeben!");
							break;
						}
						// Picks uniformly among the unused questions of the grouping.
						int pos = (int) (Math.random() * uebrig.size());
						TestFrage f = uebrig.get(pos);
						TestDetail td=new TestDetail(f,this);

						// A question with random datasets gets selector -1; any other gets
						// VectorTools.random(0, 40). The dataset string loaded with that selector
						// is stored in the detail, so the attempt keeps the same values later.
						int x = f.getQuestion().isRandomDataset() ? -1 : VectorTools.random(0, 40);
						Question q = f.getQuestion();
						td.setSelektor(x);
						q.setDsNr(-2);
						q.loadDataset(x,"");
						String dataset = q.getTestDataset();
						td.setDataset(dataset);
						// Added directly to the mapped list, so the new detail is persisted
						// through the cascade on the next flush.
						testDetails.add(td);

						found.add(td);
					}
				}
			}
   		}
		
		// Fragen die nicht gehören löschen
		List<TestDetail> remove = new ArrayList<>();
        // Second pass: drops details whose question belongs neither to the group nor to any of its
        // Bereiche, and any later detail that repeats a question already kept.
        List<TestFrage> addedQuestions = new ArrayList<>();
		for (TestDetail d: getTestDetails() ) {
			boolean qFound = g.getTestFragen().contains(d.getFrage());
			if (!qFound) {
				for (TestGruppe b: g.getBereiche()) {
					qFound = b.getTestFragen().contains(d.getFrage());
					if (qFound) break;
				}
			}
			if (!qFound) remove.add(d);
			else if (addedQuestions.contains(d.getFrage())) remove.add(d);
			else addedQuestions.add(d.getFrage());
		}
		getTestDetails().removeAll(remove);
	}

	public List<TestDetail> getTestDetailsSorted() {
		// An empty order string still splits into one element, so it counts as length 1 here.
		int rf = reihenfolge.split(",").length;
		// Rebuilds when there is no cache or when the order's entry count no longer matches the
		// number of details.
		if (testDetailsSorted==null || testDetails.size()!=rf) {
			testDetailsSorted = new ArrayList<>();
			// Rewrites the order, shuffled if the test mixes questions. Passing false stops
			// defineReihenfolge from calling back into this method.
			if (testDetails.size()!=rf) defineReihenfolge(test.isFragenMischen(),false);
			for (int i=0; i<testDetails.size(); i++) {
				try {
                    // Positions whose lookup throws are skipped silently, so the sorted list can
                    // be shorter than testDetails.
                    testDetailsSorted.add(testDetails.get(getQuestionNr(i)));
                } catch (Exception e) {
				}
			}
		}
		return testDetailsSorted;
	}

	// Lazy cache for getUebersicht. Lombok generates no setter, so it is filled only there.
	@Transient
	@Setter(AccessLevel.NONE)
	LinkedHashMap<String, Ergebnis> ergebnisUeberischt=null;

	@Getter
	@Setter
	public class Ergebnis {
		private double ist;
		private double soll;
		private double proz;
		private double minProz;
	}

	// When the group has no Bereiche, all sorted details go under the single key null. Otherwise
	// each Bereich gets a list in the group's order, a detail is added to every Bereich that lists
	// its question, and details in no Bereich are left out.
	public LinkedHashMap<TestGruppe, List<TestDetail>> getTestDetailsSortedBereiche() {
		if (testDetailsBereiche!=null) return testDetailsBereiche;
		testDetailsBereiche = new LinkedHashMap<>();
		if (gruppe.getBereiche().size()==0) testDetailsBereiche.put(null, getTestDetailsSorted());
		else {
			for (TestGruppe b : gruppe.getBereiche()) testDetailsBereiche.put(b,new ArrayList<>());
			for (TestDetail td : getTestDetailsSorted()) {
				for (TestGruppe b : gruppe.getBereiche()) {
					if (b.getTestFragen().contains(td.getFrage())) testDetailsBereiche.get(b).add(td);
				}
			}
		}
		return testDetailsBereiche;
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {

		xml.add(tab(tabs)+"<"+ XMLTAG+">\n");
		xml.add(XMLInt(tabs+1,"remainingTime",remainingTime));
		xml.add(XMLBoolean(tabs+1,"finished",finished));
		xml.add(XMLBoolean(tabs+1,"focusLost",focusLost));
		xml.add(XMLBoolean(tabs+1,"focusLostCleared",focusLostCleared));
		xml.add(XMLBoolean(tabs+1,"usedForKatalog",usedForKatalog));
		// punkteIst or punkteSoll that is still null is left out.
		if (punkteIst!=null) xml.add(XMLDouble(tabs+1,"punkteIst",punkteIst.doubleValue()));
		if (punkteSoll!=null) xml.add(XMLDouble(tabs+1,"punkteSoll",punkteSoll.doubleValue()));
		xml.add(XMLCData(tabs+1, "reihenfolge", reihenfolge));
		xml.add(XMLInt(tabs+1,"openTestTime",openTestTime));
		xml.add(XMLDate(tabs+1,"startdatum",startdatum));
		xml.add(XMLDate(tabs+1,"stopdatum",stopdatum));
		xml.add(XMLCData(tabs+1, "focusLostProtokoll", focusLostProtokoll));
		xml.add(XMLCData(tabs+1, "indexStartQuestion", indexStartQuestion));
		xml.add(tab(tabs)+"</"+XMLTAG+">\n");
	}

	// Sums points per Bereich from getTestDetailsSortedBereiche, with unanswered details adding 0
	// to ist. Entries are keyed by group name, "" for the null key, so Bereiche with the same name
	// overwrite each other.
	public LinkedHashMap<String, Ergebnis> getUebersicht() {
	    if (ergebnisUeberischt!=null) return ergebnisUeberischt;
		ergebnisUeberischt = new LinkedHashMap<>();
		for (TestGruppe k : getTestDetailsSortedBereiche().keySet()) {
			double sumIst = 0;
			double sumSoll = 0;
			for (TestDetail td : getTestDetailsSortedBereiche().get(k)) {
				sumIst += td.getLastAnswer()!=null ? td.getLastAnswer().getPoints() : 0;
				sumSoll += td.getPoints();
			}
			Ergebnis erg = new Ergebnis();
			erg.ist=sumIst;
			erg.soll=sumSoll;
			// The null key has no Bereich and therefore no pass threshold, so 0 is used.
			erg.minProz = k == null ? 0 : k.getProzentForPositiv();
			try {
				erg.proz=sumIst/sumSoll;
			} catch (Exception e) {}
			ergebnisUeberischt.put(k == null ? "" : k.getGruppenName(), erg);
		}
		return  ergebnisUeberischt;
	}

	// liefert die TestDetails zu den Fragen der Fragengruppierungen der Gruppe (ohne Duplikate)
    public List<TestDetail> getTestDetailsGruppe() {
	    if (testDetailsGruppe!=null) return testDetailsGruppe;
        testDetailsGruppe = new ArrayList<>();
	    for (List<TestFrage> g : getGruppe().getFragenGruppierungen()) {
	        TestDetail found = null;
	        for (TestFrage tf : g ) {
                for (int i = 0; i < testDetails.size(); i++) {
                    if (testDetails.get(i).getFrage().equals(tf)) {
                        found = testDetails.get(i);
                        break;
                    }
                }
                if (found!=null && !testDetailsGruppe.contains(found)) testDetailsGruppe.add(found);
            }
        }
	    return testDetailsGruppe;
    }

	public void defineReihenfolge(boolean mischen) {
		defineReihenfolge(mischen,true);
	}

	// Only writes a new order when the current one is null, empty or has a different entry count
	// than the details. An existing valid order is kept even if mischen changed.
	public void defineReihenfolge(boolean mischen, boolean reorderTestfragen) {
		boolean reSort = false;
		if (reihenfolge ==null) reSort = true;
		else {
			if (reihenfolge.length()==0) reSort = true;
			String rf[] = reihenfolge.split(",");
			if (rf.length!=getTestDetails().size()) reSort = true;
		}
		if (!reSort) return;
		// Reihenfolge festlegen, bei mischen zufaellig
		int n = getTestDetails().size();
		int anz;
		Vector<Integer> zahlen = new Vector<Integer> ();
		for (int i=0; i<n; i++) zahlen.add(i);
		Vector<Integer> zufall = new Vector<Integer> ();
		if (mischen) {
			// Shuffles by repeatedly moving a random remaining index into zufall. For example,
			// {0,1,2} might become [2,0,1].
			while ((anz = zahlen.size())>0) {
				int a = (int)(Math.random()*anz);
				zufall.add(zahlen.get(a));
				zahlen.remove(a);
			}
		} else zufall = zahlen;
		// Vector.toString gives "[2, 0, 1]". Stripping the brackets and spaces stores "2,0,1".
		// With no details, the result is "".
		String erg=zufall.toString();
		erg =erg.substring(1, erg.length()-1).replace(" ","");
		setReihenfolge(erg);
		// Rebuilds the sorted cache right away so it matches the new order.
		if (reorderTestfragen) {
			testDetailsSorted = null;
			getTestDetailsSorted();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TestDetail d: testDetails) {
			if (sb.length()>0) sb.append(",");
			sb.append(d.getFrage().getQuestion().getName());
		}
		return sb.toString();
	}
	
	private static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

	// A missing start date makes format throw, which returns "".
	public String getFormatedStartDatum() {
		try {
			return df.format(getStartdatum());
		} catch (Exception e) {
			return "";
		}
	}

	public void clearTestDetailsSorted() {
		testDetailsSorted=null;
	}

    // generateTEX must run first, because compileTex works on the .tex file it writes.
    public File generateFile(TexPrintContext context)  {
        generateTEX(context);
		return context.compileTex();
    }

    public void toTex(TexPrintContext context) {
        // Fixed two-digit absolute precision for every number printed in the header and question
        // headings.
        PrintPrecision pp = new PrintPrecision(PrintPrecision.PRECISIONMODE.ABS,2);
        String klasse = "";
        String geg = "";
        String testNr = "";
        String gruppe = "";
        String datum = "";
        String name = "";
        String prozent= "";
        String note= "";
        String punkte= "";

        Activity activity = getTest().getActivity();

        klasse = Tex.stringToTex(activity.getLehrerKlasse().getKlasse().getName());
        geg = Tex.stringToTex(activity.getLehrerKlasse().getGegenstand().getKuerzel());
        testNr = Tex.stringToTex(activity.getName());
        gruppe = Tex.stringToTex(this.gruppe.getGruppenBuchstabe());
        name = "\\textbf{"+ Tex.stringToTex(getUser().getFullName())+"}";
        if (getPunkteSoll()!=null) punkte = Werte.doubleToString(getPunkteSoll(), pp, true);

        Date dat = getDatum();
        // Results appear only in answer or result print modes and only when punkteIst is set.
        // Otherwise the header shows just the maximum points.
        if ((context.getMode().getPrintmode().antwort() || context.getMode().getPrintmode().ergebnis()) && getPunkteIst()!=null) {
            // Test Ergebnisse drucken
            prozent = Werte.doubleToString(getProzent(), pp, true);
            note = "\\textbf{"+Tex.stringToTex(getNote())+"}";
            // Printed as achieved over maximum, for example "7.5/10".
            punkte = Werte.doubleToString(getPunkteIst(), pp, true)+"/"+punkte;
            // Grades under 50 % are framed with colorfalsch, one of the colours defined in
            // generateTEX's preamble.
            if (getProzent()<50) note = "\\colorbox{colorfalsch}{"+note+"}";
            dat = test.getActivity().getTest().getTestDatum();
        }

        if (dat==null) datum = ""; else datum = Datum.toString(dat);

        context.getTexCode().add(Tex.generateTestKopf(geg,klasse,gruppe,testNr,name,datum,punkte,prozent,note));

        // fragen nun in der richtigen Reihenfolge aufbauen
        ArrayList<TestDetail> sorted = new ArrayList<>();
        // Orders details by the group's TestFrage list, matched by id, not by reihenfolge. Details
        // whose question is not in the group are not printed.
        for (TestFrage tf : getGruppe().getTestFragen()) {
            for (TestDetail td : testDetails) {
                if (td.getFrage().getId()==tf.getId()) sorted.add(td);
            }
            System.out.println("");
        }

        boolean first = true;
        int bspnr = 0;
        for (TestDetail detail : sorted) {
            TestFrage frage = detail.getFrage();
            bspnr++;

            Question q = frage.getQuestion();
            // Loads the question with the detail's stored dataset, so the printout shows the same
            // values the student saw.
            context.setDatasetNr(0);
            context.setTestDataset(detail.getDataset());
            q.loadQuestion(context.getDatasetNr(), context.getTestDataset(), false, context.getLettoConfigDto(), context.getUser()); // lädt Bild, Dokumente und Datenset

            // Called for its effect on q; the return value is not used.
            detail.getFrageMitAntworten(q);

            if (!first) context.getTexCode().add("\\vspace{0.5cm}");
            first = false;

            String pointsSoll = Werte.doubleToString(frage.getPoints(), pp, true);
            String pointsIst = "";
            String pointscolor = "{\\color{blue}";
            String bspname = "Bsp ";

            // Fragentyp ausgeben
            String typname = "";
            switch (q.getQuestionType()) {
                case MoodleNumerical: typname = "Numerische Frage" ; break;
                case MoodleCalculated:
                case MoodleCalculated_Multi:
                case MoodleCalculated_Simple: typname = "Berechnung"; break;
                case MoodleMultichoice: typname = "Multiple-Choice"; break;
                case MoodleShortAnswer: typname = "Kurzantwort"; break;
                case MoodleDescription: typname = "Beschreibung"; break;
                case MoodleEssay: typname = "Freitext"; break;
                case MoodleMatching: typname = "Zuordnung"; break;
                case MoodleCloze: typname = "Lückentext"; break;
                case MoodleTrueFalse: typname = "Wahr/Falsch"; break;
                case MoodleRandomsMatch: typname = "Zuordnung"; break;
                case MoodleClozeCalc:  typname = "Mehrfachberechnung";
            }

            if (context.getMode().getPrintmode().antwort()) {
                // Bepunktung ausgeben ...
                pointsIst = Werte.doubleToString(q.getPointsAntwort(), pp, true);
                // Colours the points by ratio: above 0.95 is correct, above 0.09 is partly
                // correct, anything else is wrong. For example, 4.8 of 5 gives 0.96, and 1 of 5
                // gives 0.2.
                double g = q.getPointsAntwort()/frage.getPoints();
                if (g>0.95) pointscolor = "\\colorbox{colorok}{";
                else if (g>0.09)  pointscolor = "\\colorbox{colorteilrichtig}{";
                else pointscolor = "\\colorbox{colorfalsch}{";
                bspname = Tex.stringToTex(typname)+" : "+ Tex.stringToTex(q.getName());
            } else if (context.getMode().getPrintmode().ergebnis()) {
                bspname = typname+" : "+ Tex.stringToTex(q.getName());
            }

            // In einigen Fällen ist der Text kurz
            switch (context.getMode().getPrintmode()) {
                case PRINTFRAGE:
                case PRINTHTML:
                case PRINTEINSICHTNAHME: bspname = "Bsp"; break;
                case PRINTERGEBNIS:
                case PRINTFORMEL:
                case PRINTINFO:
                case PRINTANTWORT:
                case PRINTANTWORTERGEBNIS: bspname = Tex.stringToTex(typname)+" : "+ Tex.stringToTex(q.getName()); break;
            }

            if (bspnr>1) context.getTexCode().add("\\filbreak\n");

            context.getTexCode().add(Tex.generateBspKopf(bspnr,bspname,pointscolor,pointsSoll,pointsIst,context.getMode().isLine()));

            // In review mode, choice and matching questions print only a spacer instead of their
            // body. Setting first also suppresses the gap before the next question.
            if (context.getMode().getPrintmode()== Tex.PRINTMODE.PRINTEINSICHTNAHME &&
                    (q.getQuestionType() == QuestionType.MoodleMultichoice || q.getQuestionType() == QuestionType.MoodleRandomsMatch || q.getQuestionType() == QuestionType.MoodleMatching)) {
                context.getTexCode().add("$\\,$\n");
                first = true;
            } else {
                context.getTexCode().add(q.toTEX(context)+"\n");
            }

            if (context.getMode().getPrintmode().antwort()) {
                // Dateien für die Antwort drucken
                for (FileOnFileSystem f : detail.getFilesForQuestion()) {
                    String ext = Cmd.getFileExtension(new File(f.getPath()));
                    String bild = "\\filbreak\nDatei : "+f.getName()+"\n\n";
                    switch (ext.toLowerCase()) {
                        case ".jpeg":
                        case ".jpg":
                        case ".png":
                        case ".pdf": {
                            bild+= Tex.getImageString(f.getPath())+"\n\n";
                        } break;
                        case ".zip": {
                        } break;
                        default:
                    }
                    context.getTexCode().add(bild + "\n\n");
                }
            }

            if (context.getMode().isNewPage()) context.getTexCode().add("\\newpage\n");
        }
    }

	public void generateTEX(TexPrintContext context) {
        // The target name combines activity name and the user's surname and first name, passed
        // through Cmd.renameFile.
        String filename = getName() + "-" + getUser().getNachname() +" " + getUser().getVorname();
        filename = Cmd.renameFile(filename);
        context.setZielDateiname(filename);

        try {
            String texfile = context.getFilename() + ".tex";
            // Empties the target file before the writer opens it without append.
            Cmd.GenerateFile(texfile); // zuerst die Datei auf den Wert "" setzen
            FileWriter fw = new FileWriter(texfile,false);

            // Writing order matters: document preamble, package lines, colour definitions,
            // document start, body from toTex, and end of document. The colour names are the ones
            // toTex refers to.
            fw.write(context.getPp().DocInitTest);
            // MoodlePackages
            Vector<String> sty = context.getPp().moodle_sty;
            for (String sy : sty) fw.write(sy +"\n");
            // Farben definieren
            fw.write("\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n" +
                    "\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n" +
                    "\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n" +
                    "\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n" +
                    "\\definecolor{colortextteilrichtig}{cmyk}{0.0,0.12,1,0.5}\n" +
                    "\\definecolor{colorinfo}{cmyk}{0.8,0.2,1,0.2}\n" +
                    "\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n"
            );

            fw.write(context.getPp().DocStartTest);
            fw.write("\n");
            toTex(context);
            for (String ts : context.getTexCode()) {
                fw.write(ts);
            }

            fw.write("\n\\end{document}\n");
		    fw.close();
		} catch (IOException e) {
			System.out.println("Die Datei konnte nicht geschrieben werden!");
		}
	}

}
