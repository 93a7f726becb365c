/*
 * Defines a grading type shared by many Beurteilungsart rows as a JPA entity, holding a name, an
 * abbreviation, the allowed attempts and several flags. The static finders look it up by id or by
 * a LIKE match on name. find combines them to locate the stored row for a given object, trying the
 * id only when sameDB is set. equals follows the same idea, matching by id when both ids are set
 * and by name when only one is. The XML constructor and toXML cover only id, name, abk,
 * erlaubteVersuche, checkPossible, visible and online.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Beurteilungsarten Definition
 * belegt die Tabelle beurteilungsartGlobal
 */
@Entity
@Table(name="beurteilungsartGlobal")
@NamedQueries({
// findName binds its parameter to a LIKE, so % and _ in a name act as wildcards; findOnlineTests
// selects the rows with online set.
@NamedQuery(name="BeurteilungsartGlobal.findAll", query="SELECT b FROM BeurteilungsartGlobal b"),
@NamedQuery(name="BeurteilungsartGlobal.findID", query="SELECT b FROM BeurteilungsartGlobal b where b.id = :id"),
@NamedQuery(name="BeurteilungsartGlobal.findName", query="SELECT b FROM BeurteilungsartGlobal b where b.name like :name"),
@NamedQuery(name="BeurteilungsartGlobal.findOnlineTests", query="SELECT b FROM BeurteilungsartGlobal b where b.online = true")
})

public class BeurteilungsartGlobal implements Serializable, Selectable , XMLsaveable {
	final public static String XMLTAG="beurteilungsartglobal";
	private static final long serialVersionUID = 1L;	

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	private String name;
	private String abk;
	private int erlaubteVersuche;
	private boolean checkPossible;
	private boolean visible;
	private boolean online;
	private boolean gesundheitsCheck;
	// These two flags and gesundheitsCheck are not part of the XML form, so an object built from
	// XML keeps false for them.
	private boolean testversuchAnlegen = false;
	private boolean anonym = false;
	
	// Inverse side of Beurteilungsart.beurteilungsart: the join column lives in that table, so
	// changes made only to this list are not persisted.
	@OneToMany(mappedBy="beurteilungsart")
	private List<Beurteilungsart> beurteilungsarten;

	public BeurteilungsartGlobal() {
	}

	// When both ids are positive, the ids are compared. When exactly one id is zero, the other is
	// positive and b.name is set, the names are compared. Any other case, such as both ids zero,
	// falls back to identity.
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(getClass() != obj.getClass()) return false;
		BeurteilungsartGlobal b = (BeurteilungsartGlobal) obj;
		if(b.id>0 && id>0)
			return b.getId()==id;
		if(((b.id>0 && id==0)||(b.id==0 && id>0)) && b.name!=null)
			return b.name.equals(name);
		return super.equals(obj);
	}
	@Override
	public int hashCode() {
		return Objects.hash(id,name);
	}

	public String getText() {
		return name;
	}

	// Missing and multiple results are both caught and give null, so callers must handle null.
	public static BeurteilungsartGlobal findID(long id, EntityManager em) {
		BeurteilungsartGlobal k = null;
		try  {
			k = em.createNamedQuery("BeurteilungsartGlobal.findID", BeurteilungsartGlobal.class).
					setParameter("id",id).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {}
		return k;
	}

	// A name that matches several rows also gives null rather than the first row.
	public static BeurteilungsartGlobal findName(String name, EntityManager em) {
		BeurteilungsartGlobal k = null;
		try  {
			k = em.createNamedQuery("BeurteilungsartGlobal.findName", BeurteilungsartGlobal.class).
					setParameter("name",name).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {}
		return k;
	}

	// Clears the whole shared cache of the factory first, for every entity type, not only this
	// one. With sameDB the id is tried first and the name is the fallback; otherwise only the name
	// is used.
	public static BeurteilungsartGlobal find(BeurteilungsartGlobal ba, boolean sameDB, EntityManager em) {
		if(ba==null) return null;
		em.getEntityManagerFactory().getCache().evictAll();
		if(sameDB) {
			BeurteilungsartGlobal b = findID(ba.getId(),em);
			if(b!=null) return b;
		}
		return findName(ba.getName(), em);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbk() {
		return abk;
	}

	public void setAbk(String abk) {
		this.abk = abk;
	}

	public int getErlaubteVersuche() {
		return erlaubteVersuche;
	}

	public void setErlaubteVersuche(int erlaubteVersuche) {
		this.erlaubteVersuche = erlaubteVersuche;
	}


	public boolean isCheckPossible() {
		return checkPossible;
	}

	public void setCheckPossible(boolean checkPossible) {
		this.checkPossible = checkPossible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public List<Beurteilungsart> getBeurteilungsarten() {
		return beurteilungsarten;
	}

	public void setBeurteilungsarten(List<Beurteilungsart> beurteilungsarten) {
		this.beurteilungsarten = beurteilungsarten;
	}

	// Reads only the seven tags that toXML writes and ignores all others; the id is taken as
	// written.
	public BeurteilungsartGlobal(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		for(int i=0; i<c.getLength();i++) {
			Node node = c.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("id"))
					id=XMLnode.getIntNode(node);
				if(node.getNodeName().equals("name"))
					name=XMLnode.getCDataNode(node);
				if(node.getNodeName().equals("abk"))
					abk=XMLnode.getCDataNode(node);
				if(node.getNodeName().equals("erlaubteVersuche"))
					erlaubteVersuche=XMLnode.getIntNode(node);
				if(node.getNodeName().equals("checkPossible"))
					checkPossible=XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("visible"))
					visible=XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("online"))
					online=XMLnode.getBooleanNode(node);
			}
		}
	}
	
	// The reader accepts these tags in any order, so this order matters only for readability of
	// the output.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		xml.add(XMLnode.XMLInt(tabs+1, "id", id));
		xml.add(XMLnode.XMLCData(tabs+1, "name", name));
		xml.add(XMLnode.XMLCData(tabs+1, "abk", abk));
		xml.add(XMLnode.XMLInt(tabs+1, "erlaubteVersuche", erlaubteVersuche));
		xml.add(XMLnode.XMLBoolean(tabs+1, "checkPossible", checkPossible));
		xml.add(XMLnode.XMLBoolean(tabs+1, "visible", visible));
		xml.add(XMLnode.XMLBoolean(tabs+1, "online", online));
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}

	public boolean isGesundheitsCheck() {
		return gesundheitsCheck;
	}

	public void setGesundheitsCheck(boolean gesundheitsCheck) {
		this.gesundheitsCheck = gesundheitsCheck;
	}

	public boolean isTestversuchAnlegen() {
        return testversuchAnlegen;
    }

    public void setTestversuchAnlegen(boolean testversuchAnlegen) {
        this.testversuchAnlegen = testversuchAnlegen;
    }

	public boolean isAnonym() {
		return anonym;
	}

	public void setAnonym(boolean anonym) {
		this.anonym = anonym;
	}
}
