/*
 * Persists one web address linked one-to-one to an Activity and converts it to and from an XML
 * element named by XMLTAG. toXML writes an id child and a linkAdress child inside that element.
 * The Node constructor reads those same children back and binds the link to the given parent
 * activity.
 */
package daten.database;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Link auf eine Internet-Adresse
 * 
 *
 */

@Entity
@Table(name="inetlinks")

@NamedQueries({
	@NamedQuery(name="InetLink.findAll", query="SELECT l FROM InetLink l "),
	@NamedQuery(name="InetLink.find", query="SELECT l FROM InetLink l where l.id = :id"),
	@NamedQuery(name="InetLink.findID", query="SELECT l FROM InetLink l where l.id = :id")
	})

@CascadeOnDelete   
public class InetLink implements Serializable,XMLsaveable {
	// Name of the wrapping element written by toXML.
	public final static String XMLTAG="Link";
	
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	// The address itself, exposed as getLink and setLink; the relation below is owned by
	// Activity's inetLink field.
	private String linkAdress;
	
	// Zuordnung zum Activity-Parent
	@OneToOne(mappedBy = "inetLink")
	private Activity activity;
	
	/**
	 * Konstruktor
	 */
	public InetLink() {
		super();
	}
	
	// Getter & Setter
	public Activity getActivity() {	return activity; }
	public void setActivity(Activity activity) { this.activity = activity; }
	public String getLink() { return linkAdress; }
	public void setLink(String link) { this.linkAdress = link; }
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	// ********************* XML-Daten **********************************
	// X: ja, I: ja, O: ja, W: Erzeugen 
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
				// The id is always written as 0, so an exported link does not carry its database
				// id.
				xml.add(XMLnode.XMLInt(tabs+1, "id",0L));
				xml.add(XMLnode.XMLString(tabs+1,"linkAdress",linkAdress));
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}
	
	public InetLink(Activity parent, Node n, XMLconfig conf) {
		NodeList c=n.getChildNodes();
		activity = parent;
		for (int i=0; i<c.getLength(); i++) {
			Node node=c.item(i);
			// Only element children named id or linkAdress are read; text nodes, other elements
			// and absent children leave the fields at their defaults.
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) this.id=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("linkAdress")) this.linkAdress=XMLnode.getStringNode(node);
			}
		}
	}
}
