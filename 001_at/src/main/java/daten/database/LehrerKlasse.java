package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.faces.model.DataModel;
import javax.faces.model.ListDataModel;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**Zuordnung Lehrer Gegenstand Klasse<br><br>
 *  Verknüpfung der als LEHRER angemeldeten Personen mit Klasse und Gegenstand<br>
 *  Eine Person kann mehrfach als Lehrer eingetragen werden mit unterschiedlichen Bezeichnungen
*/
@Entity
@Table(name="lehrerKlasse")
@NamedQueries({@NamedQuery(name="LehrerKlasse.findAll",query="SELECT l FROM LehrerKlasse l"),
		@NamedQuery(name="LehrerKlasse.id",query="SELECT l FROM LehrerKlasse l where l.id = :id"),
		@NamedQuery(name="LehrerKlasse.find",query="SELECT l FROM LehrerKlasse l where l.klasse = :klasse and l.user = :lehrer and l.gegenstand = :geg")})
@CascadeOnDelete
public class LehrerKlasse implements Serializable, Activities, ActivityMember, XMLsaveable, TestTreeObject, IdEntity {

	public static final String XMLTAG = "lehrerklasse";
	@SuppressWarnings("unused")
	private static final long serialVersionUID = -8642309093584980347L;

	// Result of checkRechte. keineRechte means neither the questions nor the catalogue may be
	// shown to that user.
	public enum KatalogRechte {
		eigenerKatalog,		// user und lehrerKlasse ident 		 -> alle Rechte
		fremdLehrer,		// user in lehrerrechte eingetragen  -> alle Rechte
		keineRechte				// sonst							 -> Fragen und der Katalog anderer Lehrer darf nicht zu sehen sein!
	}

	@Id @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	// Gegenstand (Kuerzel z.B. MATHE, ENGL...)
	@ManyToOne(cascade = CascadeType.MERGE)
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	// Klasse	an der der Lehrer unterrichtet
	@ManyToOne
	@JoinColumn(name="idKlasse")
	private Klasse klasse;

	// Lehrer der als LEHRER angemeldet ist
	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	// Lehrer, denen der Zugriff auf den Katalog dieser Klasse erlaubt ist
	@OneToMany(mappedBy="lehrerKlasse",orphanRemoval = true ,cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<KatalogFremdlehrer>();

	// Subscriptions mit dieser LehrerKlasse als Thema
	@OneToMany(mappedBy="thema",orphanRemoval = true ,cascade = CascadeType.REMOVE)
	@CascadeOnDelete
	private List<Subscription> themenFragesammlungen = new ArrayList<Subscription>();

	// als ACTIVITY bzw. LEHRERTEST werden alle persönlichen Tests die man in der Klasse und im Fach hat definiert
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<Activity> activities = new ArrayList<Activity>();


	// Bewertung für jeden Schüler, für jeden Beurteilungszeitraum eines Beurteilungsschemas
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<KlassenBeurteilung> klassenBeurteilungen = new ArrayList<KlassenBeurteilung>();

	// Bewertung für jeden Schüler, für jeden Tag
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderBy(value="datum ASC")
	private List<Beurteilung> beurteilungen = new ArrayList<Beurteilung>();

	// Beurteilungssysyem für dise Klasse, Gegenstand, User
	@ManyToOne @JoinColumn(name="idConfigBeurteilung")
	private BeurteilungsConfig beurteilungsConfig;

	// Beinhaltet alle Noten des Schülers, die ev. selber in einem Aktuellen Test selber eingetragen wurden oder schon gespeicherte Endnoten sind
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn()
	private List<Note> noten = new ArrayList<Note>();

	// Gruppen zur Beurteilung
	@OneToMany(mappedBy="lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<BeurtGruppeLK> beurtGruppen = new ArrayList<BeurtGruppeLK>();

	// Gewichtung der Klasse, standartmässig 1
	private double gewichtung=1;

	// Freie Konfiguration
	private String config="";

	// Kurskennung, wird nicht im XML mitgenommen
	private String kurskennung="";

	// Liste von Kursbeiträgen im Format betrag-tage, zb. "50-4,10-8"
	private String kosten="";

	// Parsed form of kosten. It is not stored, so changes are lost unless saveKosten writes them
	// back.
	@Transient
	private List<Kosten> kostenList=null;

	// die LehrerKlasse ist vom User hinzugefügt worden
	private boolean userAdded=false;

	// Zugriff auf den Fragenkatalog erlauben oder beschränken
	private boolean disableKatalog;

	// nicht exportierter Filter für Fremdlehrer
	@Transient
	private String inputFremdlehrer;

	// freie Vergabe von Fremdlehrerrechte für diese Klasse
	private boolean fremdZugriff;

	///   DataModel<Activity> activtiyItems auf dem das iterieren mit Datatabellen funktioniert
	@Transient
	DataModel<Activity> activtiyItems = null;

	// Bezeichnung der Verknüpfung
	private String bezeichnung ="";


	public void setKosten(String kosten) {
		this.kosten = kosten;
		kostenList=null;
	}

	// Parsed once and cached until setKosten replaces the string. Brackets are stripped because
	// saveKosten stores List.toString(), e.g. "[50.0-4, 10.0-8]" gives two entries, 50.0/4 and
	// 10.0/8. An empty or null string gives an empty list.
	public List<Kosten> getKostenList() {
		if(kostenList!=null) return kostenList;
		kostenList=new ArrayList<Kosten>();
		if(null==kosten || kosten.isEmpty()) return kostenList;
		String k = kosten.replaceAll("\\[","").replaceAll("\\]","").replaceAll("\\{","").replaceAll("\\}","");
		for(String x:k.split(",")) kostenList.add(new Kosten(x));
		return kostenList;
	}

	// Needs kostenList to exist, via getKostenList or setKostenList. Otherwise kostenList is null
	// and this throws.
	public void saveKosten() {
		this.kosten=kostenList.toString();
	}

	// If no grade exists for this user and semester, a new Note is returned, built for this
	// LehrerKlasse.
	public Note getNote(Semestrierung semester, User u) {
		for(Note n:noten) {
			if(n.getUser().equals(u) && n.getSemester().equals(semester)) return n;
		}
		return new Note(this,u,semester);
	}

	@Override
	public String getName() {
		return getGegenstand().getKuerzel();
	}

	// As getPath(User): the owner is only named for someone else's account.
	public String getNameUser(User u) {
		if(!user.equals(u)) return getGegenstand().getKuerzel()+" ("+user.getName()+")";
		return getGegenstand().getKuerzel();
	}


	/**
	 * Diese Funktion liefert den Pfad Schuljahr/Klasse/Gegenstand innerhalb der Kontentabelle
	 */
	public String getPath() {
		// Any failure along the chain, such as a class without Schuljahr, yields "". The "/" in
		// the school year name becomes "-" so it does not add a path level, e.g. "23/24" becomes
		// "23-24".
		try {
			String ret = getKlasse().getSchuljahr().getName().replace("/", "-")
					+ "/" + getKlasse().getName()
					+ "/" + getGegenstand().getKuerzel();
			return ret;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Ist der User gleich dem Besitzer des Kontos ignoriere ihn, ansonst hängt er ihn mit () dran
	 * Damit kann ich dann im Baum unterschiedliche Konten mit gleichem Namen in richtige Pfade einordnen
	 */
	@Override
	public String getPath(User u) {
		// Accounts of other owners get the owner name appended so equal paths stay apart in the
		// tree.
		if(user.equals(u)) return getPath();
		return getPath() + " (" + user.getName() + ")";
	}

	// An explicitly set config always wins. Otherwise the user's schemas and the general ones are
	// scanned. A user schema whose subjects contain the Kuerzel and whose grades contain the
	// Jahrgang is returned at once. A user schema matching only by subject (no grades listed), or
	// only by grade (no subjects listed), becomes ok. Otherwise the default is used. Returns null
	// if nothing qualifies.
	public BeurteilungsConfig getBeurteilungsKonfiguration(EntityManager em) {
		if (getBeurteilungsConfig() != null)
			return getBeurteilungsConfig();

		List<BeurteilungsConfig> beurteilungsKonfigurationen = em.createNamedQuery("BeurteilungsConfig.findUser", BeurteilungsConfig.class).setParameter("user", getUser()).getResultList();
		BeurteilungsConfig def = null;              // Es gibt für diesen User ein Standard Schema
		BeurteilungsConfig ok = null;               // Es gibt für diesen User ein Schema das auf diese Klasse zutrifft

		for (BeurteilungsConfig conf : beurteilungsKonfigurationen) {
			// User Schema
			if (conf.getUser() != null) {
				if (conf.isDefaultSchema()) {
					def = conf;
				}
				// Matching is a substring test on the list with whitespace removed, e.g. "MATHE,
				// ENGL" becomes "MATHE,ENGL", which contains "ENGL", and "2, 3" contains "2" for
				// Jahrgang 2.
				String gegenstaende = (conf.getGegenstaende() != null) ? conf.getGegenstaende().replaceAll("\\s*", "") : "";
				String schulstufen = (conf.getSchulstufen() != null) ? conf.getSchulstufen().replaceAll("\\s*", "") : "";
				if (gegenstaende.contains(getGegenstand().getKuerzel())) {
					if (schulstufen.contains(getKlasse().getJahrgang() + "")) return conf;
					// A later subject-only user schema replaces an earlier one, so the last match
					// in the result order wins.
					if (schulstufen.isEmpty()) ok = conf;
				} else {
					// A grade-only match never replaces an ok found earlier.
					if (schulstufen.contains(getKlasse().getJahrgang() + "") && ok==null && gegenstaende.isEmpty()) ok = conf;
				}
				// User schemas never reach the general branch below, but a user default schema
				// overwrites any general default taken so far.
				continue;
			}

			// default Schema
			if (def == null && conf.isDefaultSchema()) {
				def = conf;
			}
			// General subject schemas are only considered once some default schema has been seen,
			// so the order of the query result decides whether they count.
			if (def!=null && def.isDefaultSchema() && !conf.isDefaultSchema() && conf.getUser() == null) {
				// Standard Campus
				String gegenstaende = (conf.getGegenstaende() != null) ? conf.getGegenstaende().replaceAll("\\s*", "") : "";
				String schulstufen = (conf.getSchulstufen() != null) ? conf.getSchulstufen().replaceAll("\\s*", "") : "";
				if (gegenstaende.contains(getGegenstand().getKuerzel())) {
					if (schulstufen.contains(getKlasse().getJahrgang() + "")) return conf;
					if (schulstufen.isEmpty()) def = conf;
				}
			}
		}
		// A user schema that fits the class beats any default, even a general subject-and-grade
		// fit that was not returned early.
		if (ok != null) return ok; // Es gibt für diesen User ein Schema das auf diese klasse zutrifft
		return def;
	}


	/** ermittelt aus dem übergebenen Datum das Semester, wenn die Klasse Semestriert ist oder ein ganzes Jahr wenn es in der Klasse keine Semester gibt*/
	public Semestrierung getSemester(Date d) {
		if (!getKlasse().isSemestriert()) return Semestrierung.GanzesJahr;
		// The semester date itself already counts as summer semester, because before() is strict.
		return d.before(this.getKlasse().getSchuljahr().getSemester()) ? Semestrierung.Wintersemester : Semestrierung.Sommersemester;
	}

	public List<Note> getNoten() {
		return noten;
	}

	public void setNoten(List<Note> noten) {
		this.noten = noten;
	}

	public List<Beurteilung> getBeurteilungen() {
		return beurteilungen;
	}

	public void setBeurteilungen(List<Beurteilung> beurteilungen) {
		this.beurteilungen = beurteilungen;
	}

	// Built once over the list present at the first call and reused after that.
	public DataModel<Activity> getActivityItems() {
		if(activtiyItems==null) {
			activtiyItems = new ListDataModel<Activity>(activities);
		}
		return activtiyItems;
	}

	// Unsaved instances (id 0) are only equal to themselves. Saved ones compare by id alone.
	@Override public boolean equals(Object obj) {
		if(obj==null) return false;
		if (getClass() != obj.getClass()) return false;
		LehrerKlasse lk = (LehrerKlasse) obj;
		if(lk.id==0) return super.equals(obj);
		return (lk.getId()==this.id);
	}

	public LehrerKlasse() {
	}


	public LehrerKlasse(User user, Klasse klasse, Gegenstand geg) {
		this.id=0;
		this.user=user;
		this.klasse=klasse;
		gegenstand=geg;
	}

	// Clears the whole shared cache first, so the result is read fresh from the database. Returns
	// null when there is no such id or the query fails in any way.
	public static LehrerKlasse find(int id, EntityManager em) {
		em.getEntityManagerFactory().getCache().evictAll();
		try {
			return (LehrerKlasse) em.createNamedQuery("LehrerKlasse.id").setParameter("id", id).getSingleResult();
		} catch (Exception e) {}
		return null;
	}

	public Activities findFolder(Activities folder) {
		return findFolder(this,folder);
	}

	// Depth-first search through nested folders only. Returns null when the folder is not below
	// main.
	private Activities findFolder(Activities main, Activities folder) {
		if(main.equals(folder)) return main;
		for(Activity x:main.getActivities()) if(x.isFolder()) {
			Activities y = findFolder(x,folder);
			if(y!=null) return y;
		}
		return null;
	}

	@Override
	public String toString() {
		return this.getUser().getName()+"-"+this.getKlasse().getName()+"-"+this.getGegenstand().getName();
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand=gegenstand;
	}

	@Override
	public Klasse getKlasse() {
		return klasse;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse=klasse;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user=user;
	}

	@Override
	public List<Activity> getActivities() {
		return activities;
	}

	@Override
	public void setActivities(List<Activity> activities) {
		this.activities=activities;
	}

	// Unlike find, this throws when no row matches and reads through the cache.
	public static LehrerKlasse load(EntityManager em, int id) {
		String sql = "SELECT lk FROM LehrerKlasse lk where lk.id="+id;
		Query q = em.createQuery(sql);
		return (LehrerKlasse) q.getSingleResult();
	}

	public boolean isUserAdded() {
		return userAdded;
	}

	public boolean isSemestriert() {
		return getKlasse().isSemestriert();
	}

	// Only tests and daily grades count. Noten and Klassenbeurteilungen do not make it non-empty.
	public boolean isEmpty() {
			return (this.getActivities().size()==0 && this.getBeurteilungen().size()==0);
	}

	public void setUserAdded(boolean userAdded) {
		this.userAdded = userAdded;
	}

	public List<KlassenBeurteilung> getKlassenBeurteilungen() {
		return klassenBeurteilungen;
	}

	public void setKlassenBeurteilungen(List<KlassenBeurteilung> klassenBeurteilungen) {
		this.klassenBeurteilungen = klassenBeurteilungen;
	}

	public BeurteilungsConfig getBeurteilungsConfig() {
		return beurteilungsConfig;
	}

	public void setBeurteilungsConfig(BeurteilungsConfig beurteilungsConfig) {
		this.beurteilungsConfig = beurteilungsConfig;
	}

	public List<BeurtGruppeLK> getBeurtGruppen() {
		return beurtGruppen;
	}

	public void setBeurtGruppen(List<BeurtGruppeLK> beurtGruppen) {
		this.beurtGruppen = beurtGruppen;
	}

	public List<KatalogFremdlehrer> getFremdLehrer() {
		return fremdLehrer;
	}

	public void setFremdLehrer(List<KatalogFremdlehrer> fremdLehrer) {
		this.fremdLehrer = fremdLehrer;
	}

	/** diese Funktion bestimmt, ob für diesen Benutzer der Zugriff auf die Tests des angebenen Lehrers frei ist */
	public boolean isFremdLehrerOK(User u) {
		for(KatalogFremdlehrer fl:fremdLehrer) if(u.equals(fl.getUser())) return true;
		return false;
	}

	/** -------------------------------------------------------------------------------------
	 *  Diese Funktion bestimmt die Rechte des Users auf den Fragenkatalog
	 *	-----------------------------------------------------------------------------------*/
	public KatalogRechte checkRechte(User u) {
		// Without an owner nobody gets rights. The owner is checked before the foreign-teacher
		// list.
		if(user==null) return KatalogRechte.keineRechte;
		if(user.equals(u)) return KatalogRechte.eigenerKatalog;
		for(KatalogFremdlehrer fl:fremdLehrer) if(u.equals(fl.getUser())) return KatalogRechte.fremdLehrer;
		return KatalogRechte.keineRechte;
	}

	public boolean isDisableKatalog() {
		return disableKatalog;
	}

	public void setDisableKatalog(boolean disableKatalog) {
		this.disableKatalog = disableKatalog;
	}

	public boolean isFremdZugriff() {
		return fremdZugriff;
	}

	public void setFremdZugriff(boolean fremdZugriff) {
		this.fremdZugriff = fremdZugriff;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public List<Subscription> getThemenFragesammlungen() {
		return themenFragesammlungen;
	}

	public void setThemenFragesammlungen(List<Subscription> themenFragesammlungen) {
		this.themenFragesammlungen = themenFragesammlungen;
	}


	// Only the listed tags are read. Other children are ignored, so gegenstand, klasse and user
	// stay unset and must be assigned after import. Activities are built without a parent.
	public LehrerKlasse(Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("Activity")) this.activities.add(new Activity(null, node, conf, lettoConfigDto));
				if (node.getNodeName().equals("bezeichnung")) this.bezeichnung = XMLnode.getStringNode(node);
				if (node.getNodeName().equals("disableKatalog")) this.disableKatalog = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("fremdZugriff")) this.fremdZugriff = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("klassenbeurteilung")) this.klassenBeurteilungen.add(new KlassenBeurteilung(this, node, conf));
				if (node.getNodeName().equals("userAdded")) this.userAdded = XMLnode.getBooleanNode(node);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		// Int
		xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		// Activity
		if(conf.getInt("ExportTests")>0 || conf.getInt("ExportAll")>0) {
			for (Activity a : activities) a.toXML(xml, tabs + 1, conf);
		}
		// Beurteilungsschema
		if(beurteilungsConfig!=null) {
			beurteilungsConfig.toXML(xml,tabs+1,conf);
		}
		// String
		xml.add(XMLnode.XMLString(tabs+1,"bezeichnung",this.bezeichnung));
		// Boolean
		xml.add(XMLnode.XMLBoolean(tabs+1,"disableKatalog",this.disableKatalog));
		xml.add(XMLnode.XMLBoolean(tabs+1,"fremdZugriff",this.fremdZugriff));
		// Klassenbeurteilungen
		if(conf.getInt("ExportKlassenbeurteilungen")>0 || conf.getInt("ExportAll")>0) {
			for (KlassenBeurteilung kb : klassenBeurteilungen) kb.toXML(xml, tabs + 1, conf);
		}
		// Beurteilung
		if(conf.getInt("ExportAll")>0) {
			for (Beurteilung b : beurteilungen) b.toXML(xml, tabs + 1, conf);
		}
		// Boolean
		xml.add(XMLnode.XMLBoolean(tabs+1,"userAdded",this.userAdded));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public LehrerKlasse getLehrerKlasse() {
		return this;
	}

	public String getInputFremdlehrer() {
		return inputFremdlehrer;
	}

	public void setInputFremdlehrer(String inputFremdlehrer) {
		this.inputFremdlehrer=inputFremdlehrer;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public void setGewichtung(double gewichtung) {
		this.gewichtung=gewichtung;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config=config;
	}

	public String getKurskennung() {
		return kurskennung;
	}

	public void setKurskennung(String kurskennung) {
		this.kurskennung=kurskennung;
	}

	public String getKosten() {
		return kosten;
	}

	public void setKostenList(List<Kosten> kostenList) {
		this.kostenList=kostenList;
	}

	// Inner class, so every Kosten needs an enclosing LehrerKlasse.
	public class Kosten {
		// betrag beinhaltet den Unterrichtsbeitrag
		private double betrag;
		// tage beinhaltet die Anzahl der zu berechnenden Einheiten pro Kurs
		private int tage;

		@Override
		public String toString() {
			return betrag+"-"+tage;
		}

		/**
		 * An entry that does not split into exactly two parts keeps betrag and tage at 0, e.g.
		 * "-5-3" has three parts. A part that does not parse leaves only that field at 0.
		 */
		public Kosten(String ser) {
			if(ser!=null && !ser.isEmpty()) {
				String[] k = ser.split("-");
				if(k.length!=2) return;
				try {
					betrag = Double.parseDouble(k[0]);
				} catch (Exception e) {}
				try {
					tage = Integer.parseInt(k[1]);
				} catch (Exception e) {}
			}
		}

		public double getBetrag() {
			return betrag;
		}

		public void setBetrag(double betrag) {
			this.betrag=betrag;
		}

		public int getTage() {
			return tage;
		}

		public void setTage(int tage) {
			this.tage=tage;
		}
	}

}
