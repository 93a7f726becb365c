/*
 * JPA entity giving a user access to a LehrerKlasse for the span from von to bis, joined through
 * idUser and idThema, with both bounds stored as timestamps.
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** zeitlich begrenzter Zugang eines Benutzers zu einer Fragensammlung (Thema) */
@Entity
@Table(name = "subscription")
@Getter @Setter
public class Subscription implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@ManyToOne @JoinColumn(name = "idUser")
	private User user;
	/**
	 * Joined through the idThema column; the referenced entity type is LehrerKlasse.
	 */
	@ManyToOne @JoinColumn(name = "idThema")
	private LehrerKlasse thema;
	/**
	 * Neither bound has a default or a nullable constraint, so either may be null.
	 */
	@Temporal(TemporalType.TIMESTAMP) private Date von;
	@Temporal(TemporalType.TIMESTAMP) private Date bis;
}
