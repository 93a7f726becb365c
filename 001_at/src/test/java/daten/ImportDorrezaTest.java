/*
 * Smoke tests against the real database. A one-time setup runs ImportDorreza.main with standard
 * output captured into a string, which the first test searches. The second test saves, reloads,
 * finds, evaluates and deletes a sample question, then runs the overview queries for an empty
 * teacher class and a new user.
 */
package daten;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.LehrerKlasse;
import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.QuestionTest;
import daten.database.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import javax.persistence.EntityManager;

import letto.CalcErgebnisse;

import melnoRa.neu.TestTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportDorrezaTest {

	private static String out;

	/** main öffnet die Datenbank über LettoDatabase (Einstellungen letto.db.*) */
	@BeforeAll
	static void main() throws Exception {
		// The previous stream is kept and restored in finally, so later tests print normally even
		// if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			ImportDorreza.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		out = b.toString("UTF-8");
	}

	@Test
	void mainOpensDatabase() {
		assertTrue(out.contains("DB OK"));
	}

	/** Frage speichern, über id und MD5 wiederfinden (Import von Tests), löschen, und die Abfragen der Übersichten */
	@Test
	void questionIsSavedAndFoundAndQueriesRun() throws Exception {
		EntityManager em = LettoDatabase.em();
		Question q = QuestionTest.frage();
		// A random 32-character hex string as MD5 keeps the checksum lookup from matching
		// questions stored by other runs.
		q.setMd5(UUID.randomUUID().toString().replace("-", ""));
		em.getTransaction().begin();
		em.persist(q);
		em.getTransaction().commit();
		em.clear();
		Question f = Question.findId(q.getId(), em);
		// The name holds the CDATA end marker and XML special characters, which have to come back
		// unchanged.
		assertEquals("Ohm ]]> <&>", f.getName());
		assertEquals("2*R", f.getFirstSubquestion().getAnswers().get(0).getText());
		assertEquals(2, f.getDatasetDefinitions().size());
		Question kopie = new Question();
		kopie.setMd5(q.getMd5());
		assertEquals(q.getId(), Question.find(kopie, false, em).getId());
		Question neu = new Question();
		// When nothing matches, find with true is expected to return the very object passed in.
		assertSame(neu, Question.find(neu, true, em));
		f.loadQuestion(0, "", false, null, null);
		assertEquals("6", f.getFirstSubquestion().getAnswers().get(0).getErg().toString());
		// löschen wie der Papierkorb: die Datenbank löscht Antworten und Datensätze mit
		em.getTransaction().begin();
		em.remove(em.merge(f));
		em.getTransaction().commit();
		assertEquals(0L, em.createQuery("select count(d) from MoodleDatasetDefinition d where d.parent.id = :id").setParameter("id", q.getId()).getSingleResult());
		LehrerKlasse lk = new LehrerKlasse();
		lk.setId(-1);
		// With id -1 the expected table contains only the header row.
		assertEquals("<table class=\"ergebnisse\"><tr><th>Name</th></tr>\n</table>", new CalcErgebnisse(lk, em).showErgebnisse(null).txt);
		assertTrue(new CalcErgebnisse(lk, em).showKompetenzen(true, null, true, true).txt.startsWith("<table"));
		assertEquals(0, TestTree.loadTestTree(em, new User()).getChildCount());
	}
}
