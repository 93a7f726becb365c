/*
 * Holds the rights of one user on the questions of one category, as three flags for changing,
 * deleting and inserting questions.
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

/** Rechte eines Benutzers auf die Fragen einer Kategorie */
@Entity
@Table(name = "moodleRechte")
@Getter @Setter
public class MoodleRechte implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@ManyToOne @JoinColumn(name = "idUser")
	private User user;
	@ManyToOne @JoinColumn(name = "IDKATEG")
	private Category category;
	/**
	 * Explicit column names map the three flags to q_change, q_delete and q_insert.
	 */
	@Column(name = "q_change") private boolean qChange;
	@Column(name = "q_delete") private boolean qDelete;
	@Column(name = "q_insert") private boolean qInsert;

	public MoodleRechte() { }

	public MoodleRechte(User user, boolean qChange, boolean qDelete, boolean qInsert) {
		this.user = user;
		this.qChange = qChange;
		this.qDelete = qDelete;
		this.qInsert = qInsert;
	}

	/**
	 * The getters are written out with an upper-case Q, giving getQChange and so on, so callers
	 * use these names.
	 */
	public boolean getQChange() { return qChange; }
	public boolean getQDelete() { return qDelete; }
	public boolean getQInsert() { return qInsert; }
}
