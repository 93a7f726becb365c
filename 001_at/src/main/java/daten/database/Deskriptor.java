/*
 * Describes a competence descriptor of a curriculum for a subject, school year and semester, and
 * links it to its curriculum and to the curriculum contents that refer to it. The named query
 * Deskriptor.findDorreza selects all descriptors of one curriculum, and find loads a single one by
 * id through a given EntityManager.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Deskriptor (Kompetenzbeschreibung) eines Lehrplans für einen Gegenstand, Jahrgang und Semester */
@Entity
@Table(name = "deskriptor")
@NamedQueries({
	// Deskriptor.findDorreza expects the Dorreza entity as parameter lp and compares by
	// association, not by id value.
	@NamedQuery(name = "Deskriptor.findAll", query = "SELECT d FROM Deskriptor d"),
	@NamedQuery(name = "Deskriptor.findDorreza", query = "SELECT d FROM Deskriptor d WHERE d.dorreza = :lp")})
@Getter @Setter
public class Deskriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Lob private String deskriptor = "";
	@Column(length = 255) private String kompetenzbereich = "";
	private int jahrgang;
	private int semester;
	@ManyToOne @JoinColumn(name = "idDorreza")
	private Dorreza dorreza;
	@ManyToOne @JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;
	// Inverse side of the many-to-many link; the join table is owned by Lehrinhalt.deskriptoren,
	// so adding a Lehrinhalt only here is not written to the database.
	@ManyToMany(mappedBy = "deskriptoren")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();

	public static Deskriptor find(int id, EntityManager em) {
		return em.find(Deskriptor.class, id);
	}

	// Two persisted descriptors are equal when their ids match; while this descriptor still has id
	// 0 (not yet persisted) only the same instance is equal, so two new descriptors are never
	// merged in a set.
	@Override
	public boolean equals(Object o) {
		return o instanceof Deskriptor && (id == 0 ? o == this : ((Deskriptor) o).id == id);
	}

	@Override
	public int hashCode() { return id; }
}
