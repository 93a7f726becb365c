/*
 * A database entity linking a user to a class as a pupil, with catalogue number, warning flags for
 * the first and second semester, negative descriptors and a course identifier. It owns its
 * SchuelerGruppe entries, which are saved, deleted and orphan-removed together with it. Equality
 * rests on the id alone, so two rows with the same user, class and catalogue number remain
 * distinct, while two unsaved instances, both with id 0, count as equal. The named query looks a
 * record up by class and user entity.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * In der SchuelerKlasse werden die Schüler den Klassen zugeordnet
 * Die Klasse enthält eine UserID
 * Eine Systemverwaltung kann zweiverschiedene Schüler mit dem gleichen Namen und der gleichen Kat-Nr
 * jeweils in die gleiche Klasse einfügen, der Zugriff auf die entsprechende SchülerKlasse erfolgt dann
 *  über die SchülerKlassenID
 *   
 */
@Entity
@Table(name = "schuelerKlasse")
@NamedQueries({ @NamedQuery(name = "SchuelerKlasse.findAll", query = "SELECT s FROM SchuelerKlasse s"),
 @NamedQuery(name = "SchuelerKlasse.find", query = "SELECT s FROM SchuelerKlasse s where s.klasse = :klasse and s.user = :schueler")})
public class SchuelerKlasse implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;					// Id der SchuelerKlasse
	// Stored in a column named KatNr, independent of the field name.
	@Column(name = "KatNr")
	private int katNr;				// Katalognummer des Schülers
	private boolean mahnungSem1;	// Mahnung im ersten Semester
	private boolean mahnungSem2;	// Mahnung im zweiten Semester
 
	
	// Bezüge ....
	@ManyToMany
	private List<Deskriptor> negativeDeskriptoren;
	
	@ManyToOne
	@JoinColumn(name="idKlasse")
	private Klasse klasse;
	
	// Removing a group from this list deletes it on the next flush, and CascadeOnDelete lets the
	// database delete the groups together with this row. Neither constructor creates the list, so
	// it is null on a new instance until set or loaded.
	@OneToMany(mappedBy="schuelerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerGruppe> schuelerGruppen;

	// nullable=false means a user must be assigned before the row can be inserted.
	@ManyToOne
	@JoinColumn(name="idUser",nullable = false)
	private User user;

	private String kurskennung;
	
	
	public SchuelerKlasse() {
		this.negativeDeskriptoren= new ArrayList<>();
		this.kurskennung = "";
	}	

	// id stays 0 until persistence generates one; the course identifier starts empty rather than
	// null.
	public SchuelerKlasse(User user, Klasse klasse, int KatNr) {
		this.negativeDeskriptoren= new ArrayList<>();
		this.kurskennung = "";
		this.id = 0;
		this.user= user;
		this.klasse = klasse;
		this.katNr = KatNr;
	}	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Comparing runtime classes rejects subclasses and other types before the cast below.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		SchuelerKlasse sk = (SchuelerKlasse) obj;
		return sk.getId()== this.id;
	} 
	
	@Override
	public String toString() {
		// Calls toString of the linked class and user, so their output appears nested inside this
		// text.
		return "[SchuelerKlasse:ID="+id+",KatNr="+katNr+",klasse="+klasse+",user="+user+"]";
	}
	
	
	public int getId() {
		return id;
	}


	public int getKatNr() {
		return katNr;
	}


	public boolean isMahnungSem1() {
		return mahnungSem1;
	}


	public boolean isMahnungSem2() {
		return mahnungSem2;
	}


	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}


	public Klasse getKlasse() {
		return klasse;
	}


	public List<SchuelerGruppe> getSchuelerGruppen() {
		return schuelerGruppen;
	}


	public User getUser() {
		return user;
	}


	public String getKurskennung() {
		return kurskennung;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setKatNr(int katNr) {
		this.katNr = katNr;
	}


	public void setMahnungSem1(boolean mahnungSem1) {
		this.mahnungSem1 = mahnungSem1;
	}


	public void setMahnungSem2(boolean mahnungSem2) {
		this.mahnungSem2 = mahnungSem2;
	}


	public void setNegativeDeskriptoren(List<Deskriptor> negativeDeskriptoren) {
		this.negativeDeskriptoren = negativeDeskriptoren;
	}


	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}


	public void setSchuelerGruppen(List<SchuelerGruppe> schuelerGruppen) {
		this.schuelerGruppen = schuelerGruppen;
	}


	public void setUser(User user) {
		this.user = user;
	}


	public void setKurskennung(String kurskennung) {
		this.kurskennung = kurskennung;
	}

	
}
