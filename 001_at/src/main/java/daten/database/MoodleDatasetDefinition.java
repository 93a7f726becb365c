/*
 * Holds one random-variable definition of a question as a persisted entity. It keeps a range
 * specification (zahlenbereich), a unit and the generated items, which are stored as one
 * semicolon-joined string with a lazily split, non-persisted Vector cache. generateDataset builds
 * items from the range by way of ZahlenBereich, parseDatasetWerte and the getBereich/getEBereich
 * helpers, and converts numeric values to SI. changeDataset tests a new range by generating 40
 * items and rolls back on failure. getWert parses an item back into a Calc value chosen by the
 * range prefix and applies the unit. setDatasetWert and getWerte put values into a VarHash, and
 * setMaximaFeld and addDeclaration rewrite Maxima code. The constructors read two XML formats,
 * which toXML and toLettoXML write. Most setters mark the parent question as changed.
 */
package daten.database;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import com.mifmif.common.regex.Generex;

import daten.moodle.ZahlenBereich;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLnode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mapped to table datasetDefinition, and rows are deleted together with their owning question.
 */
@Entity
@CascadeOnDelete
@Table(name="datasetDefinition")
@NamedQueries({
	// Loads every dataset definition of all questions, with no filter.
	@NamedQuery(name="Dataset.findAll", query="SELECT d FROM MoodleDatasetDefinition d")
})
public class MoodleDatasetDefinition implements LettoDatasetDefinition, Serializable, Changeable  {

	private static final long serialVersionUID = 1L;
	// The persistence provider generates this key. It stays 0 until the entity is persisted, and
	// equals relies on that. copy only transfers it when copyId is true.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name="ID",unique=true, nullable=false)
	private long					id;

	// The owning question. copy does not transfer it. Most setters and setChanged call
	// parent.setChanged, so they need it to be non-null.
	@ManyToOne
	@JoinColumn(name="idParent")
	@CascadeOnDelete
	private Question 			parent;

	// The kind of values a range yields. generateDataset reads it from ZahlenBereich.modi to
	// choose its generation branch. parseDatasetWerte also checks for INT to produce long values
	// instead of doubles.
	public enum DATASETTYPE {
		DOUBLE,			// Fließkommazahlen
		INT,	 		// Ganzzahlen: 	I25-254
		MATRIX, 		// Matrix
		REGULARMATRIX,	// reguläre Matrix (Determinante ungleich 0)
		VECTOR, 		// Vektor
		COMPLEX, 		// komplexe Zahl, Betrag aus dem Zahlenbereich, Winkel 0-360°
		COMPLEXPOL, 	// komplexe Zahl mit Betrag und Winkel
		COMPLEXKAR, 	// komplexe Zahl mit Real- und Imaginärteil
		STRING,			// Strings		alpha,1,2,3.21
		REGEXP,			// regulärer Ausdruck
		SORTEDINT,		// Ganzzahlen in vorgegebener Reihenfolge
		SORTEDFLOAT,	// Fließkommazahlen in vorgegebener Reihenfolge
		SORTEDSTRING,	// Strings in vorgegebener Reihenfolge
		};
	
	@Column(length=40)		private String		status			= "";
	@Column(length=40)		private String		name			= "";
	// A free text type tag, "calculated" by default. It is separate from DATASETTYPE, which comes
	// from the range.
	@Column(length=30)		private String		type			= "";	
							// Unit text. getWert and setDatasetWert strip a leading "=" as a force
							// marker, and getWert also reads a comma list that may contain
							// COMPLEXMODE names.
							private String		einheit			= "";
	@Column(length=20)		private String		distribution	= "";
	// generateDataset overwrites minimum and maximum with formatted strings after each multi-item
	// run.
	@Column(length=20)		private String		minimum			= "";	
	@Column(length=20)		private String		maximum			= "";
	// parseDatasetWerte sets this to "0" when it meets an Ix or Ix-y token.
	@Column(length=20)		private String		decimals		= "3";
	// Records the requested count anz, not how many items were really stored. getNumber_of_items
	// counts the stored ones.
	private int			itemcount		= 0;
	// The range specification. A value that starts with "import" makes generateDataset reuse the
	// stored items, and getWert then skips the SI division.
	@Lob					private String		zahlenbereich	= "";
	// ini replaces this initial 6 with 3, and generateDataset then copies it from the parsed
	// ZahlenBereich.
	private int			ziffern			= 6;

	// Items joined with ';', so a single item must not contain ';'.
	@Lob					private String items					= "";
	// A cache of items split at ';'. Every write to items sets it back to null so that
	// getDataset_items rebuilds it.
	@Transient private Vector<String>		dataset_items			= null;
		

	// Resets every field to its defaults. items still holds its initial "" here, so setItems("")
	// does not reach setChanged, and a null parent is never dereferenced.
	private void ini()
	{
		this.status					= "shared";
		this.name					= "";
		this.type					= "calculated";
		this.distribution			= "uniform";
		this.minimum				= "";
		this.maximum				= "";
		this.decimals				= "3";
		this.itemcount				= 0;
		this.setItems("");		// löscht auch ein geöffnetes Items-Array
		this.zahlenbereich			= "";
		this.ziffern				= 3;
	}
	
	public MoodleDatasetDefinition() {
		super();
		ini();
	}
	public MoodleDatasetDefinition(Question parent) {
		super();
		this.parent = parent;
		ini();
	}
	// Reads the dataset_definition XML format that toXML writes. Every child node is offered to
	// each field import in turn, with the current value passed in.
	public MoodleDatasetDefinition(Question parent, Node n, XMLnode.XMLMODE XMLmode) {
		super();
		ini();
		this.parent = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++)
		{
			Node quest = c.item(i);
			this.status 		= XMLnode.NodeImportTagText(this.status, quest, "status");
			this.name 			= XMLnode.NodeImportTagText(this.name, quest, "name");
			this.type 			= XMLnode.NodeImportString(this.type, quest, "type");
			this.distribution 	= XMLnode.NodeImportTagText(this.distribution, quest, "distribution");
			this.minimum 		= XMLnode.NodeImportTagText(this.minimum, quest, "minimum");
			this.maximum 		= XMLnode.NodeImportTagText(this.maximum, quest, "maximum");
			this.decimals 		= XMLnode.NodeImportTagText(this.decimals, quest, "decimals");
			this.itemcount 		= XMLnode.NodeImportInt(this.itemcount, quest, "itemcount");
			// Items sit nested as dataset_items > dataset_item > value. Each value found is
			// appended in document order.
			if (quest.getNodeName().equals("dataset_items") && (quest.getNodeType() == Node.ELEMENT_NODE))
			{
				NodeList c1 = quest.getChildNodes();
				for (int j = 0; j < c1.getLength(); j++)
				{
					Node dataset = c1.item(j);
					if (dataset.getNodeName().equals("dataset_item") && (dataset.getNodeType() == Node.ELEMENT_NODE))
					{
						NodeList c2 = dataset.getChildNodes();
						for (int k = 0; k < c2.getLength(); k++)
						{
							// null is passed as the default and tested afterwards, so only
							// children that yield a value become items.
							String value = XMLnode.NodeImportString(null, c2.item(k), "value");
							if (value!= null) this.addDatasetItem(value);
						}
					}
				}
			}
			this.zahlenbereich = XMLnode.NodeImportString(this.zahlenbereich, quest,"zahlenbereich");
		}
	}	
	// The fresh target has already run ini, and copy then overwrites its fields. The new parent
	// stays as it was given.
	public MoodleDatasetDefinition clone(Question parent, boolean copyId) {
		return MoodleDatasetDefinition.copy(this, new MoodleDatasetDefinition(parent), copyId);
	}
	// Copies every persistent field except parent, and the id only when copyId is set. The
	// target's cached item vector is not rebuilt here.
	public static MoodleDatasetDefinition copy(MoodleDatasetDefinition source, MoodleDatasetDefinition dest, boolean copyId)
	{
		MoodleDatasetDefinition ret = dest;
		ret.status 		= source.status;
		ret.name 		= source.name;
		ret.type 		= source.type;
		ret.distribution= source.distribution;
		ret.minimum 	= source.minimum;
		ret.maximum 	= source.maximum;
		ret.decimals 	= source.decimals;
		ret.itemcount 	= source.itemcount;
		ret.zahlenbereich = source.zahlenbereich;
		ret.ziffern		= source.ziffern;
		ret.einheit		= source.einheit;

		ret.items = source.items;
		if (copyId) ret.id			= source.id;
		//parent wird nicht mitgeklont
		return ret;
	}
	// When the other object has id 0 (not yet persisted), only the same reference counts as equal.
	// Otherwise the two ids are compared. Two new instances are therefore never equal to each
	// other.
	@Override
	public boolean equals(Object obj) {
	    if (obj == null) return false;
	    if (this.getClass() != obj.getClass()) return false;
		MoodleDatasetDefinition ds = (MoodleDatasetDefinition) obj;
		if (ds.id == 0) return super.equals(obj);
	    return (ds.getId() == this.id);
	}
	
	// Combines id, name and items, so the hash changes whenever items change.
	@Override
	public int hashCode() {
		return Objects.hash(id,name,items);
	}
	// getNumber_of_items splits items and so fills the item cache as a side effect.
	@Override
	public String toString() {
		return "MoodleDatasetDefinition [status=" + status + ", name=" + name + ", eh=" + einheit + ", type=" + type + ", distribution="
				+ distribution + ", minimum=" + minimum + ", maximum=" + maximum + ", decimals=" + decimals
				+ ", itemcount=" + itemcount
				+ ", items=" + getItems()
				+ ", number_of_items=" + getNumber_of_items() + "]";
	}
	
	// Reads the format written by toLettoXML, including id, ziffern, einheit and items. ini is not
	// called, so missing tags keep the field initializers (for example ziffern 6). A non-empty
	// items element goes through setItems and so reaches parent.setChanged, which needs a parent.
	public MoodleDatasetDefinition(Question parent, Node n)
	{
		super();
		this.parent = parent; 
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++)
		{
			Node quest = c.item(i);
			id = XMLnode.NodeImportLong(id,quest, "id");
			status = XMLnode.LettoImportCData(status,quest, "status");
			name = XMLnode.LettoImportCData(name,quest, "name");
			type = XMLnode.LettoImportCData(type,quest, "type");
			distribution = XMLnode.LettoImportCData(distribution,quest, "distribution");
			minimum = XMLnode.LettoImportCData(minimum,quest, "minimum");
			maximum = XMLnode.LettoImportCData(maximum,quest, "maximum");
			decimals = XMLnode.LettoImportCData(decimals,quest, "decimals");
			itemcount = XMLnode.NodeImportInt(itemcount,quest, "itemcount");
			zahlenbereich = XMLnode.LettoImportCData(zahlenbereich,quest, "zahlenbereich");
			ziffern = XMLnode.NodeImportInt(ziffern,quest,"ziffern");
			einheit = XMLnode.LettoImportCData(einheit,quest,"einheit");
			setItems(XMLnode.LettoImportCData(getItems(),quest,"items"));
		}
	}
	/** toLettoXML: generiert XML der Dataset Definition
	 *  <dataset>
	 *    <id>ID</id>
	 *    <status>unprotected</status>
	 *    <name>zahlenbereich</name>
	 *    <type>calculated</type>
	 *    <distribution>uniform</distribution>
	 *    <minimum>3.0</minimum>
	 *    <maximum>42.0</maximum>
	 *    <decimals>1</decimals>
	 *    <itemcount>10</itemcount>
	 *    <zahlenbereich></zahlenbereich>
	 *    <ziffern>7</ziffern>
	 *    <einheit></einheit>
	 *    <items>11;12;13</items>
	 *  </dataset>
	 */
	public String toLettoXML(int tabs) {
		// Writes the same tags, in the same order, that the constructor with two arguments reads
		// back.
		String ret = XMLnode.tab(tabs)+"<dataset>\n";
		ret += XMLnode.XMLInt(tabs+1, "id", id);
		ret += XMLnode.XMLCData(tabs+1, "status", status);
		ret += XMLnode.XMLCData(tabs+1, "name", name);
		ret += XMLnode.XMLCData(tabs+1, "type", type);
		ret += XMLnode.XMLCData(tabs+1, "distribution", distribution);
		ret += XMLnode.XMLCData(tabs+1, "minimum", minimum);
		ret += XMLnode.XMLCData(tabs+1, "maximum", maximum);
		ret += XMLnode.XMLCData(tabs+1, "decimals", decimals);
		ret += XMLnode.XMLInt(tabs+1, "itemcount", itemcount);
		ret += XMLnode.XMLCData(tabs+1, "zahlenbereich", zahlenbereich);
		ret += XMLnode.XMLInt(tabs+1, "ziffern", ziffern);
		ret += XMLnode.XMLCData(tabs+1, "einheit", einheit);
		ret += XMLnode.XMLCData(tabs+1, "items", getItems());
		ret += XMLnode.tab(tabs)+"</dataset>\n";
		return ret;
	}
	/**
	 * generiert das Moodle-XML der einzelnen MoodleDatasetDefinition
	 * (dataset_definition mit status, name, type, distribution, minimum, maximum,
	 *  decimals, zahlenbereich, itemcount, einheit, dataset_items und number_of_items)
	 */
	public String toXML(int tabs) {
		// Nested at tabs+3 and tabs+4 inside the question. number_of_items is counted from the
		// stored items, not taken from itemcount.
		String ret = "";
		ret+= XMLnode.tab(tabs+3)+"<dataset_definition>\n";
		ret+= XMLnode.XMLTagText(tabs+4,"status",status);
		ret+= XMLnode.XMLTagText(tabs+4,"name",name);
		ret+= XMLnode.XMLString(tabs+4, "type", type);
		ret+= XMLnode.XMLTagText(tabs+4,"distribution",distribution);
		ret+= XMLnode.XMLTagText(tabs+4,"minimum",minimum);
		ret+= XMLnode.XMLTagText(tabs+4,"maximum",maximum);
		ret+= XMLnode.XMLTagText(tabs+4,"decimals",decimals);
		ret+= XMLnode.XMLString(tabs+4, "zahlenbereich", zahlenbereich);
		ret+= XMLnode.XMLInt(tabs+4, "itemcount", itemcount);
		ret+= XMLnode.XMLCData(tabs+4, "einheit", einheit);
		ret+= XMLnode.XMLDatasetItems(getDataset_items(), tabs);
		ret+= XMLnode.XMLInt(tabs+4, "number_of_items",getNumber_of_items());
		ret += XMLnode.tab(tabs+3)+"</dataset_definition>\n";
		return ret;
	}
	/*********************************************************************
	 * parseDatasetWerte
	 *  zerlegt eine durch Beistriche getrennte Werteliste in einzelne Werte
	 *  ruft auch getBereich auf 
	 * @param modi			Typ des Datasets
	 * @param werteString	Werteliste
	 * @param winkel		wenn true werden Gradzeichen entfernt
	 * @param printPrec		Genauigkeit für die Rundung
	 * @return Werte oder null bei ungültigem Eintrag
	 *********************************************************************/
	private Vector<CalcNumerical> parseDatasetWerte(DATASETTYPE modi, String werteString, boolean winkel, int printPrec){
		Vector<CalcNumerical> werte = new Vector<CalcNumerical>();
		String[] sl = werteString.split(",");
		// One value: an optional sign, digits, an optional decimal point and an optional prefix
		// letter. Every part is optional, and it has no exponent form.
		String REwert 	= "([+\\-]?\\d*\\.?\\d*[munpfakMGT]?)";
		String REber	= REwert+"\\-"+REwert;

		Pattern pwert 	= Pattern.compile("^"+REwert+"$");
		Pattern pber 	= Pattern.compile("^"+REber+"$");
		// The remaining patterns cover count:range, start:step:end, start*factor:end, standard
		// series En and Dn, integer forms Ix and Ix-y, and finally plain doubles with exponents.
		Pattern pberct	= Pattern.compile("^(\\d+)\\:"+REber+"$");			// ct:a-b
		Pattern pbermc	= Pattern.compile("^"+REwert+"\\:"+REwert+"\\:"+REwert+"$");	// a:delta:bis
		Pattern pbermcl	= Pattern.compile("^"+REwert+"\\*"+REwert+"\\:"+REwert+"$");	// a*faktor:bis
		Pattern pnorm	= Pattern.compile("^E(\\d+)\\:"+REber+"$");			// En:a-b
		Pattern pDnorm	= Pattern.compile("^D(\\d+)\\:"+REber+"$");			// Dn:a-b
		Pattern pint	= Pattern.compile("^I([+\\-]?\\d+?)$");				// Ix
		Pattern pberint = Pattern.compile("^I([+\\-]?\\d+?)\\-([+\\-]?\\d+?)$");	// Ix-y
		// These two patterns are tried last. They accept forms like "1e3" or "2.5E-3-4", which the
		// earlier patterns reject.
		Pattern pdblwert= Pattern.compile("^\\s*(?<var>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*$");
		Pattern pdblber = Pattern.compile("^\\s*(?<von>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*\\-\\s*(?<bis>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)$");
		// Empty only when the list contains nothing but commas, for example ",,". An empty string
		// still gives one empty token.
		if (sl.length < 1) return null;
		for (String w: sl) {
			w = w.trim();
			// Used for the angle lists of complex ranges, so that "0-360°" parses as a plain
			// range.
			if(winkel)
			{
				if(w.endsWith("°")){};
				w = w.replaceAll("\\°", "");
			}
			Matcher m;
			// A single value. For INT the cast truncates toward zero, so "3.7" becomes 3.
			if ((m = pwert.matcher(w)).find()) {			// einzelner Wert
				try {
					if (modi==DATASETTYPE.INT) werte.add(new CalcLong((long) Werte.parseWert(w)));
					else					   werte.add(new CalcDouble(Werte.parseWert(w)));
				} catch (NumberFormatException nfe) {}
			} else if ((m = pber.matcher(w)).find()) {		// Bereich
				MatchResult r = m.toMatchResult();
				try {
					double von = Werte.parseWert(r.group(1));
					double bis = Werte.parseWert(r.group(2));
					if (von > bis) {double p=von; von=bis; bis=p;}
					if (modi==DATASETTYPE.INT) getBereich(printPrec,werte, (long) von, (long) bis);
					else					   getBereich(printPrec,werte, von, bis);
				} catch (NumberFormatException nfe) {}
			} else if ((m = pberct.matcher(w)).find()) {	// ct:Bereich
				MatchResult r = m.toMatchResult();
				try {
					int ct 		= Integer.parseInt(r.group(1));
					double von	= Werte.parseWert(r.group(2));
					double bis	= Werte.parseWert(r.group(3));
					if (von > bis) {double p=von; von=bis; bis=p;}
					if (modi==DATASETTYPE.INT) getBereich(printPrec,werte, (long) von, (long) bis);
					else					   getBereich(printPrec,werte, von, bis, ct);
				} catch (NumberFormatException nfe) {}
			} else if ((m = pbermc.matcher(w)).find()) {	// von:delta:bis
				MatchResult r = m.toMatchResult();
				try {
					double von	 = Werte.parseWert(r.group(1));
					double delta = Werte.parseWert(r.group(2));
					double bis	 = Werte.parseWert(r.group(3));
					if (delta == 0) delta = 1;
					int i = 0;
					for (double d = von; (delta < 0 ? (d >= bis) : (d <= bis)) && i<1000; d+=delta, i++) {
						CalcNumerical c;
						if (modi == DATASETTYPE.INT) c = new CalcLong((long) d);
						else					     c = new CalcDouble(d);
						c = c.roundRel(printPrec);
						if (von < bis) {
							if (Werte.greaterEquals(c.toDouble(), von) &&
							    Werte.lessEquals(c.toDouble(), bis)) werte.add(c);
						} else if (von > bis) {
							if (Werte.greaterEquals(c.toDouble(), bis) && 
							    Werte.lessEquals(c.toDouble(), von)) werte.add(c);
						}
					}
				} catch (NumberFormatException nfe) {}
			} else if ((m = pbermcl.matcher(w)).find()) {	// von*mult:bis
				MatchResult r = m.toMatchResult();
				try {
					double von	 = Werte.parseWert(r.group(1));
					double delta = Math.abs(Werte.parseWert(r.group(2)));
					double bis	 = Math.abs(Werte.parseWert(r.group(3)));
					boolean neg = false;
					if (von < 0) {
						neg = true;
						von = -von;
					} else if (von == 0) von = 1E-60;
					if (delta == 1) delta = 2;
					int i = 0;
					for (double d = von; (delta < 1 ? (d >= bis) : (d <= bis)) && i<1000; d*=delta, i++) {
						CalcNumerical c;
						if (modi == DATASETTYPE.INT) c = new CalcLong((long) d);
						else					     c = new CalcDouble(d);
						c = c.roundRel(printPrec);
						if (von < bis) {
							if (Werte.greaterEquals(c.toDouble(), von) &&
								Werte.lessEquals(c.toDouble(), bis)) werte.add(neg?c.neg():c);
						} else if (von > bis) {
							if (Werte.greaterEquals(c.toDouble(), bis) && 
								Werte.lessEquals(c.toDouble(), von)) werte.add(neg?c.neg():c);
						}
					}
				} catch (NumberFormatException nfe) {}
			} else if ((m = pnorm.matcher(w)).find()) {		// normreihe En:von-bis
				try {
					MatchResult r = m.toMatchResult();
					int ct 		= Integer.parseInt(r.group(1));
					double von	= Werte.parseWert(r.group(2));
					double bis	= Werte.parseWert(r.group(3));
					switch (ct) {
					case  3: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.E3); break;
					case  6: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.E6); break;
					case 12: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.E12); break;
					case 24: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.E24); break;
					case 48: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.E48); break;
					default : return null;
					}
				} catch (NumberFormatException nfe) {}
			} else if ((m = pDnorm.matcher(w)).find()) {	// normreihe Dn:von-bis
				try {
					MatchResult r = m.toMatchResult();
					int ct 		= Integer.parseInt(r.group(1));
					double von	= Werte.parseWert(r.group(2));
					double bis	= Werte.parseWert(r.group(3));
					switch (ct) {
					case  2: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.D2); break;
					case  5: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.D4); break;
					case 10: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.D10); break;
					case 20: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.D20); break;
					case 40: getEBereich(werte, von, bis,(modi==DATASETTYPE.INT), Werte.D40); break;
					default : return null;
					}
				} catch (NumberFormatException nfe) {}
			} else if ((m = pberint.matcher(w)).find()) {	// ganzzahliger Bereich Ix-y
				try {
					MatchResult r = m.toMatchResult();
					int von = Integer.parseInt(r.group(1));
					int bis	= Integer.parseInt(r.group(2));
					getBereich(printPrec,werte, von, bis);
					decimals = "0";
				} catch (NumberFormatException nfe) {}
			} else if ((m = pint.matcher(w)).find()) {		// Ganzzahliger Einzelwert: Ix
				try {
					MatchResult r = m.toMatchResult();
					int wert = Integer.parseInt(r.group(1));
					getBereich(printPrec,werte, wert, wert);
					decimals = "0";
				} catch (NumberFormatException nfe) {}
			} else if ((m = pdblwert.matcher(w)).find()) {
				try {
					double wert = Double.parseDouble(m.group("var"));
					getBereich(printPrec,werte,  wert, wert);
				} catch (NumberFormatException e) {}
			} else if ((m = pdblber.matcher(w)).find()) {
				try {
					double von = Double.parseDouble(m.group("von"));
					double bis = Double.parseDouble(m.group("bis"));
					getBereich(printPrec,werte,  von, bis);
				} catch (NumberFormatException e) {}
			} else return null;
		}
		return werte;
	}
	/** getZahlenBereichsObjekt liefert ein ZahlenbereichsObjekt für aktuelles Dataset
	 * 
	 * @return ZahlenBereich oder null, wenn er nicht erzeugt werden konnte
	 */
	public ZahlenBereich getZahlenBereichsObjekt() {
		try {
			return new ZahlenBereich(zahlenbereich,einheit);
		} catch (Exception e) {
			return null;
		}
	}

	/** getComplexMode liefert COMPLEXMODE für einen Zahlenbereich
	 * 
	 * @return COMPLEXMODE des Zahlenbereichs oder standard
	 */
	public ZielEinheit.COMPLEXMODE getComplexMode() {
		ZahlenBereich zb = getZahlenBereichsObjekt();
		if (zb != null) return zb.cm;
		return ZielEinheit.COMPLEXMODE.standard;
	}
	/** generateDataset erzeugt anz zufällige Items aus dem Zahlenbereich
	 *  (wenn anz < 1 wird null zurück gegeben)
	 *  bei anz > 1 werden die Items im Dataset gespeichert und minimum, maximum und itemcount gesetzt
	 *  nur bei anz=1 liefert die Methode den einzelnen Datasetwert zurück (nicht gespeichert)
	 *  
	 * @param anz	Anzahl der zu erzeugenden Items
	 * @return String Items (anz > 1) oder String Item (anz=1),
	 *         null wenn nicht generiert werden konnte
	 *******************************************************************************************************/
	public String generateDataset(int anz) {
		if (anz < 1) return null;
		try {
			// Imported datasets are not regenerated. The first stored item is returned for any
			// anz, and items stay as they are.
			if (zahlenbereich.startsWith("import")) return items.split(";")[0];
			ZahlenBereich ZBS = new ZahlenBereich(zahlenbereich,einheit);
			// Updated even for anz==1, where nothing else is stored.
			ziffern = ZBS.ziffern;
			// Items are cleared only for anz>1, so a single draw leaves the stored items as they
			// were.
			if (anz > 1) this.setItems("");
			int ziff = Werte.PRINTPREC+1;
			String zb = ZBS.zb;
			if (ZBS.modi==DATASETTYPE.STRING || ZBS.modi==DATASETTYPE.REGEXP) {
				Vector<String> werte = new Vector<String>();
				if (ZBS.modi == DATASETTYPE.STRING) {
					// An escaped comma is protected by a placeholder before splitting, so "a\,b,c"
					// yields the two values "a,b" and "c".
					String zbx = zb.replaceAll("\\\\,", ";kommaseparator;");
					for (String s: zbx.split(",")) {
						s = s.replaceAll(";kommaseparator;", ",");
						if (s.trim().length() > 0)	werte.add(s.trim());
					}
					// Each item is element 0 after a shuffle, so values are drawn with
					// replacement. An empty list makes get(0) throw, and the outer catch then
					// returns null.
					Collections.shuffle(werte);
					for (int num=1;num <= anz;num++)	{
						if (anz == 1) return werte.get(0);
						this.addDatasetItem(werte.get(0));
						Collections.shuffle(werte);
					}
				} else {	// REGEXP
					// Letters, digits, underscore, space and some punctuation. This set replaces
					// the "." wildcard and serves as the base for negated classes.
					String pkt = "[abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\\.!:#\\+\\*\\?\\[\\]\\{\\}\\(\\)§\\$ ]";
					// The range is split at literal dots. A dot after a backslash is kept escaped,
					// and any other dot is replaced by the character set: "a.b" becomes "a" + pkt
					// + "b". A range made only of dots splits into nothing, and only the single
					// "." is replaced.
					String[] zbx = zb.split("\\.");
					if (zbx.length == 0) {
						if (zb.equals(".")) zb = pkt;
					} else {
						zb = zbx[0];
						for(int i=1; i<zbx.length;i++) {
							if (zb.endsWith("\\")) zb += ('.' + zbx[i]);
							else zb = zb + pkt + zbx[i];
						}
					}
					zb.replaceAll("\\,", "");
					zb.replaceAll("\\;", "");
					Matcher m;
					// The escape \s becomes a literal space, so the generator emits spaces.
					zb = zb.replaceAll("\\\\s", " ");	// leerzeichen
					// negierte Zeichenklassen [^...] durch die erlaubten Zeichen ersetzen
					while ((m=Pattern.compile("^(.*)\\[\\^([^\\]]+)\\](.*)").matcher(zb)).find()) {
						String bs = pkt;
						char[] ca = m.group(2).toCharArray();
						for (int i=0;i<ca.length;i++) {
							if (ca[i] == '\\') {
								if (i<ca.length-1 && ca[i+1] != '\\') {
									if (ca[i+1] == 'w') 		bs = bs.replaceAll("a.*_", "");
									else if (ca[i+1] == 'd') 	bs = bs.replaceAll("0.*9", "");
									else if (ca[i+1] == 's') 	bs = bs.replaceAll(" ", "");
									else bs = bs.replaceAll("\\\\"+ca[i+1], "");
								}
								// Skips the character after the backslash, since it has already
								// been handled.
								i++;
								
							} else if ((ca[i] == '[') || (ca[i] == ']')) {
								
							} else {
								if (i<ca.length-2 && ca[i+1] == '-') {
									bs = bs.replaceAll(ca[i]+".*"+ca[i+2], "");
								} else bs = bs.replaceAll(""+ca[i], "");
							}
						}
						zb = m.group(1) + bs + m.group(3);
					}
					// At most 1000 attempts in total, with num counting only accepted strings. A
					// result outside the length limits m1..m2 is retried only when the range
					// contains * or +, and is otherwise accepted. An exception costs one attempt.
					for (int num=1, ct=0;num <= anz && ct < 1000;ct++) try {
						Generex random = new Generex(zb);
						String s = random.random(ZBS.m1, ZBS.m2);
						if (s.length() < ZBS.m1 || s.length() > ZBS.m2) {
							if (zahlenbereich.matches(".*[\\*\\+].*")) continue;	// wiederholen
						} 
						if (anz == 1) return s;
						this.addDatasetItem(s);
						werte.add(s);
						num++;
					} catch (Exception e) {
					}
				}
				// Reaching here with anz==1 means no value was produced.
				if (anz == 1) return null;
				// Sorting gives the lexicographic minimum and maximum. In the STRING branch werte
				// is the candidate list, not the drawn items. itemcount records anz even when
				// fewer strings were generated.
				Collections.sort(werte);
				this.minimum			= werte.get(0);
				this.maximum			= werte.get(werte.size()-1);
				this.itemcount			= anz;
				return items;
			} else if (ZBS.modi == DATASETTYPE.SORTEDINT) {
				boolean first = true;
				long min=0, max=0;
				String mins="", maxs="";
				for (String s: zb.split(",")) {
					if (s.trim().length() > 0) try {
						long w = Long.parseLong(s.trim());
						CalcLong wl = new CalcLong(w); 
						// Converted to SI through the range's unit, if it has one.
						CalcNumerical x = (ZBS.einheit!=null)?ZBS.einheit.wertToSIwert(wl):wl;
						String ws = x.toString(new PrintPrecision(ziff));
						if(anz == 1) return ws;
						this.addDatasetItem(ws);
						if (first) {
							min = max = w;
							mins = ws;
							maxs = ws;
							first = false;
						}
						// Minimum and maximum are compared on the raw values but store the
						// converted strings.
						if (w < min) { min = w; mins = ws; }
						if (w > max) { max = w; maxs = ws; }
					} catch (Exception e) {}
				}
				if (anz == 1) return null;
				this.minimum			= mins;
				this.maximum			= maxs;
				this.itemcount			= anz;
				return items;
			} else if (ZBS.modi == DATASETTYPE.SORTEDFLOAT) {
				Vector<Double> werte = new Vector<Double>();
				boolean first = true;
				double min=0, max=0;
				String mins="", maxs="";
				for (String s: zb.split(",")) {
					if (s.trim().length() > 0) try {
						double w = Werte.parseWert(s.trim());
						CalcDouble wl = new CalcDouble(w); 						
						CalcNumerical x = (ZBS.einheit!=null)?ZBS.einheit.wertToSIwert(wl):wl;
						String ws = x.toString(new PrintPrecision(ziff));
						werte.addElement(w);
						if(anz == 1) return ws;
						this.addDatasetItem(ws);
						if (first) {
							min = max = w;
							mins = ws;
							maxs = ws;
							first = false;
						}
						if (w < min) { min = w; mins = ws; }
						if (w > max) { max = w; maxs = ws; }
					} catch (Exception e) {}
				}
				if (anz == 1) return null;
				this.minimum			= mins;
				this.maximum			= maxs;
				this.itemcount			= anz;
				return items;
			} else if (ZBS.modi == DATASETTYPE.SORTEDSTRING) {
				Vector<String> werte = new Vector<String>();
				String zbx = zb.replaceAll("\\\\,", ";kommaseparator;");
				for (String s: zbx.split(",")) {
					s = s.replaceAll(";kommaseparator;", ",");
					if (s.trim().length() > 0) try {
						s = s.trim();
						werte.add(s);
						if(anz == 1) return s;
						this.addDatasetItem(s);
					} catch (Exception e) {}
				}
				if (anz == 1) return null;
				Collections.sort(werte);
				this.minimum			= werte.get(0);
				this.maximum			= werte.get(werte.size()-1);
				this.itemcount			= anz;
				return items;
			} else {	// numerische Werte
				Vector<CalcNumerical> werte = new Vector<CalcNumerical>();
				// A null result from parseDatasetWerte makes werte.size() throw, and
				// generateDataset then returns null.
				werte = parseDatasetWerte(ZBS.modi, zb, false, ZBS.ziffernGen);
				// A second value list from ZBS.zbw supplies the angle (with degree signs stripped)
				// for COMPLEX and COMPLEXPOL, and the imaginary part for COMPLEXKAR. COMPLEX
				// always uses angles I0-360°.
				if (ZBS.modi==DATASETTYPE.COMPLEX
						|| ZBS.modi==DATASETTYPE.COMPLEXKAR 
						|| ZBS.modi==DATASETTYPE.COMPLEXPOL) {
					Vector<CalcNumerical> werte2 = new Vector<CalcNumerical>();
					if (ZBS.modi == DATASETTYPE.COMPLEX) ZBS.zbw = "I0-360°";
					if (ZBS.modi == DATASETTYPE.COMPLEXKAR) werte2 = parseDatasetWerte(ZBS.modi, ZBS.zbw, false, ZBS.ziffernGen);
					else 					  				werte2 = parseDatasetWerte(ZBS.modi, ZBS.zbw, true, ZBS.ziffernGen);
					// With a single first value it is combined with every second value, so one
					// magnitude gives as many complex values as there are angles. Otherwise each
					// first value gets a random second value, taken after a shuffle.
					if (werte.size() == 1 && werte2.size() > 0) {
						CalcNumerical w1 = werte.get(0); 
						for (int i=0; i<werte2.size(); i++) {
							CalcComplex complex;
							if (ZBS.modi==DATASETTYPE.COMPLEXKAR)
								complex = new CalcComplex(new Complex(w1.toDouble(),werte2.get(i).toDouble()));
							else
								complex = new CalcComplex(new Complex(w1.toDouble(),werte2.get(i).toDouble(),false));
							if (i==0) werte.set(0, complex);
							else werte.add(complex);
						}
						
					} else {
						for (int i=0; i<werte.size(); i++) {
							Collections.shuffle(werte2);
							if (ZBS.modi==DATASETTYPE.COMPLEXKAR)
									werte.set(i, new CalcComplex(new Complex(werte.get(i).toDouble(),werte2.get(0).toDouble())));
								else
									werte.set(i, new CalcComplex(new Complex(werte.get(i).toDouble(),werte2.get(0).toDouble(),false)));
						}
					}
				}
				// Converted to SI, and complex values get the print mode from the range.
				Vector<CalcNumerical> werteEH = new Vector<CalcNumerical>();		// Werte in SI-Einheit umgerechnet
				for (CalcNumerical w: werte) {
					CalcNumerical x = (ZBS.einheit!=null) ? ZBS.einheit.wertToSIwert(w) : w;
					if (x instanceof CalcComplex) ((CalcComplex)x).toComplex().printmode = ZBS.cm;
					werteEH.add(x);
				}
				// Each round uses element 0 and reshuffles afterwards (727), which draws with
				// replacement. min and max start from the first element drawn.
				Collections.shuffle(werteEH);
				double min = werteEH.get(0).doubleNorm();
				double max = werteEH.get(0).doubleNorm();
				for (int num = 1; num <= anz; num++) {
					double w = werteEH.get(0).doubleNorm();
					if (w < min) min = w; if (w > max) max = w;
					try { switch (ZBS.modi) {
					case COMPLEXKAR:
					case COMPLEXPOL:
					case COMPLEX:
					case DOUBLE:
					case INT:	String s = werteEH.get(0).toString(new PrintPrecision(ziff)); if (anz == 1) return s; this.addDatasetItem(s); break;
					case MATRIX: CalcNumerical[][] ma = new CalcNumerical[ZBS.m1][ZBS.m2];
								// Filled row by row and cycling through the shuffled list. For 2x3
								// with 4 values the indices are 0, 1, 2, 3, 0, 1.
								for (int i=0;i<ZBS.m1;i++) for (int j=0;j<ZBS.m2;j++) ma[i][j] = werteEH.get((i*ZBS.m2+j)%werteEH.size());
								s = (new CalcMatrix(ma)).toString(new PrintPrecision(ziff)); if (anz == 1) return s; this.addDatasetItem(s);
								break;
					// A square m1 x m1 matrix with random entries, drawn again up to 10000 times
					// while its determinant reports isNull. After the last attempt that matrix is
					// used even if it failed, and the message is printed.
					case REGULARMATRIX: 						// erzeuge solange random Matritzen bis es eine reguläre ist
								int ct=0;
								CalcMatrix matrix = null;
								do {
									ct++;
									CalcNumerical[][] rma = new CalcNumerical[ZBS.m1][ZBS.m1];
									for (int i=0;i<ZBS.m1;i++) for (int j=0;j<ZBS.m1;j++) rma[i][j] = werteEH.get((int) (10*Math.random()*werteEH.size())%werteEH.size());
									matrix = new CalcMatrix(rma); 
								} while (ct<10000 && (matrix.determinante(new CalcParams(ZielEinheit.OPTMODE.NUMERIC))).isNull());
								if(matrix.determinante(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).isNull()) System.out.println("Es konnte keine reguläre Matrix gebildet werden!");
								s = matrix.toString(new PrintPrecision(ziff));
								if (anz == 1) return s;
								this.addDatasetItem(s);
								break;
					// m1 components, cycling through the list when it is shorter.
					case VECTOR:
								CalcNumerical[] v = new CalcNumerical[ZBS.m1];
								for (int i=0;i<v.length;i++) v[i] = werteEH.get(i % werteEH.size());
								s = (new CalcVector(v)).toString(new PrintPrecision(ziff)); if (anz == 1) return s; this.addDatasetItem(s);
								break;
					case STRING:
					case REGEXP:
					case SORTEDFLOAT:
					case SORTEDINT:
					case SORTEDSTRING:
					}} catch (Exception e) {}
					Collections.shuffle(werteEH);
				}
				if (anz == 1) return null;
				// The extremes come from doubleNorm of the drawn values and are formatted with the
				// storage precision.
				this.minimum			= Werte.doubleToString(min, new PrintPrecision(ziff),false);
				this.maximum			= Werte.doubleToString(max, new PrintPrecision(ziff),false);
				this.itemcount			= anz;
				return items;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Erstellt einen Zufallsbereich von Werten zwischen von und bis
	 *  und fügt die gerundeten Werte in werte ein
	 * @param printPrec
	 * @param werte
	 * @param von
	 * @param bis
	 ************************************************************************************************/
	private static void getBereich(int printPrec,Vector<CalcNumerical> werte, double von, double bis) {
		getBereich(printPrec,werte, von, bis, 0);
	}

	// The bounds are swapped when reversed. If bis exceeds 100 times von, values are spread on a
	// log scale: for 1-1000 the exponent is uniform in [0,3]. That branch adds anz accepted
	// values, or 40 when anz<1. With von 0 the ratio is infinite or NaN, but the magnitude test
	// sends it to the linear branch.
	private static void getBereich(int printPrec,Vector<CalcNumerical> werte, double von, double bis, int anz) {
		if (bis < von) { double h=bis; bis=von; von=h; }
		if (bis/von > 100 && Math.abs(von) > 1E-20)	{
			double vz = 1;
			if (bis < 0) {
				bis = -bis; von = -von; vz = -1;
			}
			double v = Math.log10(von);
			double b = Math.log10(bis);
			for (int i=0,j=0; i<((anz<1)?40:anz); j++) {
				double z = Math.random();
				double w = v+(b-v)*z;
				CalcNumerical c = new CalcDouble(Math.pow(10, w)*vz);
				c = c.roundRel(printPrec);
				if (Werte.greaterEquals(c.toDouble(),von) &&
					Werte.lessEquals(c.toDouble(),bis)) 	{ werte.add(c); i++; }
				// Gives up after about 1000 draws, so fewer values than requested are possible.
				if (j>1000) return;
			}
		} else {
			// Linear branch. For anz>1 the values are evenly spaced with delta=(bis-von)/(anz-1);
			// otherwise 40 uniform random values are drawn, again capped at about 1000 draws.
			if (anz > 1) {
				double delta = (bis-von)/(anz-1);
				for (int i=0;i < anz;i++) {
					CalcNumerical c = new CalcDouble(von + i*delta);
					c = c.roundRel(printPrec);
					werte.add(c);
				}
			} else for (int i=0,j=0;i<40;j++) {
				double z = Math.random();
				double w = von+(bis-von)*z;
				CalcNumerical c = new CalcDouble(w);
				c = c.roundRel(printPrec);
				if (Werte.greaterEquals(c.toDouble(),von) &&
					Werte.lessEquals(c.toDouble(),bis)) { i++; werte.add(c); }
				if (j>1000) return;
			}
		}
	}
	// Adds 100 accepted integers. Draws run from von-1 to bis+1 and are filtered: for 2..5, w is 1
	// to 6 after truncation, and only 2 to 5 is kept. Equal bounds add the same value directly.
	private static void getBereich(int printPrec,Vector<CalcNumerical> werte, long von, long bis) {
		if (bis < von) { long h=bis; bis=von; von=h; }
		for (int i=0;i<100;) {
			if (von == bis) {werte.add(new CalcLong(von)); i++;continue;}
			double z = Math.random();
			long w = (long)(von-1+(bis-von+2)*z);
			CalcNumerical c = new CalcLong(w);
			c = c.roundRel(printPrec);
			if (c.toLong() >= von && c.toLong() <= bis) { werte.add(c); i++; }
		}
	}
	// Adds the standard series values lying between the magnitudes of the bounds. vz selects the
	// signs: 0 positive only, 1 negative only, 2 both. For -10..100 each magnitude from 10 to 100
	// is added with both signs.
	private static void getEBereich(Vector<CalcNumerical> werte,
		 			double von, double bis,
		 			boolean ganzzahl,
		 			double... R) {
		int vz = 0;
		if (von <= 0 && bis <= 0) vz = 1;
		if (von <= 0 && bis >= 0) vz = 2;
		if (von >= 0 && bis <= 0) vz = 2;
		// Both bounds zero gives the single value 0.
		if (von == 0 && bis == 0) { werte.add(new CalcLong(0)); return; }
		if (von < 0) von = -von; if (bis < 0) bis = -bis;
		if (von>bis) {double h=von; von=bis; bis=h;}
		// A lower bound of zero is replaced so the series lookup starts from a positive number.
		if (von == 0) von = 1e-12;
		von = Werte.getWert(von, R);
		do {
			if (ganzzahl) {
				if (vz!=1) werte.add(new CalcLong((long) von));
				if (vz!=0) werte.add(new CalcLong(-(long) von));
			} else {
				if (vz!=1) werte.add(new CalcDouble(von));
				if (vz!=0) werte.add(new CalcDouble(-von));
			}
			// The lookup starts 1% above the current value, so the loop advances until it exceeds
			// bis.
			von = Werte.getAuf(von*1.01, R);
		} while (von <= bis);
	}
	
	/*********************************************************************
	 * 
	 * erzeugt ein neues Dataset aus Zahlenbereich und Einheit
	 * 
	 *********************************************************************/
	public MoodleDatasetDefinition(Question parent, String name, String zahlenbereich, String ehString) 
	{
		this.parent = parent; 
		ini();
		this.name = name;
		changeDataset(zahlenbereich, ehString, true);
	}
	/**
	 * 
	 * @param zahlenbereich		der neue Bereich
	 * @param ehString			die neue Einheit, bei Leerstring wird die Einheit nur bei forceEH verändert
	 * @param forceEH			wenn true wird die Einheit immer übernommen
	 * @return false wenn für den neuen Bereich kein Dataset erzeugt werden konnte
	 */
	public boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH) {
		if (einheit == null) einheit = "";
		if (this.zahlenbereich == null || !(this.zahlenbereich.equals(zahlenbereich)) || 
			(!einheit.equals(ehString) && ehString.trim().length()>0)) {
			String oldZahlenbereich = this.zahlenbereich;
			String oldEinheit = this.einheit;
			String oldItems = this.items;
			this.zahlenbereich = zahlenbereich;
			this.einheit = ehString;
			// The new range is validated by generating 40 items. On failure the old range, unit
			// and items are restored and false is returned.
			if (generateDataset(40) == null) {
				this.zahlenbereich = oldZahlenbereich;
				this.einheit = oldEinheit;
				this.items = oldItems;
				this.dataset_items = null;
				return false;
			}
		}
		// Reached on success or when nothing differs. The unit is only overwritten when it is
		// non-empty or forceEH is set.
		this.zahlenbereich = zahlenbereich;
		if (ehString.trim().length()>0 || forceEH) this.einheit = ehString;
		return true;
	}
	// An empty items string splits into one empty element, so the count is then 1.
	public int getNumber_of_items() {
		return getDataset_items().size();
	}
	// Appends without calling setChanged, and drops the cache so the next read splits again.
	public String addDatasetItem(String data)
	{
		if (items == null) items = "";
		if (items.length() > 0) items += (";"+data);
		else items = data;
		dataset_items = null;
		return data;
	}
	// The index is checked against the size, and an index past the end does nothing. The removal
	// is written back through setDataset_items, which marks the dataset changed.
	public void removeDatasetItem(int index)
	{
		Vector<String> dataset_items =  getDataset_items(); 
		if (index < dataset_items.size()) {
			dataset_items.remove(index);
			setDataset_items(dataset_items);
		}
	}
	// Vector.get throws for an index outside the stored items.
	public String getDatasetItem(int index)
	{
		return getDataset_items().get(index);
	}
	public void setDatasetItem(int index, String wert)
	{
		Vector<String> dataset_items =  getDataset_items();
		if (index < dataset_items.size()) {
			dataset_items.set(index, wert);
			setDataset_items(dataset_items);
		}
	}
	// Returns the cache itself. Callers that modify it must write it back with setDataset_items,
	// as removeDatasetItem and setDatasetItem do.
	private Vector<String> getDataset_items() {
		if(dataset_items != null) return dataset_items;
		dataset_items = new Vector<String>();
		for (String item: items.split(";")) dataset_items.add(item);
		return dataset_items;
	}
	public String getItems() {
		return items;
	}
	// A display form with two spaces after each separator.
	public String getItemsSepareted() {
		return items.replaceAll(";", ";  ");
	}
	
	public void setItemsSepareted(String is) {
	}
	// null is stored as "". setChanged runs only on a real change, and the cache is cleared every
	// time.
	public void setItems(String items) {
		if (items == null) {
			items = "";
		}
		if (this.items == null) this.items = "";
		if (!this.items.equals(items)) setChanged();
		this.items =  items; 
		dataset_items = null;
	}

	// Joins with ';'. A leading empty element is dropped, since the first non-empty item starts
	// the string.
	public void setDataset_items(Vector<String> dataset_items) {
		String newitems = "";
		for (String item: dataset_items)
			if (newitems.length() > 0) newitems += (";"+item);
			else newitems = item;
		this.setItems(newitems);
	}
	public Question getParent() {
		return parent;
	}
	public String getStatus() {
		return status;
	}
	@Override
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getDistribution() {
		return distribution;
	}
	public String getMinimum() {
		return minimum;
	}
	public String getMaximum() {
		return maximum;
	}
	public String getDecimals() {
		return decimals;
	}
	public int getItemcount() {
		return itemcount;
	}
	public String getZahlenbereich() {
		return zahlenbereich;
	}
	public int getZiffern() {
		return ziffern;
	}
	// These setters mark the parent changed only when the value differs. They need a non-null
	// argument and a non-null parent.
	public void setStatus(String status) {
		if (!status.equals(this.status)) this.parent.setChanged();
		this.status = status;
	}
	public void setName(String name) {
		if (!name.equals(this.name)) this.parent.setChanged();
		this.name = name;
	}
	public void setType(String type) {
		if (!type.equals(this.type)) this.parent.setChanged();
		this.type = type;
	}
	public void setDistribution(String distribution) {
		if (!distribution.equals(this.distribution)) this.parent.setChanged();
		this.distribution = distribution;
	}
	public void setMinimum(String minimum) {
		if (!minimum.equals(this.minimum)) this.parent.setChanged();
		this.minimum = minimum;
	}
	public void setMaximum(String maximum) {
		if (!maximum.equals(this.maximum)) this.parent.setChanged();
		this.maximum = maximum;
	}
	public void setDecimals(String decimals) {
		if (!decimals.equals(this.decimals)) this.parent.setChanged();
		this.decimals = decimals;
	}
	public void setItemcount(int itemcount) {
		if (itemcount != this.itemcount) this.parent.setChanged();
		this.itemcount = itemcount;
	}
	// Unlike the other setters, this one accepts a null range and a null parent.
	public void setZahlenbereich(String zahlenbereich) {
		if (zahlenbereich != null) if (!zahlenbereich.equals(this.zahlenbereich) && parent != null) this.parent.setChanged();
		this.zahlenbereich = zahlenbereich;
	}
	public void setZiffern(int ziffern) {
		if (ziffern != this.ziffern) this.parent.setChanged();
		this.ziffern = ziffern;
	}
	// Forwards to the parent question, so it needs a parent.
	@Override
	public void setChanged() {
		this.parent.setChanged();
	}
	public String getEinheit() {
		return einheit;
	}
	// Marks the dataset changed on every call, even when the value is the same.
	public void setEinheit(String einheit) {
		this.einheit = einheit;
		setChanged();
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	// A negative nr draws a fresh value through generateDataset(1). A larger nr wraps around: with
	// 5 items, nr 7 gives item 2. The "(undef)" text or a null value gives null.
	public CalcErgebnis getWert(int nr) {							// erzeugt Ergebnis in ZIELEINHEIT
		String value = "(undef)";
		if (nr < 0) value = generateDataset(1);
		else if (getNumber_of_items() > nr) value = getDatasetItem(nr);
		else if (getNumber_of_items() > 0) value = getDatasetItem(nr % getNumber_of_items());
				   if (value == null || value.equals("(undef)")) return null;  
		try {
			CalcErgebnis wert = null;
			if (getZahlenbereich().matches("^:?\\s*I.*")) {
				try {
					wert = new CalcLong(value);
				} catch (Exception e1) {
					wert = new CalcDouble(value);
				}
			} else if (getZahlenbereich().matches("^:?\\s*C\\d*\\:.*")) {
				wert = new CalcComplex(value);
			} else if (getZahlenbereich().matches("^:?\\s*V\\d+\\:.*")) {
				wert = new CalcVector(value);
			} else if (getZahlenbereich().matches("^:?\\s*M\\d+x\\d+\\:.*")) {
				wert = new CalcMatrix(value);
			} else if (getZahlenbereich().matches("^:?\\s*M\\d\\:.*")) {
				wert = new CalcMatrix(value);
			} else if (getZahlenbereich().matches("^:?\\s*(S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) {
				return new CalcString(value);
			} else if (getZahlenbereich().matches("^:?\\s*sS\\:.*")) return new CalcString(value); 
			else if (getZahlenbereich().matches("^:?\\s*sI\\:.*")) {
				try {
					wert = new CalcLong(value);
				} catch (Exception e1) {
					wert = new CalcDouble(value);
				}
			} else wert = new CalcDouble(value);
 
			try {
				// A leading "=" forces the unit. Each comma entry that names a COMPLEXMODE sets
				// the print mode, any other entry is parsed as a unit, and the last unit wins.
				String ehs = getEinheit();
				boolean ehforce = false;
				if(ehs.startsWith("=")) {
					ehs = ehs.substring(1);
					ehforce = true;
				}
				String[] ex = ehs.split(","); 
				ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;
				Einheit e = null;
				for (String exx: ex) {
					boolean ok = false;
					for (ZielEinheit.COMPLEXMODE cx: ZielEinheit.COMPLEXMODE.values()) if (cx.toString().equals(exx.trim())) {ok=true;cm = cx;}
					if (!ok) e = EinheitenParser.parseSIEinheit(exx);
				}
				if(e == null) e = Einheit.EINS;
				if (wert instanceof CalcComplex) ((CalcComplex)wert).toComplex().printmode = cm;
				// generateDataset speichert die Items als SI-Werte, importierte Werte sind in der Einheit angegeben
				if (e != Einheit.EINS && e.calcFaktor() != 1 && !getZahlenbereich().startsWith("import"))
					wert = wert.mul(new CalcParams(ZielEinheit.OPTMODE.NUMERIC), new CalcDouble(1 / e.calcFaktor()));
				if(e != Einheit.EINS) wert = wert.setEinheit(e,ehforce);
			} catch (Exception e) {}
			return wert;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * setzt den Wert des Datasets (und bei Vektoren und Matrizen deren Komponenten) in vars
	 * @param wert
	 * @param vars
	 */
	public void setDatasetWert(String wert, VarHash vars) {
		// The target unit gets its print precision from the parsed range. If building it fails, ze
		// stays null.
		try {
			ZielEinheit ze = null;
			String DatasetEinheit = "";
			try {
				DatasetEinheit = getEinheit().trim();
				ze = new ZielEinheit(DatasetEinheit);
				ze.setPrintPrec(new PrintPrecision(new ZahlenBereich(zahlenbereich,einheit).ziffern));
			} catch (Exception e) {
			}
			CalcErgebnis val;
			String zb = getZahlenbereich();
			// String ranges store the text, with one pair of surrounding quotes removed.
			if (zb.matches("^\\s*(sS|S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) { 
				if (wert.trim().startsWith("\"") && wert.trim().endsWith("\"")) {
					String s = wert.trim();
					val = new CalcString(s.substring(1,s.length()-1));
				} else {
					val = new CalcString(wert);
				}
			} else {
				try {
					wert = wert.trim();
					if (wert.startsWith("\"") && wert.endsWith("\"")) wert = wert.substring(1,wert.length()-1);
					// Text left over after parsing in LOESUNG mode sends the value to the
					// MAXIMA-mode parse instead.
					CalcErgebnis.ParseResult result = CalcErgebnis.parse(wert.trim(),CalcErgebnis.ParseMode.LOESUNG);
					if (result.rest.trim().length()!= 0) throw new RuntimeException("out"); 
					val = result.ergebnis;
				} catch (Exception e) {
					val = CalcErgebnis.parse(wert.trim(),new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CALCMODE.MAXIMA));		
				}
				try {
					// With a null ze this throws, and the unit step is skipped.
					if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE) DatasetEinheit = DatasetEinheit.substring(1);
					Einheit e = Einheit.parseEinheit(DatasetEinheit);
					boolean ehforce = false;
					if (val instanceof CalcPhysical) ehforce = ((CalcPhysical) val).isEhForce();
					if (!e.equals(Einheit.EINS)) val = val.setEinheit(e,ehforce); 
				} catch (Exception e) {}
			}
			val.setZielEinheit(ze);
			// A range whose first non-space run contains F turns integer values into doubles.
			if(zb.matches("^\\S*F.*") && val instanceof CalcLong) val = new CalcDouble(val.toDouble()); 
			// A target unit already present in vars takes precedence over the dataset's own.
			if (vars.containsKey(name)) ze = vars.getZielEinheit(name);
			vars.put(name.trim(), val, ze);
			if (val instanceof CalcVector) for (int z=0;z<((CalcVector)val).getDimension();z++) vars.put(name.trim()+"_"+(z+1), ((CalcVector)val).get(z), ze);
			// Components are numbered from 1: a 2x2 matrix A also sets A_1_1, A_1_2, A_2_1 and
			// A_2_2.
			if (val instanceof CalcMatrix) for (int z=0;z<((CalcMatrix)val).getZeilen();z++) for (int s=0;s<((CalcMatrix)val).getSpalten();s++) vars.put(name.trim()+"_"+(z+1)+"_"+(s+1), ((CalcMatrix)val).get(z,s), ze);
		} catch (Exception e) {}
	}
	/**
	 * 
	 * @param nr: wenn nr < 0	 	=> es wird ein einzelner Datasetwert generiert
	 * 					 sonst	 	=> es wird ein bestehender Datasetwert verwendet
	 * @param vars
	 */
	public void getWerte(int nr, VarHash vars) {
		CalcErgebnis w = getWert(nr);			// erzeugt Ergebnis in ZIELEINHEIT
		if (w != null) {
			setDatasetWert(((w instanceof CalcString)?((CalcString)w).toStringUnquoted():w.toString()), vars);
			if (nr>=0) w = getWert(nr);
			if (w instanceof CalcVector) {
				CalcVector v = (CalcVector) w;
				for (int i=0; i<v.getDimension();i++) vars.put(this.getName().trim()+"_"+(i+1), v.get(i));
			} else if (w instanceof CalcMatrix) {
				CalcMatrix m = (CalcMatrix) w;
				for (int z=0;z<m.getZeilen();z++) for (int s=0;s<m.getSpalten();s++) vars.put(this.getName().trim()+"_"+(z+1)+"_"+(s+1), m.get(z,s));
			} else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
				ZielEinheit ze = null;
				try {
					String DatasetEinheit = this.getEinheit().trim();
					ze = new ZielEinheit(DatasetEinheit);
					ze.setPrintPrec(new PrintPrecision(new ZahlenBereich(zahlenbereich,einheit).ziffern));
				} catch (Exception e) {
				}
			}
		}
	}
	// Drops every line that assigns var with "var :" or declares it. Each kept line ends with a
	// newline.
	private static String removeVarDefinitionFromMaxima(String var, String maxima) {
		String[] ma = maxima.split("\n");
		if (ma.length == 0) return "";
		String ret = "";
		String ps = "^\\s*(("+var+"\\s*\\:.*)|(declare\\(\\[?"+var+".*))";
		Pattern pa = Pattern.compile(ps);
		for (String m: ma) {
			if (pa.matcher(m).find()) continue;
			ret += m+"\n";
		}
		return ret; 
	}
	/** setMaximaFeld ersetzt die Definition der Variable im Maxima-Code bei Vektoren und Matrizen
	 *  durch die Definition über ihre Komponenten und trägt die Variablennamen in varlist ein
	 * @param maxima
	 * @param varlist
	 * @return geänderter Maxima-Code
	 */
	public String setMaximaFeld(String maxima, Vector<String> varlist) {
		CalcErgebnis w = getWert(0);
		if (w instanceof CalcVector) { 
			maxima = removeVarDefinitionFromMaxima(getName(), maxima);
			String s = getName() + ":[";
			for (int i = 0; i < ((CalcVector)w).getDimension(); i++) {
				String n = getName() + "_"+(i+1);
				s += ((i>0)?",":"") + n;
				varlist.add(n);
			}
			s += "]";
			maxima = s+"\n"+maxima;
		} else if(w instanceof CalcMatrix) { 
			maxima = removeVarDefinitionFromMaxima(getName(), maxima);
			String s = getName() + ":matrix(";
			for (int i = 0; i < ((CalcMatrix)w).getZeilen(); i++) {
				s += ((i>0)?",":"");
				s += "[";
				for (int j = 0; j < ((CalcMatrix)w).getSpalten(); j++) {
					String n = getName() + "_"+(i+1)+"_"+(j+1);
					s += ((j>0)?",":"") + n;
					varlist.add(n);
				}
				s += "]";
			}
			s += ")";
			maxima = s+"\n"+maxima;
		} else if(w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
			maxima = removeVarDefinitionFromMaxima(getName(), maxima);
			varlist.add(getName());
		} else varlist.add(getName());
		return maxima;
	}
	/** addDeclaration stellt dem Maxima-Code eine declare-Anweisung passend zum Typ von w voran
	 * 
	 * @param w
	 * @param name
	 * @param maxima
	 * @return geänderter Maxima-Code
	 */
	public static String addDeclaration(CalcErgebnis w, String name, String maxima) {
		if (w instanceof CalcVector || w instanceof CalcMatrix) maxima = "declare("+name+",nonscalar)\n" + maxima;
		else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit) maxima = "declare("+name+",complex)\n"+maxima;
		else if (w instanceof CalcString) ;
		else if (w instanceof CalcLong) maxima = "declare("+name+",integer)\n"+maxima;
		return maxima;
	}
}
