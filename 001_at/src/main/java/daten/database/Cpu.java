/*
 * Stores the average CPU load of one application at one point in time as a row of the cpu table.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** mittlere CPU-Last einer Anwendung zu einem Zeitpunkt */
@Entity
@Table(name = "cpu")
@Getter @Setter @NoArgsConstructor
public class Cpu implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;
	private double cpuLoad;
	/**
	 * The column holds at most 80 characters; a value built with the no-argument constructor
	 * starts as an empty string rather than null.
	 */
	@Column(length = 80) private String application = "";

	/**
	 * The id stays 0 here; the persistence provider assigns it on persist because of the AUTO
	 * generation strategy.
	 */
	public Cpu(Date datum, double load, String application) {
		this.datum = datum;
		this.cpuLoad = load;
		this.application = application;
	}
}
