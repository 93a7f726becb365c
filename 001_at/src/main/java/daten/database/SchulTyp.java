/*
 * JPA entity for a school type with its subjects, classes and schools. Equality and hashing go by
 * the database id, so two loaded copies of the same row compare equal, while an unsaved instance
 * is equal only to itself.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Schultyp (z.B. HTL, HAK) mit seinen Gegenständen und Klassen */
@Entity
@Table(name = "schultyp")
@NamedQueries({@NamedQuery(name = "SchulTyp.findAll", query = "SELECT s FROM SchulTyp s")})
@Getter @Setter
public class SchulTyp implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 80) private String typ = "";
	@Column(length = 20) private String abk = "";
	private String beschreibung;
	private int startSchulstufe;
	// This is the owning side of the subject relation; klassen and schulen are inverse sides
	// (mappedBy), so JPA persists changes only from the other entities' fields.
	@ManyToMany
	private List<Gegenstand> gegenstaende = new ArrayList<>();
	@OneToMany(mappedBy = "schultyp")
	private List<Klasse> klassen = new ArrayList<>();
	@ManyToMany(mappedBy = "schulTypen")
	private List<Schule> schulen = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		// With id 0 (not yet persisted) only the identical object is equal, so two new school
		// types never collapse into one.
		return o instanceof SchulTyp && (id == 0 ? o == this : ((SchulTyp) o).id == id);
	}

	// Unsaved instances all hash to 0, and the hash changes once an id is assigned, so a new
	// instance put into a hash set before persisting may not be found afterwards.
	@Override
	public int hashCode() { return id; }

	@Override
	public String toString() { return typ; }
}
