/*
 * JPA entity for one answer to a test question (a TestDetail). It holds the raw input (eingabe),
 * total points, a Score rating and one TestAnswerSubQuestion per sub-question. Creating it from a
 * TestDetail puts it at the front of that detail's answer list. That step also builds the
 * sub-entries, with soll scaled by the frage's points over the question's own points. Points come
 * either from summing the sub-entries' ist values (recalcPointsSubquestions, also run after
 * rescoreSubquestion) or from setPunkte, which rates the answer and recalculates the test attempt.
 * Sub-entry changes reach the TestDetail through setChanged.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.math.VarHash;
import at.letto.tools.enums.Score;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.eclipse.persistence.annotations.CascadeOnDelete;

@Entity
@Table(name="testAntwort")
@NamedQuery(name="TestAntwort.findAll", query="SELECT t FROM TestAntwort t")
public class TestAntwort implements Serializable, IdEntity {
	/**
	 * Background colours returned by getFeedbackColor; the _L variants are used for the *_Lehrer
	 * scores.
	 */
	public static final String RED       = "#FFDDDD";
	public static final String GREEN     = "#E5FFDA";
	public static final String YELLOW    = "#FFFFBB";
	public static final String GREY      = "#DDDDDD";
	public static final String BLUE      = "#DDDDFF";
	public static final String RED_L     = "#FF9999";
	public static final String GREEN_L   = "#99FF99";
	public static final String YELLOW_L  = "#FFFF99";

	public static final String OK_Img    = "wahr.png";
	public static final String MEHRFACH_OK_Img = "mfok.jpg";
	public static final String MEHRFACH_PART_Img = "mfpart.jpg";

	public static final String FALSE_Img = "falsch.png";
	public static final String NO_Img    = "";
	public static final String PART_Img  = "teilrichtig.png";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idTestDetail")
	@CascadeOnDelete
	private TestDetail testDetail;

	/**
	 * Entries are owned by this answer: orphanRemoval deletes entries dropped from the list, and
	 * OrderColumn persists the list order that the positional fallback in
	 * TestAnswerSubQuestion.getSubQuestion relies on.
	 */
	@OneToMany(mappedBy="parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<TestAnswerSubQuestion> antwortenSubquestions = null;

	@Column(name="Points")
	private Double points;

	/**
	 * Stored as the enum ordinal, so reordering Score constants would change the meaning of stored
	 * rows.
	 */
	@Column(name="Bewertung")
	@Enumerated(EnumType.ORDINAL)
	private Score bewertung = Score.NotScored;

	/** bool ob ein Lehrer schon manuell die Bewertung geändert hat */
	private boolean manellScored = false;

	private int     userReScore;

	@Lob
	private String eingabe="";

    @Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

    public void rescoreSubquestion(SubQuestion sq) {
	    // korr scales scores to the frage's points, e.g. frage 6 points over question 4 points
	    // gives 1.5; if the lookup throws, korr stays 1.
	    double korr = 1;
	    try {
            TestFrage tf = this.getTestDetail().getFrage();
            korr = tf.getPoints() / tf.getQuestion().getPunkte();
        } catch (Exception e) {}
        VarHash schuelerErgebnisse = new VarHash();
        // Scoring runs with a fresh empty VarHash and must come before the sum so the new ist
        // values are included.
        sq.score(this, schuelerErgebnisse, korr);
        recalcPointsSubquestions();
    }

	public void copyContent(TestAntwort source) {
		// Copies only input, points and rating; the sub-entries and the timestamp stay as they
		// are.
		this.eingabe = source.eingabe;
		this.points = source.points;
		this.bewertung = source.bewertung;
	}

    public TestDetail getTestDetail() {
        return testDetail;
    }

    public void setTestDetail(TestDetail testDetail) {
        this.testDetail = testDetail;
    }

    public TestAntwort() {
	}

	public TestAntwort(TestDetail td) {
	    this.setTimestamp(new Date());
	    // testDetail must be assigned before defineAnswersSubquestion, which reads it; inserting
	    // at index 0 keeps the newest answer first in the detail's list.
	    this.testDetail=td;
	    td.getTestAntworten().add(0,this);
        defineAnswersSubquestion();
    }

	public void storeAntworten(Question q) {
        for (SubQuestion sq: q.getSubQuestions()) {
            // Finds or creates the entry for each sub-question and stores its answer text there.
            TestAnswerSubQuestion tas = getAntwortenSubquestionsForSq(sq);
            tas.setAnswer(sq.getAnswerTextSubQuest());
        }
	}

    private void defineAnswersSubquestion() {
	    // Replaces any existing list. When the question is worth 4 points and the frage 2, fakt is
	    // 0.5, so a grade of 3 gives soll 1.5; question points of 0 or less use fakt 1 and avoid
	    // dividing by zero.
	    antwortenSubquestions = new ArrayList<TestAnswerSubQuestion>();
	    TestFrage tf = testDetail.getFrage();
	    Question q = tf.getQuestion();
	    double fakt = q.getPunkte()>0 ? tf.getPoints() / q.getPunkte() : 1;
        for (SubQuestion sq: q.getSubQuestions()) {
            antwortenSubquestions.add(new TestAnswerSubQuestion(sq.getGrade()*fakt, 0, sq, this));
        }
    }

	public String getEingabeKurzf() {
		// Returns the first 80 characters; eingabe must not be null.
		if (eingabe.length()>80) {
			return eingabe.substring(0,80);
		} else {
			return eingabe;
		}
	}

	/**
	 * With pattern "#.00", 3.5 formats as "3.50" and 0.5 as ".50".
	 */
	public static DecimalFormat df = new DecimalFormat("#.00");

	public String getPunkte() {
		// Returns "" for null points, while getPoints returns 0; commas from a comma-decimal
		// locale become dots.
		return (points!=null)?df.format(points).replaceAll(",", "."):"";
	}

	public void setPunkte(String points) {
		// Double.parseDouble throws NumberFormatException on text it cannot parse, such as "2,5".
		this.points = Double.parseDouble(points);
		manellScored = true;
		double punkteSoll = this.getTestDetail().getFrage().getPoints();
		double punkteIst = this.points;
		Score bewertung = Score.FALSCH_Lehrer;
		// wenn Differenz < 1 Prozent max Punkte dann als OK
		if (punkteSoll-punkteIst < punkteSoll*0.01) {
			bewertung = Score.OK_Lehrer;
		} else if (punkteIst>0) {
			bewertung = Score.TEILWEISE_OK_Lehrer;
		}
		this.setBewertung(bewertung);
		// The new points only reach the attempt total through this recalculation.
		this.getTestDetail().getTestVersuch().calcPoints();
	}

	public String getFeedback() {
		// Scores not listed here, such as NotScored, give "".
		if (this.getBewertung() == null) return "";
		if (bewertung == Score.FALSCH)                    return "Falsch";
		if (bewertung == Score.OK)                        return "Richtig";
		if (bewertung == Score.TEILWEISE_OK)              return "Teilweise Richtig";
		if (bewertung == Score.EINHEITENFEHLER)           return "Einheitenfehler";
		if (bewertung == Score.FALSCH_Lehrer)             return "Falsch (vom Lehrer beurteilt)";
		if (bewertung == Score.OK_Lehrer)                 return "Richtig (vom Lehrer beurteilt)";
		if (bewertung == Score.TEILWEISE_OK_Lehrer)       return "Teilweise Richtig (vom Lehrer beurteilt)";
		if (bewertung == Score.EINHEITENFEHLER_Lehrer)    return "Einheitenfehler (vom Lehrer beurteilt)";
		if (bewertung == Score.MEHRFACHANTWORT_OK)        return "Richtig nach mehrfacher Beantwortung";
		if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG)return "Teiweise Richtig nach mehrfacher Beantwortung";
		return "";
	}

	public String getFeedbackColor() {
		if (bewertung == null) return "";
		// An OK with zero or null points is shown grey; this check must stay before the plain OK
		// to GREEN line.
		if ((points==null || points<=0.0001) && bewertung == Score.OK) return GREY;
		if (bewertung == Score.NotScored)                 return GREY;
		if (bewertung == Score.ANGABEFEHLER_EH)           return BLUE;
		if (bewertung == Score.FALSCH)                    return RED;
		if (bewertung == Score.OK)                        return GREEN;
		if (bewertung == Score.TEILWEISE_OK)              return YELLOW;
		if (bewertung == Score.EINHEITENFEHLER)           return YELLOW;
		if (bewertung == Score.FALSCH_Lehrer)             return RED_L;
		if (bewertung == Score.OK_Lehrer)                 return GREEN_L;
		if (bewertung == Score.TEILWEISE_OK_Lehrer)       return YELLOW_L;
		if (bewertung == Score.EINHEITENFEHLER_Lehrer)    return YELLOW_L;
		if (bewertung == Score.MEHRFACHANTWORT_OK)        return GREEN;
		if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG)return YELLOW;
		return "";
	}

	public void recalcPointsSubquestions() {
		double sum = 0;
		for (TestAnswerSubQuestion x: this.getAntwortenSubquestions()) {
			// An entry with null ist throws on unboxing, is caught, and is skipped, so it adds
			// nothing to the sum.
			try { sum = sum + x.getIst(); } catch (Exception e) {}
		}
		this.setPoints(sum);
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}
	public String getEingabe() {
		return eingabe;
	}
	public void setEingabe(String eingabe) {
		this.eingabe = eingabe;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public Double getPoints() {
		return points!=null?points:0;
	}
	public void setPoints(Double points) {
		this.points = points;
	}
	public Score getBewertung() {
		return bewertung;
	}
	public void setBewertung(Score bewertung) {
		this.bewertung = bewertung;
	}

	public boolean isManellScored() {
		return manellScored;
	}

	public void setManellScored(boolean manellScored) {
		this.manellScored = manellScored;
	}

	public int getUserReScore() {
		return userReScore;
	}

	public void setUserReScore(int userReScore) {
		this.userReScore = userReScore;
	}

	public List<TestAnswerSubQuestion> getAntwortenSubquestions() {
		// Lazy creation needs testDetail to be set, because defineAnswersSubquestion reads its
		// frage.
		if (antwortenSubquestions==null) {
			defineAnswersSubquestion();
		}
		return antwortenSubquestions;
	}

	public TestAnswerSubQuestion getAntwortenSubquestionsForSq(SubQuestion sq) {
		// Reads the field directly, so the list must already exist. The order is: an entry whose
		// resolved SubQuestion equals sq, then a lone entry relinked to sq, then a match by name.
		for (TestAnswerSubQuestion asq: antwortenSubquestions) {
			if (asq.getSubQuestion().equals(sq)) {
				return asq;
			}
		}
		if (antwortenSubquestions.size()==1) {
			TestAnswerSubQuestion asq = antwortenSubquestions.get(0);
			asq.setSubQuestion(sq);
			return asq;
		}
		// darf eigentlich nicht passieren
		// aber wenn , dann versuchs über den Namen
		for (TestAnswerSubQuestion asq: antwortenSubquestions) {
			if (asq.getSubQuestion().getName().equals(sq.getName())) {
				asq.setSubQuestion(sq);
				return asq;
			}
		}
		// None matched: every entry is dropped (orphanRemoval deletes them on persist) and one new
		// entry with soll 0 replaces them.
		antwortenSubquestions.clear();
		TestAnswerSubQuestion asq = new TestAnswerSubQuestion(0,0,sq,this);
		antwortenSubquestions.add(asq);
		return asq;
	}

	public void setAntwortenSubquestions(List<TestAnswerSubQuestion> antwortenSubquestions) {
		this.antwortenSubquestions = antwortenSubquestions;
	}

	public void setChanged(boolean changed) {
		// Forwarded to the TestDetail; the sub-entry setters call this when their points change.
		testDetail.setChanged(changed);
	}

}
