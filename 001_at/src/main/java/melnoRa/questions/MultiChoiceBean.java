/*
 * Pads the first subquestion of a Moodle multiple-choice or true/false question to twenty answers
 * and tracks a display mode that cycles. Each call to getZuordnungen fetches the current question
 * from the injected LettoWeb, runs the padding on it again and then returns the list that
 * setZuordnungen last stored.
 */
package melnoRa.questions;

import at.letto.tools.enums.QuestionType;

import daten.database.Answer;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import melnoRa.LettoWeb;

@Named("multichoice")
@SessionScoped
public class MultiChoiceBean implements Serializable {

	private static final long serialVersionUID = 7594841584616137280L;

	@Inject
	LettoWeb makeLetto;

	private ArrayList<Answer> zuordnungen;
	private Question q;

	private Anzeige view = Anzeige.CheckboxFeedback;

	@PostConstruct
	public void init() {
	}
	
	public Anzeige[] getDisplays() {
		return Anzeige.values();
	}
	
	public void writeToQuestion() {
	}

	public void changeView() {
		view = view.next();
	}
	
	public void setQuestion(Question q) {
		this.q = q;
		// Questions of any other type are stored without padding and keep their changed flag.
		if(q.getQuestionType() == QuestionType.MoodleMultichoice || q.getQuestionType() == QuestionType.MoodleTrueFalse) {
			SubQuestion sq = this.q.getFirstSubquestion();
			
			/* Antwortliste auf 20 Einträge auffüllen */
			while(q.getFirstSubquestion().getAnswers().size() < 20) {
				// Each blank answer is built with the first subquestion. With 17 existing answers,
				// three are added.
				q.getFirstSubquestion().getAnswers().add(new Answer(sq));
			}
			
			/* wird nur intern geändert! */
			q.setChanged(false);
		}
	}

	public ArrayList<Answer> getZuordnungen() {
		setQuestion(makeLetto.getQ());
		return zuordnungen;
	}

	public void setZuordnungen(ArrayList<Answer> zuordnungen) {
		this.zuordnungen = zuordnungen;
	}

	public Question getQ() {
		return q;
	}

	public void setQ(Question q) {
		this.q = q;
	}

	public enum Anzeige {
		CheckboxFeedback;

		private static Anzeige[] vals = values();
		public Anzeige next() {
			// Wraps past the last constant. With only CheckboxFeedback, (0+1) % 1 = 0 returns
			// itself.
			return vals[(this.ordinal()+1) % vals.length];
		}
	}

	public Anzeige getView() {
		return view;
	}

	public void setView(Anzeige view) {
		this.view = view;
	}

}
