/*
 * Stores user configuration entries as name/text rows and moves them between the database and an
 * in-memory map keyed by name. load reads every row into a map. find looks up one row by name.
 * updateData writes a map back: it overwrites the text of rows whose names already exist and
 * persists new rows for the remaining keys. Each new entry gets type TEXT and no user.
 */
package daten.database;

import at.letto.data.dto.enums.ConfigTyp;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

@Entity
@Table(name = "configuser")
@NamedQueries(
		{@NamedQuery(name = "ConfigUser.findAll", query = "SELECT c FROM ConfigUser c"),
				@NamedQuery(name = "ConfigUser.find", query = "SELECT c FROM ConfigUser c where c.user = :user") })
public class ConfigUser implements Serializable, ConfigData {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Defaults to an empty string, so the name and text of an entry built with the no-argument
	// constructor are never null.
	private String name="";

	@Lob
	private String text="";

	private ConfigTyp typ = ConfigTyp.TEXT;

	@ManyToOne
	private User user;


	public ConfigUser() {}

	public ConfigUser(String name, String text) {
		this.typ = ConfigTyp.TEXT;
		this.name = name;
		this.text = text;
	}

	// All rows are loaded regardless of user. When two rows share a name, the one read later
	// replaces the earlier one in the map.
	public static ConcurrentHashMap<String, ConfigUser> load(EntityManager em) {
		ConcurrentHashMap<String, ConfigUser> conf = new ConcurrentHashMap<>();
		List<ConfigUser> res = em.createNamedQuery("ConfigUser.findAll").getResultList();
		for (ConfigUser cfg : res) {
			conf.put(cfg.name, cfg);
		}
		return conf;
	}

	// The query matches on name, not on user. It returns null when no row matches or when more
	// than one row matches.
	public static ConfigUser find(String key, EntityManager em) {
		ConfigUser c = null;
		try {
			c = (ConfigUser) em.createQuery("SELECT c FROM ConfigUser c where c.name = :key").setParameter("key", key).getSingleResult();
		} catch(NoResultException | NonUniqueResultException e){
		}
		return c;
	}

	// Text changes are made on the entities returned by the query, so they reach the database only
	// if those entities are managed and the persistence context is flushed or committed. Rows
	// whose names are missing from the map are left untouched.
	public static void updateData(ConcurrentHashMap<String, ConfigUser> daten1, EntityManager em) {
		// setze die neuen Daten ein und erzeuge neue Einträge
		Vector<String> found = new Vector<>();
		List<ConfigUser> res = em.createNamedQuery("ConfigUser.findAll").getResultList();
		for (ConfigUser cfg : res) {
			// ein vorhandener Eintrag muss aktualisiert werden
			if (daten1.containsKey(cfg.name)) cfg.text = daten1.get(cfg.name).text;
			found.add(cfg.name);
		}
		// alle nicht vorhandenen Einträge müssen ebenfalls geschrieben werden
		for (String key : daten1.keySet()) {
			// Keys found in neither the map nor the database become new rows. The user stays unset
			// and the type is TEXT.
			if (!found.contains(key)) {
				ConfigUser c = new ConfigUser(key, daten1.get(key).text);
				em.persist(c);
			}
		}
	}

	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public ConfigTyp getTyp() {
		return typ;
	}

	public User getUser() {
		return user;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTyp(ConfigTyp typ) {
		this.typ = typ;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
