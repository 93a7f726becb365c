/*
 * Defines a project that belongs to one Activity, which holds the link.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Projekt einer Activity */
@Entity
@Table(name = "project")
@Getter @Setter
public class Project implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	/**
	 * Inverse side; the foreign key lives in the project field of Activity.
	 */
	@OneToOne(mappedBy = "project")
	private Activity activity;
}
