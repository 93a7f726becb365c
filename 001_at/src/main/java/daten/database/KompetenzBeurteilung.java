/*
 * Links one competence to one assessment with a level, and converts such links to and from a text
 * of 'kompId:N,levelId:M' entries separated by ';'. toString writes one entry, the String
 * constructor parses one, and load splits a whole text into entries. Parsing looks the competence
 * up by id through the named query of Kompetenz and maps the level by ordinal.
 */
package daten.database;

import at.letto.tools.enums.Level;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "kompetenz_beurteilung")
public class KompetenzBeurteilung implements Serializable {
	private static final long serialVersionUID = -3755884297876270584L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer id;

	@ManyToOne
	@JoinColumn(name = "kompetenzID")
	public Kompetenz kompetenz;

	// backlink auf Beurteilung
	@ManyToOne
	@JoinColumn(name = "beurteilungID")
	public Beurteilung beurteilung;

	/**
	 * Stored as the enum ordinal, the same number the text form uses, so reordering the Level
	 * constants changes the meaning of stored rows and texts.
	 */
	@Column(name = "level")
	@Enumerated(EnumType.ORDINAL)
	public Level level;

	public Beurteilung getBeurteilung() {
		return beurteilung;
	}

	public void setBeurteilung(Beurteilung beurteilung) {
		this.beurteilung = beurteilung;
	}


	// Konstruktoren---------------------------
	public KompetenzBeurteilung() {		
	}

	public KompetenzBeurteilung(Beurteilung b) {
		beurteilung = b;
	}


	public KompetenzBeurteilung(Beurteilung b, Kompetenz k, Level l) {
		this.beurteilung = b;
		this.kompetenz = k;
		this.level = l;
	}

	/**
	 * Kopiert aber ohne die ID
	 * 
	 * @param source
	 * @param dest
	 * @return dest
	 */
	public static KompetenzBeurteilung copy(KompetenzBeurteilung source, KompetenzBeurteilung dest) {
		// The id and beurteilung of dest are left as they are, so the copy can be attached to
		// another assessment and persisted as a new row.
		dest.kompetenz = source.kompetenz;
		dest.level = source.level;
		return dest;
	}
	// ------------------------------------------

	public Kompetenz getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(Kompetenz kompetenz) {
		this.kompetenz = kompetenz;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
	
	@Override
	public String toString() {
		// Example: competence id 17 and the third Level constant give 'kompId:17,levelId:2'; both
		// kompetenz and level must be set.
		return "kompId:"+this.kompetenz.getId()+",levelId:"+this.level.ordinal();
	}
	
	// Konstruktor aus Text von benutzerdefinierter Datenstruktur "kompId:####,levelId:##" 
	// getrennte durch ;
	public KompetenzBeurteilung(String inp, EntityManager em) {
		String[] x = inp.split(",");
		// Any other number of comma-separated parts leaves all fields null.
		if ( x.length != 2) {
			return;
		}
		// kompId
		try {
			int idKomp = Integer.parseInt(x[0].replaceAll("kompId:", ""));
			// A non-numeric id leaves kompetenz null through the catch, and an id with no row
			// gives null through orElse.
			this.kompetenz = em.createNamedQuery("Kompetenz.findID",Kompetenz.class).setParameter("id", idKomp).getResultStream().findFirst().orElse(null);
		} catch (Exception e) {
		}
	
		// levelId
		try {
			int idLevel = Integer.parseInt(x[1].replaceAll("levelId:", ""));;
			// An ordinal outside the Level range throws inside the try and leaves level null.
			this.level= Level.values()[idLevel];
		} catch (Exception e) {
		}
		
	}

	/**
	 * Each non-empty ';'-separated entry becomes an object, even a malformed one, so the list may hold
	 * entries with null fields. Beurteilung is never set here.
	 */
	public static List<KompetenzBeurteilung> load(String inp, EntityManager em) {
		// Trennung über ;
		return 
				Arrays
					.asList(inp.split(";"))
						.stream().filter(x->!x.isEmpty()).map(x->new KompetenzBeurteilung(x, em))
					.collect(Collectors.toList());
	}

}
