/*
 * Lets assessments and test attempts be listed and weighted together through name, date, grade,
 * percentage, weighting and XML export.
 */
package daten.database;

import java.util.Date;
import java.util.Vector;

import letto.xml.XMLconfig;

/** gemeinsame Sicht auf Beurteilungen und Testversuche */
public interface InterfaceBeurteilung {
	String getName();
	Date getDatum();
	String getNote();
	String getNoteZiffer();
	Double getProzent();
	double getGewichtung();
	double getGewichtungBeurteilungsart(BeurteilungsConfig conf);
	void toXML(Vector<String> xml, int tabs, XMLconfig conf);
}
