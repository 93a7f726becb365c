/*
 * Records a user action with a short message, a longer info text, the user and its start and end
 * times.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** Protokolleintrag einer Benutzeraktion mit Beginn und Ende */
@Entity
@Table(name = "logmsg")
@Getter @Setter
public class LogMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 255) private String msg = "";
	@Lob private String info = "";
	@ManyToOne @JoinColumn(name = "idUser")
	private User user;
	/**
	 * The start time is taken when the object is created, also with the no-argument constructor,
	 * not when it is persisted.
	 */
	@Temporal(TemporalType.TIMESTAMP) private Date start = new Date();
	/**
	 * Stays null until the caller sets it, so a null end marks an action that has not finished.
	 */
	@Temporal(TemporalType.TIMESTAMP) private Date ende;

	public LogMsg() { }

	public LogMsg(String msg, User user, String info) {
		this.msg = msg;
		this.user = user;
		this.info = info;
	}
}
