/*
 * A database entity holding one grade entry as free text for a user within a teacher-class link,
 * optionally tied to a semester and marked with a warning flag. Two many-to-many lists record
 * negative descriptors and negative learning content for the grade. The named queries fetch grades
 * by user, by user and teacher-class, or additionally by semester. The three-argument constructor
 * also registers the new grade in the teacher-class's own grade list. toDTO flattens the two
 * references to their ids for transfer.
 */
package daten.database;

import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.enums.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * In dieser Klasse werden Noten gespeichert
 */
@Entity
@Table(name = "noten")
@NamedQueries({
		// The JPQL queries compare whole entities, so callers bind User and LehrerKlasse objects
		// as parameters, not their ids.
		@NamedQuery(name = "Note.findAll", query = "SELECT n FROM Note n"),
		@NamedQuery(name = "Note.findByJahr", query = "SELECT n FROM Note n where n.user = :u and n.lehrerKlasse=:lk"),
		@NamedQuery(name = "Note.findBySemester", query = "SELECT n FROM Note n where n.user = :u and n.lehrerKlasse=:lk and n.semester = :sem"),
		@NamedQuery(name = "Note.findUser", query = "SELECT n FROM Note n where n.user = :user") 
		})
public class Note implements Serializable, IdEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;					// id dieser Note
	private String note;			// Noteneintrag
	// ORDINAL stores the enum position, so reordering or inserting Semestrierung constants changes
	// the meaning of rows already stored.
	@Enumerated(EnumType.ORDINAL)	
	private Semestrierung semester;	// Semester
	private boolean mahnung;		// Mahnung

	// Bezüge ....

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	@ManyToMany
	private List<Deskriptor> negativeDeskriptoren;
	
	@ManyToMany
	private List<Lehrinhalt> negativerLehrinhalt;
	
	
	// Used by JPA; it starts with an empty grade text and empty lists rather than nulls.
	public Note() {
		this.note = "";
		this.negativeDeskriptoren = new ArrayList<>();
		this.negativerLehrinhalt = new ArrayList<>();
	}
	
	public Note(LehrerKlasse lk, User u, Semestrierung semester) {
		this.note = "";
		this.negativeDeskriptoren = new ArrayList<>();
		this.negativerLehrinhalt = new ArrayList<>();
		this.lehrerKlasse = lk;
		// lk must be non-null with an initialised grade list, otherwise this throws; adding here
		// keeps lk's collection in step with the reference set just above.
		lk.getNoten().add(this);
		this.user = u;
		this.semester = semester;
	}	

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}

	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}

	public void setNegativeDeskriptoren(List<Deskriptor> negativeDeskriptoren) {
		this.negativeDeskriptoren = negativeDeskriptoren;
	}

	public Semestrierung getSemester() {
		return semester;
	}

	public void setSemester(Semestrierung semester) {
		this.semester = semester;
	}

	public boolean isMahnung() {
		return mahnung;
	}

	public void setMahnung(boolean mahnung) {
		this.mahnung = mahnung;
	}

	public List<Lehrinhalt> getNegativerLehrinhalt() {
		return negativerLehrinhalt;
	}

	public void setNegativerLehrinhalt(List<Lehrinhalt> negativerLehrinhalt) {
		this.negativerLehrinhalt = negativerLehrinhalt;
	}

	// Only id, ids of teacher-class and user, grade text, warning flag and semester are copied;
	// the two negative lists are not transferred.
	public NoteDTO toDTO() {
		NoteDTO n = new NoteDTO();
		n.setId(this.id);
		// Both lehrerKlasse and user must be set, otherwise a NullPointerException is thrown here.
		n.setIdLk(this.lehrerKlasse.getId());
		n.setIdUser(this.user.getId());
		n.setNote(this.note);
		n.setMahnung(this.mahnung);
		n.setSemestrierung(this.getSemester());
		return n;
	}
	
	
}
