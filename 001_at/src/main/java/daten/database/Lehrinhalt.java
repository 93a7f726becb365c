/*
 * Stores one content item of a curriculum for a school year and semester, linked to its
 * curriculum, subject, topics and descriptors. The two named queries list all items or those of
 * one curriculum, and equality follows the database id once it is assigned.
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/** Lehrinhalt eines Lehrplans mit den zugeordneten Themen (Kompetenzen) und Deskriptoren */
@Entity
@Table(name = "lehrinhalt")
@NamedQueries({
	@NamedQuery(name = "Lehrinhalt.findAll", query = "SELECT l FROM Lehrinhalt l"),
	@NamedQuery(name = "Lehrinhalt.findDorreza", query = "SELECT l FROM Lehrinhalt l WHERE l.dorreza = :lp")})
@Getter @Setter
public class Lehrinhalt implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Lob private String lehrinhalt = "";
	private int jahrgang;
	private int semester;
	@ManyToOne @JoinColumn(name = "idDorreza")
	private Dorreza dorreza;
	@ManyToOne @JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;
	// Owning side of both many-to-many links, so changes to these lists decide the join table
	// rows; Deskriptor.lehrinhalte only mirrors the second one.
	@ManyToMany
	private List<Kompetenz> kompetenzen = new ArrayList<>();
	@ManyToMany
	private List<Deskriptor> deskriptoren = new ArrayList<>();
	/** im Dialog ausgewähltes Thema */
	@Transient private Kompetenz selectedThema;

	// A persisted item equals any item with the same id; an unsaved item with id 0 equals only
	// itself.
	@Override
	public boolean equals(Object o) {
		return o instanceof Lehrinhalt && (id == 0 ? o == this : ((Lehrinhalt) o).id == id);
	}

	@Override
	public int hashCode() { return id; }
}
