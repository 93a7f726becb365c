package daten.database;

import at.letto.tools.enums.Level;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "kompetenz_subquestion")
public class KompetenzSubquestion implements Serializable {
	private static final long serialVersionUID = -3755884297876270584L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer id;

	@ManyToOne
	@JoinColumn(name = "kompetenzID")
	public Kompetenz kompetenz;

	// backlink auf Subquestion
	@ManyToOne
	@JoinColumn(name = "subQuestionsID")
	public SubQuestion subQuestion;

	/**
	 * Stored as the ordinal, so the order of the Level constants must not change once rows exist.
	 */
	@Column(name = "level")
	@Enumerated(EnumType.ORDINAL)
	public Level level;


	// Konstructoren---------------------------
	public KompetenzSubquestion() {		
	}

	public KompetenzSubquestion(SubQuestion sq) {
		subQuestion = sq;
	}


	public KompetenzSubquestion(SubQuestion sq, Kompetenz k, Level l) {
		this.subQuestion = sq;
		this.kompetenz = k;
		this.level = l;
	}

	/**
	 * Kopiert unter die neue Subfrage, die ID nur wenn cloneIDs gesetzt ist
	 * 
	 * @param parent
	 * @param cloneIDs
	 * @return die Kopie
	 */
	public KompetenzSubquestion clone(SubQuestion parent, boolean cloneIDs) {
		// The copy points at the new parent subquestion; the id is copied only on request, and
		// otherwise is left null so persisting creates a new row.
		KompetenzSubquestion ret = copy(this, new KompetenzSubquestion(parent));
		if (cloneIDs) ret.id = this.id;
		return ret;
	}
	public KompetenzSubquestion clone(SubQuestion parent) {
		return clone(parent, false);
	}
	
	/**
	 * Kopiert aber ohne die ID
	 * 
	 * @param source
	 * @param dest
	 * @return dest
	 */
	public static KompetenzSubquestion copy(KompetenzSubquestion source, KompetenzSubquestion dest) {
		// ID wird in clone gesetzt
		dest.kompetenz = source.kompetenz;
		// Only kompetenz and level are copied. The subquestion of dest is kept as it is.
		dest.level = source.level;
		return dest;
	}
	// ------------------------------------------

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final KompetenzSubquestion ks = (KompetenzSubquestion) obj;
		// Compares only the competence text, so two links to the same competence with different
		// levels or subquestions are equal. hashCode is overridden to match. A link without
		// kompetenz is only equal to itself.
		if (ks.getKompetenz() == null || this.kompetenz == null) return ks == this;
		return Objects.equals(ks.getKompetenz().getKompetenz(), this.kompetenz.getKompetenz());

	}

	@Override
	public int hashCode() {
		return kompetenz == null ? 0 : Objects.hashCode(kompetenz.getKompetenz());
	}
	
	@Override
	public String toString() {
		// Any null along the path produces an empty string instead of an exception.
		try {
			return getKompetenz().getKompetenz() + ", " + getLevel().toString();
		} catch (Exception e) {
			return "";
		}
		
	}
	
	public static class KompetenzComparator implements Comparator<KompetenzSubquestion> {
	    @Override
	    public int compare(KompetenzSubquestion a, KompetenzSubquestion b) {
	    		// Orders by the concatenated string of subquestion name, competence text and
	    		// level, so ordering is lexical. Throws when any part is null.
	    		String ax = a.getSubQuestion().getName()+"-"+a.getKompetenz().getKompetenz()+"-"+a.getLevel();
	    		String bx = b.getSubQuestion().getName()+"-"+b.getKompetenz().getKompetenz()+"-"+b.getLevel();
	        return ax.compareTo(bx);
	    }
	}
	
	public Kompetenz getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(Kompetenz kompetenz) {
		this.kompetenz = kompetenz;
	}

	public SubQuestion getSubQuestion() {
		return subQuestion;
	}

	public void setSubQuestion(SubQuestion subQuestion) {
		this.subQuestion = subQuestion;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
