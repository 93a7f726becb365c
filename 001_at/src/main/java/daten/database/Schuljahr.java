/*
 * JPA entity for a school year, holding its date range von to bis, an optional semester boundary
 * date, an always-valid flag and its classes, which are loaded ordered by name. Named queries and
 * static finders look up a year by id, by today's date, by the date one year ago, or as the next
 * year to start. Date checks treat von to semester as the winter half and semester to bis as the
 * summer half. findKlasse and addKlasse search the loaded klasses list, and addKlass and
 * removeKlass update both the list and each class's back reference.
 */
package daten.database;

import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.Semestrierung;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the schuljahr database table.
 * 
 */
@Entity
@Table(name="schuljahr")
@NamedQueries({
	@NamedQuery(name = "Schuljahr.findAll",	query = "SELECT s FROM Schuljahr s order by s.von desc"),
    @NamedQuery(name = "Schuljahr.id", 		query = "SELECT s FROM Schuljahr s where s.id = :id"),
	@NamedQuery(name = "Schuljahr.current",	query = "SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date"),
	@NamedQuery(name = "Schuljahr.find",    query = "SELECT s FROM Schuljahr s where s.name like :name"),
})

public class Schuljahr implements Serializable,Selectable {
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID",unique=true, nullable=false)
	private int id;

	@Temporal(TemporalType.DATE)
	private Date bis;

	@Column(nullable=false, length=40)
	private String name;

	@Temporal(TemporalType.DATE)
	private Date von;

	// Semesterübergang
	@Temporal(TemporalType.DATE)
	private Date semester;
	
	// When set, fitsDate(Date) returns true for any date without looking at von or bis.
	private boolean immerGueltig = false;

	// bi-directional one-to-many association to Klasse
	@OneToMany(mappedBy="schuljahr", cascade = CascadeType.ALL)
	@OrderBy("name")
	private List<Klasse> klasses;

    @Override
    public boolean equals (Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        Schuljahr sj = (Schuljahr) obj;

        // Only the other object's id is tested: if it is nonzero the ids decide; otherwise the
        // flag, both dates and the name must all match, and a null field throws and yields false.
        if(sj.id!=0) {
            // wenn schon in db gespeichert, dann ist die id entscheidend
            return sj.getId() == this.id;
        } else {
        	try {
				if((sj.immerGueltig != this.immerGueltig) || !sj.bis.equals(this.bis) || !sj.von.equals(this.von) || !sj.name.equals(this.name) ) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
        }
        return true;
    }


    @Override
    public int hashCode() {
        return Objects.hash(this.id,this.immerGueltig, this.von, this.bis, this.name);
    }

    public String toString() {
    	return name;
    }
    
    public boolean fitsDate(Date d) {
    	if(immerGueltig) return true;
    	try {
    		// Strict bounds, unlike checkDateInRange: a date equal to von or bis gives false, and
    		// a null von, bis or d lands in the handler and also gives false.
    		return (von.before(d) && bis.after(d));
    	} catch(Exception e) {
    		return false;
    	}
    }
    
    public boolean fitsDate(Date d, Semestrierung sem) {
    	switch(sem) {
		case AktuellesSemester:
			// Picks the half that contains d; a d equal to semester is not after it, so with
			// semester = 1 Feb and d = 1 Feb the winter check runs on von..1 Feb and succeeds.
			if(d.after(this.semester))
				return checkDateInRange(this.semester,d,bis);
			else
				return checkDateInRange(von,d,this.semester);
		case GanzesJahr:
		case NichtSemestriert:
		case wechselnd:
			return this.fitsDate(d);
		case Sommersemester:
			return checkDateInRange(this.semester,d,bis);
		case Wintersemester:
			return checkDateInRange(von,d,this.semester);
    	}
    	// Reached for any Semestrierung constant without a case above.
    	return false;
    }

	// Gibt die aktuelle Semestrierung zurück 
	public Semestrierung getCurrentSemestrierung() {
		Date d = new Date();
		if(this.semester==null) 
			return Semestrierung.NichtSemestriert;
		// Compares the current time; without a semester date the year counts as not split.
		if(d.before(this.semester))
			return Semestrierung.Wintersemester;
		else
			return Semestrierung.Sommersemester;
	}
    
	// Check that date start <= date <= stop
	public static boolean checkDateInRange(Date start, Date date, Date stop) {
		// Inclusive at both ends; a null start or stop throws here because nothing catches it.
		return (start.before(date) || start.equals(date)) && (stop.equals(date) || stop.after(date));
	}
	
    // Schuljahr-Funktionalitäten
    //-----------------------------------------------------------------------------------------------
	public static Schuljahr find(long id, EntityManager em) {
	    // getSingleResult throws when no row has this id.
	    return (Schuljahr)em.createNamedQuery("Schuljahr.id").setParameter("id", id).getSingleResult();
	}
	
	// Find Schuljahr for today
	public static Schuljahr current(EntityManager em) {
		// With no matching year this returns a new unsaved Schuljahr whose id is 0 rather than
		// null; with several matches the first the stream yields wins.
		Schuljahr sj = em.createNamedQuery("Schuljahr.current", Schuljahr.class)
				.setParameter("date", new Date()).getResultStream().findFirst()
				.orElse(new Schuljahr());
		return sj;
	}
	
	// Find Schuljahr for last year
	public static Schuljahr last(EntityManager em) {
		Schuljahr sj = null;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);
		Date lastYear = cal.getTime();
	        try {
	        	// Any failure, including no match or more than one, is swallowed and leaves sj
	        	// null.
	        	sj = em.createQuery("SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date", Schuljahr.class).setParameter("date", lastYear).getSingleResult();
	        } catch(Exception e) {
	            
	        }
	        return sj;
	}
	
	// Find the next Schuljahr starting after today
	public static Schuljahr next(EntityManager em) {
		Date date = new Date();
	    // Ascending order puts the earliest future start at index 0; an empty list gives null.
	    List<Schuljahr> sjList = em.createQuery("SELECT sj FROM Schuljahr sj where sj.von > :date order by sj.von", Schuljahr.class).setParameter( "date", date).getResultList();
		return sjList.size()>0 ? sjList.get(0) : null;
	}
	
	public Klasse findKlasse (final String name) {
		// A year with id 0 is never searched, and a null list or a class with a null name ends in
		// the handler with null.
		if(this.id>0) {
			try {
				for(final Klasse k : klasses) {
					if(k.getName ().equals (name)) {
						return k;
					}
				}
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}

	public Klasse addKlasse(final String name) {
		// An existing class with the same name is returned unchanged, so repeated calls never
		// create duplicates.
		Klasse k = findKlasse(name);
		if(k==null) {
			k = new Klasse();
			k.setName(name);
			k.setSchuljahr(this);
			addKlass(k);
		}
		return k;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id_schuljahr) {
		this.id = id_schuljahr;
	}

	public Date getBis() {
		return this.bis;
	}

	public void setBis(Date bis) {
		this.bis = bis;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getVon() {
		return this.von;
	}

	public void setVon(Date von) {
		this.von = von;
	}

	public List<Klasse> getKlasses() {
		return this.klasses;
	}

	public void setKlasses(List<Klasse> klasses) {
		this.klasses = klasses;
	}

	public Klasse addKlass(Klasse klass) {
		// Setting the back reference keeps the mappedBy side consistent, since the Klasse side
		// owns the association; cascade ALL then persists a new class with this year.
		getKlasses().add(klass);
		klass.setSchuljahr(this);

		return klass;
	}

	public Klasse removeKlass(Klasse klass) {
		// Clearing the owner detaches the class from the year in the association.
		getKlasses().remove(klass);
		klass.setSchuljahr(null);

		return klass;
	}
	

    // Display text for Selectable, the same as the name.
    public String getText() {
        return getName();
    }

	public Date getSemester() {
		return semester;
	}

	public void setSemester(Date semester) {
		this.semester = semester;
	}

	public boolean isImmerGueltig() {
		return immerGueltig;
	}

	public void setImmerGueltig(boolean immerGueltig) {
		this.immerGueltig = immerGueltig;
	}
	
}
