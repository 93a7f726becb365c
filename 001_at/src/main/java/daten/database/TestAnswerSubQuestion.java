/*
 * JPA entity holding the scoring of one sub-question inside a TestAntwort: the soll and ist
 * points, the Score status, score texts and the given answer. The soll and ist setters round to
 * two decimals and, only when CalcErgebnis reports a real difference, call parent.setChanged, so
 * parent must be set before they are used. The link to the SubQuestion is kept as its name in
 * subQuest. getSubQuestion resolves that name through the parent's test detail question, and falls
 * back to this entry's position in the parent's list.
 */
package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.tools.enums.Score;

import java.io.Serializable;
import java.util.Objects;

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

@Entity
@Table(name="testAnswerSubQuestion")
@NamedQuery(name="TestAnswerSubQuestion.findAll", query="SELECT t FROM TestAnswerSubQuestion t")
public class TestAnswerSubQuestion implements Serializable {
	private static final long serialVersionUID = -8988283725294992172L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idTestAntwort")
	private TestAntwort parent;

	@ManyToOne
	@JoinColumn(name="idSubQuestion")
	private SubQuestion subQuestionOld;  // jetzt nur mehr für Kompatibilität

	/**
	 * Name of the linked SubQuestion; for cloze questions getSubQuestion matches on it, and it is
	 * "" when no SubQuestion was given.
	 */
	private String subQuest = "";

	private Double soll;

	private Double ist;

	private Double origIst;

	private Score scored = null;

	@Lob
	private String scoreText = "";

	private String scoreInfo = "";

	private int scoreAnzahl = 0;

	/**
	 * Set to true by setIstInp whenever it really changes ist; only setLehrerScored resets it.
	 */
	private boolean lehrerScored = false;

	@Lob
	private String answer;


	public TestAnswerSubQuestion() {
	}

	/**
	 * Rounds both values to two decimals, e.g. 1.234 becomes 123.4, then 123, then 1.23; a null sq
	 * leaves scored null and both texts "". The entry is not added to the parent's list here.
	 */
	public TestAnswerSubQuestion(double soll, double ist, SubQuestion sq, TestAntwort parent) {
		this.soll = Math.round(soll*100)/100.0;
		this.ist = Math.round(ist*100)/100.0;
		this.scored = (sq!=null)?sq.getScored():null;
		this.scoreText = (sq!=null)?sq.getScoreText():"";
		this.subQuest = (sq!=null)?sq.getName():"";
		this.parent = parent;
	}

	/**
	 * With cloneIDs false the copy keeps id 0; copy does not carry over subQuestionOld,
	 * lehrerScored or answer.
	 */
	public TestAnswerSubQuestion clone(boolean cloneIDs) {
		TestAnswerSubQuestion ret = copy(this, new TestAnswerSubQuestion());
		if (cloneIDs) {
			ret.id=this.id;
		}
		return ret;
	}

	/**
	 * Field-by-field copy into dest, which is also returned; parent is the same object reference
	 * in both entries.
	 */
	public static TestAnswerSubQuestion copy(TestAnswerSubQuestion source, TestAnswerSubQuestion dest) {
		dest.ist = source.ist;
		dest.origIst = source.origIst;
		dest.parent = source.parent;
		dest.scoreAnzahl = source.scoreAnzahl;
		dest.scored = source.scored;
		dest.scoreInfo = source.scoreInfo;
		dest.scoreText = source.scoreText;
		dest.soll = source.soll;
		dest.subQuest = source.subQuest;
		return dest;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// When the other entry has id 0 the result falls back to Object identity; otherwise only
		// the ids are compared.
		TestAnswerSubQuestion a = (TestAnswerSubQuestion) obj;
		if (a.id==0) {
			return super.equals(obj);
		}
		return (a.getId()==this.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, subQuest, soll, ist, scored);
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TestAntwort getParent() {
		return parent;
	}

	public void setParent(TestAntwort parent) {
		this.parent = parent;
	}

	public Double getSoll() {
		return soll;
	}

	/**
	 * The argument must not be null because unboxing it for rounding would throw; a null stored
	 * soll counts as 0.0, so setting 0 changes nothing and marks nothing.
	 */
	public void setSoll(Double soll) {
		soll = Math.round(soll*100)/100.0;
		if (this.soll == null) {
			this.soll = 0.0;
		}
		if (!CalcErgebnis.equals(soll,this.soll)) {
			this.soll = soll;
			parent.setChanged(true);
		}
	}

	public Double getIst() {
		return ist;
	}

	public void setIst(Double ist) {
		// Null on either side counts as 0.0, e.g. a null ist set to 2.456 is stored as 2.46 and
		// flags the parent.
		if (ist==null) ist = 0.0;
		if (this.ist== null) this.ist = 0.0;
		ist = Math.round(ist*100)/100.0;
		if (!CalcErgebnis.equals(ist, this.ist) ) {
			this.ist = ist;
			parent.setChanged(true);
		}
	}

	public void setIstInp(Double ist) {
		if (ist==null) ist = 0.0;
		if (this.ist== null) this.ist = 0.0;
		ist = Math.round(ist*100)/100.0;
		if (!CalcErgebnis.equals(ist, this.ist) ) {
			this.ist = ist;
			parent.setChanged(true);
			// Only a real change marks the entry as teacher-scored; re-entering the same value
			// leaves the flag alone.
			lehrerScored = true;
		}
	}

	public Double getIstInp() {
		return ist;
	}


	public SubQuestion getSubQuestion() {
		// This chain runs outside the try block, so parent, its test detail and its frage must be
		// non-null.
		Question q = this.parent.getTestDetail().getFrage().getQuestion();
		try { // die neue Variante über die SubQuestionName :
			switch  (q.getQuestionType()) {
				case MoodleCloze:
				case MoodleClozeCalc:
					// For cloze types the first sub-question whose name equals subQuest wins; any
					// other type always maps to the first sub-question.
					for (SubQuestion sq : q.getSubQuestions()) {
						if (subQuest.equals(sq.getName())) {
							return sq;
						}
					}
					// No name matched, so the code continues to the positional lookup below.
					break;
				default:
					return q.getFirstSubquestion();
			}
		} catch (Exception e) {
		}
		// das alte mit der Position :
		int pos = this.getParent().getAntwortenSubquestions().indexOf(this);
		// indexOf returns -1 when this entry is absent, and null is returned then.
		if (pos>=0 && q.getSubQuestions().size()>pos) {
			// Assumes the parent's entry order matches the question's sub-question order, e.g. the
			// entry at index 1 maps to the second sub-question.
			return q.getSubQuestions().get(pos);
		}
		return null;
	}

	public void setSubQuestion(SubQuestion subQuestion) {
		// Only the name is stored, so the link survives as long as the sub-question keeps its
		// name.
		this.subQuest = (subQuestion!=null)?subQuestion.getName():"";
	}

	public Score getScored() {
		return scored;
	}

	public void setScored(Score scored) {
		this.scored = scored;
	}

	public String getScoreText() {
		return scoreText;
	}

	public void setScoreText(String scoreText) {
		this.scoreText = scoreText;
	}

	public int getScoreAnzahl() {
		return scoreAnzahl;
	}

	public void setScoreAnzahl(int scoreAnzahl) {
		this.scoreAnzahl = scoreAnzahl;
	}

	public String getScoreInfo() {
		return scoreInfo;
	}

	public void setScoreInfo(String scoreInfo) {
		// A 300-character text keeps its first 254 characters; null is stored as is.
		if (scoreInfo!=null && scoreInfo.length()>254) {
			scoreInfo = scoreInfo.substring(0,254);
		}
		this.scoreInfo = scoreInfo;
	}

	public Double getOrigIst() {
		return origIst;
	}

	public void setOrigIst(Double origIst) {
		this.origIst = origIst;
	}

	public String getSubQuest() {
		return subQuest;
	}

	public void setSubQuest(String subQuest) {
		this.subQuest = subQuest;
	}

	public boolean isLehrerScored() {
		return lehrerScored;
	}

	public void setLehrerScored(boolean lehrerScored) {
		this.lehrerScored = lehrerScored;
	}

	public String getAnswer() {
		return this.answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
