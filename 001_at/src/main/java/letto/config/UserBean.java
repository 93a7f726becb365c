/*
 * Backs a JSF view for managing a school's users: searching them, creating, editing, merging and
 * deleting accounts, setting passwords, and assigning students and teachers to classes and
 * subjects. Two separate selections of year, department and class are kept. The display selection
 * feeds the user search; the "Zuteilung" selection drives class and subject assignment. Every
 * database write runs inside the injected UserTransaction and is rolled back on any exception.
 * Most writes end by reloading the affected lists, such as users, lehrerFaecher, klassenZuteilung
 * or the logged-in user in Login, so the view shows the committed state.
 */
package letto.config;

import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.ObjAndMsg;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.primefaces.PrimeFaces;
import org.primefaces.event.TabChangeEvent;

/**
 * View-scoped, so all selection fields and loaded lists live only as long as the current view and
 * are rebuilt by init() for each new one.
 */
@Named("users")
@ViewScoped
public class UserBean implements Serializable {

	/** In dieser Klasse werden alle Funktionen zusammengefasst, die die Benutzer und ihre Rollen betreffen.<br>
	 * Das sind insbesondere:<br>
	 * - das Anlegen, Ändern und Löschen von Benutzern<br>
	 * - das Erstellen von neuen Gegenständen<br>
	 * - Zuordnung von Gegenständen an LehrerKlassen<br>
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Used for both reads and writes; writes are bracketed by utx.begin()/commit(), and managed
	 * copies are obtained with merge before remove or update.
	 */
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	/**
	 * Holds the logged-in user and role; several methods reload its user after a commit so the
	 * session sees the new assignments.
	 */
	@Inject
	private Login l;
	@Inject
	private moodle m;
	@Inject
	private ConfigBean conf;	
	@Inject
	private ConfigApplication confAppl;	

	private List<Schuljahr> schuljahre; // Liste aller Schuljahre für die Listboxen UserAnzeige
	private List<Abteilung> abteilungen;
	private List<Klasse> klassen;
	private List<User> users; // UserListe für die jeweils angezeigt wird
	
	private Schuljahr schuljahr; // Die Auswahl des Schuljahres, Abteilung und Klasse für die Userliste
	private Abteilung abteilung;
	private Klasse klasse;
	private String loginname = ""; // LoginName für die die Userzentrale
	private String adName    = ""; // Active-Directory-Name für die Userzentrale
	private String vorname = "";
	private String nachname = "";

	private String passwordSetzen = ""; // Passworteingabe im Mehrfachauswahl (gleiches Passwort für mehrere User setzen)
	
	// Variablen für die Zuteilung von Lehrern und SchülerInnen in die Jahrgänge, Klassen und GegenstandsZuteilung an LehrerKlassen
	private String loginnameZuteilung = "";
	private String vornameZuteilung = "";
	private String nachnameZuteilung = "";
	/**
	 * Separate from the display selection above; loadAll() presets it to the current school year
	 * and the first department of the school.
	 */
	private Schuljahr schuljahrZuteilung;
	private Abteilung abteilungZuteilung;
	private Klasse klasseZuteilung;
	/**
	 * Classes offered for assignment, recomputed from schuljahrZuteilung and abteilungZuteilung
	 * whenever either changes or an assignment is saved.
	 */
	private List<Klasse> klassenZuteilung;
	private List<Gegenstand> gegenstaendeZuteilung;
    /**
     * LehrerKlasse rows matching all four Zuteilung selections, filled by
     * changeGegenstandZuteilung().
     */
    private List<LehrerKlasse> kataloge;
	private LehrerKlasse lk;
	private Gegenstand gegenstandZuteilung;
	/**
	 * Edited in the subject dialog; neuerGegenstand() resets it, checkGegenstand() may swap in an
	 * existing subject, and saveGegenstand() persists it.
	 */
	private Gegenstand neuerGegenstand = new Gegenstand();

	private Schuljahr schuljahrAnzeige; // Das für die Benutzeranzeige / Info-Daten herangezogene Schuljahr
	private User aktuellerUser; // der aktuelle ausgewählte Benutzer
	/**
	 * Read by updatePasswordSchueler, addSchuelerToKlasse and delFromKlasse, which iterate it
	 * without a null check, so the view must set it before calling them.
	 */
	private List<User> selUsers; // die markierten Benutzer	
	private User doubleUser; // falls der ausgewählte Username schon in Benutzung ist

	private Schule schule; // auf diese Schule beziehen sich alle Suchanfragen
	private List<Schule> schulen; // alle Schulen für die getrennte Verwaltung
	
	/**
	 * Starts as Schüler, but loadAll() sets it to Alle as soon as the bean is initialised.
	 */
	private SearchMode searchMode=SearchMode.Schüler;
	// für die Auflistung Alle,Lehrer bzw. Schüler,Klassen
	public enum SearchMode {Alle,Lehrer,Schüler};		
	/**
	 * Filled by loadUsers and changeKlasse with the students and teachers of a single class.
	 */
	List<User> schueler;
	List<User> lehrer;
	
	private String neuerSchueler = ""; // Vorname Nachname als String, wobei dann ein entsprechender Username generiert wird
	
	/**
	 * Keyed by subject abbreviation (Kuerzel); filled by neuerGegenstand() and never cleared, so
	 * later loads overwrite entries with the same key.
	 */
	private HashMap<String,Gegenstand> gegMap = new LinkedHashMap<String,Gegenstand>(); // ein Speicher für Gegenstände für schnellen Suchzugriff
	
	/**
	 * Rebuilt by setUserAddedLehrerKlassen() and exposed through getUserAddedLehrerKlassen().
	 */
	private ArrayList<LehrerKlasse> addedKlassen;
	/**
	 * Rebuilt by setLehrerKlasses() from a query; addFach2Lehrer with commit=false and
	 * loeschenLehrerKlasse also edit it in memory.
	 */
	private List<LehrerKlasse> lehrerFaecher; // die Fächer des Lehrers im gewählten Schuljahr
	
	@PostConstruct
	public void init() {
		schule=l.getSchule(); // die Default-Schule des  angemeldeten Users hat Vorrang
		schulen = em.createQuery("select s from Schule s", daten.database.Schule.class).getResultList();
		if (schule==null) {
			// With no schools at all, schule stays null and loadAll() then fills abteilungen and
			// klassen with empty lists.
			schule = schulen.stream().findFirst().orElse(null);			
		}
		loadAll();
	}


	public void loadAll() {
		// Reloads every list from the database and resets the selections; changeSchule() calls it
		// to rebuild everything for a newly chosen school.
		schuljahre = em.createNamedQuery("Schuljahr.findAll", daten.database.Schuljahr.class).getResultList();
		schuljahrZuteilung = Schuljahr.current(em);			
		if(schule!=null ) {
			abteilungen = Abteilung.findAbteilungenBySchule(schule.getId(),em);
			// The first department becomes the assignment department; with no departments it keeps
			// its previous value, which is null on first load.
			if (abteilungen.size()>0) abteilungZuteilung=abteilungen.get(0);
			// Called while abteilung is still null on first load, so the display class list starts
			// empty.
			klassen = loadKlassen(schuljahr,abteilung);
			klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
		} else {
			abteilungen = new Vector<Abteilung>();
			klassen = new Vector<Klasse>();
		}
		klasse = null;
		// Also loads the logged-in user's subjects and user-added classes for the assignment year.
		changeSchuljahrZuteilung();
		// For admins the display filters are cleared, so search() without a class, year or
		// department returns every user of the school.
		if (l.getCurrentRole()!=null && l.getCurrentRole()==Login.UserModes.Admin) {
			schuljahr=null;
			abteilung=null;
			klasse=null;
		}
		searchMode = SearchMode.Alle;
	}
	
	public SelectItem[] getSearchModes() {
		// Builds one SelectItem per enum constant in declaration order, so the list reads Alle,
		// Lehrer, Schüler.
		SelectItem[] items = new SelectItem[SearchMode.values().length];
		int i = 0;
		for (SearchMode g : SearchMode.values()) {
			items[i++] = new SelectItem(g, g.toString());
		}
		return items;
	}
	
	// Ladet die Klassen passend zum Schuljahr und zur Abteilung
	private List<Klasse> loadKlassen(Schuljahr schuljahr,Abteilung abteilung) {
		// A null year falls back to the current one; a null department, or no current year, yields
		// an empty list rather than a query.
		if (schuljahr==null) schuljahr=Schuljahr.current(em);
		List<Klasse> klassen;
		if (schuljahr!=null && abteilung!=null) {
			klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", daten.database.Klasse.class)
					.setParameter("schuljahr", schuljahr)
					.setParameter("abt", abteilung).getResultList();
		} else {
			klassen = new ArrayList<Klasse>();
		}
		return klassen;
	}
	
	// Ladet alle Gegenstände
	private List<Gegenstand> loadGegenstaende(Klasse klasse) {
		// The klasse argument is ignored; all subjects are returned regardless of class.
		return em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
	}
	
	// liefert die User der Klasse k
	public void loadUsers(Klasse k) {
		// die Klasse neu aus der DB laden
		k = Klasse.find(k.getId(),em);
		// The class reloaded just above is used so membership reflects the database rather than a
		// stale copy; both the display and the assignment class are set to it.
		schueler = search(null,null,k,SearchMode.Schüler,"","","","");
		lehrer = search(null,null,k,SearchMode.Lehrer,"","","","");
		klasse=k;
		klasseZuteilung=k;
		gegenstaendeZuteilung = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
	}
	
	public void loadSchueler(String name, String nachname, String vorname) {
		// Die Schüler für die Anzeige laden
		users = search(null,null,null,SearchMode.Schüler,name,"",nachname,vorname);
	}
	public void loadSchueler(Klasse klasse) {
		// Die Schüler für die Anzeige laden
		users = search(null,null,klasse,SearchMode.Schüler,"","","","");
	}
	public void loadLehrer(Klasse klasse) {
		// Die Lehrer für die Anzeige laden
		users = search(null,null,klasse,SearchMode.Lehrer,"","","","");
	}
	public void changeUserTab(TabChangeEvent event) {
		// Switching tabs shows the students of the display class and drops the assignment class,
		// so later assignment actions require a fresh class choice.
		loadSchueler(klasse);
		klasseZuteilung=null;
	}
	
	// liefert die Schüler der Klasse k
	public List<User> loadSchueler(Klasse klasse,String loginname,String nachname,String vorname) {
		// The Active Directory filter is taken from the bean field adName, not from a parameter.
		return search(null,null,klasse,SearchMode.Schüler,loginname,adName,nachname,vorname);
	}
	
	public void search() {
		// Runs the search with every display filter; the string fields start as "" so they never
		// reach search() as null.
		users = search(schuljahr,abteilung,klasse,searchMode,loginname,adName,nachname,vorname);		
	}
	
	/**
	 * Es werden alle globalen User mit keiner Schule geladen
	 */
	public void searchGlobals() {
		// Selects only global users without a school, independent of the current school and all
		// filters.
		users = em.createQuery("select u from User u where u.isGlobal=true and u.schule=null", daten.database.User.class).getResultList();		
	}
	
	// liefert die User passend zu den Suchkriterien
	public List<User> search(Schuljahr schuljahr,Abteilung abteilung,Klasse klasse,SearchMode searchMode,String loginname,String adName,String nachname,String vorname) {
		// Builds the query text step by step. With no class, department or year only the school
		// filter applies. Otherwise users are joined with their teacher and student class links
		// and kept when at least one link points to class k. The four text filters must not be
		// null because isEmpty() is called on them.
		String sql="";
		if (abteilung==null && schuljahr==null && klasse==null)
			sql = "SELECT distinct u FROM User u where u.schule = :schule ";
		else
			sql = sql + "SELECT distinct u FROM User u left join u.lehrerKlasses lk left join  u.schuelerKlasses sk, Klasse k "
					+ "where u.schule = :schule  " 
					+ " and (lk != null or sk != null) and ( (lk in (select lk from LehrerKlasse lk where lk.klasse = k) or lk=null) "
					+ "		and  (sk in (select sk from SchuelerKlasse sk where sk.klasse = k) or sk=null) ) ";
		// A chosen class overrides department and year; those two are only applied when no class
		// is given, and the ids are inserted as literals.
		if (klasse!=null) {
		   sql = sql + " and k.id = "+klasse.getId();
		} else {
			if (abteilung!=null) sql = sql + " and k.abteilung.id = "+abteilung.getId();
			if (schuljahr!=null) sql = sql + " and k.schuljahr.id = "+schuljahr.getId();		   
		}
	    // SearchMode.Alle adds neither role condition, so teachers and students are both returned.
	    sql = sql + (searchMode.equals(SearchMode.Lehrer) ? " and u.isTeacher = true "  : "");
	    sql = sql + (searchMode.equals(SearchMode.Schüler) ? " and u.isStudent = true " : "");
	    sql = sql + (!loginname.isEmpty() ? " and u.name like :loginname " : "");
	    sql = sql + (!nachname.isEmpty()  ? " and u.nachname like :nachname " : "");
	    sql = sql + (!vorname.isEmpty()   ? " and u.vorname like :vorname " : "");
	    sql = sql + (!adName.isEmpty()    ? " and u.activeDirectoryName like :adName " : "");
	    sql = sql + " order by u.nachname, u.vorname"; 
	    // Clears the whole shared second-level cache of the factory, so entities changed elsewhere
	    // are reread for this and later queries.
	    em.getEntityManagerFactory().getCache().evictAll(); // die Cache-Daten der DB verwerfen, damit aktuelle Daten geholt werden
		TypedQuery<User> query = em.createQuery(sql, User.class)
				.setParameter("schule", schule);
		// Filters are prefix matches: loginname "anna" becomes "anna%" and matches "anna.berger"
		// and "anna1".
		if (!loginname.isEmpty()) query.setParameter("loginname", loginname+"%");
		if (!nachname.isEmpty())  query.setParameter("nachname", nachname+"%");
		if (!vorname.isEmpty())   query.setParameter("vorname", vorname+"%");
		if (!adName.isEmpty())    query.setParameter("adName", adName+"%");
		return query.getResultList();
	} 
	
	// neues Passwort für mehrere SchülerIn setzen
	public void updatePasswordSchueler() {
		// No users selected gives an error message; an empty or blank password is rejected next,
		// before any transaction starts.
		if (selUsers.size()==0) {
			Msg.err("Es wurde kein Benutzer ausgewählt!", "Bitte markieren Sie die Benutzer, für die das Passwort geändert werden soll!");
			return;
		}
		if (passwordSetzen==null || passwordSetzen.trim().isEmpty()) {
			Msg.err("Es wurde kein Passwort eingegeben!", "Bitte geben Sie das neue Passwort ein!");
			return;
		}
		try {
			utx.begin();
			for (User u : selUsers) {
				// Each user gets a temporary password encoded with Login's encoder while the
				// regular password is set to "", all in one transaction; one failure rolls back
				// every user.
				String pwd = Login.passwordEncoder().encode(passwordSetzen);
				u.setTempPasswort(pwd);
				u.setPasswort("");
				em.merge(u);
			}
			utx.commit();
			Msg.info("Passwort wurde neu gesetzt!","");
		} catch (Exception e) {
			try {
				Msg.err("Fehler beim Speichern des Passwortes","");
				utx.rollback();
				e.printStackTrace();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}	
		}
	}

	// Änderungen in der Anzeigezuteilung 
	public void changeSchule()  { loadAll(); }
	public void changeSchuljahr()  { 
		// Reloads the display classes for the new year and clears the class, because the old class
		// belongs to a different year or department.
		klassen = loadKlassen(schuljahr,abteilung);
		klasse = null;		
	}
	public void changeAbteilung()  { 
		klassen = loadKlassen(schuljahr,abteilung);
		klasse = null;		
	}
	public void changeKlasse()  { 
		// Choosing a class switches the mode to Schüler and fills the schueler list, not users.
		searchMode=SearchMode.Schüler;
		schueler = search(null,null,klasse,SearchMode.Schüler,"","","","");
	}

	// Änderungen in der Zuteilungsgonfiguration
	public void changeSchuljahrZuteilung()  { 
		// Besides the class list, this reloads the logged-in user's subject assignments and
		// user-added classes for the new year.
		klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
		setLehrerKlasses(schuljahrZuteilung,l.getUser());
        setUserAddedLehrerKlassen(schuljahrZuteilung);		
	}
	public void changeAbteilungZuteilung()  { 
		klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
	}	
	public void changeKlasseZuteilung()  { 
		// Because loadGegenstaende ignores the class, this always reloads the full subject list.
		gegenstaendeZuteilung = loadGegenstaende(klasseZuteilung);
	}
	public void changeGegenstandZuteilung() { 
		// die zugehörigen Kataloge werden geladen
		kataloge = em.createQuery("SELECT distinct lk FROM Gegenstand g, LehrerKlasse lk, Klasse k  "
				+ "	where lk.gegenstand = g and lk.klasse = k and  k.schuljahr = :schuljahr and k.abteilung = :abt and  k = :klasse and g = :gegenstand", daten.database.LehrerKlasse.class)
				.setParameter("schuljahr", schuljahrZuteilung)
				.setParameter("abt", abteilungZuteilung)
				.setParameter("klasse", klasseZuteilung)
				.setParameter("gegenstand", gegenstandZuteilung).getResultList();
	}
	
	// ein weiterer Lehrer wird einem Katalog hinzugefügt
	public void addFremdLehrerToKatalog(LehrerKlasse lk) {
		// Empty input is ignored without a message; the login name is then looked up only within
		// the current school.
		if (lk.getInputFremdlehrer()==null || lk.getInputFremdlehrer().isEmpty()) return;
	    User u = User.findUser(lk.getInputFremdlehrer(),schule,em);
	    if (u==null) {
	    	Msg.warn("Dieser Benutzer konnte nicht gefunden werden!","Ändern Sie bitte die Loginbezeichnung auf einen gültigen Namen.");
	    	return;
	    }
	    addForeignLehrerToKatalog(lk,u);
	}
	
	// Der User u wird dem Katalog als Fremdlehrer hinzugefügt 
	public void addForeignLehrerToKatalog(LehrerKlasse lk,User u) {	
		// Reloads the catalog so the owner and the existing foreign-teacher list come from the
		// database. Adding the owner or a duplicate gives a warning and stops.
		lk = LehrerKlasse.find(lk.getId(),em);
	    if (lk.getUser().equals(u)) {
	    	Msg.warn("Sie sind der hauptverantwortliche Lehrer in diesem Katalog","Sie können sich nicht selbst als Fremdlehrer eintragen.");
	    	return;	    	
	    }
	    for(KatalogFremdlehrer fl : lk.getFremdLehrer()) {
	    	if (fl.getUser().equals(u)) {
		    	Msg.warn("Dieser Lehrer in diesem Katalog bereits als Fremdlehrer eingetragen!","");
		    	return;	    	
	    	}
	    }
	    KatalogFremdlehrer f = new KatalogFremdlehrer(u,lk);
		try {
			utx.begin();
			em.persist(f);
			utx.commit();
			// User in der Sessionverwaltung aktualisieren
		    u = User.findUser(l.getUser().getId(),em);
		    l.setUser(u);
		    // die Eingabefelder dieses Fremdlehrerkatalogs bereinigen
		    lk.setInputFremdlehrer("");
			// Rebuilds lehrerFaecher for the logged-in user so the view shows the updated catalog.
			setLehrerKlasses(schuljahrZuteilung,l.getUser());
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			Msg.err("Fehler beim Speichern der Zuordnung", e.getMessage());
		}			
	}
	
	// der Fremdkatalog fk wird von seiner HauptKlasse gelöscht
	public void delFremdKatalog(KatalogFremdlehrer fk) {
		try {
			utx.begin();
			// remove() requires a managed entity, so the possibly detached fk is merged first and
			// the managed copy is removed.
			fk = em.merge(fk);
			em.remove(fk);
			utx.commit();
			// User in der Sessionverwaltung aktualisieren
		    User u = User.findUser(l.getUser().getId(),em);
		    l.setUser(u);
			setLehrerKlasses(schuljahrZuteilung,l.getUser());
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern der Zuordnung", e.getMessage());
			e.printStackTrace();
		}				
	}
	
	// Schüler aufgrund der Zuteilungsdaten hinzufügen
	// ein neuer Schüler wird angelegt, wenn als neuerSchueler "Vorname Nachname" eingetragen wurde
	public void addSchuelerToKlasse() {				
		// A non-empty neuerSchueler creates a new student in the display class and returns;
		// otherwise the selected existing users are assigned.
		if (!neuerSchueler.isEmpty()) {
			// Exactly two space-separated words are required: "Anna Berger" passes, while "Anna
			// Maria Berger" or two spaces between the names yield a different count and are
			// rejected.
			String[] n = neuerSchueler.trim().split(" ");
			if (n.length!=2) {
				Msg.err("Der neue Schüler muss im Format Vorname LEERZEICHEN Nachname eingegeben werden!","");
				return;
			}
			String vorname  = n[0];
			String nachname = n[1];
			// als neuer Username wird nun genommen vorname.nachname
	    	String sollName = vorname+"."+nachname;
			// "Anna Berger" becomes the candidate login "anna.berger" after umlaut removal and
			// lowercasing.
			sollName = Tools.removeUmlaute(sollName).toLowerCase();
			// es wird ermittelt, ob dieser Name schon in der DB bereits exestiert
			List<User> existing = em.createQuery("select u from User u where u.name like :name", daten.database.User.class)
    			.setParameter("name", sollName+"%")
    			.getResultList();
			boolean found = false;
			HashMap<String, String> exist = new HashMap<String,String>();
			for (User u1:existing) {
				if (u1.getName().equals(sollName)) found = true;
				exist.put(u1.getName(), "");
			} 

			int i = 1;
			String soll=sollName;
			// Appends 1, 2, ... until unused. With "anna.berger" and "anna.berger1" taken, the
			// loop tries "anna.berger1" and then returns "anna.berger2"; if the bare name is free
			// it is used as is.
			while(found) {
				soll  = sollName+(i++);
				found = exist.containsKey(soll);
			}
			// sokratesID aus Schulname und Username als Zahl zur Basis 36 erzeugen
			String fullName=(schule.getName()+soll).replaceAll("[^a-zA-Z0-9]", "");
			fullName=fullName.replaceAll("\\s+", "");
	        // The cleaned text is read as a base-36 number and its decimal form becomes the
	        // sokratesID. For example, "Ab" plus "x.y" gives "Abxy" = 10·36³ + 11·36² + 33·36 + 34
	        // = 482038.
	        BigInteger number = new BigInteger(fullName, 36);
	        String sokratesID=number.toString();
			// neuen User anlegen
			User u = new User();
			u.setNachname(nachname);
			u.setVorname(vorname);
			u.setName(soll);
			u.setSchule(schule);
			u.setSokratesID(sokratesID);
			u.setIsStudent(true);
			// Schüler der Klasse zuteilen
			SchuelerKlasse schuelerklasse = new SchuelerKlasse();
			// The link is added to both the user's and the class's collections with catalog number
			// 0; only the user is persisted explicitly.
			schuelerklasse.setKlasse(klasse);
			schuelerklasse.setUser(u);
			schuelerklasse.setKatNr(0);
			u.getSchuelerKlasses().add(schuelerklasse);
			klasse.getSchuelerKlasses().add(schuelerklasse);			
			// Schüler speichern
			try {
				utx.begin();
				em.persist(u);
				utx.commit();	
				neuerSchueler="";
			    // On success the input field is cleared and the display search rerun; a failure is
			    // rolled back and only printed, with no message shown.
			    search();					
			} catch (Exception e) {				
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				e.printStackTrace();
			} 
			return;
		}
		try {
			utx.begin();
			// nr counts positions in selUsers, including skipped non-students, so the third
			// selected user gets catalog number 3.
			int nr=0;
			for (User u:selUsers) {
				// muss wirklich ein Schüler sein
				if (u.getIsStudent()) {
					SchuelerKlasse schuelerKlasse = new SchuelerKlasse(u,klasse,nr+1);
					// prüfen, ob schon vorhanden
					boolean found = false;					
					// Students already linked to the target class are skipped, so repeating the
					// action adds no duplicates.
					for(SchuelerKlasse sk : u.getSchuelerKlasses()) {
						if (sk.getKlasse().equals(klasse)) {
							found=true; 
							break;
						}
					}
					if (!found) {
						u.getSchuelerKlasses().add(schuelerKlasse);
						u =	em.merge(u);
						// The merged user replaces the entry at the same position in users.
						users.set(nr,u);
					}
				}
				nr++;
			}
			utx.commit();
			klasseZuteilung=klasse;
			// After the commit the display list is reloaded with the students of the class just
			// filled.
			loadSchueler(klasseZuteilung);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}
	
	// Änderung in der UserZentrale: der aktuelle User wird in einer neuen Klassenzuordnung (als Lehrer oder als Schueler) hinzugefügt
	public void addKlasse() {
		// Only changes aktuellerUser's collections in memory; nothing is written until speichern()
		// merges the user.
		if (aktuellerUser==null || klasseZuteilung==null || abteilungZuteilung==null) {
			Msg.err("Für eine Klassenzuteilung müssen Abteilung und Klasse sowie Gegenstand ausgewählt sein!", "Bitte wählen sie die gewünschten Daten aus den Listboxen aus.");
			return;
		}
		if (aktuellerUser.getIsStudent()) {
			// SchülerKlasse suchen, wenn schon zugeteilt nix tun
			Iterator<SchuelerKlasse> iter = aktuellerUser.getSchuelerKlasses().iterator();
			while (iter.hasNext()) { 
				SchuelerKlasse s = iter.next();
				// Links whose class is gone are removed while scanning, so they also drop out of
				// the catalog number count below.
				if (s.getKlasse()==null) {
					iter.remove();
					continue;
				}
				if (s.getKlasse().equals(klasseZuteilung) && s.getUser().equals(aktuellerUser)) {
					FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
					FacesContext.getCurrentInstance().addMessage(null, message);
					return;
				}
			}
			// Ermittle die Katalognummer
			int katNr = aktuellerUser.getSchuelerKlasses().size()+1;
			// neue Klassenzuteilung hinzufügen
			SchuelerKlasse sk = new SchuelerKlasse(aktuellerUser,klasseZuteilung,katNr);
			aktuellerUser.getSchuelerKlasses().add(sk);
		} else if (aktuellerUser.getIsTeacher()) {
			// Teacher links are keyed by class and subject together, so a subject is required here
			// but not for students.
			if (gegenstandZuteilung==null) {
				Msg.err("Für einen Lehrer muss bei einer Klassenuteilung auch der Gegenstand gewählt werden!", "Bitte Gegenstand auswählen!");
				return;
			}
			// LehrerKlasse suchen, wenn schon zugeteilt nix tun
			for (LehrerKlasse l:aktuellerUser.getLehrerKlasses()) {
				try {
					if (l.getKlasse().equals(klasseZuteilung) && l.getUser().equals(aktuellerUser) && l.getGegenstand().equals(gegenstandZuteilung)) {
						FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
						FacesContext.getCurrentInstance().addMessage(null, message);
						return;
					}
				} catch (Exception e) {}
			}
			// neue Klassenzuteilung hinzufügen
			LehrerKlasse lk = new LehrerKlasse(aktuellerUser,klasseZuteilung,gegenstandZuteilung);
			aktuellerUser.getLehrerKlasses().add(lk);
		} else {
			Msg.err("Dieser User ist weder Schüler noch Lehrer! Es können somit keine Klassenzuteilungen erfolgen."
					, "Bitte wählen Sie bei den Benutzereinstellungen Lehrer oder Schüler aus!");
		}
	}
	
	public void resetZuteilungen() {
		// Resets the assignment selections to the current year with no department, class list or
		// subject.
		schuljahrZuteilung = Schuljahr.current(em);;
		abteilungZuteilung = null;
		klassenZuteilung = null;
		gegenstandZuteilung = null;
		loadKlassen(schuljahr,abteilungZuteilung);
		loadGegenstaende(klasseZuteilung);
	}
	
	// Ein neuer Gegenstand soll angelegt werden
	public void neuerGegenstand() {
		// Starts a fresh subject and fills gegMap with all existing subjects, which
		// checkGegenstand() needs, so this must run first.
		neuerGegenstand = new Gegenstand();
		List<Gegenstand> geg = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
		for(Gegenstand g:geg) gegMap.put(g.getKuerzel(), g);
	}
	
	// Ist der angeebene Gegenstand da schon vorhanden
	public void checkGegenstand() {
		String abk = neuerGegenstand.getKuerzel();
		// A known abbreviation loads the existing subject into the dialog; an unknown one gets id
		// 0 and an empty name so it will be created new.
		if (gegMap.containsKey(abk)) neuerGegenstand=gegMap.get(abk);
		else {
			neuerGegenstand.setId(0);
			neuerGegenstand.setName("");
		}
			
	}
	
	// Speichert den eingegeben Gegenstand
	public void saveGegenstand() {
		// Compares the upper-cased abbreviation with stored ones; any match aborts before the
		// transaction.
		if (em.createQuery("select count(g) from Gegenstand g where g.kuerzel = :abk", Long.class).setParameter("abk", neuerGegenstand.getKuerzel().toUpperCase()).getSingleResult()>0) {
			Msg.err("Gegenstand mit diesem Kürzel besteht bereits", "Ändern Sie bitte die Gegenstandskurzbezeichnung!");
			return;
		} 

		
		 try {
			utx.begin();
			neuerGegenstand = em.merge(neuerGegenstand);
			utx.commit();
			// der neuen Liste der Gegenstände hinzufügen
			SchuleConf schulConfig = (SchuleConf)moodle.findBean("schuleConf");
			if (schulConfig!=null) schulConfig.getGegenstaende().add(neuerGegenstand);
			// den ersten Schultyp der Schule holen
			SchulTyp typ = schule.getSchulTypen().get(0);
			if (!typ.getGegenstaende().contains(neuerGegenstand))  typ.getGegenstaende().add(neuerGegenstand);
			if (!neuerGegenstand.getSchultypen().contains(typ)) neuerGegenstand.getSchultypen().add(typ);
			utx.begin();
			typ = em.merge(typ);
			utx.commit();
			// ConfigApplication mit neuen Daten initialisieren
			confAppl.initSchulTypen();
			changeKlasseZuteilung(); // aktualisiert die Liste der Gegenstände für die Zuteilung
			PrimeFaces.current().executeScript("PF('gegenstandsDialog').hide();");
		 } catch (Exception e) {				
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				Msg.err("Fehler beim Speichern des Gegenstandes", e.getStackTrace().toString());				
				e.printStackTrace();
			}		 
	}
	
	// ein neuer User soll angelegt werden
	public void neuanlage(String userart) {
		// Any userart other than "Lehrer" or "Schueler" leaves both role flags unset; the new user
		// is tied to the current school but not saved.
		aktuellerUser=new daten.database.User();
		switch (userart) { // Art des Benutzers bestimmen
			case "Lehrer":
				aktuellerUser.setIsTeacher(true);
				break;
			case "Schueler":
				aktuellerUser.setIsStudent(true);
				break;
		default:
			break;
		} 
		aktuellerUser.setSchule(schule);
	}
	
	// Speichern aktuellerUser 
	public void speichern() {
		// A missing surname is filled with the login name. An id above 0 means a stored user and
		// is merged; any other id is persisted as new.
		if (aktuellerUser==null) return;
		try {
			utx.begin();
			if (aktuellerUser.getNachname()==null || aktuellerUser.getNachname().isEmpty()) {
				aktuellerUser.setNachname(aktuellerUser.getName());
			}
			if (aktuellerUser.getId()>0) {
                aktuellerUser =	em.merge(aktuellerUser);				
			} else {
				em.persist(aktuellerUser);
			}
			utx.commit();				
		} catch (Exception e) {				
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			// Every failure is reported as a duplicate user name, and the search is skipped.
			Msg.err("Doppelter Benutzername!", e.getStackTrace().toString());
			e.printStackTrace();
			return;
		} 
		search();		
	}
	
	// änderung des Usernames 
	public void changeUsername() {
		// Finds another user of the same school with this name; LIKE without wildcards acts as an
		// exact match here. A hit is kept in doubleUser so the view can offer takeData.
		String sql = "select u from User u where u.name like :name and u.schule = :schule and u.id != :id";
		List<User> u = em.createQuery(sql, daten.database.User.class)
				.setParameter("id", aktuellerUser.getId())
				.setParameter("schule", schule)
				.setParameter("name", aktuellerUser.getName())
				.getResultList();
		doubleUser = u.size()>0 ? u.get(0) : null;
		if (doubleUser!=null) Msg.err("Doppelter User-Name!", "");
	}
		
	// Übernimmt die Daten und Klassenzuteilungen von delUser in u und löscht danach delUser
	public void takeData(User u,User delUser) {
		// The login name of the user to delete gets the suffix "DELETE", e.g. "anna.berger"
		// becomes "anna.bergerDELETE".
		delUser.setName(delUser.getName()+"DELETE");
		// die Daten vom zu löschenden User holen
		u.setVorname(delUser.getVorname());
		u.setNachname(delUser.getNachname());
		u.setBirthdate(delUser.getBirthdate());
		u.setEmail(delUser.getEmail());
		u.setSVNr(delUser.getSVNr());
		u.setSokratesID(delUser.getSokratesID());
		u.setIsMann(delUser.getIsMann());
		u.setIsStudent(delUser.getIsStudent());
		u.setIsTeacher(delUser.getIsTeacher());
		u.setIsAdmin(delUser.getIsAdmin());
		// die Klassenzuteilungen übernehmen
		for(SchuelerKlasse sk : delUser.getSchuelerKlasses()) {
			sk.setUser(u);
			if (!u.getSchuelerKlasses().contains(sk)) u.getSchuelerKlasses().add(sk);
		}
        delUser.getSchuelerKlasses().clear();
		for(LehrerKlasse lk : delUser.getLehrerKlasses()) {
			lk.setUser(u);
			if (!u.getLehrerKlasses().contains(lk))  u.getLehrerKlasses().add(lk);
		}
        delUser.getLehrerKlasses().clear();
		try {
			utx.begin();
			// delUser is merged and removed before u is merged, all in one transaction; on success
			// u becomes the current user and the duplicate marker is cleared.
			delUser = em.merge(delUser);
			em.remove(delUser);
			u = em.merge(u);
			utx.commit();
			aktuellerUser=u;
			doubleUser=null;
			loadSchueler(klasse);
		} catch (Exception e) {				
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		} 
	}
	
	// Löschen aktuellerUser 
	public void loeschen() {
		// Deletes the selected user and then clears the selection, even if the delete failed.
		loeschenUser(aktuellerUser);
		aktuellerUser=null;
	}
	
	// Löschen des übergebenen Benutzers
	public void loeschenUser(daten.database.User aktuellerUser) {
        // The parameter shadows the field of the same name; a null user does nothing. The search
        // is rerun afterwards whether or not the delete worked.
        if (aktuellerUser==null) return;	
		try {
			utx.begin();
			// Den User von allen Objekten trennen, bei denen er indirekt kaskadiert gelöscht wird
			aktuellerUser.getGruppeusers().clear();
			aktuellerUser.getLehrerKlasses().clear();
			aktuellerUser.getSchuelerKlasses().clear();
			aktuellerUser.getTestVersuche().clear();
			aktuellerUser.getBeurteilungen().clear();
			aktuellerUser.getNoten().clear();
			aktuellerUser.getUserConfigs().clear();
			aktuellerUser.getFremdKataloge().clear();
			aktuellerUser.getAboCategories().clear();
			aktuellerUser.getAboUsers().clear();
			aktuellerUser.getBookedAboUsers().clear();
			aktuellerUser.getSubscription().clear();
			aktuellerUser.getLogMsgs().clear();
			aktuellerUser.getAboCategories().clear();
			// noch alle Events mit diesem User updaten, dass sie keinen Ersteller mehr haben
			em.createQuery("update Activity a set a.ersteller=null where a.ersteller=:user").setParameter("user", aktuellerUser).executeUpdate();
			em.createQuery("delete from MoodleRechte m where m.user=:user").setParameter("user", aktuellerUser).executeUpdate();
			// LOSCHEN!
			aktuellerUser =	em.merge(aktuellerUser);
			em.remove(aktuellerUser);
			utx.commit();
		} catch (Exception e) {				
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		} 
		search();		
	}
	
	// Löschen einer Klassenzuordnung für einen Lehrer
	public void loeschenLehrerKlasse(LehrerKlasse lk) {
		// In-memory removal comes first and any exception there is ignored, so the database delete
		// is still attempted.
		try {
			aktuellerUser.getLehrerKlasses().remove(lk);
			lehrerFaecher.remove(lk);
		} catch (Exception e) { // falls dieser Schritt schon gemacht wurde (z.B: nochmal Löschen des Users
		}
		try {			
			utx.begin();
			lk =	em.merge(lk);
			em.remove(lk);			
			utx.commit();			
            // die Klassenlisten müssen aktualisiert werden
			if (klasse!=null) 		  klasse=Klasse.find(klasse.getId(),em);
			if (klasseZuteilung!=null) klasseZuteilung=Klasse.find(klasseZuteilung.getId(),em);
			if (aktuellerUser!=null) {
				aktuellerUser=daten.database.User.findUser(aktuellerUser.getId(),em);
				setLehrerKlasses(schuljahrAnzeige, aktuellerUser);
			}
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}		
	}
	
	// Löschen einer Klassenzuordnung für einen Schueler
	public void loeschenSchuelerKlasse(SchuelerKlasse sk) {
		// Defaults to a committed delete.
		loeschenSchuelerKlasse(sk,true);
	}
	
	// Löschen einer Klassenzuordnung für einen Schueler
	public void loeschenSchuelerKlasse(SchuelerKlasse sk,boolean commit) {						
		// A link without a user is ignored.
		daten.database.User aktuellerUser = sk.getUser(); 
		if (aktuellerUser==null) return;
		if (commit) {		
			// With commit the repository performs the delete with this bean's em and utx, and the
			// link leaves the user's list only on success; on failure its message is shown.
			BeurteilungsRepository beurteilungsRepository = new BeurteilungsRepository(em, utx);
			ObjAndMsg<SchuelerKlasse> ret = beurteilungsRepository.deleteEntity(sk);
			// Wenn das Objekt gelöscht worden ist, wird es auch aus dem Benutzerobjekt entfernt
			if (ret.isOk() ) {
				aktuellerUser.getSchuelerKlasses().remove(sk);				
			} else  Msg.err(ret.msg.getMeldung(),"");
		} else {
			// Without commit the link is only detached in memory; persisting that change is left
			// to the caller.
			aktuellerUser.getSchuelerKlasses().remove(sk);
			sk.setUser(null);
		}
	}
		
	// Löschen  der markierten Benutzer aus dieser Klasse		
	public void delFromKlasse() {
		// For each selected user every student and teacher link to the display class is deleted in
		// one transaction; one failure rolls back all of them.
		try {
			utx.begin();
			for(User u:selUsers) {
				Iterator<SchuelerKlasse> i = u.getSchuelerKlasses().iterator();
				while (i.hasNext()) {
					SchuelerKlasse sk = i.next();
					if (sk.getKlasse().equals(klasse)) {
						sk = em.merge(sk);
						em.remove(sk);
						// Removing through the iterator keeps the user's collection in step with
						// the database and avoids a concurrent modification during the loop.
						i.remove();
					}
				}
				Iterator<LehrerKlasse> l = u.getLehrerKlasses().iterator();
				while (l.hasNext()) {
					LehrerKlasse lk = l.next();
					if (lk.getKlasse().equals(klasse)) {
						lk = em.merge(lk);
						em.remove(lk);
						l.remove();
					}
				}				
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {}
			e.printStackTrace();
		}
		search();
	}
	
	// Liefert eine nicht gespeicherte Liste von LehrerKlassen, fuer die dieser User angelegt wurde
	public List<LehrerKlasse> setUserAddedLehrerKlassen(daten.database.Schuljahr sj) {
		// Uses the logged-in user, not aktuellerUser: only links in year sj flagged as user-added
		// are kept, each once. Without a login the list is empty.
		addedKlassen = new ArrayList<LehrerKlasse>();
		if (l.getUser()==null) return addedKlassen;
		for(LehrerKlasse lk:l.getUser().getLehrerKlasses()) {
			if (lk.getKlasse()!=null && lk.getKlasse().getSchuljahr().equals(sj) 
					&& lk.isUserAdded() && !addedKlassen.contains(lk)) addedKlassen.add(lk);
		}	
		return addedKlassen;
	}	
	public List<LehrerKlasse> getUserAddedLehrerKlassen() {
		return addedKlassen;
	}	
	
	public void setLehrerKlassenSchuljahr() {
		setLehrerKlasses(Schuljahr.current(em),aktuellerUser);
	}
	
	// alle Lehrerklassen zuordnungen dieses Schuljahres
	public void setLehrerKlasses(daten.database.Schuljahr sj,daten.database.User u) {
		// Loads this user's teacher links whose class is in year sj into lehrerFaecher, replacing
		// the previous list; getLehrerKlasses() exposes it.
		TypedQuery<daten.database.LehrerKlasse> q = em.createQuery("select lk from LehrerKlasse lk join lk.klasse k where k.schuljahr = :sj and lk.user = :user",daten.database.LehrerKlasse.class)
				.setParameter("sj", sj)
				.setParameter("user", u);
		lehrerFaecher = q.getResultList();
	}
	
	public void saveLehrerKlasse(LehrerKlasse lk) {
		try {			
			utx.begin();
			// After the merge, the assignment classes, the logged-in user's links and the
			// navigation are refreshed.
			em.merge(lk);
			utx.commit();
            klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung,l.getUser());
	        setUserAddedLehrerKlassen(schuljahrZuteilung);
	        m.refreshNavigation();
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}				
	}
	
	// das gewählte Fach wird dem angemeldeten Lehrer zugeteilt
	public void addFach2Lehrer() {
		// The returned user is stored in the session; on a validation error null comes back and
		// the session user stays as it is.
		User u=addFach2Lehrer(l.getUser(),true);
		if (u!=null) l.setUser(u);		
	}
	
	// das gewählte Fach wird dem Lehrer zugeteilt
	public User addFach2Lehrer(User u,boolean commit) {
		// Class and subject must be chosen. The new link is added to subject, class and user and
		// marked as user-added.
		if (klasseZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return null;			
		}
		if (gegenstandZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return null;			
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand(gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(u);
		u.getLehrerKlasses().add(lk);
		lk.setUserAdded(true);
		// With commit it is persisted and the lists and navigation refreshed; without commit it is
		// only added to lehrerFaecher for a later save.
		if (commit) {
			try {
				utx.begin();
				em.persist(lk);
				u = lk.getUser();
				utx.commit();
				// die Klassenliste muss aktualisiert werden
				klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
				setLehrerKlasses(schuljahrZuteilung,u);
		        setUserAddedLehrerKlassen(schuljahrZuteilung);
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
		        m.refreshNavigation();
			} catch (Exception e) {
				try {
					FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
					FacesContext.getCurrentInstance().addMessage(null, message);
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				e.printStackTrace();
			}				
		} else {
			lehrerFaecher.add(lk);
		}
		return u;
	}
	
	// das gewählte Fach wird der -Klasse zugeteilt, wenn der Lehrer schon vorhanden ist
	public void addFach2Klasse() {
		// Same checks as addFach2Lehrer plus a selected user. The link is not marked as
		// user-added, and on success the display class becomes the assignment class.
		if (klasseZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;			
		}
		if (gegenstandZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;			
		}
		if (aktuellerUser==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Lehrer aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;			
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand(gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(aktuellerUser);
		aktuellerUser.getLehrerKlasses().add(lk);
		try {
			utx.begin();
			em.persist(lk);
			utx.commit();
			klasse = klasseZuteilung;
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}		
	}
	
	// das übergebene Fach wird dem Lehrer aberkannt
	public void delKlassenZuordnung(LehrerKlasse lk) {
		// The link is detached from the logged-in user before merge and remove.
		try {
			utx.begin();
			l.getUser().getLehrerKlasses().remove(lk);
			lk.setUser(null);
			lk=em.merge(lk);
			em.remove(lk);
			utx.commit();
			// in der Loginzentrale muss der User noch aktuallisiert werden
			User u = User.findUser(l.getUser().getId(),em);
			l.setUser(u);
			// die Klassenliste muss aktualisiert werden
			klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
	        setLehrerKlasses(schuljahrZuteilung,l.getUser());
	        setUserAddedLehrerKlassen(schuljahrZuteilung);
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Löschen der Gegenstandszuteilung!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
	        m.refreshNavigation();
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Löschen der Gegenstandszuteilung: Kann nicht gelöscht werden, weil schon tests in diesem Gegenstand angelegt wurden!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			// After a rollback the link is reattached in memory so the session user again matches
			// the database.
			l.getUser().getLehrerKlasses().add(lk);
			lk.setUser(l.getUser());
		}	
	}
	
	//***************************************************************************
	public List<LehrerKlasse> getLehrerKlasses() { return lehrerFaecher;  }
	
	//***************************************************************************
	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}
	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}
	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}
	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}
	public List<Klasse> getKlassen() {
		return klassen;
	}
	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}
	public Schuljahr getSchuljahr() {
		return schuljahr;
	}
	public void setSchuljahr(Schuljahr schuljahr) {
		this.schuljahr = schuljahr;
	}
	public Abteilung getAbteilung() {
		return abteilung;
	}
	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}
	public Klasse getKlasse() {
		return klasse;
	}
	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}
	public String getLoginname() {
		return loginname;
	}
	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}
	public String getVorname() {
		return vorname;
	}
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}
	public String getNachname() {
		return nachname;
	}
	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public String getPasswordSetzen() {
		return passwordSetzen;
	}

	public void setPasswordSetzen(String passwordSetzen) {
		this.passwordSetzen = passwordSetzen;
	}

	public Schuljahr getSchuljahrZuteilung() {
		return schuljahrZuteilung;
	}

	public void setSchuljahrZuteilung(Schuljahr schuljahrZuteilung) {
		this.schuljahrZuteilung = schuljahrZuteilung;
	}

	public Abteilung getAbteilungZuteilung() {
		return abteilungZuteilung;
	}

	public void setAbteilungZuteilung(Abteilung abteilungZuteilung) {
		this.abteilungZuteilung = abteilungZuteilung;
	}

	public Klasse getKlasseZuteilung() {
		return klasseZuteilung;
	}

	public void setKlasseZuteilung(Klasse klasseZuteilung) {
		this.klasseZuteilung = klasseZuteilung;
	}

	public List<Klasse> getKlassenZuteilung() {
		return klassenZuteilung;
	}

	public void setKlassenZuteilung(List<Klasse> klassenZuteilung) {
		this.klassenZuteilung = klassenZuteilung;
	}

	public User getAktuellerUser() {
		return aktuellerUser;
	}

	public void setAktuellerUser(User aktuellerUser) {
		// A null selection is ignored. Otherwise the user is reloaded by id, the assignment
		// selections are reset, and the display year becomes the current year.
		if (aktuellerUser==null) return;
		// den User neu aus der DB laden
		this.aktuellerUser = User.findUser(aktuellerUser.getId(),em); 
		// bei einer Neuauswahl die Zuteilungen rücksetzen
		resetZuteilungen();
		schuljahrAnzeige = Schuljahr.current(em);;
		// Loads the subjects of the user passed in, not of the copy reloaded above.
		setLehrerKlasses(schuljahrAnzeige,aktuellerUser);
	}

	public List<Gegenstand> getGegenstaendeZuteilung() {
		return gegenstaendeZuteilung;
	}

	public void setGegenstaendeZuteilung(List<Gegenstand> gegenstaendeZuteilung) {
		this.gegenstaendeZuteilung = gegenstaendeZuteilung;
	}

	public Gegenstand getGegenstandZuteilung() {
		return gegenstandZuteilung;
	}

	public void setGegenstandZuteilung(Gegenstand gegenstandZuteilung) {
		this.gegenstandZuteilung = gegenstandZuteilung;
	}

	// Das Passwort wird nie ausgegeben
	public String getUserPwd() {
		// Always returns "" so an input bound to it starts empty.
		return "";
	}

	public void setUserPwd(String pwd) {
		// das PWD nur ändern, wenns wirklich anders als das Alte ist
		if (aktuellerUser!=null && pwd!=null && pwd.trim().length()>0 && !aktuellerUser.getPasswort().equals(pwd)) {
			aktuellerUser.setTempPasswort(Login.passwordEncoder().encode(pwd));
		}
	}

	public Schuljahr getSchuljahrAnzeige() {
		return schuljahrAnzeige;
	}

	public void setSchuljahrAnzeige(Schuljahr schuljahrAnzeige) {
		this.schuljahrAnzeige = schuljahrAnzeige;
	}

	public List<User> getSelUsers() {
		return selUsers;
	}

	public void setSelUsers(List<User> selUsers) {
		this.selUsers = selUsers;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
	
	public String getLoginnameZuteilung() {
		return loginnameZuteilung;
	}

	public void setLoginnameZuteilung(String loginnameZuteilung) {
		this.loginnameZuteilung = loginnameZuteilung;
	}

	public String getVornameZuteilung() {
		return vornameZuteilung;
	}

	public void setVornameZuteilung(String vornameZuteilung) {
		this.vornameZuteilung = vornameZuteilung;
	}

	public String getNachnameZuteilung() {
		return nachnameZuteilung;
	}

	public void setNachnameZuteilung(String nachnameZuteilung) {
		this.nachnameZuteilung = nachnameZuteilung;
	}

	public User getDoubleUser() {
		return doubleUser;
	}

	public void setDoubleUser(User doubleUser) {
		this.doubleUser = doubleUser;
	}

	public List<LehrerKlasse> getKataloge() {
		return kataloge;
	}

	public void setKataloge(List<LehrerKlasse> kataloge) {
		this.kataloge = kataloge;
	}

	public Gegenstand getNeuerGegenstand() {
		return neuerGegenstand;
	}

	public void setNeuerGegenstand(Gegenstand neuerGegenstand) {
		this.neuerGegenstand = neuerGegenstand;
	}

	public LehrerKlasse getLk() {
		return lk;
	}

	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public SearchMode getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(SearchMode searchMode) {
		this.searchMode = searchMode;
	}

	public String getNeuerSchueler() {
		return neuerSchueler;
	}

	public void setNeuerSchueler(String neuerSchueler) {
		this.neuerSchueler = neuerSchueler;
	}
	
	public void changeToLehrer() {
		// Existing student links block the switch, and the flags are set back to student so the
		// form reverts.
		if (aktuellerUser.getSchuelerKlasses().size()>0) {
			Msg.err("Es sind noch Klassenzuteilungen als Schüler vorhanden!", "Bitte löschen Sie diese zuerst, bevor sie den Userstatus ändern.");
			aktuellerUser.setIsTeacher(false);
			aktuellerUser.setIsStudent(true);
			return;
		}
		aktuellerUser.setIsTeacher(true);
		aktuellerUser.setIsStudent(false);
	}

	public void changeToStudent() {
		// Mirror of changeToLehrer: teacher links block the switch and the teacher flags are
		// restored.
		if (aktuellerUser.getLehrerKlasses().size()>0) {
			Msg.err("Es sind noch Klassenzuteilungen als Lehrer vorhanden!", "Bitte löschen Sie diese zuerst, bevor sie den Userstatus ändern.");
			aktuellerUser.setIsTeacher(true);
			aktuellerUser.setIsStudent(false);
			return;
		}
		aktuellerUser.setIsTeacher(false);
		aktuellerUser.setIsStudent(true);
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public List<Schule> getSchulen() {
		return schulen;
	}

	public List<User> getSchueler() {
		return schueler;
	}

	public void setSchueler(List<User> schueler) {
		this.schueler = schueler;
	}

	public List<User> getLehrer() {
		return lehrer;
	}

	public void setLehrer(List<User> lehrer) {
		this.lehrer = lehrer;
	}	

}
