/*
 * Serves a session-scoped JSF page for viewing, editing, importing and exporting a curriculum
 * (`Dorreza`) made of descriptors (`Deskriptor`), contents (`Lehrinhalt`) and topics
 * (`Kompetenz`). `init` loads the lookup lists and the current plan, and `loadDorrezaTree` turns
 * the plan's contents into a subject → level tree whose nodes are indexed in `nodemap`. Selecting
 * a node runs `sel`, which rebuilds `selLehrinhalte`; most editing methods work through that
 * object, so a node must be selected before they are used. Writes go through `em` inside user
 * transactions opened on `utx`. CSV and Excel imports send each row to `addInfoToDorreza`, which
 * deduplicates against lists cached in fields beforehand, and `exportDorreza` writes the CSV
 * layout that `impDorreza` reads back.
 */
package dorreza;

import at.letto.data.dto.enums.Encoding;
import at.letto.tools.enums.Semestrierung;

import daten.database.Abteilung;
import daten.database.Deskriptor;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.SchulTyp;
import daten.database.Schuljahr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.Tools;
import letto.components.Msg;
import letto.config.SchuleConf;
import letto.config.Schultyp;
import letto.login.Login;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.primefaces.PrimeFaces;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

@Named(value = "dorreza")
@SessionScoped
public class DorrezaBean implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	/**
	 * Bean-managed transactions: every write in this bean brackets its `merge`, `persist` or
	 * `remove` calls between `utx.begin()` and `utx.commit()`.
	 */
	@Resource private UserTransaction utx;

	@Inject
	private Login login;

    @Inject
    SchuleConf schulConf;

    @Inject
    Schultyp schultyp;

	/**
	 * Root of the displayed tree; its data is a `TreeObject` wrapping the form plan `lp`, not
	 * `dorreza`, which `sel` and `getTitle` rely on to tell the root apart from subject nodes.
	 */
	private DefaultTreeNode root;
	/**
	 * Names the page part to show; the code uses "select", "dorreza", "import", "importInfo",
	 * "lehrinhalt", "deskriptoren" and "themen".
	 */
	private String view = "select";
	
	private TreeNode selectedNode;
	private Lehrinhalt lehrinhalt;
	private Kompetenz selectedThema;
	private List<Lehrinhalt> lehrinhalte;
	/**
	 * Assigned only in `sel()`, so it stays null until a tree node has been selected.
	 */
	private SelectedLehrinhalte selLehrinhalte;

	private List<Gegenstand> gegenstaende;
	private Gegenstand selGegenstand;
	private String jahrgaenge;

	private List<Abteilung> abteilungen;
	private Abteilung abteilung;
	
	private List<SchulTyp> schultypen;
	private Dorreza dorreza;
	/**
	 * The earlier plan whose topics are compared with `dorreza` by `loadUnusedThemes` and
	 * `automaticThemenMatch`.
	 */
	private Dorreza oldDorreza;
	private List<Dorreza> lehrplaene;

	/**
	 * Topics of `oldDorreza` that are not yet placed in `dorreza`; it is rebuilt by
	 * `loadUnusedThemes` and emptied entry by entry through drag and drop.
	 */
	private UnusedKompetenzen unusedKompetenzen;

	private boolean importDorreza =false;

	/**
	 * Holds the subject nodes under keys from `getKeyGegenstand` and the level nodes under keys
	 * from `getKeyJahrgang`; `loadDorrezaTree` replaces the map whenever it rebuilds the tree.
	 */
	private HashMap<String, TreeNode> nodemap = new HashMap<>();

	/**
	 * Parses the drag id of a topic in the unused list. For example,
	 * "themenform:geg:2:jahr:1:kompetenzen:5:komp" gives geg 2, jahr 1 and k 5, which are the
	 * indices passed to `unusedKompetenzen.removeKomp`.
	 */
	private static Pattern dragPattern = Pattern.compile("themenform:geg:(?<geg>\\d+):jahr:(?<jahr>\\d+):kompetenzen:(?<k>\\d+):komp");
	/**
	 * Parses the drop id of a content slot. For example, "themenform1:jahrg:3:li:0:dropKompetenz"
	 * gives jahr 3 and nr 0 for `selLehrinhalte.getLehrinhalt`.
	 */
	private static Pattern dropPattern = Pattern.compile("themenform1:jahrg:(?<jahr>\\d+):li:(?<nr>\\d+):dropKompetenz");

	private boolean themenView = false;
	private boolean deskriptorView = true;

	private String inputThema;
	private Kompetenz existingThema;
    private Deskriptor neuerDeskriptor = new Deskriptor();
    private Lehrinhalt neuerLehrinhalt = new Lehrinhalt();

    private List<Deskriptor> deskriptoren;

	private List<Kompetenz> themenListe;

	/**
	 * Form-bound plan that serves as the template for plans created by the imports and by
	 * `saveDorrezaManuell`; `impDorreza` also writes the subject mapping into it.
	 */
	private Dorreza lp = new Dorreza();

	/**
	 * Maps a subject code from an import file to a comma-separated list of replacement codes,
	 * parsed from the plan's `gegenstandsZuordnung` string.
	 */
	HashMap<String, String> userDefZuord = new HashMap<>();
	/**
	 * Subject codes from the last import that no class of the current school year teaches; the
	 * user edits their mapping in the UI, and `importDorrezaNeu` then applies it.
	 */
	HashMap<String, ImportGegenstand> notFound = new HashMap<>();
	/**
	 * Each subject code seen in the last import, together with the levels it occurred in.
	 */
	private HashMap<String, ImportGegenstand> imported;

	
	@PostConstruct
	public void init() {
		// Evicts the whole shared entity cache so that the queries below read current database
		// state.
		em.getEntityManagerFactory().getCache().evictAll();

		schultypen = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();
		abteilungen = Abteilung.findAbteilungenBySchule(login.getSchule().getId(),em);
		themenListe = em.createNamedQuery("Kompetenz.findAll",Kompetenz.class).getResultList();
		lehrplaene = em.createNamedQuery("Dorreza.findAll",Dorreza.class).getResultList();
		// Only subjects taught in some class of a department of the logged-in school, sorted by
		// code.
		gegenstaende = em.createQuery("select distinct g from Gegenstand g join g.lehrerKlasses lk join lk.klasse k join k.abteilung a where a.schule = :schule order by g.kuerzel",Gegenstand.class).setParameter("schule",login.getSchule()).getResultList();

		// Re-reads the plan already selected in this session by its id, so that after `save()` a
		// fresh managed instance is shown. If the lookup throws, for example because the plan no
		// longer exists, the code falls back to the first plan.
		if (dorreza != null && dorreza.getId() > 0) {
		    try {
                dorreza = em.createNamedQuery("Dorreza.findId",Dorreza.class).setParameter("id",dorreza.getId()).getSingleResult();
            } catch(Exception e) {
		        dorreza = null;
            }
        }
		if (dorreza == null && lehrplaene.size() > 0) dorreza = lehrplaene.get(0);
        // Resets the department filter to null, the state in which `loadLehrplaneForAbteilung`
        // lists all plans.
        abteilung = null;
		loadDorrezaTree();
	}

	/**
	 * A null department lists every plan, otherwise only the plans of that department. In both
	 * cases the first plan, or null, becomes current and the tree is rebuilt.
	 */
	public void loadLehrplaneForAbteilung() {
	    if (abteilung == null) lehrplaene = em.createNamedQuery("Dorreza.findAll",Dorreza.class).getResultList();
	    else lehrplaene = em.createQuery("SELECT l FROM Dorreza l where l.abteilung = :abt",Dorreza.class).setParameter("abt",abteilung).getResultList();
        dorreza = lehrplaene.size() > 0 ? lehrplaene.get(0) : null;
	    loadDorrezaTree();
    }

	public void loadDorrezaTree() {

	    // Each row is [plan, subject, content] for one content of `dorreza`, ordered by subject
	    // name and level, so tree nodes are created in that order; repeated subject/level pairs
	    // collapse through `nodemap`.
	    String sql = "select lp, g, li from Lehrinhalt li join li.dorreza lp join li.gegenstand g where lp =:dorreza order by g.name, li.jahrgang";

		List<?> erg = em.createQuery(sql).setParameter("dorreza", dorreza).getResultList();

		nodemap = new HashMap<>();
		TreeObject r = new TreeObject("Root", this.lp);
		root = new DefaultTreeNode(r, null);
		root.setExpanded(true);

		for (Object y : erg) {
		    Object[] x = (Object[])y;
		    Dorreza lp = (Dorreza)x[0];
		    Gegenstand g = (Gegenstand)x[1];
		    Lehrinhalt li = (Lehrinhalt)x[2];
			insertTreeNode(g, lp, li.getJahrgang());
		}
		// Called from `init`, so `save()`, which sets "select" and then calls `init`, actually
		// ends on the "dorreza" view.
		view = "dorreza";
	}

	/**
	 * Finds or creates the subject node under `root`, then finds or creates the level node under
	 * it. The level node carries a placeholder `Lehrinhalt` that holds only `jahrgang`, which
	 * `sel()` reads back.
	 */
	public void insertTreeNode(Gegenstand g, Dorreza lp, int jahrgang) {
		TreeNode nodeGegenstand;
		TreeNode nodeJahr;

		String key = getKeyGegenstand(g, lp);
		if (nodemap.containsKey(key)) {
			nodeGegenstand = nodemap.get(key);
		} else {
			TreeObject obj = new TreeObject(g.getKuerzel() + " " + g.getName(), g);
			nodeGegenstand = new DefaultTreeNode(obj, root);
			nodemap.put(key, nodeGegenstand);
		}

		key = getKeyJahrgang(g, lp, jahrgang);
		if (nodemap.containsKey(key)) {
			nodeJahr = nodemap.get(key);
		} else {
			// The label counts classes from the plan's start level: with start level 9, jahrgang
			// 11 gives 11 - 9 + 1 = "3. Klasse".
			String name = (jahrgang - lp.getStartJahrgang() + 1) + ". Klasse";
            Lehrinhalt li = new Lehrinhalt();
            li.setJahrgang(jahrgang);
            TreeObject obj = new TreeObject(name, li);
			nodeJahr = new DefaultTreeNode(obj, nodeGegenstand);
			nodemap.put(key, nodeJahr);
		}
	}

	private String getKeyGegenstand(Gegenstand g, Dorreza lp) {
		// Keyed by code rather than id so that `selectGegenstand` can look the node up from a
		// code; subjects sharing a code share one node.
		return lp.getId() + "-" + g.getKuerzel();
	}

	private String getKeyJahrgang(Gegenstand g, Dorreza lp, int jahrgang) {
		// The level key uses the subject id, e.g. plan 4, subject 17, level 10 gives "4-17-10".
		return lp.getId() + "-" + g.getId() + "-" + jahrgang;
	}


	/**
	 * Stores an edited topic in its own transaction. On failure it rolls back and prints the stack
	 * trace. The merged copy is not handed back to the caller.
	 */
	public void onThemenEdit(Kompetenz k) {
		try {
			utx.begin();
			k = em.merge(k);
			utx.commit();
		} catch (Exception e2) {
		    try {
		        utx.rollback();
            } catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
		    e2.printStackTrace();
        }
	}

	public void loadUnusedKompetenzen() {
		loadUnusedThemes(dorreza, oldDorreza);
	}

	public void loadUnusedThemes(Dorreza lpNeu, Dorreza lpOld) {
		// Selects each topic linked to a content of the old plan, together with that content's
		// subject and level. It excludes topics already linked to any content of the new plan and
		// topics marked as not used in the new plan.
		String sql = "select distinct k, li.gegenstand, li.jahrgang from Kompetenz k join k.lehrinhalte li join li.dorreza lp where lp = :lp1 and not exists (select k2 from Dorreza lp2 join lp2.lehrinhalte li2 join li2.kompetenzen k2 where lp2 = :lp2 and k2 = k) and not exists (select kx from Kompetenz kx join kx.notUsedInDorreza lx where lx = :lp2 and kx = k)  ";
		List<?> res = em.createQuery(sql).setParameter("lp1",lpOld).setParameter("lp2",lpNeu).getResultList();
		unusedKompetenzen = new UnusedKompetenzen(this);
		for (Object x : res) {
		    Object[] y = (Object[])x;
		    Kompetenz k = (Kompetenz)y[0];
		    Gegenstand g = (Gegenstand)y[1];
		    Integer jahrg = (Integer)y[2];
		    // Converts the absolute level into a class number using the start level of the field
		    // `dorreza` rather than `lpNeu`'s: level 10 with start level 9 becomes 2.
		    jahrg = jahrg -dorreza.getStartJahrgang()+1;
            unusedKompetenzen.add(g,jahrg, k);
        }
	}

	/**
	 * Dropping a topic on "zuordTop:notInLp" marks it as not used in the current plan. Dropping it
	 * on a content slot links topic and content on both sides. Either way the topic leaves the
	 * unused list and is merged.
	 */
	public void onThemaDrop(DragDropEvent event) {

		try {
			Matcher m1 = dragPattern.matcher(event.getDragId());
			// Drag ids of any other shape are ignored.
			if (!m1.matches()) return;

			int geg = Integer.parseInt(m1.group("geg"));
			int jahr =Integer.parseInt(m1.group("jahr"));
			int k = Integer.parseInt(m1.group("k"));

			Kompetenz komp = null;
			Lehrinhalt li = null;
			int j = -1;
			int nr = -1;

			if (event.getDropId().equals("zuordTop:notInLp")) {
				komp = unusedKompetenzen.removeKomp(geg,jahr,k);
				// Records the exclusion that the second NOT EXISTS in `loadUnusedThemes` checks,
				// so the topic stays out of the list on reload.
				if (!komp.notUsedInDorreza.contains(dorreza)) komp.notUsedInDorreza.add(dorreza);
			} else {
				Matcher m2 = dropPattern.matcher(event.getDropId());
				if (!m2.matches()) return;
				j = Integer.parseInt(m2.group("jahr"));
				nr = Integer.parseInt(m2.group("nr"));

				komp = unusedKompetenzen.removeKomp(geg,jahr,k);
				li = selLehrinhalte.getLehrinhalt(j,nr);

				// No content at the dropped slot, so nothing is saved.
				if (li==null) return;

				// Both sides of the many-to-many link are updated, each guarded against
				// duplicates.
				if (!komp.getLehrinhalte().contains(li)) komp.getLehrinhalte().add(li);
				if (!li.getKompetenzen().contains(komp)) li.getKompetenzen().add(komp);
			}

			if (komp != null) {
					try {
						utx.begin();
						komp = em.merge(komp);
						if (li != null) li = em.merge(li);
						utx.commit();
						// Puts the managed copy back into its slot so later edits work on the
						// merged instance.
						if (li != null) selLehrinhalte.setLehrinhalt(j,nr,li);
					} catch(Exception e2) {
						try {utx.rollback();} catch(Exception e3) {};
						e2.printStackTrace();
					}
			}
		} catch(Exception e) {
			return;
		}

	}


	public void automaticMatch() {
		automaticThemenMatch(dorreza, oldDorreza);
	}

	public void automaticThemenMatch(Dorreza lpNeu, Dorreza lpOld) {
		// Pairs a content of the new plan with a content of the old plan when text, semester and
		// level are all equal.
		String sql = "select li1, li2 from Lehrinhalt li1 join li1.dorreza lp1, Lehrinhalt li2 join li2.dorreza lp2  where li1.lehrinhalt = li2.lehrinhalt and li1.semester = li2.semester  and li1.jahrgang = li2.jahrgang and lp1 = :lp1 and lp2 = :lp2";

		try {
			utx.begin();
			List<?> res = em.createQuery(sql).setParameter("lp1", lpNeu).setParameter("lp2", lpOld).getResultList();
			for (Object x : res) {
				Object[] y = (Object[]) x;
				Lehrinhalt l1 = (Lehrinhalt) y[0];
				Lehrinhalt l2 = (Lehrinhalt) y[1];
				// Copies topics only into contents that have none, so assignments already made in
				// the new plan are never overwritten.
				if (l1.getKompetenzen().size() == 0) {
					l1.getKompetenzen().addAll(l2.getKompetenzen());
					em.merge(l1);
				}
			}
			// All copies are committed in one transaction; one failure rolls back every match.
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e3) {
			}
			Msg.err("Fehler bei der automatischen Zuordnung der Kompetenzen!","");
			e.printStackTrace();
		}
		// Reloads the unused list so that topics matched here drop out of it.
		loadUnusedKompetenzen();
	}


	public void impDorreza() {
		setView("import");

	}
	
	/**
	 * Removes the link on both object sides but merges only the content.
	 */
	public void delete(Lehrinhalt li, Kompetenz k) {
		li.getKompetenzen().remove(k);
		k.getLehrinhalte().remove(li);
		try {
			utx.begin();
			li = em.merge(li);
			utx.commit();	
		} catch(Exception e2) {
			try {utx.rollback();} catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
				}
			e2.printStackTrace();
		}		
	}
	
	/**
	 * Same as `delete`, for the topic currently selected on the content.
	 */
	public void deleteThema(Lehrinhalt li) {
		Kompetenz k = li.getSelectedThema();
		li.getKompetenzen().remove(k);
		k.getLehrinhalte().remove(li);
		try {
			utx.begin();
			li = em.merge(li);
			utx.commit();	
		} catch(Exception e2) {
			try {utx.rollback();} catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
				}
			e2.printStackTrace();
		}
	}

	/**
	 * Shows the subject name when a level node is selected, because its parent holds a
	 * `Gegenstand`. For a selected subject node the parent is the root, whose data holds a
	 * `Dorreza`, so the prompt text is returned.
	 */
	public String getTitle() {
		if (selectedNode == null) return "Bitte wählen Sie Gegenstand und Schuljahr aus!"; 
		Object o = selectedNode.getParent().getData();
		if (o==null) return "";
		if (o instanceof TreeObject) {
			TreeObject obj = (TreeObject)o;
			Object x = obj.o;
			if (x instanceof Gegenstand) {
				Gegenstand g = (Gegenstand)x;
				return g.getName();
			} else return "Bitte wählen Sie Gegenstand und Schuljahr aus!"; 
		}
		return "";
	}
	
	/**
	 * Creates a topic in the department and school type of the content's plan. If a topic with
	 * that text already exists there, no new topic is saved: it is remembered in `existingThema`
	 * and the `addThemaExist` dialog is opened so that `useThema` can link it.
	 */
	public void insertThema(String neuesThema, boolean themaExist) {

		Lehrinhalt li = lehrinhalt;

		Kompetenz thema = new Kompetenz();
		thema.setKompetenz(neuesThema);
		thema.getLehrinhalte().add(li);
		thema.setAbteilung(li.getDorreza().getAbteilung());
		thema.setSchultyp(li.getDorreza().getSchultyp());

        // Whichever dialog the call came from is the one to close.
        String hideDial = (themaExist ? "PF('addThemaExist').hide();" : "PF('addThema').hide();");

		// `like` with the raw text acts as an equality test unless the text contains the wildcards
		// % or _.
		List<Kompetenz> existingThemas = em.createQuery("select k from Kompetenz k where k.kompetenz like :thema and k.abteilung =:abt and k.schultyp =:typ",Kompetenz.class)
				.setParameter("thema",neuesThema).setParameter("abt",li.getDorreza().getAbteilung()).setParameter("typ",li.getDorreza().getSchultyp()).getResultList();
		if (existingThemas.size() > 0) {
			existingThema = existingThemas.get(0);

			PrimeFaces.current().executeScript( hideDial + "openDialog('addThemaExist');");
            return;
        }

		li.getKompetenzen().add(thema);
		
		try {
			utx.begin();
			li = em.merge(li);
			utx.commit();
			// Rebuilds `selLehrinhalte` from the database so the refreshed `li_form` shows the
			// saved state.
			sel();
            PrimeFaces.current().executeScript(hideDial );
            PrimeFaces.current().ajax().update(new String[]{"li_form"});
		} catch(Exception e2) {
			try {utx.rollback();} catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
				}
			e2.printStackTrace();
		}
	}

	/**
	 * Links the existing topic found by `insertThema` to the current content unless they are
	 * already linked, saves it, and closes the dialog.
	 */
	public void useThema() {
		if (!lehrinhalt.getKompetenzen().contains(existingThema)) {
			lehrinhalt.getKompetenzen().add(existingThema);
			existingThema.getLehrinhalte().add(lehrinhalt);
		}
		try {
			utx.begin();
			lehrinhalt = em.merge(lehrinhalt);
			utx.commit();
			sel();

            PrimeFaces.current().executeScript( "PF('addThemaExist').hide();");
            PrimeFaces.current().ajax().update(new String[]{"li_form"});

		} catch(Exception e2) {
			try {utx.rollback();} catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
				}
			e2.printStackTrace();
		}
	}

	public void onDorrezaSelect(NodeSelectEvent event) {
		selectedNode = event.getTreeNode();
		sel();
	}

	/**
	 * The key is built in the same "planId-code" format as `getKeyGegenstand`. The previous
	 * selection is cleared first so only one node appears selected.
	 */
	public void selectGegenstand(String abk) {
        if (selectedNode != null) selectedNode.setSelected(false);
		String key = dorreza.getId() + "-" + abk;
		TreeNode node = nodemap.get(key);
		if (node == null) Msg.err("Die Kurzbezeichnung dieses Gegenstandes ist im neuen Dorreza nicht vorhanden." , "Wählen Sie bitte im linken Tree den entsprechenden Gegenstand des neuen Lehrplans aus!");
        else {
		    node.setSelected(true);
		    selectedNode = node;
		    sel();
        }
	}

	/**
	 * Both rollback outcomes show the same error message. Afterwards `init()` reloads the lists
	 * and the tree from the database.
	 */
	public void save() {

		try {
			utx.begin();
			dorreza = em.merge(dorreza);
			utx.commit();
			FacesMessage message = new FacesMessage(
					FacesMessage.SEVERITY_INFO,
					"Lehrplandaten wurden erfolgreich gespeichert!",
					"");
			FacesContext.getCurrentInstance().addMessage(null, message);

		} catch(Exception e2) {
			try {
				utx.rollback();
				FacesMessage message = new FacesMessage(
						FacesMessage.SEVERITY_ERROR,
						"Fehler beim Speichern der Lehrplandaten!",
						"");
				FacesContext.getCurrentInstance().addMessage(null, message);
			} catch(IllegalStateException | SecurityException | SystemException e) {
				FacesMessage message = new FacesMessage(
						FacesMessage.SEVERITY_ERROR,
						"Fehler beim Speichern der Lehrplandaten!",
						"");
				FacesContext.getCurrentInstance().addMessage(null, message);
			}

		}
		setView("select");
		init();
	}

    /**
     * Prepares an unsaved descriptor for the current plan; `saveNewLehrziel` stores it.
     */
    public void defineNewLehrziel(Gegenstand g, int jahrgang) {
        Deskriptor d = new Deskriptor();
        d.setGegenstand(g);
        d.setJahrgang(jahrgang);
        d.setDorreza(dorreza);
        neuerDeskriptor = d;
    }
	
	/**
	 * The managed copy returned by `merge` is the one handed to `selLehrinhalte`, so the page
	 * holds the saved entity with its id.
	 */
	public void saveLehrziel(Deskriptor d) {

        if (d == null) {
            Msg.warn("Lehrziel wurde nicht korrekt definert!","Deskriptor kann nicht angelegt werden.");
            return;
        }
        try {
            utx.begin();
            d = em.merge(d);
            utx.commit();
            selLehrinhalte.put(d);
        } catch (Exception e1) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            e1.printStackTrace();
        }
	}

	public void saveNewLehrziel() {
		saveLehrziel(neuerDeskriptor);
	}

    public void saveLehrinhalt(Lehrinhalt li) {

        if (neuerDeskriptor == null) {
            Msg.warn("Neues Lehrziel wurde nicht definert!","Deskriptor kann nicht angelegt werden.");
            return;
        }
        try {
            utx.begin();
            // Id 0 marks an unsaved content. `persist` makes that same instance managed, so in
            // both branches `li` refers to a managed entity afterwards.
            if (li.getId() == 0) em.persist(li);
            else li = em.merge(li);
            utx.commit();
            selLehrinhalte.put(li);
        } catch (Exception e1) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            e1.printStackTrace();
        }
    }

    public void saveNewLehrinhalt() {
        saveLehrinhalt(neuerLehrinhalt);
    }

    /**
     * The new content is linked to the descriptor only if the descriptor is already saved (id
     * greater than 0); `d` itself must not be null.
     */
    public void defineNewLehrinhalt(Gegenstand g, int jahrgang, Deskriptor d) {
        Lehrinhalt li = new Lehrinhalt();
        li.setGegenstand(g);
        li.setJahrgang(jahrgang);
        li.setDorreza(dorreza);
        if (d.getId() > 0) {
            li.getDeskriptoren().add(d);
            d.getLehrinhalte().add(li);
        }
        neuerLehrinhalt = li;
    }

    /**
     * Refuses while the content still has topics. It unlinks the content from `d` and deletes it
     * only when no other descriptor refers to it, so a content shared by several descriptors
     * survives.
     */
    public void delLehrinhalt(Lehrinhalt li, Deskriptor d) {
        if (li.getKompetenzen().size() > 0) {
            Msg.err("Lehrinhalt kann nicht gelöscht werden!","Dieser Lehrinhalt enthält noch Themen. Löschen Sie bitte zuerst die Themen!");
            return;
        }
	    try {
            utx.begin();
            li.getDeskriptoren().remove(d);
            d.getLehrinhalte().remove(li);
            li =em.merge(li);
            d = em.merge(d);
            if (li.getDeskriptoren().size() == 0) {
                em.remove(li);
            }
            selLehrinhalte.put(d);
            utx.commit();
            // Checked again after commit to drop the deleted content from the default list of
            // `selLehrinhalte`.
            if (li.getDeskriptoren().size() == 0) {
                selLehrinhalte.removeLehrinhaltFromDefault(li);
            }
        } catch (Exception e1) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            e1.printStackTrace();
        }
    }

	/**
	 * Refuses while the descriptor still has contents. It is merged before `remove` because JPA
	 * removes only managed entities.
	 */
	public void delDeskriptor(Deskriptor d) {
		if (d.getLehrinhalte().size() > 0) {
		    Msg.err("Dieses Lehrziel (Deskriptor) kann nicht gelöscht werden!","Dieses Lehrziel enthält noch Lehrinhalte. Löschen Sie bitte zuerst die Lehrinhalte!");
		    return;
        }
		try {
			utx.begin();
			d = em.merge(d);
			em.remove(d);
			utx.commit();
			selLehrinhalte.removeDeskriptor(d);
		} catch (Exception e1) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
			}
			e1.printStackTrace();
		}
	}

	private void sel() {
		// Subject node: `g` is set and `jahrg` stays -1. Level node: `g` comes from the parent and
		// `jahrg` from the placeholder content. Root: the data is a `Dorreza`, so `g` stays null.
		TreeObject sel = (TreeObject) selectedNode.getData();
		Gegenstand g = null;
		int jahrg = -1;
		if (sel.getO() instanceof Gegenstand) {
			g = (Gegenstand)sel.getO();
		}
		if (sel.getO() instanceof Lehrinhalt) {
			TreeObject gegenstandNode = (TreeObject) selectedNode.getParent().getData();
			g = (Gegenstand)gegenstandNode.getO();
			Lehrinhalt li = (Lehrinhalt)sel.getO();
			jahrg = li.getJahrgang();
		}
		selLehrinhalte = new SelectedLehrinhalte(this,g,jahrg,em);
		if (unusedKompetenzen != null) unusedKompetenzen.setSelGegenstand(g.getKuerzel());

		// Keeps one of the three editing views if it is active and otherwise switches to
		// "lehrinhalt".
		switch(view) {
			case "lehrinhalt":
			case "deskriptoren":
			case "themen" :
				break;
			default:		view = "lehrinhalt";
		}
	}

	public void importDorrezaSokrates(FileUploadEvent event) throws Exception {
		// The plan name is the file name up to its first dot: "Plan1.csv" gives "Plan1".
		String name = event.getFile().getFileName().split("\\.")[0];
		List<Dorreza> lplist = em.createQuery("SELECT l FROM Dorreza l where l.bezeichnung like :name",Dorreza.class).setParameter("name",name).getResultList();
		Dorreza dorreza = null;
		// Exactly one plan with that name is reused and emptied, taking school type and department
		// from the form when they are set. Otherwise a new plan is created, which requires a
		// department, and is persisted first so that it has an id.
		if (lplist.size() == 1) {
			dorreza = lplist.get(0);
			dorreza.getLehrinhalte().clear();
			dorreza.getDeskriptoren().clear();
			if (this.lp.getSchultyp() != null) dorreza.setSchultyp(this.lp.getSchultyp());
			if (this.lp.getAbteilung() != null) dorreza.setAbteilung(this.lp.getAbteilung());
		} else {
            if (lp.getAbteilung() == null) {
                Msg.err("Bitte wählen Sie eine Abteilung aus!","Dorreza konnte nicht importiert werden");
                return;
            }
		    dorreza = new Dorreza();
			dorreza.setSchultyp(this.lp.getSchultyp());
			dorreza.setInkraftSeit(null);
			dorreza.setSemestriert(true);
			dorreza.setSemestrAbSchulstufe(this.lp.getSemestrAbSchulstufe());
			dorreza.setBezeichnung(name);
			dorreza.setAbteilung(this.lp.getAbteilung());
			utx.begin();
			em.persist(dorreza);
			utx.commit();
		}
		dorreza = importDorreza(event.getFile().getInputStream(), dorreza, em);
		this.dorreza = dorreza;
	}

	/**
	 * Persists the form plan, makes it current, gives the form a fresh empty plan and reloads.
	 */
	public void saveDorrezaManuell() throws Exception {
		utx.begin();
		em.persist(lp);
		utx.commit();
		dorreza = lp;
		lp = new Dorreza();
		setView("select");
		init();
	}

	/**
	 * Imports into the current plan without clearing it and then saves through `save()`.
	 */
	public void addDataToDorreza(FileUploadEvent event) {
		try {
			dorreza = importDorreza(event.getFile().getInputStream(),dorreza,em);
			save();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public void abort() {
		setView("select");
	}

	public void readUserThemen(FileUploadEvent event) throws Exception {
		readUserThemen(dorreza, event.getFile().getInputStream());
		init();
	}

	/**
	 * Reads one line per content: level<,>semester<,>content text<,>topics<,>subject code. Topics
	 * are separated by "<###>", each as name<--->basis<--->extension, with "null" marking an empty
	 * part.
	 */
	public void readUserThemen(Dorreza lp, InputStream stream) throws Exception {
		BufferedReader datei = Import.getReader(stream, Encoding.UTF8);
		String line[];
		String s;
		String komp[];
		String inh[];
		// Only `IOException` is caught here; a non-numeric level or semester ends the method with
		// the exception.
		try {
			while ((s = datei.readLine()) != null) {
				line = s.split("<,>");
				int jahrgang = Integer.parseInt(line[0]);
				int sem = Integer.parseInt(line[1]);
				String lehrinhalt = line[2];
				komp = line[3].split("<###>");
				String geg = "";
				// The subject column is optional; a missing fifth field leaves `geg` empty.
				try { geg = line[4]; } catch (Exception e) {}

				// The content is matched by its text, plan, semester and level.
				List<Lehrinhalt> li = em.createQuery("select l from Lehrinhalt l where l.lehrinhalt like :lehrinh and l.dorreza =:lehrpl and l.semester =:sem and l.jahrgang =:jahrg",Lehrinhalt.class)
							.setParameter("lehrinh", lehrinhalt).setParameter("lehrpl",lp).setParameter("sem", sem).setParameter("jahrg", jahrgang).getResultList();

				Lehrinhalt l = new Lehrinhalt();

				if (li.size() > 0) {
					l = li.get(0);
					for (String kompStr : komp) {
						inh = kompStr.split("<--->");
						Kompetenz k = new Kompetenz();
						k.setKompetenz(inh[0].trim());
						k.setAbteilung(lp.getAbteilung());
						k.setSchultyp(lp.getSchultyp());

						List<Kompetenz> found = em.createQuery("select k from Kompetenz k where k.kompetenz like :komp and k.abteilung = :abteilung and k.schultyp =:schultyp ",Kompetenz.class)
							.setParameter("komp",k.getKompetenz()).setParameter("abteilung",lp.getAbteilung()).setParameter("schultyp",lp.getSchultyp())
							.getResultList();
						// An existing topic with the same text, department and school type is
						// reused and its basis and extension texts are overwritten.
						if (found.size() > 0) k = found.get(0);

						k.setBasiswissen("null".equals(inh[1])  ? "" : inh[1].trim());
						k.setErweiterungswissen("null".equals(inh[2])  ? "" : inh[2].trim());
						if (!k.getLehrinhalte().contains(l)) k.getLehrinhalte().add(l);
						if (!l.getKompetenzen().contains(k)) l.getKompetenzen().add(k);
					}
					// Each line is committed in its own transaction.
					utx.begin();
					l = em.merge(l);
					utx.commit();

				} else {
					// Lines without a matching content are only printed.
					System.out.println(geg + "-" + jahrgang + "-" + sem + "--" + lehrinhalt + "--" + line[3]);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void exportUserThemen() {
		String themen = exportUserDefinedThemen(dorreza);

		Tools.downloadString(themen, "themen.txt", Tools.ExportTyp.txt);
	}

	public void exportDorreza() {
		Dorreza lp = this.dorreza;

		List<Deskriptor> deskriptoren = em.createNamedQuery("Deskriptor.findDorreza",Deskriptor.class).setParameter("lp",lp).getResultList();
		List<Lehrinhalt> lehrinhalte = em.createNamedQuery("Lehrinhalt.findDorreza",Lehrinhalt.class).setParameter("lp",lp).getResultList();

		// Insertion order is the output order: descriptors without contents first, then the null
		// key collecting contents without a descriptor, then descriptors that have contents.
		LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorList = new LinkedHashMap<>();
		LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorUserMitLehrinhalt = new LinkedHashMap<>();
		for (Deskriptor d : deskriptoren) {
			DeskriptorUserDetails detail = new DeskriptorUserDetails(d, new ArrayList<>());
			if (d.getLehrinhalte().size() ==0) {
				// A descriptor without contents is written once, with its own level, semester and
				// subject and an empty content.
				Lehrinhalt leer = new Lehrinhalt();
				leer.setJahrgang(d.getJahrgang()); leer.setSemester(d.getSemester()); leer.setGegenstand(d.getGegenstand());
				detail.getLehrinhalte().put(0, new LehrinhaltUserDetails(null, leer, Semestrierung.GanzesJahr, new ArrayList<>()));
				deskriptorList.put(d.getId(),detail);
			} else {
				deskriptorUserMitLehrinhalt.put(d.getId(),detail);
			}
		}
		// `LinkedHashMap` accepts a null key, which serves as the bucket for contents without a
		// descriptor.
		deskriptorList.put(null, new DeskriptorUserDetails(null,new ArrayList<>()));
		deskriptorList.putAll(deskriptorUserMitLehrinhalt);

		for (Lehrinhalt l : lehrinhalte) {

			// Contents with a negative level are left out.
			if (l.getJahrgang() >= 0) {
				LehrinhaltUserDetails detail = new LehrinhaltUserDetails(null,l, Semestrierung.GanzesJahr,new ArrayList<>());
				if (l.getDeskriptoren().size() == 1) {
					int descrID = l.getDeskriptoren().get(0).getId();
					DeskriptorUserDetails x = deskriptorList.get(descrID);
					if (x != null) x.getLehrinhalte().put(l.getId(),detail);
				} else if (l.getDeskriptoren().size() == 0) {
					DeskriptorUserDetails x = deskriptorList.get(null);
					if (x != null) x.getLehrinhalte().put(l.getId(), detail);
				} else {
					// A content linked to two or more descriptors aborts the whole export.
					throw new RuntimeException("Für einen Lehrinhalt ist nur eine Deskriptorzuordnung möglich!");
				}
			}
		}
		
		String out = "";

		for (DeskriptorUserDetails x : deskriptorList.values()) {
			Deskriptor d = x.getDeskriptor();
			String desc = "";
			if (d != null) {
				// ";" is the CSV field separator, so semicolons inside text are escaped. "; "
				// becomes "@,@@@@" and ";" becomes "@,@". impDorreza reverses this when it reads
				// the file back, so the two sides must change together.
				desc = d.getDeskriptor().replaceAll("; ", "@,@@@@").replaceAll(";","@,@");
			}
			for (LehrinhaltUserDetails l : x.getLehrinhalte().values()) {
				if (l.getLehrinhalt().getJahrgang() >=0) {
					String sem = "";
					// 0 is the whole year, 1 winter and 2 summer semester; any other value leaves
					// the code empty, and `impDorreza` skips such rows.
					switch (l.getLehrinhalt().getSemester()) {
						case 0:
							sem = "J";
							break;
						case 1:
							sem = "WS";
							break;
						case 2:
							sem = "SS";
							break;
					}
					// Two-digit level followed by the semester code. Jahrgang 9 with semester 1
					// gives "09WS", and jahrgang 11 with semester 0 gives "11J". impDorreza
					// parses exactly this shape.
					String bez = String.format("%02d", l.getLehrinhalt().getJahrgang()) + sem;
					String lehrinh = l.getLehrinhalt().getLehrinhalt();
					lehrinh = lehrinh.replaceAll("; ","@,@@@@").replaceAll(";","@,@");
					String text = "";
					String bereich = "";
					String stoff = "";
					// An empty descriptor text marks the row with "Lehrstoff" in the area column,
					// which `impDorreza` uses to tell the row types apart.
					if (desc.isEmpty()) {
						text = lehrinh;
						bereich = "Lehrstoff";
					} else {
						text = " - " + desc;
						bereich = ((d.getKompetenzbereich() != null) ? d.getKompetenzbereich() : "");
						stoff = lehrinh;
					}
					String geg = "";
					try {
						geg = l.getLehrinhalt().getGegenstand().getKuerzel();
					} catch(Exception e) {
						// Contents without a subject are written with the code "XXXX".
						geg = "XXXX";
					}
					// Field layout: 0 plan name, 1 subject code, 2 level+semester, 3 fixed "100",
					// 4 text, 5 empty, 6 area, 7 content. impDorreza reads indices 1, 2, 3, 4, 6
					// and 7, so the positions must stay aligned.
					String line = lp.getBezeichnung() + ";" + geg + ";" + bez + ";100;" + text + ";;" + bereich + ";" + stoff;
					// Newlines inside texts would split the record, so they become spaces.
					line = line.replace("\n"," ");
					out += line + "\n";

				}

			}

		}
		Tools.downloadString(out, "dorreza.csv", Tools.ExportTyp.xml);
	}

	/**
	 * Writes the topic lines that `readUserThemen` reads.
	 */
	public String exportUserDefinedThemen(Dorreza lp) {
		String themen = "";

		for (Lehrinhalt li : lp.getLehrinhalte()) {
			boolean show = true;
			// A content whose only topic repeats the content text and has no basis or extension is
			// not written.
			if (li.getKompetenzen().size() == 1) {
				Kompetenz k = li.getKompetenzen().get(0);
				if (k.getKompetenz().equals(li.getLehrinhalt()) && k.getBasiswissen() == null && k.getErweiterungswissen() == null) {
					show = false;
				}
			}

			if (show) {
				String komp = "";
				for (Kompetenz k : li.getKompetenzen()) {
					String basis = k.getBasiswissen() != null && !k.getBasiswissen().isEmpty() ? k.getBasiswissen() : "null";
					String erw = k.getErweiterungswissen() != null && !k.getErweiterungswissen().isEmpty() ? k.getErweiterungswissen() : "null";
					String detail = k.getKompetenz() + "<--->" + basis + "<--->" + erw;
					if (komp.length() > 0) komp += "<###>";
					komp += detail;
				}
				if (li.getKompetenzen().size() > 0) {
					String gegenstand = "null";
					try {
						gegenstand = li.getGegenstand().getKuerzel();
					} catch (Exception e) {}
					String line = li.getJahrgang() + "<,>" + li.getSemester() + "<,>" + li.getLehrinhalt() + "<,>" + komp + "<,>" + gegenstand;
					line = line.replace("\n"," ").replace("\r","");
					// Undoes the export escapes in a different way: "@,@@@@" first becomes ",@@@"
					// and then ", ", and "@,@" becomes ",".
					line = line.replaceAll("@,@",",").replaceAll("@@@"," ");
					themen += line + "\n";
				}
			}
		}
		return themen;
	}

	/**
	 * For each content with exactly one topic, the topic is deleted when its text is a prefix of
	 * the content text, it has no basis or extension, and it has no assessment, subquestion,
	 * category or class-grade links.
	 */
	public void removeLehrinhaltThemen() throws Exception {
		for (Lehrinhalt li : dorreza.getLehrinhalte()) {
			if (li.getKompetenzen().size() == 1) {
				Kompetenz k = li.getKompetenzen().get(0);
				try {
					// `substring` throws when the topic text is longer than the content; the outer
					// catch then skips that content.
					if (k.getKompetenz().equals(li.getLehrinhalt().substring(0,k.getKompetenz().length())) && (k.getBasiswissen() == null || k.getBasiswissen().isEmpty()) && (k.getErweiterungswissen() == null || k.getErweiterungswissen().isEmpty())
							&& k.getBeurteilungsLink().size() == 0 && k.getSubQuestionsLink().size() == 0
							&& k.getBeurteilungsLink().size() == 0 && k.getKompetenzCategories().size() == 0 && k.getSubQuestionsLink().size() == 0 && k.getKlassenBeurteilungen().size() == 0
					) {
						try {
							utx.begin();
							li.getKompetenzen().clear();
							k.getLehrinhalte().clear();
							k = em.merge(k);
							li = em.merge(li);
							em.remove(k);
							utx.commit();
						} catch (IllegalStateException | SecurityException | SystemException e1) {
							try {
								utx.rollback();
							} catch (IllegalStateException | SecurityException | SystemException e) {
							}
						}
					}
				}catch(Exception e) {}
			}
		}
		init();
	}

	// übernimmt für Lehrinhalte ohne Kompetenz die Kompetenzen gleichnamiger Lehrinhalte
	public void addExistingThemen(Dorreza dorreza) throws Exception {
		// Returns one row per topic of each matching content, so the same content pair can appear
		// several times; the `contains` checks keep the links unique.
		String sql = "select l, l2 from Lehrinhalt l left join l.kompetenzen k, Lehrinhalt l2 join l2.kompetenzen k2 where k.id is null and l.dorreza =:lp and l.lehrinhalt like l2.lehrinhalt ";
		List<?> themenList = em.createQuery(sql).setParameter("lp",dorreza).getResultList();
		for (Object x : themenList) {
			Object[] line = (Object[])x;
			Lehrinhalt empty = (Lehrinhalt)line[0];
			Lehrinhalt mitThema = (Lehrinhalt)line[1];
			for (Kompetenz k : mitThema.getKompetenzen()) {
				if (!empty.getKompetenzen().contains(k)) empty.getKompetenzen().add(k);
				if (!k.getLehrinhalte().contains(empty)) k.getLehrinhalte().add(empty);
			}
		}

		// Each filled content is merged in its own transaction, once per result row.
		for (Object x : themenList) {
			Object[] line = (Object[])x;
			Lehrinhalt empty = (Lehrinhalt)line[0];

			utx.begin();
			em.merge(empty);
			utx.commit();
		}
	}

	// alle Lehrinhalte, die keine Kompetenz beinhalten, bekommen ein eigenes gleichnamiges Thema
	public void addEmptyThemen() throws Exception {
		// For each content of the current plan that has no topic, a topic with the content's text
		// is assigned.
		String sql = "select l from Lehrinhalt l join l.dorreza lp left join l.kompetenzen k where k.id is null and lp.id = " + dorreza.getId();

		List<Lehrinhalt> emptyLI = em.createQuery(sql,Lehrinhalt.class).getResultList();
		for (Lehrinhalt li : emptyLI) {
			String komp= li.getLehrinhalt();
			// Topic text is capped at 190 characters and then trimmed.
			if (komp.length() > 190) komp = komp.substring(0,190);
			komp = komp.trim();
			Kompetenz k = new Kompetenz(komp,null,null);
			List<Kompetenz> found = em.createQuery("select k from Kompetenz k where k.kompetenz like :komp and k.abteilung = :abteilung and k.schultyp =:schultyp",Kompetenz.class)
					.setParameter("komp",k.getKompetenz()).setParameter("abteilung",dorreza.getAbteilung())
					.setParameter("schultyp",dorreza.getSchultyp()).getResultList();
			// An existing topic with the same text in the plan's department and school type is
			// reused; otherwise the new one is saved by merging the content.
			if (found.size() > 0) {
				k = found.get(0);
				k.setAbteilung(dorreza.getAbteilung());
				k.setSchultyp(dorreza.getSchultyp());
				li.getKompetenzen().add(k);
				k.getLehrinhalte().add(li);
				utx.begin();
				em.merge(li);
				utx.commit();
			} else {
				k.setAbteilung(dorreza.getAbteilung());
				k.setSchultyp(dorreza.getSchultyp());
				li.getKompetenzen().add(k);
				k.getLehrinhalte().add(li);
				utx.begin();
				em.merge(li);
				utx.commit();
			}
		}
		init();
		Msg.info("Alle Themen wurden erzeugt!","");
	}
	
	/**
	 * File lines from the last `importDorreza` call, kept for `importDorrezaNeu`.
	 */
	private Vector<String> inpFile;
	
	/**
	 * The lines are kept in inpFile so importDorrezaNeu can run the import again after the
	 * mapping has been edited.
	 */
	public Dorreza importDorreza(InputStream inputStream, Dorreza dorreza, EntityManager em) {
		inpFile = new Vector<String>();
		try {
			BufferedReader datei = Import.getReader(inputStream, Encoding.UTF8);
			String s;
			while ((s = datei.readLine()) != null) { 
				inpFile.add(s);
			}				
		} catch (Exception e) { System.out.println("ERROR"); }

		setView("importInfo");
		return impDorreza(inpFile, dorreza,em);
	}
	
	/**
	 * Applies the mappings edited in `notFound`: a non-empty code replaces the plan's entry, and
	 * an empty one removes it.
	 */
	public Dorreza importDorrezaNeu() {
		HashMap<String, String> hash = dorreza.getGegenstandsZuordnungsHash();
		for (String abk : notFound.keySet()) {
			if (!notFound.get(abk).getGegenstandsAbk().isEmpty()) hash.put(abk, notFound.get(abk).getGegenstandsAbk());
			else if (hash.containsKey(abk)) hash.remove(abk);
		}
		dorreza.setGegenstandsZuordnung(hash);
		setView("importInfo");
		// The buffered file from importDorreza is imported again into a cleared plan.
		dorreza.lehrinhalte.clear();
		dorreza.klassen.clear();
		dorreza.deskriptoren.clear();
		return impDorreza(inpFile, dorreza, em);
	}

	/**
	 * Processes each semicolon-separated row into descriptors, contents and subjects. Rows whose
	 * subject no class of the current school year teaches are still added, but are also collected
	 * in `notFound`.
	 */
	public Dorreza impDorreza(Vector<String> impFile, Dorreza dorreza, EntityManager em) {

		// Caches consulted by `addInfoToDorreza` to find already existing descriptors, contents
		// and topics.
		deskriptoren = em.createNamedQuery("Deskriptor.findAll",Deskriptor.class).getResultList();
		lehrinhalte = em.createNamedQuery("Lehrinhalt.findAll",Lehrinhalt.class).getResultList();
		themenListe = em.createNamedQuery("Kompetenz.findAll",Kompetenz.class).getResultList();

		List<Gegenstand> gegenstaende = em.createQuery("select distinct g from Gegenstand g order by g.kuerzel",Gegenstand.class).getResultList();
		HashMap<String, Gegenstand> gegenstandsHash = new HashMap<>();
		// Every subject by code; with duplicate codes the last one wins.
		gegenstaende.forEach(g -> {
			Gegenstand gegenstand = gegenstandsHash.put(g.getKuerzel(), g);
		});

		imported = new HashMap<>();
		notFound = new HashMap<>();
		userDefZuord = new HashMap<>();
		if (dorreza.getGegenstandsZuordnung() != null && !dorreza.getGegenstandsZuordnung().isEmpty()) {
			// The mapping string "A:B,C;D:E" yields A → "B,C" and D → "E". Entries without ":"
			// throw on `x[1]` and are skipped.
			String[] zuord = dorreza.getGegenstandsZuordnung().split(";");
			for (String z:zuord) {
				try {
					String x[] = z.split(":");
					userDefZuord.put(x[0],x[1]);
				} catch(Exception e) {}
			}
		}

		String line;
		Vector<String> fehler = new Vector<>();

		for(Iterator<String> i = impFile.iterator(); i.hasNext();) {
			line = i.next();
			// Quotes are removed before splitting, which is why `exportDorreza` escapes semicolons
			// inside texts.
			String[] fields = line.replaceAll("\"", "").split(";");

			String fach =""; String stufe =""; String code = ""; String text=""; String bereich = ""; String lehrinh = "";

			// `split` drops trailing empty fields. For "P;M;09WS;100;text;;Lehrstoff;" there are
			// only 7 fields, so `fields[7]` throws and `lehrinh` stays empty while the earlier
			// fields are kept.
			try {
				fach = fields[1];
				stufe = fields[2];
				code = fields[3];
				text = fields[4];
				bereich = fields[6];
				lehrinh = fields[7];
			} catch(Exception e) {}

			if (fach.equals("WIR_3")) System.out.println(fach);

			// Rows without text, subject or code are skipped.
			if (text.isEmpty() || fach.isEmpty() || code.isEmpty()) continue;

			int schulstufe = -1;
			int sem = -1;

			try {
				// "09WS" gives level 9 and semester 1, "11J" gives 11 and 0. Any other suffix
				// leaves `sem` at -1 and the row is skipped.
				schulstufe = Integer.parseInt(stufe.substring(0,2));
				switch (stufe.toUpperCase().substring(2)) {
					case "J": sem =0; break;
					case "WS": sem = 1; break;
					case "SS": sem = 2; break;
				}
			} catch(Exception e) {}

			if (schulstufe == -1 || sem == -1) continue;

			boolean found = true;

			text = text.replaceAll("@,@",";");
			text = text.replaceAll("@@@"," ");

			String deskript = "";
			String lehrstoff = "";

			// "Lehrstoff" in the area column marks a row with no descriptor, written that way by
			// exportDorreza. The text becomes the content and the area is cleared.
			if (bereich.equals("Lehrstoff")) {
				lehrstoff = text;
				bereich = "";
			} else {
				// Strips the leading " - " that exportDorreza puts in front of descriptor text.
				// In this case the content comes from field 7.
				deskript = text.replaceAll("^\\s*-\\s*","");
				lehrstoff = lehrinh.replaceAll("@,@",";").replaceAll("@@@"," ");
			}

			// The prefixes "BPG_" and "BAG_" are removed from the subject code.
			fach = fach.replaceAll("^BPG\\_","");
			fach = fach.replaceAll("^BAG\\_","");

            // A subject counts as found only when a class of the current school year with this
            // level, the plan's school type and the plan's department teaches it.
            // `getSingleResult` throws on zero or on several results, and both cases leave `g`
            // null.
            String sql = "select distinct g from Klasse k  join k.lehrerKlasses lk join lk.gegenstand g  where k.schuljahr =:sj and k.schulstufe = :schulstufe and k.schultyp = :schultyp and k.abteilung = :abt and g.kuerzel like :fach ";

			Gegenstand g = null;
			try {
                g = em.createQuery(sql,Gegenstand.class).setParameter("schulstufe",schulstufe)
                        .setParameter("schultyp",dorreza.getSchultyp()).setParameter("sj",Schuljahr.current(em))
                        .setParameter("abt",dorreza.getAbteilung()).setParameter("fach",fach+"")
                        .getSingleResult();
			} catch(Exception e) {}

			if (g == null) {
				found = false;

                // Falls back to any subject with this code; `found` stays false.
                g = gegenstandsHash.get(fach);
			}

			// An unknown code gets a new subject that uses the code as its name.
			if (g == null) {
			    try {
			        utx.begin();
			        g = new Gegenstand();
			        g.setKuerzel(fach);
			        g.setName(fach);
			        em.persist(g);
			        utx.commit();
                    gegenstandsHash.put(fach,g);
                } catch (Exception e) {
			        try {utx.rollback();} catch (Exception e2) { }
			        e.printStackTrace();
                }
            }

			// Datei wurde von Hand mit Zuordnung versehen
			if (!found && userDefZuord.containsKey(fach)) {

				List<Gegenstand> listGeg2 = new ArrayList<>();
				String[] faecher = userDefZuord.get(fach).split(",");
				for (String f : faecher) {
					f = f.trim();
                    if (gegenstandsHash.containsKey(f)) listGeg2.add(gegenstandsHash.get(f));
				}

				if (listGeg2.size() > 0) {
					// ist einer der Gegenstände in der StuPla vorhanden?
					sql = "select distinct g from Klasse k  join k.lehrerKlasses lk join lk.gegenstand g  where k.schuljahr =:sj and k.schulstufe = :schulstufe and k.schultyp = :schultyp and k.abteilung = :abt and g in :geg ";
					List<Gegenstand> ers = em.createQuery(sql,Gegenstand.class).setParameter("schulstufe",schulstufe)
							.setParameter("schultyp",dorreza.getSchultyp()).setParameter("sj",Schuljahr.current(em))
							.setParameter("abt",dorreza.getAbteilung()).setParameter("geg",listGeg2)
							.getResultList();
					if (ers.size() > 0) {
						found = true;
						g = Gegenstand.find(g.getId(), em);
						for (Gegenstand gx : listGeg2) if (!g.getGegenstaendeForDorreza().contains(gx)) g.getGegenstaendeForDorreza().add(gx);
						try {
							utx.begin();
							g = em.merge(g);
							utx.commit();
                            gegenstandsHash.put(fach,g);
						} catch (Exception e) {
							try {utx.rollback();} catch (Exception e2) { }
							e.printStackTrace();
						}
					}
				}
			}

			// The unresolved code is recorded with its level and its current mapping for the user
			// to edit.
			if (!found) {
				String ers = userDefZuord.containsKey(fach) ? userDefZuord.get(fach) : "";
				if (!notFound.containsKey(fach)) notFound.put(fach,new ImportGegenstand(ers,schulstufe)); else notFound.get(fach).addSchulstufe(schulstufe);;
			}

			// The row is added to the plan whether or not its subject was found.
			addInfoToDorreza(deskript, lehrstoff, "", sem, schulstufe, dorreza, g,bereich);

			if (!imported.containsKey(fach)) imported.put(fach, new ImportGegenstand(fach, schulstufe)); else { imported.get(fach).addSchulstufe(schulstufe);}

		}
		// The parsed mapping is written to the form plan `lp`, not to the imported plan.
		lp.setGegenstandsZuordnung(userDefZuord);
		for (String abk : notFound.keySet()) {
			if (userDefZuord.containsKey(abk)) notFound.get(abk).setGegenstandsAbk(userDefZuord.get(abk));
		}
		if (!fehler.isEmpty()) Msg.err("Folgende Fächer konnten nicht zugeordnet werden:" , fehler.toString());
		return dorreza;
	}
	
	/**
	 * Imports an Excel workbook with one sheet per subject, named by its code (optionally prefixed
	 * "BPG_"). A plan is found or created by file name as in `importDorrezaSokrates`, but a new
	 * plan copies all settings from the form.
	 */
	public void importDorrezaExcel(FileUploadEvent event) throws Exception {
		String name = event.getFile().getFileName().split("\\.")[0];
		List<Dorreza> lp = em.createQuery("SELECT l FROM Dorreza l where l.bezeichnung like :name",Dorreza.class).setParameter("name",name).getResultList();
		Dorreza dorreza = null;
		if (lp.size() == 1) {
			dorreza = lp.get(0);
			dorreza.getLehrinhalte().clear();
			dorreza.getDeskriptoren().clear();
		} else {
		    if (this.lp.getAbteilung() == null) {
		        Msg.err("Bitte wählen Sie eine Abteilung aus!","Dorreza konnte nicht importiert werden");
		        return;
            }
			dorreza = new Dorreza();
			dorreza.setSchultyp(this.lp.getSchultyp());
			dorreza.setInkraftSeit(this.lp.getInkraftSeit());
			dorreza.setSemestriert(this.lp.isSemestriert());
			dorreza.setSemestrAbSchulstufe(this.lp.getSemestrAbSchulstufe());
			dorreza.setBezeichnung(name);
            dorreza.setAbteilung(this.lp.getAbteilung());
			utx.begin();
			em.persist(dorreza);
			utx.commit();
		}
	
		deskriptoren = em.createNamedQuery("Deskriptor.findAll",Deskriptor.class).getResultList();
		lehrinhalte = em.createNamedQuery("Lehrinhalt.findAll",Lehrinhalt.class).getResultList();
		themenListe = em.createNamedQuery("Kompetenz.findAll",Kompetenz.class).getResultList();

		Workbook workbook = null;
		try {
			workbook = new XSSFWorkbook(event.getFile().getInputStream());
		} catch (IOException e2) {
			return;	
		}

		Iterator<Sheet> iterSheets = workbook.iterator();
		while(iterSheets.hasNext()) {
			Sheet sheet = iterSheets.next();
			String gegenstand = sheet.getSheetName().replaceAll("BPG_", "");
			Gegenstand g = null;
			try {
				g = Gegenstand.find(gegenstand, em);
			} catch (Exception e) {
				g=null;
			}
			// Sonderzuordnung für AINF 
			if (gegenstand.equals("AIIT")) g = Gegenstand.find("AINF", em);
			
			if (g==null) continue;
			Iterator<Row> iterRows = sheet.iterator();
			
			if(!iterRows.hasNext()) continue;
			Row firstRow = iterRows.next();
			Iterator<Cell> cellIterator = firstRow.cellIterator();
			
			String[] colNames = {"Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen"};
			Vector<String> col = new Vector<>(Arrays.asList(colNames));
			LinkedHashMap<String, Integer> colNr = new LinkedHashMap<>();
			
			// The header row must contain all four column names, otherwise the sheet is skipped;
			// "Themen" is required even though its cells are not read.
			while(cellIterator.hasNext()) {
				Cell cell = cellIterator.next();
				if (col.contains(cell.getStringCellValue())) { 
					colNr.put(cell.getStringCellValue(), cell.getColumnIndex());
					col.remove(cell.getStringCellValue());
				}
			}			
			if (!col.isEmpty()) continue;
			
			while(iterRows.hasNext()) {
				Row r = iterRows.next();
				
				int schulstufe = -1;
				int sem = -1;
				
				try {
					// The "Sem" cell works as in the CSV import, e.g. "10SS" gives level 10 and
					// semester 2, but here the suffix is not upper-cased.
					String semString = r.getCell(colNr.get("Sem")).getStringCellValue();
					schulstufe = Integer.parseInt(semString.substring(0,2));
					switch (semString.substring(2)) {
						case "J": sem =0; break;
						case "WS": sem = 1; break;
						case "SS": sem = 2; break;
					}
				} catch(Exception e) {}
				
				if (schulstufe == -1 || sem == -1) continue;
				
				// Sonderzuordnung für AINF 
				if (gegenstand.equals("AIIT")) {
					// Levels up to 10 go to AINF and higher levels to FI.
					if (schulstufe <= 10) 
						g = Gegenstand.find("AINF", em);
					else 
						g = Gegenstand.find("FI", em);
				}
				
				String deskript = "";
				try {
					deskript = r.getCell(colNr.get("Bildungs- und Lehraufgabe")).getStringCellValue();
				} catch (Exception e) { }
				
				String lehrstoff = "";
				try {
					lehrstoff = r.getCell(colNr.get("Lehrstoff")).getStringCellValue();
				} catch (Exception e) { }

				String themen = "";
				
				addInfoToDorreza(deskript, lehrstoff, themen, sem, schulstufe, dorreza, g,"");							
			}
		}

		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The whole workbook is saved by one merge of the plan, after which `init` reloads.
		try {
			utx.begin();
			em.merge(dorreza);
			utx.commit();
		} catch(Exception e2) {
			e2.printStackTrace();
			try {
				utx.rollback();
			} catch(IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
		}
		init();		
	}
	
	/**
	 * Clears every descriptor, content and their link tables with native SQL, then deletes topics
	 * that have no subquestion link, all in one transaction; on failure everything is rolled back
	 * without a message.
	 */
	protected void deleteDorrezaAll() {
		System.out.println("Start Löschen");
		try {
			utx.begin();
			String sql = "delete from category_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
			
			sql = "delete from deskriptor_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from lehrinhalt_kompetenz";
			em.createNativeQuery(sql).executeUpdate();

			sql = "delete from gegenstand_deskriptor";
			em.createNativeQuery(sql).executeUpdate();

			sql = "delete from noten_deskriptor";
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from noten_lehrinhalt";
			em.createNativeQuery(sql).executeUpdate();

			sql = "delete from kompetenz_beurteilung";
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from lehrinhalt_kompetenz";
			em.createNativeQuery(sql).executeUpdate();

			sql = "delete from lehrinhalt_deskriptor";
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from deskriptor";
			em.createNativeQuery(sql).executeUpdate();
	
			sql = "delete from lehrinhalt";
			em.createNativeQuery(sql).executeUpdate();
			
			sql = "delete from kompetenz where id in (select kid from ( select k.id as kid from kompetenz k left join kompetenz_subquestion ks on k.id = ks.kompetenzID where ks.id is null group by k.id) as k )";
			em.createNativeQuery(sql).executeUpdate();

			utx.commit();			
		} catch (Exception e1) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
			}
		}
	}

	/**
	 * Builds a descriptor from non-empty descriptor text and a content from non-empty content
	 * text, links the two, and attaches topics from a "#"-separated list. The cached lists are
	 * searched with `indexOf`, i.e. the entities' `equals`, so an equal existing object is reused
	 * instead of the new one.
	 */
	private void addInfoToDorreza(String deskript, String lehrstoff, String themen, int sem, int schulstufe, Dorreza dorreza, Gegenstand g, String bereich) {

		Deskriptor d = null;
		Lehrinhalt l = null;

		if (!deskript.trim().isEmpty()) {
			d = new Deskriptor();
			
			d.setDeskriptor(deskript);
			d.setJahrgang(schulstufe);
			d.setSemester(sem);
			d.setDorreza(dorreza);
			d.setKompetenzbereich(bereich);
				
			int pos = deskriptoren.indexOf(d);
			if (pos<0) deskriptoren.add(d);
			else d = deskriptoren.get(pos);
			
			// An unsaved descriptor (id 0) is appended without a `contains` check; a saved one is
			// appended only when it is not already there.
			if (d.getId() ==0 || !dorreza.getDeskriptoren().contains(d)) dorreza.getDeskriptoren().add(d);
			if (!g.getDeskriptoren().contains(d)) g.getDeskriptoren().add(d);
			
			d.setGegenstand(g);
		}
	
		if (!lehrstoff.trim().isEmpty()) {
			l = new Lehrinhalt();

			l.setLehrinhalt(lehrstoff);
			l.setJahrgang(schulstufe);
			l.setSemester(sem);
			l.setDorreza(dorreza);
			
			int pos = lehrinhalte.indexOf(l);
			if (pos<0)  lehrinhalte.add(l);
			else l = lehrinhalte.get(pos);
			
			if (!dorreza.getLehrinhalte().contains(l)) dorreza.getLehrinhalte().add(l);
			if (l.getId() == 0 || !g.getLehrinhalte().contains(l)) g.getLehrinhalte().add(l);
			
			l.setGegenstand(g);
		}
	
		if (l!= null && d!= null) {
			// Same rule for the link between content and descriptor on both sides.
			if (d.getId() ==0 || !l.getDeskriptoren().contains(d)) l.getDeskriptoren().add(d);
			if (l.getId() == 0 || !d.getLehrinhalte().contains(l)) d.getLehrinhalte().add(l);
		}

		Kompetenz k = null;
		
		if (l != null && !themen.trim().isEmpty()) {

			for (String thema : themen.split("#")) {
                boolean found = false;
                for (Kompetenz komp: themenListe) {
                    // Topics are matched by exact text across the whole cached list; new ones are
                    // added to the cache so that later rows reuse them.
                    if (komp.getKompetenz().equals(thema)) {
                        k = komp;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    k = new Kompetenz(thema, dorreza.getAbteilung(), dorreza.getSchultyp());
                    themenListe.add(k);
                }

				if (k.getId() ==0 || !l.getKompetenzen().contains(k)) l.getKompetenzen().add(k);
				if (l.getId() ==0 || !k.getLehrinhalte().contains(l)) k.getLehrinhalte().add(l);
			}
		}
	}

	/**
	 * Adds level nodes for the selected subject to the tree only in memory. For "9, 10,x" it
	 * creates levels 9 and 10; "x" fails to parse and is skipped.
	 */
	public void addGegentandToTree() {
		for(String x : jahrgaenge.split(",")) {
			try {
				int j = Integer.parseInt(x.trim());
				insertTreeNode(selGegenstand, dorreza, j);
			} catch(Exception e) {}
		}
	}

	public TreeNode getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TreeNode selectedNode) {
		this.selectedNode = selectedNode;
	}

	public Lehrinhalt getLehrinhalt() {
		return lehrinhalt;
	}

	public void setLehrinhalt(Lehrinhalt lehrinhalt) {
		this.lehrinhalt = lehrinhalt;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public Kompetenz getSelectedThema() {
		return selectedThema;
	}

	public void setSelectedThema(Kompetenz selectedThema) {
		this.selectedThema = selectedThema;
	}	

	public String getView() {
		// A null or empty view reads as "lehrinhalt".
		return (view == null || view.isEmpty()) ? "lehrinhalt" : view;
	}

	public void setView(String view) {
		// Empty values are ignored. Entering "themen" also recomputes the unused topics.
		if (view == null || view.isEmpty()) return;
		this.view = view;
		if (view.equals("themen")) loadUnusedKompetenzen();
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public List<SchulTyp> getSchultypen() {
		return schultypen;
	}

	public void setSchultypen(List<SchulTyp> schultypen) {
		this.schultypen = schultypen;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public boolean isImportDorreza() {
		return importDorreza;
	}

	public void setImportDorreza(boolean importDorreza) {
		this.importDorreza = importDorreza;
	}

	public DefaultTreeNode getRoot() {
		return root;
	}

	public void setRoot(DefaultTreeNode root) {
		this.root = root;
	}
	
	
	/**
	 * Tree node payload: a display label plus a subject, a level placeholder content, or the root
	 * plan.
	 */
	public class TreeObject {

		private String name;
		private Object o;
		
		public TreeObject(String name, Object o) {
			this.name = name;
			this.o = o;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Object getO() {
			return o;
		}

		public void setO(Object o) {
			this.o = o;
		}
		
	}

	public Dorreza getLp() {
		return lp;
	}

	public void setLp(Dorreza lp) {
		this.lp = lp;
	}

	/**
	 * Copies the current plan's department into the shared school configuration.
	 */
	public void setAbteilung() {
        schulConf.setAbt(dorreza.getAbteilung());
	}

	/**
	 * Copies the current plan's school type into the shared `Schultyp` selection.
	 */
	public void setSchultyp() {
        schultyp.setSelSchulTyp(dorreza.getSchultyp());
	}

	public HashMap<String, String> getUserDefZuord() {
		return userDefZuord;
	}

	public void setUserDefZuord(HashMap<String, String> userDefZuord) {
		this.userDefZuord = userDefZuord;
	}

	public HashMap<String, ImportGegenstand> getNotFound() {
		return notFound;
	}

	public void setNotFound(HashMap<String, ImportGegenstand> notFound) {
		this.notFound = notFound;
	}

	public HashMap<String, ImportGegenstand> getImported() {
		return imported;
	}

	public void setImported(HashMap<String, ImportGegenstand> imported) {
		this.imported = imported;
	}

	public Kompetenz getExistingThema() {
		return existingThema;
	}

	public void setExistingThema(Kompetenz existingThema) {
		this.existingThema = existingThema;
	}

	public String getInputThema() {
		return inputThema;
	}

	public void setInputThema(String inputThema) {
		this.inputThema = inputThema;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	public UnusedKompetenzen getUnusedKompetenzen() {
		return unusedKompetenzen;
	}

	public void setUnusedKompetenzen(UnusedKompetenzen unusedKompetenzen) {
		this.unusedKompetenzen = unusedKompetenzen;
	}

    public Dorreza getOldDorreza() {
        return oldDorreza;
    }

    public void setOldDorreza(Dorreza oldDorreza) {
        this.oldDorreza = oldDorreza;
    }

	public SelectedLehrinhalte getSelLehrinhalte() {
		return selLehrinhalte;
	}

	public void setSelLehrinhalte(SelectedLehrinhalte selLehrinhalte) {
		this.selLehrinhalte = selLehrinhalte;
	}

	public boolean isThemenView() {
		return themenView;
	}

	public void setThemenView(boolean themenView) {
		this.themenView = themenView;
	}

	public boolean isDeskriptorView() {
		return deskriptorView;
	}

	public void setDeskriptorView(boolean deskriptorView) {
		this.deskriptorView = deskriptorView;
	}

    public Abteilung getAbteilung() {
        return abteilung;
    }

    public void setAbteilung(Abteilung abteilung) {
        this.abteilung = abteilung;
    }

    public List<Gegenstand> getGegenstaende() {
        return gegenstaende;
    }

    public void setGegenstaende(List<Gegenstand> gegenstaende) {
        this.gegenstaende = gegenstaende;
    }

    public Deskriptor getNeuerDeskriptor() {
        return neuerDeskriptor;
    }

    public void setNeuerDeskriptor(Deskriptor neuerDeskriptor) {
        this.neuerDeskriptor = neuerDeskriptor;
    }

    public Lehrinhalt getNeuerLehrinhalt() {
        return neuerLehrinhalt;
    }

    public void setNeuerLehrinhalt(Lehrinhalt neuerLehrinhalt) {
        this.neuerLehrinhalt = neuerLehrinhalt;
    }

	public Gegenstand getSelGegenstand() {
		return selGegenstand;
	}

	public void setSelGegenstand(Gegenstand selGegenstand) {
		this.selGegenstand = selGegenstand;
	}

	public String getJahrgaenge() {
		return jahrgaenge;
	}

	public void setJahrgaenge(String jahrgaenge) {
		this.jahrgaenge = jahrgaenge;
	}
}
