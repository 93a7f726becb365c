/*
 * Defines a persisted grading level that belongs to one Beurteilungsart and carries a symbol, a
 * text, a percentage and a minimum percentage. Instances can be built empty, from values, as a
 * copy, or from an XML element, and toXML writes the same five child elements that the XML
 * constructor reads back. The value and copy constructors add the new object to the parent's list
 * themselves, so both sides of the relation stay linked. The XML constructor only sets the parent
 * reference.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "bewertungen")
@NamedQueries(
		{@NamedQuery(name = "Bewertungen.findAll", query = "SELECT b FROM Bewertungen b")})
public class Bewertungen implements Serializable, Selectable, XMLsaveable {
	// Element name that wraps each record written by toXML.
	public static final String XMLTAG = "Bewertungen";
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idBeurteilungsart")
	@CascadeOnDelete
	private Beurteilungsart beurteilungsart;

	@Column(nullable = false,length = 100)
	private String symbol;

	private String text;
	
	// Stays 0 when an XML record has no prozent element.
	private double prozent = 0;
	private double minProzent;

	@Override
	public String toString() {
		return symbol+" - "+prozent;
	}

	// Equality rests on the id alone, so two unsaved objects, both with id 0, compare as equal.
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(getClass()!=obj.getClass()) return false;
		Bewertungen b = (Bewertungen)obj;
		return b.getId()==id;
	}

	public Bewertungen() {}
	// The parent must not be null, because the new object is appended to its Bewertungen list
	// right away.
	public Bewertungen(Beurteilungsart parent){
		this.beurteilungsart = parent;
		parent.getBewertungen().add(this);
	}

	public Bewertungen(String symbol, String text, double prozent, double minProzent, Beurteilungsart parent) {
		this.symbol = symbol;
		this.text = text;
		this.prozent = prozent;
		this.minProzent = minProzent;
		this.beurteilungsart = parent;
		parent.getBewertungen().add(this);
	}

	// The copy gets the same parent, symbol, text and both percentages, but its id stays 0, so
	// persisting it creates a new row.
	public Bewertungen clone(Beurteilungsart parent) {
		Bewertungen dest = new Bewertungen(parent);
		copy(dest,this);
		return dest;
	}

	public static void copy(Bewertungen dest, Bewertungen src) {
		dest.minProzent = src.minProzent;
		dest.prozent = src.prozent;
		dest.symbol = src.symbol;
		dest.text = src.text;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getProzent() {
		return prozent;
	}

	public void setProzent(double prozent) {
		this.prozent = prozent;
	}

	public Beurteilungsart getBeurteilungsart() {
		return beurteilungsart;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public Double getMinProzent() {
		return minProzent;
	}

	// The argument must not be null, since it is unboxed into the primitive field.
	public void setMinProzent(Double minProzent) {
		this.minProzent = minProzent;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	// Element children with unknown names are ignored, and missing ones leave the field defaults
	// (prozent 0, symbol null). The parent reference is set, but the object is not added to the
	// parent's list, so the caller must do that.
	public Bewertungen(Node n, XMLconfig conf, Beurteilungsart parent) {
		NodeList c = n.getChildNodes();
		beurteilungsart = parent;
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))  id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("minProzent"))  minProzent = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("prozent"))  prozent = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("symbol"))  symbol = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("text"))  text = XMLnode.getCDataNode(node);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");

		xml.add(XMLnode.XMLInt(tabs+1,"id",id));
		xml.add(XMLnode.XMLDouble(tabs+1, "minProzent", minProzent));
		xml.add(XMLnode.XMLDouble(tabs+1, "prozent", prozent));
		xml.add(XMLnode.XMLCData(tabs+1, "symbol", symbol));
		xml.add(XMLnode.XMLCData(tabs+1, "text", text));

		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");

	}


}
