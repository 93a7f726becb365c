/*
 * Tests Question through the frage fixture, which other test classes reuse. It covers computing
 * answers and Maxima variables from dataset values, turning cloze blocks into numbered
 * subquestions, importing a dataset table, and mapping the cloze type MULTICHOICE to single
 * choice.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import org.junit.jupiter.api.Test;

public class QuestionTest {

	/** Frage mit den Datensätzen R (immer 3) und U (5 oder 7), der Maxima-Konstante x und der Lösung 2*R */
	public static Question frage() {
		Question q = new Question(QuestionType.MoodleClozeCalc);
		q.setName("Ohm ]]> <&>");
		q.addDataset("R", "I3", "", false);
		q.addDataset("U", "sI:5,7", "", false);
		q.setMaxima("x: R+U");
		q.getQuestionText().setText("Berechne [Q0]!");
		SubQuestion sq = q.getFirstSubquestion();
		sq.setMode(SQMODE.CALCULATED);
		Answer a = new Answer(sq, "2*R");
		a.setFraction(100);
		sq.getAnswers().add(a);
		return q;
	}

	@Test
	void loadQuestionCalculatesWithDatasetValues() {
		Question q = frage();
		// An empty return string means the load succeeded; dataset 0 gives R=3 and U=5, so the
		// answer 2*R yields 6 and x: R+U yields 8.
		assertEquals("", q.loadQuestion(0, "", false, null, null));
		Answer a = q.getFirstSubquestion().getAnswers().get(0);
		assertEquals("6", a.getErg().toString());
		assertEquals("8", q.getVars().getString("x"));
		assertEquals("R=3\nU=5\n", q.getTestDataset());
		// gespeicherter Datensatz eines Testversuchs
		q.loadQuestion(1, "R=10\nU=2\n", false, null, null);
		assertEquals("20", a.getErg().toString());
		assertEquals("12", q.getVars().getString("x"));
		assertEquals("R=10\nU=2\n", q.getTestDataset());
	}

	@Test
	void clozeBlocksBecomeNumberedSubquestions() {
		Question q = frage();
		// With Q0 already present, the two {n:TYPE:...} blocks become markers [Q1] and [Q2],
		// giving three subquestions.
		String t = q.setSubQuestionsFromText("a={1:NUMERICAL:=6} b={2:MULTICHOICE:~=x~y}");
		assertEquals("a=[Q1] b=[Q2]", t);
		assertEquals(3, q.getSubQuestions().size());
		assertEquals("[Q3]", q.insSubQuestion(-1, SQMODE.TEXT, null, null, "1%", "100"));
		q.delSubQuestion("Q1");
		// Numbering keeps counting after a deletion, so the new name is Q4 and not the freed Q1;
		// index 0 puts it first in the list.
		assertEquals("[Q4]", q.insSubQuestion(0, SQMODE.TEXT, null, null, "1%", "100"));
		assertEquals("Q4", q.getSubQuestions().get(0).getName());
		q.getQuestionText().setText("R ist {R} [Q0] dann [Q2] Ende");
		q.loadQuestion(0, "", false, null, null);
		// The text splits after each marker, where {R} is replaced by 3, and the trailing " Ende"
		// piece has no subquestion.
		var teile = q.getClozeQuestions();
		assertEquals(3, teile.size());
		assertEquals("R ist 3 ", teile.get(0).getAngabe());
		assertEquals("Q0", teile.get(0).getSq().getName());
		assertEquals("Q2", teile.get(1).getSq().getName());
		assertNull(teile.get(2).getSq());
	}

	@Test
	void importedDatasetTableIsKept() {
		Question q = frage();
		q.importDataset("R;V\n1;2\n4;5\n");
		q.reloadDataset();
		// The header R;V names the columns, and index 1 selects the second row, so R is 4 and V is
		// 5, while R's definition lists its whole column as 1;4.
		q.loadDataset(1, "");
		assertEquals(4, Double.parseDouble(q.getVars().getString("R")));
		assertEquals(5, Double.parseDouble(q.getVars().getString("V")));
		assertEquals("1;4", q.getDatasetDefinitions().get(0).getItems());
	}

	@Test
	void clozeMultichoiceIsSingleChoice() {
		assertEquals(SQMODE.SINGLECHOICE, new SubQuestion("{1:MULTICHOICE:=a~b}", "Q1", null).getMode());
	}
}
