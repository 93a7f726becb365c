/*
 * JPA entity for one grade of a user, stored in table beurteilung, that can hold a tree of
 * sub-grades through parent and subBeurteilungen and links to competences, a class-wide grading,
 * an activity and a teacher-class. recalc sets a parent's percentage to the weighted mean of its
 * counted sub-grades and takes the grade symbol from the configured Beurteilungsart, while
 * setMissingBewertung checks that the sub-grades the Beurteilungsart marks as mandatory are
 * present and pass. The same state is written to XML by toXML, partly read back by the Node
 * constructor, and copied into a BeurteilungDTO by toDtoIntern and toDto.
 */
package daten.database;

import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.globalinterfaces.IdEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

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
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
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

@SuppressWarnings("serial")
@Entity
@Table(name = "`beurteilung`")
@NamedQueries({
        // find looks up a row by primary key through Beurteilung.findId.
        @NamedQuery(
                name="Beurteilung.findAll",
                query="SELECT b " +
                        "FROM Beurteilung b"
        ),
        @NamedQuery(
                name="Beurteilung.findId",
                query="SELECT b " +
                        "FROM Beurteilung b " +
                        "where b.id = :id"
        )
})

public class Beurteilung implements Serializable, InterfaceBeurteilung, XMLsaveable, IdEntity
{
    private final static long serialVersionUID = 1;

    // Used as the element name for both the opening and the closing tag written by toXML.
    public @Transient final static String XMLTAG							= "Beurteilung";

    @Override
    public String toString() {
        // beurteilungsartGlobal must be set, since its name is read without a null check.
        return id + " - " + beurteilungsartGlobal.getName() + " - " + note + " - " + prozent + " (Beurteilung)";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Beurteilung b = (Beurteilung) obj;
        // Two persisted objects (both ids above 0) are equal exactly when their ids match.
        // Otherwise Object identity decides, so two distinct unsaved objects with id 0 are never
        // equal even though they share a hash.
        if (b.id > 0 && this.id > 0) {
            return b.getId() == this.id;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, like equals. Assigning the id while the object sits in
        // a hash-based collection makes it unfindable there.
        return Objects.hash(id);
    }

    @Override
    public double getGewichtungBeurteilungsart(BeurteilungsConfig conf) {
        Beurteilungsart ba = conf.getBeurteilungsart(this);
        if (ba==null) return 1;
        return ba.getGewichtung();
    }

    @Override
    public double getGewichtung() {
        return klassenBeurteilung !=null ? klassenBeurteilung.getGewicht() : 1;
    }

    @Override
    public String getNoteZiffer() {
        return note;
    }

    @Override
    public String getName() {
        return getBeurteilungsartGlobal().getName();
    }

    // Works only on the direct sub-grades and does not recurse. If none of them counts, so anz
    // stays 0, prozent, note and input all keep their old values.
    public void recalc(BeurteilungsConfig conf) {
        var sum = 0d;
        var anz = 0d;
        for (Beurteilung sub : this.getSubBeurteilungen()) {
            // Sub-grades whose note is null, empty or starts with '*' are skipped. A counted
            // sub-grade must have a non-null prozent, because it is unboxed in the sum.
            if (sub.note != null && !sub.note.startsWith("*") && !sub.note.isEmpty()) {
                anz = anz + sub.gewicht;
                sum = sum + sub.prozent * sub.gewicht;
            }
        }
        if (anz > 0) {
            // Weighted mean, for example with subs of 80% at weight 2 and 50% at weight 1: (160 +
            // 50) / 3 = 70.0.
            this.prozent = sum / anz;
            Beurteilungsart ba = conf.getBeurteilungsart(this);
            // The symbol comes from the configured Beurteilungsart for this grade's percentage, so
            // note follows prozent after a recalculation whenever a Beurteilungsart is configured.
            if (ba != null) this.note = ba.getSymbol(this.prozent);
            // String.format uses the default locale, so 70.0 becomes "70.0%" or "70,0%" depending
            // on the locale's decimal separator.
            this.input = String.format("%2.1f",this.prozent) + "%";
        }
    }

    // Returns null when no row, or more than one row, matches the id.
    public static Beurteilung find(int id, EntityManager em) {
        Beurteilung b = null;
        try {
            b = (Beurteilung) em.createNamedQuery("Beurteilung.findId").setParameter("id",id).getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {}
        return b;
    }

    @Override
    public Beurteilung clone(){
        Beurteilung clone = new Beurteilung();

        clone.beurteilungsartGlobal = this.beurteilungsartGlobal;
        clone.datum = this.datum;
        clone.fragetext = this.fragetext;
        clone.gewicht = this.gewicht;
        clone.lehrerKlasse = this.lehrerKlasse;
        clone.note = this.note;
        clone.user = this.user;
        clone.prozent = this.prozent;
        clone.fremdLehrer = this.fremdLehrer;

        // Each competence link is a new KompetenzBeurteilung filled by KompetenzBeurteilung.copy,
        // so the clone does not share link rows with this object.
        for(KompetenzBeurteilung l : this.kompetenzenLink){
            KompetenzBeurteilung linkNew = new KompetenzBeurteilung();
            KompetenzBeurteilung.copy(l,linkNew);
            clone.kompetenzenLink.add(linkNew);
        }

        return clone;
    }

    public void setMissingBewertung(BeurteilungsConfig beurtConf) {
        /*
        Die Beurteilungsart enthaelt eine kommagetrennte Liste von Unterbeurteilungen.
        Eintraege, die mit ! beginnen oder enden, muessen an der entsprechenden Position
        vorhanden und mit mindestens 50% bewertet sein.
         */
        if (getSubBeurteilungen().size() == 0) return;
        // A Beurteilungsart must be configured for this grade, because the next line dereferences
        // it.
        Beurteilungsart ba = beurtConf.getBeurteilungsart(this);
        if (ba.getSubBeurteilungen() == null || ba.getSubBeurteilungen().isEmpty()) return;
        // Position i in the comma list is matched with subBeurteilungen.get(i). Entries beyond the
        // end of the sub list are ignored. Example: "Test!,HUE,!SA" with subs at 60%, null and 40%
        // leaves entry 0 passing and entry 1 unchecked because it is not mandatory. Entry 2 fails
        // at 40 < 50 and sets fehlendeUnterbeurteilung.
        String[] subBew = ba.getSubBeurteilungen().split(",");
        int i = 0;
        for (String bew : subBew) {
            // The marker '!' is detected after trimming, so spaces around list entries do not
            // matter.
            if ((bew.trim().startsWith("!") || bew.trim().endsWith("!")) && subBeurteilungen.size() > i) {
                if (subBeurteilungen.get(i).getNote() == null) {
                    // Checking stops at the first mandatory entry that fails. The flags are only
                    // ever set to true here, never reset.
                    setFehlendeUnterbeurteilung(true);
                    return;
                } else if (subBeurteilungen.get(i).getNote().startsWith("*")) {    // .. nicht durchgeführte Tests
                    this.forced = true;
                    return;
                } else if (subBeurteilungen.get(i).getProzent() < 50) {
                    setFehlendeUnterbeurteilung(true);
                    return;
                }
            }
            i++;
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Beurteilung() {
        super();
        // Every new instance, including clones, starts with the current time as its date.
        this.datum = new Date(); /* Defaultmaessig Beurteilungen von heute */
    }

    // Generated by the persistence provider and 0 until the row is stored. equals and clone rely
    // on that 0.
    private @Id	@GeneratedValue(strategy = GenerationType.AUTO)	@Column(name = "ID", unique = true, nullable = false)
    int		 		id;
    @Override
    public int		 		getId() {
        return id;
    }
    public void		 		setId(int id) {
        this.id = id;
    }

    private @Temporal(TemporalType.TIMESTAMP)		Date 			datum; /* Datum der Beurteilung */
    @Override
    public Date		 		getDatum() {
        return datum;
    }
    public void		 		setDatum(Date datum) {
        this.datum = datum;
    }

    private @Lob String 			fragetext;
    private double 			gewicht;		 /* Gewichtung */
    public double 	getGewicht()						{	return gewicht; }
    public void		setGewicht(double gewicht)			{	this.gewicht = gewicht; }

    // With cascade ALL and orphan removal, taking a link out of this list deletes its row when the
    // change is persisted.
    public @OneToMany(mappedBy = "beurteilung", cascade = CascadeType.ALL, orphanRemoval = true) @CascadeOnDelete
    List<KompetenzBeurteilung> kompetenzenLink = new ArrayList<>(); /* Kompetenzen, denen diese Beurteilung zugeordnet ist*/
    public List<KompetenzBeurteilung>		getKompetenzenLink()							{	return kompetenzenLink;}
    public void						setKompetenzenLink(List<KompetenzBeurteilung> kompetenzenLink)		{	this.kompetenzenLink = kompetenzenLink; }

    @ManyToOne @JoinColumn(name = "idLehrerKlasse")
    private LehrerKlasse lehrerKlasse;
    // Walks up the parent chain, so a sub-grade without its own teacher-class takes the nearest
    // ancestor's, and returns null if none up the chain has one.
    public LehrerKlasse getLehrerKlasse(){
        if (this.lehrerKlasse != null) return this.lehrerKlasse;
        if (this.parent != null) return this.parent.getLehrerKlasse();
        return null;
    }
    public void			setLehrerKlasse(LehrerKlasse lehrerKlasse)				{	this.lehrerKlasse = lehrerKlasse;}

    @Override
    public String		 		getNote() {
        return note;
    }
    // A '*' prefix excludes the grade from recalc and makes setMissingBewertung set forced on the
    // parent.
    private String		 		note; /* Note, beginnt mit * bei nicht durchgeführten Tests */
    public void		 		setNote(String note) {
        this.note = note;
    }

    @Override
    public Double 			getProzent() {
        return prozent;
    }
    // Boxed, so it may be null, but toXML unboxes it without a check.
    private Double prozent; /* Prozent */
    public void					setProzent(Double prozent)					{	this.prozent = prozent; }


    public		String			getFragetext()			{	return fragetext; }
    public		void			setFragetext(String fragetext)			{	this.fragetext = fragetext; }

    public		Activity 				getActivity() {
        return activity;
    }
    private @OneToOne @JoinColumn(name = "idActivity")	Activity activity;
    public		void			setActivity(Activity activity)				{	this.activity = activity;}

    public KlassenBeurteilung 	getKlassenBeurteilung() {
        return klassenBeurteilung;
    }
    private @ManyToOne @JoinColumn(name = "idKlassenBeurteilung")		KlassenBeurteilung klassenBeurteilung;
    public void					setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung)	{	this.klassenBeurteilung = klassenBeurteilung;}

    private @ManyToOne @JoinColumn(name = "idUser")				User 		user;

    @ManyToOne @JoinColumn(name = "idBeurteilungart")
    private BeurteilungsartGlobal beurteilungsartGlobal;

    public void	setBeurteilungsartGlobal(BeurteilungsartGlobal beurteilungsartGlobal) {
        this.beurteilungsartGlobal = beurteilungsartGlobal;
    }

    public BeurteilungsartGlobal 	getBeurteilungsartGlobal() {
        return beurteilungsartGlobal;
    }

    // Takes the label from getBezeichnung, whereas setBeurt(Beurteilungsart) takes it from
    // getName.
    public void setBeurteilungsart(Beurteilungsart ba) {
        this.beurteilungsartGlobal = ba.getBeurteilungsart();
        this.bezeichnerBeurteilungsart = ba.getBezeichnung();
    }

    private String 	bezeichnerBeurteilungsart;
    public String	getBezeichnerBeurteilungsart() {	return bezeichnerBeurteilungsart; }
    public void		setBezeichnerBeurteilungsart(String bezeichnerBeurteilungsart) {	this.bezeichnerBeurteilungsart = bezeichnerBeurteilungsart; }

    public void setBeurt(Beurteilung b) {
        this.beurteilungsartGlobal = b.beurteilungsartGlobal;
        this.bezeichnerBeurteilungsart = b.bezeichnerBeurteilungsart;
    }

    // Also links the class-wide grading, so getGewichtung then returns that grading's weight.
    public void setBeurt(KlassenBeurteilung kb) {
        this.beurteilungsartGlobal = kb.getBeurteilungsartGlobal();
        this.bezeichnerBeurteilungsart = kb.getBezeichnerBeurteilungsart();
        this.klassenBeurteilung = kb;
    }

    public void setBeurt(Beurteilungsart b) {
        this.beurteilungsartGlobal = b.getBeurteilungsart();
        this.bezeichnerBeurteilungsart = b.getName();
    }

    // recalc overwrites this with the formatted percentage.
    private String		 	input = ""; /* Schachtel fuer Prozenteingabe */
    public String					getInput() {
        return input;
    }
    public void						setInput(String input) {
        this.input = input;
    }

    // The parent field on each sub-grade owns this relation, so a sub-grade is stored under this
    // grade only when its parent is set. Removing it from the list deletes it through orphan
    // removal.
    private @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true) @CascadeOnDelete 	List<Beurteilung> subBeurteilungen = new ArrayList<>(); /* Sub-Beurteilungen */
    public List<Beurteilung>		getSubBeurteilungen()						{	return subBeurteilungen;}
    public void						setSubBeurteilungen(List<Beurteilung> subBeurteilungen)		{	this.subBeurteilungen = subBeurteilungen; }

    private @ManyToOne @JoinColumn(name="idSubBeurteilung") 	Beurteilung 	parent;
    public Beurteilung 				getParent() {
        return parent;
    }
    public void						setParent(Beurteilung parent) {
        this.parent = parent;
    }

    // Transient fields are not persisted and are false again on every load.
    private @Transient boolean			fehlendeUnterbeurteilung=false; /* wenn true, fehlen verpflichtende Unterbeurteilungen */
    public boolean					isFehlendeUnterbeurteilung() {
        return fehlendeUnterbeurteilung;
    }
    public void						setFehlendeUnterbeurteilung(boolean fehlendeUnterbeurteilung) {
        this.fehlendeUnterbeurteilung = fehlendeUnterbeurteilung;
    }

    private @ManyToOne @JoinColumn(name = "idFremdLehrer") 	User		 fremdLehrer = null;
    public User		getFremdLehrer() 						{return this.fremdLehrer; }
    public void		setFremdLehrer(User fremdLehrer) 		{this.fremdLehrer = fremdLehrer; }
    // Does nothing without a teacher-class. An external teacher equal to the class's own teacher
    // is stored as null, so only a different teacher is kept.
    public void		setFremdLehrer(User fremdLehrer, LehrerKlasse lk) {
        if (lk == null) return;
        if (lk.getUser().equals(fremdLehrer)) {
            this.fremdLehrer = null;
        } else {
            this.fremdLehrer = fremdLehrer;
        }
    }

    /* Flags */
    private @Transient boolean			dateOK; /* kommt von Import */
    public boolean			isDateOK() {
        return dateOK;
    }
    public void				setDateOK(boolean dateOK) {
        this.dateOK = dateOK;
    }

    private @Transient boolean forced = false;  /* test nicht durchgeführt */

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    // Unlike the flags above, this one is persisted.
    private boolean testAllowed = false;  /* darf test gemacht werden ? */

    public boolean isTestAllowed() {
        return testAllowed;
    }

    public void setTestAllowed(boolean testAllowed) {
        this.testAllowed = testAllowed;
    }

    //###########################################################################
    //############ Konstruktor zur Wiederherstellung eines XML ##################
    //###########################################################################

    @SuppressWarnings("unchecked")
    public Beurteilung(Node n, XMLconfig conf) {
        // Only the id, the global grading type, the label (from description or
        // bezeichnerBeurteilungsart, whichever comes later in the document) and dateOK are read.
        // Every other field, datum included, stays at its default because no other constructor
        // runs.
        NodeList c = n.getChildNodes();
        for(int i=0;i<c.getLength();i++) {
            Node node = c.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")) id = XMLnode.getIntNode(node);
                if (node.getNodeName().equals("beurteilungsartglobal")) beurteilungsartGlobal = new BeurteilungsartGlobal(node,conf);
                if (node.getNodeName().equals("description")) bezeichnerBeurteilungsart = XMLnode.getCDataNode(node);
                if (node.getNodeName().equals("bezeichnerBeurteilungsart")) bezeichnerBeurteilungsart = XMLnode.getCDataNode(node);
                if (node.getNodeName().equals("dateOK")) dateOK = XMLnode.getBooleanNode(node);
            }
        }
    }

    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
        xml.add(XMLnode.XMLInt(tabs+1, "id", id));
        beurteilungsartGlobal.toXML(xml,tabs+1, conf);
        xml.add(XMLnode.XMLCData(tabs+1, "bezeichnerBeurteilungsart", bezeichnerBeurteilungsart));
        xml.add(XMLnode.XMLBoolean(tabs+1, "dateOK", dateOK));
        xml.add(XMLnode.XMLDate(tabs+1, "datum", datum));
        xml.add(XMLnode.XMLBoolean(tabs+1, "fehlendeUnterbeurteilung", fehlendeUnterbeurteilung));
        xml.add(XMLnode.XMLBoolean(tabs+1, "forced", forced));
        xml.add(XMLnode.XMLCData(tabs+1, "fragetext", fragetext));
        xml.add(XMLnode.XMLInt(tabs+1, "idFremdlehrer", fremdLehrer != null ? fremdLehrer.getId() : 0));
        xml.add(XMLnode.XMLDouble(tabs+1, "gewicht", gewicht));
        xml.add(XMLnode.XMLCData(tabs+1, "input", input));
        xml.add(XMLnode.XMLInt(tabs+1, "idKb", klassenBeurteilung != null ? klassenBeurteilung.getId() : 0));
        xml.add(XMLnode.XMLCData(tabs + 1, "note", note));
        xml.add(XMLnode.XMLDouble(tabs+1, "prozent", prozent.doubleValue()));
        xml.add(XMLnode.XMLInt(tabs+1, "idUser", user.getId()));
        xml.add(XMLnode.XMLBoolean(tabs+1, "dateOK", dateOK));
        // The competence links are written as one CDATA value made of their toString results
        // joined with ';'.
        xml.add(XMLnode.XMLCData(tabs+1, "kompetenzen", kompetenzenLink.stream().map(k -> k.toString()).collect(Collectors.joining(";"))));
        // Sub-grades are nested inside this element at two extra levels of indentation and recurse
        // in the same way.
        for (Beurteilung sb : subBeurteilungen) {
            sb.toXML(xml, tabs+2, conf);
        }
        xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
    }

    // Copies only the flat fields, leaving out competences, sub-grades and activity. A missing
    // teacher-class or user gives a null id, while a missing class-wide grading gives 0.
    public BeurteilungDTO toDtoIntern() {
        BeurteilungDTO b = new BeurteilungDTO();
        b.setId(this.id);
        b.setIdLk(this.lehrerKlasse != null ? this.lehrerKlasse.getId() : null);
        b.setIdUser(this.user != null ? this.user.getId() : null);
        b.setIdKlassenbeurteilung(this.klassenBeurteilung != null ? this.klassenBeurteilung.getId() : 0);
        b.setBeurteilungsart(this.beurteilungsartGlobal.getName());
        b.setBezeichnerBeurteilungsart(this.bezeichnerBeurteilungsart);
        b.setDatum(this.datum);
        b.setNote(this.note);
        b.setProzent(this.prozent);
        b.setGewicht(this.gewicht);
        b.setFragetext(this.fragetext);
        b.setInput(this.input);
        return b;
    }

    public BeurteilungDTO toDto(BeurteilungsconfigDTO schema) {
        var b = toDtoIntern();
        // Each competence link becomes one DTO carrying this grade's id, the competence id and
        // name, and the link level.
        if (this.kompetenzenLink.size() > 0) {
            var kompetenzen = kompetenzenLink.stream().map(kl -> new KompetenzBeurteilungsDTO(b.getId(), kl.getKompetenz().getId(), kl.getKompetenz().getKompetenz(), kl.getLevel())).collect(Collectors.toList());
            b.setKompetenzen(kompetenzen);
        }
        if (this.fremdLehrer != null) {
            b.setFremdLehrer(this.fremdLehrer.getFullName2());
            b.setIdFremdLehrer(this.fremdLehrer.getId());
        }
        // Only one level of sub-grades is added, each built by toDtoIntern, so their own
        // sub-grades and competences are not included.
        this.subBeurteilungen.forEach(sub -> {
            var subDto = sub.toDtoIntern();
            subDto.setParent(b);
            b.getSubBeurteilungen().add(subDto);
        });
        if (this.activity != null) {
            b.setIdActivity(this.activity.getId());
            b.setActivityName(this.activity.getName());
        }
        // dateOK is set to true on every DTO built here, after mark has been applied with the
        // given schema.
        b.mark(schema);
        b.setDateOK(true);
        return b;
    }


}
