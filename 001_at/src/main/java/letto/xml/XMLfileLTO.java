/*
 * Reads and writes the LeTTo XML export. The inherited load checks that the root element is letto.
 * parseXMLnode then stores the mode and databaseinfo attributes in the config and builds the
 * object for the first recognised child element. toXML wraps one saveable object in a letto root
 * that carries the format version and databaseinfo.
 */
package letto.xml;

import at.letto.tools.LettoConfigDto;

import daten.database.BeurteilungsConfig;
import daten.database.Category;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** LeTTo-Exportformat (Wurzelelement letto): enthält eine Frage, Teilfrage, Kategorie, Lehrerklasse oder Beurteilungskonfiguration */
public class XMLfileLTO extends XMLfile {

	/** liefert das erste Objekt der Datei oder null, wenn die Datei kein gültiges LTO-File ist */
	public static Object loadXML(BufferedReader reader, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		// An IOException while reading is printed and turned into null; load already turns parse
		// errors into null.
		try {
			return new XMLfileLTO().load(reader, conf, lettoConfigDto);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean checkRootElementName(String element) {
		// getElementName strips the XML declaration and comments, so a first line such as "<?xml
		// ...?><letto mode=\"30\">" still matches.
		return getElementName(element).equals("letto");
	}

	@Override
	public void readContentPrepare(Vector<String> inhalt) { }

	@Override
	public XMLsaveable parseXMLnode(Element root, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		// The config is filled before the child is built, so constructors that receive conf can
		// read version and databaseinfo.
		conf.set("version", root.getAttribute("mode"));
		conf.set("databaseinfo", root.getAttribute("databaseinfo"));
		NodeList c = root.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			// Text and whitespace nodes are skipped. Only the first element whose tag names a
			// known type is built; later children are ignored, and null results when nothing
			// matches.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			switch (node.getNodeName()) {
				case Category.XMLTAG:           return new Category(null, node, conf, lettoConfigDto);
				case Question.XMLTAG:           return new Question((Category) null, node, lettoConfigDto);
				case SubQuestion.XMLTAG:        return new SubQuestion(null, node);
				case LehrerKlasse.XMLTAG:       return new LehrerKlasse(node, conf, lettoConfigDto);
				case BeurteilungsConfig.XMLTAG: return new BeurteilungsConfig(node, conf);
				default: break;
			}
		}
		return null;
	}

	@Override
	public void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf) {
		// The mode is written as "30" through FILEVERSION.toString. The object's lines are
		// indented one tab deeper than tabs.
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + FILEVERSION.LETTO_XML_V1 + "\" databaseinfo=\"" + conf.getString("databaseinfo") + "\">\n");
		object.toXML(xml, tabs + 1, conf);
		xml.add("</letto>\n");
	}
}
