/*
 * A persisted school subject identified by a short code and a name, linked to teacher classes,
 * descriptors, learning contents, categories, school types, student groups and to other subjects.
 * Static finders wrap named queries and return null instead of throwing when nothing, or more than
 * one row, matches. Equality uses the id when the compared object has one, and otherwise the code
 * and the name. The add and remove helpers keep both sides of the LehrerKlasse relation
 * consistent.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "gegenstand")
@NamedQueries(
	{
		// findAll returns the subjects sorted by name. The lookups by name and by code use LIKE,
		// so SQL wildcards in the argument are matched as patterns.
		@NamedQuery(name = "Gegenstand.findAll", query = "SELECT g FROM Gegenstand g order by g.name"),
		@NamedQuery(name = "Gegenstand.findName", query = "SELECT g FROM Gegenstand g where g.name like :name"),
		@NamedQuery(name = "Gegenstand.findId", query = "SELECT g FROM Gegenstand g where g.id =:id"),
		@NamedQuery(name = "Gegenstand.find", query = "SELECT g FROM Gegenstand g where g.kuerzel like :kuerzel")
	}
)
public class Gegenstand implements Serializable, Selectable, IdEntity{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(nullable = false,length = 20)
	private String kuerzel="";

    @Column(length = 255)
	private String name="";

	private String categoryName="";

	// Only persisting cascades to LehrerKlasse. Deleting a subject does not delete its teacher
	// classes.
	@OneToMany(mappedBy="gegenstand", cascade = CascadeType.PERSIST)
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	// All operations cascade, so removing a subject also removes its descriptors, and the same
	// holds for the learning contents below.
	@OneToMany(mappedBy = "gegenstand", cascade = CascadeType.ALL)
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	@OneToMany(mappedBy = "gegenstand", cascade = CascadeType.ALL)
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();

	// Inverse side: changes to this list alone are not stored. The owning lists are in Category
	// and SchulTyp.
	@ManyToMany(mappedBy = "gegenstaende")
	private List<Category> categories = new ArrayList<>();

	@ManyToMany(mappedBy = "gegenstaende")
	private List<SchulTyp> schultypen = new ArrayList<>();

	// Owning side of the self-relation whose inverse is alternativGegenstaende. Only changes made
	// here are written to the join table.
	@ManyToMany
	private List<Gegenstand> gegenstaendeForDorreza  = new ArrayList<>();

	@ManyToMany(mappedBy = "gegenstaendeForDorreza")
	private List<Gegenstand> alternativGegenstaende  = new ArrayList<>();

	// Not initialised, so it is null on a new object until it is set or loaded.
	@OneToMany(mappedBy = "gegenstand")
	private List<SchuelerGruppe> schuelerGruppen;

	// Returns null when no subject, or more than one, matches the name pattern.
	public static Gegenstand findName(String gegenst, EntityManager em) {
        Gegenstand g=null;
        try {
            g=(Gegenstand)em.createNamedQuery("Gegenstand.findName").setParameter("name",gegenst).getSingleResult();
        } catch(NoResultException | NonUniqueResultException e){}
        return g;
    }

    // Runs the same query as find(String, EntityManager).
    public static Gegenstand findAbk(String abk,EntityManager em) {
        Gegenstand g=null;
        try {
            g=(Gegenstand)em.createNamedQuery("Gegenstand.find").setParameter("kuerzel",abk).getSingleResult();
        } catch(NoResultException | NonUniqueResultException e){}
        return g;
    }

	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(getClass()!=obj.getClass()) return false;
		Gegenstand g = (Gegenstand)obj;

		// Only the argument's id is checked. If it is non-zero, the ids decide; if it is 0, code
		// and name must both match, so an unsaved copy equals another object with the same code
		// and name.
		if (g.id != 0) return (g.getId() == id);
		else {
			// ohne Id müssen Kürzel und Name übereinstimmen
			if (g.kuerzel.equals(kuerzel) && g.name.equals(name)) return true;
			else return false;
		}
	}

	@Override
	public int hashCode() {
		// equals may match by id or by kuerzel and name, so the hash uses neither; it stays stable
		// when the id is assigned and agrees for all equal objects.
		return getClass().hashCode();
	}

	public static Gegenstand find(String kuerzel, EntityManager em) {
        Gegenstand g=null;
        try {
            g=(Gegenstand)em.createNamedQuery("Gegenstand.find").setParameter("kuerzel",kuerzel).getSingleResult();
        } catch(NoResultException | NonUniqueResultException e){}
        return g;
    }

	// Returns null when no row has this id.
	public static Gegenstand find(int id, EntityManager em) {
        Gegenstand g=null;
        try {
            g=(Gegenstand)em.createNamedQuery("Gegenstand.findId").setParameter("id",id).getSingleResult();
        } catch(NoResultException | NonUniqueResultException e){}
        return g;
    }

	@Override
	public String toString() {
		return kuerzel+" -- "+name;
	}

	// Sets the back reference so that the owning side, LehrerKlasse, stores the link.
	public LehrerKlasse addLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().add(lehrerKlass);
		lehrerKlass.setGegenstand(this);
		return lehrerKlass;
	}

	// Clears the back reference, so the link is dropped when the LehrerKlasse is saved.
	public LehrerKlasse removeLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().remove(lehrerKlass);
		lehrerKlass.setGegenstand(null);
		return lehrerKlass;
	}

	public String getText() {
		return getName();
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public void setKuerzel(String kuerzel) {
		this.kuerzel = kuerzel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<LehrerKlasse> getLehrerKlasses() {
		return lehrerKlasses;
	}

	public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) {
		this.lehrerKlasses = lehrerKlasses;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<SchuelerGruppe> getSchuelerGruppen() {
		return schuelerGruppen;
	}

	public void setSchuelerGruppen(List<SchuelerGruppe> schuelerGruppen) {
		this.schuelerGruppen = schuelerGruppen;
	}

	public List<SchulTyp> getSchultypen() {
		return schultypen;
	}

	public void setSchultypen(List<SchulTyp> schultypen) {
		this.schultypen = schultypen;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public List<Deskriptor> getDeskriptoren() {
		return deskriptoren;
	}

	public void setDeskriptoren(List<Deskriptor> deskriptoren) {
		this.deskriptoren = deskriptoren;
	}

	public List<Gegenstand> getGegenstaendeForDorreza() {
		return gegenstaendeForDorreza;
	}

	public void setGegenstaendeForDorreza(List<Gegenstand> gegenstaendeForDorreza) {
		this.gegenstaendeForDorreza = gegenstaendeForDorreza;
	}

	public List<Gegenstand> getAlternativGegenstaende() {
		return alternativGegenstaende;
	}

	public void setAlternativGegenstaende(List<Gegenstand> alternativGegenstaende) {
		this.alternativGegenstaende = alternativGegenstaende;
	}
}
