/*
 * Stores one question's state inside a test attempt as a JPA entity: its links to the attempt, the
 * user and the test question, the stored answers (newest first when loaded), a JSON answer
 * snapshot, the dataset, individual feedback and attached files. saveAnswer is the main path: it
 * reads the answer text from a Question, reuses or creates a TestAntwort depending on earlier
 * scoring and the allowed attempt count, scores through the question and records the points.
 * getLastAnswer takes index 0 of the ordered answer list, and the display getters for image, text,
 * colour and colour class all go through it. toXML exports the entity, and the XML constructor
 * rebuilds it, putting the exported answer into testAntwortJson, which getFrageMitAntworten then
 * prefers over the answer list.
 */
package daten.database;

import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.globalinterfaces.IdEntity;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Score;

import daten.moodle.ScoreInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "testDetails")
@NamedQueries({
    // TestDetail.find binds the :id parameter and is run by the static find method, which passes a
    // long.
    @NamedQuery(name = "TestDetail.findAll", query = "SELECT t FROM TestDetail t"),
	@NamedQuery(name = "TestDetail.find", query = "SELECT t FROM TestDetail t where t.id = :id")})

public class TestDetail implements Serializable,IdEntity,XMLsaveable {
	private static final long serialVersionUID = 1L;
	
	// An id of 0 means the entity has not been persisted yet; setDataset and equals both depend on
	// that.
	@Id
    @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique=true,  nullable=false)
    private int id;
    
    // Name of the enclosing element written by toXML.
    public static final String XMLTAG="TestDetail";
    
    @ManyToOne()
	@JoinColumn(name="idTestVersuch")    
    private TestVersuch testVersuch;   

    @ManyToOne()
	@JoinColumn(name="idUser")    
    private User user;
    
    @ManyToOne()
	@JoinColumn(name="question")    
    private TestFrage frage;

    // The answers belong to this detail: cascade and orphan removal apply, and the timestamp DESC
    // ordering makes index 0 the newest answer when loaded.
    @OneToMany(mappedBy = "testDetail", cascade= CascadeType.ALL,orphanRemoval = true)
    @OrderBy("timestamp DESC") 
    @CascadeOnDelete
    private List<TestAntwort> testAntworten = new ArrayList<TestAntwort>();

	// JSON of a TestAntwortDto, filled by the XML constructor; when it is not empty,
	// getFrageMitAntworten uses it instead of testAntworten.
	@Lob
    private String testAntwortJson;
    
    @Column(name="Selektor")
    private int selektor;
    
    // Once the entity has an id, only the forced setters (setDataset with force, or setDs) can
    // replace this value.
    @Lob
    private String dataset;

    @Lob
    @Column( name = "individualFeedback")
    private String individualFeedback = "";
    
    @OneToOne(cascade= CascadeType.ALL,orphanRemoval = true)
    @JoinColumn(name="documentId", referencedColumnName="id")
    @CascadeOnDelete
    private Dokument feedbackDocument;

    // Not persisted; setIndividualFeedback sets it when the feedback text really changes.
    @Transient
    private boolean changed = false;
    
    // Paths kept in a separate collection table; getFilesForQuestion wraps each one.
    @ElementCollection
    @CollectionTable(name="FilesForTestDetails")    
    private List<String> files = new ArrayList<String>();
        
    // Exported and imported as one string in XML, separately from the files list.
    @Lob
    private String filesForDetail;
    
    // The path is built from the base, the school year name with every "/" replaced by "-" (for
    // example "A/B" becomes "A-B"), the class name, the subject name and the activity's name path,
    // and it is then passed through Cmd.renamePath. The base is joined without a separator, so it
    // must end with one. Any failure along the attempt–test–activity chain returns "".
    public String getFilePath(String pathProjektAbgaben) {
    	try {
    		Activity a = getTestVersuch().getTest().getActivity();
    		LehrerKlasse lk = a.getLehrerKlasse();
    		Klasse k = lk.getKlasse();
    		String path=pathProjektAbgaben+
    				k.getSchuljahr().getName().replaceAll("\\/", "-")+"/"+
    				k.getName()+"/"+
    				lk.getGegenstand().getName()+"/"+
    				a.getNamePath(false);
    		path = Cmd.renamePath(path);
    		return path;
    	}catch (Exception e){return "";}    	
    }

    // Joins question name, the attempt's user name (not the user field) and id, each followed by
    // "_", and cleans the result with Cmd.renameFile; any exception gives "".
    public String getFileNamePrefix() {
    	try {
    		String name = frage.getQuestion().getName()+"_"+testVersuch.getUser().getName()+"_"+id+"_";
    		return Cmd.renameFile(name);
    	}catch (Exception e){return "";}
    }
    
    public TestDetail() {
    }
    
    /**
     * erstellt ein TestDetail aus einer TestFrage und einem TestVersuch
     * 
     * @param frage  ... zugeordnete Frage
     * @param v		 ... Testversuch zu dem dieser Detaileintrag gehört
     */
    public TestDetail(TestFrage frage, TestVersuch v) {
    	// Unlike the Question constructor, this one does not add itself to the attempt's detail
    	// list.
    	this.frage = frage;
        testVersuch = v;    	
    }
    
    /**
     * erstellt ein TestDetail für eine Einzelfrage und fügt es in den TestVersuch ein
     * 
     * @param q  ... Frage
     * @param u	 ... User
     * @param v	 ... TestVersuch    
     */
    public TestDetail(Question q, User u, TestVersuch v ) {
    	/* neue TestFrage zur Frage anlegen */
    	TestFrage f = new TestFrage();
		// A fresh TestFrage is created for each detail, so the question is not shared with other
		// TestFrage rows.
		f.setQuestion(q);
        setFrage(f);
        setUser(u);
        setTestVersuch(v);
        /* TestDetail in den TestVersuch einfügen */
        v.getTestDetails().add(this);
        // With no question, the TestFrage keeps its default points.
        if (q==null) return; 
        f.setPoints(q.getPunkte());
    }
    
	public static TestDetail find(long id, EntityManager em) {
		// Evicts the whole shared cache first so the query reads current database state;
		// getSingleResult throws when no row matches.
		em.getEntityManagerFactory().getCache().evictAll();
		return (TestDetail) em.createNamedQuery("TestDetail.find")
				.setParameter("id", id).getSingleResult();
	}
	
   	// -------------------------- Verteilen von Dateien von Projekten --------------------------------------------
   	public List<FileOnFileSystem> getFilesForQuestion(){
   		// Returns one FileOnFileSystem per stored path, in list order; with no paths the list is
   		// empty.
   		List<FileOnFileSystem> filesOnFilesystem = new ArrayList<FileOnFileSystem>();
   		for (String p:files) {
   			filesOnFilesystem.add( new FileOnFileSystem(p,this));
   		}
   		return filesOnFilesystem;
   	}

	// -----------------------------------------------------------------------------------------------
	// -------------------------- Füllen des TestDetails    --------------------------------------------

	
	/**
	 * erzeugt die Teilantworten der Unterfragen mit anteiligen Punkten
	 * 
	 * @param a
	 * @param force  auch neu erzeugen, wenn die Anzahl der Teilantworten bereits stimmt
	 * @return a
	 */
	public static TestAntwort setAnswerDetails(TestAntwort a, boolean force) {		
		// Existing sub-answers are kept if their count matches the sub-questions and force is off.
		Question q = a.getTestDetail().getFrage().getQuestion();
		int anzSubQuest = q.getSubQuestions().size();
		if (a.getAntwortenSubquestions().size()== anzSubQuest && !force) return a;
		
		double ist = a.getPoints();
		double soll = a.getTestDetail().getPoints();
		// fakt scales sub-question grades to this detail's points and proz shares out the achieved
		// points. Example: question points 10, detail points 5, achieved 3 gives fakt 0.5 and proz
		// 0.3, so a sub-question graded 4 gets maximum 2 and achieved 1.2. If the question has 0
		// points, every sub-answer gets 0.
		double fakt = q.getPunkte()>0 ? soll / q.getPunkte() : 0;
		double proz = ist / soll * fakt;
		a.getAntwortenSubquestions().clear();
		for (SubQuestion sq: q.getSubQuestions()) {
			TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(sq.getGrade()*fakt, sq.getGrade()*proz, sq, a);
			a.getAntwortenSubquestions().add(addAnsw);
		}
		return a;
	}
	
	/**
	 * Berechnet das (neue) Ergebnis der Antwort 
	 * 
	 * und fügt es zu den TestAntworten der testDetail hinzu. 
	 * 
	 * Wirft eine RuntimeException, wenn die Antwort nicht gespeichert wird,
	 * weil die maximale Anzahl an Versuchen erreicht wurde,
	 * oder wenn in der Funktion score eine RuntimeException ausgelöst wird.
	 * 
	 * @param mode				Flag ob beurteilt werden soll, oder nicht
	 * @param q 
	 * @param clearLehrerBeurteilung 
	 * @return
	 */
	public TestAntwort saveAnswer(AnswerMode mode, Question q, boolean clearLehrerBeurteilung ) {
		String answerString;
		// A failing getAnswerText counts as no answer; the text is then made non-null and trimmed.
		try {answerString = q.getAnswerText();} catch (Exception e) {answerString=null;};
		answerString = answerString==null ? "" : answerString;
		answerString = answerString.trim();
		// An empty answer that is not scored stores nothing and returns null, except in tests with
		// a fixed order.
		if (answerString.length()==0 && mode==AnswerMode.nichtBeurteilen && !getTestVersuch().getTest().isFixReihenfolge()) {
			return null;
		}
		Test t = getTestVersuch()!=null ? getTestVersuch().getTest() : null;
		// A value of 0 means unlimited attempts (see the check further down).
		int erlaubteVersuche = t!=null ? t.getErlaubteVersuche() : 0;
		int anz = getTestAntworten().size();    		
		TestAntwort a;
		// Without stored answers a new one is created; otherwise the newest is reused.
		if (anz==0) a = new TestAntwort(this);
		else	    a = getLastAnswer();    	
		// Clearing the teacher's manual mark lets the automatic scoring below overwrite it.
		if ( a.isManellScored() && clearLehrerBeurteilung ) a.setManellScored(false);
		a = setAnswerDetails(a, false);
		// A manually scored answer keeps its result; only its sub-answers are refreshed.
		if ( a.isManellScored() ) return a;
		// The comparison ignores the "inp:" and "answered" markers. With unchanged input,
		// non-scoring mode returns the existing answer, and scoring mode returns it only if it is
		// already scored; reScore always goes on.
		if (a.getEingabe().replaceAll("inp:", "").replaceAll("answered", "").equals(answerString.replaceAll("inp:", "").replaceAll("answered", ""))) {
			/* keine Änderung der Eingabe */
			if (mode==AnswerMode.nichtBeurteilen) return a;
			else 
			if (mode==AnswerMode.beurteilen && a.getBewertung()!=Score.NotScored) return a;
		}
		// An already scored answer is kept as its own attempt unless rescoring. Example: with 3
		// allowed attempts, 2 stored answers give a new answer, while 3 stored answers throw
		// unless the test deducts for multiple answers and the question has deductions.
		if ( mode!=AnswerMode.reScore && a.getBewertung()!=Score.NotScored) {
			if (anz < erlaubteVersuche || erlaubteVersuche==0)
				a = new TestAntwort(this);
			else {
			    /* maximale Anzahl an Versuchen erreicht */
				/* Wenn die Frage Abzugspunkte bei Mehrfachantwort hat dann wird trotzdem eine neue Antwort gespeichert */
				if (!t.isAbzugBeiMehrfachantwort() || (q.getAbzug().isEmpty())) 
			    	throw new RuntimeException("Antwort kann nicht mehr gespeichert werden, weil die maximale Anzahl an Versuchen überschritten wurde.");	
				else {
					a = new TestAntwort(this);
				}
			}
		}

		a.setEingabe(answerString);
		a.storeAntworten(q);
		// Only beurteilen and reScore call q.score; any other mode records NotScored with 0
		// points.
		ScoreInfo scoreInfo = (mode==AnswerMode.beurteilen || mode==AnswerMode.reScore) ? q.score(a) : null; 
		double punkte=0;
		if (scoreInfo==null) a.setBewertung(Score.NotScored);
		else {
			punkte = scoreInfo.punkte;
			a.setBewertung(scoreInfo.status);
		}					
		// Rescoring keeps the original timestamp, so the answer order does not change.
		if (mode!=AnswerMode.reScore) a.setTimestamp(new Date());
		a.setPoints(punkte);
		a.setBewertung( scoreInfo!=null ? scoreInfo.status : Score.NotScored );
		// Sets the back link to this detail on the answer that is returned.
		a.setTestDetail(this);
		return a;
	}
	
	public double getPoints() {
		// The TestFrage points are scaled by the group's share: points 2, prozentBereich 30 and
		// group sum 10 give 6. Any exception leaves the points unscaled.
		double pts = frage.getPoints();
		try {
			TestGruppe bereich = frage.getBereich();
			if (bereich!=null) pts *= bereich.getProzentBereich() / bereich.calcTestSum();
		} catch (Exception e) {}
		return pts;
	}
	
	public Question getFrageMitAntworten(Question q) {
		// A non-empty JSON snapshot wins: it sets the answers on q and also attaches a TestAntwort
		// built from it. Otherwise the newest stored answer is used, or null when there is none.
		// The q passed in is changed and returned.
		if (!Cmd.isEmpty(testAntwortJson)) {
			TestAntwortDto a = JSON.jsonToObj(testAntwortJson, TestAntwortDto.class);
			q.setAnswers(a);
			TestAntwort ta = new TestAntwort();
			TestDetailServiceDatabase.loadTestAntwort(a, ta, this);
			q.setTestAntwort(ta);
			return q;
		}
		else if ( getTestAntworten().size() > 0 ) {
			TestAntwort a = getLastAnswer();
			q.setAnswers(a);
		} else q.setAnswers((TestAntwort) null);		
		return q;
	}
	
	public Question getFrageMitAntworten(TestAntwort a) {
		// Changes the Question held by the TestFrage itself.
		Question q = frage.getQuestion();
		q.setAnswers(a);
		return q;
	}
	 
	@Override
	public boolean equals(Object obj) {
		if (obj==null)  return false;
		if (getClass() != obj.getClass()) return false;
		
		TestDetail d = (TestDetail) obj;
		// An unsaved argument (id 0) falls back to Object identity; otherwise the ids are
		// compared.
		if (d.id==0) return super.equals(obj);
		return (d.getId()==this.id);
	}
	
	/**
	 * Setzt alle Eingaben auf leer. Kann vor dem Verschicken von TestDetails verwendet werden,
	 * sodass bereits vergangene Versuche nicht sichtbar sind.
	 */
	public void resetAnswers() {
         // Only the input text of each answer is blanked; points and scores stay.
         for (TestAntwort ta : testAntworten) {
             ta.setEingabe("");
         }
		
	}
	
	// Getter und Setter zum speichern 
	public TestAntwort getLastAnswer() {
		// Relies on the newest-first ordering; returns null when there are no answers.
		return getTestAntworten().size()>0 ? getTestAntworten().get(0) : null;
	}
	
	public void setLastAnswer(TestAntwort a) {
		if (testAntworten.size()==0) new TestAntwort(this);
		// Copies a's content into the first answer instead of replacing the object, so the stored
		// instance stays the same.
		TestAntwort x = getTestAntworten().get(0);
	    x.copyContent(a);
	}
	
	public String getBewertungsImg() {
		// Returns null when there is no answer, no points or no score; the detail's scaled points
		// are passed on.
		TestAntwort a = getLastAnswer();
		if (a==null) return null;
		if (a.getPoints()==null) return null;
		if (a.getBewertung()==null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getImageName(a.getBewertung(), points);
	}
	public String getBewertungsText() {
		TestAntwort a = getLastAnswer();
		if (a==null) return null;
		if (a.getPoints()==null) return null;
		if (a.getBewertung()==null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getBewertungsString(a.getBewertung(), points);
	}
	public String getColorClass() {
		// Unlike the image and text getters, this does not check the score for null before passing
		// it on.
		TestAntwort a = getLastAnswer();
		if (a==null) return null;
		if (a.getPoints()==null) return null;
		double points = a.getTestDetail().getPoints();
		return ScoreInfo.getColorClassString(a.getBewertung(), points);
	}
	/**
	 * @return id
	 */
	@Override
	public int getId() {
		return this.id;
	}

	/**
	 * @param id setzt id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return selektor
	 */
	public int getSelektor() {
		return this.selektor;
	}

	/**
	 * @param selektor setzt selektor
	 */
	public void setSelektor(int selektor) {
		this.selektor = selektor;
	}



	/**
	 * @return testVersuch
	 */
	public TestVersuch getTestVersuch() {
		return this.testVersuch;
	}

	/**
	 * @param testVersuch setzt testVersuch
	 */
	public void setTestVersuch(TestVersuch testVersuch) {
		this.testVersuch = testVersuch;
	}

	/**
	 * @return user
	 */
	public User getUser() {
		return this.user;
	}

	/**
	 * @param user setzt user
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return testAntworten
	 */
	public List<TestAntwort> getTestAntworten() {
		return this.testAntworten;
	}

	/**
	 * @param testAntworten setzt testAntworten
	 */
	public void setTestAntworten(List<TestAntwort> testAntworten) {
		this.testAntworten = testAntworten;
	}

	public String getColor() {
		// Uses the newest answer's feedback colour, or "" when there are no answers.
		if (testAntworten.size()>0)
			return getLastAnswer().getFeedbackColor();
		else return "";
	}

	/**
	 * @return frage
	 */
	public TestFrage getFrage() {
		return this.frage;
	}

	/**
	 * @param frage setzt frage
	 */
	public void setFrage(TestFrage frage) {
		this.frage = frage;
	}

	/**
	 * @param dataset setzt dataset, wenn das TestDetail noch neu ist oder force gesetzt ist
	 */
    public void setDataset(String dataset, boolean force) {
    	// Without force the dataset can only be written before the first persist, so the values a
    	// stored attempt was generated with are kept.
    	if (this.id == 0 || force) // protect it from change
    		this.dataset = dataset;
    }

	/**
	 * @param dataset setzt dataset
	 */
	public void setDataset(String dataset) {
		// Non-forced: has no effect once the entity has an id.
		setDataset(dataset,false);
	}

	/**
	 * @param dataset setzt dataset
	 */
	public void setDs(String dataset) {
		// Forced: always overwrites the dataset.
		setDataset(dataset,true);
	}

	/**
	 * @return dataset
	 */
	public String getDs() {
		return this.dataset;
	}

	/**
	 * @return individualFeedback
	 */
	public String getIndividualFeedback() {
		return this.individualFeedback;
	}

	/**
	 * @param individualFeedback setzt individualFeedback
	 */
    public void setIndividualFeedback(String individualFeedback) {
        // A null stored value is treated as "" for the comparison; a null argument throws
        // NullPointerException at equals.
        if (this.individualFeedback==null) this.individualFeedback="";
        if (!individualFeedback.equals(this.individualFeedback)) {
            setChanged(true);
            this.individualFeedback = individualFeedback;
        }
    }

    // Scans the competence links of every sub-question and stops at the first Erweiterungswissen
    // level. That level gives the darker green, any other link the light green, and no links
    // white.
    public String getKompetenzColor() {
        boolean kompetenz = false;
        boolean extendedLevel = false;
        for (SubQuestion sq : getFrage().getQuestion().getSubQuestions()) {
            for (KompetenzSubquestion kl : sq.getKompetenzenLink()) {
                kompetenz = true;
                if (kl.level==Level.Erweiterungswissen) {
                    extendedLevel = true;
                    break;
                }
            }
            if (extendedLevel) break;
        }
        if (extendedLevel)
            return "#CCDDCC";
        if (kompetenz)
            return "#EEF5EE";
        else
            return "#FFFFFF";
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

	/**
	 * @return files
	 */
	public List<String> getFiles() {
		return this.files;
	}

	/**
	 * @param files setzt files
	 */
	public void setFiles(List<String> files) {
		this.files = files;
	}

	/* 
	 * baut ein XML-Element aus dem TestDetail zusammen
	 */
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf)  {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		
		// user and frage must be set; no id element is written, although the XML constructor reads
		// one if present.
		xml.add( XMLnode.XMLInt     (tabs+1, "idUser", 		this.user.getId()));
		xml.add( XMLnode.XMLInt     (tabs+1, "idFrage", 		this.frage.getId()));
		// Only the newest answer is exported, as JSON inside CDATA.
		xml.add( XMLnode.XMLCData   (tabs+1, "testAntwort", 	JSON.objToJson(getLastAnswer())));
		xml.add( XMLnode.XMLInt     (tabs+1, "selektor", 		this.selektor));
		xml.add( XMLnode.XMLCData   (tabs+1, "dataset",		 	this.dataset));
		xml.add( XMLnode.XMLCData   (tabs+1, "individualFeedback", this.individualFeedback));
		xml.add( XMLnode.XMLCData   (tabs+1, "filesForDetail",  this.filesForDetail));
		// feedbackDocument is written only when present. The XML constructor does not read it back.
		if (feedbackDocument!=null) feedbackDocument.toXML(xml, tabs+1, conf);
		
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}
	
	/* baut aus einer übergebenen XML-Node ein Element zusammen */	
	public TestDetail(Object parent, Node n, XMLconfig conf, HashMap<Integer, TestFrage> fragen, HashMap<Integer, User> users) {
		// Reads only element children; user and frage are looked up by their exported ids, and an
		// unknown id leaves them null. The attempt is not set here, and the exported answer goes
		// into testAntwortJson rather than the answer list.
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
			    if (node.getNodeName().equals("id")) 
			    	this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("idUser"))
				 {
					int idUser = XMLnode.getIntNode(node);
					user = users.get(idUser);			
				} 
				if (node.getNodeName().equals("idFrage"))
				 {
					int idFrage = XMLnode.getIntNode(node);
					frage = fragen.get(idFrage);			
				} 
				if (node.getNodeName().equals("testAntwort"))
			    	this.testAntwortJson = XMLnode.getStringNode(node);		
				if (node.getNodeName().equals("selektor"))
			    	this.selektor = XMLnode.getIntNode(node);		
				if (node.getNodeName().equals("dataset"))
			    	this.dataset = XMLnode.getStringNode(node);		
				if (node.getNodeName().equals("individualFeedback"))
			    	this.individualFeedback = XMLnode.getStringNode(node);		
				if (node.getNodeName().equals("filesForDetail"))
			    	this.filesForDetail = XMLnode.getStringNode(node);		
			}
		}
	}

	public String getTestAntwortJson() {
		return testAntwortJson;
	}

	public String getDataset() {
		return dataset;
	}

	public Dokument getFeedbackDocument() {
		return feedbackDocument;
	}

	public String getFilesForDetail() {
		return filesForDetail;
	}

	// Setting a non-empty value makes getFrageMitAntworten ignore the stored answer list.
	public void setTestAntwortJson(String testAntwortJson) {
		this.testAntwortJson = testAntwortJson;
	}

	public void setFeedbackDocument(Dokument feedbackDocument) {
		this.feedbackDocument = feedbackDocument;
	}

	public void setFilesForDetail(String filesOnFilesystem) {
		this.filesForDetail = filesOnFilesystem;
	}
	
}
