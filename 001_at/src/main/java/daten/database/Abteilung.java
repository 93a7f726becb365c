/*
 * JPA entity for one row of the abteilung table: a department that belongs to exactly one Schule,
 * owns its Klasse rows, and is the inverse side of the Dorreza association. Four named queries
 * look departments up by school, by name, by id or by short name. Two static finders run queries
 * through a caller-supplied EntityManager and return null or an empty list instead of throwing.
 * Identity for equals and hashCode rests on the generated id alone.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * The persistent class for the abteilung database table.
 * 
 */
@Entity
@Table(name="abteilung")
@NamedQueries({
        // findAll expects a Schule entity bound to :schule, while find and Kurzbez use LIKE, so a
        // % in the bound string acts as a wildcard.
        @NamedQuery(name="Abteilung.findAll", query="SELECT a FROM Abteilung a where a.schule = :schule"),
        @NamedQuery(name="Abteilung.find", query="SELECT a FROM Abteilung a where a.name like :name"),
        @NamedQuery(name="Abteilung.findId", query="SELECT a FROM Abteilung a where a.id like :id"),
        @NamedQuery(name="Abteilung.Kurzbez", query="SELECT a FROM Abteilung a where a.kurzBezeichnung like :kurzbezeichnung")

})
public class Abteilung implements Serializable, Selectable, IdEntity {
	private static final long serialVersionUID = 1L;

	// The provider assigns the id on persist, so a new instance holds 0 until then, which affects
	// equals and hashCode below.
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@Column(length=100)
	private String av;

	@Column(length=100)
	private String email;

	@Column(length=100)
	private String info;

	// Both this column and name are NOT NULL, so they must be set before the entity is persisted
	// or flushed.
	@Column(nullable=false, length=20)
	private String kurzBezeichnung;

	@Column(nullable=false, length=100)
	private String name;

	@Column(length=40)
	private String ouLehrer;

	@Column(length=40)
	private String ouSchueler;

	@Column(length=100)
	private String telefon;

	@Column(length=100)
	private String web;

	//bi-directional many-to-one association to Schule
	@ManyToOne
	@JoinColumn(name="idSchule", nullable=false)
	private Schule schule;

	//bi-directional one-to-many association to Klasse
	@OneToMany(mappedBy="abteilung", orphanRemoval=true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<Klasse> klasses;

	// This is the inverse side with no cascade, so adding to this list alone stores nothing. The
	// change must be made on Dorreza.abteilung.
	@OneToMany(mappedBy = "abteilung")
	public List<Dorreza> lehrplaene = new ArrayList<>();

	@Override
	public String toString() {
		return name;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	// Equality needs the same runtime class and the same id, so any two unsaved instances, both
	// with id 0, compare equal.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Abteilung u = (Abteilung) obj;
		return u.getId() == this.id;
	}

	// The hash is the id, so it changes when the id is assigned; an instance put into a hash set
	// before persisting may not be found there afterwards.
	@Override
	public int hashCode() {
		return id;
	}

	// Returns null, not an exception, when no row or more than one row matches the id.
	public static Abteilung findAbt(long id, EntityManager em) {
		Abteilung a=null;

		try {
			a=(Abteilung)em.createNamedQuery("Abteilung.findId").setParameter("id", id).getSingleResult();
		}catch (NoResultException | NonUniqueResultException e) {

		}
		return a;
	}

	// Takes the first school matching the id and returns its department list, or a new empty
	// Vector when no school matches.
	public static List<Abteilung> findAbteilungenBySchule(long id, EntityManager em ) {
		return em.createNamedQuery("Schule.findID", Schule.class ).setParameter("id",id).getResultStream()
				.findFirst().map( s -> s.getAbteilungs() ).orElse(new Vector<Abteilung>());
	}

	public Abteilung() {  }

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAv() {
		return this.av;
	}

	public void setAv(String av) {
		this.av = av;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInfo() {
		return this.info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getKurzBezeichnung() {
		return this.kurzBezeichnung;
	}

	public void setKurzBezeichnung(String kurzBezeichnung) {
		this.kurzBezeichnung = kurzBezeichnung;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOuLehrer() {
		return this.ouLehrer;
	}

	public void setOuLehrer(String ouLehrer) {
		this.ouLehrer = ouLehrer;
	}

	public String getOuSchueler() {
		return this.ouSchueler;
	}

	public void setOuSchueler(String ouSchueler) {
		this.ouSchueler = ouSchueler;
	}

	public String getTelefon() {
		return this.telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public String getWeb() {
		return this.web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public Schule getSchule() {
		return this.schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public List<Klasse> getKlasses() {
		return this.klasses;
	}

	public void setKlasses(List<Klasse> klasses) {
		this.klasses = klasses;
	}

	// Sets both sides of the link, because Klasse.abteilung is the owning side that is written to
	// the database.
	public Klasse addKlass(Klasse klass) {
		getKlasses().add(klass);
		klass.setAbteilung(this);

		return klass;
	}

	// Through orphan removal, the detached class is deleted at the next flush, not merely
	// unlinked.
	public Klasse removeKlass(Klasse klass) {
		getKlasses().remove(klass);
		klass.setAbteilung(null);

		return klass;
	}

    // Builds a label from name, school name and short name, for example "Informatik HTL IT"; the
    // department must have its schule set.
    public String getText() { return getName()+" "+getSchule().getName()+" "+getKurzBezeichnung(); };


}
