/*
 * Persists a weighted grading group within a BeurteilungsConfig, tied to a BeurtGruppenDef that
 * supplies its display text and owning the Beurteilungsart entries mapped by their beurtGruppe
 * field. The constructor taking a parent registers the group in that parent's list, and clone
 * copies weight and definition into such a registered group. XML stores only id and weight.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "beurtGruppe")
public class BeurtGruppe implements Serializable, Selectable, XMLsaveable {

    public static final String XMLTAG = "BeurtGruppe";

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @ManyToOne
    private BeurtGruppenDef beurtGruppenDef;

    @ManyToOne
    private BeurteilungsConfig beurteilungsConfig;

    @OneToMany(mappedBy = "beurtGruppe")
    @CascadeOnDelete
    private List<Beurteilungsart> beurteilungsarten = new ArrayList<Beurteilungsart>();

    /**
     * Weight of the group; new groups start at 1.
     */
    private double gewichtung = 1;

    public BeurtGruppe() {
    }

    /**
     * Adds itself to the parent's group list; a null parent leaves the group unattached.
     */
    public BeurtGruppe(BeurteilungsConfig parent) {
        this.beurteilungsConfig = parent;
        if (parent != null) parent.getBeurtGruppen().add(this);
    }

    /**
     * The copy is registered with the given parent but gets no id and no Beurteilungsarten.
     */
    public BeurtGruppe clone(BeurteilungsConfig parent) {
        BeurtGruppe dest = new BeurtGruppe(parent);
        copy(this, dest);
        return dest;
    }

    /**
     * Copies only weight and definition; id, config and Beurteilungsarten of dest are left as they
     * are.
     */
    public static void copy(BeurtGruppe src, BeurtGruppe dest) {
        dest.gewichtung = src.gewichtung;
        dest.beurtGruppenDef = src.beurtGruppenDef;
    }

    /**
     * Display text from the definition, or an empty string when none is set.
     */
    public String getText() {
        if (beurtGruppenDef == null) return "";
        return beurtGruppenDef.getGruppe();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BeurtGruppe b = (BeurtGruppe) obj;
        // When either side is unsaved, comparison falls back to config, weight and definition.
        if (b.id == 0 || id == 0) {
            return Objects.equals(b.beurteilungsConfig, beurteilungsConfig)
                    && b.gewichtung == gewichtung
                    && Objects.equals(b.beurtGruppenDef, beurtGruppenDef);
        }
        return b.getId() == id;
    }

    @Override
    public int hashCode() {
        // Every instance has the same hash, so groups equal by id or by fields always share a
        // hash; lookups in hash collections therefore fall back to equals.
        return getClass().hashCode();
    }

    @Override
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public BeurtGruppenDef getBeurtGruppenDef() {
        return beurtGruppenDef;
    }
    public void setBeurtGruppenDef(BeurtGruppenDef beurtGruppenDef) {
        this.beurtGruppenDef = beurtGruppenDef;
    }

    public BeurteilungsConfig getBeurteilungsConfig() {
        return beurteilungsConfig;
    }
    public void setBeurteilungsConfig(BeurteilungsConfig beurteilungsConfig) {
        this.beurteilungsConfig = beurteilungsConfig;
    }

    public List<Beurteilungsart> getBeurteilungsarten() {
        return beurteilungsarten;
    }
    public void setBeurteilungsarten(List<Beurteilungsart> beurteilungsarten) {
        this.beurteilungsarten = beurteilungsarten;
    }

    public double getGewichtung() {
        return gewichtung;
    }
    public void setGewichtung(double gewichtung) {
        this.gewichtung = gewichtung;
    }

    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        xml.add(XMLnode.XMLInt(tabs+1,"id",id));
        xml.add(XMLnode.XMLDouble(tabs+1,"gewichtung", gewichtung));
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }

    /**
     * Reads id and weight from child elements and ignores the rest; config and definition stay
     * null.
     */
    public BeurtGruppe(Node n, XMLconfig conf) {
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node node = c.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")) id = XMLnode.getIntNode(node);
                if (node.getNodeName().equals("gewichtung")) gewichtung = XMLnode.getDoubleNode(node);
            }
        }
    }


}
