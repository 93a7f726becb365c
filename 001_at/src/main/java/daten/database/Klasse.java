/*
 * Maps a school class to the klasse table and offers static lookups by name, school year and
 * school, or by id, through an EntityManager passed in by the caller. The entity owns its groups,
 * teacher assignments and student assignments; the add/remove helpers keep both sides of each link
 * in step. Class-level data such as semester, the Dorreza link and the school year feed
 * isSemestriert and isDateOK, which decide whether the class is split into semesters and whether a
 * date falls in its period.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

@Entity
@Table(name = "klasse")
@NamedQueries({
	// The school is reached through abteilung, so a class without an Abteilung never matches
	// either school query; find compares the name with LIKE, so wildcards in the name argument are
	// applied.
	@NamedQuery(name = "Klasse.findAll", query = "SELECT k FROM Klasse k where k.abteilung.schule = :schule order by k.name"),
	@NamedQuery(name = "Klasse.find", query = "SELECT k FROM Klasse k where k.abteilung.schule = :schule  and k.name like :name and k.schuljahr = :sj"),
	@NamedQuery(name = "Klasse.id", query = "SELECT k FROM Klasse k where k.id = :id")
})
public class Klasse implements Serializable, Selectable, IdEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	
	private int    idKV;
	private int    jahrgang;
	
	private int 	schulstufe;		
	
	// Stored as the enum ordinal, so reordering or inserting constants in Semestrierung changes
	// the meaning of rows already saved.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semester;

	@Column(nullable = false, length = 255)
	private String name;

	private String alias = "";

	// Each child collection is owned by the child's klasse field; deleting a Klasse removes its
	// children through EclipseLink's database-level ON DELETE CASCADE, and a child dropped from
	// the list is deleted on flush.
	@OneToMany(mappedBy = "klasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Gruppe> gruppes;

	@ManyToOne
	@JoinColumn(name = "idSchule")
	private SchulTyp schultyp;

	@ManyToOne
	@JoinColumn(name = "idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name = "idSchuljahr")
	private Schuljahr schuljahr;

	@OneToMany(mappedBy = "klasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<LehrerKlasse>();

	@OneToMany(mappedBy = "klasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerKlasse> schuelerKlasses;
	
	@ManyToOne
	@JoinColumn(name = "idDorreza")
	private Dorreza dorreza;

	private long idKursLti;

	public String getSchulstufeString() {
		// Plain string form of the school level, e.g. 9 becomes "9".
		return this.schulstufe + "";
	}
	
	
	// Suche eine gegebene Klasse in der DB
	public static Klasse find(String name, Schuljahr sj, Schule schule, EntityManager em) {
		try {
			// getSingleResult throws both when no class matches and when several match the LIKE
			// pattern; the catch turns either case, like any other failure, into null.
			return (Klasse) em.createNamedQuery("Klasse.find")
				.setParameter("schule", schule)	
				.setParameter("name", name)
				.setParameter("sj", sj)
				.getSingleResult();
		}
		catch (Exception e) { return null; }
	}
	
	// Suche eine Klasse mit gegebener ID
	public static Klasse find(long id, EntityManager em) {
		try {
			// Clears the whole shared cache of the factory, not just Klasse, so the query reads
			// current rows and collections from the database.
			em.getEntityManagerFactory().getCache().evictAll();
			Klasse k=em.createNamedQuery("Klasse.id", Klasse.class)
				.setParameter("id", id)
				.getSingleResult();
			// Sorts the managed teacher list in place by subject name, so callers get the
			// assignments in alphabetical subject order.
			Collections.sort(k.getLehrerKlasses(), new Comparator<LehrerKlasse>() {
				@Override
				public int compare(LehrerKlasse o1, LehrerKlasse o2) {
					// A missing subject or name makes the comparison fail; -1 then puts o1 first.
					try { return o1.getGegenstand().getName().compareTo(o2.getGegenstand().getName()); } 
					catch (Exception e) { return -1; }
				}
			});
			return k;
		}
		catch (Exception e) { return null; }		
	}
	
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (getClass()!=obj.getClass()) return false;
		final Klasse k=(Klasse) obj;
		// Only the argument's id picks the branch: once it is saved (non-zero), ids alone decide.
		if (k.id!=0) {
			// es wurden schon gespeicherte Klassen miteinander verglichen 
			// --> id muss gleich sein
			return k.getId()==id;	
		}
		// Related entities are compared with != by reference, so two unsaved classes are equal
		// only when they point to the very same Abteilung, Dorreza, Schuljahr and SchulTyp
		// instances.
		if (	k.jahrgang   !=  jahrgang || 
				k.abteilung  !=  abteilung || 
				k.dorreza   !=  dorreza  || 
				!Objects.equals(k.name, name) || 
				k.schuljahr  !=  schuljahr || 
				k.schultyp   !=  schultyp 
		) return false;
		return true;		
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(id,jahrgang,abteilung,dorreza,name,schuljahr,schultyp);
	}
	
	public String toString() {
		return "[Klasse:ID="+id+",name="+name+",schuljahr="+schuljahr+"]";
	}
	
	
	
	public boolean isSemestriert() {
		// Without a semester setting or a Dorreza link the class counts as not split into
		// semesters.
		if (semester==null) return false;
		if (dorreza==null) return false;
		if (semester.equals(Semestrierung.GanzesJahr)) return true;
		// Example: getSemestrAbSchulstufe() is 10, jahrgang 11 and semester is any value other
		// than NichtSemestriert, so 10 <= 11 gives true; with jahrgang 9 it falls through to
		// false.
		if (dorreza.getSemestrAbSchulstufe()<=getJahrgang() && semester!=Semestrierung.NichtSemestriert) return true;
		return false;
	}
	
	/**
	 * prüft ob das gegebene Datum in die Semesterierung passt
	 * @param d beliebiges Datum
	 * @return true wenn das Datum ein Datum in diesem Semester/Schuljahr ist
	 */
	public boolean isDateOK(java.util.Date d) {
		// Requires schuljahr to be set; with no semester the whole school year is accepted.
		if (semester==null) return schuljahr.fitsDate(d);			// Es wird kein bestimmtes Semester erwartet
		return schuljahr.fitsDate(d, semester);
	}
	
	
	
	public Gruppe addGruppe(Gruppe gruppe) {
		// The child's setKlasse writes the owning side, so it is what the database stores; the
		// list must already be loaded or set, because gruppes has no initial value.
		getGruppes().add(gruppe);
		gruppe.setKlasse(this);
		return gruppe;
	}

	public Gruppe removeGruppe(Gruppe gruppe) {
		// Because of orphanRemoval, a child taken out of the list here is deleted at the next
		// flush.
		getGruppes().remove(gruppe);
		gruppe.setKlasse(null);
		return gruppe;
	}

	public LehrerKlasse addLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().add(lehrerKlass);
		lehrerKlass.setKlasse(this);
		return lehrerKlass;
	}

	public LehrerKlasse removeLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().remove(lehrerKlass);
		lehrerKlass.setKlasse(null);
		return lehrerKlass;
	}

	public SchuelerKlasse addSchuelerKlass(SchuelerKlasse schuelerKlass) {
		getSchuelerKlasses().add(schuelerKlass);
		schuelerKlass.setKlasse(this);
		return schuelerKlass;
	}

	public SchuelerKlasse removeSchuelerKlass(SchuelerKlasse schuelerKlass) {
		getSchuelerKlasses().remove(schuelerKlass);
		schuelerKlass.setKlasse(null);
		return schuelerKlass;
	}
	
	public static class SchuelerKlasseComparator implements Comparator<SchuelerKlasse> {
		@Override
		public int compare(SchuelerKlasse a, SchuelerKlasse b) {
			// Any failure while comparing, such as a missing user, returns 1, ranking a after b.
			try { return User.compareName(a.getUser(),b.getUser()); } 
			catch (Exception e) { return 1; }
		}		
	}
	
	public List<SchuelerKlasse> getSchuelerKlassesSorted() {
		final List<SchuelerKlasse> ret=new ArrayList<SchuelerKlasse>();
		// Copies into a new list so sorting leaves the mapped collection's order untouched;
		// schuelerKlasses must not be null.
		for (SchuelerKlasse sk: schuelerKlasses) ret.add(sk);
		Collections.sort(ret, new SchuelerKlasseComparator());
		return ret;
	}
	
	
	
	// Implementierung des Interfaces Selectable
	
	public String getText() {return getName(); }

	// getter & setter

	public int getId() {
		return id;
	}

	public int getIdKV() {
		return idKV;
	}

	public int getJahrgang() {
		return jahrgang;
	}

	public int getSchulstufe() {
		return schulstufe;
	}

	public Semestrierung getSemester() {
		return semester;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public List<Gruppe> getGruppes() {
		return gruppes;
	}

	public SchulTyp getSchultyp() {
		return schultyp;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public Schuljahr getSchuljahr() {
		return schuljahr;
	}

	public List<LehrerKlasse> getLehrerKlasses() {
		return lehrerKlasses;
	}

	public List<SchuelerKlasse> getSchuelerKlasses() {
		return schuelerKlasses;
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public long getIdKursLti() {
		return idKursLti;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdKV(int idKV) {
		this.idKV = idKV;
	}

	public void setJahrgang(int jahrgang) {
		this.jahrgang = jahrgang;
	}

	public void setSchulstufe(int schulstufe) {
		this.schulstufe = schulstufe;
	}

	public void setSemester(Semestrierung semester) {
		this.semester = semester;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setGruppes(List<Gruppe> gruppes) {
		this.gruppes = gruppes;
	}

	public void setSchultyp(SchulTyp schultyp) {
		this.schultyp = schultyp;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public void setSchuljahr(Schuljahr schuljahr) {
		this.schuljahr = schuljahr;
	}

	public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) {
		this.lehrerKlasses = lehrerKlasses;
	}

	public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) {
		this.schuelerKlasses = schuelerKlasses;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public void setIdKursLti(long idKursLti) {
		this.idKursLti = idKursLti;
	}

}
