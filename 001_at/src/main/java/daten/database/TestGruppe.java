/*
 * JPA entity for one group of a test: it holds an ordered list of test questions, nested
 * sub-groups (bereiche) that point back through parent, and the attempts made on it. Questions can
 * share a FragenGruppe. Grouping, point sums and the XML reader and writer all treat the questions
 * of one FragenGruppe as a single block. Cloning makes a deep copy of the sub-groups and
 * questions, resets the id and rebuilds the shared FragenGruppe links. Sub-groups find their test
 * through their parent, not through their own test field.
 */
package daten.database;

import at.letto.tools.LettoConfigDto;
import at.letto.tools.RegExp;
import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.stream.Collectors;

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
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.HasParent;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "testGruppe")
@NamedQueries({
        @NamedQuery(name = "TestGruppe.findAll", query = "SELECT t FROM TestGruppe t"),
        @NamedQuery(name = "TestGruppe.find", query = "SELECT t FROM TestGruppe t where t.id = :id"),
})
public class TestGruppe implements Serializable, Cloneable, HasParent<TestGruppe>, Selectable, XMLsaveable, TestTreeObject {
    public static final String XMLTAG = "TestGruppe";

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @ManyToOne
    @JoinColumn(name = "idTest")
    private Test test;

    @OneToMany(mappedBy = "gruppe", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    private List<TestVersuch> testVersuche = new ArrayList<>();

    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    private List<TestGruppe> bereiche = new ArrayList<>();

    @ManyToOne
    private TestGruppe parent;

    // Without annotations these fields are still persisted by JPA default mapping; getBereichsDef
    // formats both with two decimals.
    double prozentBereich;   // Prozentsatz, wieviel dieser Bereich zum gesamten Ergebnis beiträgt
    double prozentForPositiv; // Prozentsatz, damit dieser Bereich positiv wird


    /**
     * Eine TestGruppe kann Fragen aus verschiedenen Gruppen enthalten.
     */
    @OneToMany(mappedBy = "testGruppe", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn
    private List<TestFrage> testFragen = new ArrayList<>();

    @Column(length=100)
    private String gruppenName;

    //Konstruktoren
    public TestGruppe() { }

    @Override
    public String getName() {
        return gruppenName;
    }

    @Override
    public String getPath(User u) {
        // A test with several groups always appends the group name; a test with a single group
        // appends it only for a sub-group. Any exception, such as a missing test, yields an empty
        // path.
        try {
            if (getTest().getTestGruppe().size()>1)
                return getTest().getPath(u)+"/"+ gruppenName;
            else
                return isBereich() ? getTest().getPath(u)+"/"+ gruppenName : getTest().getPath(u);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return id+ "-"+gruppenName;
    }

    /*
     * liefert eine Liste von Listen mit Fragen,
     * die wiederum zu einer Gruppe von Fragen gehören bzw. als einzelne Frage
     */
    public List<List<TestFrage>> getFragenGruppierungen() {
        // LinkedHashMap keeps blocks in order of first appearance. Each ungrouped question gets
        // its own negative key (-1, -2, ...). Example: A(no group), B(group 5), C(group 5), D(no
        // group) gives keys -1:[A], 5:[B,C], -2:[D], returned as [[A],[B,C],[D]].
        LinkedHashMap<Integer, Vector<TestFrage>> groups = new LinkedHashMap<>();
        List<TestFrage> fragen;
        // When sub-groups exist, this group's own questions are ignored and the questions of all
        // sub-groups are joined in list order.
        if (bereiche.size()>0)
            fragen = bereiche.stream().flatMap(item -> item.testFragen.stream()).collect(Collectors.toList());
        else
            fragen = testFragen;
        int i=1;
        for (TestFrage f : fragen) {
            Vector<TestFrage> group;
            if (f.getGruppeVonFragen()==null)
                groups.put(-i++,group=new Vector());
            else if (groups.containsKey(f.getGruppeVonFragen().getId()))
                group = groups.get(f.getGruppeVonFragen().getId());
            else
                groups.put(f.getGruppeVonFragen().getId(),group = new Vector());
            group.add(f);
        }
        return new Vector(groups.values());
    }

    /*
     Abfragetechniken für Objekteklasse
     * */

    public static TestGruppe find (long id, EntityManager em) {
        // Clears the whole shared second-level cache, not just this entity, so the query reloads
        // from the database.
        em.getEntityManagerFactory().getCache().evictAll();
        return (TestGruppe)em.createNamedQuery("TestGruppe.find").setParameter("id",id).getSingleResult();
    }

    // Ungrouped questions add their points. A FragenGruppe counts once, as the points of its first
    // listed question times getAnzahl. Example: a 2-point single question plus a group with Anzahl
    // 3 whose first question is worth 4 gives 2+12=14. Only this group's own questions are summed,
    // not those of sub-groups.
    public double calcTestSum() {
        double sum = 0;
        Vector<FragenGruppe> groups = new Vector();
        for(TestFrage tf : testFragen) {
            if (tf.getGruppeVonFragen()==null)
                sum += tf.getPoints();
            else {
                // Vector.contains compares with FragenGruppe.equals, so this detects groups that
                // were already counted.
                if (groups.contains(tf.getGruppeVonFragen())) {
                    // schon berücksichtigt!
                } else {
                    groups.add(tf.getGruppeVonFragen());
                    sum += tf.getPoints()*tf.getGruppeVonFragen().getAnzahl();
                }
            }
        }
        return sum;
    }

    @Override
    public TestGruppe clone()  {
        TestGruppe clone = null;
        try {
            // super.clone is shallow, so each list is replaced before children are added;
            // otherwise the copy and the original would share and modify the same lists. parent
            // and test stay as in the original unless a clone overload sets them.
            clone = (TestGruppe) super.clone();
            clone.bereiche = new ArrayList<>();
            for (TestGruppe b : bereiche) {
                TestGruppe bn = b.clone();
                bn.setParent(clone);
                clone.bereiche.add(bn);
            }
            clone.testFragen = new ArrayList<>();
            for(TestFrage f : testFragen) {
                TestFrage fn = f.clone();
                fn.setParent(clone);
                clone.testFragen.add(fn);
            }
            clone.testVersuche = new ArrayList<>();
            // Id 0 lets the copy be persisted as a new row; attempts are deliberately left empty.
            clone.id=0;
            // FragenGruppe is cloned once per getNr value, so questions that shared a group in the
            // original also share one cloned group.
            HashMap<Integer,FragenGruppe> ber = new HashMap<>();
            clone.testFragen.forEach(tf-> {
                if (tf.getGruppeVonFragen()!=null) {
                    if (!ber.containsKey(tf.getGruppeVonFragen().getNr()))
                        ber.put(tf.getGruppeVonFragen().getNr(), tf.getGruppeVonFragen().clone());
                    tf.setGruppeVonFragen(ber.get(tf.getGruppeVonFragen().getNr()));
                }
            });
        } catch (CloneNotSupportedException e) {}
        return clone;
    }

    public TestGruppe clone(TestGruppe parent) {
        TestGruppe dest = clone();
        dest.parent = parent;
        return dest;
    }

    public TestGruppe clone(Test t) {
        TestGruppe dest = clone();
        // The null check covers clone() returning null when CloneNotSupportedException is
        // swallowed.
        if (dest != null) {
            dest.test = t;
        }
        return dest;
    }

    // copy von source nach dest mit Zuweisung to dest als parent !!
    public static TestGruppe copyX(TestGruppe source, TestGruppe dest) {
        dest.id = 0;
        dest.gruppenName = source.gruppenName;
        for(TestFrage f : source.testFragen)
            dest.testFragen.add(f.clone(dest));
        return dest;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Test getTest() {
        // A sub-group takes its parent's test field; this looks up one level only.
        return isBereich() ? parent.test : test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public List<TestVersuch> getTestVersuche() {
        return testVersuche;
    }

    public void setTestVersuche(List<TestVersuch> testVersuche) {
        this.testVersuche = testVersuche;
    }

    public List<TestFrage> getTestFragen() {
        return testFragen;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==null)
            return false;
        if (getClass()!=obj.getClass())
            return false;
        TestGruppe q = (TestGruppe)obj;
        // If the other object has id 0, equality falls back to identity, because unsaved groups
        // have no distinguishing id. Otherwise groups are equal by id alone.
        if (q.id==0)
            return super.equals(obj);
        return ((q.getId()==id));
    }

    @Override
    public int hashCode() {
        // hashCode combines id and test.
        return  Objects.hash(id,test);
    }

    // Keeps the first TestFrage for each Question id and removes every later one. The removed
    // entries are returned.
    public ArrayList<TestFrage> removeDoubleQuestions () {
        ArrayList<TestFrage> rem = new ArrayList<>();
        HashMap<Long,Long> m = new HashMap<>();
        for (TestFrage d : getTestFragen()) {
            long id = d.getQuestion().getId();
            if (!m.containsKey(id)) m.put(id,id);
            else rem.add(d);
        }
        getTestFragen().removeAll(rem);
        return rem;
    }

    public String containsQuestions(Question[] questions) {
        // Returns an icon class: check when all questions are present, zoomin when some are,
        // radio-off when none are, and "" for a null or empty array. Matching uses Question.equals
        // through List.contains.
        if (questions==null || questions.length==0) return "";
        boolean oneFound = false;
        boolean allFound = true;
        List<Question> testQuestions = getQuestions();
        for (Question q : questions) {
            if (testQuestions.contains(q))
                oneFound = true;
            else
                allFound = false;
        }
        if (allFound) return "ui-icon-check";
        return oneFound ? "ui-icon-zoomin" : "ui-icon-radio-off";
    }

    public List<Question> getQuestions() {
        ArrayList<Question> qList = new ArrayList<Question>();
        for (TestFrage frage : testFragen) {
            qList.add(frage.getQuestion());
        }
        return qList;
    }

    public void setTestFragen(List<TestFrage> testFragen) {
        this.testFragen = testFragen;
    }

    public String getGruppenName() {
        return gruppenName;
    }

    public String getAbkName() {
        // Builds first character, a dot, then the last two characters, e.g. "Gruppe 12" gives
        // "G.12". The name needs at least two characters.
        if (gruppenName==null) return "";
        return gruppenName.substring(0,1)+"."+ gruppenName.substring(gruppenName.length()-2);
    }

    /**
     * wandelt die Zahlen im Gruppennamen in Buchstaben um (1=A, 2=B, ..., 27=AA)
     */
    public String getGruppenBuchstabe() {
        String ret = "";
        // Each digit run is converted in bijective base 26. Example: 28 gives (27%26)+65='B',
        // n=27/26=1, then (0%26)+65='A', so "AB". Each run's letters are prepended to the result,
        // so "1 und 2" yields "BA".
        for (MatchResult r : RegExp.findMatches("(\\d+)", gruppenName)) {
            String nr = r.group(1);
            if (nr.length() > 0) {
                int n = Integer.parseInt(nr);
                do {
                    char[] c = Character.toChars((n - 1) % 26 + 65);
                    ret = Character.toString(c[0]) + ret;
                    n = (n - 1) / 26;
                } while (n > 0);
            }
        }
        return ret;
    }

    public void setGruppenName(String gruppenName) {
        this.gruppenName = gruppenName;
    }

    public String getGruppenFarbe() {
        // The colour depends on this group's position in the test's group list; indexOf uses
        // equals. A group not found (-1) or past index 3 is black.
        switch (test.getTestGruppe().indexOf(this)) {
            case 0: return "green";
            case 1: return "red";
            case 2: return "blue";
            case 3: return "magenta";
            default:return "black";
        }
    }

    // Reads child elements: id, GruppeVonFragen blocks whose questions are linked to a new
    // FragenGruppe and to this group, and standalone TestFrage elements. A TestFrage that fails to
    // parse is skipped silently. Questions are added in document order.
    public TestGruppe(Test parent, Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
        NodeList c = n.getChildNodes();
        test=parent;
        for (int i=0;i<c.getLength();i++) {
            Node node = c.item(i);
            if (node.getNodeType()==Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")) id = XMLnode.getIntNode(node);
                // neue Gruppenstruktur
                if (node.getNodeName().equals("GruppeVonFragen")) {
                    FragenGruppe fragenGruppe = new FragenGruppe(node,conf,lettoConfigDto);
                    for (TestFrage testFrage : fragenGruppe.getTestFragen()) {
                        testFrage.setGruppeVonFragen(fragenGruppe);
                        testFragen.add(testFrage);
                        testFrage.setTestGruppe(this);
                    }
                }
                try {
                    if (node.getNodeName().equals("TestFrage"))
                        testFragen.add(new TestFrage(this, node, conf, lettoConfigDto));
                } catch (Exception e) {}
            }
        }
    }


    /**
     * schreibt die TestGruppe ins XML Format. Bestandteil der Aufgaben XML Ausgabe
     *
     * @param xml - Vector, dem eingetragen werden soll
     * @param tabs - anzahl der Einrückungen in der Ausgabe
     * @param conf - grobe Konfiguration
     */
    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        // The id is always written as 0, so an imported group is treated as new.
        xml.add(XMLnode.XMLInt(tabs+1,"id",0));

        // Fragengruppen sammeln, jede Gruppe wird nur einmal ausgegeben
        Map<Integer,FragenGruppe> gruppen = new LinkedHashMap<>();
        // FragenGruppe blocks are collected by id in order of first appearance and written before
        // all ungrouped questions. If grouped and ungrouped questions were interleaved, reading
        // the XML back puts them in a different order.
        for (TestFrage tf : testFragen) {
            if (tf.getGruppeVonFragen()!=null) {
                FragenGruppe gr = tf.getGruppeVonFragen();
                if (!gruppen.containsKey(gr.getId())) gruppen.put(gr.getId(),gr);
            }
        }
        for (FragenGruppe gr : gruppen.values()) {
            xml.add(XMLnode.tab(tabs+1)+"<GruppeVonFragen>\n");
            xml.add(XMLnode.XMLInt(tabs+1,"GruppeAnzahl",gr.getAnzahl()));
            xml.add(XMLnode.XMLInt(tabs+1,"GruppeNr",gr.getNr()));
            testFragen.stream().filter(tf -> tf.getGruppeVonFragen()!=null && tf.getGruppeVonFragen().getId() == gr.getId()).forEach(tf -> tf.toXML(xml,tabs+2,conf));
            xml.add(XMLnode.tab(tabs+1)+"</GruppeVonFragen>\n");
        }
        for (TestFrage tf : testFragen) {
            if (tf.getGruppeVonFragen()==null)
                tf.toXML(xml, tabs + 1, conf);
        }
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }

    public String getFullName() {
        // Without a LehrerKlasse this returns only the activity's name and date. Otherwise the
        // format is "Klasse(Schuljahr) : Kuerzel-User : nameDate".
        Activity act = getTest().getActivity();
        LehrerKlasse lk = act.getLehrerKlasse();
        if (lk==null) return act.getNameDate();
        Klasse k = lk.getKlasse();
        return k.getName() +"("+k.getSchuljahr().getName()+") : "+ lk.getGegenstand().getKuerzel() + "-" + lk.getUser().getName() +" : " + act.getNameDate();
    }

    public String getText() {
        return toString();
    }

    public boolean isBereich() {
        // A group is a sub-group exactly when a parent is set.
        return getParent()!=null;
    }

    public String getBereichsDef() {
        // %.2f follows the default locale. Replacing commas makes the decimal point fixed, e.g.
        // "Teil1-40.00-50.00" even under a German locale. Commas in the name are replaced as well.
        return String.format("%s-%.2f-%.2f", gruppenName, prozentBereich, prozentForPositiv).replaceAll(",",".");
    }

    public String getBereichsDefinitions() {
        // Sub-group definitions are joined with "*" in list order.
        return bereiche.stream().map(g -> g.getBereichsDef()).collect(Collectors.joining("*"));
    }

    public List<TestGruppe> getBereiche() {
        return bereiche;
    }

    public void setBereiche(List<TestGruppe> bereiche) {
        this.bereiche = bereiche;
    }

    @Override
    public TestGruppe getParent()                { return parent; }

    @Override
    public void setParent(TestGruppe parent)     { this.parent = parent; }


    public double getProzentBereich() {
        return prozentBereich;
    }

    public void setProzentBereich(double prozentBereich) {
        this.prozentBereich = prozentBereich;
    }

    public double getProzentForPositiv() {
        return prozentForPositiv;
    }

    public void setProzentForPositiv(double prozentForPositiv) {
        this.prozentForPositiv = prozentForPositiv;
    }
}
