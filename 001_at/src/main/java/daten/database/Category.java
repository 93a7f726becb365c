/*
 * Models a persisted tree of question categories, where each node holds a name, a school id, a
 * parent link, ordered child categories, its questions, and settings such as unit correction and
 * competences. Lookups for unit-correction text, user rights and competences climb the parent
 * chain until a node supplies a value, and some fall back to global configuration. Tree edits
 * merge children by name, and questions get renamed until their names are unique within a node.
 * The same tree is read from and written to XML in several layouts. It is also rendered to LaTeX
 * once per dataset and then compiled to a file.
 */
package daten.database;

import at.letto.data.dto.enums.UserRights;
import at.letto.data.dto.enums.UserRightsModes;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.Level;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;
import at.letto.tools.threads.LettoTimer;

import daten.moodle.MoodleCategoryException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.Conf;
import letto.xml.XMLconfig;
import letto.xml.XMLnode.XMLMODE;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static at.letto.tools.Cmd.GenerateFile;
import static at.letto.tools.tex.Tex.stringToTex;
import static letto.xml.XMLnode.NodeImportCData;
import static letto.xml.XMLnode.NodeImportInt;
import static letto.xml.XMLnode.XMLCData;
import static letto.xml.XMLnode.XMLInt;
import static letto.xml.XMLnode.tab;

/**
 * Root categories have no parent row, which is what findRoot selects. findNameParent uses LIKE, so
 * a name passed to it may carry SQL wildcards.
 */
@Entity
@Table(name = "category")
@NamedQueries({
    @NamedQuery(name = "Category.findAll", query = "SELECT c FROM Category c"),
    @NamedQuery(name = "Category.findMain", query = "SELECT c FROM Category c where c.parent.parent.id = null"),
    @NamedQuery(name = "Category.findRoot", query = "SELECT c FROM Category c where c.parent.id = null"),
    @NamedQuery(name = "Category.find", query = "SELECT c FROM Category c where c.id = :id"),
    @NamedQuery(name = "Category.findNameParent", query = "SELECT c FROM Category c where c.name like :name and c.parent.id = :parent")
})
public class Category implements Serializable, Selectable, Comparable<Category>, TreeView, XMLsaveable, TexPrintable {

    // Used as the element name both when writing XML and when matching child elements while
    // reading it back, so both sides must agree on it.
    public static final String XMLTAG = "category";

    private static final long serialVersionUID = 1L;

    // Stays 0 until the provider assigns a value on persist. equals and CategoryNameComparator
    // rely on 0 meaning not yet stored.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    /**
     * Id der Schule
     */
    private int idSchool;

    private String name = "";

    /**
     * Einheitenkorrekturtext, wenn Einheitenkorrektur möglich ist
     */
     @Lob
    private String einheitenKorrText = "";
    // A null value means inherit from the parent; findEinheitenKorr stops at the first non-null
    // value up the chain. Because the default is false, a category only defers to its parent once
    // this is set to null.
    private Boolean einheitenKorr = false;
    
    /**
     * internen Rechner verwenden
     */
    private boolean useInternalCalc = false;

    /**
     * private Categorie
     */
    private boolean privateCategory = false;
    
    // Mapped to column idParent. A null parent marks a root, and getPath, getParentPath and the
    // rights lookups stop climbing there.
    @ManyToOne
    @JoinColumn(name = "idParent")
    private Category parent;

    /**
     * Alle Subategories
     */
    @OneToMany(mappedBy = "parent",cascade = {CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REFRESH})
    @OrderColumn
    private List <Category> categories = new ArrayList<Category>();

    /**
     * MoodleCategorierechte User/Lehrer
     */
    @OneToMany(mappedBy = "category",cascade = { CascadeType.ALL }, orphanRemoval=true)
    @CascadeOnDelete
    @OrderColumn
    private List <MoodleRechte>rechte = new ArrayList<>();

    /**
     * Kompetenzen dieser Kategorie
     */
    @ManyToMany
    @JoinColumn(name = "ID")
    @OrderColumn
    private List<Kompetenz> kompetenzen = new ArrayList<Kompetenz>();

    /**
     * Kompetenz dieser Kategorie
     */
    @ManyToOne
    private Kompetenz komp;

    /**
     * Klasse in der die Kategorie das erste mal eingesetzt wird
     */
    @Enumerated(EnumType.ORDINAL)
    private Level level = Level.Grundlagen;

    /**
     * Eine Kategorie gehört zu 0,1 oder mehr Gegenstände
     */
    @ManyToMany(cascade=CascadeType.ALL)
    @JoinColumn(name = "ID")
    @CascadeOnDelete
    @OrderColumn
    private List<Gegenstand> gegenstaende = new ArrayList<Gegenstand>();

    /**
     * Alle Fragen (alte Zuordnung)
     */
    @ManyToMany
    @JoinColumn(name = "ID")
    @OrderColumn
    private List <Question> questions = new ArrayList<Question>();

    // Returns the older many-to-many question list, which is not the list getQuestions returns.
    // Only clone and set copy it.
    public List<Question> getQuestionsOld() {
        return questions;
    }

    /**
     * Alle Fragen dieser Kategorie
     */
    @OneToMany(mappedBy = "category", cascade = CascadeType.ALL)
    @OrderColumn
    private List<Question> questionList = new ArrayList<Question>();

    /**
     * Schulen in der diese Kategorie verwendet wird
     */
    @ManyToMany(mappedBy = "categories",cascade = CascadeType.ALL)
    private List<Schule> schulen = new ArrayList<Schule>();
    
    /**
     * Globale Kategorie
     */
    private boolean globalCategory = false;


    // **********************************************************************
    // Constructer
    // **********************************************************************
    public Category() {
        // Guarantees a non-null name, so path building and name comparisons work on a freshly
        // built instance.
        name = "";
        idSchool = 0;
    }

    // Unlike the Schule variant, this does not add the new category to the parent's child list.
    // The caller must link it, for example via addCategory.
    public Category(String name, Category parent, int idSchool) {
        this.parent = parent;
        this.name = name;
        this.idSchool = idSchool;
    }

    // Registers itself in the parent's child list. The school id stays 0 when no school is given.
    public Category(String name, Category parent, Schule s) {
        this.parent = parent;
        this.name = name;
        if (parent != null)
            parent.getCategories().add(this);
        if (s != null)
            idSchool = s.getId();
    }

    // ****************************************************************************
    // TreeView Interface
    // ****************************************************************************
    
    public String getText() {
        return getName();
    }

    // Hands out the live child list, cast unchecked to the interface type, so changes through it
    // alter this category's children.
    @Override
    public List<TreeView> getTreeChildren() {
        List<? extends TreeView> children = getCategories();
        return (List<TreeView>) children;
    }

    // ****************************************************************************
    // TXT XMLSaveable Interface
    // ****************************************************************************

    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        // Produces exactly the same output as toLettoXML and ignores the configuration argument.
        xml.add(tab(tabs) + "<" + Category.XMLTAG + ">\n");
        xml.add(XMLCData(tabs + 1, "name", name));
        xml.add(XMLInt(tabs + 1, "idSchule", idSchool));
        for (Question q : getQuestions()) { // Eigene Fragen
            xml.add(q.toLettoXML(tabs + 1));
        }
        for (Category c : getCategories()) { // Kategorien
            c.toLettoXML(xml, tabs + 1);
        }
        xml.add(tab(tabs) + "</" + Category.XMLTAG + ">\n");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Category u = (Category) obj;
        // An unsaved category (id 0) matches another with the same category path, otherwise it
        // falls back to identity. Saved categories match by id alone.
        if (id == 0) {
            if (u.getCategoryPath().equals(getCategoryPath())) {
                return true;
            } else {
                return super.equals(obj);
            }
        } else {
            return (u.getId() == id);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the parent too, which in turn hashes its own parent, so the cost grows with the
        // depth of the tree.
        return Objects.hash(id, name, parent);
    }

    @Override
    public String toString() {
        return name;
    }

    // Orders by name only, so two categories with equal names compare as 0 even when their ids
    // differ.
    @Override
    public int compareTo(Category o) {
        return getName().compareTo(o.getName());
    }

    public static class CategoryNameComparator implements Comparator<Category> {

        @Override
        public int compare(Category a, Category b) {
            // Equal ids count as the same entry before names are compared, so two unsaved
            // categories (both id 0) with different names still compare as 0.
            if (a.getId() == b.getId()) {
                return 0;
            }
            return a.getName().compareTo(b.getName());
        }

    }

    /**
     * Sucht eine Kategorien in der Datenbank nach Id
     */
    public static Category findId(long id, EntityManager em) {
        // Both an empty result and a result with more than one row end in a null return, so
        // callers cannot tell these cases apart.
        Category c = null;
        try {
            c = (Category) em.createNamedQuery("Category.find")
                    .setParameter("id", id)
                    .getSingleResult();
        } catch (NoResultException ex) {
        } catch (NonUniqueResultException ex) {
        }
        return c;
    }

    /**
     * Sucht nach dem Text zur Einheitenkontrolle
     */
    public String findEinheitenKorrText() {
        // Walks from this category up to the root and returns the first non-empty text. For
        // example, an empty text here and "m/s" on the parent yields "m/s".
        for (Category par = this; par != null; par = par.parent) {
            if (par.einheitenKorrText != null && par.einheitenKorrText.length() > 0 ) {
                return par.einheitenKorrText;
            }
        }
        // Used only when no category in the chain has text of its own.
        final String korr = Conf.Get("datasetDefault");
        return korr;
    }

    /**
     * Findet die Einheitenkorrektur in der Kategorienhierarchie,
     * sonst wird die globale Einstellung verwendet
     */
    public boolean findEinheitenKorr() {
        for (Category par = this; par != null; par = par.parent) {
            if (par.einheitenKorr != null) {
                return par.einheitenKorr;
            }
        }
        // The global switch counts as on only when the setting is exactly "1".
        return (Conf.Get("EinheitenKorr").equals("1"));
    }
    
    /**
     * Sucht rekursiv die Userrights zu einer Kategorie für einen User
     */
    public UserRights searchUserRights(User u, UserRightsModes mode) {
        // Only this category's own rights entries are checked. The first entry for the user
        // decides the answer, and parents are consulted only if no entry matches the user.
        for (MoodleRechte r : getRechte()) {
            if (r.getUser().equals(u)) {
                // The cases fall through. With Change, any of the change, delete or insert flags
                // grants the right; with Delete, the delete or insert flag; with Insert, only the
                // insert flag.
                switch (mode) {
                    case Change:
                        if (r.getQChange()) {
                            return UserRights.RightGranted;
                        }
                    case Delete:
                        if (r.getQDelete()) {
                            return UserRights.RightGranted;
                        }
                    case Insert:
                        if (r.getQInsert()) {
                            return UserRights.RightGranted;
                        }
                        break;
                    default:
                        break;
                }
                // A matching entry without the needed flag ends the search here and does not ask
                // the parent.
                return UserRights.NoRights;
            }
        }
        if (parent != null) {
            return parent.searchUserRights(u, mode);
        }
        return UserRights.NoRights;
    }

    /**
     * Sucht in einer Kategorie rekursiv nach der hierarchisch nächsten
     * Kompetenz
     */
    public List<Kompetenz> searchKompetenzen() {
        // Starts from the nearest own competence list found up the chain, which for an ancestor
        // already includes that ancestor's question links.
        List<Kompetenz> kompetenzen=searchKompetenzenRek();
        // Liste der Kompetenzenlinks ergänzen
        for (Question q : getQuestions()) {
            for (SubQuestion sq : q.getSubQuestions()) {
                for (KompetenzSubquestion kl : sq.getKompetenzenLink()) {
                    // Adds each link at index 0 unless already present, so competences found later
                    // end up nearer the front.
                    if (!kompetenzen.contains(kl.getKompetenz()) )
                        kompetenzen.add(0, kl.getKompetenz());
                }
            }
        }
        return kompetenzen;
    }

    // Returns this category's own competence list, or the nearest ancestor's list, or an empty
    // list when none is found.
    private List<Kompetenz> searchKompetenzenRek() {
        // When this category has its own competences, a copy of that list is returned, so
        // searchKompetenzen extends the copy and not the stored field.
        if (kompetenzen.size() > 0) {
            // Because searchKompetenzen extends the returned list, handing out the field itself
            // would alter the stored relation.
            return new ArrayList<Kompetenz>(kompetenzen);
        }
        if (parent != null) {
            return parent.searchKompetenzen();
        }
        return new ArrayList<Kompetenz>();
    }
    
    /**
     * Sucht in der Kategorienhierarchie die übergeordnete Kategorie mit dem
     * Namen des Users und liefert deren Kompetenzen
     */
    public List<Kompetenz> searchKompetenzenThema(User u) {
        // Only ancestors are matched, never this category itself. The method returns null when no
        // ancestor's name equals the user's name exactly, including case.
        if (parent != null) {
            if (parent.getName().equals(u.getName())) {
                return parent.searchKompetenzen();
            } else {
                return parent.searchKompetenzenThema(u);
            }
        }
        return null;
    }

    /**
     * Rechte eines Users prüfen
     */
    public UserRights checkRights(User u, Question q, UserRightsModes mode, EntityManager em) {
        if (u == null) {
            return UserRights.NoRights;
        }
        // The comparison is case-insensitive because both the path and the user name are
        // lowercased. For example, the path "Math/Alice/Algebra" splits into three segments.
        String path = getCategoryPath().toLowerCase();
        String[] p = path.split("/");
        // A path with fewer than two segments, such as a top-level "Math" or an empty path, is
        // reported as a main category before any user checks.
        if (p.length < 2) {
            return UserRights.MainCategory;
        }
        String userName = u.getName() == null ? "" : u.getName().toLowerCase();
        boolean userFolder = false;
        if (userName.length() > 0) {
            // Any segment equal to the user's name marks a personal folder. For example, user
            // "alice" owns everything below "Math/Alice".
            for (String segment : p) {
                if (segment.equals(userName)) {
                    userFolder = true;
                    break;
                }
            }
        }
        if (userFolder) {
            // Inside the user's folder, a question created by another user id is reported
            // separately from the user's own questions.
            if (q != null && u.getId() != q.getIdUser()) {
                return UserRights.Owner_foreign_Question;
            } else {
                return UserRights.Owner;
            }
        } else {
            // Outside a personal folder, rights come from the rights entries of this category or
            // its ancestors.
            return searchUserRights(u, mode);
        }
    }

    // Returns n spaces, which print uses for indentation.
    private String getLeerzeichen(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(" ");
        }
        return b.toString();
    }

    public void print() {
        System.out.println(getCategoryQuestionNames(0));
    }

    // Writes one line per category, indented by three spaces per level, listing its question names
    // with a trailing comma each, then recurses into the children.
    private String getCategoryQuestionNames(int ebene) {
        StringBuilder b = new StringBuilder();
        b.append(getLeerzeichen(ebene * 3));
        b.append(getName() + ": [");
        for (Question q : getQuestions()) {
            b.append(q.getName() + ",");
        }
        b.append("]\n");
        for (Category c : categories) {
            b.append(c.getCategoryQuestionNames(ebene + 1));
        }
        return b.toString();
    }

    // Compares with the question's MD5 value as the receiver, so a question without one would fail
    // here. Only direct questions are searched.
    public Question findQuestionMD5(String md5) {
        for (Question q : getQuestions()) {
            if (q.getMd5().equals(md5)) {
                return q;
            }
        }
        return null;
    }

    public Category findSubCategory(String name) {
        for (Category c : categories) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public Question findQuestionId(long id) {
        // Ids of 0 or below are never matched, since unsaved questions carry id 0.
        if (id <= 0) {
            return null;
        }
        for (Question q : getQuestions()) {
            if (q.getId() == id) {
                return q;
            }
        }
        return null;
    }

    public void removeEmptyRootCateg() {
        Category findRoot = this;
        // Climbs while the parent has a non-empty path. For example, with an unnamed root above A
        // above B, calling on B stops at A and detaches A from the unnamed root.
        while (findRoot.getParent() != null && findRoot.getParent().getPath().length() != 0) {
            findRoot = findRoot.getParent();
        }
        // Only the child's parent link changes; the former parent's child list still holds it.
        findRoot.setParent(null);
    }

    // Each category in subcat gets s's school id and this as its parent, but is appended to the
    // list of the parent argument, which may be a different category.
    public void addChildren(Category parent, Vector<Category> subcat, Schule s) {
        for (Category c : subcat) {
            c.idSchool = s.getId();
            c.parent = this;
            parent.categories.add(c);
        }
    }

    // Joins names from the root down with "/". A single leading slash, which appears when the root
    // name is empty, is removed; for example "" → A → B gives "/A/B", then "A/B".
    public String getPath() {
        String path = getName();
        Category p = this;
        while (p.getParent() != null) {
            p = p.getParent();
            path = p.getName() + "/" + path;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.trim();
    }

    // Counts ancestors, so a root returns 0 and a direct child of a root returns 1.
    public int getParentCount() {
        int i = 0;
        Category c = this;
        while ((c = c.getParent()) != null) {
            i++;
        }
        return i;
    }

    // A same-named child absorbs the incoming subtree. Its subcategories are merged recursively
    // and its questions go through addQuestion, and the existing child is returned instead of the
    // argument.
    public Category addCategory(Category category) {
        for (Category c : categories) {
            if (c.getName().equals(category.getName())) {
                for (Category sc : category.getCategories()) {
                    c.addCategory(sc);
                }
                for (Question sq : category.getQuestions()) {
                    c.addQuestion(sq);
                }
                return c;
            }
        }
        // Only a category with a new name is attached, and its parent link is set to this.
        getCategories().add(category);
        category.setParent(this);
        return category;
    }

    // Detaches both ways: the child leaves the list and loses its parent link.
    public Category removeCategory(Category category) {
        getCategories().remove(category);
        category.setParent(null);
        return category;
    }

    // Repairs parent links through the whole subtree, for example after lists were assigned
    // directly or after clone.
    public void setSubParents() {
        for (Category c : categories) {
            c.setParent(this);
            c.setSubParents();
        }
    }

    // Returns the live question list mapped by the question's category, not the older list from
    // getQuestionsOld.
    public List<Question> getQuestions() {
        return questionList;
    }

    public void setQuestions(List<Question> questions) {
        questionList = questions;
    }

    /**
     * Fragt ab ob Categorie schon existiert . Wenn ja wird sie verwendet wenn
     * nein wird eine neue angelegt.
     *
     * @param name - Name der hinzuzufügenden Category
     * @return - Neus obj, bzw. gefundener Eintrag
     * @throws MoodleCategoryException wenn der Name einen Pfad enthält
     */
    public Category addCategory(String name, Category parent) throws MoodleCategoryException {
        return addCategory(name, parent, false);
    }

    public Category addCategory(String name, Category parent, boolean add) throws MoodleCategoryException {
        String ca = getCategoryPath();
        if (ca.length() > 0) {
            ca += "/";
        }
        // Rejects slashes so a name cannot describe a nested path.
        if (name.contains("/")) {
            throw new MoodleCategoryException("Category nur ohne Pfad zulässig!!");
        }
        // With add false, an existing child of that name is reused. With add true, a second child
        // of the same name is always created.
        if (existSubcat(name) && !add) {
            return getSubcat(name);
        } else {
            // The new category is appended to this category's children but receives the parent
            // argument as its parent and that parent's school id, so the argument must not be
            // null.
            Category cat = cloneType(name, parent, parent.idSchool);
            getCategories().add(cat);
            return cat;
        }
    }

    /**
     * Fügt eine bestehende Kategorie hinzu - existiert eine gleichnamige,
     * wird sie an derselben Stelle ersetzt.
     */
    public void addCategoryExisting(Category ins) {
        String sc = ins.getName();
        int i = 0;
        // Keeps the position: for example, replacing "B" in [A, B, C] yields [A, ins, C].
        for (Category c : categories) {
            if (c.getName().equals(sc)) {
                // Changing the list during the loop works only because the method returns right
                // after, before the iterator advances again.
                categories.remove(c);
                categories.add(i, ins);
                return;
            } else {
                i++;
            }
        }
        categories.add(ins);
    }

    /**
     * erzeugt eine Neue Category mit einem neuen subarray und zeigt anf
     * existierende Questions
     */
    @Override
    public Category clone() {
        // The subtree is copied deeply, but each copied child keeps its parent link to the
        // original category. The old question list is shared, and the new category starts with an
        // empty current question list.
        Category ret = new Category(getName(), parent, idSchool);
        ret.questions = questions;
        ret.categories = new ArrayList <Category>();
        for (Category c : categories) {
            ret.categories.add(c.clone());
        }
        ret.id = id;
        ret.idSchool = idSchool;
        ret.name = name;
        ret.parent = parent;
        return ret;
    }

    /**
     * erzeugt eine neue Instanz der Klasse Category ohne Questions. Parent wird
     * gesetzt und die id übernommen.
     */
    public Category cloneNoQuestions(Category parent, User u) {
        // The user's id is stored as the school id of the copy. Each child is copied with this
        // original category as its parent.
        Category ret = new Category(getName(), parent, u.getId());
        ret.categories = new ArrayList<Category>();
        for (Category c : categories) {
            ret.categories.add(c.cloneNoQuestions(this, u));
        }
        ret.id = id;
        return ret;
    }

    // Creates a detached category whose last argument becomes the school id. It is not added to
    // the parent's child list.
    public Category cloneType(String name, Category parent, int idUser) {
        return new Category(name, parent, idUser);
    }

    // Copies references, not lists, so both categories afterwards share the same child list and
    // old question list. The name, parent and current questions stay as they were.
    public void set(Category c) {
        categories = c.categories;
        id = c.id;
        idSchool = c.idSchool;
        questions = c.questions;
    }

    // With recurse true, this adds up the questions of the whole subtree; otherwise it counts only
    // this category's own questions.
    public int getQuestionAnzahl(boolean recurse) {
        int anz = getQuestions().size();
        if (recurse) {
            for (Category cat : getCategories()) {
                anz += cat.getQuestionAnzahl(recurse);
            }
        }
        return anz;
    }

    public int getSubcatAnzahl() {
        return categories.size();
    }

    // Each level consumes one unit of maxDepth, even when that ancestor's name is empty and left
    // out. For A → B → C, calling on C with maxDepth 1 gives "B/", and with 20 it gives "A/B/".
    public String getParentPath(int maxDepth) {
        if (parent == null) {
            return "";
        } else if (parent != null && maxDepth-- > 0) {
            Category p = parent;
            if (p.getName().length() > 0) {
                return p.getParentPath(maxDepth) + p.getName() + "/";
            } else {
                return p.getParentPath(maxDepth);
            }
        } else {
            return "";
        }
    }

    // Limits the path to 20 ancestor levels, so deeper ancestors are left out of the prefix.
    public String getCategoryPath() {
        int l = 20;
        return getParentPath(l) + getName();
    }

    public boolean existSubcat(String sc) {
        for (Category c : categories) {
            // A null entry ends the search with false, so names after it are not checked.
            if (c == null) {
                return false;
            }
            if (c.getName().equals(sc)) {
                return true;
            }
        }
        return false;
    }

    public boolean existQuestion(String name) {
        for (Question q : getQuestions()) {
            if (q.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void toTEX(TexPrintContext context, int ebene) {
        // Skips a category with no questions anywhere in its subtree, so empty branches produce no
        // heading.
        if (getQuestionAnzahl(true) == 0) {
            return;
        } // Keine Fragen Datei nicht schreiben | in questionanzahl rekursiv enthalten
        // Level 0 maps to chapter, 1 to section, 2 to subsection, and deeper levels to
        // subsubsection. A negative level, as passed by generateTEX, adds no heading.
        switch (ebene) {
            case 0:
                context.getTexCode().add("\\chapter{" + stringToTex(getName(), false) + "}\n");
                break;
            case 1:
                context.getTexCode().add("\\section{" + stringToTex(getName(), false) + "}\n");
                break;
            case 2:
                context.getTexCode().add("\\subsection{" + stringToTex(getName(), false) + "}\n");
                break;
            default:
                if (ebene > 1) {
                    context.getTexCode().add("\\subsubsection{" + stringToTex(getName(), false) + "}\n");
                }
        }
        int nr = 0;
        // Questions are numbered from 1 in list order. Before each one, the timer is checked so
        // long exports can be interrupted.
        for (Question q : getQuestions()) {
            LettoTimer.checkInterrupt();
            context.getTexCode().add("\\textbf{" + "(" + (++nr) + ") " + stringToTex(q.getName(), false) + "}" + "\n\n"
                    + q.toTEX(context));
            context.getTexCode().add("\n");
            if (context.getMode().isLine()) {
                context.getTexCode().add("\\noindent\\makebox[\\linewidth]{\\rule{\\paperwidth}{0.6pt}}\n");
            }
            context.getTexCode().add("\n");
            if (context.getMode().isNewPage()) {
                context.getTexCode().add("\\newpage\n");
            }
        }
        // Subcategories are rendered one level deeper, but only in recursive mode.
        if (context.getMode().isRecurse()) {
            for (Category c : getCategories()) {
                c.toTEX(context, ebene + 1);
            }
        }
    }

    /**
     * TEX Datei der Category erzeugen und compilieren.
     *
     * @param context
     */
    public File generateFile(TexPrintContext context) {
        // The first text of the form "$...$/" is removed. For example, "$abc$/Math/Ohm" becomes
        // "Math/Ohm", and an empty result falls back to a fixed title.
        String p = getCategoryPath();
        p = p.replaceFirst("\\$.+\\$\\/", "");
        if (p.length() < 1) {
            p = "Moodle Fragenkatalog";
        }
        context.setZielDateiname(p);
        // The TeX file must be fully written before compileTex runs, which compiles it and returns
        // its result.
        generateTEX(context); // Beispiele ausgeben
        return context.compileTex();
    }

    /**
     * generiert TEX-Datei für die Category inkl. aller Subcategories
     *
     * @param context - Druckkontext mit Dateiname der zu schreibenden Datei
     */
    public void generateTEX(TexPrintContext context) {
        try {
            // The top category is rendered at level -1, so it gets no heading of its own and its
            // children start at chapter level.
            int e = -1;
            String texfile = context.getFilename() + ".tex";
            GenerateFile(texfile);
            FileWriter fw = new FileWriter(texfile, false);
            Vector<String> sty = context.getPp().moodle_sty;
            boolean recurse = context.getMode().isRecurse();
            // The preamble follows the recursive mode, while the document start below switches to
            // the single-question layout when there are no subcategories.
            if (recurse) {
                fw.write(context.getPp().DocInit);
            } else {
                fw.write(context.getPp().DocInitQuestion);
            }
            for (String sy : sty) {
                fw.write(sy + "\n");
            }
            if (getSubcatAnzahl() == 0) {
                recurse = false;
            }
            if (recurse) {
                fw.write(context.getPp().DocStart);
                fw.write("\\titel{Beispielsammlung " + stringToTex(getName(), false) + "}\n\n");
            } else {
                fw.write(context.getPp().DocStartQuestion);
                fw.write("{\\huge\\bfseries " + stringToTex(getName(), false) + "}\n\n");
            }
            if (getParent() == null) {
                e = -1;
            }
            // Each dataset number renders the whole tree again into a cleared TeX buffer. A label
            // and a page break are added only when there is more than one dataset.
            for (int ds : context.getMode().getDatasets()) {
                if (context.getMode().getDatasets().size() > 1) {fw.write("\\textbf{Angabe Nr. " + ds + "}" + "\n\n");}
                context.clearTexCode();
                context.setDatasetNr(ds);
                toTEX(context, e);
                for (String ts : context.getTexCode()) {
                    fw.write(ts);
                }
                if (context.getMode().getDatasets().size()>1) fw.write("\\newpage\n");
            } // Questions
            fw.write("\\end{document}\n");
            fw.close();
        } catch (IOException e) {
            System.out.println("Die Datei konnte nicht geschrieben werden!");
        }
    }

    // Matches only direct children, by their full category path rather than their name. Any
    // exception while building a path ends the search with null.
    public Category getSubCategory(String categorypath) {
        Category ret = null;
        Iterator<Category> it = categories.iterator();
        while (it.hasNext()) {
            Category ic = it.next();
            try {
                if (ic.getCategoryPath().equals(categorypath)) {
                    return ic;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return ret;
    }

    public Category getSubcat(String sc) {
        Category ret = null;
        // The loop does not stop early, so with duplicate names the last matching child is
        // returned.
        for (Category c : categories) {
            if (c.getName().equals(sc)) {
                ret = c;
            }
        }
        return ret;
    }

    /**
     * hinzufügen Question
     *
     * @param question
     */
    public Question addQuestion(Question question) {
        // A question whose string form equals an existing one is not added; the existing question
        // is returned instead.
        for (Question q : questionList) {
            if (q.toString().equals(question.toString())) {
                return q;
            }
        }
        // While the name is taken, the question is cloned and renamed, so the caller's object is
        // left untouched in that case.
        while (existQuestion(question.getName())) {
            question = question.clone();
            question.changeName();
        }
        // Resets the id so the question is stored as a new row, and links it to this category.
        question.setId(0L);
        question.setCategory(this);
        questionList.add(question);
        return question;
    }

    // Appends all descendants in pre-order, each parent before its children, without this category
    // itself.
    public void addArrayList(ArrayList<Category> list) {
        Iterator<Category> it = categories.iterator();
        while (it.hasNext()) {
            Category cat = it.next();
            list.add(cat);
            cat.addArrayList(list);
        }
    }

    /**
     * gibt einen String mit der Errormeldung zurück wenn nicht OK
     */
    public String CheckCategory() {
        // Errors are collected as "[question:msg]" for questions and "{category:msg}" for
        // subcategories. An empty result becomes null, so null means everything checked out.
        String ret = "";
        for (Question q : getQuestions()) {
            String qr = q.CheckQuestion();
            if (qr != null) {
                ret += "[" + q.getName() + ":" + qr + "]";
            }
        }
        for (Category c : getCategories()) {
            String cr = c.CheckCategory();
            if (cr != null) {
                ret += "{" + c.getName() + ":" + cr + "}";
            }
        }
        if (ret.length() > 0) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Löscht Duplizierte Fragen rekursiv / ohne Subcats
     *
     * @param rekursiv
     */
    public void deleteCopies(boolean rekursiv) {
        // Subcategories are cleaned first when rekursiv is true.
        if (rekursiv) {
            for (Category c : categories) {
                c.deleteCopies(rekursiv);
            }
        }
        for (int i = 0; i < getQuestions().size(); i++) {
            Question q = getQuestions().get(i);
            // Only names ending in "-" and digits are candidates. For example, "Ohm-2" gives the
            // base name "Ohm".
            Pattern p = Pattern.compile("^(.*)\\-(\\d+)$");
            Matcher m = p.matcher(q.getName());
            if (m.find()) {
                // NamenElement für Duplizierte finden
                String n = m.toMatchResult().group(1);
                for (int j = 0; j < getQuestions().size(); j++) {
                    Question qc = getQuestions().get(j);
                    // Wenn Question der Duplikatname beginnt UND nicht gleich dem Namen ist
                    // Ist das Duplikat gefunden
                    if (qc.getName().startsWith(n) && !qc.getName().equals(q.getName())) {
                        // Setting j to the size ends the inner loop, so each candidate is removed
                        // at most once.
                        j = getQuestions().size(); // Schleife beenden
                        // Lösche Zeiger auf zu kopierende Frage
                        getQuestions().remove(i);
                        // After a removal, the next question shifts down to index i, so i is moved
                        // back to visit it.
                        i--; //Wegen des Rutschens die nikrementierung Rückgängig machen
                    }
                }
            }
        }
    }

    public boolean contains(String Name) {
        for (Category c : getCategories()) {
            // Leading and trailing spaces are ignored on both sides, and only direct children are
            // compared.
            if (c.getName().trim().equals(Name.trim())) {
                return true;
            }
        }
        return false;
    }

    // Walks the subtree calling readCategories on each child; in this class a node does nothing
    // beyond that.
    public void readCategories() {
        for (Category c : categories) {
            c.readCategories();
        }
    }

    /**
     * @param parent - parent zum eindeutig machen
     */
    public Category(Category parent, Node n, LettoConfigDto lettoConfigDto) {
        // The parent is set before reading so children and questions created during the read see
        // the full path.
        this.parent = parent;
        readXMLnode(n, lettoConfigDto);
    }

    // Same reading scheme as readXMLnode, but it passes the configuration down to subcategories
    // and prints each imported question's name.
    public Category(Category parent, Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
        this.parent = parent;
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node node = c.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                switch (node.getNodeName()) {
                    case Category.XMLTAG:
                        // Nested category elements go through addCategory, so a repeated name
                        // merges into the existing child instead of creating a duplicate.
                        addCategory(new Category(this, node, conf, lettoConfigDto));
                        break;
                    case "question":
                        Question q = new Question(this, node, lettoConfigDto);
                        System.out.println(q.getName());
                        this.addQuestion(q);
                        break;
                    default:
                        break;
                }
            }
            // Called for every child node, including non-elements, with the current value passed
            // in.
            name = NodeImportCData(name, node, "name");
            idSchool = NodeImportInt(idSchool, node, "idSchule");
        }
    }

    protected void readXMLnode(Node n, LettoConfigDto lettoConfigDto) {
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            if (quest.getNodeType() == Node.ELEMENT_NODE) {
                switch (quest.getNodeName()) {
                    case Category.XMLTAG:
                        // Same-named nested categories are merged by addCategory, and questions
                        // may be renamed by addQuestion to keep names unique.
                        addCategory(new Category(this, quest, lettoConfigDto));
                        break;
                    case "question":
                        this.addQuestion(new Question(this, quest, lettoConfigDto));
                        break;
                    default:
                        break;
                }
            }
            name = NodeImportCData(name, quest, "name");
            idSchool = NodeImportInt(idSchool, quest, "idSchule");
        }
    }

    // Writes a nested element holding the name, the school id, this category's own questions and
    // then each subcategory one tab deeper. The constructors that take a Node read this layout
    // back.
    public void toLettoXML(Vector<String> xml, int tabs) {
        xml.add(tab(tabs) + "<" + Category.XMLTAG + ">\n");
        xml.add(XMLCData(tabs + 1, "name", name));
        xml.add(XMLInt(tabs + 1, "idSchule", idSchool));
        for (Question q : getQuestions()) { // Eigene Fragen
            xml.add(q.toLettoXML(tabs + 1));
        }
        for (Category c : getCategories()) { // Kategorien
            c.toLettoXML(xml, tabs + 1);
        }
        xml.add(tab(tabs) + "</" + Category.XMLTAG + ">\n");
    }

    public void toXML(Vector<String> xml, XMLMODE mode, int tabs) {
        switch (mode) {
            // The sql, moodle and letto modes write a flat list: a category marker carrying the
            // full path, then the questions, and then the subcategories at the same indentation.
            case sql:
            case moodle:
            case letto:
                System.out.println("Cat:" + getCategoryPath());
                // The marker is skipped when the path is empty or one character long.
                if (getCategoryPath().length() > 1) {
                    xml.add(tab(tabs + 1) + "<question type=\"category\">\n");
                    xml.add(tab(tabs + 2) + "<category><text>" + getCategoryPath() + "</text></category>\n");
                    xml.add(tab(tabs + 1) + "</question>\n\n");
                }
                for (Question q : getQuestions()) {
                    System.out.print("Q:" + q.getName());
                    xml.add(q.toXML(mode, tabs));
                    System.out.println(" |");
                }
                for (Category c : getCategories()) {
                    c.toXML(xml, mode, tabs);
                }
                break;
            // The standard mode nests categories, with subcategories listed before this category's
            // questions. A category without questions writes an empty questions element.
            case standard:
                xml.add(tab(tabs + 1) + "<category>\n");
                xml.add(tab(tabs + 2) + "<text>" + getName() + "</text>\n");
                for (Category c : getCategories()) {
                    c.toXML(xml, mode, tabs + 1);
                }
                if (getQuestions().size() > 0) {
                    xml.add(tab(tabs + 2) + "<questions>\n");
                    for (Question q : getQuestions()) {
                        xml.add(q.toXML(mode, tabs + 2));
                    }
                    xml.add(tab(tabs + 2) + "</questions>\n");
                } else {
                    xml.add(tab(tabs + 2) + "<questions/>\n");
                }
                xml.add(tab(tabs + 1) + "</category>\n");
                break;
        }
    }

    
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdSchool() {
        return this.idSchool;
    }

    public void setIdSchool(int idSchool) {
        this.idSchool = idSchool;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEinheitenKorrText() {
        return einheitenKorrText;
    }

    public void setEinheitenKorrText(String einheitenKorrText) {
        this.einheitenKorrText = einheitenKorrText;
    }

    public Boolean getEinheitenKorr() {
        return einheitenKorr;
    }

    public void setEinheitenKorr(Boolean einheitenKorr) {
        this.einheitenKorr = einheitenKorr;
    }

    public boolean isUseInternalCalc() {
        return useInternalCalc;
    }

    public void setUseInternalCalc(boolean useInternalCalc) {
        this.useInternalCalc = useInternalCalc;
    }

    public boolean isPrivateCategory() {
        return privateCategory;
    }

    public void setPrivateCategory(boolean privateCategory) {
        this.privateCategory = privateCategory;
    }

    public Category getParent() {
        return this.parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<MoodleRechte> getRechte() {
        return this.rechte;
    }

    public void setRechte(List<MoodleRechte> rechte) {
        this.rechte = rechte;
    }

    public List<Kompetenz> getKompetenzen() {
        return this.kompetenzen;
    }

    public void setKompetenzen(List<Kompetenz> kompetenzen) {
        this.kompetenzen = kompetenzen;
    }

    public Kompetenz getKomp() {
        return this.komp;
    }

    public void setKomp(Kompetenz komp) {
        this.komp = komp;
    }

    public Level getLevel() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public List<Gegenstand> getGegenstaende() {
        return this.gegenstaende;
    }

    public void setGegenstaende(List<Gegenstand> gegenstaende) {
        this.gegenstaende = gegenstaende;
    }

    public List<Schule> getSchulen() {
        return this.schulen;
    }

    public void setSchulen(List<Schule> schulen) {
        this.schulen = schulen;
    }

    public boolean isGlobalCategory() {
        return globalCategory;
    }

    public void setGlobalCategory(boolean globalCategory) {
        this.globalCategory = globalCategory;
    }

    
}
