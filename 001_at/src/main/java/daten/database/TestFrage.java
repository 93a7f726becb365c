/*
 * Persists one question placed into a test group, with the points it is worth there and an
 * optional FragenGruppe that bundles it with sibling entries of the same group. Named JPQL and
 * native queries look entries up by id, by question or by test group, and the first native query
 * maps its rows into TestFrageDto objects. Instances are built either from a Question and a group
 * or from an XML node. toXML writes the same child tags (id, points, idQuestion or question) that
 * the XML constructor reads back. Deleting an entry cascades to its TestDetail rows.
 */
package daten.database;

import at.letto.data.dto.tests.TestFrageDto;
import at.letto.tools.LettoConfigDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.HasParent;
import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "testFrage")

@NamedQueries( {
	@NamedQuery(name = "TestFrage.findId", query = "SELECT tf FROM TestFrage tf where tf.id = :id"),
	@NamedQuery(name = "TestFrage.findQuestion", query = "SELECT tf FROM TestFrage tf where tf.question.id = :idQuestion"),
})

@NamedNativeQueries( {
	// Each native query joins the question for its name and left-joins fragengruppe, so entries
	// without a grouping still appear, with null gruppierung and anzahlInGruppe; rows come back
	// sorted by testFragen_ORDER.
	@NamedNativeQuery(name= "TestFragenByGruppe",
			query="select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name " + 
				" from testFrage f " + 
				" join question q on q.id = f.idQuestion " + 
				" left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID " + 
				" where f.idTestGruppe in (1,2,3) "+
				" order by f.testFragen_ORDER",
			resultSetMapping = "TestFrageDto" ), 
	@NamedNativeQuery(name= "TestFragenGruppeNoDto",
			query="select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name " + 
				" from testFrage f " + 
				" join question q on q.id = f.idQuestion " + 
				" left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID " + 
				" where f.idTestGruppe in (1,2,3) "+
				" order by f.testFragen_ORDER"), 
	@NamedNativeQuery(name= "TestFragenGruppeNoDto2",
			query="select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name " + 
				" from testFrage f " + 
				" join question q on q.id = f.idQuestion " + 
				" left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID " + 
				" where f.idTestGruppe in :idGruppe "+
				" order by f.testFragen_ORDER"),
	@NamedNativeQuery(name= "TestFragenGruppe",
				query="select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name " + 
						" from testFrage f " + 
						" join question q on q.id = f.idQuestion " + 
						" left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID " + 
						" where f.idTestGruppe = :idGruppe "+
						" order by f.testFragen_ORDER")
} )

@SqlResultSetMapping(
		name = "TestFrageDto",
		classes =  @ConstructorResult(
		    targetClass = TestFrageDto.class,
	    	columns = {
			        @ColumnResult(name = "id"),
			        @ColumnResult(name = "idQuestion"),
			        @ColumnResult(name = "idTestGruppe"),
			        @ColumnResult(name = "points"),
			        @ColumnResult(name = "id"),
			        @ColumnResult(name = "gruppierung"),
			        @ColumnResult(name = "anzahlInGruppe"),
			        @ColumnResult(name = "name")
	        })
		)


public class TestFrage implements Serializable, XMLsaveable, Cloneable, HasParent<TestGruppe>  {
	public static final String XMLTAG = "TestFrage";
	private static final long serialVersionUID = 1L;
	@Id @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID",unique=true, nullable=false)
	private int id;

	// With PERSIST cascade, persisting a new entry also persists a group that is not stored yet;
	// the question link below works the same way.
	@JoinColumn(name="idTestGruppe")
	@ManyToOne(cascade=CascadeType.PERSIST)
	private TestGruppe testGruppe;
	
	@JoinColumn(name="idQuestion")
	@ManyToOne(cascade=CascadeType.PERSIST)
	private Question question;
	
	// Owned by TestDetail.frage; removing a detail from this list deletes it, and @CascadeOnDelete
	// lets the database drop the details together with this row.
	@OneToMany(mappedBy="frage",orphanRemoval = true, cascade=CascadeType.ALL) @CascadeOnDelete
	private List<TestDetail> testDetails;
	
	private double points;
	// Older integer grouping, reachable only through getFragenGruppeOld; getGruppierung and
	// getGruppierungImage read gruppeVonFragen instead.
	private Integer fragenGruppe = null;
	
	//Neue Fragengruppierungen
	@ManyToOne(cascade = {CascadeType.MERGE, CascadeType.PERSIST})
	private FragenGruppe gruppeVonFragen = null;
	
	// Fragestati
	public static final int not_used = 1;
	// Status codes run from 1 (not_used) to 4 (answered_scorder); none of them is read inside this
	// class.
	public static final int used_noAnswer  = 2;
	public static final int answered  = 3;
	public static final int answered_scorder  = 4;

	
	public TestFrage() {
	}
	
	// The points are copied from the question's getPunkte once, so later setPoints calls change
	// only this entry.
	public TestFrage(Question q, TestGruppe g) {
		this.question = q;
		this.points = q.getPunkte();
		this.testGruppe = g;
	}
	
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (this.getClass()!=obj.getClass()) return false;
		TestFrage f = (TestFrage)obj;
		// When the other object has no id yet (0, unsaved), this falls back to Object identity;
		// otherwise two entries are equal when their ids match, e.g. two separately loaded copies
		// with id 17.
		if (f.id==0) return super.equals(obj);
		return f.getId() == this.id;
	}
	
	public String toString() {
		return "TF: "+id+", "+getQuestion().getName();
	}
	
	// This is a shallow copy that shares the question, group and gruppeVonFragen; the fresh empty
	// detail list and id 0 make it a new row on persist, instead of aliasing the original's
	// TestDetails.
	public TestFrage clone() {
		TestFrage clone = null;
		try {
			clone = (TestFrage) super.clone();
			clone.testDetails = new ArrayList<TestDetail>();
			clone.id = 0;
		}catch (CloneNotSupportedException e) {}
		return clone;
	}

	/**
	 * erzeugen einer neuen TestFrage ohne Id. Keine Verbindung zu TestDetails
	 */
	public TestFrage clone(TestGruppe g) {
		// Only points and question are copied and the target group is set; gruppeVonFragen and the
		// old fragenGruppe stay null.
		TestFrage dest = new TestFrage();
		dest.id = 0;
		dest.points = this.points;
		dest.question = this.question;
		dest.testGruppe = g;
		return dest;
	}
	
	public static boolean questionInTest( Question q, EntityManager em) {
		// Any stored TestFrage that references the question counts, whichever test group it
		// belongs to.
		List<TestFrage> tf = em.createNamedQuery("TestFrage.findQuestion").setParameter("idQuestion", Long.valueOf(q.getId())).getResultList();
		if (tf.size()>0)
			return true;
		else
			return false;
	}

	public TestDetail find(List<TestDetail> details ){
		// A linear scan returns the first detail whose frage equals this entry under the id-based
		// equals; the result is null when nothing matches or the list is empty.
		for (TestDetail d : details)
			if (d.getFrage().equals(this))
				return d;
		return null;
	}
	
	public List<TestFrage> getGruppierung(){
		List<TestFrage> erg = new ArrayList<TestFrage>();
		if (getGruppeVonFragen()==null){
			erg.add(this);
			return erg;
		}
		FragenGruppe gruppe = getGruppeVonFragen();
		// All entries of the parent group are scanned in their stored order, and those sharing
		// this gruppeVonFragen are kept, so the result always includes this entry.
		for (TestFrage tf : getTestGruppe().getTestFragen())
			if (gruppe.equals(tf.getGruppeVonFragen()))
				erg.add(tf);
		return erg;
	}
	
	/**
	 * Liefert die TestGruppe der Frage, wenn diese ein Bereich ist, sonst null.
	 */
	public TestGruppe getBereich(){
		if (getTestGruppe()==null) return null;
		if (getTestGruppe().isBereich())
			return getTestGruppe();
		else
			return null;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public TestGruppe getTestGruppe() {
		return testGruppe;
	}
	public void setTestGruppe(TestGruppe testGruppe) {
		this.testGruppe = testGruppe;
	}
	public Question getQuestion() {
		return question;
	}
	public void setQuestion(Question question) {
		this.question = question;
	}
	public double getPoints() {
		return points;
	}
	public void setPoints(double points) {
		this.points = points;
	}

	/** fragengruppe alt */
	public Integer getFragenGruppeOld() {
		return fragenGruppe;
	}
	public void setFragenGruppeOld(Integer fragenGruppe) {
		this.fragenGruppe = fragenGruppe;
	}
	
	public String getGruppierungImage(){
		if (gruppeVonFragen==null) return "";
		if (testGruppe==null) return "";
		List<List<TestFrage>> gr = testGruppe.getFragenGruppierungen();
		int i = 0;
		// i counts the groupings before the one containing this entry, so the images alternate:
		// the first grouping (i=0) gets notavailable.jpg, the second (i=1) nologin.jpg, and the
		// third notavailable.jpg again.
		for (List<TestFrage> x : gr)
			if (x.contains(this))
				if (i%2!=0)
					return "nologin.jpg";
				else
					return "notavailable.jpg";
			else
				i++;
		// Reached when no grouping of the parent contains this entry.
		return "";
	}
	
	public TestFrage(TestGruppe parent, Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		NodeList c = n.getChildNodes();
		testGruppe = parent;
		// Children are read in document order, so if both idQuestion and question appear, the
		// later one decides the question; missing tags leave id and points at 0.
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) id=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("points")) points=XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("idQuestion")) {
					int idQuestion = XMLnode.getIntNode(node);
					// idQuestion refers to a question that is already stored, which needs the
					// application's EntityManager; a missing manager or question aborts the whole
					// import with a RuntimeException.
					EntityManager em = ConfigApplication.getEntityManager();
					if (em==null) throw new RuntimeException("Entity-Manager steht nicht zur Verfügung");
					Question q = Question.findId(idQuestion,em);
					if (q==null) throw new RuntimeException("Frage wurde nicht gefunden");
					question = q;
				}
				// An embedded question element builds a new Question from the node, with no
				// parent.
				if (node.getNodeName().equals("question")) question = new Question(null,node, lettoConfigDto);
			}
		}
		
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		// Without ExportAll the id is written as 0, so a re-import creates a new entry instead of
		// reusing the id.
		if (conf.getInt("ExportAll")>0)
			xml.add(XMLnode.XMLInt(tabs+1, "id", this.getId()));
		else
			xml.add(XMLnode.XMLInt(tabs+1, "id", 0L));
		xml.add(XMLnode.XMLDouble(tabs+1, "points", points));
		// With NoQuestions only the question id is written, so importing that output only works
		// where that question already exists in the database.
		if (conf.getInt("NoQuestions")>0)
			xml.add(XMLnode.XMLInt(tabs+1, "idQuestion", question.getId()));
		else
			question.toXML(xml,tabs+1,conf);
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}

	// The HasParent view reads and writes the same field as getTestGruppe and setTestGruppe.
	public TestGruppe getParent() {
		return testGruppe;
	}
	public void setParent(TestGruppe parent) {
		testGruppe=parent;
	}

	public FragenGruppe getGruppeVonFragen() {
		return gruppeVonFragen;
	}

	public void setGruppeVonFragen(FragenGruppe gruppeVonFragen) {
		this.gruppeVonFragen = gruppeVonFragen;
	}
}
