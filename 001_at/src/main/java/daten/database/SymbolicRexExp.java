package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** Regulärer Ausdruck für symbolische Eingaben (z.B. Einfachbruch); die erste Einrichtung (ConfigHandler.initTables) legt sie an */
@Entity
@Table(name = "symbolicrexexp")
public class SymbolicRexExp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: the id must be set explicitly before a row is saved.
	 */
	@Id
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	private String help;
	private String name;
	private String rexexp;
}
