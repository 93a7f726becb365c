/*
 * Session-scoped dialog bean that links the competences of a category to questions or to a single
 * subquestion. set or setSubQuestion builds zuordnungen, one Item per competence, whose set code
 * is "0" (not linked), "1" (linked with a level) or "2" (differs across the questions or
 * subquestions). The view edits these items; onClick, onMultipleZuordnung or
 * saveKompetenzSingleQuestion then apply them through setKompetenz. That method removes links for
 * "0", adds or overwrites links for "1" and leaves "2" untouched. quest, subQuest, cat and
 * zuordnungen are shared state, so a set call must precede the apply methods.
 */
package melnoRa.dialoge;

import at.letto.tools.enums.Level;

import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.KompetenzSubquestion;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;
import melnoRa.neu.SelTree;
import melnoRa.neu.Toolbar;

/**
 * KompetenzQuestionZuordnung:
 * Diese Klasse verwaltet die Zuordnungen der Kompetenzen und Questions
 */

@Named(value = "kompQ")
@SessionScoped
public class KompetenzQuestionZuordnung implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * Questions being edited; exactly one element means single mode (see isMultiple).
     */
    private Question[] quest;
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private LettoWeb moodleWeb;
    @Inject
    private Toolbar tb;
    /**
     * Only stored and exposed to the view here.
     */
    private boolean force;
    private Vector<Item> zuordnungen = new Vector<>();
    /**
     * Level given to linked items that carry no level of their own.
     */
    private Level selLevel = Level.Grundlagen;
    private SubQuestion subQuest;
    /**
     * Must be set, normally by set, before setSubQuestion does anything.
     */
    private Category cat;

    /**
     * One row of the dialog; set holds the code "0", "1" or "2", and level is null for "0" and
     * "2". Rows order by competence name.
     */
    public class Item implements Comparable<Item> {
        private String set;
        private Kompetenz kompetenz;
        private Level level;

        public String getSet() {
            return set;
        }

        public void setSet(String set) {
            this.set = set;
        }

        public String getName() {
            return kompetenz.getKompetenz();
        }

        public Item(String set, Kompetenz k) {
            // Without an explicit level, the row defaults to Grundlagen.
            this(set, k, Level.Grundlagen);
        }

        public Item(String set, Kompetenz k, Level level) {
            this.set = set;
            this.kompetenz = k;
            this.level = level;
        }

        @Override
        public int compareTo(Item item) {
            return kompetenz.getKompetenz().compareTo(item.kompetenz.getKompetenz());
        }

        @Override
        public String toString() {
            return kompetenz.getKompetenz();
        }

        public Level getLevel() {
            return level;
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public Kompetenz getKompetenz() {
            return kompetenz;
        }

        public void setKompetenz(Kompetenz kompetenz) {
            this.kompetenz = kompetenz;
        }
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Subfrage zum Zuordnen der Kompetenzen vorbereiten
     *
     * @param subQuest SubQuestion zu der Kompetenzen verknüpft werden sollen
     */
    public void setSubQuestion(SubQuestion subQuest) {
        // The toolbar selection switches to the subquestion before any of the early returns below.
        tb.setSelection(SelTree.SubQuestion, null);
        if (cat == null) return;
        if (subQuest == null) {
            Msg.warn("Subquestion ist NULL", "");
            return;
        }
        this.subQuest = subQuest;
        // quest becomes the subquestion's parent alone, so isMultiple is false in subquestion
        // mode.
        quest = new Question[1];
        quest[0] = subQuest.getParent();
        zuordnungen = new Vector<>();
        List<Kompetenz> komp = searchKompetenzen(cat);
        if (komp == null) return;
        for (Kompetenz k : komp) {
            // containsKompetenz yields the linked level, or null when the competence is not
            // linked.
            Level l = subQuest.containsKompetenz(k);
            if (l == null) {
                zuordnungen.addElement(new Item("0", k, null));
                continue;
            }
            zuordnungen.addElement(new Item("1", k, l));
        }
    }

    /**
     * Kompetenzen in den Ebenen suchen
     *
     * @param c Category wo die Kompetenzen vorkommen
     * @return Liste der Kompetenzen
     */
    private List<Kompetenz> searchKompetenzen(Category c) {
        // Delegates to the category; callers treat a null result by leaving zuordnungen empty.
        List<Kompetenz> list = null;
        list = c.searchKompetenzen();
        return list;
    }

    /**
     * Kompetenz ändern für eine Frage:
     * Setzen der Kompetenzdialog. Diese Methode ist für Singelquestion oder MultichoiceQuestion
     *
     * @param q Aktuelle Frage
     * @param c Category aus denen die Kompetenzen kommen
     */
    public void set(Question q, Category c) {
        quest = new Question[1];
        quest[0] = q;
        set(quest, c);
    }

    /**
     * Kompetenzdialog setzen:
     * Verwendet für Multiple-Questions oder wenn Object QuestMulti geöffnet ist
     *
     * @param quest Array von Fragen
     * @param c Category wo die Kompetenzen ausfgewählt werden können
     */
    public void set(Question[] quest, Category c) {
        this.quest = quest;
        cat = c;
        // Clearing subQuest puts onClick into question mode.
        subQuest = null;
        zuordnungen = new Vector<>();
        if (quest == null) return;
        List<Kompetenz> list = searchKompetenzen(c);
        if (list == null) return;
        for (Kompetenz k : list) {
            if (isMultiple() == false) {
                Question q = quest[0];
                zuordnungen.addElement(equalKompetenzen(q, k));
            } else {
                // The first question's item is the reference. A later question whose code or level
                // differs turns the row into "2". For example, Q1 linked at Grundlagen ("1") and
                // Q2 unlinked ("0") gives "2". If the reference is already "2", the loop stops.
                int i = 0;
                Item item = null;
                for (Question q : quest) {
                    if (i++ == 0) {
                        item = equalKompetenzen(q, k);
                        if (item.set == "2")
                            break;
                    } else {
                        Item item2 = equalKompetenzen(q, k);
                        if ((item.set != item2.set) || (item.level != item2.level)) {
                            item = new Item("2", k, null);
                            break;
                        }
                    }
                }
                zuordnungen.addElement(item);
            }
        }
    }

    /**
     * With several subquestions, every level must match: all equal and non-null gives "1" with
     * that level, and all null gives "0". Levels [Grundlagen, Grundlagen, null] give "2". A null
     * question or one without subquestions gives "0".
     */
    private Item equalKompetenzen(Question q, Kompetenz k) {
        if ((q == null) || (q.getSubQuestions().size() == 0))
            return new Item("0", k, null);
        if (q.getSubQuestions().size() > 1) {
            Level l = q.getSubQuestions().get(0).containsKompetenz(k);
            for (int i = 1; i < q.getSubQuestions().size(); i++) {
                Level lev = q.getSubQuestions().get(i).containsKompetenz(k);
                if (l != lev)
                    return new Item("2", k, null);
            }
            if (l != null)
                return new Item("1", k, l);
            else
                return new Item("0", k, null);
        } else {
            Level l = q.getSubQuestions().get(0).containsKompetenz(k);
            if (l == null)
                return new Item("0", k, null);
            else
                return new Item("1", k, l);
        }
    }

    /**
     * Änderung bei QuestionMultiple übernehmen
     */
    public void onMultipleZuordnung() {
        // All questions are updated and merged in one transaction, so a failure rolls back every
        // one of them.
        try {
            utx.begin();
            for (Question q : quest) {
                for (SubQuestion sq : q.getSubQuestions()) {
                    setKompetenz(sq);
                }
                em.merge(q);
            }
            utx.commit();
            // After the commit, the same rows are also applied to the subquestions of the question
            // held by moodleWeb.
            for (SubQuestion sq : moodleWeb.getQ().getSubQuestions()) {
                setKompetenz(sq);
            }
            Msg.info("Kompetenzen wurden für alle ausgewählte Fragen gesetzt!", "");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Zuordnen der Kompetenzen", e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Aufruf wenn eine Question bearbeitet wird und möglicherweise Subquestions von Multiple-Questions nicht angezeigt
     * werden obwohl diese Subfragen eine Zuordnung von Kompetenzen enthalten
     *
     * @param q aktuelle Frage
     */
    public void saveKompetenzSingleQuestion(Question q) {
        try {
            // Applies only in question mode with exactly this one question, matched by id. Any
            // exception, including one from a null quest, is ignored.
            if ((subQuest == null) && (quest.length == 1) && (quest[0].getId() == q.getId())) {
                for (SubQuestion sq : q.getSubQuestions()) {
                    setKompetenz(sq);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wenn in der Subfrage auf OK gedrückt wird bekommt das Item die richtige Bezeichnung
     */
    public void onClick() {
        // Normalises rows first: "1" without a level gets selLevel. In subquestion mode, "2"
        // becomes "0", so such competences are unlinked from that subquestion.
        for (Item item : zuordnungen) {
            switch (item.set) {
                case "1":
                    if (item.level == null) item.level = selLevel;
                    break;
                case "2":
                    if (subQuest != null)
                        item.set = "0";
                    break;
            }
        }
        try {
            // Subquestion mode persists at once. Single-question mode only marks the question
            // changed, and nothing is stored here. Multiple mode does neither.
            if (subQuest != null) {
                utx.begin();
                setKompetenz(subQuest);
                em.merge(subQuest);
                utx.commit();
            } else if ((quest != null) && (quest.length == 1)) {
                quest[0].setChanged();
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Kompetenz der Subfrage übernehmen
     *
     * @param sq Subfrage, deren Kompetenz-Verknüpfungen an die Zuordnungen angepasst werden
     */
    private void setKompetenz(SubQuestion sq) {
        Vector<Kompetenz> set = new Vector<>();
        Vector<Kompetenz> del = new Vector<>();
        Vector<Kompetenz> unchanged = new Vector<>();
        Vector<KompetenzSubquestion> links = new Vector<>();
        // First drops duplicate links, as judged by equals, keeping the first occurrence.
        Iterator<KompetenzSubquestion> iter = sq.getKompetenzenLink().iterator();
        while (iter.hasNext()) {
            KompetenzSubquestion l = iter.next();
            if (links.contains(l)) {
                iter.remove();
                continue;
            }
            links.add(l);
        }
        for (Item item : zuordnungen) {
            switch (item.set) {
                case "0":
                    del.add(item.kompetenz);
                    break;
                case "1":
                    set.add(item.kompetenz);
                    break;
                case "2":
                    unchanged.add(item.kompetenz);
                    break;
            }
        }
        // Removes every link whose competence belongs to a "0" row.
        iter = sq.getKompetenzenLink().iterator();
        while (iter.hasNext()) {
            KompetenzSubquestion l = iter.next();
            if (del.contains(l.kompetenz))
                iter.remove();
        }
        // For "1" rows, the level falls back to selLevel. An existing equal link is overwritten at
        // its position; otherwise the new link is appended.
        for (Kompetenz k : set) {
            Item i = find(k);
            if (i != null) {
                Level lev = (i.level != null) ? i.level : selLevel;
                KompetenzSubquestion l = new KompetenzSubquestion(sq, k, lev);
                if (!sq.getKompetenzenLink().contains(l))
                    sq.getKompetenzenLink().add(l);
                else {
                    int pos = sq.getKompetenzenLink().indexOf(l);
                    sq.getKompetenzenLink().set(pos, l);
                }
            }
        }
    }

    /**
     * Linear search returning the first row whose competence equals k, or null.
     */
    private Item find(Kompetenz k) {
        for (Item i : zuordnungen) {
            if (i.kompetenz.equals(k))
                return i;
        }
        return null;
    }

    /**
     * A null quest counts as single; any other length but 1, including 0, counts as multiple.
     */
    public boolean isMultiple() {
        if (quest == null) return false;
        return (quest.length != 1);
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSubQuestMode() {
        return subQuest != null;
    }

    public SubQuestion getSubQuest() {
        return subQuest;
    }

    public void setSubQuest(SubQuestion subQuest) {
        this.subQuest = subQuest;
    }

    public Vector<Item> getZuordnungen() {
        return zuordnungen;
    }

    public void setZuordnungen(Vector<Item> zuordnungen) {
        this.zuordnungen = zuordnungen;
    }

    public Question[] getQuest() {
        return quest;
    }

    public void setQuest(Question[] quest) {
        this.quest = quest;
    }

    /**
     * All enum values, offered to the view for selection.
     */
    public Level[] getLevels() {
        return Level.values();
    }

    public Level getSelLevel() {
        return selLevel;
    }

    public void setSelLevel(Level selLevel) {
        this.selLevel = selLevel;
    }

    public Category getCat() {
        return cat;
    }

    public void setCat(Category cat) {
        this.cat = cat;
    }

}
