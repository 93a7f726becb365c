/*
 * A database entity attaching a review comment to one question, with a long message text and an
 * icon type that marks its state. getImageName turns the icon type into an image file name, and
 * clone copies message and icon onto another question with id 0.
 */
package daten.database;

import at.letto.tools.enums.IconType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "questioncomment")
public class QuestionComment implements Serializable{
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@OneToOne
	@JoinColumn( name = "question_id" , referencedColumnName = "id")
	private Question question; 		// Frage  

	/**
	 * Lob maps the message to a large text column, so it is not limited to a short string length.
	 */
	@Lob
	private String message = "";	// Nachricht für Übernahmekommentar

	/**
	 * Stored by enum position, so the order of IconType constants must not change once rows exist.
	 */
	@Enumerated(EnumType.ORDINAL)
	private IconType icon = IconType.WARNING;	// Typ der Nachricht und damit auch das entsprechende Icon

	public QuestionComment() {
	}



	/**
	 * A null icon and any value not listed in the switch both fall back to warnung.jpg.
	 */
	public String getImageName() {
		if (icon==null) {
			return "warnung.jpg";
		}
		switch (icon) {
			case PROCESSING: return "svn_merge.gif";
			case REVIEWED: return "reviewed.jpg";
			case WARNING: return "warnung.jpg";
			case BLOCKED: return "decrypted.png";
		}
		return "warnung.jpg";
	}
	
	public QuestionComment clone(Question q) {
		// The copy gets id 0, the same value a fresh instance has before persistence assigns one,
		// and shares the message and icon values.
		return new QuestionComment(0,q,this.message,this.icon);
	}
	
	
	public int getId() {
		return id;
	}



	public Question getQuestion() {
		return question;
	}



	public String getMessage() {
		return message;
	}



	public IconType getIcon() {
		return icon;
	}



	public void setId(int id) {
		this.id = id;
	}



	public void setQuestion(Question question) {
		this.question = question;
	}



	public void setMessage(String message) {
		this.message = message;
	}



	public void setIcon(IconType icon) {
		this.icon = icon;
	}



	public QuestionComment(int id, Question question, String message, IconType icon) {
		super();
		this.id = id;
		this.question = question;
		this.message = message;
		this.icon = icon;
	}
	
}
