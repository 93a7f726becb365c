/*
 * Models one grading scheme as a JPA entity: an ordered list of Bewertungen, each with a symbol, a
 * prozent and a minProzent, tied to a BeurteilungsConfig, an optional BeurtGruppe and a shared
 * BeurteilungsartGlobal. getSymbol turns a percentage into a symbol. Without zwischennoten it goes
 * through getBewertung; with zwischennoten it uses a table of thresholds that also holds
 * intermediate grades. getProz goes the other way through a second table. Both tables live in
 * transient fields and are built on first access, so they reflect bewertungen and zwischennoten as
 * they stood then. The XML constructor and toXML read and write the same fields, with the group
 * stored only as its id.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Einzelbeurteilungsart
 * Belegt die Tabelle beurteilungsart
 */
@Entity
@Table(name="beurteilungsart")
@NamedQueries({
@NamedQuery(name="Beurteilungsart.findAll", query="SELECT b FROM Beurteilungsart b")
})
public class Beurteilungsart implements Serializable , Selectable , XMLsaveable {
	final public static String XMLTAG="BeurteilungsArt";
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	// Cascade with orphan removal means removing a Bewertungen from this list deletes it, and
	// @OrderColumn stores the list position so the order read back is the order kept here, which
	// setProzentzuordnungen and toXML rely on.
	@OneToMany(mappedBy="beurteilungsart", cascade=CascadeType.ALL, orphanRemoval=true)
	@CascadeOnDelete
	@OrderColumn
	private List<Bewertungen> bewertungen = new ArrayList<>();
	
	@ManyToOne(cascade= {CascadeType.MERGE})
	@JoinColumn(name="idConfig")
	private BeurteilungsConfig beurteilungsConfig;

	@ManyToOne(cascade= {CascadeType.PERSIST})
	private BeurtGruppe beurtGruppe;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsart")
	private BeurteilungsartGlobal beurteilungsart;

	private double gewichtung;

	private boolean prozVisible;

	private boolean prozAnzeige;

	private String subBeurteilungen;

	private boolean showFragenText;

	private boolean zwischennoten;
	private String bezeichnung="";

	private boolean useMinProz = false;

	// Maps each symbol to its threshold and is built by setNotenZuordnungen on the first
	// getNotenzuordnungen call; null means not built yet.
	@Transient
	private LinkedHashMap<String,Double> notenzuordnungen = null;

	// Maps each symbol to its percentage and is built by setProzentzuordnungen on the first
	// getProzentzuordnungen call; null means not built yet.
	@Transient
	private LinkedHashMap<String,Double> prozentzuordnungen = null;

	// Matches a symbol of exactly one digit, so setProzentzuordnungen skips letters and
	// multi-character symbols.
	private static Pattern noteNumeric = Pattern.compile("^\\d$");

	// Linear search by exact symbol that returns the first match in list order or null; an entry
	// whose symbol is null throws a NullPointerException.
	public Bewertungen getBewertung(String Symbol) {
		for(Bewertungen b: bewertungen)
			if(b.getSymbol().equals(Symbol))
				return b;
		return null;
	}

	// Sorts ascending by minProzent, keeps entries at or below prozent and takes the last one,
	// which is the grade with the highest minProzent not above the value. For example, minProzent
	// 0, 50 and 63 with prozent 60 give the 50 entry, and a prozent below every minimum gives
	// null.
	public Bewertungen getBewertung(double prozent) {
		return bewertungen.stream().sorted(Comparator.comparing(Bewertungen::getMinProzent))
							.filter(b -> prozent >= b.getMinProzent())
							.reduce((first, second) -> second)
							.orElse(null);
	}

	public Beurteilungsart( ) {
	}

	// Registers the new object in the parent's list, so parent must not be null; clone relies on
	// this constructor.
	public Beurteilungsart(BeurteilungsConfig parent) {
		beurteilungsConfig = parent;
		parent.getBeurteilungsarten().add(this);
	}

	// Leaves beurteilungsConfig unset and adds itself to no list.
	public Beurteilungsart(BeurteilungsartGlobal beurt, boolean prozVisible, double gewichtung) {
		beurteilungsart = beurt;
		this.prozVisible = prozVisible;
		this.gewichtung = gewichtung;
	}

	/** Baut die Zuordnung Notensymbol (inkl. Zwischennoten) zu Mindestprozent auf */
	private void setNotenZuordnungen() {
		// Starts a fresh map on each call, discarding any earlier table.
		notenzuordnungen = new LinkedHashMap<>();
		int i = 0;
		Bewertungen old = null;
		// Walks the grades from highest to lowest minProzent, so thresholds are inserted in
		// falling order.
		for (Bewertungen b : bewertungen.stream().sorted(Comparator.comparing(Bewertungen::getMinProzent).reversed()).collect(Collectors.toList())) {
			// Entries with the symbol ¥ or a negative minProzent are left out of the table
			// entirely.
			if(!b.getSymbol().equals("¥") && b.getMinProzent()>=0){
				Double min = b.getProzent();
				// Intermediate keys are generated between the previously kept grade old and this
				// one only when zwischennoten is set.
				if (zwischennoten && old != null && i < bewertungen.size() - 1) {
					Double max = old.getProzent();
					Double mean = old.getMinProzent();
					// With old prozent 100, old minProzent 88 and b prozent 87, diff is 13/8 =
					// 1.625. Old+"-" gets 100-(100-88)/2-1.625 = 92.375, old+"-"+b gets 88-1.625 =
					// 86.375, and "+"+b gets 87.5-1.625 = 85.875.
					double diff = (max - min) / 8;
					// Reads the threshold stored for old in the previous iteration and lowers it
					// by diff (88 to 86.375 in the example above); putting an existing key keeps
					// its place in the LinkedHashMap.
					Double x = notenzuordnungen.get(old.getSymbol());
					this.notenzuordnungen.put(old.getSymbol(), x - diff);
					// The clamp comes after diff is computed, so it changes only the intermediate
					// values and never diff.
					if (min < 50) min = 48D;
					// A minProzent under 0.1 counts as unset and is replaced by the midpoint of
					// max and min; for example, max 60 and min 48 give 54.
					if (mean < 0.1) mean = (max - min) / 2 + min;
					String key = old.getSymbol() + "-";
					Double proz = max - (max - mean) / 2;
					this.notenzuordnungen.put(key, proz - diff);
					key = old.getSymbol() + "-" + b.getSymbol();
					proz = mean;
					this.notenzuordnungen.put(key, proz - diff);
					key = "+" + b.getSymbol();
					proz = mean - (mean - min) / 2;
					this.notenzuordnungen.put(key, proz - diff);
				}
				// The plain symbol is put after its intermediate keys, so the insertion order runs
				// from high to low percentages and getSymbol reads the keys in that order.
				this.notenzuordnungen.put(b.getSymbol(), b.getMinProzent());
				// Only kept grades become old, so skipped entries never act as neighbours.
				old = b;
			}
		}
	}

	// Builds symbol to percentage for single-digit symbols in list order rather than sorted order.
	// It uses the same intermediate keys as setNotenZuordnungen but without the diff shift or the
	// 48 clamp, and plain symbols map to prozent, not minProzent.
	private void setProzentzuordnungen() {
		prozentzuordnungen = new LinkedHashMap<>();
		int i = 0;
		Bewertungen old = null;
		for (Bewertungen b : bewertungen) {
			if (noteNumeric.matcher(b.getSymbol()).matches()) {
				Double min = b.getProzent();
				if (zwischennoten && old != null && i < bewertungen.size() - 1) {
					Double max = old.getProzent();
					Double mean = old.getMinProzent();
					if (mean < 0.1) mean = (max - min) / 2 + min;
					String key = old.getSymbol() + "-";
					Double proz = max - (max - mean) / 2;
					this.prozentzuordnungen.put(key, proz);
					key = old.getSymbol() + "-" + b.getSymbol();
					proz = mean;
					this.prozentzuordnungen.put(key, proz);
					key = "+" + b.getSymbol();
					proz = mean - (mean - min) / 2;
					this.prozentzuordnungen.put(key, proz);
				}
				this.prozentzuordnungen.put(b.getSymbol(), min);
				old = b;
			}
		}
	}

	// Returns null for a symbol not in the table, which includes every symbol that is not a single
	// digit.
	public Double getProz(String symbol) {
		return getProzentzuordnungen().get(symbol);
	}

	// prozent is unboxed in both branches, so null throws. With zwischennoten, keys are scanned in
	// insertion order and the first whose threshold is strictly below prozent wins; if none is,
	// the last key is returned, and an empty table gives null. Otherwise the getBewertung match is
	// used, with "---" when nothing matches.
	public String getSymbol(Double prozent) {
		if (zwischennoten) {
			String oldKey = null;
			for (String key : this.getNotenzuordnungen().keySet()) {
				if (oldKey == null) oldKey = key;
				if (notenzuordnungen.get(key) < prozent) return key;
				oldKey = key;
			}
			return oldKey;
		} else {
			Bewertungen bew = getBewertung(prozent);
			return bew!=null ? bew.getSymbol():"---";
		}
	}
	

	
	// The copy is registered in parent's list by the constructor before its fields are filled.
	public Beurteilungsart clone(BeurteilungsConfig parent) {
		Beurteilungsart dest = new Beurteilungsart(parent);
		copy(dest,this);
		return dest;
	}
	
	// Copies grades and settings but not id, beurteilungsConfig, showFragenText, useMinProz or the
	// cached tables; the global type and group references are shared, not duplicated.
	public static void copy (Beurteilungsart dest, Beurteilungsart src) {
		dest.bewertungen.clear();
		// The result of b.clone(dest) is not added here, so filling dest.bewertungen rests on that
		// call.
		for(Bewertungen b : src.bewertungen) {
			b.clone(dest);
		}
		dest.gewichtung = src.gewichtung;
		dest.beurteilungsart = src.beurteilungsart;
		dest.prozAnzeige = src.prozAnzeige;
		dest.prozVisible = src.prozVisible;
		dest.subBeurteilungen = src.subBeurteilungen;
		dest.zwischennoten = src.zwischennoten;
		dest.beurtGruppe = src.beurtGruppe;
		dest.bezeichnung = src.bezeichnung;
	}


	// Falls back from a non-empty bezeichnung to the global type's name, then to a fixed
	// placeholder, so it never returns null.
	public String getText() {
		if(bezeichnung!=null && !bezeichnung.isEmpty()) return bezeichnung;
		if(beurteilungsart==null) return "Nicht definiert!";
		return beurteilungsart.getName() != null ? beurteilungsart.getName() : "Nicht definiert!";
	}

	@Override
	public String toString() {
		if(beurteilungsart==null) return "";
		// A non-null but empty bezeichnung still appends " ()".
		if(beurteilungsart.getName() != null) return (beurteilungsart.getName() + ((bezeichnung!=null) ? (" ("+bezeichnung+")"):"" ));
		return "";
	}
	
	// Equality rests only on id, so two unsaved objects that both have id 0 compare equal.
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(getClass() != obj.getClass()) return false;
		Beurteilungsart b = (Beurteilungsart) obj;
		return b.getId() == id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public void setGewichtung(double gewichtung) {
		this.gewichtung = gewichtung;
	}

	public boolean getProzVisible() {
		return prozVisible;
	}

	public void setProzVisible(boolean prozVisible) {
		this.prozVisible = prozVisible;
	}

	public boolean isProzAnzeige() {
		return prozAnzeige;
	}

	public void setProzAnzeige(boolean prozAnzeige) {
		this.prozAnzeige = prozAnzeige;
	}

	public List<Bewertungen> getBewertungen() {
		return bewertungen;
	}

	public void setBewertungen(List<Bewertungen> bewertungen) {
		this.bewertungen = bewertungen;
	}

	public String getSubBeurteilungen() {
		return subBeurteilungen;
	}

	public void setSubBeurteilungen(String subBeurteilungen) {
		this.subBeurteilungen = subBeurteilungen;
	}

	public boolean isZwischennoten() {
		return zwischennoten;
	}

	public void setZwischennoten(boolean zwischennoten) {
		this.zwischennoten = zwischennoten;
	}

	// Builds the table on the first call. The declared type is HashMap, but the object is the
	// LinkedHashMap, so iteration keeps the insertion order getSymbol depends on.
	public HashMap<String, Double> getNotenzuordnungen() {
		if (notenzuordnungen == null) setNotenZuordnungen();
		return notenzuordnungen;
	}

	// Passing null makes the next getNotenzuordnungen call rebuild the table from the current
	// grades.
	public void setNotenzuordnungen(LinkedHashMap<String, Double> notenzuordnungen) {
		this.notenzuordnungen = notenzuordnungen;
	}



	public BeurteilungsConfig getBeurteilungsConfig() {
		return beurteilungsConfig;
	}



	public void setBeurteilungsConfig(BeurteilungsConfig beurteilungsConfig) {
		this.beurteilungsConfig = beurteilungsConfig;
	}



	public BeurteilungsartGlobal getBeurteilungsart() {
		return beurteilungsart;
	}



	public void setBeurteilungsart(BeurteilungsartGlobal beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}



	public LinkedHashMap<String, Double> getProzentzuordnungen() {
		if (prozentzuordnungen == null) setProzentzuordnungen();
		return this.prozentzuordnungen;
	}

	// Passing null makes the next getProzentzuordnungen call rebuild the table from the current
	// grades.
	public void setProzentzuordnungen(LinkedHashMap<String, Double> prozentzuordnungen) {
		this.prozentzuordnungen = prozentzuordnungen;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	// Unlike getText, returns an empty string when there is no global type, and returns null when
	// that type's name is null.
	public String getName() {
		if(bezeichnung!=null && !bezeichnung.isEmpty())
			return bezeichnung;
		return beurteilungsart==null ? "" : beurteilungsart.getName();
	}

	public BeurtGruppe getBeurtGruppe() {
		return beurtGruppe;
	}

	public void setBeurtGruppe(BeurtGruppe beurtGruppe) {
		this.beurtGruppe = beurtGruppe;
	}

	public boolean isShowFragenText() {
		return showFragenText;
	}

	public void setShowFragenText(boolean showFragenText) {
		this.showFragenText = showFragenText;
	}

	// Searches every group of every definition for a matching id; returns null when gruppenDefs is
	// null or nothing matches.
	private static BeurtGruppe findGruppe(int id, List<BeurtGruppenDef> gruppenDefs) {
		if(gruppenDefs==null) return null;
		for(BeurtGruppenDef gd:gruppenDefs) {
			for(BeurtGruppe bg: gd.getBeurtGruppen()) {
				if(bg.getId()==id) return bg;
			}
		}
		return null;
	}

	// Reads child elements in any order and ignores unknown tags; Bewertungen elements are
	// appended in document order, and useMinProz is not read.
	public Beurteilungsart(Node n, XMLconfig conf, BeurteilungsConfig parent, List<BeurtGruppenDef> gruppenDefs) {
		NodeList c = n.getChildNodes();
		for(int i=0; i<c.getLength();i++) {
			Node node = c.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("id"))
					id=XMLnode.getIntNode(node);
				if(node.getNodeName().equals(BeurteilungsartGlobal.XMLTAG))
					beurteilungsart = new BeurteilungsartGlobal(node, conf);
				if(node.getNodeName().equals("beurtGruppe")) {
					beurtGruppe = findGruppe(XMLnode.getIntNode(node), gruppenDefs);
				}
				// Runs for every element, so once the group is resolved it is added to the
				// parent's group list; the contains check keeps it from being added twice.
				if(beurtGruppe!=null && parent!=null && !parent.getBeurtGruppen().contains(beurtGruppe))
					parent.getBeurtGruppen().add(beurtGruppe);
				if(node.getNodeName().equals("Bewertungen"))
					bewertungen.add(new Bewertungen(node, conf, this));
				if(node.getNodeName().equals("bezeichnung"))
					bezeichnung=XMLnode.getCDataNode(node);
				if(node.getNodeName().equals("gewichtung"))
					gewichtung=XMLnode.getDoubleNode(node);
				if(node.getNodeName().equals("prozAnzeige"))
					prozAnzeige=XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("prozVisible"))
					prozVisible=XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("showFragenText"))
					showFragenText=XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("subBeurteilungen"))
					subBeurteilungen=XMLnode.getCDataNode(node);
				if(node.getNodeName().equals("zwischennoten")) {
					zwischennoten = XMLnode.getBooleanNode(node);
				}
			}
		}
	}
	
	// Writes the group only as its id, which the XML constructor resolves back through
	// gruppenDefs; the nested global element uses the same tag the reader looks for.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		xml.add(XMLnode.XMLInt(tabs+1, "id", id));
		if(beurteilungsart!=null)
			beurteilungsart.toXML(xml, tabs+1, conf);
		if(beurtGruppe!=null)
			xml.add(XMLnode.XMLInt(tabs+1, "beurtGruppe", beurtGruppe.getId()));
		xml.add(XMLnode.XMLCData(tabs+1, "bezeichnung", bezeichnung));
		xml.add(XMLnode.XMLDouble(tabs+1, "gewichtung", gewichtung));
		xml.add(XMLnode.XMLBoolean(tabs+1, "prozAnzeige", prozAnzeige));
		xml.add(XMLnode.XMLBoolean(tabs+1, "prozVisible", prozVisible));
		xml.add(XMLnode.XMLBoolean(tabs+1, "showFragenText", showFragenText));
		xml.add(XMLnode.XMLCData(tabs+1, "subBeurteilungen", subBeurteilungen));
		xml.add(XMLnode.XMLBoolean(tabs+1, "zwischennoten", zwischennoten));
		for(Bewertungen b:bewertungen)
			b.toXML(xml, tabs+1, conf);
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}

    public boolean isUseMinProz() {
        return useMinProz;
    }

    public void setUseMinProz(boolean useMinProz) {
        this.useMinProz = useMinProz;
    }
}
