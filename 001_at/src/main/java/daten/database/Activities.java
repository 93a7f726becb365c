package daten.database;

import java.util.List;
import java.util.Vector;

import letto.xml.XMLconfig;

/** Element des Aktivitätenbaums, das Aktivitäten enthält (Lehrerklasse oder Ordner) */
public interface Activities {
	int getId();
	String getName();
	String getPath(User u);
	Klasse getKlasse();
	LehrerKlasse getLehrerKlasse();
	List<Activity> getActivities();
	void setActivities(List<Activity> activities);
	void toXML(Vector<String> xml, int tabs, XMLconfig conf);
}
