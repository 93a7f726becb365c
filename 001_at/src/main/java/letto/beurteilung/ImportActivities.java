/*
 * Imports activities and class assessments from an uploaded LTO XML file into a teacher's class.
 * An upload parses the file into a LehrerKlasse and mirrors its activity hierarchy as a selection
 * tree of SelectActivity nodes, all selected. The user toggles nodes through changeSel. doImport
 * or doImportTree then runs do_Import, which prunes deselected activities, remaps referenced
 * entities to the target database, and merges the class in a user transaction. A LehrerKlasse must
 * have been loaded by an upload first, because do_Import reads imp, map and listKlassenBeurteilung
 * from that state.
 */
package letto.beurteilung;

import at.letto.data.dto.enums.Encoding;
import at.letto.tools.LettoConfigDto;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.BufferedReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import jsf.beurteilung.jsfApi.BeurteilungsHandler;

import letto.Import;
import letto.components.Msg;
import letto.login.Login;
import letto.xml.XMLconfig;
import letto.xml.XMLfileLTO;

import melnoRa.dialoge.ConfigBean;
import melnoRa.neu.TestTree;

import org.junit.jupiter.api.Test;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

@Named
@ViewScoped
public class ImportActivities implements Serializable  {

  private static final long serialVersionUID = 8295394056134471658L;

  @Inject
  private BeurteilungsHandler beurtHandler;
  @Inject
  private Login login;
  @Inject
  private ConfigBean config;

  @PersistenceContext
  private EntityManager em;
  @Resource
  private UserTransaction utx;
  /**
   * Passed unchanged to the ActivityType, BeurteilungsartGlobal and Question lookups. Within this
   * class only the setter changes it.
   */
  private boolean sameDB = true;

  // importiertes Dokument aus der Importdatei
  private LehrerKlasse imp;

  // für den Tree (zur Auswahl)
  private TreeNode root = new DefaultTreeNode(null);
  /**
   * Maps Activity.hashCode() to its tree node, so changeSel and importActivity can find an
   * activity's selection state. A new map is created on each upload.
   */
  private HashMap<Integer, TreeNode> map = new HashMap<Integer, TreeNode>();

  // mögliche KlassenBeurteilungen
  private List<KlassenBeurteilung> listKlassenBeurteilung = new ArrayList<>();

  /**
   * Read by importActivity: 0 hides every imported activity, 2 hides activities whose test mode is
   * not visible, and 3 shows all of them. Any other value leaves the imported visibility
   * unchanged.
   */
  private int sichtbarkeit = 2;

  // ob der Import vom Treeknoten im Lehrerbereich aufgerufen wird
  private boolean treeImport;

  /**
   * Data object of each tree node, pairing an imported activity with its checkbox state.
   */
  public class SelectActivity {
    private Activity a;
    private boolean sel;
    public SelectActivity(Activity a, boolean sel) {
      this.a = a;
      this.sel = sel;
    }
    public Activity getA() {
      return a;
    }
    public void setA(Activity a) {
      this.a = a;
    }
    public boolean isSel() {
      return sel;
    }
    public void setSel(boolean sel) {
      this.sel = sel;
    }
  }

  /**
   * Walks the activity hierarchy depth first, creating one selected node per activity under its
   * parent's node and registering it in map.
   */
  private void importSubNodes(Activity a, TreeNode parent) {
    TreeNode node = new DefaultTreeNode(new SelectActivity(a, true), parent);
    map.put(a.hashCode(), node);
    for (Activity act:a.getActivities()) {
      importSubNodes(act, node);
    }
  }

  /**
   * Both entry points only record which one was used before delegating. treeImport is read here
   * only through its getter.
   */
  public void importXML_Tree(FileUploadEvent event) {
    treeImport = true;
    import_XML(event);
  }

  public void importXML(FileUploadEvent event) {
    treeImport = false;
    import_XML(event);
  }

  /**
   * Resets imp and map before parsing so that a failed upload leaves no earlier import behind.
   * Every exception is only printed.
   */
  private void import_XML(FileUploadEvent event) {
    imp = null;
    map = new HashMap<Integer, TreeNode>();
    // Import is refused while the handler shows the global summary view.
    if (beurtHandler != null && beurtHandler.getGlobal() != null && beurtHandler.getGlobal()) {
      Msg.err("Daten können nicht in der Summenansicht importiert werden!", "");
      return;
    }
    try {
      BufferedReader datei = Import.getReader(event.getFile().getInputStream(), Encoding.UTF8);
      XMLconfig xmlConf = new XMLconfig();
      LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(), (String)config.get("maximaPath"), (String)config.get("moodle.mac"));
      Object impObj = XMLfileLTO.loadXML(datei, xmlConf, lettoConfigDto);
      if (impObj == null) Msg.err("Die Daten aus dem Importfile sind ungültig!", "Der Importvorgang wurde abgebrochen.");
      else if (impObj instanceof LehrerKlasse) imp = (LehrerKlasse)impObj;
      else  Msg.err("Die Daten aus dem Importfile sind eine gültige LTO-Datei, enthalten aber Daten aus einem "+impObj.getClass().getSimpleName()+"-Objekt.",
          "Der Importvorgang wurde abgebrochen.");

      // The new root carries null data, which is what stops changeParents at the top of the tree.
      root = new DefaultTreeNode();
      for (Activity a:imp.getActivities()) {
        importSubNodes(a, root);
      }
      listKlassenBeurteilung = imp.getKlassenBeurteilungen();

    }
    catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Deselecting cascades only downward. Selecting also marks every ancestor, because
   * importActivity never descends into a deselected parent, so a selected child under an
   * unselected parent would otherwise be dropped.
   */
  public void changeSel(SelectActivity doc) {
    TreeNode node = map.get(doc.a.hashCode());
    changeChilds(node, doc.sel);
    if (doc.sel) changeParents(node.getParent(), true);
  }

  private void changeChilds(TreeNode n, boolean val) {
    // Stops at the root, whose data is not a SelectActivity.
    if (!(n.getData() instanceof SelectActivity)) return;
    SelectActivity a = (SelectActivity)n.getData();
    a.sel=val;
    for (TreeNode n2:n.getChildren()) {
      changeChilds(n2, val);
    }
  }

  private void changeParents(TreeNode n, boolean val) {
    if (!(n.getData() instanceof SelectActivity)) return;
    SelectActivity a = (SelectActivity)n.getData();
    a.sel=val;
    changeParents(n.getParent(), val);
  }

  /**
   * Falls das Datum nicht in schuljahr liegt, wird das gleiche Datum im vorigen/nachfolgenden Jahr geliefert
   */
  public static Date fitYearToDate(Date d, Schuljahr sj) {
    if (d==null) return null;
    if (sj.fitsDate(d)) return d;
    // If the school year began before d, the date moves back a year at a time, otherwise forward.
    // For 24.01.2022 against a year starting 01.09.2019, inc is -1.
    int inc = sj.getVon().before(d)?-1:1;
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    while (!sj.fitsDate(c.getTime())) c.add(Calendar.YEAR, inc);
    return c.getTime();
  }

  @Test
  public void testFitDate() throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    Date d = sdf.parse("24.01.2022");
    Schuljahr sj = new Schuljahr();
    sj.setVon(sdf.parse("01.09.2019"));
    sj.setBis(sdf.parse("31.08.2020"));
    d = fitYearToDate(d, sj);
    System.out.println(d);
  }

  /**
   * Returns false for an activity that has no node or is deselected, so the caller removes it.
   * Otherwise it prepares the activity for the target class and recursively prunes its children
   * the same way before returning true.
   */
  private boolean importActivity(Activity a, LehrerKlasse lk, BeurteilungsConfig schema, boolean sameDB) {
    TreeNode x = map.get(a.hashCode());
    if (x==null) return false;
    SelectActivity sel = (SelectActivity)x.getData();
    if (!sel.sel) return false;
    switch (sichtbarkeit) {
    case 0: a.setVisible(false); break;
    case 2: 
      try {
        // Activities without a test or mode throw here and keep their visibility.
        if (!a.getTest().getMode().isVisible()) a.setVisible(false);
      }catch(Exception ex) {
        // unverändert
      }
      break;
    case 3: a.setVisible(true); break;
    }
    Schuljahr sj = lk.getKlasse().getSchuljahr();
    // Resolves the activity type against the target database, using the sameDB flag.
    a.setActivityType(ActivityType.find(a.getActivityType(), sameDB, em));
    // The id is zeroed and the activity is tied to the target class by id, so the imported copy is
    // not matched to an existing row.
    a.setId(0);
    a.setIdLk(lk.getId());
    if (a.getTest()!=null) {
      daten.database.Test t = a.getTest();
      BeurteilungsartGlobal mode = BeurteilungsartGlobal.find(t.getMode(), sameDB, em);
      t.setMode(mode);
      try {
        // Looks the assessment type up by name in the target class's schema. Any failure, such as
        // a missing source type, leaves it null.
        t.setBeurteilungsart(schema.getBeurteilungsart(mode, t.getBeurteilungsart().getBezeichnung(), true));
      } catch (Exception e) {
        t.setBeurteilungsart(null);
      }
      // Start and stop are cleared first, so the fitYearToDate calls for them receive null and
      // return null. Only the test date is moved into the target school year.
      t.setTestStart(null);
      t.setTestStop(null);
      t.setStart(false);
      t.setStop(false);
      t.setTestDatum(fitYearToDate(t.getTestDatum(), sj));
      t.setTestStart(fitYearToDate(t.getTestStart(), sj));
      t.setTestStop(fitYearToDate(t.getTestStop(), sj));
      for (TestGruppe tg:t.getTestGruppe()) {
        for (TestFrage tf:tg.getTestFragen()) {
          // Each question in every test group is swapped for its counterpart found by
          // Question.find.
          Question q = Question.find(tf.getQuestion(), sameDB, em);
          tf.setQuestion(q);
        }
      }
    }
    // Removing through the iterator drops rejected children from the imported activity list while
    // walking it.
    Iterator<Activity> iter = a.getActivities().iterator();
    while (iter.hasNext()) {
      Activity act = iter.next();
      if (!importActivity(act, lk, schema, sameDB)) iter.remove();
    }
    return true;
  }

  public void doImportTree() {
    try {
      // The tree bean is fetched by its CDI name "testtree" at call time. Any exception in this
      // block, including one from reloadSelected, is reported as a missing tree.
      BeanManager bm = CDI.current().getBeanManager();
      @SuppressWarnings("rawtypes")
      Bean bean = (Bean) bm.getBeans("testtree").iterator().next();
      CreationalContext<?> ctx = bm.createCreationalContext(bean);
      @SuppressWarnings("unchecked")
      TestTree tree = (TestTree) bm.getReference(bean, TestTree.class, ctx);
      LehrerKlasse lk = tree.getSelectedTestNode()!=null?tree.getSelectedTestNode().getLehrerKlasse():null;
      if (lk==null) {
        Msg.err("Zugehörige Klasse konnte nicht gefunden werden", "");
        return;
      }
      int idLk = lk.getId();
      do_Import(idLk);
      // Refreshes the selected tree node so the newly merged activities appear.
      tree.reloadSelected();
    } catch (Exception e) {
      Msg.err("Tree konnte nicht gefunden werden", "");
      return;
    }
  }

  /**
   * Imports into the class currently shown by the handler, then reloads that class and re-renders
   * the form_beurteilungen component.
   */
  public void doImport() {
    int idLk = beurtHandler.getIdLk();
    do_Import(idLk);
    beurtHandler.setLehrerKlasse(idLk, new Date(), false);
    PrimeFaces.current().ajax().update(new String[] {"form_beurteilungen"});
  }
  
  /**
   * Top-level activities that importActivity rejects are removed from imp itself, so imp
   * afterwards holds only what was attached to lk.
   */
  private void do_Import(int idLk) {
    Calendar startLk = Calendar.getInstance();
    Calendar endLk = Calendar.getInstance();
    try {
      LehrerKlasse lk = LehrerKlasse.find(idLk, em);
      long startSj = lk.getKlasse().getSchuljahr().getVon().getTime();
      BeurteilungsConfig schema = lk.getBeurteilungsKonfiguration(em);
      Iterator<Activity> iter = imp.getActivities().iterator();
      while (iter.hasNext()) {
        Activity a = iter.next();
        if (importActivity(a, lk, schema, sameDB)) {
          a.setLehrerKlasse(lk);
          lk.getActivities().add(a);
          a.definePath();
        } else iter.remove();
      }
      // Every imported class assessment is kept; its competence and assessment type are remapped
      // before it is attached to lk.
      for (int i=0; i<listKlassenBeurteilung.size(); i++) {
        KlassenBeurteilung kb = listKlassenBeurteilung.get(i);
        // A competence is looked up by id first and, when that finds nothing or fails, by its
        // text. Failures are swallowed, so an unmatched competence ends up null.
        Kompetenz k = null;
        try {
          k = Kompetenz.findID(kb.getSelKompetenz().getId(), em);
        }catch(Exception ex) {}
        try {
          if (k==null) k = Kompetenz.find(kb.getSelKompetenz().getKompetenz(), em);
        }catch(Exception ex) {}
        kb.setSelKompetenz(k);
        BeurteilungsartGlobal b = null;
        try {
          b = BeurteilungsartGlobal.findID(kb.getBeurteilungsartGlobal().getId(), em);
        }catch(Exception ex) {}
        try {
          if (b==null) b = BeurteilungsartGlobal.findName(kb.getBeurteilungsartGlobal().getName(), em);
        }catch(Exception ex) {}
        kb.setBeurteilungsartGlobal(b);
        kb.setId(0);
        lk.getKlassenBeurteilungen().add(kb);
        kb.setLehrerKlasse(lk);
      }
      // The whole class, with the new activities and assessments, is written in one merge. On
      // failure the transaction is rolled back and the message is shown to the user.
      try {
        utx.begin();
        lk = em.merge(lk);
        utx.commit();
      } catch (Exception e) {
        try {utx.rollback();}catch(Exception ex) {}
        Msg.err(e.getMessage(), e.getStackTrace().toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public TreeNode getRoot() {
    return root;
  }

  public List<KlassenBeurteilung> getListKlassenBeurteilung() {
    return listKlassenBeurteilung;
  }

  public void setListKlassenBeurteilung(List<KlassenBeurteilung> listKlassenBeurteilung) {
    this.listKlassenBeurteilung = listKlassenBeurteilung;
  }

  public LehrerKlasse getImp() {
    return imp;
  }

  public void setImp(LehrerKlasse imp) {
    this.imp = imp;
  }

  public BeurteilungsHandler getBeurtHandler() {
    return beurtHandler;
  }

  public Login getLogin() {
    return login;
  }

  public ConfigBean getConfig() {
    return config;
  }

  public EntityManager getEm() {
    return em;
  }

  public UserTransaction getUtx() {
    return utx;
  }

  public boolean isSameDB() {
    return sameDB;
  }

  public HashMap<Integer, TreeNode> getMap() {
    return map;
  }

  public int getSichtbarkeit() {
    return sichtbarkeit;
  }

  public boolean isTreeImport() {
    return treeImport;
  }

  public void setBeurtHandler(BeurteilungsHandler beurtHandler) {
    this.beurtHandler = beurtHandler;
  }

  public void setLogin(Login login) {
    this.login = login;
  }

  public void setConfig(ConfigBean config) {
    this.config = config;
  }

  public void setEm(EntityManager em) {
    this.em = em;
  }

  public void setUtx(UserTransaction utx) {
    this.utx = utx;
  }

  public void setSameDB(boolean sameDB) {
    this.sameDB = sameDB;
  }

  public void setRoot(TreeNode root) {
    this.root = root;
  }

  public void setMap(HashMap<Integer, TreeNode> map) {
    this.map = map;
  }

  public void setSichtbarkeit(int sichtbarkeit) {
    this.sichtbarkeit = sichtbarkeit;
  }

  public void setTreeImport(boolean treeImport) {
    this.treeImport = treeImport;
  }
}
