package letto.config.application;
import at.letto.data.dto.enums.ConfigTyp;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;

import daten.database.Abteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.GlobalConfig;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.TestDetail;
import daten.database.User;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.login.Login;
import lombok.Getter;
import lombok.Setter;
import org.primefaces.PrimeFaces;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	public static String restKey = "";

	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	@Getter
	@Setter
	private String key = "";

	@Getter
	@Setter
	private String insKey;

	@Getter
	@Setter
	private List<Schule> schulen=new ArrayList<>();

	@Getter
	@Setter
	private Schule selSchule;

	@Getter
	@Setter
	private User adminSelSchule;

	@Getter
	@Setter
	private List<BeurteilungsartGlobal> onlineTests;

	@Getter
	@Setter
	private String schulImage="";

	@Getter
	@Setter
	private boolean tempPasswort;

	String msg = "";

	public void updateFilesToTestDetail(File[] files) {
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) {
				String filename = file.getName();
				// Matches "_digits_" runs. The trailing underscore is consumed, so in "a_12_34_b"
				// only 12 is tried, because 34 has no leading underscore left.
				Pattern r = Pattern.compile("\\_(\\d+)\\_");
				Matcher m = r.matcher(filename);
				boolean found = false;
				while (m.find()) {
					try {
						int idTestDetail = Integer.parseInt(m.group(1));
						TestDetail td = em.createNamedQuery("TestDetail.find", TestDetail.class).setParameter("id", idTestDetail).getSingleResult();
						String user = td.getTestVersuch().getUser().getName();
						// A numeric group counts only if the file name also contains the owner's
						// user name. Failed lookups and ints out of range fall to the empty catch,
						// and the next number is tried.
						if (filename.contains(user)) {
							System.out.println(idTestDetail + " - " + filename);
							found = true;
							try {
								// The path is added before the transaction starts. The merge then
								// writes it together with any other pending changes on td.
								td.getFiles().add(file.getAbsolutePath());
								utx.begin();
								td = em.merge(td);
								utx.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					} catch (Exception ignored) {
					}
				}
				if (!found) System.out.println("NOT FOUND: " + file.getAbsolutePath());
			} else {
				updateFilesToTestDetail(file.listFiles());
			}
		}
	}

	public BeurteilungsartGlobal getNonTest() {
		for (BeurteilungsartGlobal bew : onlineTests) {
			// Returns the first online assessment with zero allowed attempts, or null. onlineTests
			// must have been set.
			if (bew.getErlaubteVersuche() == 0&&bew.isOnline()) return bew;
		}
		return null;
	}

	public void initSchulTypen() {
		setSchultypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
	}
	public void initSchulen() {
		int pos = -1;
		try {
			// The selection is restored by index, so after the reload it points to whatever school
			// is now at that position.
			pos = schulen.indexOf(selSchule);
		} catch (Exception ignored) {}
		// Schools whose name starts with "#" are hidden from the list.
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList().stream().filter(s->!s.getName().startsWith("#")).collect(Collectors.toList());
		// With no schools left, an unsaved empty Schule is selected so the form still has a
		// target.
		selSchule = schulen.size()>0 ? schulen.get(0) : new Schule();
		if (pos>=0&&schulen.size()>pos) selSchule = schulen.get(pos);
	}

	public void changeSchule() {
		List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule", User.class)
				.setParameter("schule", selSchule)
				.getResultList();
		if (admins.size()==0) {
			// With no admin found, a blank user is bound, and it is only created when it is saved.
			adminSelSchule = new User();
		} else {
			adminSelSchule = admins.get(0);
		}
		tempPasswort = false;
		schulImage = em.createQuery("SELECT c.text FROM GlobalConfig c where c.schule = :schule and c.name = :name", String.class)
				.setParameter("name", "image").setParameter("schule", selSchule).getResultList().stream().findFirst().orElse("");
	}

	public void saveAdmin() {
		try {
			utx.begin();
			// The same encoded value becomes both the password and the temporary password, and the
			// plain field is cleared before the merge.
			String pwd = Login.passwordEncoder().encode(adminSelSchule.getPasswort());
			adminSelSchule.setPassword(pwd);
			adminSelSchule.setTempPasswort(pwd);
			adminSelSchule.setPasswort("");
			adminSelSchule.setSchule(selSchule);
			adminSelSchule.setIsAdmin(true);
			adminSelSchule = em.merge(adminSelSchule);
			utx.commit();
			Msg.info("Administratordaten wurden gespeichert", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void newSchule() {
		selSchule = new Schule();
		adminSelSchule = new User();
		schulImage = "";
		tempPasswort = false;
	}

	public void deleteSchule(Schule s) {
		// The school is reloaded by id first, so the removal works on the current database state
		// rather than the form copy.
		s = Schule.find(s.getId(), em);
		try {
			utx.begin();
			s = em.merge(s);
			em.remove(s);
			utx.commit();
			init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public static boolean isEmpty(String txt) {
		if (txt==null||txt.isEmpty()) return true;
		else return false;
	}

	public void setParam(String key, String val, Schule schule) {
		GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule = :schule and c.name = :name", GlobalConfig.class)
				.setParameter("name", key).setParameter("schule", schule).getResultList().stream().findFirst().orElse(null);
		if (glob==null) {
			glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule is null and c.name = :name", GlobalConfig.class)
					.setParameter("name", key).getResultList().stream().findFirst().orElse(null);
			if (glob == null) return;
			// No school row exists, so the global default is copied. Id 0 makes the merge insert a
			// new school row. Without a global default nothing is stored.
			glob = glob.clone();
			glob.setId(0);
			glob.setSchule(schule);
		}
		try {
			glob.setText(val);
			utx.begin();
			glob = em.merge(glob);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}

	public void saveSchule() {
		PrimeFaces.current().executeScript("PF('schulDialog').hide(); ");
		if (selSchule == null) return;
		try {
			BaseAdminService adminService = new BaseAdminService(restKey.trim());
			SchuleDTOL ret = adminService.getSchule(selSchule, true);
			String msg = "";
			switch (ret.getReststatus().getReststatus()) {
				case OK:
				case CREATED:
					// This must be read before the merge below, because merging a new school gives
					// it its id.
					boolean newSchool = selSchule.getId()==0;
					String lizenz = ret.getCurrentLicense();
					utx.begin();
					// make sure, that there is an "Abteilung" define
					if (selSchule.getAbteilungs().size()==0) {
						Abteilung a = new Abteilung();
						a.setName(selSchule.getName());
						// The short name is the first five characters of the name: "Gymnasium"
						// gives "Gymna", and "HTL" stays "HTL".
						a.setKurzBezeichnung(a.getName().substring(0, Math.min(5, a.getName().length())));
						a.setSchule(selSchule);
						selSchule.getAbteilungs().add(a);
					}
					selSchule = em.merge(selSchule);
					String pwd = adminSelSchule.getTempPasswort();
					// The encoded value goes to the temporary password when tempPasswort is set,
					// otherwise to the real one. An empty entry keeps the stored passwords.
					if (!isEmpty(pwd)) {
						pwd = Login.passwordEncoder().encode(pwd);
						adminSelSchule.setPasswort("");
						if (tempPasswort) adminSelSchule.setTempPasswort(pwd);
						else adminSelSchule.setPassword(pwd);
					}
					adminSelSchule.setSchule(selSchule);
					adminSelSchule.setIsAdmin(true);
					adminSelSchule = em.merge(adminSelSchule);
					utx.commit();
					// Image-Werte in der GlobalConfig:
					setParam("image", schulImage, selSchule);
					setParam("schulname", selSchule.getName(), selSchule);

					boolean ap = false, dir = false;
					for (MitarbeiterDTOL ma : ret.getMitarbeiterList()) {
						// Matching is case-insensitive on the position prefix. The first match per
						// role is updated, and later matches are updated as well.
						if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("letto")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getEmail().trim().length()>0) {
								person.setEmail(selSchule.getEmail());
							}
							if (selSchule.getAnsprechpartner().trim().length()>0) {
								person.setNachname(selSchule.getAnsprechpartner());
							}
							ap = true;
						} else if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("direktor")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getDirektor().trim().length()>0) {
								person.setNachname(selSchule.getDirektor());
							}
							dir = true;
						}
					}
					// A contact entry is appended only when none came back from the service and a
					// name is filled in. Each append grows the array by one.
					if (!ap&&selSchule.getAnsprechpartner().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Letto Verantwortlicher");
						ma.getPersonDTO().setNachname(selSchule.getAnsprechpartner());
						ma.getPersonDTO().setEmail(selSchule.getEmail());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					if (!dir&&selSchule.getDirektor().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Direktor");
						ma.getPersonDTO().setNachname(selSchule.getDirektor());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					// store new schuleDTO with letto data
					ret.getSchuleDTO().setIdschuleletto(selSchule.getId());
					ret.getSchuleDTO().setInfo(selSchule.getInfo());
					adminService.updateSchule(ret);
					Conf.setLizenz(lizenz,selSchule);
					if (newSchool) {
						// store school name in config data
						set("schulname",selSchule.getName(),false,false,"Schulbezeichnung, die links oben im Hauptfenster angezeigt wird",true,selSchule,false);
					}
					init();
					PrimeFaces.current().executeScript("PF('schulDialog').hide();");
					break;
				case NOTFOUND:
				case DELETED:
				case FORBIDDEN:
				case INKONSISTENT:
				case NOCONNECTION:
				case RESTKEYFAIL:
				case UNDEFINED:
				case UNIQUEFAIL:
				case UPDATED:
					// For every status other than OK and CREATED nothing is written to the
					// database, and the dialog stays closed from the first script call.
					msg = ret.getReststatus().getReststatus()+": "+ret.getReststatus().getMessage();
					Msg.err(msg, "");
					break;
			}

		} catch (Exception e) {
			// If the failure comes after the commit, rollback throws IllegalStateException, which
			// is ignored.
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void set(String key, Object obj, boolean edit, boolean visible, String help) {
		set(key, obj, edit, visible, help, false);
	}

	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init) {
		set(key, obj, edit, visible, help, init, null, false);
	}

	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
		if (schule != null&&onlyGlobal) {
			Msg.err("Globale Parameter dürfen keiner Schule zugeordnet sein!", "");
			return;
		}
		ConfigTyp typ = null;
		String data = null;
		if (obj!=null) {
			switch (obj.getClass().getSimpleName()) {
				case "Double":
					typ = ConfigTyp.DOUBLE;
					data = Double.toString((Double)obj);
					break;
				case "Integer":
					typ = ConfigTyp.INT;
					data = Integer.toString((Integer)obj);
					break;
				case "String":
					typ = ConfigTyp.TEXT;
					data = (String)obj;
					break;
				case "Boolean":
					typ = ConfigTyp.BOOLEAN;
					data = (boolean)obj==true ? "1" : "0";
					break;
			}
		}
		GlobalConfig toSave = get(key, schule);

		// get may fall back to the global entry. A school-scoped call must then create its own row
		// instead of overwriting the global one.
		if (schule != null&&toSave != null) {				// if there is an entry with key, but not for schule, then toSave cannot used
			if (toSave.getSchule()==null) toSave=null;
		}
		if (toSave != null) {
			if (help != null) toSave.setHelp(help);

			// With init set, or with a type other than Double, Integer, String or Boolean, an
			// existing entry keeps its value and only its help text changes.
			if (data != null && !init && toSave != null) {
				toSave.setText(data);
				toSave.setEditable(edit);
				toSave.setVisible(visible);
				toSave.setTyp(typ);
			}
		} else {
			toSave = new GlobalConfig();
			toSave.setText(data);
			toSave.setName(key);
			toSave.setTyp(typ);
			toSave.setEditable(edit);
			toSave.setVisible(visible);
			toSave.setSchule(schule);
			if (help != null) toSave.setHelp(help);
		}
		// This is applied on both paths, so every call resets the flag to onlyGlobal.
		toSave.setDisableSchoolEdit(onlyGlobal);
		save(toSave);
	}

	public void remove(String key) {

	}

	public static boolean eq(double z1, double z2) {
		// The tolerance is absolute, so eq(1.0, 1.000009) is true and eq(1.0, 1.00002) is false.
		return Math.abs(z1-z2)<0.00001;
	}

	public void initMaxima() {
	}

	public void save(GlobalConfig c) {
		if (c==null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			// The cache is only updated after a successful commit, so a failed save leaves it
			// unchanged.
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void delete(GlobalConfig c) {
		try {
			utx.begin();
			c = em.merge(c);
			em.remove(c);
			utx.commit();
			remove(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void changeHelp(Schule schule) {
		GlobalConfig c = get(key, schule);
		if (c==null) {
			Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		String help = insKey;
		c.setHelp(help);
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", "");
			ex.printStackTrace();
		}
	}

	public void insert(Schule schule) {
		String key = insKey;
		// -1 is the cache key for global entries. A map for that key must already exist in conf.
		Integer schuleId = schule == null ? -1 : schule.getId();

		GlobalConfig c = conf.get(schuleId).get(key);
		if (c != null) {
			Msg.err("Dieser Eintrag existiert schon!", "Bitte wählen Sie einen anderen Eintrag aus.");
			return;
		}
		c = new GlobalConfig(key, "");
		c.setSchule(schule);
		try {
			utx.begin();
			em.persist(c);
			utx.commit();
			conf.get(schuleId).put(key, c);
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void addSchultyp(SchulTyp typ) {
		// This changes the selection in memory only; it is persisted by saveSelSchule or
		// saveSchule.
		if (!selSchule.getSchulTypen().contains(typ)) {
			selSchule.getSchulTypen().add(typ);
		}
	}

	// removes the SchulTyp from the selected school
	public void delSchultyp(SchulTyp typ) {
		try {
			utx.begin();
			// Merging first makes the removal apply to the managed instance. The inverse side is
			// only updated in memory after the commit.
			selSchule = em.merge(selSchule);
			selSchule.getSchulTypen().remove(typ);
			selSchule = em.merge(selSchule);
			utx.commit();
			typ.getSchulen().remove(selSchule);
			schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void saveSelSchule() {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			utx.commit();
			schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String getImage(String img) {
		// img must already be base64; it is placed into the src attribute unchanged.
		return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
	}
}
