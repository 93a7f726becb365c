/*
 * JPA entity linking a LehrerKlasse and a BeurtGruppenDef with a weighting; BeurtGruppenDef maps
 * the reverse list through mappedBy on beurtGruppenDef.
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

/** Gewichtung einer Beurteilungsgruppe in einer LehrerKlasse */
@Entity
@Table(name = "beurtgruppelk")
@Getter @Setter
public class BeurtGruppeLK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	/**
	 * The join column is named idLk, while the link to BeurtGruppenDef uses the default join
	 * column name.
	 */
	@ManyToOne @JoinColumn(name = "idLk")
	private LehrerKlasse lehrerKlasse;
	@ManyToOne
	private BeurtGruppenDef beurtGruppenDef;
	/**
	 * New rows start with weighting 1.
	 */
	private double gewichtung = 1;
}
