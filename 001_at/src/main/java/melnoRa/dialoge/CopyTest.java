/*
 * Backs a dialog that copies or moves a test activity into a teacher class (LehrerKlasse) or a
 * folder of the test tree. Choosing a Schuljahr and an Abteilung filters the Klassen and rebuilds
 * this bean's tree, and the node-select handlers record the target node and the source activity
 * `a`. `copyTest`, `copyTestFrom` and `moveTest` attach the activity, or a clone of it, to the
 * target's activity list inside a UserTransaction and merge the parent. `copyTestFrom` and
 * `validateTestName` take their target from the injected TestTree's selection, not from
 * `selectedTestNode`. Both expect `a` to have been set by `onTestSelect` or `copyActivity`.
 */
package melnoRa.dialoge;

import at.letto.testquestion.handler.TestRunningHandler;

import daten.database.Abteilung;
import daten.database.Activities;
import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestTreeObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;

import org.primefaces.PrimeFaces;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

@Named("copytest")
@ViewScoped
public class CopyTest implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Used both for the selection queries and for merging the changed parents.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Each copy or move runs its merges between begin and commit, and rolls back if any listed
     * exception occurs.
     */
    @Resource
    private UserTransaction utx;

    @Inject
    private moodle moodle;

    @Inject
    private Login login;

    @Inject
    private ConfigApplication confAplication;

    @Inject
    private TestRunningHandler testHandler;

    /**
     * A separate tree with its own selection, which `copyTestFrom` and `validateTestName` use as
     * the target; it is not the `testTree` built by this bean.
     */
    @Inject
    private TestTree treeTests;


    /**
     * Set by `copyActivity`: true when `a` holds a renamed clone, false when it holds the caller's
     * own activity.
     */
    boolean copy = true;

    // Daten für Auswahlmaske von Abteilung / Klasse / Test
    private TreeNode testTree;
    /**
     * Target node in this bean's tree, set by `onCategorySelect` and `onTestSelect`; `copyTest`
     * and `moveTest` insert under it.
     */
    private TestTreeNode selectedTestNode;
    private List<Abteilung> abteilungen;
    private Abteilung selAbteilung;
    private List<Klasse> klassen;
    private Klasse selKlasse;
    private List<Schuljahr> schuljahre;
    private Schuljahr selSchuljahr;
    /**
     * Activity to copy; `onTestSelect` and `copyActivity` usually put a clone here rather than the
     * tree's instance.
     */
    private Activity a;

    /**
     * Klassen and the tree both depend on the pair of year and department, so both are reloaded;
     * while either is null the Klassen list comes back empty.
     */
    public void changeSchuljahr() {
        klassen = loadKlassen(selSchuljahr,selAbteilung);
        testTree = TestTree.loadTestTree(em,selSchuljahr,selAbteilung);
    }
    public void changeAbteilung() {
        klassen = loadKlassen(selSchuljahr,selAbteilung);
        testTree = TestTree.loadTestTree(em,selSchuljahr,selAbteilung);
    }
    /**
     * Narrows the tree to the chosen Klasse only; the Klassen list is left as it is.
     */
    public void changeKlasse() {
        testTree = TestTree.loadTestTree(em,selKlasse);
    }

    /**
     * Returns an empty list without querying unless both year and department are set, so the
     * Klassen choice stays empty until both are picked; results are sorted by name.
     */
    private List<Klasse> loadKlassen(Schuljahr schuljahr, Abteilung abteilung) {
        List<Klasse> klassen;
        if (schuljahr != null && abteilung != null)
            klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
                    .setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
        else
            klassen = new ArrayList<Klasse>();
        return klassen;
    }

    /**
     * At construction `selSchuljahr` and `selAbteilung` are still null, so `klassen` starts empty,
     * and the first tree is built from the logged-in user rather than from a year or department.
     */
    @PostConstruct
    public void init() {
        schuljahre      = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
        abteilungen     = Abteilung.findAbteilungenBySchule(login.getSchule().getId(), em);
        klassen         = loadKlassen(selSchuljahr,selAbteilung);
        testTree        = TestTree.loadTestTree(em,login.getUser());
    }

    public void copyTest() {
        // With nothing selected the method returns silently, without any message.
        if (a == null) return;
        if (!a.isActivityTest()) {
            Msg.warn("Aktivität ist kein Test => Kopieren unmöglich","");
            return;
        }
        if (!isTestFolder()) {
            Msg.warn("Hier kann kein Test eingefügt werden => Kopieren unmöglich","");
            return;
        }
        Activity cloneTest = a.clone();
        a.setName(a.getName()+" Kopie");
        try {
            utx.begin();
            // A node that belongs to a LehrerKlasse takes the clone directly; otherwise the node's
            // activity becomes its parent folder. Both the clone's back reference and the parent's
            // list are set before the parent is merged.
            if (selectedTestNode.getLehrerKlasse() != null) {
                LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
                cloneTest.setLehrerKlasse(lk);
                lk.getActivities().add(cloneTest);
                lk = em.merge(lk);
            } else {
                Activity act = selectedTestNode.getActivity();
                cloneTest.setParentFolder(act);
                act.getActivities().add(cloneTest);
                act = em.merge(act);
            }
            utx.commit();
        } catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
                | HeuristicMixedException | HeuristicRollbackException e) {
            // Rollback failures are ignored, so the message reports the original exception.
            try { utx.rollback(); } catch (IllegalStateException | SecurityException |  SystemException e1) { }
            Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString() );
            e.printStackTrace();
            return;
        }
        // The view is reloaded only after a successful commit; the catch block returns before
        // this.
        moodle.loadCurrentView();
    }

    /**
     * Unlike `copyTest`, this checks the target from `treeTests` inline: it needs a LehrerKlasse
     * or a folder node. The clone gets the current user as its creator and is merged first, inside
     * the transaction.
     */
    public void copyTestFrom() {
        if (a == null) return;
        if (!a.isActivityTest()) {
            Msg.warn("Aktivität ist kein Test => Kopieren unmöglich","");
            return;
        }
        // in Browser auswählen
        TestTreeNode n = treeTests.getSelectedTestNode();
        if (n == null || (n.getLehrerKlasse() == null && !n.isFolder())) {
            Msg.warn("Hier kann kein Test eingefügt werden => Kopieren unmöglich","");
            return;
        }
        Activity cloneTest=a.clone();
        cloneTest.setErsteller(login.getUser());
        try {
            utx.begin();
            // The managed instance returned by merge replaces the clone, so the parent link and
            // the tree updates below use that instance.
            cloneTest = em.merge(cloneTest);
            // Keeps the merged parent so the tree node for it can be refreshed after the commit.
            Activities upd;
            if (n.getLehrerKlasse() != null) {
                LehrerKlasse lk = n.getLehrerKlasse();
                cloneTest.setLehrerKlasse(lk);
                lk.getActivities().add(cloneTest);
                lk = em.merge(lk);
                upd = lk;
            } else {
                Activity act = n.getActivity();
                cloneTest.setParentFolder(act);
                act.getActivities().add(cloneTest);
                act = em.merge(act);
                upd = act;
            }
            utx.commit();
            // Runs only after commit: the parent node receives the new child, the clone's node is
            // refreshed, and the test is opened for work. The ajax update then re-renders the
            // tree, question list, header and toolbar, and the dialog is closed through its widget
            // variable.
            treeTests.update((TestTreeObject) upd, cloneTest);
            treeTests.update(cloneTest,null);
            treeTests.workWithTest();
            PrimeFaces.current().ajax().update("treeTests:testTree","questionListForm","questionHeader","toolbarForm");
            PrimeFaces.current().executeScript("PF('testCopyFromDialog').hide();");
        } catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
                | HeuristicMixedException | HeuristicRollbackException e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException |  SystemException e1) { }
            Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString() );
            e.printStackTrace();
            return;
        }
    }

    /**
     * Moves the activity passed in, which shadows the field `a`. It is taken out of its current
     * parent's list before it is added to the target, so it does not stay listed under the old
     * parent.
     */
    public void moveTest(Activity a) {
        if (a == null) return;
        if (!a.isActivityTest()) {
            Msg.warn("Aktivität ist kein Test => Verschieben unmöglich","");
            return;
        }
        if (!isTestFolder()) {
            Msg.warn("Hier kann kein Test eingefügt werden => Verschieben unmöglich","");
            return;
        }
        try {
            utx.begin();
            a.getParent().getActivities().remove(a);
            if (selectedTestNode.getLehrerKlasse() != null) {
                LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
                a.setLehrerKlasse(lk);
                lk.getActivities().add(a);
                lk = em.merge(lk);
            } else {
                Activity act = selectedTestNode.getActivity();
                a.setParentFolder(act);
                act.getActivities().add(a);
                act = em.merge(act);
            }
            utx.commit();
            // After the commit, the test service's cache entry for this test's id is cleared.
            ConfigApplication.services.testsService.clearTestCache(a.getTest().getId());
        } catch (NotSupportedException | SystemException | IllegalStateException | RollbackException
                | HeuristicMixedException | HeuristicRollbackException e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException |  SystemException e1) { }
            Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString() );
            e.printStackTrace();
            return;
        }
        moodle.loadCurrentView();
    }

    /**
     * Ein Test kann nur in einer LEhrerklasse oder einem Folder liegen
     * @return true wenn der aktuell ausgewählte Knoten ein Folder ist oder in einer Lehrerklasse zusammengefasst ist
     */
    public boolean isTestFolder() {
        // Without a selection the result is false. A node with a LehrerKlasse counts even when it
        // is not a folder.
        if (selectedTestNode == null) return false;
        return (selectedTestNode != null && ( selectedTestNode.getLehrerKlasse() != null || selectedTestNode.isFolder()));
    }

    /**
     * Records only the target; the activity to copy stays as it was.
     */
    public void onCategorySelect(NodeSelectEvent event) {
        selectedTestNode = (TestTreeNode)event.getTreeNode();
    }

    /**
     * The selected test node becomes both the target and the source. If the node has no activity,
     * or the activity has no test, `a` keeps that uncloned activity (possibly null); otherwise `a`
     * becomes a clone whose test date is set to now.
     */
    public void onTestSelect(NodeSelectEvent event) {
        selectedTestNode = (TestTreeNode)event.getTreeNode();
        a = selectedTestNode.getActivity();
        if (a == null || a.getTest() == null) return;
        a = a.clone();
        a.getTest().setTestDatum(new Date());
    }

    /**
     * Children of Activities nodes are cleared before they are reloaded on every expansion, so
     * repeated expansions do not pile up duplicates. Nodes of other data types are not touched,
     * not even marked expanded.
     */
    public void onNodeExpand(NodeExpandEvent event) {
        TestTreeNode node = (TestTreeNode)event.getTreeNode();
        if (node.getData() instanceof Activities) {
            node.getChildren().clear();
            node.reloadChildren();
            node.setExpanded(true);
        }
    }

    public void onNodeCollapse(NodeCollapseEvent event) {
        TestTreeNode node = (TestTreeNode)event.getTreeNode();
        node.setExpanded(false);
    }

    /**
     * When `copy` is true, `a` becomes a clone renamed with " Kopie"; otherwise it is the given
     * activity itself. In both cases the handler loads the original activity's test id.
     */
    public void copyActivity(Activity a, boolean copy) {
        if (copy) {
            Activity cp = a.clone();
            cp.setName(a.getName()+" Kopie");
            this.a = cp;
            testHandler.loadTest(a.getTest().getId());
        } else {
            testHandler.loadTest(a.getTest().getId());
            this.a = a;
        }
        this.copy = copy;
    }

    /**
     * Needs `a` and its test to be set; the visibility flag is copied from the test to the
     * activity so the two agree.
     */
    public void onChangeTestmode() {
        // Sichtbarkeit aus dem Test in die Activity übernehmen
        Test t = a.getTest();
        a.setVisible(t.isVisible());
    }

    public void selTestQuestion(TestFrage qu) {
        // The question id is cast to int before the preview is requested, with index 0 and an
        // empty string.
        testHandler.selQuestionPreview((int) qu.getQuestion().getId(), 0,"");
    }

    // wenn Kopiert wird, muss sichergestellt sein, dass der ziel-Test einen eindeutigen Namen enthält
    public void validateTestName(FacesContext context, UIComponent component, Object value) {
        // A slash or backslash is rejected first. Otherwise the siblings in the `treeTests`
        // selection (its LehrerKlasse if present, else its activity) are scanned for an exact name
        // match. The id check skips `a` itself, so `a` may keep its own name. Example: siblings
        // "Test 1" and "Test 1 Kopie"; the value "Test 1" fails unless "Test 1" has `a`'s id. The
        // method needs a selected node there and a non-null `a`.
        String val = (String) value;
        if (val.contains("/") || val.contains("\\")) {
            FacesMessage msg = new FacesMessage("Der Name darf keine Sonderzeichen enthalten!");
            throw new ValidatorException(msg);
        }
        else {
            TestTreeNode n = treeTests.getSelectedTestNode();
            Activities act = n.getLehrerKlasse() != null ? n.getLehrerKlasse() : n.getActivity();
            for (Activity x : act.getActivities()) {
                if (a.getId()!= x.getId() && x.getName() != null && x.getName().equals(value)) {
                    FacesMessage msg = new FacesMessage("Dieser Name wird schon verwendet!");
                    throw new ValidatorException(msg);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------   get Methods    ------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public moodle getMoodle() {
        return moodle;
    }

    public Login getLogin() {
        return login;
    }

    public ConfigApplication getConfAplication() {
        return confAplication;
    }

    public TestRunningHandler getTestHandler() {
        return testHandler;
    }

    public TestTree getTreeTests() {
        return treeTests;
    }

    /**
     * Tells the view whether the dialog is copying (true) or editing the activity in place.
     */
    public boolean isCopy() {
        return copy;
    }

    public TreeNode getTestTree() {
        return testTree;
    }

    public TestTreeNode getSelectedTestNode() {
        return selectedTestNode;
    }

    public List<Abteilung> getAbteilungen() {
        return abteilungen;
    }

    public Abteilung getSelAbteilung() {
        return selAbteilung;
    }

    public List<Klasse> getKlassen() {
        return klassen;
    }

    public Klasse getSelKlasse() {
        return selKlasse;
    }

    public List<Schuljahr> getSchuljahre() {
        return schuljahre;
    }

    public Schuljahr getSelSchuljahr() {
        return selSchuljahr;
    }

    /**
     * The activity the dialog edits and copies; it may be a clone, see `onTestSelect` and
     * `copyActivity`.
     */
    public Activity getA() {
        return a;
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------   set Methods    ------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setMoodle(moodle moodle) {
        this.moodle = moodle;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void setConfAplication(ConfigApplication confAplication) {
        this.confAplication = confAplication;
    }

    public void setTestHandler(TestRunningHandler testHandler) {
        this.testHandler = testHandler;
    }

    public void setTreeTests(TestTree treeTests) {
        this.treeTests = treeTests;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setTestTree(TreeNode testTree) {
        this.testTree = testTree;
    }

    /**
     * Replaces the target used by `copyTest`, `moveTest` and `isTestFolder`.
     */
    public void setSelectedTestNode(TestTreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
    }

    public void setAbteilungen(List<Abteilung> abteilungen) {
        this.abteilungen = abteilungen;
    }

    public void setSelAbteilung(Abteilung selAbteilung) {
        this.selAbteilung = selAbteilung;
    }

    public void setKlassen(List<Klasse> klassen) {
        this.klassen = klassen;
    }

    public void setSelKlasse(Klasse selKlasse) {
        this.selKlasse = selKlasse;
    }

    public void setSchuljahre(List<Schuljahr> schuljahre) {
        this.schuljahre = schuljahre;
    }

    public void setSelSchuljahr(Schuljahr selSchuljahr) {
        this.selSchuljahr = selSchuljahr;
    }

    /**
     * Sets the source directly, without cloning it.
     */
    public void setA(Activity a) {
        this.a = a;
    }

}
