/*
 * Session bean behind the tests tree. It builds a tree of the teacher's LehrerKlasse entries with
 * their activities and tracks the selected node, test, test group and selected test questions.
 * Most actions go through workWith or showGruppe, which set test and gruppe and pass the selection
 * to the toolbar. update and reloadSelected refresh nodes after changes. Methods that need root
 * call initTestTree while it is null, and question changes run in a JTA transaction.
 */
package melnoRa.neu;

import at.letto.tools.dto.Selectable;

import daten.database.Abteilung;
import daten.database.Activities;
import daten.database.Activity;
import daten.database.Klasse;
import daten.database.Question;
import daten.database.LehrerKlasse;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/** Baum der Tests des Lehrers in der Fragensammlung und der im Test bearbeitete Fragenbereich */
@Named("testtree")
@SessionScoped
@Getter @Setter
public class TestTree implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are transient, so they are not serialized with the session.
	 */
	@PersistenceContext private transient EntityManager em;
	@Resource private transient UserTransaction utx;
	@Inject private Login login;
	@Inject private Toolbar tb;

	private TreeNode root;
	private TestTreeNode selectedTestNode;
	private Test test;
	private TestGruppe gruppe;
	private TestFrage[] selectedTestQuestions;
	/**
	 * Ids of questions used in the tests of one LehrerKlasse, filled by setUsedQuestions.
	 */
	private Set<Long> usedQuestions = new HashSet<>();
	private int insertIntoTestById;

	/** Baum der LehrerKlassen des Lehrers bzw. der Klasse mit ihren Activities */
	public static TreeNode loadTestTree(EntityManager em, Selectable s) {
		List<LehrerKlasse> l = new ArrayList<>();
		// A User gets their own LehrerKlasse entries ordered by class and subject, and a Klasse
		// gets all of its entries ordered by subject. Any other Selectable, including null, yields
		// a root without children.
		if (s instanceof User)
			l = em.createQuery("select lk from LehrerKlasse lk where lk.user = :u order by lk.klasse.name, lk.gegenstand.name", LehrerKlasse.class).setParameter("u", s).getResultList();
		else if (s instanceof Klasse)
			l = em.createQuery("select lk from LehrerKlasse lk where lk.klasse = :k order by lk.gegenstand.name", LehrerKlasse.class).setParameter("k", s).getResultList();
		return tree(l);
	}

	/** Baum aller LehrerKlassen der Klassen einer Abteilung im Schuljahr */
	public static TreeNode loadTestTree(EntityManager em, Schuljahr sj, Abteilung abt) {
		// A missing school year or department gives an empty tree without running a query.
		if (sj == null || abt == null) return tree(new ArrayList<>());
		return tree(em.createQuery("select lk from LehrerKlasse lk where lk.klasse.schuljahr = :sj and lk.klasse.abteilung = :abt order by lk.klasse.name, lk.gegenstand.name", LehrerKlasse.class)
				.setParameter("sj", sj).setParameter("abt", abt).getResultList());
	}

	private static TreeNode tree(List<LehrerKlasse> l) {
		// Each LehrerKlasse becomes a top-level TestTreeNode under the root, and its children are
		// loaded right away, so the whole tree is built at once.
		TreeNode root = new DefaultTreeNode("root", null);
		for (LehrerKlasse lk : l) {
			TestTreeNode n = new TestTreeNode(lk);
			root.getChildren().add(n);
			n.reloadChildren();
		}
		return root;
	}

	public void initTestTree() {
		// Selection, test, group and selected questions are reset together with the tree, so
		// nothing from the old tree stays selected.
		root = loadTestTree(em, login.getUser());
		selectedTestNode = null;
		test = null;
		gruppe = null;
		selectedTestQuestions = null;
	}

	/** lädt die Kinder des ausgewählten Knotens neu (z.B. nach einem Import) */
	public void reloadSelected() {
		// Without a selected node the whole tree is rebuilt instead.
		if (selectedTestNode == null) { initTestTree(); return; }
		Object d = selectedTestNode.getData();
		// LehrerKlasse or Activity data is fetched again through em, so the children are built
		// from current entity state; other data stays as it is.
		if (d instanceof LehrerKlasse) selectedTestNode.setData(em.find(LehrerKlasse.class, ((LehrerKlasse) d).getId()));
		else if (d instanceof Activity) selectedTestNode.setData(em.find(Activity.class, ((Activity) d).getId()));
		selectedTestNode.reloadChildren();
		selectedTestNode.setExpanded(true);
	}

	/** sucht den Knoten mit den Daten o */
	private TestTreeNode find(TreeNode n, Object o) {
		// Depth-first search; the first child whose data equals o wins, and every matching child
		// is cast to TestTreeNode.
		if (n == null || o == null) return null;
		for (TreeNode c : n.getChildren()) {
			if (o.equals(c.getData())) return (TestTreeNode) c;
			TestTreeNode f = find(c, o);
			if (f != null) return f;
		}
		return null;
	}

	/** aktualisiert den Knoten von o (LehrerKlasse oder Activity, neue Activity child einfügen) und wählt ihn aus */
	public void update(Object o, Activity child) {
		if (root == null) initTestTree();
		TestTreeNode n = find(root, o);
		if (n == null) return;
		// Only Activities objects replace the node's data; any other o is only used to find the
		// node.
		if (o instanceof Activities) n.setData(o);
		n.reloadChildren();
		n.setExpanded(true);
		selectedTestNode = n;
		if (child != null) {
			// child is looked up below n after the reload, so a newly added activity becomes
			// selected; if it is not found, n stays selected.
			TestTreeNode c = find(n, child);
			if (c != null) selectedTestNode = c;
		}
	}

	public void workWithTest() {
		// Acts only when the selected node has an activity with a test.
		if (selectedTestNode != null && selectedTestNode.getActivity() != null && selectedTestNode.getActivity().getTest() != null)
			workWith(selectedTestNode.getActivity().getTest(), true);
	}

	public void workWith(int idTest, boolean show) {
		Test t = em.find(Test.class, idTest);
		// An unknown id shows an error message and changes no state.
		if (t == null) Msg.err("Test wurde nicht gefunden", "");
		else workWith(t, show);
	}

	/** der Test wird im Testbaum ausgewählt und seine erste Testgruppe angezeigt */
	public void workWith(Test t, boolean show) {
		test = t;
		if (root == null) initTestTree();
		// The node is found through the test's activity, and all its ancestors are expanded so it
		// is visible. If no node matches, the selection stays, but test is still set.
		TestTreeNode n = find(root, t.getActivity());
		if (n != null) {
			selectedTestNode = n;
			for (TreeNode p = n.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
		}
		tb.setSelection(SelTree.Test, t);
		// A test without groups leaves gruppe as it was.
		if (!t.getTestGruppe().isEmpty()) showGruppe(t.getTestGruppe().get(0), null, show);
	}

	/** zeigt die Fragen der Testgruppe an, tf wird ausgewählt */
	public void showGruppe(TestGruppe g, TestFrage tf, boolean update) {
		gruppe = g;
		if (g != null && g.getTest() != null) test = g.getTest();
		// The selection is replaced: a null tf clears it, otherwise only tf is selected.
		selectedTestQuestions = tf == null ? new TestFrage[0] : new TestFrage[]{tf};
		tb.setSelection(SelTree.Test, g);
		// The tree, question list, header and toolbar are refreshed only when update is true.
		if (update) PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm");
	}

	public TestFrage getSelectedTestQuestion() {
		// Returns the first selected test question, or null when none is selected.
		return selectedTestQuestions == null || selectedTestQuestions.length == 0 ? null : selectedTestQuestions[0];
	}

	/** lädt die Testgruppe aus der Datenbank, null wenn der Test nicht dem Benutzer gehört */
	public Object reloadTestCat(TestGruppe g) {
		TestGruppe tg = em.find(TestGruppe.class, g.getId());
		// A missing group, test or activity gives null.
		if (tg == null || tg.getTest() == null || tg.getTest().getActivity() == null) return null;
		LehrerKlasse lk = tg.getTest().getActivity().getLehrerKlasse();
		User u = login.getUser();
		// Access requires that the user owns the LehrerKlasse or that isFremdLehrerOK allows the
		// user.
		if (lk == null || (!u.equals(lk.getUser()) && !lk.isFremdLehrerOK(u))) return null;
		// workWith shows the test's first group, then showGruppe switches to tg; neither call
		// refreshes the page.
		workWith(tg.getTest(), false);
		showGruppe(tg, null, false);
		return tg;
	}

	/** lädt den Test des Knotens neu */
	public void reloadTestCat(TestTreeNode n) {
		Activity a = n.getActivity();
		if (a == null || a.getTest() == null) return;
		Test t = em.find(Test.class, a.getTest().getId());
		if (t == null) return;
		test = t;
		// The group shown before is kept if the reloaded test still has one with the same id.
		// Otherwise the first group is used, or null when the test has none.
		TestGruppe g = gruppe == null ? null : t.getTestGruppe().stream().filter(x -> x.getId() == gruppe.getId()).findFirst().orElse(null);
		showGruppe(g != null ? g : t.getTestGruppe().isEmpty() ? null : t.getTestGruppe().get(0), getSelectedTestQuestion(), true);
	}

	public void updateNodeForTestGruppe(TestGruppe g) {
		TestGruppe tg = em.find(TestGruppe.class, g.getId());
		// The reloaded group replaces gruppe only when it still exists.
		if (tg != null) gruppe = tg;
	}

	/** entfernt die Testfragen aus der Testgruppe und löscht sie */
	public void delTestQuestion(TestGruppe g, TestFrage[] fragen) {
		try {
			utx.begin();
			// Group and questions are loaded inside the transaction, so the changes apply to
			// managed entities.
			TestGruppe tg = em.find(TestGruppe.class, g.getId());
			for (TestFrage f : fragen) {
				TestFrage tf = em.find(TestFrage.class, f.getId());
				if (tf == null) continue;
				// The question is removed from the group's list before em.remove, so the managed
				// collection no longer refers to the deleted entity.
				tg.getTestFragen().remove(tf);
				em.remove(tf);
			}
			utx.commit();
			// The test cache is cleared only after a successful commit.
			ConfigApplication.services.testsService.clearTestCache(tg.getTest().getId());
			updateNodeForTestGruppe(g);
		} catch (Exception e) {
			// Rollback errors are ignored; the user sees the message of the original error.
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Testfragen konnten nicht gelöscht werden", e.getMessage());
		}
	}

	/** fügt die in der Fragensammlung gewählten Fragen in die angezeigte Testgruppe ein */
	public void insertQuestions(Question[] fragen) {
		// A group must be shown and at least one question chosen; otherwise an error is shown and
		// nothing changes.
		if (gruppe == null || fragen == null || fragen.length == 0) { Msg.err("Bitte wählen Sie eine Testgruppe und Fragen aus", ""); return; }
		try {
			utx.begin();
			TestGruppe tg = em.find(TestGruppe.class, gruppe.getId());
			// Each question is loaded again by id, and a new TestFrage for tg is added. merge and
			// commit then write the group with its new entries.
			for (Question q : fragen) tg.getTestFragen().add(new TestFrage(em.find(Question.class, q.getId()), tg));
			em.merge(tg);
			utx.commit();
			ConfigApplication.services.testsService.clearTestCache(tg.getTest().getId());
			updateNodeForTestGruppe(tg);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fragen konnten nicht eingefügt werden", e.getMessage());
		}
	}
	/** merkt die Fragen, die in Tests der LehrerKlasse verwendet werden */
	public void setUsedQuestions(LehrerKlasse lk) {
		// Distinct question ids over all test groups of all tests whose activity belongs to this
		// LehrerKlasse.
		usedQuestions = new HashSet<>(em.createQuery("select distinct tf.question.id from TestFrage tf join tf.testGruppe g join g.test t join t.activity a where a.idLk = :idLk", Long.class)
				.setParameter("idLk", lk.getId()).getResultList());
	}

	/** beim Öffnen der Fragensammlung werden Fragen in diesen Test eingefügt */
	public void setInsertIntoTestById(int idTest) {
		insertIntoTestById = idTest;
		// Also selects the test in the tree, without refreshing the page.
		workWith(idTest, false);
	}
}
