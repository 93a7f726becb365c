/*
 * Runs a view-scoped admin page that loads one school's Abteilungen, Schuljahre, Dorrezas and
 * SchulTypen, then lists the Klassen of the selected Abteilung and Schuljahr through loadKlassen.
 * Write actions wrap their changes in one UserTransaction each and work on the multi-selection
 * selKlasse or on the single klasse being edited. After a successful commit they reload the list
 * through loadKlassen and show a message; storing and deleting also call conf.init(). The bulk
 * actions need selKlasse set by the view first. checkDorrezaKlasse collects Gegenstaende that lack
 * Lehrinhalte into notFound.
 */
package letto.config;

import at.letto.tools.enums.Semestrierung;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Dorreza;
import daten.database.SchulTyp;
import daten.database.Schuljahr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import dorreza.ImportGegenstand;

import letto.components.Msg;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.moodle;

/**
 * View-scoped bean for managing the Klassen of one Abteilung and one Schuljahr: creating and
 * deleting them and assigning Dorreza, Schultyp and Semestrierung.
 */
@Named("klassen")
@ViewScoped
public class KlassenConf implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@PersistenceContext private EntityManager em;
	/**
	 * Every write method begins, commits or rolls back its own transaction on this object.
	 */
	@Resource private UserTransaction utx;
	@Inject private moodle m;
	@Inject private Login login;
	@Inject private ConfigHandler conf;
	
	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;
	private List<Schuljahr> schuljahre;
	private Schuljahr selSchuljahr;
	private List<Klasse> klassen;
	/**
	 * Multi-selection from the view that the bulk methods iterate: delete, Dorreza, Schultyp and
	 * Semestrierung.
	 */
	private List<Klasse> selKlasse;
	/**
	 * The single Klasse being edited, set by neueKlasse or editKlasse and saved by storeKlasse.
	 */
	private Klasse klasse;
	private List<Dorreza> lehrplaene;
	private Dorreza selDorreza;
	private List<SchulTyp> schulTypen;
	private SchulTyp selSchulTyp;
	private List<Gegenstand> gegenstaende;
	/**
	 * Inputs for addSemestriertToKlasses only; the true default means an odd Jahrgang gets
	 * Wintersemester under wechselnd.
	 */
	private Semestrierung semestriert;
	private boolean ungeradeWinterSemester = true;
	
	/**
	 * Keyed by "Name (Kuerzel)" and filled by checkDorrezaKlasse.
	 */
	private HashMap<String, ImportGegenstand> notFound;
	
	/**
	 * Offers every enum constant as a choice, in declaration order.
	 */
	public List<Semestrierung> getSemestrierung() {
		return Arrays.asList(Semestrierung.values());
	}
	
	/**
	 * Loads the lists and preselects the first Schuljahr and the first Abteilung, then loads the
	 * Klassen. An empty list leaves its selection null.
	 */
	@PostConstruct
	public void init() {
		// load Data
		abteilungen = Abteilung.findAbteilungenBySchule(login.getSchule().getId(), em);
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		if (schuljahre.size() > 0) selSchuljahr = schuljahre.get(0);
		lehrplaene = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
		schulTypen = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		
		// An exception thrown while loading the Klassen is caught, so init completes, and klassen
		// may then stay null.
		try {
			if (abteilungen.size() > 0) selAbteilung = abteilungen.get(0);
			loadKlassen();
		} catch (Exception e) {}
	}
	
	public void loadKlassen() {
		// The Dorreza list is narrowed to the selected Abteilung, replacing the full list loaded
		// in init. The selection is cleared because it may belong to another Abteilung.
		lehrplaene = em.createQuery("SELECT l FROM Dorreza l where l.abteilung = :abt", Dorreza.class)
				.setParameter("abt",  selAbteilung)
				.getResultList();
		selDorreza = null;
		
		// Without a Schuljahr the list is emptied and no Klasse query runs.
		if (selSchuljahr == null) {
			klassen = new ArrayList<Klasse>();
			return;
		}
		klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :sj and k.abteilung = :abt order by k.name", Klasse.class)
				.setParameter("sj",  selSchuljahr)
				.setParameter("abt", selAbteilung)
				.getResultList();
	}

	/**
	 * Builds an unsaved Klasse bound to the current Schuljahr and Abteilung. storeKlasse later
	 * persists it because its id is not above zero.
	 */
	public void neueKlasse() {
		klasse = new Klasse();
		klasse.setSchuljahr(selSchuljahr);
		klasse.setAbteilung(selAbteilung);
	}
	
	/**
	 * Finds the Gegenstaende linked to the edited Klasse through its lehrerKlasses. distinct keeps
	 * a Gegenstand with several LehrerKlasse rows for that Klasse to one entry.
	 */
	public void loadGegenstaende() {
		setGegenstaende(em.createQuery("select distinct g from Gegenstand g join g.lehrerKlasses lk where lk.klasse = :klasse", Gegenstand.class)
				.setParameter("klasse", klasse)
				.getResultList()
				);
	}
	
	/**
	 * Keeps the same instance, so edits made in the view change it directly until storeKlasse
	 * merges it.
	 */
	public void editKlasse(Klasse k) {
		klasse = k;
	}
	
	public void storeKlasse() {
		if (klasse==null) return;
		try {
			utx.begin();
			// merge returns the managed copy, and reassigning keeps klasse pointing at it. persist
			// makes the new object itself managed.
			if (klasse.getId() > 0) klasse = em.merge(klasse);
			else em.persist(klasse);
			utx.commit();
			// The list is reloaded and conf.init() runs only after a successful commit.
			loadKlassen();
			Msg.info("Klasse wurde erfolgreich gespeichert!", "");
			conf.init();
		} catch (Exception e) {
			try {
				// A failing rollback is ignored, so the error message is still shown.
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				
			}
			Msg.err("Fehler beim Speichern der Klasse", "");
			e.printStackTrace();
		}
	}
	
	/**
	 * All selected Klassen are removed in one transaction, so one failure rolls back every
	 * removal.
	 */
	public void delSelKlasses() {
		try {
			utx.begin();
			for(Iterator<Klasse> i=selKlasse.iterator(); i.hasNext(); ) {
				Klasse k = i.next();
				// JPA remove needs a managed entity, so each detached instance from the view is
				// merged first.
				k = em.merge(k);
				em.remove(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Klasse wurde erfolgreich gelöscht!", "");
			conf.init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen von Klassen", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the Semestrierung and the winter flag from the school of the selected Abteilung, not
	 * from this view's fields. A null Semestrierung counts as GanzesJahr.
	 */
	public void addDorrezaToKlasses() {
		if (selDorreza == null) {
			Msg.err("Dorreza muss ausgewählt sein!","");
			return;
		}
		Semestrierung sem = selAbteilung.getSchule().getSemestrierung();
		if (sem == null) sem = Semestrierung.GanzesJahr;
		boolean ws = selAbteilung.getSchule().isUngeradeWinterSemester();
		try {
			utx.begin();
			for(Klasse k : selKlasse) {
				k.setDorreza(selDorreza);
				// selDorreza was checked for null above, so this branch is never taken in this
				// method.
				if (selDorreza == null) {
					k.setSemester(Semestrierung.NichtSemestriert);
				} else {
					// Compares the Schulstufe with the Dorreza threshold, while the parity rule
					// below uses the Jahrgang. With threshold 3, Schulstufe 2 gives
					// NichtSemestriert; Schulstufe 3 gives GanzesJahr at a GanzesJahr school.
					if (k.getSchulstufe() >= selDorreza.getSemestrAbSchulstufe()) {
						if (sem.equals(Semestrierung.wechselnd)) {
							// With wechselnd, an odd Jahrgang gets Wintersemester when the
							// school's flag is set and an even Jahrgang gets it when the flag is
							// false; the others get Sommersemester. Jahrgang 3 with the flag set
							// gives Wintersemester, Jahrgang 4 gives Sommersemester.
							k.setSemester(((k.getJahrgang()%2==1)==ws)? Semestrierung.Wintersemester : Semestrierung.Sommersemester);
						} else
							k.setSemester(Semestrierung.GanzesJahr);
					} else
						k.setSemester(Semestrierung.NichtSemestriert);
				}
				// All Klassen are merged in one transaction, so an exception in any of them rolls
				// back the whole assignment.
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Dorreza wurde erfolgreich hinzugefügt!", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Hinzufügen des Lehrplans", "");
			e.printStackTrace();
		}
	}
	
	public void dorrezaBearbeiten() {
		if (selDorreza == null) {
			Msg.warn("Wählen Sie bitte einen Dorreza aus!",  "");
			return;
		}
		// Navigation happens only when a Dorreza is selected.
		m.setViewName("/dorreza/lehrinhalte.xhtml", "klassen", "dorrezaBearbeiten", (Object[]) null);
	}
	
	/**
	 * Each result row is an Object[] of a Gegenstand and a Klasse. It is returned when the Klasse
	 * is in the selected Abteilung and Schuljahr, uses the selected Dorreza, teaches that
	 * Gegenstand, and that Dorreza has no Lehrinhalt for the Gegenstand at the Klasse's
	 * Schulstufe.
	 */
	public void checkDorrezaKlasse() {
		List<?> list =  em.createQuery("select distinct g, k from Klasse k join k.lehrerKlasses lk join lk.gegenstand g join k.dorreza lp where k.abteilung = :abteilung and k.schuljahr = :schuljahr and lp = :lp "
				+ "and NOT EXISTS (select lii from Lehrinhalt lii "
				+ "    where lii.gegenstand = g and lii.jahrgang = k.schulstufe"
				+ "    and lii.dorreza = lp) "
				+ "order by g, k.schulstufe"
				)
		.setParameter("abteilung", selAbteilung)
		.setParameter("schuljahr", selSchuljahr)
		.setParameter("lp", selDorreza)
		.getResultList();
		// Rebuilt on every check, so results from an earlier Abteilung, Schuljahr or Dorreza do
		// not remain.
		notFound = new HashMap<>();
		for(Object x : list) {
			Object[] line = (Object[])x;
			Gegenstand g = (Gegenstand)line[0];
			Klasse k = (Klasse)line[1];
			// Gegenstaende with an empty Kuerzel are left out of the report.
			if (!g.getKuerzel().isEmpty()) {
				// One entry per Gegenstand. For example, "Mathematik (AM)" missing in Schulstufen
				// 1 and 2 is created with 1, and addSchulstufe then adds 2.
				String key = g.getName()+" ("+g.getKuerzel()+")";
				if (!notFound.containsKey(key)) {
					notFound.put(key, new ImportGegenstand(key, k.getSchulstufe()));
				} else {
					notFound.get(key).addSchulstufe(k.getSchulstufe());
				}
			}
		}
	}
	
	/**
	 * Assigns the current SchulTyp selection to every selected Klasse; if nothing is selected,
	 * that value is null.
	 */
	public void addSchultypToKlasses() {
		try {
			utx.begin();
			for(Klasse k : selKlasse) {
				k.setSchultyp(selSchulTyp);
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Schultyp wurde erfolgreich hinzugefügt!", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Hinzufügen des Schultyps", "");
			e.printStackTrace();
		}
	}

	/**
	 * Unlike addDorrezaToKlasses, there is no Schulstufe threshold here: every selected Klasse
	 * gets a value from semestriert.
	 */
	public void addSemestriertToKlasses() {
		try {
			utx.begin();
			for(Klasse k : selKlasse) {
				if(semestriert.equals(Semestrierung.wechselnd)) {
					// Same parity rule as addDorrezaToKlasses, but it uses the values chosen in
					// this view. The semestriert field must be set before the call, otherwise
					// equals is called on null, the exception is caught and the transaction is
					// rolled back.
					if ((k.getJahrgang()%2==1) == ungeradeWinterSemester)	k.setSemester(Semestrierung.Wintersemester);					
					else 																k.setSemester(Semestrierung.Sommersemester);
				} else
					k.setSemester(semestriert);
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Semestrierung wurde erfolgreich hinzugefügt!", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Hinzufügen der Semestrierung", "");
			e.printStackTrace();
		}
	}
	
	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}
	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}
	public Abteilung getSelAbteilung() {
		return selAbteilung;
	}
	public void setSelAbteilung(Abteilung selAbteilung) {
		this.selAbteilung = selAbteilung;
	}
	
	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}
	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}
	public Schuljahr getSelSchuljahr() {
		return selSchuljahr;
	}
	public void setSelSchuljahr(Schuljahr selSchuljahr) {
		this.selSchuljahr = selSchuljahr;
	}
	public List<Klasse> getKlassen() {
		return klassen;
	}
	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}
	public List<Klasse> getSelKlasse() {
		return selKlasse;
	}
	public void setSelKlasse(List<Klasse> selKlasse) {
		this.selKlasse = selKlasse;
	}
	public Klasse getKlasse() {
		return klasse;
	}
	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	public Dorreza getSelDorreza() {
		return selDorreza;
	}

	public void setSelDorreza(Dorreza selDorreza) {
		this.selDorreza = selDorreza;
	}

	public List<SchulTyp> getSchulTypen() {
		return schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}

	public SchulTyp getSelSchulTyp() {
		return selSchulTyp;
	}

	public void setSelSchulTyp(SchulTyp selSchulTyp) {
		this.selSchulTyp = selSchulTyp;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public Semestrierung getSemestriert() {
		return semestriert;
	}

	public void setSemestriert(Semestrierung semestriert) {
		this.semestriert = semestriert;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	/**
	 * Returns null until checkDorrezaKlasse has run once.
	 */
	public HashMap<String, ImportGegenstand> getNotFound() {
		return notFound;
	}

	public void setNotFound(HashMap<String, ImportGegenstand> notFound) {
		this.notFound = notFound;
	}
}
