package letto.xml;

import java.util.Vector;

/** Objekte, die sich als XML speichern lassen */
public interface XMLsaveable {
	/**
	 * Appends lines to xml, indented tabs levels deep as produced by XMLnode.tab.
	 */
	void toXML(Vector<String> xml, int tabs, XMLconfig conf);
}
