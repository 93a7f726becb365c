/*
 * Describes a group of test questions from which a test draws anzahl questions, with a group
 * number. The Node constructor reads the count, the number and every nested TestFrage element from
 * XML, and clone copies only the two numbers, leaving the id and the question list empty.
 */
package daten.database;

import at.letto.tools.LettoConfigDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

/** Gruppe von Testfragen, aus der beim Test anzahl Fragen gezogen werden */
@Entity
@Table(name = "fragengruppe")
@Getter @Setter
public class FragenGruppe implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private Integer id;
	/**
	 * Number of questions drawn from the group; it defaults to 1 when the XML has no GruppeAnzahl.
	 */
	private int anzahl = 1;
	/**
	 * Boxed, so it can be null for a group that was never numbered.
	 */
	private Integer nr;
	@OneToMany(mappedBy = "gruppeVonFragen")
	private List<TestFrage> testFragen = new ArrayList<>();

	public FragenGruppe() { }

	/** liest ein Element GruppeVonFragen mit GruppeAnzahl, GruppeNr und den TestFragen */
	public FragenGruppe(Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			anzahl = XMLnode.NodeImportInt(anzahl, node, "GruppeAnzahl");
			// A group without a number starts from 0 as the import default, so an element without
			// GruppeNr sets nr to 0 rather than leaving it null.
			nr = XMLnode.NodeImportInt(nr == null ? 0 : nr, node, "GruppeNr");
			// Only element nodes with the TestFrage tag become questions; each one gets a null
			// parent here and is attached through the group's list.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(TestFrage.XMLTAG))
				testFragen.add(new TestFrage(null, node, conf, lettoConfigDto));
		}
	}

	/** Kopie ohne id und ohne Fragen */
	@Override
	public FragenGruppe clone() {
		// The copy has a null id, so saving it creates a new row instead of overwriting the
		// original group.
		FragenGruppe g = new FragenGruppe();
		g.anzahl = anzahl;
		g.nr = nr;
		return g;
	}
}
