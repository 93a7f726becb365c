/*
 * JPA entity for the kind of an activity, holding a description and an image name, that can be
 * written to and read from the XML export. The XML constructor and toXML use the same three tag
 * names. find maps an imported type onto a stored row, first by id when both come from the same
 * database, then by description.
 */
package daten.database;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Art einer Activity (Test, Folder, Dokument, InetLink, ...) */
@Entity
@Table(name = "activitytype")
@NamedQueries({
	// ActivityType.find is the query used by find below, with its parameter called name.
	@NamedQuery(name = "ActivityType.findAll", query = "SELECT t FROM ActivityType t"),
	@NamedQuery(name = "ActivityType.find", query = "SELECT t FROM ActivityType t WHERE t.description = :name")})
@Getter @Setter
public class ActivityType implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "ActivityType";

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	// Both strings are limited to 80 characters in the column and start empty.
	@Column(length = 80) private String description = "";
	@Column(length = 80) private String imageName = "";

	public ActivityType() { }

	// Each child node is passed to all three import calls together with the current field value;
	// conf is not used.
	public ActivityType(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			id = XMLnode.NodeImportInt(id, c.item(i), "id");
			description = XMLnode.NodeImportString(description, c.item(i), "description");
			imageName = XMLnode.NodeImportString(imageName, c.item(i), "imageName");
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		xml.add(XMLnode.XMLString(tabs + 1, "description", description));
		xml.add(XMLnode.XMLString(tabs + 1, "imageName", imageName));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	/** sucht den Typ in der Datenbank: bei gleicher Datenbank über die id, sonst über die Beschreibung */
	public static ActivityType find(ActivityType t, boolean sameDB, EntityManager em) {
		// A null type gives null without touching the database.
		if (t == null) return null;
		if (sameDB) {
			// With sameDB the id is tried first; if no row has it, the lookup falls back to the
			// description.
			ActivityType f = em.find(ActivityType.class, t.getId());
			if (f != null) return f;
		}
		// When several types share a description, the first row returned is taken; no match gives
		// null.
		return em.createNamedQuery("ActivityType.find", ActivityType.class).setParameter("name", t.getDescription())
				.getResultStream().findFirst().orElse(null);
	}
}
