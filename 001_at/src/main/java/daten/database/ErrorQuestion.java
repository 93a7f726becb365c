/*
 * Records an error report about a question, with the message text, reporting user name, time,
 * category path, a message type and a done flag. The nested enum supplies the report types and
 * builds localized labels and an HTML help table from resource lookups.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.dto.Selectable;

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
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "errorquestion")
@NamedQuery(name = "ErrorQuestion.findAll", query = "SELECT e FROM ErrorQuestion e")
public class ErrorQuestion implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Lob
	private String msgtext;

	private String user;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;

	@ManyToOne
	@JoinColumn(name = "idQuestion",nullable = false)
	private Question question;

	private String catPath;

	/**
	 * Not set by the message constructor, so it is null until setType is called.
	 */
	private ErrMsgType type;

	public enum ErrMsgType implements Selectable{
		Entwickler,
		FehlerFrage;

		@Override
		public String toString() {
			// Lower-cases the constant name, so FehlerFrage prints as "fehlerfrage".
			return super.toString().toLowerCase();
		}

		public String getText() {
			// Uses the unmodified constant name in the resource key, for example
			// "ErrMsgType.TEXT.FehlerFrage".
			String resname = "ErrMsgType.TEXT."+super.toString();
			return ServerConfiguration.service.Res(resname);
		}

		/**
		 * Builds an HTML string: a general help text, then a table with one row for each
		 * ZielEinheit.MODE value, giving its text, its toString and its help.
		 */
		public static String getGeneralHelp() {
			String resname = "ErrMsgType.GENERAL";
			String ret = ServerConfiguration.service.Res(resname)+"<br>";
			ret+="<table>" +
					"<tr>" +
					"<td>"+ServerConfiguration.service.Res("Modus")+"</td>" +
					"<td>"+ServerConfiguration.service.Res("Kommando")+"</td>" +
					"<td>"+ServerConfiguration.service.Res("Beschreibung")+"</td>" +
					"</tr><hr><br><hr>";
			for (ZielEinheit.MODE o: ZielEinheit.MODE.values()) ret+="<tr><td>"+o.getText()+"</td><td>"+o.toString()+"</td><td>"+o.getHelp()+"</td></tr>";
			ret+="</table>";
 			return ret;
		}

		@Override
		public int getId() {
			return this.ordinal();
		}
	}

	private boolean erledigt=false;

	public ErrorQuestion() {}

	/**
	 * u must not be null, because only its name is stored. The timestamp is taken at construction
	 * time.
	 */
	public ErrorQuestion(String msg, Question q, String catPath, User u)	{
		this.msgtext = msg;
		this.question = q;
		this.catPath = catPath;
		this.datum=new Date();
		this.user = u.getName();
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getMsgtext() {
		return msgtext;
	}

	public void setMsgtext(String msgtext) {
		this.msgtext = msgtext;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public String getCatPath() {
		return catPath;
	}

	public void setCatPath(String catPath) {
		this.catPath = catPath;
	}

	public ErrMsgType getType() {
		return type;
	}

	public void setType(ErrMsgType type) {
		this.type = type;
	}

	public boolean isErledigt() {
		return erledigt;
	}

	public void setErledigt(boolean erledigt) {
		this.erledigt = erledigt;
	}
}
