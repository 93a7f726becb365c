/*
 * Maps one row of the globalconfig table to a named setting whose value sits in the text column,
 * with typed accessors that encode booleans, ints and doubles into that text and decode them with
 * fallbacks. An entry without a school is global, and one linked to a school belongs to that
 * school. load reads every row into a map keyed first by school id, with -1 for global rows, and
 * then by name. find looks up one entry by name, and updateData writes a name-to-entry map back
 * into the table, adding rows for names not yet stored.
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

/**
 * The persistent class for the config database table.
 * 
 */
@Entity
@Table(name="globalconfig")

@NamedQueries({
	// The find query compares with like, so % or _ in the key act as wildcards, and one key can
	// match several rows.
	@NamedQuery(name="GlobalConfig.findAll", query="SELECT c FROM GlobalConfig c"),
	@NamedQuery(name="GlobalConfig.find", query="SELECT c FROM GlobalConfig c where c.name like :key")
})

public class GlobalConfig implements Serializable,ConfigData {
	private static final long serialVersionUID = 1L;

	@Id 
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	
	// Name is the lookup key in load, find and updateData; in load, a later row with the same name
	// in the same scope replaces an earlier one.
	private String name="";
	
	@Lob
	private String  help="";

	@Lob
	private String  text="";
	
	private ConfigTyp typ=ConfigTyp.TEXT;
	
	private boolean editable;

	private boolean disableSchoolEdit;

	private boolean visible;

	// A null school marks a global entry, which load files under key -1.
	@ManyToOne
	@JoinColumn(name="idSchule")
	private Schule schule;
	
	//******* Methoden *********************************************************************************

	public String getTextShort() {
		try {
			// Returns the first 300 characters, so a 1000-character text gives 300 and a
			// 20-character text comes back whole; a null text throws and yields an empty string.
			return text.substring(0, Math.min(300, text.length()));
		} catch (Exception e) {
			return "";
		}
	}
	
	public GlobalConfig() {
	}

	public GlobalConfig(String name, String text) {
		super();
		this.typ=ConfigTyp.TEXT;
		this.name=name;
		this.text=text;
	}
	

	public GlobalConfig clone() {
		// The copy leaves id at its default 0 and refers to the same Schule object.
		GlobalConfig ret = new GlobalConfig();
		ret.disableSchoolEdit=this.disableSchoolEdit;
		ret.editable = this.editable;
		ret.help = this.help;
		ret.name = this.name;
		ret.schule = this.schule;
		ret.text = this.text;
		ret.typ = this.typ;
		ret.visible = this.visible;
		return ret;
	}

	/**
	 * Lade alle Einträge der config-Tabelle 
	 * @return config-Daten als HashMap indiziert mit schoolID , dann mit Name
	 */
	public static ConcurrentHashMap<Integer,ConcurrentHashMap<String,GlobalConfig>> load(EntityManager em) {
		ConcurrentHashMap<Integer,ConcurrentHashMap<String,GlobalConfig>> conf = new ConcurrentHashMap<Integer, ConcurrentHashMap<String,GlobalConfig>>();
		ConcurrentHashMap<String,GlobalConfig> glob = new ConcurrentHashMap<String, GlobalConfig>();
		// The -1 map is added before the query runs, so it exists even when no global rows are
		// stored.
		conf.put(-1, glob );
		List<GlobalConfig> res = em.createNamedQuery("GlobalConfig.findAll",GlobalConfig.class).getResultList();
		for (GlobalConfig cfg : res) {
			if (cfg.getSchule()==null) glob.put(cfg.name,cfg);
			else {
				// Each school gets its own inner map the first time one of its rows is seen.
				if (!conf.containsKey(cfg.getSchule().getId())) conf.put(cfg.getSchule().getId(), new ConcurrentHashMap<String, GlobalConfig>());
				ConcurrentHashMap<String,GlobalConfig> x = conf.get(cfg.getSchule().getId());
				x.put(cfg.name, cfg);
			}
		}
		return conf;
	}

	public static GlobalConfig find(String key, EntityManager em) {
		// Stays null both when no row matches and when several do.
		GlobalConfig c=null;
		try {
			  c = (GlobalConfig) em.createNamedQuery("GlobalConfig.find")
					.setParameter("key", key)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		} 
		return c;
	}
	
	public static void updateData(ConcurrentHashMap<String,GlobalConfig> daten, EntityManager em) {
	   Vector<String> found = new Vector<String>();
		// Rows are matched by name only, so rows with the same name in several schools all receive
		// the same text; these are managed entities, so the change is written when the persistence
		// context flushes.
		List<GlobalConfig> res = em.createNamedQuery("GlobalConfig.findAll").getResultList();
		for (GlobalConfig cfg : res) {
			if (daten.containsKey(cfg.name)) cfg.text = daten.get(cfg.name).text;
			found.add(cfg.name);
		}
		
		for (String key : daten.keySet()) {
			if (!found.contains(key)) {
				// Only the text comes from the map entry; the new row gets type TEXT, no school
				// and default flags.
				GlobalConfig c = new GlobalConfig(key, daten.get(key).text);
				em.persist(c);
			}
		}
	}

	public void setBoolean(boolean val) {
		text = val?"1":"0";
	}
	
	public boolean getBoolean() {
		// Only the exact text "1" is true; "true", " 1" or "0" give false.
		return text.equals("1");
	}

	public void setInt(int val) {
		text = val+"";
	}
	
	public int getInt() {
		// Text that is not a whole number gives 0, e.g. "12" gives 12 but "12.0" written by
		// setDouble gives 0.
		try { return Integer.parseInt(text); }
		catch(Exception e) { return 0; }
	}
	
	public void setDouble(double val) {
		text = val+"";
	}
	public double getDouble() {
		// Unparsable text gives 0.0; "7" written by setInt reads back as 7.0.
		try { return Double.parseDouble(text); }
		catch(Exception e) { return 0.0; }
	}
	
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the help
	 */
	public String getHelp() {
		return help;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the typ
	 */
	public ConfigTyp getTyp() {
		return typ;
	}

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @return the disableSchoolEdit
	 */
	public boolean isDisableSchoolEdit() {
		return disableSchoolEdit;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return the schule
	 */
	public Schule getSchule() {
		return schule;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param help the help to set
	 */
	public void setHelp(String help) {
		this.help = help;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @param typ the typ to set
	 */
	public void setTyp(ConfigTyp typ) {
		this.typ = typ;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @param disableSchoolEdit the disableSchoolEdit to set
	 */
	public void setDisableSchoolEdit(boolean disableSchoolEdit) {
		this.disableSchoolEdit = disableSchoolEdit;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @param schule the schule to set
	 */
	public void setSchule(Schule schule) {
		this.schule = schule;
	}
	
	
}
