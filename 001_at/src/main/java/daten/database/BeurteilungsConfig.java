/*
 * A JPA entity for a grading scheme, holding an ordered list of Beurteilungsart entries and a list
 * of BeurtGruppe groups, owned by a user or global when user is null. Lookups resolve the
 * Beurteilungsart for a Test, Beurteilung or KlassenBeurteilung by global type and label. When the
 * scheme has no match, they fall back to a global scheme held in the transient defaultConfig. That
 * fallback only works after loadDefaultConfig or findDefault has filled that field. The XML
 * constructor reads back what toXML writes, and relies on group definitions coming before the
 * grading types.
 */
package daten.database;

import at.letto.data.dto.enums.AnzeigeKatalog;
import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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

@Entity
@Table(name = "beurteilungsconfig")
@NamedQueries({
        // findDefault parses as user = :user OR (user null AND defaultSchema true), so the
        // caller's own schemes match even when not marked as default, and results are sorted by
        // user.
        @NamedQuery(name = "BeurteilungsConfig.findName", query = "SELECT b FROM BeurteilungsConfig b where b.name like :name"),
        @NamedQuery(name = "BeurteilungsConfig.findId", query = "SELECT b FROM BeurteilungsConfig b where b.id = :id"),
        @NamedQuery(name = "BeurteilungsConfig.findGlobal", query = "SELECT b FROM BeurteilungsConfig b where b.user = null"),
        @NamedQuery(name = "BeurteilungsConfig.findDefault", query = "SELECT b FROM BeurteilungsConfig b where b.user = :user or b.user=null and b.defaultSchema = true order by b.user"),
        @NamedQuery(name = "BeurteilungsConfig.findGlobalName", query = "SELECT b FROM BeurteilungsConfig b where b.user = null and b.name like :name"),
        @NamedQuery(name = "BeurteilungsConfig.findUser", query = "SELECT b FROM BeurteilungsConfig b where b.user = :user or b.user=null"),
})
/*
   Beurteilungsschema mit den Beurteilungsarten für Tests

   globale Beurteilungskonfigurationen haben user = null
 */

public class BeurteilungsConfig implements Serializable, Selectable, XMLsaveable {

    public final static String XMLTAG = "BeurteilungsConfig";

    private static final long serialVersionUID = 2112342620431741494L;

    // Stays 0 until the persistence provider assigns a generated id; equals and hashCode depend on
    // it.
    @Id
    @GeneratedValue( strategy = GenerationType.AUTO )
    @Column( name = "ID", unique = true, nullable = false)
    private int id = 0 ;

    private String name;
    private String beschreibung;
    @Enumerated(EnumType.ORDINAL)
    private AnzeigeKatalog anzeigeKatalog = AnzeigeKatalog.Kreisdarstellung;

    @ManyToOne
    @JoinColumn(name = "idUser")
    private User user;


    // @OrderColumn persists the list order, which matters because the lookups below return the
    // first matching entry.
    @OneToMany(mappedBy = "beurteilungsConfig", cascade =  {CascadeType.ALL}, orphanRemoval=true)
    @CascadeOnDelete
    @OrderColumn
    private List<Beurteilungsart> beurteilungsarten = new ArrayList<>();

    // No order column, so the order of groups is not persisted.
    @OneToMany(mappedBy = "beurteilungsConfig", cascade =  {CascadeType.ALL}, orphanRemoval=true)
    @CascadeOnDelete
    private List<BeurtGruppe> beurtGruppen = new ArrayList<>();

    // Built lazily from usedModes by getShowTestModes and cached; it is not refreshed when
    // setUsedModes is called later.
    @Transient
    private List<String> showTestModes;  // Werden berechnet aber nicht gespeichert
    private String usedModes = ""; // [MODE,MODE,...]  ----> mögliche Modes in dem schema bezeichnen
    private boolean calcNote;      // true = Notenberechnung auf Basis des Schemas
    private boolean schowNotenSchueler;  // Anzeige der Noten für Schüler
    private boolean gruppierung;   // true = Gruppierung der Tests auf Basis Beurteilungsart.beurteilungsarten
    private boolean summeLehrer;   // true = Summenberechnung von mehreren Lehrern
    private boolean defaultSchema; // true = kann als Standardschem verwendet werden
    private String gegenstaende = ""; // "" kein Gegenstand, "." = allgemein, [Gegenstand#,Gegenstand#,...]
    private String schulstufen;
    private double minProzent; // Wieviel Prozent des Tests richtig gelöst sein muss

    // Fallback scheme for lookups, filled only by loadDefaultConfig; null means lookups stay
    // within this scheme.
    @Transient
    private BeurteilungsConfig defaultConfig = null;


    // JPA needs this no-argument constructor to create instances when loading rows.
    public BeurteilungsConfig() {
    }



    // Each of these overloads passes searchDefault true, so a miss here may be answered from
    // defaultConfig.
    public Beurteilungsart getBeurteilungsart(Beurteilungsart bart) {
        return getBeurteilungsart( bart.getBeurteilungsart(), bart.getName(), true);
    }
    public Beurteilungsart getBeurteilungsart(Beurteilung b) {
        return getBeurteilungsart( b.getBeurteilungsartGlobal(), b.getBezeichnerBeurteilungsart(), true);
    }
    public Beurteilungsart getBeurteilungsart(KlassenBeurteilung b) {
        return getBeurteilungsart( b.getBeurteilungsartGlobal(), b.getBezeichnerBeurteilungsart(), true);
    }

    // The first pass matches an entry with the same global type when both labels are empty, or any
    // entry whose name equals bez regardless of type. Example: for bez "SA" an entry named "SA" of
    // another type wins over an unnamed entry of type t. The second pass takes the first entry of
    // type t at all. The last step asks defaultConfig with searchDefault false, so the fallback
    // goes at most one level deep.
    public Beurteilungsart getBeurteilungsart(final BeurteilungsartGlobal t, final String bez, boolean searchDefault) {
        // erst nach Global und Bezeichnung suchen
        for (Beurteilungsart b : getBeurteilungsarten()) {
            try {
                // Exceptions, such as an entry with a null global type, are swallowed so that one
                // broken entry does not stop the search.
                if (b.getBeurteilungsart().equals(t) && (bez==null || bez.isEmpty()) && (b.getName()==null || b.getName().isEmpty()) ) return b;
                if (bez!=null && b.getName()!=null && bez.equals(b.getName())) return b;
            } catch (Exception e) {}
        }
        // nach Global und null Bezeichnung suchen
        for (Beurteilungsart b : getBeurteilungsarten()) {
            try {
                if (b.getBeurteilungsart().equals(t)) return b;
            } catch (Exception e) {}
        }
        // nach globalem schema suchen
        if (!searchDefault) return null;
        if (defaultConfig!=null)
            return defaultConfig.getBeurteilungsart(t, bez, false);
        return null;
    }


    // Takes the first global scheme the query returns; the query has no order by, so with several
    // global schemes the choice is not fixed. With none, get(0) throws, the exception is caught,
    // and defaultConfig keeps its previous value.
    public void loadDefaultConfig(EntityManager em) {
        try {
            defaultConfig = em.createNamedQuery("BeurteilungsConfig.findGlobal", BeurteilungsConfig.class).getResultList().get(0);
        } catch (Exception e) {}
    }

    // Returns the first row after sorting by user, loaded with its global fallback, or null when
    // the user has no schemes and no global scheme has defaultSchema set.
    public static BeurteilungsConfig findDefault(EntityManager em, User u) {
        List<BeurteilungsConfig> res = em.createNamedQuery("BeurteilungsConfig.findDefault", BeurteilungsConfig.class).setParameter("user",u).getResultList();
        if (res.size()>0) {
            BeurteilungsConfig erg = res.get(0);
            erg.loadDefaultConfig(em);
            return erg;
        }
        return null;
    }


    // Static helper that only runs BeurteilungsartGlobal.findOnlineTests; it does not depend on
    // any scheme instance.
    public static List<BeurteilungsartGlobal> getOnlineTests(final EntityManager em) {
        List<BeurteilungsartGlobal> onlineTests = em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList();
        return onlineTests;
    }

    @Override
    public String toString() {
        // May return null when no name was set; getText returns the same value.
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        BeurteilungsConfig b = (BeurteilungsConfig) obj;
        // Equality depends on the id alone, so every unsaved instance with id 0 compares equal to
        // the others. hashCode is derived from the id to match.
        return (b.getId() == this.id);
    }

    // The hash changes when the generated id is assigned on persist, so an instance put into a
    // hash-based collection before then is filed under 0.
    @Override
    public int hashCode() {
        return id;
    }

    // The copy is a new unsaved instance with id 0. It is owned by the given user, and a null user
    // makes it global.
    public BeurteilungsConfig clone(User user) {
        BeurteilungsConfig dest = new BeurteilungsConfig();
        copy(dest, this);
        dest.user = user;
        return dest;
    }

    // Copies the scalar fields and appends " Kopie" to the name. id and defaultSchema are not
    // copied, so dest keeps its own values. dest.user is set to src.user here; clone then
    // overwrites it.
    public static void copy(BeurteilungsConfig dest, BeurteilungsConfig src) {
        dest.anzeigeKatalog = src.anzeigeKatalog;
        dest.beschreibung = src.beschreibung;
        dest.calcNote = src.calcNote;
        dest.gegenstaende = src.gegenstaende;
        dest.gruppierung = src.gruppierung;
        dest.minProzent = src.minProzent;
        dest.name = src.name + " Kopie";
        dest.schowNotenSchueler = src.schowNotenSchueler;
        dest.schulstufen = src.schulstufen;
        dest.summeLehrer = src.summeLehrer;
        dest.usedModes = src.usedModes;
        dest.user = src.user;

        // dest's lists are emptied first. Then each source group and grading type has its clone
        // called with dest as the target.
        dest.beurtGruppen.clear();
        for (BeurtGruppe bg : src.beurtGruppen) {
            bg.clone(dest);
        }

        dest.beurteilungsarten.clear();
        for (Beurteilungsart ba : src.beurteilungsarten) {
            ba.clone(dest);
        }
    }

    // Returns the group of the first grading type whose global type equals the test's mode. It
    // gives null when nothing matches or any call on the way throws. Unlike
    // getGruppierung(Beurteilung), it does not consult defaultConfig.
    public BeurtGruppe getGruppierung(Test t) {
        if (getBeurteilungsarten()==null) return null;
        try {
            for (Beurteilungsart b: getBeurteilungsarten())
                if (b.getBeurteilungsart().equals(t.getMode()))
                    return b.getBeurtGruppe();
            return null;
        } catch (Exception e) {return null;}
    }

    public BeurtGruppenDef getGruppierungsDef(Test t) {
        BeurtGruppe g = getGruppierung(t);
        return g!=null?g.getBeurtGruppenDef():null;
    }

    // Goes through getBeurteilungsart(Beurteilung), so here the group may come from the global
    // fallback scheme.
    public BeurtGruppe getGruppierung(Beurteilung b) {
        Beurteilungsart ba = getBeurteilungsart(b);
        if (ba==null) return null;
        else  return ba.getBeurtGruppe();
    }

    // Example: usedModes "[A, B]" becomes "A,B" and then the list [A, B]. An empty usedModes
    // yields a list with one empty string, and a null usedModes yields an empty list.
    public List<String> getShowTestModes() {
        if (showTestModes==null) {
            if (usedModes==null)
                showTestModes = new ArrayList<String>();
            else {
                // The stripped string is written back into usedModes, so the field's content
                // changes on the first call.
                usedModes = usedModes.replaceAll("\\[","").replaceAll("\\]","").replaceAll("\\s*","");
                // Arrays.asList returns a fixed-size list, so adding to or removing from the
                // returned list throws UnsupportedOperationException.
                showTestModes = Arrays.asList(usedModes.split(","));
            }
        }
        return showTestModes;
    }

    public void setShowTestModes(List<String> showTestModes) {
        this.showTestModes = showTestModes;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }
    public List<Beurteilungsart> getBeurteilungsarten() {
        return beurteilungsarten;
    }
    public void setBeurteilungsarten(List<Beurteilungsart> beurteilungsarten) {
        this.beurteilungsarten = beurteilungsarten;
    }
    public String getUsedModes() {
        return usedModes;
    }
    public void setUsedModes(String usedModes) {
        this.usedModes = usedModes;
    }

    public String getText() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public boolean isCalcNote() {
        return calcNote;
    }

    public void setCalcNote(boolean calcNote) {
        this.calcNote = calcNote;
    }



    public boolean isDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(boolean defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public String getGegenstaende() {
        return gegenstaende;
    }

    public void setGegenstaende(String gegenstaende) {
        this.gegenstaende = gegenstaende;
    }

    public String getSchulstufen() {
        return schulstufen;
    }

    public void setSchulstufen(String schulstufen) {
        this.schulstufen = schulstufen;
    }

    public boolean isSchowNotenSchueler() {
        return schowNotenSchueler;
    }

    public void setSchowNotenSchueler(boolean schowNotenSchueler) {
        this.schowNotenSchueler = schowNotenSchueler;
    }

    public BeurteilungsConfig getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(BeurteilungsConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public AnzeigeKatalog getAnzeigeKatalog() {
        return anzeigeKatalog;
    }

    public void setAnzeigeKatalog(AnzeigeKatalog anzeigeKatalog) {
        this.anzeigeKatalog = anzeigeKatalog;
    }

    public List<BeurtGruppe> getBeurtGruppen() {
        return beurtGruppen;
    }

    public void setBeurtGruppen(List<BeurtGruppe> beurtGruppen) {
        this.beurtGruppen = beurtGruppen;
    }

    public double getMinProzent() {
        return minProzent;
    }

    public void setMinProzent(double minProzent) {
        this.minProzent = minProzent;
    }

    public boolean isGruppierung() {
        return gruppierung;
    }

    public void setGruppierung(boolean gruppierung) {
        this.gruppierung = gruppierung;
    }

    public boolean isSummeLehrer() {
        return summeLehrer;
    }

    public void setSummeLehrer(boolean summeLehrer) {
        this.summeLehrer = summeLehrer;
    }

    /**
     * Erstellt das Objekt aus den Kindknoten eines XML-Knotens
     * @param n    XML-Knoten des Objektes
     * @param conf XML-Konfiguration
     */
    public BeurteilungsConfig(Node n, XMLconfig conf) {
        // Child elements are read in document order, and elements with unknown names are ignored.
        // Node types other than elements, such as whitespace text, are skipped.
        NodeList c = n.getChildNodes();
        // Collects group definitions as they appear. Each BeurteilungsArt element receives the
        // list built so far, so definitions must precede the grading types that refer to them.
        List<BeurtGruppenDef> gruppenDefs = new ArrayList<>();
        for (int i=0; i<c.getLength(); i++) {
            Node node = c.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (node.getNodeName().equals("BeurtGruppenDef"))      gruppenDefs.add(new BeurtGruppenDef(node, conf));
            // The id is taken from the XML as stored, so an imported scheme carries the exported
            // id.
            if (node.getNodeName().equals("id"))                   id = XMLnode.getIntNode(node);
            if (node.getNodeName().equals("name"))                 name = XMLnode.getCDataNode(node);
            if (node.getNodeName().equals("beschreibung"))         beschreibung = XMLnode.getCDataNode(node);
            // valueOf throws IllegalArgumentException when the stored name is not a constant of
            // AnzeigeKatalog.
            if (node.getNodeName().equals("anzeigeKatalog"))       anzeigeKatalog = AnzeigeKatalog.valueOf(XMLnode.getCDataNode(node));
            // The new Beurteilungsart receives this scheme as its owner and is appended, so XML
            // order becomes list order.
            if (node.getNodeName().equals("BeurteilungsArt"))      beurteilungsarten.add(new Beurteilungsart(node, conf, this, gruppenDefs));
            if (node.getNodeName().equals("usedModes"))            usedModes = XMLnode.getCDataNode(node);
            if (node.getNodeName().equals("calcNote"))             calcNote = XMLnode.getBooleanNode(node);
            if (node.getNodeName().equals("schowNotenSchueler"))   schowNotenSchueler = XMLnode.getBooleanNode(node);
            if (node.getNodeName().equals("gruppierung"))          gruppierung = XMLnode.getBooleanNode(node);
            if (node.getNodeName().equals("summeLehrer"))          summeLehrer = XMLnode.getBooleanNode(node);
            if (node.getNodeName().equals("defaultSchema"))        defaultSchema = XMLnode.getBooleanNode(node);
            if (node.getNodeName().equals("gegenstaende"))         gegenstaende = XMLnode.getCDataNode(node);
            if (node.getNodeName().equals("schulstufen"))          schulstufen = XMLnode.getCDataNode(node);
            if (node.getNodeName().equals("minProzent"))           minProzent = XMLnode.getDoubleNode(node);
        }
    }

    /**
     * Schreibt alle Informationen des Objektes samt umgebendem Tag als XML-Zeilen in einen Vector
     * @param xml Ziel der XML-Zeilen
     */
    @Override
    public void toXML(final Vector<String> xml, int tabs, XMLconfig conf) {
        // The output starts with the XMLTAG element, which the constructor's node n is expected to
        // represent.
        xml.add(XMLnode.tab(tabs) + "<" + XMLTAG +  ">\n");
        // Gathers each distinct group definition, first from the groups and then from the grading
        // types, using contains and therefore the definition's equals.
        List<BeurtGruppenDef> gruppenDefs = new ArrayList<>();
        for (BeurtGruppe gd : getBeurtGruppen())
            if (!gruppenDefs.contains(gd.getBeurtGruppenDef()))
                gruppenDefs.add(gd.getBeurtGruppenDef());
        for (Beurteilungsart ba: getBeurteilungsarten())
            try {
                if (!gruppenDefs.contains(ba.getBeurtGruppe().getBeurtGruppenDef()))
                    gruppenDefs.add(ba.getBeurtGruppe().getBeurtGruppenDef());
            } catch (Exception e) {};
        // Definitions are written before the grading types, which is the order the XML constructor
        // needs.
        for (BeurtGruppenDef gd:gruppenDefs)
            gd.toXML(xml, tabs+1, conf);

        xml.add(XMLnode.XMLInt(tabs+1, "id", id));
        xml.add(XMLnode.XMLCData(tabs+1, "name", name));
        xml.add(XMLnode.XMLCData(tabs+1, "beschreibung", beschreibung));
        // The enum is written by its name, which the constructor reads back with valueOf; a null
        // value leaves the tag out, so the default Kreisdarstellung applies on reading.
        if (anzeigeKatalog!=null)
            xml.add(XMLnode.XMLCData(tabs+1, "anzeigeKatalog", anzeigeKatalog.toString()));
        for (Beurteilungsart b : beurteilungsarten) b.toXML(xml, tabs+1, conf);
        xml.add(XMLnode.XMLCData(tabs+1, "usedModes", usedModes));
        xml.add(XMLnode.XMLBoolean(tabs+1, "calcNote", calcNote));
        xml.add(XMLnode.XMLBoolean(tabs+1, "schowNotenSchueler", schowNotenSchueler));
        xml.add(XMLnode.XMLBoolean(tabs+1, "gruppierung", gruppierung));
        xml.add(XMLnode.XMLBoolean(tabs+1, "summeLehrer", summeLehrer));
        xml.add(XMLnode.XMLBoolean(tabs+1, "defaultSchema", defaultSchema));
        xml.add(XMLnode.XMLCData(tabs+1, "gegenstaende", gegenstaende));
        xml.add(XMLnode.XMLCData(tabs+1, "schulstufen", schulstufen));
        xml.add(XMLnode.XMLDouble(tabs+1, "minProzent", minProzent));
        xml.add(XMLnode.tab(tabs) + "</" + XMLTAG +  ">\n");
    }
}
