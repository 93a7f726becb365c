/*
 * View-scoped JSF bean that handles self-registration, course enrolment and licence purchase for
 * the login pages. init loads course areas into Bereich wrappers, and selectThema records which
 * courses the user picked in an area. doRegister creates or reuses a user by e-mail and gives them
 * a Subscription for each picked course. doTeilnehmerTemp parks pending student data in
 * RegisterCache; doTeilnehmerRegister later resolves that key and enrols the user. Each path saves
 * the user inside the injected UserTransaction, then logs in through Login and redirects.
 * prepareBuy must run before buy, which records a paid licence.
 */
package letto.login.register;

import at.letto.tools.Cmd;

import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Subscription;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

import letto.components.Msg;
import letto.login.LicenceStudent;
import letto.login.Login;
import letto.moodle;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * ViewScoped keeps the form fields alive across postbacks of the same page, which is why the bean
 * and its inner Bereich objects must be Serializable.
 */
@Named("register")
@ViewScoped
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Register implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@Inject
	private Login login;
	@Inject
	private moodle m;
	
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	
	/**
	 * Pairs one Klasse with all its LehrerKlasse courses (themen) and the subset the user ticked
	 * (selThemen); as a non-static inner class each instance belongs to the enclosing Register.
	 */
	@Getter
	@Setter
	public class Bereich {
		private Klasse bereich;
		private List<LehrerKlasse> themen = new ArrayList<>();
		private List<LehrerKlasse> selThemen = new ArrayList<>();
		/**
		 * themen is filled once with a copy of the class's course list, so later changes to that
		 * list are not seen here.
		 */
		public Bereich(Klasse klasse) {
			this.bereich=klasse;
			this.themen.addAll(klasse.getLehrerKlasses());
		}
	}
	
	private Schule schule;
	private String mailAdress="";
	private String registerTempKey="";
	private String registrationKey="";
	private String vorname="";
	private String nachname="";
	private String kursKey="";
	private String pwd="";
	private String pwdRepeat="";
	private String msg;
	private List<LehrerKlasse> selectedThemen;
	private List<Bereich> bereiche=new ArrayList<>();
	private User currentUser=null;
	private boolean registered=false;
	
	@Inject
	private RegisterCache registerCache;

	/** -----------------------------------------------------------------------------------------------------------------
	 * Lädt alle Bereiche mit Kursen aus immer gültigen Schuljahren
	 */
	@PostConstruct
	public void init() {
		// Reset first so a second init call does not add every area twice.
		bereiche = new ArrayList<>();
		// Only classes whose school year is flagged immerGueltig and that have at least one
		// LehrerKlasse are loaded, so every Bereich offers at least one course.
		List<Klasse> klassen = em.createQuery("select k from Klasse k join k.schuljahr s where s.immerGueltig = true and k.lehrerKlasses IS NOT EMPTY",Klasse.class)
				.getResultList();
		for (Klasse k:klassen) {
			bereiche.add(new Bereich(k));
		}
	}
	
	public void selectThema(Bereich b) {
		// b receives the same list object selectedThemen points to, so a later change to that list
		// also shows in b.
		b.setSelThemen(selectedThemen);
	}
	
	/**
	 * currentUser is set only when exactly one user has this name, otherwise null. registered
	 * becomes true when that user sits in a class with a LehrerKlasse whose kurskennung equals
	 * kursKey; it is never set back to false here.
	 */
	public void checkMail() {
		List<User> users = em.createQuery("select u from User u where u.name = :email",User.class)
				.setParameter("email", mailAdress)
				.getResultList();
		if (users.size()==1) {
			currentUser=users.get(0);
			// Es exitiert bereits ein User, prüfen, ob er sich bereits angemeldet hat.
			long anz = em.createQuery("select count(l) from LehrerKlasse l join l.klasse k join k.schuelerKlasses sk join sk.user u where l.kurskennung=:kennung and u.id=:idUser",Long.class)
				.setParameter("idUser", currentUser.getId())
				.setParameter("kennung", kursKey)
				.getSingleResult();
			if (anz>0) registered=true;
		} else currentUser=null;
	}
	
	public void doRegister() {
		List<User> users = em.createQuery("select u from User u where u.name = :email",User.class)
			.setParameter("email", mailAdress)
			.getResultList();
		// Checks run in a fixed order: passwords equal, school chosen, then existing account; the
		// first failure shows its message and stops.
		if (!pwd.equals(pwdRepeat)) {
			Msg.err("Die Passwörter stimmen nicht überein!",
				"Korrigieren Sie bitte die Eingaben in den Passwortfeldern!");
			return;
		}
		if (login.getSchule()==null) {
			Msg.err("Es wurde keine Schule ausgewählt!",
					"Bite wählen Sie in der Login-Eingabemaske die Schule aus!");
			return;
		}
		User u=null;
		if (users.size()>0) {
			u=users.get(0);
			// An existing account is reused only if pwd matches its stored hash, so a known user
			// can add subscriptions but nobody can take over an address.
			if (u.getPassword()==null || !Login.passwordEncoder().matches(pwd, u.getPassword())) {
				Msg.err("Ein Benutzer mit dieser eMail ist bereits am Server registriert!",
						"Melden Sie sich bitte mit ihrem Passwort an!");
				return;
			}
		} else {
			// A new account is marked extern, gets the login page's school and stores only the
			// encoded password; passwort stays empty.
			u=new User();
			u.setName(mailAdress);
			u.setExtern(true);
			u.setSchule(login.getSchule());
			u.setPassword(Login.passwordEncoder().encode(pwd));
			u.setPasswort("");
		}
		// One Subscription per ticked course across all areas, running from now to three days
		// later; registering on 30 January gives bis on 2 February, because Calendar rolls the day
		// into the next month.
		for (Bereich b:getBereiche()) {
			for (LehrerKlasse t:b.getSelThemen()) {
				Subscription s = new Subscription();
				s.setVon(new Date());
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.DAY_OF_MONTH,3);
				s.setBis(c.getTime());
				s.setThema(t);
				s.setUser(u);
				u.getSubscription().add(s);
			}
		}
		try {
			utx.begin();
			// An id above zero means the user is already stored, so it is merged and the returned
			// managed instance replaces u; otherwise it is persisted as new.
			if (u.getId()>0) u = em.merge(u); else em.persist(u);
			utx.commit();
		} catch (Exception e) {
			// A failed rollback is swallowed so the original error is the one reported.
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				//  ignorieren
			}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		// User neu im Server anmelden
		login.setPwd(pwd);
		login.setUserName(u.getName());
		// The plain password is handed to Login first and then cleared from this bean.
		pwd="";
		login.doLogin();
		Login.redirect("main.jsf");
		return;
	}
	
	public void doTeilnehmerTemp() {
		List<User> users = em.createQuery("select u from User u where u.name = :email",User.class)
			.setParameter("email", mailAdress)
			.getResultList();
		// An existing address is rejected only when no course key is given.
		if (users.size()>0 && Cmd.isEmpty(kursKey)) {
			Msg.err("Ein Benutzer mit dieser eMail ist bereits am Server registriert!",
					"Melden Sie sich bitte mit ihrem Passwort an!");
			return;
		}
		if (!pwd.equals(pwdRepeat)) {
			Msg.err("Die Passwörter stimmen nicht überein!",
				"Korrigieren Sie bitte die Eingaben in den Passwortfeldern!");
			return;
		}
		// Both a course key and a school are required before the data is cached; registerTempKey
		// then holds the key for the later step.
		if (Cmd.isEmpty(kursKey) || login.getSchule()==null) {
			Msg.err("Es wurde keine Schule ausgewählt!",
				"Bite wählen Sie in der Login-Eingabemaske die Schule aus!");
			return;
		}
		registerTempKey = registerCache.addUserRegistration(mailAdress, vorname, nachname, kursKey, pwd);
	}
	
	public void doTeilnehmerRegister() {
		// Without a key nothing happens; an unknown key, for instance one removed by the hourly
		// cache clearing, sends the user back to registrate.jsf.
		if (Cmd.isEmpty(registrationKey)) return;
		UserRegistration reg = registerCache.getCache().getRegistrationMap().get(registrationKey);
		if (reg==null) {
			Msg.err("Registrierungsvorgang fehlerhaft oder zeilich abgelaufen.",
					"Starten sie die Benutzerregistrierung erneut!");
			Login.redirect("registrate.jsf");
			return;
		}
		List<User> users = em.createQuery("select u from User u where u.name = :email",User.class)
				.setParameter("email", reg.getMailAdress())
				.getResultList();
		if (!Cmd.isEmpty(reg.getKursKey()) && login.getSchule()!=null) {
			User u = new User();
			// A known address is enrolled without checking its password; a new user becomes a
			// student with the name, school and encoded password from the cached registration.
			if (users.size()>0) {
				u=users.get(0);
			} else {
				u.setName(reg.getMailAdress());
				u.setNachname(reg.getNachname());
				u.setVorname(reg.getVorname());
				u.setSchule(login.getSchule());
				String pwd=reg.getPwd();
				u.setPasswort("");
				u.setPassword(login.passwordEncoder().encode(pwd));
				u.setIsStudent(true);
			}
			if (!Cmd.isEmpty(reg.getKursKey())){
				// The first LehrerKlasse with this kurskennung decides the class, and the user's
				// school is overwritten with that course teacher's school.
				List<LehrerKlasse> lks = em.createQuery("select lk from LehrerKlasse lk where lk.kurskennung = :kennung")
						.setParameter("kennung", reg.getKursKey())
						.getResultList();
				if (lks.size()==0) {
					Msg.err("Es wurde kein Kurs gefunden!", "Eine Anmeldung ist somit nicht möglich!");
					return;
				}
				LehrerKlasse lk=lks.get(0);
				Klasse k=lk.getKlasse();
				u.setSchule(lk.getUser().getSchule());
				// The SchuelerKlasse is added on both sides, to the user and to the class, with
				// katNr 0.
				SchuelerKlasse sk=new SchuelerKlasse();
				sk.setKurskennung(lk.getKurskennung());
				sk.setUser(u);
				u.getSchuelerKlasses().add(sk);
				sk.setKlasse(k);
				k.getSchuelerKlasses().add(sk);
				sk.setKatNr(0);
			}
			try {
				utx.begin();
				if (u.getId()>0) u = em.merge(u); else em.persist(u);
				utx.commit();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
					//  ignorieren
				}
				Msg.err(e.getMessage(),e.getStackTrace().toString());
				e.printStackTrace();
				return;
			}
			// User neu im Server anmelden
			login.setPwd(reg.getPwd());
			login.setUserName(u.getName());
			login.doLogin();
			Login.redirect("main.jsf");
			return;
		}
		// Kein Kurs oder keine Schule angegeben
		Msg.err("Es wurde keine Schule ausgewählt!",
				"Bite wählen Sie in der Login-Eingabemaske die Schule aus!");
		return;
	}
	
	@Setter
	@Getter
	private LehrerKlasse kurs;
	
	@Setter
	@Getter
	private LehrerKlasse.Kosten kosten;
	
	/**
	 * Stores the chosen course and price option that buy reads later.
	 */
	public void prepareBuy(LehrerKlasse kurs, LehrerKlasse.Kosten kosten) {
		this.kosten=kosten;
		this.kurs=kurs;
	}
	
	/** Lizenz kaufen
	 */
	public void buy() {
		User u = login.getUser();
		// A null or empty key from payLicence counts as failure, and nothing is saved.
		String key=LicenceStudent.payLicence(u, kurs,kosten.getBetrag(), kosten.getTage());
		if (key==null || key.isEmpty()) {
			Msg.err("Lizenz konnte nicht angelegt werden!","");
			return;
		}
		// Licence keys build up as a semicolon-separated string: a stored "A" plus a new "B" gives
		// "A;B".
		key = (u.getLicence()!=null && !u.getLicence().isEmpty()) ? (u.getLicence() + ';' + key) : key;
		u.setLicence(key);
		// User mit der neuen Lizenz speichern
		try {
			utx.begin();
			u = em.merge(u);
			utx.commit();
			// Runs only after a successful commit and passes the whole combined licence string;
			// Login then gets the merged user.
			LicenceStudent.loadLicence(key, u, em);
			login.setUser(u);
			m.init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				//  ignorieren
			}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

}
