/*
 * Manages courses on a page: each course is a class (Klasse) paired with a subject (Gegenstand) in
 * the selected department and school year, with teachers linked through LehrerKlasse and extra
 * teachers through KatalogFremdlehrer. init fills the department, year and teacher lists, then
 * loads the courses for the first department. Each action that writes wraps its JPA calls in
 * begin/commit on the injected UserTransaction, rolls back and reports through Msg on failure,
 * then reloads lists so the view matches the database. A CSV upload of participants builds users
 * and class links in memory only and parks them in ConfigHandler for a confirmation dialog;
 * saveToDatabase persists them later. The page sets selSchuljahr, selAbteilung, selKurs and
 * vortragender before it calls the actions that read them.
 */
package letto.config;

import at.letto.data.dto.enums.Encoding;
import at.letto.tools.FileMethods;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

import letto.Import;
import letto.Tools;
import letto.components.Msg;
import letto.imp.ImportDatabaseException;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.login.ProcessInfo;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

/**
 * Exposed to EL as "kurse"; view scope keeps the selections alive while the user stays on the
 * page, which is why the bean is Serializable.
 */
@Named("kurse")
@ViewScoped
public class KursVerwaltung implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Container-managed entity manager; writes go through the bean-managed utx, so every persist,
	 * merge or remove sits between utx.begin and utx.commit.
	 */
	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;
	/**
	 * Holds the imported users and error lines between upload and save; init is called after
	 * changes so its data reflects them.
	 */
	@Inject
	private ConfigHandler conf;

	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;

	private List<Schuljahr> schuljahre;
	private Schuljahr selSchuljahr;
	private Schuljahr curSchuljahr;

	private List<Kurs> kurse;
	private Kurs selKurs;

	/**
	 * Set by neuenKursVorbereiten and cleared again after the course is saved.
	 */
	private boolean neuerKurs;
	private boolean neuerVortragender;

	private List<User> vortragende;
	/**
	 * Teacher picked in the UI; kursSpeichern, addVortragenden and kursChangeVortragender consume
	 * it and reset it to null.
	 */
	private User vortragender;

	private boolean ungeradeWinterSemester = true;

	private HashMap<String, ImportGegenstand> notFound; // gespeicherter Gegenstand, mit dem importiert werden soll
	/**
	 * Character set for reading uploaded CSV files; the page can change it before uploading.
	 */
	private Encoding encoding = Encoding.ISO;
	/**
	 * Last suggestion list built by completeVortragende.
	 */
	private List<User> completeVortragende;

	@PostConstruct
	public void init() {
		// Must run first, because selAbteilung is taken from the abteilungen list it fills.
		initLists();
		try {
			// A school with no department makes get(0) throw; the catch leaves kurse unloaded
			// instead of failing page creation.
			selAbteilung = abteilungen.get(0);
			loadKurse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the current year is looked up even when loading courses failed.
		curSchuljahr = Schuljahr.current(em);
	}

	private void initLists() {
		abteilungen = Abteilung.findAbteilungenBySchule(login.getSchule().getId(), em);
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		// Each call resets selSchuljahr to the first year the query returns, so any later call to
		// initLists also switches the selection back to that year.
		selSchuljahr = schuljahre.get(0);
		// Only teachers of the logged-in user's school; completeVortragende filters this list.
		vortragende = em
				.createQuery("SELECT u FROM User u where u.schule =:schule and u.isTeacher = true ", User.class)
				.setParameter("schule", login.getSchule()).getResultList();
	}

	public void loadKurse() {
		// One Kurs per distinct class/subject pair that has at least one LehrerKlasse in the
		// chosen year and department; two teachers in the same class and subject still give one
		// row, and a pair with no teacher link does not appear.
		kurse = em.createQuery(
				"SELECT distinct new letto.config.Kurs(k,g) " + "FROM Gegenstand g "
						+ "join g.lehrerKlasses lk join lk.klasse k where " + "k.schuljahr = :sj and k.abteilung = :abt "
						+ "order by g.kuerzel, g.name",
				Kurs.class)
				.setParameter("sj", selSchuljahr).setParameter("abt", selAbteilung).getResultList();
	}

	public void selectKurs(Kurs k) {
		selKurs = k;
		// Teacher links are loaded only when a course is selected, for its detail view.
		selKurs.loadLehrer(em);

	}

	public void neuenKursVorbereiten() {
		// Fresh unsaved entities; the form fills the subject's abbreviation and name, which
		// kursSpeichern then reads.
		selKurs = new Kurs(new Klasse(), new Gegenstand());
		neuerKurs = true;
	}

	public void kursSpeichern() {
		// neuerKurs reuses an existing class and subject with the same names instead of creating
		// duplicates.
		neuerKurs(selKurs.getGegenstand().getKuerzel(), selKurs.getGegenstand().getName(), vortragender);
		neuerKurs = false;
		vortragender = null;
	}

	public void kursChangeVortragender() {
		// Replaces the teacher of the link chosen in the detail view.
		LehrerKlasse lk = selKurs.getSelLk();
		lk.setUser(vortragender);
		try {
			utx.begin();
			lk = em.merge(lk);
			utx.commit();
			loadKurse();
			selKurs.loadLehrer(em);
			conf.init();
		} catch (Exception e) {
			try {
				// Rollback failures are ignored so that the original error is the one reported.
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Speichern des Kurses", "");
			e.printStackTrace();
		}
		// Reloaded even after a failure so the view shows the teachers as stored in the database.
		selKurs.loadLehrer(em);
		neuerKurs = false;
		vortragender = null;
	}

	public void addVortragenden() {
		// Runs the same path as creating a course: if the course already has a link with another
		// teacher, the chosen user is added as a KatalogFremdlehrer instead of a second
		// LehrerKlasse.
		neuerKurs(selKurs.getGegenstand().getKuerzel(), selKurs.getGegenstand().getName(), vortragender);
		selKurs.loadLehrer(em);
		vortragender = null;
	}

	public void delZugeordVortragenden (KatalogFremdlehrer fr) {
		try {
			utx.begin();
			LehrerKlasse lk = fr.getLehrerKlasse();
			// Both sides of the link are cut in memory first, so the merged LehrerKlasse no longer
			// refers to the removed entry.
			lk.getFremdLehrer().remove(fr);
			fr.setLehrerKlasse(null);
			// remove needs a managed instance, so the detached object is merged and its managed
			// copy is removed.
			fr = em.merge(fr);
			em.remove(fr);
			lk = em.merge(lk);
			utx.commit();
			Msg.info("Vortragender wurde erfolgreich gelöscht!", "");
			selKurs.loadLehrer(em);
		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen des Vortragenden", "");
			e.printStackTrace();
		}
	}

	public void delVortragenden(LehrerKlasse lk) {
		// A teacher cannot be removed once they have created activities or assessments in this
		// course; both checks return before any transaction starts.
		if (lk.getActivities().size() > 0) {
			Msg.err("Dieser Benutzer hat bereits in diesem Kurs Aktivitäten angelegt.", "Dieser Benutzer kann nicht mehr gelöscht werden!");
			return;
		}
		if (lk.getBeurteilungen().size() > 0) {
			Msg.err("Dieser Benutzer hat bereits in diesem Kurs Beurteilungen angelegt.", "Dieser Benutzer kann nicht mehr gelöscht werden!");
			return;
		}
		try {
			utx.begin();
			lk = em.merge(lk);
			em.remove(lk);
			utx.commit();
			Msg.info("Vortragender wurde erfolgreich gelöscht!", "");
			selKurs.loadLehrer(em);
		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen des Vortragenden", "");
			e.printStackTrace();
		}

	}

	/**
	 * Deletes a course with all its teacher links; the class and subject are deleted as well only
	 * when nothing else refers to them.
	 */
	public void delKurs(Kurs k, boolean force) {
		k.loadLehrer(em);
		boolean empty = true;
		for (LehrerKlasse lk : k.getLehrer()) {
			if (lk.getActivities().size() > 0 || lk.getBeurteilungen().size() > 0) {
				empty = false;
				break;
			}
		}
		// With data present and force false, the course is stored as selected and the confirmation
		// dialog is opened; nothing is deleted on this call.
		if (!empty && !force) { // über einen Dialog bestätigen lassen, ob wirklich gelöscht werden soll
			selKurs = k;
			PrimeFaces.current().executeScript("PF('delKursForceDial').show();");
			return;
		}

		selKurs = null;
		try {
			utx.begin();

			Klasse klasse = k.getKlasse();
			Gegenstand gegenstand = k.getGegenstand();
			// Links are removed from both in-memory collections before the merges, so the
			// emptiness checks below see the course without them.
			for (LehrerKlasse lk : k.getLehrer()) {
				klasse.getLehrerKlasses().remove(lk);
				gegenstand.getLehrerKlasses().remove(lk);
				lk = em.merge(lk);
				em.remove(lk);
			}

			klasse = em.merge(klasse);
			gegenstand = em.merge(gegenstand);

			// The class is kept while other teachers or any students remain; likewise a subject
			// taught in another class survives deleting this course.
			if (klasse.getLehrerKlasses().isEmpty() && klasse.getSchuelerKlasses().isEmpty()) {
				em.remove(klasse);
			}

			if (gegenstand.getLehrerKlasses().isEmpty()) {
				em.remove(gegenstand);
			}

			utx.commit();
			Msg.info("Kurs wurde erfolgreich gelöscht!", "");
			initLists();
			loadKurse();
		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen des Kurses", "");
			e.printStackTrace();
		}

	}

	/**
	 * Reads a participant CSV whose first line names the columns; every data row becomes a student
	 * linked to the class of selKurs, which must be selected before uploading.
	 */
	public void importTeilneher(FileUploadEvent event) throws IOException {
		InputStream inputStream = event.getFile().getInputStream();

		String[] colNames = new String[] { "kennung", "nachname", "vorname", "?email" };

		ProcessInfo info = new ProcessInfo();
		info.done = 0;
		
		java.util.ArrayList<String> impErrors = new ArrayList<>();
		java.util.ArrayList<User> impSchueler = new ArrayList<>();
		Schule schule = login.getSchule();
		
		try {
			BufferedReader datei = Import.getReader(inputStream, encoding);
			HashMap<String, Integer> cols = null;
			// lese Überschrifts-Zeile: sie enthält die Spaltennamen (oder Leerzeichen)
			String s = datei.readLine();
			if (s == null) {
				Msg.err("Erste Zeile konnte nicht gelesen werden", "");
				PrimeFaces.current().ajax().update("msg");
				return;
			}
			s=FileMethods.removeUnknownStartingChars(s);
			// Quotes are stripped from the header so quoted column names match.
			s = s.replaceAll("\"", "");

			// ===========================================================
			// Spaltenbeschreibung dekodieren, Spalten-Identifizierer -> Spaltenindex erzeugen
			// Es werden nur die wichtigsten Daten importiert
			try {
				cols = Import.checkColumns(s, colNames);
			} catch (ImportDatabaseException e) {
				// A missing required column aborts the import and shows the header line for
				// checking.
				Msg.err("Fehlende Spalte im CSV-File: " + e.getInfo(), "Inhalt 1. Zeile:" + s);
				PrimeFaces.current().ajax().update("msg");
				return;
			}
				
			// =============================================================
			// Daten des Schülers eintragen
			// =============================================================
			// Für den Import Schüler, welche nur über den Namen eindeutig zuordenbar sind, im HashMap vorselektieren
			// um nicht für jeden Schüler sofort die DB abfragen zu müssen
			List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", schule).getResultList();
			HashMap<String, User> usersByName = new HashMap<>();
			HashMap<String, User> usersByVorNachGeb = new HashMap<>();
			HashMap<String, User> usersBySokrates = new HashMap<>();
			for(User u : userList) {
				// If two users share a login name, the later one in the list wins.
				usersByName.put(u.getName(), u);
				usersByVorNachGeb.put(u.getVorname() + u.getNachname() + u.getBirthdate(), u);
				// Only users with a non-empty ID are indexed, so an empty identifier never
				// matches.
				if(u.getSokratesID()!=null&&u.getSokratesID().length()>0) {
					usersBySokrates.put(u.getSokratesID(), u);
				}
			}
			
			while ((s = datei.readLine()) != null) {
				s = s.replaceAll("\"", "");
				// Counts the bytes of each data line into the local progress info.
				info.done += s.getBytes().length;
				HashMap<String, String> f = Import.getFields("", s, cols);

				User u = null;
				// Every row is added to the class of the selected course.
				Klasse k = selKurs.getKlasse();

				// Felder der Zeile, email ist optional
				String vorname = f.get("vorname");
				String nachname = f.get("nachname");
				String kennung = f.get("kennung");
				String email   = f.get("email");
				// A row continues if it has only an identifier or only a surname; only rows with
				// both empty are skipped.
				if (kennung.isEmpty() && nachname.isEmpty()) continue; // wenn gar nichts drinsteht, wird die Zeile übersprungen
				if (kennung.isEmpty()) {
					// wenn keine Sokrateskennung gegeben ist, wird sie aus Schulname, Vor- und Nachname erzeugt
					String ersterVorname = vorname.split(" ")[0];
					String ersterNachname = nachname.split(" ")[0];
					String sollName = ersterVorname + "."+ ersterNachname;
					sollName = sollName.toLowerCase();
					sollName = Tools.removeUmlaute(sollName);		
					String fullName = ((login.getSchule().getName())+sollName).replaceAll("[^a-zA-Z0-9]", "");
					fullName = fullName.replaceAll("\\s+", "");
					// If nothing alphanumeric is left, the string is empty and BigInteger throws;
					// the outer catch then aborts the whole import.
					BigInteger number = new BigInteger(fullName,36);
					kennung = number.toString();
				}
				kennung = kennung.toLowerCase();
				kennung = Tools.removeUmlaute(kennung);
				// Matched against the normalized IDs of existing users in the school.
				u = usersBySokrates.get(kennung);
				if(u==null) {
					// Schüler nicht in der Datenbank gefunden, vorerst selbst anlegen
					u = new User();
				
					// auf gleiche Kennung prüfen
					int i = 1;
					String name = kennung;
					// Digits are appended to the identifier until neither map contains it, e.g.
					// "481261" taken as another user's login name becomes "4812611". Both maps
					// then register the new user, so a later row with the same identifier reuses
					// this object.
					while (usersBySokrates.containsKey(name) || usersByName.containsKey(name)) {
						name = kennung + i;
						i++;
					}
					kennung = name;
					usersBySokrates.put(kennung, u);
					usersByName.put(kennung, u);
				}
				u.setVorname(vorname);
				u.setNachname(nachname);
				u.setSokratesID(kennung);
				u.setName(kennung);
				u.setIsStudent(true);
				if (!email.isEmpty()) {
					u.setEmail(email);
				}

				// Users without a password get a temporary one, the encoded lowercase surname.
				if (u.getPasswort()==null || u.getPasswort().isEmpty()) {
					String pwd = Login.passwordEncoder().encode(u.getNachname().toLowerCase());
					u.setTempPasswort(pwd);
					u.setPasswort("");
				}
				// A matched existing user is also switched to student only, not admin or teacher.
				u.setIsAdmin(false);
				u.setIsStudent(true);
				u.setIsTeacher(false);
				u.setSchule(login.getSchule());

				// =============================================================
				// Daten des Kurses eintragen
				// =============================================================
				SchuelerKlasse schuelerklasse = null;
				// Both the database and the user's in-memory links are checked, so a student
				// listed twice in one file is linked once and the second row goes to the error
				// list.
				List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find", SchuelerKlasse.class)
						.setParameter("klasse", k).setParameter("schueler", u).getResultList();
				if (sk.size() == 0 && u.getSchuelerKlasses().stream().noneMatch(x -> x.getKlasse() == k)) {
					schuelerklasse = new SchuelerKlasse();
					schuelerklasse.setKlasse(k);
					schuelerklasse.setUser(u);
					u.getSchuelerKlasses().add(schuelerklasse);
					k.getSchuelerKlasses().add(schuelerklasse);
					// Only users with a new class link are handed on; nothing is persisted here.
					impSchueler.add(u);
				} else {
					impErrors.add("Schon importiert: " + u.getNachname() + " " + u.getVorname());
				}
			}

		} catch (Exception e) {
			// Any exception ends the import before anything is handed to the dialog.
			Msg.err(e.toString(), "Fehler beim Import");
			return;
		}
		
		// Objekte zum Import zwischenspeichern und den Dialog öffnen
		conf.setImpObjects(impSchueler);
		conf.setErrObjects(impErrors);
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<String, Integer>();
		cols.put("Name", 0);
		cols.put("Vorname",1);
		cols.put("Nachname",2);
		cols.put("Email",5);
		conf.setCols(cols);
		
		// The dialog shows impSchueler and impErrors; saving is done later by saveToDatabase.
		PrimeFaces.current().executeScript("openDialog('impObjects')");		
	}

	
	/**
	 * Stores edits to the subject and class of the selected course and keeps the managed copies in
	 * selKurs.
	 */
	public void saveKursData() {
		try {
			utx.begin();
			selKurs.setGegenstand(em.merge(selKurs.getGegenstand()));
			selKurs.setKlasse(em.merge(selKurs.getKlasse()));
			utx.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Aktualisieren der Kursdaten", e1.getMessage());
			return;
		}
		
		// Reloads the school so the copy held by login matches the database.
		Schule schule = Schule.find(login.getSchule().getId(), em);
		login.setSchule(schule);
		initLists();
		loadKurse();		
	}
	
	public void saveToDatabase() {
		// Expects the User list placed there by importTeilneher; an ID above zero means an
		// existing row to merge, anything else is persisted as new.
		List<User> impObjects = (List<User>) conf.getImpObjects();
		if(impObjects.isEmpty())
			return;
		Klasse k = selKurs.getKlasse();
		
		try {
			utx.begin();
			for (User u : impObjects) {
				if (u.getId()>0) {
					u = em.merge(u);
				} else {
					em.persist(u);
				}
			}
			// The class, which holds the new SchuelerKlasse entries, is merged after the users are
			// saved.
			k = em.merge(k);
			selKurs.setKlasse(k);
			utx.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Import der Abteilungen", e1.getMessage());
			return;
		}
		
		Schule schule = Schule.find(login.getSchule().getId(), em);
		login.setSchule(schule);
		initLists();
		loadKurse();
	}

	/**
	 * Finds or creates the class and subject named kursName and a teacher link for u, persisting
	 * new entities in one transaction and the link or extra teacher in a second.
	 */
	public void neuerKurs(String nr, String kursName, User u) {

		// Slashes and backslashes become " - ", e.g. "Mathe/Physik" turns into "Mathe - Physik".
		kursName = kursName.replaceAll("\\\\", " - ").replaceAll("/", " - ");

		// LIKE with no wildcard added acts as an exact name match within the selected year and
		// department; the first match in name order is reused.
		List<Klasse> classes = em.createQuery(
				"select k from Klasse k where k.schuljahr = :sj and k.abteilung = :abt and k.name like :name order by k.name",
				Klasse.class).setParameter("name", kursName).setParameter("sj", selSchuljahr)
				.setParameter("abt", selAbteilung).getResultList();
		Klasse k;

		if (classes.size() > 0) {
			k = classes.get(0);
		} else {
			k = new Klasse();
			k.setName(kursName);
			k.setSchuljahr(selSchuljahr);
			k.setAbteilung(selAbteilung);
		}

		// The subject is matched on name and abbreviation with no department or year filter.
		List<Gegenstand> geg = em
				.createQuery("select g from Gegenstand g where g.name like :name and g.kuerzel like :abk ",
						Gegenstand.class)
				.setParameter("name", kursName).setParameter("abk", nr)
				.getResultList();
		Gegenstand g;
		if (geg.size() > 0) {
			g = geg.get(0);
		} else {
			g = new Gegenstand();
			g.setName(kursName);
			g.setKuerzel(nr);
		}

		List<LehrerKlasse> lks = em.createQuery(
				"select lk from LehrerKlasse lk where lk.gegenstand =:geg and lk.klasse =:klasse ", LehrerKlasse.class)
				.setParameter("geg", g).setParameter("klasse", k).getResultList();
		// An existing link for this class and subject is reused; otherwise a new one is built for
		// u.
		LehrerKlasse lk = lks.size() > 0 ? lks.get(0) : new LehrerKlasse(u, k, g);

		// u is marked as teacher of the school, even when it is the unsaved suggestion from
		// completeVortragende.
		u.setIsTeacher(true);
		u.setSchule(login.getSchule());

		try {
			utx.begin();
			// ID 0 marks a new user; its temporary password is encoded before the first persist.
			if (u.getId() == 0) {
				u.setTempPasswort(Login.passwordEncoder().encode(u.getTempPasswort()));
				em.persist(u);
			}

			if (g.getId() > 0) {
				g = em.merge(g);
			} else {
				em.persist(g);
			}

			if (k.getId() > 0) {
				k = em.merge(k);
			} else {
				em.persist(k);
			}
			utx.commit();

		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Kurses", "");
			e.printStackTrace();
		}

		// If the found link belongs to another teacher, u is added as an extra teacher and the
		// method returns; a newly built link has u as user and goes on to be persisted.
		if (!lk.getUser().equals(u)) {
			KatalogFremdlehrer f = new KatalogFremdlehrer(u, lk);
			try {
				
				lk.getFremdLehrer().add(f);

				utx.begin();
				em.persist(f);
				lk = em.merge(lk);
				utx.commit();

				selKurs = new Kurs(k, g);
				initLists();
				selKurs.loadLehrer(em);
				conf.init();

			} catch (Exception e) {
				e.printStackTrace();
				Msg.err("Vortragender konnte nicht hinzugefügt werden!", "");
			}

			return;
		}

		try {
			utx.begin();
			// The link is persisted only after the class and subject were saved in the first
			// transaction.
			em.persist(lk);
			utx.commit();

			loadKurse();

			Msg.info("Kurs wurde erfolgreich erzeugt!", "");
			conf.init();

			selKurs = new Kurs(k, g);
			initLists();
			selKurs.loadLehrer(em);
			conf.init();
		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Kurses", "");
			e.printStackTrace();
		}
	}

	/**
	 * Case-sensitive substring match on the login name, e.g. "mai" finds "maier". With no match,
	 * one unsaved teacher named after the query is offered, so picking it creates a new user in
	 * neuerKurs.
	 */
	public List<User> completeVortragende(String query) {
		List<User> lehrer = new ArrayList<>();
		
		
		for (User v : vortragende) {
			if (v.getName().contains(query)) {
				lehrer.add(v);
			}
		}

		if (lehrer.size() == 0) {
			User v = new User();
			v.setName(query);
			v.setIsTeacher(true);
			lehrer.add(v);
		}
		
		completeVortragende = lehrer;

		return lehrer;
	}

	public void delSelKlasses() {
		try {
			utx.begin();
			List<Klasse> selKlasse = new ArrayList<Klasse>();

			Iterator<Klasse> i = selKlasse.iterator();
			while (i.hasNext()) {
				Klasse k = i.next();
				// Each class is merged first because remove accepts only managed instances.
				k = em.merge(k);
				em.remove(k);
			}
			utx.commit();
			loadKurse();
			Msg.info("Klasse wurde erfolgreich gelöscht!", "");
			conf.init();
		} catch (Exception e) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen von Klassen", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/***********************************************
	 * GETTER AND SETTER *
	 ***********************************************/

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

	public Schuljahr getCurSchuljahr() {
		return curSchuljahr;
	}

	public void setCurSchuljahr(Schuljahr curSchuljahr) {
		this.curSchuljahr = curSchuljahr;
	}

	public List<Kurs> getKurse() {
		return kurse;
	}

	public void setKurse(List<Kurs> kurse) {
		this.kurse = kurse;
	}

	public Kurs getSelKurs() {
		return selKurs;
	}

	public void setSelKurs(Kurs selKurs) {
		this.selKurs = selKurs;
	}

	public boolean isNeuerKurs() {
		return neuerKurs;
	}

	public void setNeuerKurs(boolean neuerKurs) {
		this.neuerKurs = neuerKurs;
	}

	public boolean isNeuerVortragender() {
		return neuerVortragender;
	}

	public void setNeuerVortragender(boolean neuerVortragender) {
		this.neuerVortragender = neuerVortragender;
	}

	public List<User> getVortragende() {
		return vortragende;
	}

	public void setVortragende(List<User> vortragende) {
		this.vortragende = vortragende;
	}

	public User getVortragender() {
		return vortragender;
	}

	/**
	 * Set by the teacher picker before one of the save actions reads it.
	 */
	public void setVortragender(User vortragender) {
		this.vortragender = vortragender;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	public HashMap<String, ImportGegenstand> getNotFound() {
		return notFound;
	}

	public void setNotFound(HashMap<String, ImportGegenstand> notFound) {
		this.notFound = notFound;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * Set by the page before an upload; importTeilneher reads the file with this encoding.
	 */
	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public List<User> getCompleteVortragende() {
		return completeVortragende;
	}

	public void setCompleteVortragende(List<User> completeVortragende) {
		this.completeVortragende = completeVortragende;
	}

}
