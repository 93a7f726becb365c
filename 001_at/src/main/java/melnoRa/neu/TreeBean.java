/*
 * Backs the category tree of a question editor with one session-scoped JSF bean that keeps the
 * selected tree node (selNode), its Category entity (selCat) and the selected questions
 * (selectedQuestions) in step. Many actions first call saveQuestion, which lets the editor bean
 * save pending edits or queue the action to run again later. They then check the node's rights
 * flags and change entities. Changes are written through TreeService or the injected
 * UserTransaction, after which root is rebuilt from the database and the affected node is
 * reselected through selectNode. Other groups of methods handle file and clipboard import and
 * export, JPQL lookups of Kompetenz and Gegenstand for the competency dialogs, encryption, a
 * per-session list of deleted questions, and the menu visibility checks that the view calls while
 * rendering.
 */
package melnoRa.neu;

import at.letto.ServerConfiguration;
import at.letto.data.dto.enums.Encoding;
import at.letto.data.dto.enums.UserRights;
import at.letto.data.dto.enums.UserRightsModes;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.dto.CycleAvoidingMappingContext;
import at.letto.math.Variable;
import at.letto.math.calculate.Calculate;
import at.letto.question.dto.transfer.CategoryTransferDto;
import at.letto.testquestion.service.QuestionMapper;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schulstufen;

import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.Log;
import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;
import letto.xml.XMLfileLTO;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;

import org.eclipse.persistence.indirection.IndirectList;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Session scope gives each user session its own instance, so every selection field below is
 * per-user state carried from one request to the next; CDI requires session-scoped beans to be
 * serializable so the container can passivate them.
 */
@SuppressWarnings("restriction")
@Named("tree")
@SessionScoped
public class TreeBean  implements Serializable{

    /**
     * Shared pattern that rounds to at most two decimals and drops trailing zeros;
     * setQuestionAbzug turns a result of 0.3333 into "0.33", and a locale that uses a comma gives
     * "0,33", which is then rewritten with a dot.
     */
    private static DecimalFormat df = new DecimalFormat("#.##");
	private static final long serialVersionUID = 1L;

	// Injected Dependencies
	@Inject private ConfigBean conf;
	@Inject private Login login;
	/**
	 * A second injection of the same bean type, read here for the import settings maximaPath and
	 * moodle.mac; conf is used for per-user values such as lastSelectedCategory, startSchulstufe
	 * and the question defaults.
	 */
	@Inject	private ConfigBean config;
	@Inject	private Toolbar tb;
	@Inject	private TestTree testtree;

	/**
	 *  Persistence Start 
	 */
	@PersistenceContext private EntityManager em;
	/**
	 * Used for the direct em.merge and em.remove calls in moveQuestions, delQuestion,
	 * encryptQuestion and setQuestionAbzug; all other writes go through TreeService, which
	 * receives the same em and utx in init.
	 */
	@Resource private UserTransaction utx;
	/**
	 *  Persistence End
	 */

	// Tree Struktur
	private CategoryTreeNode root;
	/**
	 * selNode and selCat are meant to name the same category id; checkSelCatSelNode and loadSelCat
	 * restore that pairing whenever one of them has been replaced on its own.
	 */
	private CategoryTreeNode selNode;
	private Category selCat;
	/**
	 * Element 0 anchors most actions: insertion positions, clone, export, delete position and the
	 * editor display all read selectedQuestions[0].
	 */
	private Question[] selectedQuestions; 		// für Anzeige Moodle-Panels
	private Category tempCat;
	private TreeService treeService;
	/**
	 * When set to true from outside, the next onCategorySelect or onQuestionSelect clears it and
	 * returns without loading anything, because the change has already been applied.
	 */
	private boolean externChanged=false;
	/**
	 * Set by initTree, so onLoad builds the tree and the test tree only once per session.
	 */
	private boolean loaded = false;
	CategoryTreeNode oldNode;
	/**
	 * Bound to the name field of the category dialogs; insUserCategory overwrites it with the
	 * lower-cased login name.
	 */
	private String categName;
	/**
	 * Categories parsed from an uploaded file that wait in the import dialog until
	 * importCategoriesToDB stores them.
	 */
	private List<Category> impCategories;
	/**
	 * A value of -2 makes insQuestionFromClip and importQuestion always append at the end; any
	 * other value inserts at the position of the first selected question.
	 */
	private int importPos=-1;
	/**
	 * When true, importCategoriesToDB merges the imported category's questions and subcategories
	 * straight into the selected category instead of adding the imported category as a new child
	 * folder.
	 */
	private boolean importWithoutNewFolder=false;

	/* Moodle */
	@Inject	private LettoWeb moodleWeb;

	// Fragen - Kompetenzen
	private List<Kompetenz> kompetenzen;
	/**
	 * Holds the checked entries of the competency dialog; loadKompetenzForCat points it at the
	 * category's own list.
	 */
	private List<Kompetenz> selKompetenzen = new ArrayList<Kompetenz>();
	private Schulstufen selSchulstufe;
	private int selSemester;
	/**
	 * Filled by loadGegenstaende in a fixed order: subjects linked to the base category, then
	 * subjects whose names contain its name, then all other subjects of the plan.
	 */
	private List<Gegenstand> gegenstaende;		// Lehrinhalte bzw. Gegenstände eines Lehrplans
	private Gegenstand selGegenstand;
	private List<Dorreza> lehrplaene;
	private Dorreza selDorreza;
	/**
	 * The base category for which selGegenstand was last chosen; when a different base category
	 * comes in, loadGegenstaende picks the subject again.
	 */
	private Category lastSelBasisCategory;

	// Mistkübel
	private List<DeletedQuestion> mistkuebel = new ArrayList<DeletedQuestion>();

	// Zuordnung zu Tests
	List<TestGruppe> tests = new ArrayList<TestGruppe>();
	/**
	 * Chosen in the test-assignment panel and read by showTestGruppe.
	 */
	TestGruppe selTestGruppe;
	/**
	 * Expression text for the penalty, evaluated by Calculate in setQuestionAbzug, so an input
	 * such as "1/3" becomes 0.33.
	 */
	String questionPenalty;

	/**
	 * Recht 
	 **/
	// Für Tree-Panel
	public void setRechte(UserRights rechte) {
		// TODO Hmm. Auf die Kategorie muss geklickt werden, aber wohin wird diese gespeichert ?
		checkSelCatSelNode();	// selCat=null nach ändern der Kategorie mit Shift Up,Down, Insert, Cut, Paste
		// The editor's enabled state comes from isQuestionEnabled and is pushed to the browser as
		// a script call, since the client-side editor is not re-rendered by JSF.
		boolean en = isQuestionEnabled();
		PrimeFaces.current().executeScript("enableEditor("+en+");");
	}
	/**
	 * Order of checks: no question gives false; a question whose comment icon is BLOCKED gives
	 * false even in test mode; test mode gives true without looking at any category; otherwise the
	 * tree node for selCat's path must exist and carry the change flag.
	 */
	public boolean isQuestionEnabled() {
		Question q = moodleWeb.getQ();
		if (q==null) return false;
		if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()==IconType.BLOCKED) return false;
		if (tb.isTestNode()) return true;		// Radio-Button auf EIngangstest
		if (selCat==null) return false;      // außer beim Eingangstest
		CategoryTreeNode n = treeService.findNode(selCat.getPath(), true);
		if (n==null) return false;
		return n.isQ_change();
	}
	/**
	 * Rebuilds selNode from selCat when the two point at different ids, for example after a shift
	 * or cut and paste replaced the tree; the old node is unselected first so only one node stays
	 * highlighted.
	 */
	private void checkSelCatSelNode() {
		if (selCat!=null && (selNode==null || selNode.getId()!=selCat.getId())) {
			if (selNode!=null) selNode.setSelected(false);
			selNode = treeService.findNode(selCat.getPath(), false);
			selNode.setSelected(true);
			// Re-renders the tree component so the client shows the newly selected node.
			PrimeFaces.current().ajax().update(new String[]{"tree"});
		}
	}



	/**************************************************************************************************/
	/**
	 *  Tree-Funktionen
	 */

	// Verwaltungsmethode für Prime-Faces Tree-Struktur
	@PostConstruct
	public void init() {
		// TreeService is created by hand rather than injected, and only in PostConstruct, because
		// em and utx are not set until after the constructor has run.
		treeService = new TreeService(em,utx);
	}
	/**
	 * Called on each page load; the loaded flag makes later calls do nothing.
	 */
	public void onLoad() {
		if (!loaded) {
			initTree();
			testtree.initTestTree();
		}
	}
	/**
	 * Builds root from the categories visible to the logged-in user and then tries to select the
	 * category last stored under lastSelectedCategory.
	 */
	public void initTree() {
		root = treeService.getTreeNodes(login.getUser()); // root;

		// Set before the restore attempt, so a failed restore does not cause the tree to be
		// rebuilt on the next load.
		loaded=true;
		try {
			// beim Hochfahren beispielhaft immer die letzte ausgewählte Kategorie selektieren.
			int id=(int)conf.get("lastSelectedCategory");
			selCat = treeService.getCategory(id);
			selNode= treeService.findNode(selCat.getPath(),true);// Problem Schnittstelle CategoryBaum <-> StandardTreeNode
			selectNode(selNode,0);
		} catch (Exception e) { 									// lastSelectedCategory existiert nicht

		}
	}
	private CategoryTreeNode findNode(Category c) {
		return treeService.findNode(c.getCategoryPath(), true);
	}
	public boolean isTestNode() {
		return tb.isTestNode();
	}

	/**
	 * The client already shows the node at its dropped position, so the tree is rebuilt from the
	 * database to undo that, and the dragged node is reselected at the path it had before.
	 */
	private void resetDragOperation(CategoryTreeNode drag,CategoryTreeNode drop) {
		String dragPath = treeService.getPath(drag);
		// The path is read before this line because the old node objects are no longer part of the
		// new root.
		root = treeService.getTreeNodes(login.getUser()); // root;
		selectNode(treeService.findNode(dragPath, true),0);
	}
	/**
	 * Rebuilds the whole tree, then finds the category at the given node's path in the new tree,
	 * so callers can pass a node that belongs to the old one.
	 */
	public void reload_Tree(CategoryTreeNode  node) {
		root = treeService.getTreeNodes(login.getUser()); // root;
		String selPath = treeService.getPath(node);
		selNode = treeService.findNode(selPath, true);
		selCat = treeService.getCategory(selNode);
		selectNode(selNode,0);
		PrimeFaces.current().ajax().update(new String[]{"tree"});
	}
	/************************************************************************************************
	 * Drag & Drop
	 */

	public void onDragDrop(TreeDragDropEvent event) {
		// PrimeFaces hands over generic TreeNode objects; the tree is built only from
		// CategoryTreeNode, so the cast gives access to ids and rights flags.
		CategoryTreeNode dragNode = (CategoryTreeNode) event.getDragNode();
		CategoryTreeNode dropNode = (CategoryTreeNode) event.getDropNode();

		// A parent count of 2 marks a top-level category, a main or user category in the message's
		// terms; only admins may move those, unless the category is global.
		if (treeService.getParentCount(dragNode)==2 && !login.getUser().getIsAdmin() && !dragNode.isGlobalCategory()) {
			Msg.err("Haupt- oder Userkategorien können nicht verschoben werden!", "");
			resetDragOperation(dragNode,dropNode);
			return;
		}

		// Both nodes and a parent of the dragged node are required; if any is missing, control
		// reaches the reset at the end.
		if (dragNode!=null && dropNode!=null && dragNode.getParent()!=null) {
			// The dragged category needs the change right, because it leaves its old parent.
			if (!dragNode.isQ_change()) {
				Msg.err("Achtung: Sie haben nicht die Berechtigung zum Verschieben dieser Kategorie", "");
				resetDragOperation(dragNode,dropNode);
				return;
			}
			// The target needs the insert right, because it receives a new child.
			if (!dropNode.isQ_insert()) {
				Msg.err("Achtung: Sie haben nicht die Berechtigung zum Einfügen/Ändern in dieser Kategorie!", "");
				resetDragOperation(dragNode,dropNode);
				return;
			}
			// Kategorie verschieben
			boolean ret = treeService.moveCategory(dropNode.getId(), treeService.getCategory(dragNode.getId()).getParent().getId(), dragNode.getId(), event.getDropIndex(), login.getUser());
			if (!ret) Msg.err("Fehler trat auf beim Verschieben der Kategorie","");
			// Drag dann am neuen Pfad selektieren
			String dragPath =treeService.getPath(dropNode) + "/"+dragNode.getName();
			root = treeService.getTreeNodes(login.getUser()); // root;
			selectNode(treeService.findNode(dragPath, true),0);
			return;
		}
		// Reached when a node is missing or the dragged node has no parent; the client-side drop
		// is undone.
		resetDragOperation(dragNode,dropNode);
		return;

	}
	/*******************************************************************************************************************
	 *  NeueKategorie - Verwaltung (neu erstellen, löschen, Name ändern,...)
	 */

	public void onCategorySelect() {
		// A false result means the editor still holds unsaved changes; the call has been queued
		// under its own name and will run again once the question has been saved.
		if (!saveQuestion("onCategorySelect")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		if (externChanged) {
			externChanged=false;
			return;
		} // Änderung des nodes wurde extern übernommen
		// selNode has already been set by the tree's selection binding before this action runs.
		selNode.setExpanded(true);
		selCat = treeService.getCategory(selNode); // immer laden, da die Kategorie nach dem Speichern ikl. Frage nicht mehr dieselbe ist
		tb.setSelection(SelTree.Kategorie, selCat);
        if (selNode!=null) selectNode(selNode,0);
		// Stores the id so that initTree can select this category again in a new session.
		storeCategoryPath(selNode);
		tb.setSelection(SelTree.Kategorie, selCat);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	private void storeCategoryPath(CategoryTreeNode node) {
		// Saves the id of selNode for the current user under the key that initTree reads.
		conf.set("lastSelectedCategory", selNode.getId(), login.getUser());
    }
	public void onNodeSelect(NodeSelectEvent event) {
		// Only prints the node data to standard output.
		String node = event.getTreeNode().getData().toString();
        System.out.println(node);
    }
    public void onNodeExpand(NodeExpandEvent event) {
    	// The expanded state is kept on the server-side node so that later re-renders of the tree
    	// keep the node open.
    	DefaultTreeNode node = (DefaultTreeNode) event.getTreeNode();
    	node.setExpanded(true);
    }
    public void onNodeCollapse(NodeCollapseEvent event) {
    	event.getTreeNode().setExpanded(false);
    }

    public void selectNodeQuestion(Category c, Question q) {
    	// indexOf gives -1 when q is not in c; selectNode then passes -1 to selQuestion, which
    	// shows no question.
    	int pos = c.getQuestions().indexOf(q);
        CategoryTreeNode n= treeService.findNode(c.getCategoryPath(), true);
        selectNode(n,pos);
    }
    public void selectNode(Category c, int qPos) {
    	// A null category leaves the current selection unchanged.
    	if (c==null) return;
        CategoryTreeNode n= treeService.findNode(c.getCategoryPath(), true);
        selectNode(n,qPos);
    }
    public void selectNodeQuestion(CategoryTreeNode n, Question q) {
    	Category c = treeService.getCategory(n);
    	int pos = c.getQuestions().indexOf(q);
        selectNode(n,pos);
    }
    /**
     * Every change of selection ends here, so selNode, selCat, the node's selected state, the
     * toolbar and the shown question stay consistent with each other.
     */
    private void selectNode(TreeNode sel, int qPos) {
		if (sel==null) return;
		// Only one node may carry the selected state, so the previous node is cleared first.
		if (selNode!=null) selNode.setSelected(false);
		selNode=(CategoryTreeNode) sel;
        oldNode = selNode;
        selCat = treeService.getCategory(selNode);

        sel.setSelected(true);
        // Walks up to the root, expanding each ancestor so the node is visible and clearing their
        // selected state so that only the target is highlighted.
        while((sel = sel.getParent())!=null) {
            sel.setExpanded(true);
            sel.setSelected(false);
        }
        tb.setSelection(SelTree.Kategorie, selCat);

        // qPos is clamped inside selQuestion; for example, position 7 in a category with 3
        // questions shows the question at index 2.
        selQuestion(qPos);

		// Refreshes only the question list and then runs the client script that scrolls to the
		// selection.
		PrimeFaces.current().ajax().update(new String[]{"questionListForm:contextList2"});
		PrimeFaces.current().executeScript("scroll()");
	}
	/**
	 * Falls back to an empty Variable when nothing is selected, so callers never receive null.
	 */
	public Variable getVariable() {
		Category c = getSelCat();
		if (c==null) return new Variable("");
		return new Variable(c.findEinheitenKorrText());
	}

	/**
	 * Speichern / Einfügen / Ändern
	 * @return
	 */
	public boolean saveQuestion(String callFunction, Object ... params) {
		// Without redraw; the varargs are passed on so a deferred call can be repeated with the
		// same arguments.
		return saveQuestion(false, callFunction,params);
	}
	/**
	 * Callers pass their own method name and arguments; if the editor bean cannot save yet, it
	 * keeps this bean, the name and the arguments for a later call, and false tells the caller to
	 * stop at once.
	 */
	public boolean saveQuestion(boolean redraw, String callFunction, Object ... params) {
		if (!moodleWeb.saveQuestion(redraw)) {
			moodleWeb.callFunction(this, callFunction, params);
			return false;
		}
		return true;
	}
	public void insertCategory() {
		// categName comes from the dialog field; the only difference from the global variant is
		// the flag.
		insertCat(false,categName);
	}
	public void insertGlobalCategory() {
		insertCat(true,categName);
	}
	private void insertCat(boolean global, String categ) {
		// The replay name must match the public entry point that was used, so the queued call
		// recreates the same kind of category.
		if (!saveQuestion(global?"insertGlobalCategory":"insertCategory")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		// Rejects names made only of whitespace; for example, "  " trims to "" and no category is
		// inserted.
		if (categ!=null && categ.trim().equals("")) {
			Msg.err("Es kann keine namenlose Kategorie eingefügt werden!", "");
			moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
			return;
		}
		if (selNode==null) { Msg.err("Die Einfügekategorie konnte nicht gefunden werden!", ""); moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree"); return;}
		// Admins may add a global category even where the node has no insert right; everyone else
		// needs the right.
		if (!selNode.isQ_insert() && !(login.getUser().getIsAdmin() && global)) {
			Msg.err("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!", "");
			moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
			return;
		}
		// Category paths are split on "/" throughout this bean, so a slash would create a false
		// level; "A/B" is stored as "A-B".
		if (categ.contains("/")) {
			categ = categ.replaceAll("\\/", "-");
			Msg.info("Im Kategorienamen können keine Schrägstriche verwendet werden!","Alle / wurden durch - ersetzt.");
		}
		// The returned info carries the new database id, which the in-memory node below uses.
		InfoTreeService msg = treeService.insertCat(selNode.getId(), categ, global,login.getUser());
		if (!msg.isSuccess()) { Msg.err(msg.getErrMsg(), ""); return;}

		// The new node is built and attached in memory with that id instead of rebuilding the
		// whole tree from the database.
		CategoryTreeNode newNode = new CategoryTreeNode(msg.getId(),categ,
				Integer.valueOf(selNode.getId()),global,false,0,0,"",
				true,true,true,  Integer.valueOf(0), new ArrayList<>(),selNode  );
		treeService.insertNode(selNode, newNode);
        selectNode(newNode,0);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	/**
	 * Creates a non-global child named after the user below the selected node; the menu checks
	 * isMenuRootIns and isMenuUserCat offer this only while no such child exists.
	 */
	public void insUserCategory() {
		if (!saveQuestion("insUserCategory")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		if (selNode==null) { Msg.err("Die Einfügekategorie konnte nicht gefunden werden!", ""); return;}

		// The lower-cased login name becomes the folder name and also overwrites the dialog field
		// categName.
		categName = login.getUser().getName().toLowerCase();
		if (categName!=null && categName.trim().equals("")) {
			Msg.err("Es kann keine namenlose Kategorie eingefügt werden!", "");
			return;
		}

		InfoTreeService msg = treeService.insertCat(selNode.getId(), categName, false,login.getUser());
		if (!msg.isSuccess()) { Msg.err(msg.getErrMsg(), ""); return;}

		CategoryTreeNode newNode = new CategoryTreeNode(msg.getId(),categName,
				Integer.valueOf(selNode.getId()),false,false,0,0,"",
				true,true,true,  Integer.valueOf(0), new ArrayList<>(),selNode  );
		treeService.insertNode(selNode, newNode);
        selectNode(newNode,0);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	/**
	 * Unlike insertCat, a slash is rejected here rather than replaced, and the folder keeps its
	 * old name.
	 */
	public void changeCategory() {
		if (!saveQuestion("changeCategory")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		if (categName.contains("/")) {
			Msg.err("Kateogienamen dürfen keine /-Zeichen enthalten!",
				    "Die Ordnerbezeichnung konnte nicht geändert werden.");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		// The name returned by the service is written to the node, so the tree shows what was
		// actually stored.
		String name = treeService.saveCategoryName(selNode.getId(), categName);
		selNode.setName(name);
	}
	/**
	 * Cut only places the category on the toolbar clipboard with its parent node and the cut flag;
	 * nothing moves until moveClipToCategory.
	 */
	public void cutCategory() {
		if (selNode==null) return;
		// Requires the delete right, because the category will leave its current parent.
		if (!selNode.isQ_delete()) {
			Msg.err("Sie haben nicht die Berechtigung zum Kopieren aus dieser Kategorie!", "");
			return;
		}
		Category selCat = treeService.getCategory(selNode.getId());
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		tb.setCopyObject(new CopyObject(selNode.getParent(),selCat,true));
	}
	/**
	 * Pastes whatever the toolbar clipboard holds into the selected category, choosing the path by
	 * its runtime type: Question[], TestFrage[] or Category.
	 */
	public void moveClipToCategory() {
		if (!saveQuestion("moveClipToCategory")) return;
		if (!selNode.isQ_insert()) {
			Msg.err("Sie haben nicht die Berechtigung zum Einfügen/Ändern in dieser Kategorie!", "");
			return;
		}
        Category selCat = treeService.getCategory(selNode.getId());
        if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		CopyObject copyObject = tb.getCopyObject();
		if (copyObject ==null) return;

		Object obj = copyObject.getCopyObject();
		// Plain questions are inserted from position 0 at the top of the list.
		if (obj instanceof Question[]) {
			moveQuestions(0, (Question[])obj);
		} else {
			// Test questions are mapped to the Question they point to, so they can go through the
			// same moveQuestions path.
			if ((obj instanceof TestFrage[])) {
				TestFrage[] tf = (TestFrage[])obj;
				if (tf.length == 0) return;
				Question[] questions = new Question[tf.length];
				int i =0;
				for (TestFrage frage : tf) {
					questions[i++]=frage.getQuestion();
				}
				// wenn sie zu einem Test gehören und Cut werden sie aus allen Tests mit allen Kopien der Fragen gelöscht
				if (copyObject.isCut()) testtree.delTestQuestion(tf[0].getTestGruppe(), tf);
				moveQuestions(0,questions);
			} else {
				// A cut category is appended as the last child (index -1) of the selected node and
				// the tree is rebuilt.
				if ((obj instanceof Category)) {
					Category c = (Category) obj;
					boolean ret = treeService.moveCategory(selNode.getId(), c.getParent().getId(), c.getId(), -1, login.getUser());
					if (!ret) Msg.err("Fehler trat auf beim Verschieben der Kategorie","");
					root = treeService.getTreeNodes(login.getUser()); // root;
					// The moved category's new path is the target path plus its name, and that
					// node becomes the selection.
					String selPath =treeService.getPath(selNode)+"/" + c.getName();
					selNode = treeService.findNode(selPath, true);
					selCat = treeService.getCategory(selNode);
					selectNode(selNode,0);
					PrimeFaces.current().ajax().update(new String[]{"tree"});
				}
			}
		}
	}

	/** die ausgewählt (selektieren Fragen (questions)
	 * aus der copyObject-Variable in die Kategorie verschieben / kopieren
	 * ab der Position pos
	 * @param questions
	 */
	public void moveQuestions(Integer pos, Question[] questions) {
		// The position and the array are passed on, so a deferred call repeats the same paste.
		if (!saveQuestion("moveQuestions",pos,questions)) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		StringBuilder msgString = new StringBuilder();
		// The category is reloaded first, so the contains check and the insertions work on its
		// current database state.
		loadSelCat();
		CopyObject copyObject = tb.getCopyObject();
		// The source node is null when the clipboard was filled from the search dialog, which
		// decides below whether to clone or to move.
		TreeNode delNode = copyObject.getFrom();
		// x is the running insertion index and starts at 0 for any negative position.
		int x=(pos>=0?pos:0);
		for (Question qn : questions) {
			// Questions that are not yet in the target are inserted at x, and x++ keeps the
			// clipboard order; for example, two questions pasted at 3 land at 3 and 4.
			if (!selCat.getQuestions().contains(qn)) {
				// nur wenn nicht cut, dann wenn selNode!=null und im Baum kopieren  - bei null von extra Liste
				if (!copyObject.isCut() && delNode!=null && delNode.getData()!=null) qn = qn.clone();
				selCat.getQuestions().add(x++, qn);
				qn.setCategory(selCat);
				// neue Kompetenzen setzen
				qn.setKompetenzenToCategory(selCat, false);
			} else {
				// Anmerkung: Fragen aus der gleichen Kategorie werden geklont und als Kopie eingefügt!
				if (questions.length==1) {
					// A single question already in the target is cloned with the suffix " Kopie"
					// and inserted after position x (++x); for example, x = 0 puts the copy at
					// index 1.
					Question qClone = questions[0].clone();
					qClone.setName(qClone.getName()+ " Kopie");
					qClone.setKompetenzenToCategory(selCat, false);
					selCat.getQuestions().add(++x, qClone);
				} else {// mehrere Fragen, aber in der Kategorie - kann nur einzeln eingefügt werden
					// With several questions, those already present are skipped and only their
					// names are collected for the message below.
					if (msgString.length()>0) msgString.append(", ");
					msgString.append(qn.getName());
				}
			}

		}
		// The whole category is merged in a single transaction; on failure it is rolled back and
		// no message is shown.
		try {
			utx.begin();
			selCat = em.merge(selCat);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
		}
		if (msgString.length()>0) Msg.err("Diese Fragen existieren schon in dieser Kategorie: \n"+msgString.toString(),"");
		// The tree is rebuilt and the node is found again by path, because the merge may have
		// returned a new category instance.
		root = treeService.getTreeNodes(login.getUser()); // root;
		selNode = treeService.findNode(selCat.getPath(), true);
		selCat = treeService.getCategory(selNode);
		// Index der ersten Frage in der geöffneten Kategorie richtig setzen
		if (x>0) x--;
		// With one question inserted at position 3, x ends at 4 and is reduced to 3, that
		// question's index, before it is selected.
		selectNode(selNode,x);

		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	public void deleteCategory() {
		// Without force, a category that still has content only opens the confirmation dialog.
		deleteCategory(false);
	}
	/** Löscht die selektierte Kategorie
	 *
	 * Wenn darunterliegende Kategorien oder Fragen existieren und force == false<br/>
	 * so wird ein Dialog geöffnet<br/>
	 * bei force == true wird die Kategorie ohne Rückfrage gelöscht<br/>
	 * <br/>
	 * Ermittelt wird die übergeordnete Kategorie und der Index der
	 * zu löschenden Kategorie<br/>
	 * Danach wird die Kategorie ausgewählt, die an diesem Index nachrückt,
	 * sonst die letzte Kategorie derselben Ebene<br/>
	 * liegt der Index bei 0 oder gibt es keine mehr, wird die übergeordnete ausgewählt<br/>
	 *
	 * @param force boolean -   true => ohne Rückfrage löschen
	 */
	public void deleteCategory(boolean force) {
		// The replay is queued under the name of the non-force variant, so a deferred call asks
		// for confirmation again.
		if (!saveQuestion("deleteCategory")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		// Subcategories or questions without force lead to the client dialog instead of a
		// deletion.
		if (selNode.getCategories().size()>0 && !force) {
			PrimeFaces.current().executeScript("openDialog('delCategory');");
			return;
		}
		if (selCat.getQuestions().size()>0 && !force) {
			PrimeFaces.current().executeScript("openDialog('delCategory');");
			return;
		}
		// The parent and the index are taken before the deletion, because they decide which node
		// is selected afterwards.
		CategoryTreeNode parentNode = selNode.getParent();
		int pos = parentNode.getChildren().indexOf(selNode);
		InfoTreeService erg = treeService.deleteCategory(selNode.getId(),force,login.getUser());
		// Failure is detected through a non-empty error text rather than the success flag.
		if (!erg.getErrMsg().isEmpty()) {
			Msg.err("Kategory konnte nicht gelöscht werden", erg.getErrMsg());
			return;
		}
		// The node is removed only in memory, and the tree is not rebuilt.
		parentNode.getCategories().remove(selNode);

		// Clamps the index to the remaining children; deleting the third of three children (pos 2)
		// leaves two, so pos becomes 1 and the second child is selected.
		pos = parentNode.getChildCount()>pos?pos:parentNode.getChildCount()-1;
		// Deleting the first child (pos 0) selects the parent.
		CategoryTreeNode nextNode = (pos>0?(CategoryTreeNode) parentNode.getChildren().get(pos):parentNode);

        //TODO RowKey muss gesetzt werden !!!
        treeService.setNodeRowKeysRekursiv(parentNode);
		// Row keys are computed again first, because the siblings after the removed node have
		// moved up by one.
		selectNode(nextNode,0);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
    public void iterateNodes() {
        // Recomputes the row keys of the subtree below the selected node.
        treeService.setNodeRowKeysRekursiv(selNode);
    }
	/*******************************************************************************************************************
	 *  IMPORT
	 */
	public void importCategory(FileUploadEvent event) {
		// Progress of each import step is written to category.log, so a failed import shows how
		// far it got.
		Log.lettoLog("category.log","Import gestartet");
		try {
			impCategories = new ArrayList<Category>();
			InputStream inputStream = event.getFile().getInputStream();
			// UTF-8 is handed to Import.getReader as the encoding to use.
			Encoding encode = Encoding.UTF8;
			Log.lettoLog("category.log","Start Ermittlung Encoding");
			BufferedReader datei = Import.getReader(inputStream,encode);
			Log.lettoLog("category.log","Encoding OK, Buffered Reader vorbereitet, Start XML ...");
			XMLconfig xmlConf = new XMLconfig();
			// The parser's configuration is built from the licence and the two configured values
			// maximaPath and moodle.mac.
			LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
			// Returns null for invalid data; otherwise a Question, a Category or another object,
			// and each case is handled below.
			Object impObj = XMLfileLTO.loadXML(datei,xmlConf, lettoConfigDto);
			Log.lettoLog("category.log","XML - Einlesen abgeschlossen");
			if (impObj==null) {
				Msg.err("Die Daten aus dem Importfile sind ungültig!","Der Importvorgang wurde abgebrochen.");
			} else 	if (impObj instanceof Question) {
				// Import der Frage in die Kategorie unterhalb des Baumes
				Category parent = treeService.getCategory(selNode);
				if (parent!=null) {
					Question q = (Question) impObj;
					// An id of 0 separates the question from any row of the source database.
					q.setId(0);
					parent.getQuestions().add(q);
					q.setCategory(parent);
					InfoTreeService erg = treeService.saveCategory(parent);
					if (!erg.isSuccess()) Msg.err("Fehler beim Einfügen der importierten Frage","");
                    selCat= treeService.getCategory(selNode);
					// Selects the last question, which is the imported one.
					selectNode(selNode, parent.getQuestions().size() - 1);
					questionCount();
					moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
					return;
				} else {
					Msg.err("Keine Kategorie ausgewählt","");
					return;
				}
			} else if (impObj instanceof Category) { // Kategorie importieren
				// A category is not saved yet: its ids are cleared, it is kept in impCategories,
				// and the dialog opens; importCategoriesToDB writes it later.
				Category c = (Category) impObj;
				clearQuestonIds(c);
				Log.lettoLog("category.log","Categorien zur Auswahl vorbereitet ");
				impCategories = new ArrayList<>();
				impCategories.add(c);
				PrimeFaces.current().executeScript("openDialog('impCatDialog');");
			} else {
				// A valid file holding some other object type is rejected with that type's simple
				// class name.
				Msg.err("Die Daten aus dem Importfile sind eine gültige LTO-Datei, enthalten aber Daten aus einem "+impObj.getClass().getSimpleName()+"-Objekt.","Der Importvorgang wurde abgebrochen.");
			}
		} catch (Exception e) { e.printStackTrace();}

	}
	/**
	 *  Übertragung Frage über JavaScript - Clipboard
	 */
	public void insQuestionFromClip() {
		// The client script sends the clipboard XML as the request parameter "val".
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String questionXml = params.get("val");
		if (questionXml==null) {
			Msg.err("Zwischenablage enthält keinen Inhalt", "Es konnte nichts importiert werden!");
			return;
		}
		Category selCat = treeService.getCategory(selNode);
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); PrimeFaces.current().executeScript("questListEventEnd();"); return; }
		// The Insert right is checked on the entity itself, not on the node's flags.
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert,null);
		if (!r.isEditable()) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		XMLconfig xmlConf = new XMLconfig();
		LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
		// The clipboard text goes through the same parser as a file upload, read from a
		// StringReader.
		Object impObj = XMLfileLTO.loadXML(new BufferedReader(new StringReader(questionXml)),xmlConf, lettoConfigDto);
		int pos = -1;
		if (impObj instanceof Question) {
			Question q = (Question) impObj;
			q.setId(0);
			// Appends when nothing is selected or importPos is -2; otherwise inserts in front of
			// the first selected question.
			if (selectedQuestions.length==0 || importPos==-2) {
				// am Ende immer einfügen
				selCat.getQuestions().add(q);
				pos = selCat.getQuestions().size()-1;
			} else {
				// in der Liste an der Position der ersten selektierten Frage
				pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
				// If the selected question is not in the list, pos falls back to size-1, and to 0
				// for an empty list; with 5 questions and the selection at index 2, the new
				// question goes to 2 and the old one moves to 3.
				if (pos<0) pos = selCat.getQuestions().size()-1;
				if (pos<0) pos = 0;
				selCat.getQuestions().add(pos, q);
			}
			q.setCategory(selCat);
            q.setIdUser(login.getUser().getId());
		}
		// The category is saved even when the clipboard did not hold a question, in which case
		// nothing was added.
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Einfügen der importierten Frage","");
        // The node's count is set locally and the sums are recalculated, so the tree labels update
        // without a reload.
        selNode.setQuesionsInCategory(selCat.getQuestions().size());
		questionCount();
		PrimeFaces.current().ajax().update(new String[]{"tree"});
		// pos stays -1 when nothing was inserted, and selQuestion then shows no question.
		selQuestion(pos);
	}
	public boolean changeInCategory(Category c) {
		// A null category counts as changeable; a category missing from the tree counts as not
		// changeable.
		if (c==null) return true;
		CategoryTreeNode n = findNode(c);
		return (n!=null?n.isQ_change():false);
	}
	public void importQuestion(FileUploadEvent event) {
		// Loaded fresh from the node, so questions are added to the current database state.
		Category selCat = treeService.getCategory(selNode);
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); PrimeFaces.current().executeScript("questListEventEnd();"); return; }
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert,null);
		if (!r.isEditable()) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		// A path with fewer than two segments is a base category; "A" splits into one part, while
		// "A/B" has two and is accepted.
		if (selCat.getCategoryPath().split("/").length < 2) {
			Msg.err("Achtung", "Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		try {
			// The upload goes through the same reader and parser setup as importCategory.
			InputStream inputStream = event.getFile().getInputStream();
			Encoding encode = Encoding.UTF8;
			BufferedReader datei = Import.getReader(inputStream,encode);
			XMLconfig xmlConf = new XMLconfig();
			LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
			Object impObj = XMLfileLTO.loadXML(datei,xmlConf, lettoConfigDto);
            int pos=-1;
			if (impObj==null) {
				Msg.err("Die Daten aus dem Importfile sind ungültig!","Der Importvorgang wurde abgebrochen.");
			} else	if (impObj instanceof Category) {
				// For a category file, its questions are added to the selected category rather
				// than creating a new folder.
				Category c = (Category) impObj;
				c.setId(0);
				for (Question q : c.getQuestions()) {
					q.setCategory(selCat);
                    q.setIdUser(login.getUser().getId());
                    // Each question uses the same position rule as above; because the selected
                    // question's index is looked up again for each one, the file's questions stay
                    // in their order, all in front of the selected question.
                    if (selectedQuestions.length==0 || importPos==-2) {
                        // am Ende immer einfügen
                        selCat.getQuestions().add(q);
                        pos = selCat.getQuestions().size()-1;
                    } else {
                        // in der Liste an der Position der ersten selektierten Frage
                        pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
                        if (pos<0) pos = selCat.getQuestions().size()-1;
                        if (pos<0) pos = 0;
                        selCat.getQuestions().add(pos, q);
                    }
				}
				// Subcategories get the selected category as their new parent and are then added
				// to its list.
				for (Category cat : c.getCategories()) {
					cat.setParent(selCat);
				}
				selCat.getCategories().addAll(c.getCategories());
			} else
			if (impObj instanceof Question) {
				// A single question gets id 0 and is placed by the same position rule.
				Question q = (Question) impObj;
				q.setId(0);
                if (selectedQuestions.length==0 || importPos==-2) {
                    // am Ende immer einfügen
                    selCat.getQuestions().add(q);
                    pos = selCat.getQuestions().size()-1;
                } else {
                    // in der Liste an der Position der ersten selektierten Frage
                    pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
                    if (pos<0) pos = selCat.getQuestions().size()-1;
                    if (pos<0) pos = 0;
                    selCat.getQuestions().add(pos, q);
                }
				q.setCategory(selCat);
                q.setIdUser(login.getUser().getId());
			} else {
				Msg.err("Die Daten aus dem Importfile sind eine gültige LTO-Datei, enthalten aber Daten aus einem "+impObj.getClass().getSimpleName()+"-Objekt.","Der Importvorgang wurde abgebrochen.");
			}
			// One save of the selected category covers every case above.
			InfoTreeService erg = treeService.saveCategory(selCat);
			if (!erg.isSuccess()) {
				Msg.err("Fehler beim Einfügen der importierten Frage","");
			}
            // Rebuilds the tree and reselects the category at its path, showing its first
            // question.
            reloadTree(selNode, pos);
			PrimeFaces.current().ajax().update(new String[]{"tree"});
		} catch (Exception e) { e.printStackTrace();}
	}
	private void clearQuestonIds(Category c) {
		// Clears question ids and then recurses into subcategories before clearing the category's
		// own id, so the whole imported tree is detached from ids of the source database.
		c.getQuestions().forEach(q->q.setId(0));
		c.getCategories().forEach(cat->clearQuestonIds(cat));
		c.setId(0);
	}
	public void importCategoriesToDB() {
		// All imported categories go below the currently selected node.
		Category parent = treeService.getCategory(selNode);
		if (parent==null) { Msg.err("Keine Kategorie ausgewählt","");return;}
		String path="";
		for (Category c : impCategories) {
			c.setId(0);
			clearQuestonIds(c);
			// The merge mode moves questions and subcategories directly into the parent, and the
			// imported folder itself is dropped.
			if (importWithoutNewFolder) {
				for (Question q : c.getQuestions()) {
					q.setCategory(parent);
				}
				parent.getQuestions().addAll(c.getQuestions());
				for (Category cat : c.getCategories()) {
					cat.setParent(parent);
				}
				parent.getCategories().addAll(c.getCategories());
				path = parent.getCategoryPath();
			} else {
				// Name der Kategorie ändern bei Namensgleichheit
				String name = c.getName();
				// Appends "_" until the parent reports no child of that name; if "Algebra" and
				// "Algebra_" both exist, the import becomes "Algebra__".
				while (parent.contains(name)) {
					name = name+"_";
				}
				c.setName(name);
				c.setParent(parent);
				parent.getCategories().add(c);
				c.getCategoryPath();
				// When several categories are imported, the path of the last one decides the
				// selection after the reload.
				path = c.getCategoryPath();
			}
		}
		// One save of the parent stores all imported content.
		InfoTreeService erg = treeService.saveCategory(parent);
		if (!erg.isSuccess()) {
			Msg.err("Fehler beim Einfügen der importierten Frage","");
		}
		// The tree is rebuilt because whole new branches may have been added.
		root = treeService.getTreeNodes(login.getUser()); // root;
		selNode = treeService.findNode(path, true);
		selCat = treeService.getCategory(selNode);
		selectNode(selNode,0);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	/*******************************************************************************************************************
	 *  EXPORT
	 */
	public void exportCategory() {
		// Exports the selected category, as loaded from the database, as a download.
		Category c = treeService.getCategory(selNode);
		if (c == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return;}

		Vector<String> xml = new Vector<String>();
		String DatabaseInfo  = "sql";
		// The file starts with the LETTO_XML_V1 version and database info "sql"; toLettoXML then
		// appends the category's elements at indent level 1.
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\""+XMLfile.FILEVERSION.LETTO_XML_V1+"\" databaseinfo=\""+DatabaseInfo+"\">\n");
		c.toLettoXML(xml, 1);
		xml.add("</letto>\n");
		String outXML="";
		// The fragments from the Vector are joined into one string.
		for (String s: xml) outXML += s;

		// The file name comes from the category name; if the result is empty, "export" is used.
		String filename = Cmd.renameFile(c.getName());
		if (filename.length()<1) filename = "export";
		// The .lto extension matches the format that the import methods read back.
		Tools.downloadString(outXML, filename+".lto", Tools.ExportTyp.xml);

	}
	public void printCategory() {
		Category c = treeService.getCategory(selNode);
		if (c == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return;}
		// Only hands the category to the editor bean, which does the printing.
		moodleWeb.setPrintObject(c);
	}
	/*******************************************************************************************************************
	 *  Berechtigungen
	 */
	public void rightsCategory() {
		// Options for the PrimeFaces dialog framework: modal, draggable, resizable and closable,
		// passing on the view parameters.
		Map<String,Object> options = new HashMap<>();
		options.put("modal", true);
		options.put("draggable", true);
		options.put("resizable", true);
		options.put("closable", true);
		options.put("includeViewParams", true);
		// Opens the rights dialog as a separate page inside a dynamic dialog.
		PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/berechtigungen.xhtml", options, null);
	}

	/*******************************************************************************************************************
	 *  Lehrpläne Lehrinhalt, Gegenstand, Kompetenz
	 */

	/**
	 * Wird vor Dialogaufruf mit Kompetenzen aktiviert
	 */
	public void loadKompetenzen() {
		// prepareDorreza loads the plans and subjects; the list is then built from the current
		// plan and subject selection.
		Category selCat = prepareDorreza();
		loadKompetenzForCat(selCat);
	}
	private void loadKompetenzForCat(Category selCat) {
		// Does nothing when no category is loaded, leaving the previous lists as they were.
		if (selCat == null) return;
		// With a null Schulstufe and semester 0, neither filter applies, so the competencies of
		// every grade are loaded.
		kompetenzen = searchKompetenzen(selDorreza, selGegenstand, null,0);
		// Adds the category's own competencies even when they fall outside the current plan or
		// subject.
		for (Kompetenz k : selCat.getKompetenzen()) {
			if (!kompetenzen.contains(k)) kompetenzen.add(k);
		}
		// selKompetenzen is assigned the category's own list object rather than a copy.
		selKompetenzen = selCat.getKompetenzen();
		kompetenzen.removeAll(selKompetenzen);
		// Moves the selected ones to the front; results [A,B,C] with the category holding [C,D]
		// become [A,B,C,D], then [A,B], then [C,D,A,B].
		kompetenzen.addAll(0, selKompetenzen);

		selSchulstufe = null;
		selSemester = 0;
	}
	/**
	 * Wird vor Dialogaufruf mit Kompetenz aktiviert
	 */
	public void loadSingleKompetenzen() {
		// tempCat is the dialog's working category; onSingleKompetenzOK copies its Komp and Level
		// to the category that is stored.
		tempCat = prepareDorreza();
		if (tempCat == null) return;
		int schulstufe = 0;
		// The category's single Kompetenz preselects plan, subject and grade in the dialog.
		Kompetenz k =tempCat.getKomp();
		if (k!=null) {
			try {
				// erstes Lehrinhalt-Objekt nehmen
				selGegenstand = k.getLehrinhalte().get(0).getGegenstand();
				// The first Lehrinhalt decides everything; an empty list or an out-of-range grade
				// throws and is ignored, keeping the previous selections.
				selDorreza   = k.getLehrinhalte().get(0).getDorreza();
				// Year 9 maps to the first Schulstufen constant (index 9-9 = 0).
				selSchulstufe = Schulstufen.values()[k.getLehrinhalte().get(0).getJahrgang()-9];
			} catch (Exception e){}
		}
		// The reverse mapping: ordinal 0 gives grade 9, and with no grade selected the value stays
		// 0, which disables the grade filter.
		if (selSchulstufe!=null) schulstufe = selSchulstufe.ordinal()+8+1;
		// A category without a level defaults to Grundlagen for the dialog.
		if (tempCat.getLevel()==null) tempCat.setLevel(Level.Grundlagen);
		// Uses the single-plan query, so an unset plan or subject simply finds no match.
		selKompetenzen = searchKompetenzen(em,selDorreza, selGegenstand, Integer.valueOf(schulstufe));
	}
	private Category prepareDorreza() {
		// Returns null and shows an error when the node has no category, so callers must check the
		// result.
		Category selCat = treeService.getCategory(selNode);
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return null;}
		// The user's own plans come first, followed by all other plans of the system.
		lehrplaene = loadLehrplaene(true);
		// Keeps the current plan if it is still in the list, otherwise takes the first one.
		if (selDorreza==null || !lehrplaene.contains(selDorreza)) {
			if (lehrplaene.size()>0) {
				selDorreza=lehrplaene.get(0);
			}
		}
		if (lehrplaene.size()>0) selDorreza = lehrplaene.get(0);
		// The subjects depend on the chosen plan and on the base category of the selected node.
		gegenstaende = loadGegenstaende(selDorreza, selCat);
		return selCat;
	}
	public List<Kompetenz> searchKompetenzen(EntityManager em,Dorreza dorreza,  Gegenstand gegenstand, Integer schulstufe) {
		// Joins subject, Lehrinhalt, competency and plan, bound to one subject and one plan.
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where g = :g  and lp = :lp ";
		// The grade filter applies only for positive values.
		if (schulstufe>0) sql+=" and li.jahrgang=:schulstufe";
		
		// Grouping by k removes duplicates from several Lehrinhalte; the order is year, semester,
		// then competency text.
		sql+= " group by k order by li.jahrgang, li.semester, k.kompetenz";
		TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class);
		q.setParameter("g", gegenstand);
		q.setParameter("lp", dorreza);
		if (schulstufe>0) q.setParameter("schulstufe",schulstufe);

		List<Kompetenz> themen = q.getResultList();
		return themen;
	}
	public List<Kompetenz> searchKompetenzen(Dorreza lp,  Gegenstand gegenstand, Schulstufen schulstufe, int semester) {
		// A null plan or subject gives an empty list, which makes the list version return an empty
		// result without querying.
		List<Dorreza> lpList  = new ArrayList<Dorreza>();
		if (lp!=null) lpList.add(lp);
		List<Gegenstand> gegList = new ArrayList<Gegenstand>();
		if (gegenstand!=null) gegList.add(gegenstand);
		// Converts the enum to a grade number through getSchulstufe, with 0 for null.
		Integer schulStufe = getSchulstufe(schulstufe);
		return searchKompetenzen(em, lpList, gegList, schulStufe,semester);
	}

	/**
	 * Holt alle Kompetenzen der angegebenen Gegenstände und Lehrpläne
	 * @param lehrplaene
	 * @param gegenstaende
	 * @param schulstufe <br/> null oder 0 -> Kompetenzen aller Schulstufen werden geholt<br/>
	 * > 0  ->  nur Kompetenzen der Schulstufe <i>schulstufe</i> werden geholt<br/>
	 * @param semester
	 * @return
	 */
	public List<Kompetenz> searchKompetenzen(EntityManager em,List<Dorreza> lehrplaene, List<Gegenstand> gegenstaende, Integer schulstufe, int semester) {
		// Builds comma-separated id lists; subjects 3 and 7 give "3,7" and so the clause "g.id in
		// (3,7)".
		String gegIDs = "";
		for (Gegenstand g: gegenstaende) {
			if (gegIDs.length()>0) gegIDs+=",";
			gegIDs += g.getId();
		}
		String lpIDs = "";
		for (Dorreza lehrpl: lehrplaene) {
			if (lpIDs.length()>0) lpIDs+=",";
			lpIDs += lehrpl.getId();
		}
		// Empty plan or subject lists return an empty result before any query is made.
		if(lpIDs==null || lpIDs.isEmpty() || gegenstaende==null || gegenstaende.size()==0)
			return new ArrayList<Kompetenz>();

		// The ids are placed in the JPQL text, while grade and semester are bound as parameters.
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where g.id in ("+gegIDs+") and lp.id in ("+lpIDs+")";
		// Grade and semester filters are added only for positive values, so 0 means any.
		if (schulstufe!=null && schulstufe>0) sql+=" and li.jahrgang=:schulstufe";
		if (semester>0) sql+=" and li.semester=:semester";
		sql+= " group by k order by li.jahrgang, li.semester, k.kompetenz";
		TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class);
		if (schulstufe!=null && schulstufe>0) q.setParameter("schulstufe",schulstufe);
		if (semester>0) q.setParameter("semester",semester);
		// The same grouping and order as the single-plan query.
		List<Kompetenz> themen = q.getResultList();
		return themen;

	}
	public void setDorreza() {
		// Called after the user picks another plan.
		Category cat = treeService.getCategory(selNode);
		if (cat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		// Walks up to the base category, whose path has a single segment.
		while (cat.getParent()!=null && cat.getCategoryPath().split("/").length>1) {
			cat=cat.getParent();
		}
		gegenstaende = loadGegenstaende(selDorreza, cat);
		// The first subject in the new list becomes the selection.
		if (gegenstaende.size()>0) selGegenstand = gegenstaende.get(0);
		loadKompetenzForCat(selCat);
		// Grade and semester filters are reset, because they belonged to the previous plan.
		selSchulstufe = null;
		selSemester = 0;
	}
	public void setGegenstand() {
		// Called after the user picks another subject.
		loadKompetenzForCat(selCat);
	}
	private int getSchulstufe(Schulstufen st) {
		// The ordinal is offset by the configured startSchulstufe; with ordinal 2 and a start of 9
		// the result is 11.
		return (st==null?0:st.ordinal()+(int)conf.get("startSchulstufe"));
	}
	public void setSchulstufe() {
		// A new grade clears the semester filter.
		selSemester=0;
		if (selSchulstufe==null) return;
		// Searches with grade and semester only once a grade is selected.
		selKompetenzen =searchKompetenzen(selDorreza, selGegenstand, selSchulstufe, selSemester);
		if (selKompetenzen.size()==0) Msg.warn("Es wurden keine passenden Kompetenzen gefunden!","");
	}
	public void setSemester() {
		// Without a grade, a semester change does not trigger a query.
		if (selSchulstufe==null) return; 
		selKompetenzen =searchKompetenzen(selDorreza, selGegenstand, selSchulstufe, selSemester);
		if (selKompetenzen.size()==0) Msg.warn("Es wurden keine passenden Kompetenzen gefunden!","");
	}
    public List<Dorreza> loadLehrplaene(boolean loadAll) {
        // Lehrpläne des Benutzers
        String sql = "select l from Dorreza l join l.abteilung a join a.klasses kl join kl.lehrerKlasses lk  join lk.user u where u.name like :user and kl.dorreza = l group by l order by count(l) desc";
        // Finds the user's plans through department, class, teacher-class links and user name;
        // ordering by count puts the plans with the most of the user's classes first.
        List<Dorreza> lehrplaene = em.createQuery(sql, Dorreza.class).setParameter("user",login.getUser().getName()).getResultList();
        // With loadAll, every other plan is appended after the user's own, and removeAll avoids
        // duplicates.
        if (loadAll) {
            // Alle Lehrpläne des Systems
            List<Dorreza> dorrezaFull = em.createQuery("select l from Dorreza l",Dorreza.class).getResultList();
            dorrezaFull.removeAll(lehrplaene);
            lehrplaene.addAll(dorrezaFull);
        }
        return lehrplaene;
    }
	public List<Gegenstand> loadGegenstaende(Dorreza lp, Category c) {
		// Works on a copy of the reference, so the loop can climb without losing the argument.
		Category cat = c;
		// Basiskategorie ermitteln
		while (cat.getParent()!=null && cat.getCategoryPath().split("/").length>1) {
			cat=cat.getParent();
		}
		// Without a plan, the base category's own subjects are returned.
		if (lp==null) return cat==null?new ArrayList<Gegenstand>():cat.getGegenstaende();
		
		List<Gegenstand> gegenstaende = new ArrayList<>();
		if (cat!=null) gegenstaende = cat.getGegenstaende();
		// Gegenstände des Lehrplans mit CategoryGegenstand
		gegenstaende = em.createQuery("select distinct g from Dorreza lp join lp.lehrinhalte li join li.gegenstand g join g.categories c where lp = :lp and c = :cat",Gegenstand.class).setParameter("cat", cat).setParameter("lp",lp).getResultList();

		// anschließend alle Gegenstände die im Namen die Kategoriebezeichnung haben
		List<Gegenstand> allGegenstaende = em.createQuery("select distinct g from Dorreza lp join lp.lehrinhalte li join li.gegenstand g where lp = :lp ",Gegenstand.class).setParameter("lp",lp).getResultList();

		// Filtern welche Kategoriennamen im Gegenstand vorkommen
		if (cat!=null)
		for (Gegenstand g : allGegenstaende) {
			// Adds plan subjects whose names contain the base category's name, ignoring case; a
			// category "Physik" matches "Angewandte Physik".
			if (g.getName().toLowerCase().contains(cat.getName().toLowerCase())) {
				if (!gegenstaende.contains(g)) gegenstaende.add(g);
			}
		}
		// gefilteete gegenstände entfernen und alle sonstigen Gegenstände hinzufügen
		allGegenstaende.removeAll(gegenstaende);
		// The rest of the plan's subjects follow, so the order is linked, name-matched, then
		// others.
		gegenstaende.addAll(allGegenstaende);
		// The subject is chosen again when none is chosen, the current one is not in the list, or
		// the base category has changed.
		if ((selGegenstand==null || !gegenstaende.contains(selGegenstand) || lastSelBasisCategory==null || !lastSelBasisCategory.equals(cat)) && gegenstaende.size()>0) {
			lastSelBasisCategory=cat;
			// The first entry is taken only if its name contains the category name; otherwise the
			// subject is left unset.
			if (gegenstaende.get(0).getName().toLowerCase().contains(cat.getName().toLowerCase())) {
				selGegenstand = gegenstaende.get(0);
			} else
				selGegenstand = null;
		}

		// Also changes selGegenstand and lastSelBasisCategory as a side effect.
		return gegenstaende;
	}

	public void onSingleKompetenzOK(boolean deleteExisting) {
		// Loaded fresh, so the dialog's tempCat values are applied to the current database state.
		Category ins = treeService.getCategory(selNode);
		if (ins == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return;}
		// Only Komp and Level are copied from the dialog category.
		ins.setKomp(tempCat.getKomp());
		ins.setLevel(tempCat.getLevel());
		// Each question takes its competencies from the category again; deleteExisting is passed
		// on to decide whether existing ones are removed.
		for (Question q : ins.getQuestions()) {
			q.setKompetenzenToCategory(ins,deleteExisting);
		}
		PrimeFaces.current().ajax().update(new String[]{"questionListForm","questionHeader","tree"});
		// After a successful save, the node's competency label is updated so the tree shows the
		// new value.
		InfoTreeService erg = treeService.saveCategory(ins);
		if (!erg.isSuccess()) Msg.err("Fehler beim Updaten der Kompetenzen","");
		else selNode.setKompetenz(tempCat.getKomp().getKompetenz());
		PrimeFaces.current().ajax().update(new String[]{"tree"});
	}

	public String onKompetenzOK() {
		// Loaded fresh from the node rather than using selCat.
		Category c = treeService.getCategory(selNode);
		if (c == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return "";}
		// The dialog's selection replaces the category's whole competency list.
		c.setKompetenzen(selKompetenzen);
		InfoTreeService erg = treeService.saveCategory(c);
		if (!erg.isSuccess()) Msg.err("Fehler beim Updaten der Kompetenzen","");
		return "";
	}

	/*******************************************************************************************************************
	 * Definition von Einheiten und Korrektur - Text
	 */
	public void changeCategoryKorrText(String einheitenKorrText) {
		// Loaded fresh from the node, so only the text field changes on the current state.
		Category c = treeService.getCategory(selNode);
		if (c == null) { Msg.err("Fehler beim Ändern der Kategoriebezeichnung","Kategorie wurde nicht gefunden"); return;}
		c.setEinheitenKorrText(einheitenKorrText);
		InfoTreeService erg = treeService.saveCategory(c);
		if (!erg.isSuccess()) Msg.err("Fehler beim Ändern der Einheitendefinitionen","");
	}

	/*******************************************************************************************************************
	 * Frageverwaltung
	 * 
	 */
	public void onQuestionSelect() {
		// Saves the editor's pending changes first; a false result means the selection is handled
		// later by the replay.
		if (!saveQuestion(false,"onQuestionSelect")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		loadSelCat();
		// If the editor does not allow a change, the list selection is forced back to the editor's
		// current question and the user stays on it.
		if (!moodleWeb.isChangeAllowed()) {
			selectedQuestions = new Question[1];
			selectedQuestions[0] = moodleWeb.getQ();
			moodleWeb.updateQuestionFields("questionListForm,questionHeader");
			return;
		}
		// externChanged is consumed here, as in onCategorySelect.
		if (externChanged) {
			externChanged=false;
			return;
		} // Änderung des nodes wurde extern übernommen
		// An empty selection is ignored.
		if (selectedQuestions.length==0) {
			return;
		}
		Question q = selectedQuestions[0];
		// A null entry means the list lost its category; the editor is cleared.
		if (q==null) {
			Msg.warn("Kategorie ist nicht mehr ausgewählt","Diese Kategorie wird neu angezeigt");
			moodleWeb.showQuestion(q);
			return;
		}
		Category c = selCat;
		if (c==null) { Msg.err("Frage in Kategorie nicht mehr vorhanden!", ""); return;}
		// The question must still be in the freshly loaded category.
		int pos = c.getQuestions().indexOf(q);
		if (pos<0) { Msg.err("Frage in Kategorie nicht mehr vorhanden!", ""); return;}
		// The toolbar is told about the selected question.
		tb.setSelection(SelTree.Question, q);
		// With several questions selected and the editor's current question among them, only the
		// competency view is updated and the editor keeps its question.
		if (selectedQuestions.length>1 && Arrays.asList(selectedQuestions).contains(moodleWeb.getQ())) {
            PrimeFaces.current().executeScript("questListEventEnd();");
			moodleWeb.setKompetenzen(q);
			return;
		}
		// Otherwise the first selected question is opened in the editor.
		moodleWeb.showQuestion(q);
	}
    public void insertQuestion(String typ) {
        // -1 inserts at the first selected question.
        insertQuestion(typ,-1);
    }
    public void insertQuestionEnd(String typ) {
        // -2 always appends at the end.
        insertQuestion(typ,-2);
    }
    public void insertQuestion(String typ, int pos) {
		if (!saveQuestion(false,"insertQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
        // An unknown type string gives null and stops the action.
        QuestionType qTyp = QuestionType.getType(typ);
        if (qTyp==null) {
            Msg.err("Achtung", "Dieser Fragetyp konnte nicht erzeugt werden!");
            PrimeFaces.current().executeScript("questListEventEnd();");
            return;
        }
		loadSelCat();
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); PrimeFaces.current().executeScript("questListEventEnd();"); return;}
		// The question is built before the rights checks; returning early discards it, because it
		// is not yet in the category.
		Question qn = new Question(qTyp);
		// This calculated type gets pre-calculation and parser flags turned on by default.
		if (qTyp.equals(QuestionType.MoodleClozeCalc)) {
			qn.setPreCalc(true);
			qn.setSendToParser(true);
		}
        // The name is "Neue " followed by the type's resource text.
        qn.setName("Neue " + ServerConfiguration.service.Res(typ));
        // The new question takes the category's competencies, replacing any existing ones.
        qn.setKompetenzenToCategory(selCat, true);
        // The default unit penalty comes from the EH_Fehler setting, which must be stored as a
        // Double.
        qn.setUnitPenalty((Double)conf.get("EH_Fehler"));
        // Every answer of every subquestion starts at 100% with the configured tolerance.
        qn.getSubQuestions().forEach(sq->sq.getAnswers().forEach(a->{
            a.setFraction("100%");
            a.setTolerance((String)conf.get("Toleranz"));
        }));

		// The Insert right is checked on the entity.
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert, null);
		if (!r.isEditable() ) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		// Base categories, with one path segment, cannot hold questions.
		if (selCat.getCategoryPath().split("/").length < 2) {
			Msg.err("Achtung", "Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
			PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}
		// The first question changes which toolbar entries apply, so the toolbar is re-rendered.
		if (selCat.getQuestions().size()==0) PrimeFaces.current().ajax().update(new String[]{"toolbarForm"});

        // With no selection or pos -2 the question is appended; otherwise it goes in front of the
        // first selected question.
        if (selectedQuestions.length==0 || pos==-2) {
            // am Ende immer einfügen
            selCat.getQuestions().add(qn);
            pos = selCat.getQuestions().size()-1;
        } else {
            // in der Liste an der Position der ersten selektierten Frage
            pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
            // If the selected question is not found, the question goes to size-1, in front of the
            // last one; with 4 questions and the selection at index 1, it lands at 1.
            if (pos<0) pos = selCat.getQuestions().size()-1;
            selCat.getQuestions().add(pos, qn);
        }
		qn.setCategory(selCat);
		qn.setIdUser(login.getUser().getId());
        // On success, selCat becomes the saved category returned by the service, so the indexes
        // below refer to the stored list.
        InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Einfügen einer Frage","");
		else selCat = erg.getCategory();
        // The node's count is updated and the sums are recalculated, so the tree labels are right
        // without a reload.
        selNode.setQuesionsInCategory(selCat.getQuestions().size());
		questionCount();
		PrimeFaces.current().ajax().update(new String[]{"tree"});
		// Selects the new question by its index.
		selQuestion(pos);
	}

	private void  questionCount() {
		// Starts one summation per top-level category.
		root.getCategories().forEach(c->calcQuestionSum((CategoryTreeNode)c));
	}
	private int calcQuestionSum(CategoryTreeNode c) {
		if (c.getName().equals("abc123XYZ")) { System.out.println(); }
		// Sums depth-first: a node's own count plus its children's sums; A with 2 questions, child
		// B with 3 and child C with 0 whose child D has 4, gives C 4 and A 9.
		int sumQuestions = c.getQuesionsInCategory();
		for (TreeNode child : c.getCategories()) {
			sumQuestions+=calcQuestionSum((CategoryTreeNode)child);
		}
		// Each node stores its subtree total as a side effect.
		c.setSumQuestions(sumQuestions);
		return sumQuestions;
	}
	public Question getSelQuestion() {
		// Returns null when nothing is selected.
		if (selectedQuestions.length==0) return null;
		Question selQuestion=selectedQuestions[0];
		return selQuestion;
	}
	/** 
	 * Ändern der Fragetyps einer selektierten Frage
	 */
	public void changeQuestionType(String typ) {
		// Saves the editor first, as the other actions do.
		if (!saveQuestion("changeQuestionType")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		Question qu = getSelQuestion();
		if (qu==null) return;
		Category selCat = loadSelCat();
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		// The index is found in the freshly loaded category, and the question at that index is
		// changed rather than the selection's instance.
		int i= selCat.getQuestions().indexOf(qu);
		qu = selCat.getQuestions().get(i);
		QuestionType qTyp = QuestionType.getType(typ);
		qu.setQuestionType(qTyp);
		// Marks the question as changed before it is saved.
		qu.setChanged();
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Ändern des Fragetyps","");
		// Shows the changed question again by its index.
		setQuestionInList(selCat,i);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader");
	}
	/**
	 * Eine bestimmte Frage (einzeln) in der Moodle-Frageliste an Position pos anzeigen 
	 * @param c
	 * @param pos
	 */
	public void setQuestionInList(Category c, int pos) {
		// An index outside the list gives null.
		Question q = null;
		if (c.getQuestions().size()>pos && pos>=0) q=c.getQuestions().get(pos);
		else q=null;
		// With null, the selection is kept but the editor shows no question.
		if (q!=null) {
			selectedQuestions = new Question[1];
			selectedQuestions[0] = q;
		}
		// Shows the question, which may be null.
		moodleWeb.showQuestion(q);
		
	}
	/**
	 * Sortiert die Fragen der aktuell ausgewählten Kategorie
	 */
	public void sortQuestions() {
		// Works on the category loaded fresh from the node.
		Category selCat = loadSelCat();
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return;}
		List<Question> list = selCat.getQuestions();
		// For an EclipseLink IndirectList, its delegate list is sorted directly.
		if (list instanceof IndirectList) {
			IndirectList<Question> iList = (IndirectList)list;
			Object sortTargetObject = iList.getDelegateObject();
			if (sortTargetObject instanceof List) {
				@SuppressWarnings("unchecked")
				List<Question> sortTarget = (List)sortTargetObject;
				Collections.sort(sortTarget, new QuestionCompare());
			}
		} else {
			// Other list types are sorted in place.
			Collections.sort(list, new QuestionCompare());
		}
		// The new order is stored by saving the category.
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (selectedQuestions!=null) moodleWeb.showQuestion(selectedQuestions[0]);
		if (!erg.isSuccess()) Msg.err("Fehler beim Sortieren der Fragen","");
	}
	/**
	 * Compares names with String.compareTo, so the order is by UTF-16 code, case-sensitive, with
	 * "Z" before "a".
	 */
	class QuestionCompare implements Comparator<Question> {
		@Override
		public int compare(Question o1, Question o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}
	public void saveSelCat() {
		// Saves selCat as it is, without reloading it first.
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Speichern der Kategorie","");
	}
	public void saveCat(Category c) {
		InfoTreeService erg = treeService.saveCategory(c);
		if (!erg.isSuccess()) Msg.err("Fehler beim Speichern der Kategorie","");
	}
    public Category getCategory(String path) {
        // Looks the node up by path and loads its category.
        CategoryTreeNode n = treeService.findNode(path, false);
        return treeService.getCategory(n);
    }
    public Category getCategory(int id) {
        return treeService.getCategory(id);
    }

	public void delQuestion() {
		// Saves the editor first; the deletion is repeated later if that is not yet possible.
		if (!saveQuestion(false,"delQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		if (selectedQuestions.length==0) {
			Msg.err("Es ist keine Frgae selektiert","");
			return;
		}
		Category selCat = loadSelCat();
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		// The Delete right is checked using the EntityManager.
		UserRights check = selCat.checkRights(login.getUser(), null, UserRightsModes.Delete, em);
		if (!check.isEditable()) {
			Msg.err("Fehler", "Keine Benutzerrechte!");
			return;
		}
		// The position of the first selected question is kept and used afterwards to select a
		// neighbour.
		int pos = selCat.getQuestions().indexOf(selectedQuestions[0]);

		// Iterates over the selection as a list view of the array.
		Iterator<Question> iterator = Arrays.asList(selectedQuestions).iterator();
		while (iterator.hasNext()) {
			Question qDel = iterator.next();
			if (mistkuebel.size()==0) PrimeFaces.current().ajax().update(new String[]{"toolbarForm"});

			// Each deleted question is written as a complete XML document, so it can be read back
			// like an export.
			Vector<String> xml = new Vector<String>();
			String DatabaseInfo  = "sql";
			xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\""+XMLfile.FILEVERSION.LETTO_XML_V1+"\" databaseinfo=\""+DatabaseInfo+"\">\n");
			xml.add(qDel.toLettoXML(1));
			xml.add("</letto>\n");
			String outXML="";
			for (String s: xml) outXML += s;
			Integer catId = (qDel.getCategory()!=null?qDel.getCategory().getId():null);
			// Stores the name, the original category id and the XML in the session's list of
			// deleted questions.
			DeletedQuestion dq= new DeletedQuestion(qDel.getName(), catId, outXML);
			mistkuebel.add(dq);
			boolean delFromDB=true;
			// Questions that tests still use stay in the database and are only removed from the
			// category.
			if (TestFrage.questionInTest(qDel, em)) delFromDB=false; // es gibtKopien in Tests
			// The question is unlinked from the category both ways before the merge.
			qDel.setCategory(null);
			selCat.getQuestions().remove(qDel);
			try {
				utx.begin();
                // em.remove needs a managed instance, so the managed copy returned by merge is the
                // one removed.
                qDel = em.merge(qDel);
                if (delFromDB) {
                    em.remove(qDel);
                }
				// Each question is committed on its own; a failure rolls back only that question
				// and the loop goes on.
				utx.commit();
				if (selCat.getQuestions().size()==0) PrimeFaces.current().ajax().update(new String[]{"toolbarForm"});

			} catch (Exception e) {
				try { utx.rollback();} catch (Exception e1) { }
				Msg.err(e.getMessage(),e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		// The category is saved once after all removals.
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Löschen einer Frage","");
        selNode.setQuesionsInCategory(selCat.getQuestions().size());
		questionCount();
		// selQuestion clamps the old position to the new size; deleting the last of 5 questions at
		// index 4 selects index 3.
		selQuestion(pos);

		PrimeFaces.current().ajax().update(new String[]{"tree","questionListForm","questionHeader"});
		// Hides the client's status dialog once the deletion is done.
		PrimeFaces.current().executeScript("PF('statusDialog').hide();");
	}
	public void selQuestion(Question q) {
		// Looks the question up in selCat, giving -1 when there is no category.
		int i = (selCat==null?-1:selCat.getQuestions().indexOf(q));
		selQuestion(i);
	}
	public void selQuestion(int pos) {
		// No category, a negative position or an empty list clears the editor.
		if (selCat==null || pos<0 || selCat.getQuestions().size()==0)
        { moodleWeb.showQuestion((Question)null); return;}

		// prüfen ob pos < questions.size()
		List<Question> questions = selCat.getQuestions();
		// Positions past the end are clamped to the last question; size 3 and pos 7 give 2.
		pos = (questions.size()<=pos?questions.size()-1:pos);
		pos = (pos<0?0:pos);
		// The selection is replaced with a single question.
		selectedQuestions= new Question[1];
		selectedQuestions[0]= selCat.getQuestions().get(pos);
		moodleWeb.showQuestion(selectedQuestions[0]);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader");
	}
	/**
	 * Kopieren/Cut einer Frage
	 */
	public void copyQuestion(boolean cut) {
		if (!saveQuestion("copyQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert

		StringBuilder sb= new StringBuilder();
		// The clipboard holds its own array, so later changes to the selection do not change what
		// is pasted.
		Question[] cp = new Question[selectedQuestions.length];
		int i=0;
		for (Question q: selectedQuestions) {
			cp[i]=q;
			if (sb.length()>0) sb.append(", ");
			sb.append(q.getName());
			i++;
		}
		Msg.info((cut?"Verschieben":"Kopieren")+" von Fragen in die Zwischenablage",sb.toString());

		// The names message above is shown even when this check then stops the action.
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }

		// The source node stored here decides later between cloning and reordering in moveQuestion
		// and moveQuestions.
		tb.setCopyObject(new CopyObject(selNode,cp,cut));
		try {
			Question q = selectedQuestions[0];
			tb.setSelection(SelTree.Question, q);
			selectedQuestions=cp;
		} catch (Exception e) {}
	} 
	/**
	 * Kopieren einer Frage aus dem Dialog Frage Suchen in die Zwischenablage
	 */
	public void copyQuestionFromSearchDial(Question q) {
		// The clipboard holds only this question.
		Question[] qlist = new Question[1]; qlist[0]=q;
		// With no source node, moveQuestions inserts the question itself instead of a clone.
		tb.setCopyObject(new CopyObject(null,qlist,false));
		Msg.info("Frage wurde in Zwischenablage kopiert!", "");
	}
	public void cloneQuestion() {
		if (!saveQuestion("cloneQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert

		// An empty selection does nothing.
		if (selectedQuestions.length==0) return;
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }

		loadSelCat();
		Question selQuestion = selectedQuestions[0];
		if (selQuestion==null) return;
		// The question is loaded again by id, so the clone reflects its stored state.
		selQuestion = Question.findId(selQuestion.getId(),em);
		Question qClone = selQuestion.clone();
		qClone.setName(qClone.getName()+ " Kopie");
		List<Question> list = selCat.getQuestions();
		// The clone goes right after the original; an original at index 2 gives a clone at index
		// 3, and an original at the end gets its clone appended.
		int pos = list.indexOf(selQuestion)+1;
		if (pos>=0 && pos<list.size())
			list.add(pos,qClone);
		else {
			list.add(qClone);
			pos = list.indexOf(qClone);
		}
        // The clone takes the category's competencies while keeping its own.
        qClone.setKompetenzenToCategory(selCat, false);
        InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Klonen einer Frage", "");
		else
		selCat=erg.getCategory();
        // Count and sums are updated in memory, as in insertQuestion.
        selNode.setQuesionsInCategory(selCat.getQuestions().size());
		questionCount();
		PrimeFaces.current().ajax().update(new String[]{"tree"});
		selQuestion(pos);
	}
	public void exportQuestion() {
		if (!saveQuestion("exportQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		if (selectedQuestions.length==0) return;
		Category selCat = loadSelCat();
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		Question selQuestion = selectedQuestions[0];
		if (selQuestion==null) return;
		// Loaded again by id, so the export holds the stored state.
		selQuestion = Question.findId(selQuestion.getId(),em);

		Vector<String> xml = new Vector<String>();
		String DatabaseInfo  = "sql";
		// Uses the same document header as exportCategory, with the single question inside.
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\""+XMLfile.FILEVERSION.LETTO_XML_V1+"\" databaseinfo=\""+DatabaseInfo+"\">\n");
		xml.add(selQuestion.toLettoXML(1));
		xml.add("</letto>\n");
		String outXML="";
		for (String s: xml) outXML += s;

		// The file name is made from the question name with .lto appended.
		Tools.downloadString(outXML, Cmd.renameFile(selQuestion.getName())+".lto", Tools.ExportTyp.xml);
	}
	public void moveQuestion() {
		if (!saveQuestion("moveQuestion")) return; // bei false zurückg. wurde dieser Aufruf in der moodleWeb-Bean gespeichert
		// Pastes clipboard questions at the position of the first selected question.
		Category selCat = loadSelCat();
		UserRights r = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert, null);
		if (!r.isEditable()) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			return;
		}
		// Base categories, with one path segment, cannot receive questions.
		if (selCat.getCategoryPath().split("/").length < 2) {
			Msg.err("Achtung", "Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
			return;
		}

		// Einfügeposition ist die Position der ersten selektierten Frage
		int pos=0;
		// Without a selection the paste goes to position 0.
		if (selectedQuestions.length>0) {
			Question q = selectedQuestions[0];
			pos = selCat.getQuestions().indexOf(q);
		}

		CopyObject copyObject = tb.getCopyObject();
		if (copyObject ==null) return;
		Question[] questions;
		Object obj = copyObject.getCopyObject();
		// Any clipboard content other than question arrays is ignored here.
		if (!(obj instanceof Question[]) && !(obj instanceof TestFrage[])) return;
		// Test questions are mapped to their Question objects; unlike moveClipToCategory, they are
		// not removed from tests here.
		if ((obj instanceof TestFrage[])) {
			TestFrage[] tf = (TestFrage[])obj;
			questions = new Question[tf.length];
			int i =0;
			for (TestFrage frage : tf) {
				questions[i++]=frage.getQuestion();
			}
		} else questions = (Question[]) obj;
		// A source node from the tree allows reordering within the same category.
		if (copyObject.getFrom()!=null && copyObject.getFrom() instanceof CategoryTreeNode) {
			CategoryTreeNode n = (CategoryTreeNode)copyObject.getFrom();
			// The source category is compared by identity with the node's data; a different
			// category goes through moveQuestions.
			if (selCat != n.getData()) moveQuestions(pos, questions);
			else {
				// innerhalb des Baumes
				if (questions==null || questions.length==0) return;
				// A cut within the same category moves each question to pos; for [a,b,c,d],
				// cutting d to pos 1 gives [a,d,b,c].
				if (copyObject.isCut()) {
					for (Question qn : questions) {
						selCat.getQuestions().remove(qn); // Reihenfolge!
						selCat.getQuestions().add(pos,qn);
					}
				} else {
					// A copy within the same category inserts clones named with " Kopie" at pos.
					for (Question qn : questions) {
						Question qClone = qn.clone();
						qClone.setName(qClone.getName()+ " Kopie");
						selCat.getQuestions().add(pos,qClone);
						qClone.setCategory(selCat);
						qClone.setKompetenzenToCategory(selCat, false);
					}
				}
				// The new order is saved and the tree is reloaded.
				InfoTreeService erg = treeService.saveCategory(selCat);
				if (!erg.isSuccess()) Msg.err("Fehler beim Verschieben einer Frage","");
				reloadTree(selNode);
			}
		} else
		moveQuestions(pos, questions);
		moodleWeb.updateQuestionFields("questionListForm,tree,questionHeader");
	}
    private void reloadTree(CategoryTreeNode node, int pos) {
        String selPath = treeService.getPath(selNode);
        reloadTree(selPath, 0);
    }
    private void reloadTree(CategoryTreeNode node) {
        reloadTree(node,0);
    }

    /**
     * Rebuilds the tree, finds the node by path, reloads its category and selects the question at
     * pos.
     */
    public void reloadTree(String selPath, int pos) {
        root = treeService.getTreeNodes(login.getUser()); // root;
        selNode = treeService.findNode(selPath, true);
        selCat = treeService.getCategory(selNode);
        // selectNode clamps pos through selQuestion.
        selectNode(selNode,pos);
    }
    private void reloadTree(String selPath) {
        reloadTree(selPath,0);
    }
	public void moveQuestion(int i) {
		// Moves the single selected question by i places; i = -1 moves it up one and i = 1 moves
		// it down one.
		Category selCat = loadSelCat();
		int pos = -1;
		// Exactly one question must be selected.
		if (selectedQuestions.length!=1) {Msg.warn("Beim Verschieben darf nur eine Frage selektiert sein!",""); return;}
		Question q = selectedQuestions[0];
		if (selCat == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
		pos = selCat.getQuestions().indexOf(q);
		// The target index must lie inside the list; a question at index 2 with i = -1 is removed
		// and put back at index 1.
		if (pos+i>=0 && pos+i< selCat.getQuestions().size()) {
			selCat.getQuestions().remove(pos);
			selCat.getQuestions().add(pos+i,q);
		} else{
			Msg.warn("Frage kann nicht mehr verschoben werden!","");
			return;
		}
		// The order is saved, and the selection is left as it is.
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Verschieben einer Frage","");
	}

	// MENU MÖGLICHKEITEN
	private Category  reloadCatWennNotwendig() {
		// Used by the menu getters, which run while the view renders; it returns a matching
		// category without changing selCat.
		if (selNode==null) return null;
		if (selCat==null) return treeService.getCategory(selNode.getId()); // über Id

		// When the ids differ, the category is loaded by selNode's id.
		if (selNode.getId()!=selCat.getId()) return treeService.getCategory(selNode.getId()); // über Id
		// Otherwise the cached selCat is reused, avoiding a database read.
		return selCat;
	}
	public boolean isMenuGlobal() {
		// Global menu entries are shown only for a global category and an admin user.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// globale Gegenstände
		if (selCat.isGlobalCategory() && login.getUser().getIsAdmin()) return true;
		return false;
	}
	public boolean isMenuKompetenz() {
		// The competency entry appears only at depth three, for paths like "A/B/C".
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Kompetenzen Dialog
		if (selCat.getCategoryPath().split("/").length==3) return true;
		return false;
	}
	public boolean isMenuRoot() {
		// Root-level entries appear for categories with a single path segment.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Globale und lokale Ordner anlegen
		if (selCat.getCategoryPath().split("/").length==1) return true;
		return false;
	}
	public boolean isMenuRootIns() {
		// At the root, offered only while there is no subcategory named after the user.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Globale und lokale Ordner anlegen, solange kein Userordner existiert
		if (selCat.getCategoryPath().split("/").length==1) {
			// The user's own name is checked as a subcategory name.
			return !selCat.existSubcat(login.getUser().getName());
		}

		return false;
	}
	public boolean isMenuUserCat() {
		// Same as isMenuRootIns, except that one fixed category name is excluded.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		try {
			// A null name throws here and is ignored, and the check goes on.
			if (selCat.getName().equals("LeTTo")) return false;
		} catch (Exception e) {}
		// Userordner anlegen
		if (selCat.getCategoryPath().split("/").length==1) {
			return !selCat.existSubcat(login.getUser().getName());
		}
		return false;
	}
	public boolean isMenuNoRights() {
		// True for a user who is not an admin and to whom neither the root-insert entries nor the
		// category entries apply.
		return !isMenuRootIns() && !isMenuKategory() && !login.getUser().getIsAdmin();

	}
	public boolean isMenuKategory() {
		// The category entries apply below the root, to paths with more than one segment.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Automatische berechnete Themenbereiche des Gegenstandes
		if (selCat.getCategoryPath().split("/").length>1) return true;

		return false;
	}
	public boolean isMenuKategoryRights() {
		// Shows insert entries only where the Insert right allows editing.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Fragen einfügen darf und Kategorie wurde geladen
		UserRights check = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert, null);

		return (check.isEditable());
	}
	public boolean isMenuChangeKategory() {
		// Requires the Insert right as well.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		// Ändern, Hinzufügen, Löschen Subcat darf und Kategorie wurde geladen und ist nicht der eigne Ordner
		UserRights check = selCat.checkRights(login.getUser(), null, UserRightsModes.Insert, null);

		// Also excludes the user's own folder, compared by exact name.
		return (check.isEditable() && !selCat.getName().equals(login.getUser().getName()));
	}

	public boolean isMenuTest() {
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		return false;
	}
	public boolean isMenuEncrypt() {
		// Only used here to make sure a category is loaded; the check itself looks at the first
		// selected question.
		reloadCatWennNotwendig();
		if (selectedQuestions.length==0) return false;
		if ( selectedQuestions[0].getLicenceKey()==null || selectedQuestions[0].getLicenceKey().isEmpty()) return false;
		if (!login.getLicence().isEncodePossible()) return false;
		if (!login.isAdmin()) return false;
		return true;
	}
	public boolean isMenuDecrypt() {
		// The same conditions as isMenuEncrypt, but with the licence key test reversed.
		reloadCatWennNotwendig();
		if (selectedQuestions.length==0) return false;
		if ( selectedQuestions[0].getLicenceKey()!=null && !selectedQuestions[0].getLicenceKey().isEmpty()) return false;
		if (!login.getLicence().isEncodePossible()) return false;
		if (!login.isAdmin()) return false;
		return true;
	}
	public boolean isCatEncrypt() {
		// Requires a selected category, a licence that allows encoding and an admin user.
		Category selCat = reloadCatWennNotwendig();
		if (selCat==null) return false;
		if (!login.getLicence().isEncodePossible()) return false;
		if (!login.getUser().getIsAdmin()) return false;
		return true;
	}
	public void encryptQuestion(String name, String key) {
		// Only the first selected question is encrypted.
		if (selectedQuestions.length==0) return;
		Question q = selectedQuestions[0];
		q.encryt(name, key);
		try {
			utx.begin();
			// The managed instance from merge replaces the array entry, so later actions use the
			// stored state.
			selectedQuestions[0] = em.merge(q);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback();} catch (Exception e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	public void encryptCategory(String name, String key) {
		// Loaded fresh from the node before the whole subtree is encrypted.
		Category selCat = treeService.getCategory(selNode);
		if (selCat==null) return;
		// Encrypts every question in the category and in all its subcategories.
		encryptCat(selCat, name, key);
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Verschlüsseln der Kategorie","");
		// The category is reloaded and reselected so the editor shows the encrypted questions.
		loadSelCat();
		selectNode(selNode,0);
		storeCategoryPath(selNode);
		tb.setSelection(SelTree.Kategorie, selCat);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,tree");
	}
	private void encryptCat(Category c, String name, String key) {
		// Questions first, then recursion into the subcategories.
		c.getQuestions().forEach(q->q.encryt(name,key));
		c.getCategories().forEach(c1->encryptCat(c1,name,key));
	}
	public void decryptCategory(String key) {
		// Uses the cached selCat rather than loading it again.
		Category selCat = getSelCat();
		if (selCat==null) return;
		decryptCat(selCat,key);
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler beim Entchlüsseln der Kategorie","");
	}
	private void decryptCat(Category c, String key) {
		// The same recursion as encryptCat, with the key only.
		c.getQuestions().forEach(q->q.decryptQuestion(key));
		c.getCategories().forEach(c1->decryptCat(c1,key));
	}
	public void decryptQuestion(String key) {

	}
	public void setCategoryPrivate() {
		// Toggles the private flag of the freshly loaded category.
		Category selCat = treeService.getCategory(selNode);
		selCat.setPrivateCategory(!selCat.isPrivateCategory());
		// The node copies the flag so the tree shows it without a reload.
		selNode.setPrivateCategory(selCat.isPrivateCategory());
		InfoTreeService erg = treeService.saveCategory(selCat);
		if (!erg.isSuccess()) Msg.err("Fehler","");
	}

	/**
	 * Hilfsfunktionen
	 * 
	 */
	public Category loadSelCat() {
		// Aligns selNode with selCat first, then reloads selCat from that node, so callers work on
		// the current database state.
		checkSelCatSelNode();
		selCat = treeService.getCategory(selNode);
		return selCat;
	}
	public String getCatTreeClass() {
		// The style class applies only when the category tree, not the test tree, holds the
		// selection.
		return (!tb.isTestNode()?"selectedNode":"");
	}


	/**
	 * Liste aller Schulstufen für Kompetenzdialog
	 */
	public List<Schulstufen> getSchulstufen() {
		// Every enum constant, in declaration order, for the dialog's grade list.
		return Arrays.asList(Schulstufen.values());
	}

	/** Selektierte Frage/Fragen in TestGruppe anzeigen/selektieren
	 * 
	 */
	public void showTestGruppe() {
		// Both a selection and a test group are required.
		if (selectedQuestions==null || selTestGruppe==null) {
			Msg.err("Bitte wählen Sie eine Testgruppe aus","");
			return;
		}
		// Questions are checked in selection order; the first test entry that points to any of
		// them is shown in the test tree.
		for  (Question q : selectedQuestions) {
			for (TestFrage f : selTestGruppe.getTestFragen()) {
				if (f.getQuestion().equals(q)) {
					testtree.showGruppe(selTestGruppe, f, true);
					return;
				}//ursprüngliche Frage wurde ausgesucht
			}
		}
		// If none of the questions is in the group, the group is shown with nothing selected.
		testtree.showGruppe(selTestGruppe, null, true);
	}

	/** Laden der Tests zu denen die ausgewählten Fragen gehören
	 * 
	 */
	public void loadTests() {
		// Finds the distinct test groups whose tests contain any of the selected questions,
		// binding the whole selection as one collection parameter.
		tests = em.createQuery("select distinct g from Test t join t.testGruppe g join g.testFragen tf where tf.question in :questions ",TestGruppe.class).setParameter("questions", Arrays.asList(selectedQuestions)).getResultList();
	}
	
	/** Abzug pro Frage setzen
	 * 
	 */
	public void setQuestionAbzug() {
		// The change right is checked on the node's flag.
		if (!selNode.isQ_change()) {
			Msg.err("Sich haben ncht das Recht zum Ändern von Fragen in diesem Ordner!", "");
			return;
		}
		// One transaction covers every selected question; any failure, including an expression
		// that cannot be calculated, rolls back all of them without a message.
		try {
			utx.begin();
			for (Question q : selectedQuestions) {
				// The expression is evaluated for each question; "1/3" gives 0.333.
				double erg = Calculate.calculate(questionPenalty).toDouble();
				// Formatted as "0.33", with a comma replaced by a dot so the stored text does not
				// depend on locale.
				q.setAbzug(df.format(erg).replaceAll(",", "."));
				em.merge(q);
			}
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
		}
		try {
			// Shows the first question again; an empty selection is caught and ignored.
			Question q = selectedQuestions[0];
			moodleWeb.showQuestion(q);
		} catch (Exception e) {}

	}

	public void exportCateogoryQuestionService() {
		// Exports the subtree of tree nodes from the selected node as one JSON document.
		CategoryTransferDto dto = exportCategQuestionService(selNode);
		String outXML =JSON.objToJson(dto);

		// The file name is always built from "categoryexport.json".
		String filename = Cmd.renameFile("categoryexport.json"); //TODO Name oder filename
		if (filename.length()<1) filename = "export";
		Tools.downloadString(outXML, filename , Tools.ExportTyp.txt);
	}
	private CategoryTransferDto exportCategQuestionService(CategoryTreeNode c) {
		// Walks the visible tree nodes and builds one transfer object per category.
		CategoryTransferDto exp = new CategoryTransferDto();
		exp.setName(c.getName());
		try {
			// Reads the category's questions from the database; any exception while reading or
			// mapping ends that category's question list, but its children are still exported.
			List<Question> questions = em.createQuery("select c from Category c where c.id = :idCat",Category.class).setParameter("idCat",c.getId()).getSingleResult().getQuestions();
			for (Question question : questions) {
				QuestionDTO q = QuestionMapper.service.mapDto(question, new CycleAvoidingMappingContext());
				// Image files are embedded as base64 when the image service holds a file named by
				// its md5 and extension.
				q.getMoodleTexte().stream().map(t->t.getFiles()).flatMap(Collection::stream).forEach(f-> {
					String filename = f.getMd5() + "." + f.getExtension();
					if (ConfigApplication.imageService.existImage(filename)) {
						f.setInhalt(ConfigApplication.imageService.loadImageBase64(filename));
					}
				});
				// Answers of calculated subquestions are blanked in the exported copy.
				q.getSubQuestions().forEach(sq->{
					if (sq.getMode()== SQMODE.CALCULATED || sq.getMode() == SQMODE.MULTIPLECALC) {
						sq.getAnswers().forEach(a -> {
							a.setAnswer("");
						});
					}
				});
				// Each question is stored as its own JSON string inside the transfer object.
				exp.getJsonQuestions().add(JSON.objToJson(q));
			}
		} catch (Exception e) { }
		// Recurses into the child nodes, so the export follows the tree the user sees.
		for (TreeNode child : c.getCategories()) {
			exp.getCategories().add(exportCategQuestionService((CategoryTreeNode)child));
		}
		return exp;
	}

	/**
	 *  GETTERS und SETTERS
	 */
	public ConfigBean getConf() {
		return conf;
	}
	public Login getLogin() {
		return login;
	}
	public ConfigBean getConfig() {
		return config;
	}
	public Toolbar getTb() {
		return tb;
	}
	public TestTree getTesttree() {
		return testtree;
	}
	public EntityManager getEm() {
		return em;
	}
	public UserTransaction getUtx() {
		return utx;
	}
	/**
	 * root is replaced with a new object on every reload, so the view must read it through this
	 * getter each time.
	 */
	public CategoryTreeNode getRoot() {
		return root;
	}
	public CategoryTreeNode getSelNode() {
		return selNode;
	}
	public Category getSelCat() {
		return selCat;
	}
	public Question[] getSelectedQuestions() {
		return selectedQuestions;
	}
	public Category getTempCat() {
		return tempCat;
	}
	public TreeService getTreeService() {
		return treeService;
	}
	public boolean isExternChanged() {
		return externChanged;
	}
	public boolean isLoaded() {
		return loaded;
	}
	public CategoryTreeNode getOldNode() {
		return oldNode;
	}
	public String getCategName() {
		return categName;
	}
	public List<Category> getImpCategories() {
		return impCategories;
	}
	public int getImportPos() {
		return importPos;
	}
	public boolean isImportWithoutNewFolder() {
		return importWithoutNewFolder;
	}
	public LettoWeb getMoodleWeb() {
		return moodleWeb;
	}
	public List<Kompetenz> getKompetenzen() {
		return kompetenzen;
	}
	public List<Kompetenz> getSelKompetenzen() {
		return selKompetenzen;
	}
	public Schulstufen getSelSchulstufe() {
		return selSchulstufe;
	}
	public int getSelSemester() {
		return selSemester;
	}
	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}
	public Gegenstand getSelGegenstand() {
		return selGegenstand;
	}
	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}
	public Dorreza getSelDorreza() {
		return selDorreza;
	}
	public Category getLastSelBasisCategory() {
		return lastSelBasisCategory;
	}
	public List<DeletedQuestion> getMistkuebel() {
		return mistkuebel;
	}
	public TestGruppe getSelTestGruppe() {
		return selTestGruppe;
	}
	public String getQuestionPenalty() {
		return questionPenalty;
	}
	public void setConf(ConfigBean conf) {
		this.conf = conf;
	}
	public void setLogin(Login login) {
		this.login = login;
	}
	public void setConfig(ConfigBean config) {
		this.config = config;
	}
	public void setTb(Toolbar tb) {
		this.tb = tb;
	}
	public void setTesttree(TestTree testtree) {
		this.testtree = testtree;
	}
	public void setEm(EntityManager em) {
		this.em = em;
	}
	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}
	public void setRoot(CategoryTreeNode root) {
		this.root = root;
	}
	public void setSelNode(CategoryTreeNode selNode) {
		// Setting only selNode leaves selCat behind until onCategorySelect, loadSelCat or
		// checkSelCatSelNode aligns them again.
		this.selNode = selNode;
	}
	public void setSelCat(Category selCat) {
		this.selCat = selCat;
	}
	/**
	 * Whatever is at index 0 of the new array becomes the anchor for inserting, cloning, exporting
	 * and deleting.
	 */
	public void setSelectedQuestions(Question[] selectedQuestions) {
		this.selectedQuestions = selectedQuestions;
	}
	public void setTempCat(Category tempCat) {
		this.tempCat = tempCat;
	}
	public void setTreeService(TreeService treeService) {
		this.treeService = treeService;
	}
	public void setExternChanged(boolean externChanged) {
		this.externChanged = externChanged;
	}
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	public void setOldNode(CategoryTreeNode oldNode) {
		this.oldNode = oldNode;
	}
	public void setCategName(String categName) {
		this.categName = categName;
	}
	public void setImpCategories(List<Category> impCategories) {
		this.impCategories = impCategories;
	}
	public void setImportPos(int importPos) {
		// Setting -2 makes clipboard and file imports always append at the end.
		this.importPos = importPos;
	}
	public void setImportWithoutNewFolder(boolean importWithoutNewFolder) {
		this.importWithoutNewFolder = importWithoutNewFolder;
	}
	public void setMoodleWeb(LettoWeb moodleWeb) {
		this.moodleWeb = moodleWeb;
	}
	public void setKompetenzen(List<Kompetenz> kompetenzen) {
		this.kompetenzen = kompetenzen;
	}
	public void setSelKompetenzen(List<Kompetenz> selKompetenzen) {
		this.selKompetenzen = selKompetenzen;
	}
	public void setSelSchulstufe(Schulstufen selSchulstufe) {
		this.selSchulstufe = selSchulstufe;
	}
	public void setSelSemester(int selSemester) {
		this.selSemester = selSemester;
	}
	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}
	public void setSelGegenstand(Gegenstand selGegenstand) {
		this.selGegenstand = selGegenstand;
	}
	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}
	public void setSelDorreza(Dorreza selDorreza) {
		this.selDorreza = selDorreza;
	}
	public void setLastSelBasisCategory(Category lastSelBasisCategory) {
		this.lastSelBasisCategory = lastSelBasisCategory;
	}
	public void setMistkuebel(List<DeletedQuestion> mistkuebel) {
		this.mistkuebel = mistkuebel;
	}
	public void setTests(List<TestGruppe> tests) {
		this.tests = tests;
	}
	public void setSelTestGruppe(TestGruppe selTestGruppe) {
		this.selTestGruppe = selTestGruppe;
	}
	public void setQuestionPenalty(String questionPenalty) {
		this.questionPenalty = questionPenalty;
	}

	public List<TestGruppe> getTests() {
		return tests;
	}


}
