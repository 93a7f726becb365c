/*
 * Stores a graded assessment of a class, either tied directly to a LehrerKlasse or nested as a
 * sub-assessment under a parent KlassenBeurteilung, which in turn carries the individual
 * Beurteilung rows. setBeurteilungsart rebuilds the child tree from a comma-separated spec, while
 * getLehrerKlasse walks up the parent chain so children can reach their class. The same tree is
 * read from XML by a constructor, written back by toXML, and turned into a KlassenBeurteilungDTO
 * by toDto, which recurses into every child. The static finders rely on an EntityManager passed in
 * by the caller.
 */
package daten.database;

import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.SubBeurteilung;
import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.enums.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="`klassenbeurteilung`")
@NamedQueries({
	@NamedQuery(name="KlassenBeurteilung.findAll", 		query="SELECT kb FROM KlassenBeurteilung kb"),
	@NamedQuery(name="KlassenBeurteilung.findId", 		query="SELECT kb FROM KlassenBeurteilung kb where kb.id =:id"),
	@NamedQuery(name="KlassenBeurteilung.findKlasse", 	query="SELECT kb FROM KlassenBeurteilung kb where kb.lehrerKlasse = :lk"),
})
public class KlassenBeurteilung implements Serializable, XMLsaveable, IdEntity {

	public static final String XMLTAG="klassenbeurteilung";	
	
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	private String    name;
	
	@Lob
	private String    aufgabenstellung;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date      datum;

	private boolean showDateBeurteilung;
	
	// Weight used for this assessment; 1.0 unless a constructor, setBeurteilungsart or XML import
	// sets another value.
	private double    gewicht = 1.0;

	// Not persisted; lives only as long as this object.
	@Transient
	private String importNoten="";

	
	// Self-referencing tree: children point back through parent, and removing a child from this
	// list deletes it on flush.
	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<KlassenBeurteilung> subKlassenBeurteilungen = new ArrayList<KlassenBeurteilung>();

	@ManyToOne
	@JoinColumn(name="idParent")
	private KlassenBeurteilung parent;
	
	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse; 

	@OneToMany(mappedBy="klassenBeurteilung", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<Beurteilung> beurteilungen = new ArrayList<Beurteilung>();
	
	@ManyToOne
	private Kompetenz selKompetenz;

	private Level selectedLevel;

	// The activity belongs to this assessment alone and is saved and deleted together with it.
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "idActivity")
	@CascadeOnDelete
	private Activity activity;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsartGlobal")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	@ManyToOne
	@JoinColumn(name="idFremdLehrer")
	private User fremdLehrer = null;
	
	private String bezeichnerBeurteilungsart;

	private boolean testAllowed = false;

	public KlassenBeurteilung() {
		// Only this constructor stamps the current time; the other constructors leave datum null
		// unless set later.
		this.datum=new Date();
	}
	
	public KlassenBeurteilung(KlassenBeurteilung parent,String name, BeurteilungsartGlobal g) {
		// Used for children: no LehrerKlasse and no date are set here, so the class is resolved
		// through the parent.
		this.parent = parent;
		this.name   = name;
		this.beurteilungsartGlobal = g;
	}

	@Override
	public String toString() {return id+" - "+" - "+name;}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (getClass()!=obj.getClass()) return false;
		// Both ids must be positive to compare by id; if either side is unsaved, Object.equals
		// applies, meaning only the same instance is equal.
		final KlassenBeurteilung b=(KlassenBeurteilung)obj;
		// wenn es sich um gespeicherte Klassenbeurteilungen handelt
		if (b.id >0 && id>0) return b.getId()==id; 
		// ansonsten vergleichen über alle Attribute
		return super.equals(obj);		
	}
	
	/**
	 * Liefert eine Liste aller Klassenbeurteilungen in Beziehung mit einer gegebenen Klasse
	 * @param lk die gegebene Klasse
	 * @return Liste der Klassenbeurteilungen
	 */
	public static List<KlassenBeurteilung> find(LehrerKlasse lk, EntityManager em) {
		// Matches only the assessment's own lehrerKlasse column, so children created by
		// setBeurteilungsart or by the XML constructor, which have only a parent, are not
		// returned.
		return em.createNamedQuery("KlassenBeurteilung.findKlasse",KlassenBeurteilung.class)
			.setParameter("lk",lk)
			.getResultList();
	}
	
	public static KlassenBeurteilung find(int id, EntityManager em) {
		// Throws NoResultException when no row has this id, rather than returning null.
		return em.createNamedQuery("KlassenBeurteilung.findId",KlassenBeurteilung.class)
			.setParameter("id",id)
			.getSingleResult();
	}
	
	// getter & setter
	public List<Beurteilung> getBeurteilungen() {return beurteilungen;}
	public void setBeurteilungen(List<Beurteilung> beurteilungen) {this.beurteilungen = beurteilungen;}
	public String getAufgabenstellung() {return aufgabenstellung;}
	public void setAufgabenstellung(String aufgabenstellung) {this.aufgabenstellung = aufgabenstellung;}
	public double getGewicht() {return gewicht;}
	public void setGewicht(double gewicht) {this.gewicht = gewicht;}
	public int getId() {return id;}
	public void setId(int id) {this.id = id;}
	public String getName() {return name;}
	public String getAbk() { 
		// Example: "Schularbeit" gives "Schu"; a name shorter than four characters makes substring
		// throw, so "SA" is returned whole, and a null name yields null.
		try {return name.substring(0,4);} 
		catch (Exception e) {return name;}
	}
	public void setName(String name) {this.name = name;}

	public LehrerKlasse getLehrerKlasse() {
		// Walks up parent links until an assessment with its own LehrerKlasse is found, e.g. a
		// grandchild reaches its grandparent's class; null if none on the chain has one.
		if (lehrerKlasse != null) return lehrerKlasse;
		if (parent       != null) return parent.getLehrerKlasse();
		return null;
	}
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {this.lehrerKlasse = lehrerKlasse;}
	public Activity getActivity() {return activity;}
	public void setActivity(Activity activity) {this.activity = activity;}
	public Kompetenz getSelKompetenz() {return selKompetenz;}
	public void setSelKompetenz(Kompetenz selKompetenz) {this.selKompetenz = selKompetenz;}
	public Level getSelectedLevel() {return selectedLevel;}
	public void setSelectedLevel(Level selectedLevel) {this.selectedLevel = selectedLevel;}
	public BeurteilungsartGlobal getBeurteilungsartGlobal() {return beurteilungsartGlobal;}
	public void setBeurteilungsartGlobal(BeurteilungsartGlobal ba) {beurteilungsartGlobal=ba;}
	public void setBeurteilungsart(Beurteilungsart ba) {
		beurteilungsartGlobal = ba.getBeurteilungsart();
		bezeichnerBeurteilungsart = ba.getBezeichnung();
		// Old children are dropped here and, through orphanRemoval, deleted on flush.
		subKlassenBeurteilungen.clear();
		// Each comma-separated piece is parsed by SubBeurteilung into name, online-test flag and
		// factor; an empty spec still splits into one empty piece and so creates one child.
		for (String sub : ba.getSubBeurteilungen().split(",")) {
			SubBeurteilung s = new SubBeurteilung(sub);
			KlassenBeurteilung subKB = new KlassenBeurteilung(this,s.getName(),beurteilungsartGlobal);
			subKB.setTestAllowed(s.isOnlineTest());
			subKB.setGewicht(s.getFaktor());
			subKlassenBeurteilungen.add(subKB);
		}
	}

	public Date getDatum() {return datum;}
	public void setDatum(Date datum) {this.datum = datum;}
	public String getBezeichnerBeurteilungsart() {return bezeichnerBeurteilungsart;}
	public void setBezeichnerBeurteilungsart(String bezeichnerBeurteilungsart) {this.bezeichnerBeurteilungsart=bezeichnerBeurteilungsart;}
	public List<KlassenBeurteilung> getSubKlassenBeurteilungen() {return subKlassenBeurteilungen;}
	public void setSubKlassenBeurteilungen(List<KlassenBeurteilung> subKlassenBeurteilungen) {this.subKlassenBeurteilungen = subKlassenBeurteilungen;}
	public KlassenBeurteilung getParent() {return parent;}
	public void setParent(KlassenBeurteilung parent) {this.parent = parent;}

	public User getFremdLehrer() {return fremdLehrer;}
	public void setFremdLehrer(User fremdLehrer) {this.fremdLehrer=fremdLehrer;}

	public void setFremdLehrer(User fremdLehrer, LehrerKlasse lk) {
		if (lk==null) return;
		// A lk of null leaves the field unchanged; choosing the class's own teacher clears it, so
		// the field only ever holds a different teacher.
		this.fremdLehrer=lk.getUser().equals(fremdLehrer)?null:fremdLehrer;
	}

	public boolean isShowDateBeurteilung() { return showDateBeurteilung; }
	public void setShowDateBeurteilung(boolean showDateBeurteilung) { this.showDateBeurteilung = showDateBeurteilung; }

	public String getImportNoten() {return importNoten;}
	public void setImportNoten(String importNoten) {this.importNoten = importNoten;}
	


	/**
	 * erzeugt aus einen XML-Knoten eine KlassenBeurteilung
	 * @param parent  Eltern-Objekt beim Import
	 * @param n       XML-Knoten
	 * @param conf    Verarbeitungs-Konfiguration
	 */
	public KlassenBeurteilung (Object parent, Node n, XMLconfig conf) {
		// Reads only element children, each known tag setting its field; unknown tags are ignored,
		// and fields without a tag keep their defaults, e.g. gewicht 1.0.
		NodeList c = n.getChildNodes();
		for (int i=0; i<c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) {
					this.id = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals("name")) {
					this.name = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("aufgabenstellung")) {
					this.aufgabenstellung = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("datum")) {
					this.datum = XMLnode.getDateNode(node);
				}
				if (node.getNodeName().equals("showDateBeurteilung")) {
					this.showDateBeurteilung = XMLnode.getBooleanNode(node);
				}
				// A value that is not a number makes parseDouble throw, which aborts the whole
				// import of this node.
				if (node.getNodeName().equals("gewicht")) {
					// Weight is read as a double, as toXML writes it.
					this.gewicht = Double.parseDouble(XMLnode.getStringNode(node).trim());
				}
				if (node.getNodeName().equals("selectedLevel")) {
					// Reads the toString form that toXML writes back through Level.getVal.
					this.selectedLevel = Level.getVal(XMLnode.getStringNode(node));
				}
				if (node.getNodeName().equals("bezeichnerBeurteilungsart")) {
					this.bezeichnerBeurteilungsart = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("klassenbeurteilung")) {
					// Nested assessments are built recursively with this as their import parent,
					// so they hang under this object and not under a class.
					this.subKlassenBeurteilungen.add(new KlassenBeurteilung(this,node,conf));
				}
				if (node.getNodeName().equals("beurteilungsartglobal")) {
					this.beurteilungsartGlobal=new BeurteilungsartGlobal(node,conf);
				}

				if (node.getNodeName().equals("kompetenz")) {
					this.selKompetenz=new Kompetenz(node,conf);
				}

				if (node.getNodeName().equals("bezeichnerBeurteilungsart")) {
					this.bezeichnerBeurteilungsart = XMLnode.getStringNode(node);
				}

				// The import parent decides the link: under a KlassenBeurteilung the class is
				// found via getLehrerKlasse, under a LehrerKlasse it is set directly, and the
				// other link is cleared.
				if (parent instanceof KlassenBeurteilung) {
					this.lehrerKlasse = null;
					this.parent       = (KlassenBeurteilung) parent;
				}
				if (parent instanceof LehrerKlasse) {
					this.lehrerKlasse = (LehrerKlasse) parent;
					this.parent       = null;
				}
			}
		}
	}

	/**
	 * exportiert eine Klassenbeurteilung in einen XML-String als XML-Knoten
	 * @param xml     Text-String in den die XML-Daten geschrieben werden	
	 * @param tabs    Anzahl der den Tabulatoren für die Einrückung des XML-Elements  	
	 * @param conf	  Verarbeitungs-Konfiguration
	 */
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Appends one line per entry to xml, using tabs for the opening and closing tags and
		// tabs+1 for the contents; nested BeurteilungsartGlobal and Kompetenz write their own
		// elements.
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
	    xml.add(XMLnode.XMLInt   (tabs+1,"id",     		      this.id));
	    xml.add(XMLnode.XMLString(tabs+1,"name",  		      this.name));
	    xml.add(XMLnode.XMLString(tabs+1,"aufgabenstellung",  this.aufgabenstellung));
	    xml.add(XMLnode.XMLDate  (tabs+1,"datum",  		      this.datum));
	    xml.add(XMLnode.XMLBoolean  (tabs+1,"showDateBeurteilung",  		      this.showDateBeurteilung));
	    xml.add(XMLnode.XMLDouble(tabs+1,"gewicht",		      this.gewicht));
	    xml.add(XMLnode.XMLString(tabs+1, "bezeichnerBeurteilungsart", this.bezeichnerBeurteilungsart));
	    // Written only when set, so a missing element on import leaves selectedLevel null.
	    if (selectedLevel != null) xml.add(XMLnode.XMLString(tabs + 1, "selectedLevel", this.selectedLevel.toString()));
		if (beurteilungsartGlobal != null) this.beurteilungsartGlobal.toXML(xml,tabs+1,conf);
	    if (selKompetenz != null) this.selKompetenz.toXML(xml,tabs+1,conf);
		xml.add(XMLnode.XMLString(tabs + 1, "bezeichnerBeurteilungsart", this.bezeichnerBeurteilungsart));
	    xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}

	public KlassenBeurteilungDTO toDto() {
		KlassenBeurteilungDTO kbDto = new KlassenBeurteilungDTO();
		kbDto.setId(id);
		// getLehrerKlasse must find a class on the parent chain, or this line throws
		// NullPointerException.
		kbDto.setIdLk(this.getLehrerKlasse().getId());
		kbDto.setName(name);
		kbDto.setAufgabenstellung(aufgabenstellung);
		if (beurteilungsartGlobal != null)
			kbDto.setBeurteilungsart(beurteilungsartGlobal.getName());
		kbDto.setBezeichnerBeurteilungsart(bezeichnerBeurteilungsart);
		kbDto.setGewichtung(gewicht);
		kbDto.setDatum(this.getDatum());
		if (this.getActivity() != null) {
			kbDto.setIdActivity(this.getActivity().getId());
			kbDto.setActivityName(this.getActivity().getName());
		}
		if(this.getSelKompetenz() != null) {
			kbDto.setIdKompetenz(this.selKompetenz.getId());
			kbDto.setKompetenzen(this.selKompetenz.getKompetenz());
		}
		kbDto.setLevel(this.selectedLevel);

		// Each child is converted recursively and linked back to this DTO, giving the DTO tree the
		// same shape as the entity tree.
		subKlassenBeurteilungen.forEach(sub -> {
			KlassenBeurteilungDTO subDto = sub.toDto();
			subDto.setParent(kbDto);
			kbDto.getSubKlassenbeurteilungen().add(subDto);
		});
		return kbDto;
	}

	public boolean isTestAllowed() {
		return testAllowed;
	}

	public void setTestAllowed(boolean testAllowed) {
		this.testAllowed = testAllowed;
	}
}
