/*
 * Defines a named group of students inside a class, with its memberships held as Gruppeuser rows.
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Schülergruppe einer Klasse */
@Entity
@Table(name = "gruppe")
@Getter @Setter
public class Gruppe implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 80) private String name = "";
	@ManyToOne @JoinColumn(name = "idKlasse")
	private Klasse klasse;
	/**
	 * Inverse side; a membership is stored through the gruppe field of Gruppeuser, not through
	 * this list.
	 */
	@OneToMany(mappedBy = "gruppe")
	private List<Gruppeuser> gruppeusers = new ArrayList<>();
}
