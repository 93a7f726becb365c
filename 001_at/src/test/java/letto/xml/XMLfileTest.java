/*
 * Tests round trips through the XML formats. A question written by toLettoXML inside a letto root
 * is read back by XMLfileLTO. A category holding one question of every QuestionType goes through
 * XMLfileMoodle export and load. XMLfileMoodle.save must write a file that a standard DOM parser
 * accepts with a quiz root.
 */
package letto.xml;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionTest;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLfileTest {

	private static BufferedReader reader(String s) { return new BufferedReader(new StringReader(s)); }

	/** Export und Import einer Frage wie in TreeBean.exportQuestion und importCategory */
	@Test
	void lettoExportImportKeepsQuestion() {
		Question q = QuestionTest.frage();
		q.loadQuestion(0, "", false, null, null);
		// The mode attribute carries the file version, and the loader stores it in conf under
		// version, which the next asserts parse back.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1
				+ "\" databaseinfo=\"sql\">\n" + q.toLettoXML(1) + "</letto>\n";
		XMLconfig conf = new XMLconfig();
		Question r = (Question) XMLfileLTO.loadXML(reader(xml), conf, null);
		assertNotNull(r);
		assertEquals(XMLfile.FILEVERSION.LETTO_XML_V1, XMLfile.FILEVERSION.parseVersionString(conf.getString("version")));
		// The name contains ]]> and markup characters, so this checks that escaping survives the
		// round trip.
		assertEquals("Ohm ]]> <&>", r.getName());
		assertEquals("Berechne [Q0]!", r.getQuestionText().getText());
		assertEquals("x: R+U", r.getMaxima());
		assertEquals(q.getDatasetDefinitions().get(1).getItems(), r.getDatasetDefinitions().get(1).getItems());
		// The read-back datasets and answer must still compute 2*R = 6 with R=3.
		r.loadQuestion(0, "", false, null, null);
		assertEquals("6", r.getFirstSubquestion().getAnswers().get(0).getErg().toString());
		// The same question under a quiz root with an empty mode is expected to yield null from
		// the LTO loader.
		assertNull(XMLfileLTO.loadXML(reader("<quiz mode=\"\">\n" + q.toLettoXML(1) + "</quiz>\n"), new XMLconfig(), null));
	}

	@Test
	void moodleFormatReadsWhatItWrites() throws Exception {
		Category root = new Category();
		root.setName("");
		Category physik = root.addCategory("Physik", root);
		for (QuestionType t : QuestionType.values()) {
			Question q = new Question(t);
			q.setName(t.name());
			physik.addQuestion(q);
		}
		XMLconfig conf = new XMLconfig();
		// The writer reads version and databaseinfo from conf, so both are set before export.
		conf.set("version", "20");
		conf.set("databaseinfo", "");
		Vector<String> xml = new Vector<>();
		new XMLfileMoodle().toXML(root, xml, 0, conf);
		Category r = (Category) new XMLfileMoodle().load(reader(String.join("", xml)), new XMLconfig(), null);
		assertNotNull(r);
		Category p = r.getCategories().get(0);
		assertEquals("Physik", p.getName());
		assertEquals(QuestionType.values().length, p.getQuestions().size());
		// Each name equals its type's name, so this checks that every type is kept, not just the
		// count.
		for (Question q : p.getQuestions()) assertEquals(q.getName(), q.getQuestionType().name());
	}

	@Test
	void moodleSaveWritesWellFormedXml(@TempDir Path dir) throws Exception {
		String file = dir.resolve("quiz.xml").toString();
		assertTrue(XMLfileMoodle.save(new Category(), file, "", new XMLconfig()));
		// Parsing with the JDK DOM parser shows the saved file is well formed, even for an empty
		// category.
		assertEquals("quiz", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getNodeName());
	}
}
