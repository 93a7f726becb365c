/*
 * Tests Category through the kategorie helper, covering XML export, question lookup, removal of
 * numbered copies, and collecting competences from the category and from its questions'
 * subquestion links.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;

import java.util.List;
import java.util.Vector;

import letto.xml.XMLnode;

import org.junit.jupiter.api.Test;

class CategoryTest {

	/** Kategorie K mit Fragen der aktuellen Liste (addQuestion) */
	private static Category kategorie(String... namen) {
		Category c = new Category("K", null, 0);
		for (String n : namen) {
			Question q = new Question(QuestionType.MoodleClozeCalc);
			q.setName(n);
			c.addQuestion(q);
		}
		return c;
	}

	@Test
	void standardExportWritesQuestionsOfCurrentList() {
		Vector<String> xml = new Vector<>();
		kategorie("A").toXML(xml, XMLnode.XMLMODE.standard, 0);
		// An empty questions element would mean the export ignored the questions added through
		// addQuestion.
		assertFalse(String.join("", xml).contains("<questions/>"));
	}

	@Test
	void existQuestionSearchesCurrentList() {
		assertTrue(kategorie("A").existQuestion("A"));
	}

	@Test
	void deleteCopiesRemovesLastCopy() {
		// The names differ only by the -2 suffix, so the test expects the suffixed copy to be
		// removed and the plain name kept.
		Category c = kategorie("Aufgabe", "Aufgabe-2");
		c.deleteCopies(false);
		assertEquals(List.of("Aufgabe"), c.getQuestions().stream().map(Question::getName).toList());
	}

	@Test
	void searchKompetenzenKeepsOwnCompetences() {
		Category c = kategorie();
		Question q = QuestionTest.frage();
		c.addQuestion(q);
		Kompetenz eigene = new Kompetenz(), verlinkt = new Kompetenz();
		eigene.setId(1);
		verlinkt.setId(2);
		c.getKompetenzen().add(eigene);
		// The second competence is reachable only through the first subquestion's link list, not
		// through the category itself.
		q.getFirstSubquestion().getKompetenzenLink().add(new KompetenzSubquestion(q.getFirstSubquestion(), verlinkt, null));
		// The linked competence comes first, then the category's own one, while the own list stays
		// unchanged, so searchKompetenzen must return a new list rather than add to
		// getKompetenzen.
		assertEquals(List.of(verlinkt, eigene), c.searchKompetenzen());
		assertEquals(List.of(eigene), c.getKompetenzen());
	}
}
