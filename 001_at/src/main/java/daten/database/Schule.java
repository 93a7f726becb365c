/*
 * A database entity describing a school with contact data, semester settings and its owned
 * collections of departments, configuration entries and users. Departments, configurations and
 * users are saved and deleted with the school, and removing one from its list deletes it;
 * departments also keep their list order. find empties the whole shared cache before fetching a
 * school by id and answers null on any failure. equals compares ids when the other school has one
 * and falls back to name and school code otherwise. addAbteilung and removeAbteilung update both
 * sides of the department relation.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Diese Klasse enthält eine Schule
 */
@Entity
@Table(name = "schule")
@NamedQueries({ 
		// The parameter called name is matched against schulkennzahl, not the school name, using
		// LIKE, so a caller's pattern may contain % wildcards.
		@NamedQuery(name = "Schule.find", query = "SELECT s FROM Schule s where s.schulkennzahl like :name"),
		@NamedQuery(name = "Schule.findID", query = "SELECT s FROM Schule s where s.id = :id"),
		@NamedQuery(name = "Schule.findAll", query = "SELECT s FROM Schule s")
})
public class Schule implements Serializable, Selectable, IdEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id; 			// ID der Schule

	@Column(length = 100)
	private String adresse = "";		// Adresse
	
	@Column(length = 100)
	private String direktor = "";	// Direktor/in
	
	@Column(length = 100)
	private String email = "";		// email-Adresse

	@Column(length = 100)
	private String info = "";		// Information über die schule
	
	@Column(length = 100)
	private String name = "";		// Schulname

	@Column(length = 100)
	private String schulkennzahl = "";		// Schulkennzahl

	@Column(length = 100)
	private String telefon = "";				// Telefon

	// No length is given here, so the provider's default column length applies instead of 100.
	String ansprechpartner = "";
	
	@Column(length = 100)
	private String web = "";				// Homepage


	// Starts as true for every new school until changed.
	private boolean ungeradeWinterSemester = true;		// Gibt an ob die WInterSemster ungerade gezählt werden oder nicht

	// Stored by enum position, so Semestrierung constants must keep their order.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semestrierung;		// Semestrierung
	
	// Bezüge 
	
	@OneToMany(mappedBy="schule", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<Abteilung> abteilungs = new ArrayList<>();		// Abteilungen

	// Not initialised, so this list is null on a new school until set or loaded.
	@OneToMany(mappedBy="schule", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<GlobalConfig> globalConfigs;		// Konfigurationsparameter der Schule

	// Deleting a school cascades to all of its users; this list also starts as null.
	@OneToMany(mappedBy="schule", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<User> users;		// User der Schule

	// Only PERSIST cascades: new school types are saved with the school, but deleting the school
	// leaves them in place.
	@ManyToMany(cascade = CascadeType.PERSIST)
	private List<SchulTyp> schulTypen = new ArrayList<>();

	// Cascade ALL also passes removal on to the linked categories when the school is deleted.
	@ManyToMany(cascade = CascadeType.ALL)
	private List<Category> categories = new ArrayList<>();		// Kategorien in die Fragen unterteilt sind

	private boolean useAllCategories = true;	// Wenn true dann werden alle Benutzerdefinierten Kategorien angehzeigt
	
	
	public static Schule find(int id, EntityManager em) {
		// evictAll clears the factory's entire shared cache for every entity type, not only
		// Schule, so this lookup and later reads go to the database.
		em.getEntityManagerFactory().getCache().evictAll();
		try {
			// Any exception, such as no row for the id, is answered with null.
			return em.createNamedQuery("Schule.findID", Schule.class).setParameter("id", id).getSingleResult();
		}catch (Exception e) {
			return null;
		}
	}

	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		Schule s = (Schule) obj;
		// The other object's id decides: if it is non-zero, ids must match, e.g. other id 5
		// against this id 5 gives true. Only when the other id is 0 are name and school code
		// compared.
		if (s.id != 0) return s.getId()==this.id;
		if (Objects.equals(s.name, this.name) && Objects.equals(s.schulkennzahl, this.schulkennzahl)) return true;
		return false;
	} 
	
 
	@Override
	public int hashCode() {
		// Combines id, name and school code, so changing any of them after the school is placed in
		// a hash set changes its bucket.
		return Objects.hash(id,name,schulkennzahl);
	}


	public Abteilung addAbteilung(Abteilung abteilung) {
		// Appends and sets the back-reference so both sides agree before saving; returns the same
		// department for chaining.
		getAbteilungs().add(abteilung);
		abteilung.setSchule(this);
		return abteilung;
	}

	public Abteilung removeAbteilung(Abteilung abteilung) {
		getAbteilungs().remove(abteilung);
		// Because of orphanRemoval, a department removed here is deleted on the next flush, not
		// just detached.
		abteilung.setSchule(null);
		return abteilung;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getDirektor() {
		return direktor;
	}

	public void setDirektor(String direktor) {
		this.direktor = direktor;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchulkennzahl() {
		return schulkennzahl;
	}

	public void setSchulkennzahl(String schulkennzahl) {
		this.schulkennzahl = schulkennzahl;
	}

	public String getTelefon() {
		return telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public List<Abteilung> getAbteilungs() {
		return abteilungs;
	}

	public void setAbteilungs(List<Abteilung> abteilungs) {
		this.abteilungs = abteilungs;
	}

	public List<SchulTyp> getSchulTypen() {
		return schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	public Semestrierung getSemestrierung() {
		return semestrierung;
	}

	public void setSemestrierung(Semestrierung semestrierung) {
		this.semestrierung = semestrierung;
	}

	// Supplies the school name as the display text for Selectable.
	public String getText() {
		return name;
	}


	public String getAnsprechpartner() {
		return ansprechpartner;
	}


	public void setAnsprechpartner(String ansprechpartner) {
		this.ansprechpartner = ansprechpartner;
	}


	public List<Category> getCategories() {
		return categories;
	}


	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}


	public boolean isUseAllCategories() {
		return useAllCategories;
	}


	public void setUseAllCategories(boolean useAllCategories) {
		this.useAllCategories = useAllCategories;
	}



}
