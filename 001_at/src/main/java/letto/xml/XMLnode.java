/*
 * Helpers for writing and reading XML elements of the Moodle and LeTTo formats. Each writer
 * returns one line with the given number of leading tabs; the writers differ in how they escape or
 * format the value. Each reader takes an existing value and a node and returns the node's content
 * only when the node is an element with the expected name. This lets callers pass every child node
 * through a chain of readers and keep the old value for all other nodes.
 */
package letto.xml;

import daten.database.Answer;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Hilfsfunktionen zum Schreiben und Lesen der XML-Knoten (Moodle- und LeTTo-Format) */
public class XMLnode {

	/**
	 * Output mode for the Moodle-related writers; moodle suppresses Maxima elements.
	 */
	public enum XMLMODE { standard, moodle, letto, sql }

	/**
	 * XMLDate and getDateNode share this pattern, so written dates read back. A new
	 * SimpleDateFormat is built per call because instances are not thread-safe.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String tab(int t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t; i++) sb.append('\t');
		return sb.toString();
	}

	private static String cdata(Object v) {
		String s = v == null ? "" : v.toString();
		// A "]]>" inside the value would end the section early, so it is split across two
		// sections. "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which reads back as "a]]>b".
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String esc(String s) {
		if (s == null) return "";
		// & is replaced first so the ampersands of the entities added afterwards are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String XMLCData(int t, String name, Object value) {
		return tab(t) + "<" + name + ">" + cdata(value) + "</" + name + ">\n";
	}

	public static String XMLString(int t, String name, String value) {
		return tab(t) + "<" + name + ">" + esc(value) + "</" + name + ">\n";
	}

	public static String XMLInt(int t, String name, Object value) {
		// The value is written through toString without escaping; null gives "null".
		return tab(t) + "<" + name + ">" + value + "</" + name + ">\n";
	}

	public static String XMLDouble(int t, String name, double value) {
		return tab(t) + "<" + name + ">" + value + "</" + name + ">\n";
	}

	public static String XMLBoolean(int t, String name, boolean value) {
		// Booleans are written as 1 or 0; getBooleanNode also accepts "true".
		return tab(t) + "<" + name + ">" + (value ? "1" : "0") + "</" + name + ">\n";
	}

	public static String XMLDate(int t, String name, Date value) {
		// A null date gives an empty element, which getDateNode reads back as null.
		return tab(t) + "<" + name + ">" + (value == null ? "" : new SimpleDateFormat(DATEFORMAT).format(value)) + "</" + name + ">\n";
	}

	/** Moodle-Format: &lt;name&gt;&lt;text&gt;wert&lt;/text&gt;&lt;/name&gt; */
	public static String XMLTagText(int t, String name, String value) {
		return tab(t) + "<" + name + "><text>" + esc(value) + "</text></" + name + ">\n";
	}

	public static String XMLXHTML(int t, String name, Object value) {
		// The value is inserted as markup without escaping, so it must already be well-formed
		// XHTML.
		return tab(t) + "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">\n";
	}

	public static String XMLMaxima(int t, String name, String value, XMLMODE mode) {
		// Nothing is written in Moodle mode or for a null or empty value.
		if (mode == XMLMODE.moodle || value == null || value.isEmpty()) return "";
		return XMLCData(t, name, value);
	}

	public static String XMLAnswers(List<Answer> answers, XMLMODE mode, int t) {
		StringBuilder sb = new StringBuilder();
		// A null mode selects the LeTTo writer of each answer.
		for (Answer a : answers) sb.append(mode == null ? a.toLettoXML(t) : a.toXML(mode, t, null));
		return sb.toString();
	}

	public static String XMLFiles(int t, List<MoodleFile> files, XMLMODE mode) {
		StringBuilder sb = new StringBuilder();
		for (MoodleFile f : files) sb.append(f.toXML(t, mode));
		return sb.toString();
	}

	public static String XMLFilesSQL(int t, List<MoodleFile> files) {
		StringBuilder sb = new StringBuilder();
		for (MoodleFile f : files) sb.append(f.toXMLSQL(t));
		return sb.toString();
	}

	public static String XMLDatasetItems(Vector<String> items, int t) {
		StringBuilder sb = new StringBuilder(tab(t + 4) + "<dataset_items>\n");
		// Items are numbered from 1, so ["2.5","3"] gives numbers 1 and 2.
		for (int i = 0; i < items.size(); i++)
			sb.append(tab(t + 5)).append("<dataset_item><number>").append(i + 1).append("</number><value>")
			  .append(esc(items.get(i))).append("</value></dataset_item>\n");
		sb.append(tab(t + 4)).append("</dataset_items>\n");
		return sb.toString();
	}

	// ---------------------------------------------------------------- Lesen

	private static boolean is(Node n, String name) {
		// Text nodes, comments and elements with another name do not match, so the import helpers
		// return the old value for them.
		return n != null && n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name);
	}

	public static String getStringNode(Node n) {
		// getTextContent joins the text of all descendants.
		String s = n.getTextContent();
		return s == null ? "" : s;
	}

	public static String getCDataNode(Node n) {
		NodeList c = n.getChildNodes();
		StringBuilder sb = new StringBuilder();
		boolean cd = false;
		for (int i = 0; i < c.getLength(); i++)
			if (c.item(i).getNodeType() == Node.CDATA_SECTION_NODE) { sb.append(c.item(i).getNodeValue()); cd = true; }
		// CDATA sections are joined without the text around them, which also rejoins a value that
		// cdata split. Without any CDATA section the whole text content is used.
		return cd ? sb.toString() : getStringNode(n);
	}

	public static int getIntNode(Node n) {
		String s = getStringNode(n).trim();
		// Decimal text is rounded, so "2.6" gives 3. A non-number throws NumberFormatException,
		// which NodeImportInt catches.
		try { return Integer.parseInt(s); } catch (NumberFormatException e) { return (int) Math.round(Double.parseDouble(s)); }
	}

	public static double getDoubleNode(Node n) {
		// A comma decimal separator is accepted: "1,5" gives 1.5.
		return Double.parseDouble(getStringNode(n).trim().replace(',', '.'));
	}

	public static boolean getBooleanNode(Node n) {
		String s = getStringNode(n).trim();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	public static Date getDateNode(Node n) {
		String s = getStringNode(n).trim();
		if (s.isEmpty()) return null;
		// Unparsable text gives null instead of an exception.
		try { return new SimpleDateFormat(DATEFORMAT).parse(s); } catch (ParseException e) { return null; }
	}

	public static String NodeImportAttribut(String old, Node attr, String name) {
		// An attribute with another name leaves the old value.
		if (attr == null || !attr.getNodeName().equals(name)) return old;
		return attr.getNodeValue();
	}

	public static String NodeImportString(String old, Node n, String name) {
		return is(n, name) ? getStringNode(n) : old;
	}

	public static String NodeImportCData(String old, Node n, String name) {
		return is(n, name) ? getCDataNode(n) : old;
	}

	public static String LettoImportCData(String old, Node n, String name) {
		return NodeImportCData(old, n, name);
	}

	public static int NodeImportInt(int old, Node n, String name) {
		// Invalid numbers keep the old value instead of throwing.
		try { return is(n, name) ? getIntNode(n) : old; } catch (NumberFormatException e) { return old; }
	}

	public static long NodeImportLong(long old, Node n, String name) {
		try { return is(n, name) ? Long.parseLong(getStringNode(n).trim()) : old; } catch (NumberFormatException e) { return old; }
	}

	public static double NodeImportDouble(double old, Node n, String name) {
		try { return is(n, name) ? getDoubleNode(n) : old; } catch (NumberFormatException e) { return old; }
	}

	/** Inhalt des text-Elements */
	public static String NodeImportText(String old, Node n) {
		return is(n, "text") ? getCDataNode(n) : old;
	}

	/** Moodle-Format: Inhalt des Kind-Elements text des Elements name */
	public static String NodeImportTagText(String old, Node n, String name) {
		if (!is(n, name)) return old;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++)
			if (is(c.item(i), "text")) return getCDataNode(c.item(i));
		return getStringNode(n).trim();
	}

	public static MoodleText NodeImportMoodleText(Question q, MoodleText old, Node n, String name, XMLMODE mode) {
		return is(n, name) ? new MoodleText(q, n, mode) : old;
	}

	public static void NodeImportMoodleFiles(MoodleText parent, List<MoodleFile> files, Node n, String name, XMLMODE mode, int id, Vector<String> srcFiles) {
		if (is(n, name)) files.add(new MoodleFile(parent, n, mode, id, srcFiles));
	}
}
