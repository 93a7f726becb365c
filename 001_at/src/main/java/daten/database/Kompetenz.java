/*
 * Maps one competence row, unique per text, department and school type, and links it to
 * categories, teaching contents, subquestions, assessments and class assessments. The static
 * finders run the named queries and turn a missing or ambiguous result into null. Equality uses
 * the generated id once both sides have one, and otherwise compares text, department and school
 * type, so an unsaved object can match a stored one. The XML constructor and toXML exchange only
 * the id and the three text fields; relations are neither written nor read.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the kompetenz database table.
 * 
 */
@Entity
@Table(name="kompetenz",uniqueConstraints={@UniqueConstraint(columnNames={"kompetenz","idAbteilung","idSchultyp"})})
@NamedQueries({
	// The parameter is used as a LIKE pattern, so a '%' or '_' in the argument widens the match,
	// and find then returns null unless exactly one row matches.
	@NamedQuery(name = "Kompetenz.findKompetenz", query = "SELECT k FROM Kompetenz k where k.kompetenz like :kompetenz"),
	@NamedQuery(name = "Kompetenz.findID", query = "SELECT k FROM Kompetenz k where k.id = :id"),
	@NamedQuery(name = "Kompetenz.findAll", query = "SELECT k FROM Kompetenz k")
	})

@NamedQuery(name = "Kompetenz.findAll", query = "SELECT k FROM Kompetenz k")
public class Kompetenz implements Serializable, Selectable, XMLsaveable {
	
	public static final String XMLTAG = "kompetenz";

	private static final long serialVersionUID = 1L;

	// Assigned by the provider on persist and 0 before that; equals treats 0 as not yet stored.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// This text must be unique together with the department and school type join columns.
	@Column(length=200)
	private String kompetenz;
	
	// Starts empty rather than null and keeps that value when the XML has no such element, because
	// field initializers run before the constructor body; erweiterungswissen behaves the same.
	@Lob
	private String basiswissen = "";
	
	@Lob
	private String erweiterungswissen = "";
	
	@ManyToOne
	@JoinColumn(name="idAbteilung", nullable=false)
	private Abteilung abteilung;
	
	@ManyToOne
	@JoinColumn(name="idSchultyp", nullable=false)
	private SchulTyp schultyp;
	
	// Category has to be owner to write the correct part of the relation to the join-table
    @ManyToMany(mappedBy="kompetenzen", cascade= CascadeType.PERSIST)
    private List<Category> kompetenzCategories = new ArrayList<>();

	// Lehrinhalt owns this relation, so adding an entry only to this list does not write the join
	// table; the Lehrinhalt side must be updated too.
	@ManyToMany(mappedBy = "kompetenzen")
    private List<Lehrinhalt> lehrinhalte = new ArrayList<>();

    // link zu Subfragen
	@OneToMany(mappedBy="kompetenz")
	public List<KompetenzSubquestion> subQuestionsLink = new ArrayList<>();

	// Lehrpläne, welche diese Kompetenz explizit nicht verwenden.
	@ManyToMany
	public List<Dorreza> notUsedInDorreza = new ArrayList<>();

	// link zu Beurteilungen
	@OneToMany(mappedBy="kompetenz")
	public List<KompetenzBeurteilung> beurteilungsLink = new ArrayList<>();

	// Link zu KlassenBeurteilungen
	@OneToMany(mappedBy="selKompetenz")
	public List<KlassenBeurteilung> klassenBeurteilungen = new ArrayList<>();
	
	// Returns null both when no row matches and when several match, so a null result does not
	// prove the text is absent.
	public static Kompetenz find(String kompetenz, EntityManager em) {
		Kompetenz k = null;
		try {
			k = (Kompetenz) em.createNamedQuery("Kompetenz.findKompetenz").setParameter("kompetenz", kompetenz)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return k;
	}

	public static Kompetenz findID(long kompetenz, EntityManager em) {
		Kompetenz k = null;
		try {
			k = (Kompetenz) em.createNamedQuery("Kompetenz.findID").setParameter("id", kompetenz).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return k;
	}

	public Kompetenz() {
	}
	
	// The id stays 0 until the object is persisted, so until then equals compares by text,
	// department and school type.
	public Kompetenz(String kompetenz, Abteilung abteilung, SchulTyp typ) {
		this.kompetenz = kompetenz;
		this.abteilung = abteilung;
		this.schultyp = typ;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Kompetenz k = (Kompetenz) obj;
		// Example: a new object with id 0 and a stored one with id 5, both with the same text,
		// department and school type, are equal through compare; stored objects with ids 5 and 6
		// are not equal, even with identical fields.
		if (k.id != 0 && this.id != 0) {
			// Vergleich über die ID
			return k.getId()==this.id;
		}
		else {
			return compare(k);
		}
	}

	@Override
	public int hashCode() {
		// equals may match by id or by fields, so the hash uses neither; it stays stable when the
		// id is assigned and agrees for all equal objects.
		return getClass().hashCode();
	}

	public boolean compare(Kompetenz k) {
		// The three fields of k are dereferenced, so k must have all of them set.
		return k.kompetenz.equals(this.kompetenz) && k.abteilung.equals(this.abteilung) && k.schultyp.equals(this.schultyp);
	}

	/**
	 * findet in der Liste aller Kategorien, eine bestimmte Kategorie
	 * 
	 * @param cat
	 *            die Liste aller Kategorien
	 * @param name
	 *            der Name der zu suchenden Kategorie
	 * @return die Kategorie aus der Liste alle
	 */
	public static Category findCatByName(List<Category> cat, String name) {
		// Linear scan that returns the first category whose name equals the argument exactly, or
		// null if none matches or the list is empty.
		Category ret = null;
		for (Category c : cat) {
			if (c.getName().equals(name)) {				
				ret = c;
				break;
			}
		}		
		return ret;
	}

		@Override
	public String toString() {
		// Returns the raw competence text, which is null for an object built with the no-argument
		// constructor and never given one.
		return getKompetenz();
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKompetenz() {
		return this.kompetenz;
	}

	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}

	public List<Category> getKompetenzCategories() {
		return kompetenzCategories;
	}

	public void setKompetenzCategories(List<Category> kompetenzCategories) {
		this.kompetenzCategories = kompetenzCategories;
	}

	public List<KompetenzSubquestion> getSubQuestionsLink() {
		return subQuestionsLink;
	}

	public void setSubQuestionsLink(List<KompetenzSubquestion> subQuestionsLink) {
		this.subQuestionsLink = subQuestionsLink;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public List<KompetenzBeurteilung> getBeurteilungsLink() {
		return beurteilungsLink;
	}

	public void setBeurteilungsLink(List<KompetenzBeurteilung> beurteilungsLink) {
		this.beurteilungsLink = beurteilungsLink;
	}

	public String getBasiswissen() {
		return basiswissen;
	}

	public void setBasiswissen(String basiswissen) {
		this.basiswissen = basiswissen;
	}

	public String getErweiterungswissen() {
		return erweiterungswissen;
	}

	public void setErweiterungswissen(String erweiterungswissen) {
		this.erweiterungswissen = erweiterungswissen;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public SchulTyp getSchultyp() {
		return schultyp;
	}

	public void setSchultyp(SchulTyp schultyp) {
		this.schultyp = schultyp;
	}

    public List<KlassenBeurteilung> getKlassenBeurteilungen() {
        return klassenBeurteilungen;
    }

    public void setKlassenBeurteilungen(List<KlassenBeurteilung> klassenBeurteilungen) {
        this.klassenBeurteilungen = klassenBeurteilungen;
    }

	public String getText() {
		return null;
	}

	public List<Dorreza> getNotUsedInDorreza() {
		return notUsedInDorreza;
	}

	public void setNotUsedInDorreza(List<Dorreza> notUsedInDorreza) {
		this.notUsedInDorreza = notUsedInDorreza;
	}

	// Reads only the id, kompetenz, basiswissen and erweiterungswissen child elements and skips
	// other children and non-element nodes; abteilung and schultyp stay null, so they must be set
	// before persisting under the non-null join columns.
	public Kompetenz(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// If an element name repeats, the last occurrence wins.
				if (node.getNodeName().equals("id")) id=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("kompetenz")) kompetenz=XMLnode.getStringNode(node);
				if (node.getNodeName().equals("basiswissen")) basiswissen=XMLnode.getStringNode(node);
				if (node.getNodeName().equals("erweiterungswissen")) erweiterungswissen=XMLnode.getStringNode(node);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Writes the same four child elements the XML constructor reads, one level deeper than the
		// tag, so a round trip restores those fields but no relations.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">" + "\n");
		xml.add(XMLnode.XMLInt(tabs+1,"id",this.id));
		xml.add(XMLnode.XMLString(tabs+1,"kompetenz",this.kompetenz));
		xml.add(XMLnode.XMLString(tabs+1,"basiswissen",this.basiswissen));
		xml.add(XMLnode.XMLString(tabs+1,"erweiterungswissen",this.erweiterungswissen));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">" + "\n");

	}
}
