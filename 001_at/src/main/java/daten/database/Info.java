/*
 * Stores a name-value pair with information about the database itself, and the named query
 * Info.find looks up an entry by its name.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Name-Wert-Paar mit Informationen über die Datenbank (Initialisierung, Version, ...) */
@Entity
@Table(name = "Info")
@NamedQueries({@NamedQuery(name = "Info.find", query = "SELECT i FROM Info i WHERE i.name = :name")})
@Getter @Setter
public class Info implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	// Names are limited to 80 characters; Info.find compares this column exactly.
	@Column(length = 80) private String name = "";
	// The value is a large object, so it can hold longer texts than the name.
	@Lob private String wert = "";

	public Info() { }

	public Info(String name, String wert) {
		this.name = name;
		this.wert = wert;
	}
}
