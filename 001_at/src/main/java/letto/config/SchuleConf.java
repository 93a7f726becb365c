/*
 * Backs a view-scoped JSF page for configuring the logged-in user's school: its departments, its
 * main categories and the categories assigned to it, and its subjects. init runs first and must
 * run first, because it creates repo and loads schule, abteilungen, abt, categories and
 * gegenstaende, which the action methods then change. Each write opens its own UserTransaction,
 * commits, and replaces the cached entity with the managed copy that merge returns. After a
 * successful commit most actions pass the new Schule to Login and call ConfigHandler.init so other
 * beans see the change. On failure they roll back and report through Msg.
 */
package letto.config;

import at.letto.config.ConfigImportRepository;
import at.letto.data.dto.ObjAndMsg;
import at.letto.tools.enums.Semestrierung;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.ConfigHandler;
import letto.login.Login;

import org.primefaces.event.CellEditEvent;

/**
 *   Konfiguration Schuldaten
 */
@Named
@ViewScoped
public class SchuleConf implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Used for all queries and merges; writes are only committed through utx, because this bean
	 * opens and closes its transactions itself.
	 */
	@PersistenceContext
	private EntityManager em;
	
	  /**
	   * Each write method calls begin and commit on this in pairs, and calls rollback in its catch
	   * block.
	   */
	  @Resource
	  private UserTransaction     utx;
	  
	  // globale
	  @Inject
	  private Login l;
	  /**
	   * Re-initialised only at the end of storeSchule, so application-wide settings are rebuilt
	   * after the school's own data is saved.
	   */
	  @Inject
	  private ConfigApplication	  globalConf;  

	  /**
	   * Its init is called after each successful commit that changes school, department or
	   * category data, so its cached configuration stays current.
	   */
	  @Inject
	  private ConfigHandler conf;		//zum konfigurieren

	/**
	 * Always the managed copy returned by the latest merge or find; the same object is also handed
	 * to Login.setSchule.
	 */
	private Schule			schule;  
	/**
	 * Not a separate query result: always re-read from schule.getAbteilungs after each change, so
	 * it mirrors the school's collection.
	 */
	private List<Abteilung> abteilungen;
	/**
	 * Main categories from the named query Category.findMain; reloaded after any category is
	 * created or deleted.
	 */
	private List<Category>  categories = new ArrayList<Category>();
	/**
	 * Filled by the page's selection and read only by the batch delCat(); it must be non-null
	 * before that call.
	 */
	private List<Category>  selCategories;
	private String			neueAbteilung = "";
	private String			neueKategorie = "";
	/**
	 * The selected department: storeAbteilung and delAbteilung act on it, and loadGegenstaende
	 * filters by it.
	 */
	private Abteilung		abt;
	private ArrayList<Klasse> klassen;
	/**
	 * Lazy cache filled by getUserAddedLehrerKlassen and kept for the life of the view.
	 */
	ArrayList<LehrerKlasse> addedKlassen;  // von einem Benutzer zugeordnete Klassen
	/**
	 * Inline message that only addAbteilung sets, for a duplicate name; most methods clear it when
	 * they start.
	 */
	private String			msg = "";
	private List<Gegenstand>	gegenstaende;
	private Gegenstand		gegenstand;
	/**
	 * Count of all Schule rows in the database, not only this user's school.
	 */
	private int 			schulAnzahl = 0;
	private SchulTyp		schulTyp;
	/**
	 * Changing this through its setter does not reload anything; loadGegenstaende must be called
	 * afterwards.
	 */
	private boolean			gegenstaendeAll = false;		// Wenn TRUE dann werden alle Gegenstände geladen, nicht nur jene der Abteilung
	private ConfigImportRepository repo;
	
	/**
	 * Called again by delUnusedAbteilung and delCat(Category) to rebuild all state after
	 * deletions. The cache is evicted before any read, so every entity below comes from the
	 * database and not from older cached copies.
	 */
	@PostConstruct
	public void init() {
		repo = new ConfigImportRepository(em, utx);

		// den gesamten Entity Manager Cache löschen
		em.getEntityManagerFactory().getCache().evictAll();

		// Haupt Schuldaten
  	    try {
			 // The school id comes from the Login session. Any failure here, including a missing
			 // school, is swallowed and leaves schule as it was, which is null on the first call.
			 this.schule      = Schule.find(l.getSchule().getId(), em);
			 this.schulAnzahl = em.createQuery("select count(s) from Schule s",Long.class).getSingleResult().intValue();
			 l.setSchule(this.schule);
		} catch (Exception e) {
		}
		
		// Categories load even when no school was found, so the category part of the page still
		// works.
		this.categories = em.createNamedQuery("Category.findMain", Category.class).getResultList();
		// Without a school the method stops here, so abteilungen, abt and gegenstaende keep their
		// earlier values, which are null on the first call.
		if(this.schule == null) return;
		this.abteilungen = this.schule.getAbteilungs();

		// Primäre Abteilungsdaten
		this.abt = this.abteilungen.size()>0 ? this.abteilungen.get(0):null;
		
  	    // Gegenstände laden
		loadGegenstaende();

		this.msg = "";
	}
	
	/**
	 * Offers every Semestrierung constant, in declaration order, for a selection list.
	 */
	public List<Semestrierung> getSemestrierung() {
		return Arrays.asList(Semestrierung.values());
	}

	/**
	 * Adds a department with a fixed default name. If a department already has that name,
	 * addAbteilung returns null, abt becomes null and msg explains why.
	 */
	public void neueAbteilung() {
		this.neueAbteilung = "Neue Abteilung";
		this.abt = addAbteilung();
	}
	
	/**
	 * Returns null for a blank name or a duplicate name. A duplicate is a department in the
	 * current list with the same exact name and school. Otherwise it appends a new department to
	 * the school and saves it by merging the school. It then returns the managed instance found by
	 * name. If saving fails, it returns the unsaved new object.
	 */
	public Abteilung addAbteilung() {
		this.msg = "";
		neueAbteilung = neueAbteilung.trim();
		if(neueAbteilung.length()==0) return null;
				
		for ( Abteilung a : abteilungen) {
			if(a.getName().equals(neueAbteilung) && a.getSchule().equals(schule)) {
				msg = "Diese Abteilung ist schon vorhanden! Sie müssen eine neue Abteilungsbezeichnung eingeben.";
				return null;
			}
		}
		Abteilung abt = new Abteilung();
		abt.setName(neueAbteilung);
		abt.setSchule(schule);
		// The short designation comes from the school name, not the department name: "HTL Linz"
		// gives "HTL", and a name of three characters or fewer, such as "AB", is used whole.
		String kurzBez = schule.getName().length() > 3 ? schule.getName().substring(0,3):schule.getName();
		abt.setKurzBezeichnung(kurzBez);
		schule.getAbteilungs().add(abt);
		try {
			utx.begin();
			// merge returns new managed instances, so the local abt still refers to the detached
			// object; the loop below finds its managed counterpart.
			schule = em.merge(schule);
			utx.commit();
			this.abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
			// die gespeicherte Abteilung suchen
			for (Abteilung a : schule.getAbteilungs()) {
				// Matches on name only and takes the first hit; the duplicate check above keeps
				// names unique within this school's list.
				if (a.getName().equals(neueAbteilung)) {
					abt = a;
					break;
				}
			}

		} catch (Exception e) {
			// If rollback itself throws, the first error message is skipped, but the one after
			// this try block is still shown.
			try {
				utx.rollback();
				Msg.err("Fehler beim Speichern der Abteilunge", e.getMessage());
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err("Fehler beim Speichern der Abteilung", e.getStackTrace().toString());
			e.printStackTrace();
		} 
		// Cleared after both success and failure, so the input field is always empty afterwards.
		neueAbteilung = "";  
		return abt;
	}
	
	/**
	 * Refuses to delete while teacher/class assignments still refer to the subject. The entry
	 * leaves the displayed list only when the repository reports success, so the list matches the
	 * database.
	 */
	public void delGegenstand(Gegenstand g) {
		if (g.getLehrerKlasses().size() > 0) {
			Msg.err("dem Gegenstand sind noch Lehrer / Klassenzuteiungen zugeordnet!", "Löschen Sie diese zuerst, bevor Sie den Gegenstand löschen können.");
			return;
		}
		
		// Löschen über die Repository-Klasse
		ObjAndMsg<Gegenstand> ret = repo.deleteEntity(g);
		if(!ret.isOk()) {
			Msg.err(ret.msg.getMeldung(), "");
		} else {
			gegenstaende.remove(g);
		}
	}
	
	/**
	 * Removes the selected department from the school's collection and saves by merging the
	 * school. Only the listed transaction exceptions are caught, and their message assumes classes
	 * or students still depend on the department. abt keeps pointing to the removed department
	 * afterwards.
	 */
	public void delAbteilung() {
		this.msg = "";
		if(this.abt == null) return;
		try {
			utx.begin();
			schule.removeAbteilung(abt);
			schule = em.merge(schule);
			utx.commit();
			this.abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Löschen der Abteilung ist nicht möglich, da noch Klassen, Schüler, etc dahinter liegen!", e.getStackTrace().toString());
				e.printStackTrace();
			} 
	}
	
	/**
	 * An id above zero is taken to mean the row exists, so it is merged; otherwise the department
	 * is persisted as new. After commit, schule is taken from the department, so the page shows
	 * its parent school's state.
	 */
	public void storeAbteilung() {
		if(this.abt == null) return;
		try {
			utx.begin();
			if(abt.getId()>0) {
				abt = em.merge(abt);
			} else {
				em.persist(abt);
			}
			utx.commit();
			this.schule = abt.getSchule();
			l.setSchule(schule);
			conf.init();
			this.abteilungen = schule.getAbteilungs();
			Msg.info("Abteilungsdaten wurden erfolgreich gespeichert!", "");
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Speichern der Abteilung ist nicht möglich! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			} 
	}
	
	/**
	 * globalConf.init runs outside the try block, so it runs after both a successful and a failed
	 * save.
	 */
	public void storeSchule() {
		if(this.schule == null) return;
		try {
			utx.begin();
			schule = em.merge(schule);
			utx.commit();
			this.abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			} 
		globalConf.init();
	}
	
	/**
	 * Deletes, in one transaction, every department of the user's school that has no classes. The
	 * school comes from the logged-in user, not from this.schule. After commit, Login,
	 * ConfigHandler and this bean are each re-initialised; init at the end runs even if the commit
	 * failed.
	 */
	public void delUnusedAbteilung() {
		try {
			utx.begin();
			List<Abteilung> delAbt = em
					.createQuery("select a from Abteilung a where a.klasses is EMPTY and a.schule = :schule", Abteilung.class)
					.setParameter("schule", l.getUser().getSchule()).getResultList();
			for( Abteilung a : delAbt ) {
				em.remove(a);
			}
			utx.commit();
			l.init();
			conf.init();
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			} 
		init();
	}
	
	/**
	 * With gegenstaendeAll false, a subject is listed only if it reaches abt through LehrerKlasse,
	 * Klasse and Abteilung. Subjects without any assignment therefore appear only when
	 * gegenstaendeAll is true. distinct removes the repeats that several assignments of one
	 * subject would cause. Both queries sort by kuerzel.
	 */
	public void loadGegenstaende() {
		// Gegenstände laden
		gegenstaende = !gegenstaendeAll 
				      ? em.createQuery( "select distinct g from Gegenstand g join g.lehrerKlasses lk join lk.klasse k join k.abteilung a where a = :abt order by g.kuerzel", Gegenstand.class )
					     .setParameter("abt", abt).getResultList()    
				      : em.createQuery( "select distinct g from Gegenstand g order by g.kuerzel", Gegenstand.class ).getResultList();
	}
	
	/**
	 * Ensures a root category exists, creating an empty one in its own transaction if none does,
	 * and takes the first root otherwise. It then adds the new name under the root only if no
	 * child of the root already matches it. The like has no wildcards added, so it matches the
	 * whole name unless the input contains % or _. When several children match, nothing is
	 * created. The input is cleared only when this path finishes without a caught exception.
	 */
	public void addCat() {
		if(this.neueKategorie==null || this.neueKategorie.length()==0) return;
		try {
			// WurzelKategory holen
			List<Category> root = em.createNamedQuery("Category.findRoot", Category.class).getResultList();
			Category rootCat = null;
			if(root.size() == 0) {
				utx.begin();
				Category mainCat = new Category();
				em.persist(mainCat);
				utx.commit();
				rootCat = mainCat;
			} else rootCat = root.get(0);
			try {
				em.createQuery("SELECT c FROM Category c where c.parent =:root and c.name like :name", Category.class)
			      .setParameter("name", neueKategorie)
			      .setParameter("root", rootCat)
			      .getSingleResult();
				}
			catch(NoResultException e) {
				utx.begin();
				Category n = new Category();
				n.setParent(rootCat);
				n.setName(this.neueKategorie);
				rootCat.getCategories().add(n);
				rootCat = em.merge(rootCat);
				utx.commit();
			}
			catch(NonUniqueResultException e) {
			}
			// Reloaded whether a category was created or already existed, so the list reflects the
			// database either way.
			this.categories = em.createNamedQuery("Category.findMain", Category.class).getResultList();
			this.neueKategorie = "";
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			}
	}
	
	/**
	 * contains relies on Category equality. Both sides of the many-to-many link are set in memory
	 * before the school is merged.
	 */
	public void addCat2Schule(Category cat) {
		if(this.schule.getCategories().contains(cat)) {
			Msg.err("Kategorie existiert schon in dieser Schule!", ""); return;
		}
		try {
			utx.begin();
			this.schule.getCategories().add(cat);
			cat.getSchulen().add(schule);
			this.schule = em.merge(schule);
			utx.commit();
			l.setSchule(schule);
			conf.init();
		}
		catch(Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) { }
			Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		} 
	}

	/**
	 * Computed once and then cached. Only assignments marked as user-added whose class's school
	 * year covers today are kept, and contains drops repeats. Later changes to the user's
	 * assignments are not seen until the cache is reset through setAddedKlassen.
	 */
	public List<LehrerKlasse> getUserAddedLehrerKlassen () {
		if(addedKlassen != null) return addedKlassen;
		addedKlassen = new ArrayList<LehrerKlasse>();		
		Date cur = new Date();
		for (LehrerKlasse lk : l.getUser().getLehrerKlasses()) {
			if(lk.getKlasse().getSchuljahr().fitsDate(cur) && lk.isUserAdded() && !addedKlassen.contains(lk)) {
				addedKlassen.add(lk);
			}
		}
		return addedKlassen;
	}
	
	// Zuordnung einer Kategory zur Schule löschen
	public void delCatZuordnung(Category cat) {
		// Only the school's category collection is changed here before the merge.
		try {
			utx.begin();
			schule.getCategories().remove(cat);
			schule = em.merge(schule);
			utx.commit();
			l.setSchule(schule);
			conf.init();
		}
		catch(  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Löschen der Kategorie-Zuordnungen fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
		}
	}
	
	// Schule speichern
	public void saveSchule() {
		// Unlike storeSchule, it has no null check and does not re-initialise globalConf.
		try {
			utx.begin();
			this.schule = em.merge(schule);
			utx.commit();
			l.setSchule(schule);
			conf.init();
		}
		catch(  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err("Löschen der Kategorie-Zuordnungen fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
		}
	}

	// nur nicht verwendete Hauptkategorien löschen (leere)
	public void delCat(Category  c) {
		// Refuses while the category still has child categories or questions. merge makes the
		// possibly detached entity managed, because remove accepts only managed instances. On
		// success init reloads all page state.
		try {
			if(c.getCategories().size()>0 || c.getQuestions().size()>0) {
				Msg.err("Haupkategorien können nur gelöscht werden, wenn sie leer sind!", "Löschen Sie zuerst im Kategoriebaum alle Einträge.");
				return;
			}
			utx.begin();
			c = em.merge(c);
			em.remove(c);
			utx.commit();
			init();
		} catch (  NotSupportedException 
				 | SystemException 
				 | SecurityException 
				 | IllegalStateException 
				 | RollbackException 
				 | HeuristicMixedException 
				 | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err(c.getName() + ": Löschen der Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			} 
	}
	
	/**
	 * Each selected category is removed in its own transaction, so one failure does not undo
	 * earlier deletions. Only child categories block a deletion here. Example: selecting A, which
	 * has children, and B gives the warning "A, ", and B's deletion is not reported in that
	 * message.
	 */
	public void delCat(){
		String err = "";
		String done = "";
		for (Category c : selCategories) {
			if(c.getCategories().size()>0) { 
				err += c.getName() + ", ";
				continue;
			}
			try {
				utx.begin();
				c = em.merge(c);
				em.remove(c);
				utx.commit();
				done +=  c.getName() + ", ";
			} catch (  NotSupportedException 
					 | SystemException 
					 | SecurityException 
					 | IllegalStateException 
					 | RollbackException 
					 | HeuristicMixedException 
					 | HeuristicRollbackException e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) { }
					Msg.err(c.getName() + ": Löschen der Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
					e.printStackTrace();
				} 
		}
		if(!err.isEmpty()) Msg.warn("Folgende Kategorien wurden nicht gelöscht, da sie noch Daten enthalten:", err);
		else Msg.info("Gelöscht wurden: " + done, "");
		this.categories = em.createNamedQuery("Category.findMain", Category.class).getResultList();
	}
	
	/**
	 * The edited row is read through the EL variable #{g}, which the table defines per row, not
	 * from the event. After merging it, the list is reloaded so its sort order and filter reflect
	 * the edit.
	 */
	public void onGegenstandEdit(CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		Gegenstand g = context.getApplication().evaluateExpressionGet(context, "#{g}", Gegenstand.class);
		try {
			utx.begin();
			g = em.merge(g);
			utx.commit();
			loadGegenstaende();
		} catch (Exception e) {
			try {
				utx.rollback();
				Msg.err("Fehler beim Speichern des Gegenstandes", e.getMessage());
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err("Fehler beim Speichern des Gegenstandes", e.getStackTrace().toString());
			e.printStackTrace();
		} 
	}
	
	//------------------------------------------------------------------------------------------------------
	// getter und setter
	
	public List<Klasse> getKlassen() {
		// Assigned only through setKlassen; no method in this class fills it.
		return klassen;
	}
	public Abteilung getAbt() {return abt;}
	
	public void setAbt(Abteilung abt) {this.abt = abt;}
	
	public Schule getSchule() {
		return schule;
	}
	
	public void setSchule(Schule schule) {
		this.schule = schule;
	}
	
	public String getNeueAbteilung() {
		return neueAbteilung;
	}
	
	public void setNeueAbteilung(String neueAbteilung) {
		this.neueAbteilung = neueAbteilung;
	}
	
	public String getNeueKategorie() {
		return neueKategorie;
	}
	
	public void setNeueKategorie(String neueKategorie) {
		this.neueKategorie = neueKategorie;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public List<Category> getSelCategories() {
		return selCategories;
	}

	public void setSelCategories(List<Category> selCategories) {
		this.selCategories = selCategories;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}
	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public List<Category> getCategories() {
		return this.categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void setKlassen(ArrayList<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public EntityManager getEm() {
		return em;
	}

	public UserTransaction getUtx() {
		return utx;
	}

	public Login getL() {
		return l;
	}

	public ConfigApplication getGlobalConf() {
		return globalConf;
	}

	public ConfigHandler getConf() {
		return conf;
	}

	/**
	 * Returns null until getUserAddedLehrerKlassen has run once.
	 */
	public ArrayList<LehrerKlasse> getAddedKlassen() {
		return addedKlassen;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public int getSchulAnzahl() {
		return schulAnzahl;
	}

	public SchulTyp getSchulTyp() {
		return schulTyp;
	}

	public boolean isGegenstaendeAll() {
		return gegenstaendeAll;
	}

	public ConfigImportRepository getRepo() {
		return repo;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}

	public void setL(Login l) {
		this.l = l;
	}

	public void setGlobalConf(ConfigApplication globalConf) {
		this.globalConf = globalConf;
	}

	public void setConf(ConfigHandler conf) {
		this.conf = conf;
	}

	public void setAddedKlassen(ArrayList<LehrerKlasse> addedKlassen) {
		this.addedKlassen = addedKlassen;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}

	public void setSchulAnzahl(int schulAnzahl) {
		this.schulAnzahl = schulAnzahl;
	}

	public void setSchulTyp(SchulTyp schulTyp) {
		this.schulTyp = schulTyp;
	}

	/**
	 * Only stores the flag; the page must call loadGegenstaende for the list to change.
	 */
	public void setGegenstaendeAll(boolean gegenstaendeAll) {
		this.gegenstaendeAll = gegenstaendeAll;
	}

	public void setRepo(ConfigImportRepository repo) {
		this.repo = repo;
	}


}
