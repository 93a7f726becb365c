/*
 * JPA entity for a grading group definition with two inverse lists, the BeurtGruppe entries and
 * the per-class weightings BeurtGruppeLK, both owned by the other side through beurtGruppenDef.
 * XML import and export cover the id, the group name and nested BeurtGruppe elements, but not the
 * weightings. Equality rests on the id once it is set.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Definition einer Beurteilungsgruppe (z.B. Prüfung, Hausübung, Mitarbeit) */
@Entity
@Table(name = "beurtGruppenDef")
@Getter @Setter
public class BeurtGruppenDef implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "BeurtGruppenDef";

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 80) private String gruppe = "";
	/**
	 * mappedBy makes BeurtGruppe the owner, so adding to this list alone does not store the link;
	 * the XML constructor therefore also sets the back reference.
	 */
	@OneToMany(mappedBy = "beurtGruppenDef")
	private List<BeurtGruppe> beurtGruppen = new ArrayList<>();
	@OneToMany(mappedBy = "beurtGruppenDef")
	private List<BeurtGruppeLK> beurtGruppenLK = new ArrayList<>();

	public BeurtGruppenDef() { }

	public BeurtGruppenDef(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			id = XMLnode.NodeImportInt(id, node, "id");
			gruppe = XMLnode.NodeImportCData(gruppe, node, "gruppe");
			// Only element nodes named with BeurtGruppe's tag become children; text and other
			// nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(BeurtGruppe.XMLTAG)) {
				BeurtGruppe bg = new BeurtGruppe(node, conf);
				// The back reference is what JPA stores, since BeurtGruppe owns the relation.
				bg.setBeurtGruppenDef(this);
				beurtGruppen.add(bg);
			}
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		xml.add(XMLnode.XMLCData(tabs + 1, "gruppe", gruppe));
		for (BeurtGruppe bg : beurtGruppen) bg.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public boolean equals(Object o) {
		// An unsaved object with id 0 equals only itself, while saved objects with the same id are
		// equal, e.g. two loaded copies with id 7.
		return o instanceof BeurtGruppenDef && (id == 0 ? o == this : ((BeurtGruppenDef) o).id == id);
	}

	/**
	 * hashCode agrees with equals: equal ids give equal hashes, and all unsaved objects share hash
	 * 0.
	 */
	@Override
	public int hashCode() { return id; }
}
