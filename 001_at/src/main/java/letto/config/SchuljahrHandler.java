/*
 * Session-scoped JSF bean that keeps a list of school years loaded once at startup and lets the
 * page create, save and delete them through the injected EntityManager and UserTransaction. Each
 * write opens and closes its own transaction. The page first sets aktuellesSchuljahr, modeLoeschen
 * or bisDate, then calls the actions that read them. Per-year cleanup is passed on to
 * BeurteilungCleanService according to modeLoeschen, or to the REST data service for years older
 * than bisDate. loeschen deletes a year's student data step by step and appends a report to a
 * per-year log file.
 */
package letto.config;

import at.letto.beurteilung.service.BeurteilungCleanService;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.data.enums.REMOVE_MODE;
import at.letto.data.restclient.RestLettoDataService;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;

import org.primefaces.PrimeFaces;

@Named
@SessionScoped
public class SchuljahrHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	/**
	 * Filled in init and kept in step by speichern, which puts new years at the front, and by
	 * loeschenAll.
	 */
	private List<Schuljahr> schuljahre;
	/**
	 * Starts as an unsaved Schuljahr whose id is at most 0, so speichern treats it as new.
	 */
	private Schuljahr aktuellesSchuljahr = new Schuljahr();
	private String logFile;
	private boolean  loeschenSchuelerdaten=false;    // =true -> Statusupdate bei der Dialog-Anzeige
	/**
	 * Neither cleanup switch has a branch for 3 or other values, so those modes do nothing.
	 */
	private int      modeLoeschen=0;                 // 0:nur Antworten vor bis-Datum  1:alle Antworten  2:alle Tests  4:alle Beurteilungen  5: alles
	/**
	 * Read only by removeSchuljahre.
	 */
	private Date bisDate;

	@PostConstruct
	public void init() {
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
	}

	public void speichern() {
	    try {
	    	// Checked before the transaction starts: an id of 0 or below means the year was never
	    	// stored, so it is persisted instead of merged.
	    	boolean newSchulj = aktuellesSchuljahr.getId()<=0;
	        utx.begin();

    		if (newSchulj) {
		        em.persist(aktuellesSchuljahr);
		        // Index 0 puts the new year at the top of the list the page shows.
		        schuljahre.add(0, aktuellesSchuljahr);
    		}
    		else aktuellesSchuljahr = em.merge(aktuellesSchuljahr);

	        utx.commit();
	    } catch (NotSupportedException
				| SystemException
				| IllegalStateException
				| RollbackException
				| HeuristicMixedException
				| HeuristicRollbackException e) {
			// If the rollback fails too, only the rollback error is shown and the method returns
			// without refreshing the form.
			try { utx.rollback(); }
			catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback des Schuljahres", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Speichern des Schuljahres", e.getMessage());
			e.printStackTrace();
			// The form is refreshed only on this error path, so it shows the message.
			PrimeFaces.current().ajax().update("schuljahr_form");
		}
	}

	/**
	 * The whole file is read with the platform default charset; on an IOException, such as a
	 * missing file, logFile stays empty.
	 */
	public void schowLogFile(Schuljahr sj) {
		logFile="";
		try { logFile = new String(Files.readAllBytes(Paths.get(getLogFile(sj)))); }
		catch (IOException e) { e.printStackTrace(); }
	}

	private String getLogFile(Schuljahr sj) {
		// Slashes, underscores and hyphens in the name become hyphens, so the name "A_B/C" gives
		// /opt/letto/log/delUserA-B-C.txt before umlauts are replaced in the whole path.
		String path = "/opt/letto/log/delUser"+sj.getName().replaceAll("[/\\_-]", "-")+".txt";
		return Tools.removeUmlaute(path);
	}

	public void datenbankBereinigen() {
		// The service works on this bean's em and utx, so its deletions use the same persistence
		// context and transaction handle.
		BeurteilungCleanService cleanService = new BeurteilungCleanService (em, utx);
		new BeurteilungService(em, utx);
		int idSchuljahr = aktuellesSchuljahr.getId();

		// Modes 4 and 5 first do mode 2's step, then delete more data scoped to the id of
		// aktuellesSchuljahr.
		switch (modeLoeschen) {
			case 0 : cleanService.cleanOldTestAnswers(idSchuljahr); break;
			case 1 : cleanService.cleanAllTestAnswers(idSchuljahr); break;
			case 2 : cleanService.cleanTestVersuche(idSchuljahr); break;
			case 4 : cleanService.cleanTestVersuche(idSchuljahr);
					 cleanService.deleteBeurteilungen(idSchuljahr);
					 break;
			case 5 : cleanService.cleanTestVersuche(idSchuljahr);
					 cleanService.deleteBeurteilungen(idSchuljahr);
					 cleanService.deleteSchuljahr(idSchuljahr);
					 break;
		}


	}

	public void datenbankBereinigenGlobale() {
		BeurteilungCleanService cleanService = new BeurteilungCleanService (em, utx);
		new BeurteilungService(em, utx);


		// Same modes as datenbankBereinigen, applied to all school years; mode 5 only shows an
		// error.
		switch (modeLoeschen) {
			case 0 : cleanService.cleanOldTestAnswers(); break;
			case 1 : cleanService.cleanAllTestAnswers(); break;
			case 2 : cleanService.cleanAllTestVersuche(); break;
			case 4 : cleanService.cleanAllTestVersuche();
					 cleanService.deleteAllBeurteilungen();
					 break;
			case 5 : Msg.err("Dies ist nicht für alle Schuljahre implementiert!", ""); break;
		}
	}

	public void loeschenAll(Schuljahr s) {
		try {
	        utx.begin();
	        // s may come from the session list, detached from the current context, so it is merged
	        // before remove.
	        s = em.merge(s);
	        em.remove(s);
	        utx.commit();
	        schuljahre.remove(s);
	    } catch (NotSupportedException
				| SystemException
				| IllegalStateException
				| RollbackException
				| HeuristicMixedException
				| HeuristicRollbackException e) {
			try { utx.rollback(); }
			catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback des Schuljahres", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Löschen des Schuljahres", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Lets the page check whether a log exists before schowLogFile reads it.
	 */
	public boolean isLogFile(Schuljahr sj) {
		String logPath = getLogFile(sj);
		Path p = Paths.get(logPath);
		return Files.exists(p);
	}

	/**
	 * Order of work: truncate the log, then for each class delete test attempts under each teacher
	 * assignment's activities, the class assessments, and the student-to-class links. After that
	 * come the year's Beurteilungen and finally students who have no class left.
	 * loeschenSchuelerdaten is true during the run.
	 */
	public void loeschen(Schuljahr sj) throws IOException {
		System.out.println("Start");
		loeschenSchuelerdaten=true;
		String logPath = getLogFile(sj);
		String logDir = "/opt/letto/log/";
		String logMsg="";
    	Path dirPathObj =  Paths.get(logDir);
    	boolean dirExists = Files.exists(dirPathObj);
	    // A failed directory creation is ignored, so the write below then throws IOException out
	    // of the method.
	    if (!dirExists) {
	       try { Files.createDirectories(dirPathObj); }
	       catch (IOException e) { }
	    }
	    // CREATE with TRUNCATE_EXISTING starts each run with an empty log.
	    Files.write(Paths.get(logPath), "".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

		for (Klasse k : sj.getKlasses())  {
			System.out.println(k.getName());
			logMsg="======================================"+System.getProperty("line.separator")+k.getName()+System.getProperty("line.separator");
			Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			logMsg="";
			// Testversuche und Beurteilungen löschen
			for (LehrerKlasse lk : k.getLehrerKlasses()) {
				logMsg="ONLINE-TESTS:"+lk.getUser().getName()+" - "+lk.getGegenstand().getName()+": "+System.getProperty("line.separator");
				String msg="";
				// removeTestVersuche walks folder activities itself, so only the top-level
				// activities are iterated here.
				for (Activity a : lk.getActivities())  msg+=removeTestVersuche(a, em, "");
				// Beurteilungen löschen
				Iterator<KlassenBeurteilung> i = lk.getKlassenBeurteilungen().iterator();
				int ok=0, err=0;
				while (i.hasNext()) {
					KlassenBeurteilung kbMsg = i.next();
					// Each class assessment gets its own transaction, so one failure is counted in
					// err without undoing the deletions already committed.
					try {
				        utx.begin();
				        KlassenBeurteilung kb = em.merge(kbMsg);
				        em.remove(kb);
				        utx.commit();
				        ok++;
				    }
					catch (Exception e) {
						System.out.println(kbMsg);
						try { utx.rollback(); } catch (IllegalStateException
								| SecurityException | SystemException e1)  {}
						e.printStackTrace();
						err++;
					}
				}
				// A teacher block is written only if some test or assessment was touched.
				if (!msg.isEmpty() || err>0 || ok>0) {
					if (!msg.isEmpty()) logMsg+=msg+System.getProperty("line.separator");
					if (err>0 || ok>0) logMsg+="KLASSENWEISE BEURTEILUNGEN: gelöscht: "+ok+", Fehler: "+err+System.getProperty("line.separator");
					Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				logMsg="";
			}
			// Schülerzuteilungen löschen
            Iterator<SchuelerKlasse> kIter = k.getSchuelerKlasses().iterator();
            int ok=0;
            // All student links of a class share one transaction: one failure rolls them all back
            // and sets no count line.
            try {
                utx.begin();
                while (kIter.hasNext()) {
                	SchuelerKlasse sk =  em.merge(kIter.next());
                    em.remove(sk);
                    ok++;
                }
                utx.commit();
                logMsg="Schülerzuteilungen gelöscht: "+ok+System.getProperty("line.separator");
            }
            catch (Exception e) {
                try { utx.rollback(); } catch (IllegalStateException
                        | SecurityException | SystemException e1)  {}
                e.printStackTrace();
            }
		}
		// Written once after the class loop, so it holds the text left by the last class.
		Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// löschen der Beurteilungen des Schuljahres
		logMsg="Löschen von Beurteilungen: "+System.getProperty("line.separator");
		logMsg=logMsg+"========================: "+System.getProperty("line.separator");
    	// The join chain Beurteilung → LehrerKlasse → Klasse → Schuljahr limits the result to
    	// assessments of classes in sj.
    	String sql="select b from Beurteilung b join b.lehrerKlasse lk join lk.klasse k join k.schuljahr sj where sj = :sj";
    	List<Beurteilung> beurt = em.createQuery(sql,Beurteilung.class).setParameter("sj", sj).getResultList();
    	Iterator<Beurteilung> iter = beurt.iterator();
		int ok=0;
		while (iter.hasNext()) {
			Beurteilung b1=iter.next();
			try {
		        utx.begin();
		        Beurteilung b = em.merge(b1);
		        em.remove(b);
		        utx.commit();
		        ok++;
		    }
			catch (Exception e) {
				try { utx.rollback(); } catch (IllegalStateException
						| SecurityException | SystemException e1)  {}
				e.printStackTrace();
				// The failed entry's student and class names are added to the log text.
				String user = b1.getUser().getFullName();
				String klasse = b1.getLehrerKlasse().getKlasse().getName();
				logMsg+="Fehler: "+klasse+", "+user+", "+b1.toString()+System.getProperty("line.separator");
			}
		}
		logMsg+=ok+"Beurteilungen wurden gelöscht."+System.getProperty("line.separator");
		// Lösche Schüler ohne zugeteilte Klasse
		List<User> delSchueler = em.createQuery("select u from User u left join u.schuelerKlasses sk where u.isStudent = true and sk.id is null",User.class).getResultList();
    	Iterator<User> iterUser = delSchueler.iterator();
		logMsg+=delSchueler.size()+" Schüler werden gelöscht!"+System.getProperty("line.separator");
		// All orphaned students are removed in one transaction, so one failure keeps them all.
		try {
	        utx.begin();
	        while (iterUser.hasNext()) {
	        	User u =  em.merge(iterUser.next());
	            em.remove(u);
	        }
	        utx.commit();
	    }
		catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException
					| SecurityException | SystemException e1)  {}
			e.printStackTrace();
			logMsg+="Fehler beim Löschen der Schüler"+System.getProperty("line.separator");
		}
		Files.write(Paths.get(logPath), logMsg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("Done");
		// Resetting the flag and updating the form ends the status display in the dialog.
		loeschenSchuelerdaten=false;
		PrimeFaces.current().ajax().update("schuljahr_form");
	}

	// löscht alle Testversuche unterhalb einer Aktivität
	private String removeTestVersuche(Activity a, EntityManager em, String logMsg) {
		// Folders recurse first and get the text built so far.
		if (a.isFolder()) for (Activity act : a.getActivities()) logMsg+=removeTestVersuche(act,em,logMsg);
		if (a.isActivityTest()) {
			int ok=0, err=0;
			Test t = a.getTest();
			if (t!=null) {
				// Each attempt is merged and removed in its own transaction; ok and err count the
				// results.
				for (Iterator<TestVersuch> iv = t.getTestVersuche().iterator();iv.hasNext();) {
					try {
						utx.begin();
						TestVersuch v=em.merge(iv.next());
						em.remove(v);
						utx.commit();
						ok++;
					}
					catch (Exception e) {
						try { utx.rollback(); } catch (IllegalStateException
							| SecurityException | SystemException e1)  {}
						e.printStackTrace();
						err++;
					}
				}
				String msg = a.getNamePath()+": OK: "+ok;
				if (err>0) msg+=", Err: "+err;
				// logMsg is replaced, not appended to, so a test activity returns only its own
				// line.
				try { logMsg=msg+System.getProperty("line.separator"); }
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		return logMsg;
	}

	public void neuesSchuljahr() {
		aktuellesSchuljahr = new Schuljahr();
	}

	public void setLoeschenSchuelerdaten(boolean loeschenSchuelerdaten) {
		this.loeschenSchuelerdaten = loeschenSchuelerdaten;
		// The form is updated right away so the dialog shows the new status.
		PrimeFaces.current().ajax().update("schuljahr_form");
	}

	public void removeSchuljahre() {
		// Deletion goes through the microservice configuration's data service, with mode All and
		// bisDate as the cut-off.
		RestLettoDataService data = ConfigApplication.staticMicroServiceConfiguration.getDataService();
		data.delete.removeOldSchuljahre(REMOVE_MODE.All, bisDate);
	}

	public EntityManager getEm() { return em; }
	public UserTransaction getUtx() { return utx; }
	public List<Schuljahr> getSchuljahre() { return schuljahre; }
	public Schuljahr getAktuellesSchuljahr() { return aktuellesSchuljahr; }
	public String getLogFile() { return logFile; }
	public boolean isLoeschenSchuelerdaten() { return loeschenSchuelerdaten; }
	public int getModeLoeschen() { return modeLoeschen; }
	public Date getBisDate() { return bisDate; }

	public void setEm(EntityManager em) { this.em = em; }
	public void setUtx(UserTransaction utx) { this.utx = utx; }
	public void setSchuljahre(List<Schuljahr> schuljahre) { this.schuljahre = schuljahre; }
	public void setAktuellesSchuljahr(Schuljahr aktuellesSchuljahr) { this.aktuellesSchuljahr = aktuellesSchuljahr; }
	public void setLogFile(String logFile) { this.logFile = logFile; }
	public void setModeLoeschen(int i) { this.modeLoeschen=i; }
	public void setBisDate(Date bis) { this.bisDate=bis; }


}
