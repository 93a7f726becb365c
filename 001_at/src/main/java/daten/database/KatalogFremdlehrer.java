/*
 * Grants one additional teacher access to the catalogue of a teacher-class assignment, stored as a
 * row that links the user to that LehrerKlasse.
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

/** Lehrer, der zusätzlich zum Lehrer der LehrerKlasse Zugriff auf deren Katalog hat */
@Entity
@Table(name = "katalogfremdlehrer")
@Getter @Setter
public class KatalogFremdlehrer implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@ManyToOne @JoinColumn(name = "idUser")
	private User user;
	@ManyToOne @JoinColumn(name = "idLk")
	private LehrerKlasse lehrerKlasse;

	public KatalogFremdlehrer() { }

	/**
	 * Both links are set here; the id is assigned on persist.
	 */
	public KatalogFremdlehrer(User user, LehrerKlasse lehrerKlasse) {
		this.user = user;
		this.lehrerKlasse = lehrerKlasse;
	}
}
