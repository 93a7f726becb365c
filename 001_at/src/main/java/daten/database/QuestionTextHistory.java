/*
 * Stores one earlier version of a question's text as a JPA entity, with one row per saved version,
 * tied to its question only by a plain id.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** frühere Fassung des Fragetextes einer Frage */
@Entity
@Table(name = "questiontexthistory")
@Getter @Setter
public class QuestionTextHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;
	/**
	 * This is a raw question id and not a mapped association, so JPA creates no join or cascade
	 * between this row and the question entity.
	 */
	private long idQuestion;
	@Lob private String text = "";
	/**
	 * Set when the object is constructed, so it records creation time unless a setter replaces it
	 * before the row is persisted.
	 */
	@Temporal(TemporalType.TIMESTAMP) private Date timestamp = new Date();
	@Lob private String infos = "";

	public QuestionTextHistory() { }

	/**
	 * The infos field stays an empty string here; the three-argument constructor delegates to this
	 * one and then sets infos.
	 */
	public QuestionTextHistory(long idQuestion, String text) {
		this.idQuestion = idQuestion;
		this.text = text;
	}

	public QuestionTextHistory(long idQuestion, String text, String infos) {
		this(idQuestion, text);
		this.infos = infos;
	}
}
