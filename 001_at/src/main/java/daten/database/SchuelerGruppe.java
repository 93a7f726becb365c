/*
 * Maps the group a student belongs to in one subject as a JPA entity, joining a subject row and a
 * student-class row through the foreign keys idGegenstand and idSchuelerKlasse, with
 * Lombok-generated accessors.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Gruppe, der ein Schüler in einem Gegenstand seiner Klasse angehört */
@Entity
@Table(name = "schuelergruppe")
@Getter @Setter
public class SchuelerGruppe implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	/**
	 * Limited to 80 characters by the column definition; starts as an empty string rather than
	 * null.
	 */
	@Column(length = 80) private String gruppenName = "";
	@ManyToOne @JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;
	@ManyToOne @JoinColumn(name = "idSchuelerKlasse")
	private SchuelerKlasse schuelerKlasse;
}
