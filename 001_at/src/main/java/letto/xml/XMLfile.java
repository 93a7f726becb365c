package letto.xml;

import at.letto.tools.LettoConfigDto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Basisklasse der XML-Dateiformate: liest eine Datei zeilenweise, prüft das Wurzelelement und parst es */
public abstract class XMLfile {

	/** Versionen der XML-Formate, wie sie im Attribut mode des Wurzelelements stehen */
	public enum FILEVERSION {
		/**
		 * The mode strings must stay distinct, because parseVersionString returns the first match.
		 */
		UNKNOWN(""), MOODLE_V1("10"), MOODLE_V2("20"), MOODLE_V2_SQL("21"), MOODLE_V2_SQL_Online("22"), LETTO_XML_V1("30");
		private final String version;
		FILEVERSION(String version) { this.version = version; }
		@Override public String toString() { return version; }
		public static FILEVERSION parseVersionString(String s) {
			// Null and surrounding spaces are tolerated. Unknown strings give UNKNOWN.
			for (FILEVERSION v : values()) if (v.version.equals(s == null ? "" : s.trim())) return v;
			return UNKNOWN;
		}
	}

	/** prüft die erste Zeile mit einem Element (getElementName liefert den Namen des Wurzelelements) */
	public abstract boolean checkRootElementName(String element);

	public abstract void readContentPrepare(Vector<String> inhalt);

	public abstract XMLsaveable parseXMLnode(Element root, XMLconfig conf, LettoConfigDto lettoConfigDto);

	public abstract void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf);

	/** Name des ersten Elements in der Zeile, ohne XML-Deklaration und Kommentare */
	public String getElementName(String element) {
		// The declaration and comments are removed first, so "<?xml version=\"1.0\"?><letto
		// mode=\"30\">" gives "letto".
		String s = element.replaceAll("<\\?[^>]*\\?>", "").replaceAll("<!--.*?-->", "").trim();
		int p = s.indexOf('<');
		if (p < 0) return "";
		s = s.substring(p + 1);
		// The name ends at whitespace, "/" or ">", so "<letto/>" gives "letto".
		return s.split("[\\s/>]", 2)[0];
	}

	/** Liest die Datei und liefert das geparste Objekt oder null, wenn die Datei nicht passt */
	public Object load(BufferedReader reader, XMLconfig conf, LettoConfigDto lettoConfigDto) throws IOException {
		Vector<String> inhalt = new Vector<>();
		String line;
		while ((line = reader.readLine()) != null) inhalt.add(line);
		// Subclasses may change the lines before both the root check and the parse.
		readContentPrepare(inhalt);
		String root = "";
		// The first line holding an element decides. If there is none, root stays "" for the
		// check.
		for (String l : inhalt) {
			if (!getElementName(l).isEmpty()) { root = l; break; }
		}
		if (!checkRootElementName(root)) return null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, and load returns null. A parser that rejects this
			// feature also ends in null.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The lines are rejoined with "\n", so the original line ends are not kept.
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(String.join("\n", inhalt))));
			return parseXMLnode(doc.getDocumentElement(), conf, lettoConfigDto);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
