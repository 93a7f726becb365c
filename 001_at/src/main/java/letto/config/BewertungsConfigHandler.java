/*
 * Session-scoped JSF bean behind the grading-scheme pages. It keeps the user's schemes, the global
 * grading kinds and the group definitions loaded in init, plus the selected scheme, grading kind
 * and grade that the pages edit. Almost every action opens the UserTransaction, merges, persists
 * or removes entities, commits, and then puts the managed copies back into the selection fields
 * and lists (mostly through setSelSchema), so the page shows what was written. On failure it rolls
 * back and reports through Msg or the stack trace. Schemes can also be turned into XMLEncoder text
 * or Base64 Java serialization and back, and factory defaults come from the factorySetting
 * configuration entry.
 */
package letto.config;

import at.letto.beurteilung.repository.BeurteilungsConfigRepo;
import at.letto.data.dto.enums.AnzeigeKatalog;

import daten.database.BeurtGruppe;
import daten.database.BeurtGruppenDef;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Bewertungen;
import daten.database.User;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;

import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

@Named("bewert")
@SessionScoped
public class BewertungsConfigHandler implements Serializable {

	private static final long serialVersionUID = -8241167112512839392L;

	/**
	 * Container-managed persistence context; writes made between utx.begin and utx.commit reach
	 * the database on commit.
	 */
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;
	@Inject
	private moodle m;
	@Inject
	private ConfigApplication confAppl;
	
	/**
	 * Schemes returned by the named query for the logged-in user; setSelSchema swaps entries equal
	 * to the selection for the selected instance.
	 */
	private List<BeurteilungsConfig> beurteilungsSchemen;
	/**
	 * Selected scheme; stays null if init finds no default, and is set to null again by
	 * deleteSchema.
	 */
	private BeurteilungsConfig selSchema;
	/**
	 * Selected grading kind inside selSchema; cleared whenever another scheme is chosen or the
	 * scheme is deleted or cloned.
	 */
	private Beurteilungsart selBeurteilungsart;
	private BeurteilungsartGlobal selGlobaleBeurteilungsart;
	private Bewertungen selBewertung;
	/**
	 * Global grading kinds; reloaded after every global add or delete, reused by the factory
	 * reset, and its first entry is the default kind in insertBeurteilungsart.
	 */
	private List<BeurteilungsartGlobal> beurteilungsarten;
	/**
	 * Group definitions shared by all schemes; changeSchema() adds one group per definition to the
	 * selected scheme.
	 */
	private List<BeurtGruppenDef> beurteilungsGruppen;

	@PostConstruct
	public void init() {
		// Runs once per session before any action, so every other method can rely on these lists
		// being non-null.
		beurteilungsSchemen=em.createNamedQuery("BeurteilungsConfig.findUser",BeurteilungsConfig.class).setParameter("user",login.getUser()).getResultList();
		beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll",BeurteilungsartGlobal.class).getResultList();
		beurteilungsGruppen = em.createQuery("select b from BeurtGruppenDef b",BeurtGruppenDef.class).getResultList();
		try {
			// Admits default schemes of this user and global ones (user null) and takes the first
			// row in the query's order; with no default at all, get(0) throws, the catch swallows
			// it and selSchema stays unset.
			setSelSchema(em.createQuery("select b from BeurteilungsConfig b where b.defaultSchema = true and (b.user = :u or b.user = null) order by b.user desc",BeurteilungsConfig.class)
					  	.setParameter("u",login.getUser()).getResultList().get(0));
		}catch(Exception e) {}		
	}
	
	/**
	 * Löscht alle bisherigen Beurteilungsschemen und Beurteilungsgruppen
	 * Erzeugt Default-Settings aus dem Konfigurationseintrag factorySetting
	 */
	public void resetToFactoryDefaultSchema() {
		// Default-Schemen aus factorySetting laden
		String factory = Conf.Get("factorySetting");
		// The setting is parsed before anything is deleted, so an unreadable setting stops here
		// with a message and all existing schemes stay.
		BeurteilungsConfig schema = loadConfigFromXml(factory);
		if(schema==null) {
			Msg.err("Schema konnte nicht geladen werden!", "Korrigieren Sie bitte den Eintrag in der konfiguration unter factorySettings.");
			return;
		}
	
		// altes Schema löschen
		beurteilungsSchemen = em.createQuery("SELECT b FROM BeurteilungsConfig b",BeurteilungsConfig.class).getResultList();
    	try {
			utx.begin();
			// Beurteilungsart = NULL für alle Tests, da alle Schemen gelöscht werden (wie in deleteSchema)
			em.createQuery("update Test t set t.beurteilungsart = null").executeUpdate();
			Iterator<BeurteilungsConfig> i = beurteilungsSchemen.iterator();
			while(i.hasNext()) {
				schema = i.next();
				// remove needs a managed instance, so each scheme is merged first; i.remove also
				// empties the session list as the rows go.
				schema = em.merge(schema); 
				em.remove(schema);
				i.remove();
			}
			em.flush(); // the database deletes the schemas' groups before their definitions go
			// Removes the definitions held in the session list, i.e. those loaded by init plus
			// ones added in this session.
			Iterator<BeurtGruppenDef> i2 = beurteilungsGruppen.iterator();
			while(i2.hasNext()) {
				BeurtGruppenDef bg = i2.next();
				bg=em.merge(bg);
				em.remove(bg);
				i2.remove();
			}
			// One commit covers the test update and all removes; if any step fails, all of it is
			// rolled back, yet the method still goes on to create the factory scheme.
			utx.commit();
		}catch(Exception e) {
			try {
				utx.rollback();
			}catch(Exception e1) {}
			e.printStackTrace();
		}
    	
    	// neuen Beurteilungsschemen mit den Einstellungen der Factory anlegen
		factory = Conf.Get("factorySetting");
		// Parsed a second time because the variable from the first parse was reused as the loop
		// variable above; this gives a fresh object graph to persist.
		selSchema = loadConfigFromXml(factory);
		// Each kind's group definition and global kind are replaced by an equal entity already in
		// the list (contains and indexOf use equals); otherwise they are persisted in their own
		// transaction and added to the list, so a later kind with an equal one reuses it instead
		// of persisting a second copy.
		for(Beurteilungsart ba : selSchema.getBeurteilungsarten()) {
			if(ba.getBeurtGruppe()!=null) {
				if(beurteilungsGruppen.contains(ba.getBeurtGruppe().getBeurtGruppenDef())) {
					int pos = beurteilungsGruppen.indexOf(ba.getBeurtGruppe().getBeurtGruppenDef());
					ba.getBeurtGruppe().setBeurtGruppenDef(beurteilungsGruppen.get(pos));
				} else {
					try {
						utx.begin();
						em.persist(ba.getBeurtGruppe().getBeurtGruppenDef());
						utx.commit();
						beurteilungsGruppen.add(ba.getBeurtGruppe().getBeurtGruppenDef());
					}catch(Exception e) {
						try {
							utx.rollback();
						}catch(Exception e1) {}
						e.printStackTrace();
					}
				}
			}
			if(beurteilungsarten.contains(ba.getBeurteilungsart())) {
				int pos = beurteilungsarten.indexOf(ba.getBeurteilungsart());
				ba.setBeurteilungsart(beurteilungsarten.get(pos));
			} else {
				try {
					utx.begin();
					em.persist(ba.getBeurteilungsart());
					utx.commit();
					beurteilungsarten.add(ba.getBeurteilungsart());
				}catch(Exception e) {
					try {
						utx.rollback();
					}catch(Exception e1) {}
					e.printStackTrace();
				}
			}
		}
		try {
			utx.begin();
			// The scheme is persisted last, once the definitions and global kinds it refers to are
			// managed.
			em.persist(selSchema);
			utx.commit();
		}catch(Exception e) {
			try {
				utx.rollback();
			}catch(Exception e1) {}
			e.printStackTrace();
		}
		// Clears the selection so that init reloads the lists and picks the new default scheme.
		selSchema = null;
		init();
	}

	/**
	 * Reads only the first object of the XMLEncoder text; a null argument throws at getBytes, and
	 * a root object of another type throws ClassCastException to the caller.
	 */
	public BeurteilungsConfig loadConfigFromXml(String xml) {
		InputStream fis = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		XMLDecoder decoder = new XMLDecoder(fis);
		BeurteilungsConfig erg = null;
		try {
			erg = (BeurteilungsConfig)decoder.readObject();
		} catch (ArrayIndexOutOfBoundsException e) {
			// an empty or unreadable setting holds no schema
		}
		// Closing the decoder before the stream.
		decoder.close();
		try {
			fis.close();;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return erg;
	}

	/**
	 * Looks up the scheme through the repository; an unknown id passes null on, so nothing is
	 * selected.
	 */
	public void changeSchema(int idSchema) {
		BeurteilungsConfigRepo beurteilungsConfigRepo = new BeurteilungsConfigRepo(em,utx);
		BeurteilungsConfig schema = beurteilungsConfigRepo.findById(idSchema).orElse(null);
		changeSchema(schema);
	}

	/**
	 * Stores the selection, records the view together with this method name and argument through
	 * m, then makes the browser reload the page so it renders with the new scheme.
	 */
	public void changeSchema(BeurteilungsConfig beurtConf) {
		selSchema = beurtConf;
		m.setViewName("config/beurteilungsart","main","BewertungsConfigHandler","changeSchema",new Object[]{beurtConf});
		PrimeFaces.current().executeScript("location.reload();");
	}

	/**
	 * Serializes the scheme's bean properties as XMLEncoder text, the form read back by
	 * loadConfigFromXml.
	 */
	public String getSchemaAsXML(BeurteilungsConfig schema) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(bos);
		// Encoding errors are only printed, so encoding goes on and the text can lack properties
		// that failed.
		encoder.setExceptionListener(new ExceptionListener() {
		  public void exceptionThrown(Exception e) {
		    System.out.println("Exception! :"+e.toString());
		  }      
		});
		encoder.writeObject(schema);
		// close writes the closing tags, so bos holds the complete document only after it.
		encoder.close();
		try {
			String erg = bos.toString(StandardCharsets.UTF_8.name());
			bos.close();
			return erg;
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}			
	}
	
	/**
	 * Java-serializes the whole scheme graph and Base64-encodes the bytes; loadBeurteilungsConfig
	 * reverses this.
	 */
	public String getSchemaAsString(BeurteilungsConfig schema) {
        try {
        	String load="";
        	for(Beurteilungsart ba : schema.getBeurteilungsarten()) {
        		for(Bewertungen bew : ba.getBewertungen()) {
        			load+=bew.getText();        			
        		}
        	}
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(schema);
			byte[] ret = Base64.getEncoder().encode(bos.toByteArray());			
			String schemaString = new String(ret);
			os.close();
			return schemaString;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return "";
	}	
	
	/**
	 * Inverse of getSchemaAsString; bad Base64, a stream that cannot be read or a wrong class
	 * gives null after printing the trace.
	 */
	public BeurteilungsConfig loadBeurteilungsConfig(String serialInfo) {
        try {
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.getDecoder().decode(serialInfo));
			ObjectInputStream oInputStream = new ObjectInputStream(bis);
			BeurteilungsConfig restored = (BeurteilungsConfig) oInputStream.readObject();	
			oInputStream.close();
			return restored;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return null;
	}

	/**
	 * Reloads the selected scheme and makes sure it has a group for every group definition.
	 */
	public void changeSchema() {
		selBeurteilungsart=null;
		selBewertung=null;
		// Evicting the shared cache makes the following query read the row from the database
		// instead of a cached copy; getSingleResult throws if the scheme no longer exists.
		em.getEntityManagerFactory().getCache().evictAll();
		if(selSchema!=null)	setSelSchema(em.createQuery("select c from BeurteilungsConfig c where c.id = :id",BeurteilungsConfig.class).setParameter("id",selSchema.getId()).getSingleResult());
		if(selSchema==null)	return;
		List<BeurtGruppe> gruppen = selSchema.getBeurtGruppen();
		boolean changed = false;
		// Adds a group with weight 1 for each definition the scheme lacks: with definitions A, B,
		// C and groups for A and C only, one group for B is added and changed becomes true.
		for(BeurtGruppenDef bg : beurteilungsGruppen) {
			boolean found = false;
			for(BeurtGruppe g : gruppen) {
				// Groups without a definition never match, and matching uses equals of the
				// definition.
				if(g.getBeurtGruppenDef()!=null && g.getBeurtGruppenDef().equals(bg)) {
					found = true; 
					break;
				}
			}
			if(!found) {
				BeurtGruppe ins = new BeurtGruppe();
				ins.setBeurtGruppenDef(bg);
				ins.setGewichtung(1d);
				
				gruppen.add(ins);
				// Sets the back-reference as well as adding the group to the scheme's list.
				ins.setBeurteilungsConfig(selSchema);
				changed = true;
			}
		}
		// The Base64 form is printed and written to /tmp/defSchem.txt; Files.write with no options
		// creates or overwrites the file on each call.
		String x = getSchemaAsString(selSchema);
		System.out.println(x);
		try {
			Files.write(Paths.get("/tmp/defSchem.txt"), x.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Saves only when groups were added; otherwise nothing is written.
		if(changed) saveSchema();
	}
	
	/**
	 * Copies the selected scheme: an admin's copy is global (user null), anyone else's belongs to
	 * that user; the name gets the suffix _Kopie.
	 */
	public void cloneSchema() {
		User u = login.isAdmin()?null:login.getUser();
		BeurteilungsConfig newConf = selSchema.clone(u);
		newConf.setName(selSchema.getName()+"_Kopie");
		try {
			utx.begin();
			// merge returns the managed copy with its generated id, which becomes the selection
			// below.
			newConf = em.merge(newConf);
			utx.commit();
		}catch(Exception e) {
			try {
				utx.rollback();
			}catch(Exception e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}	
		// init reloads the list first so that setSelSchema can swap in the new copy; if the commit
		// failed, the unsaved clone is still selected.
		init();
		setSelSchema(newConf);
		selBeurteilungsart=null;
		selBewertung=null;		
	}

	/**
	 * Builds an XML document with a letto root element carrying the file version and database
	 * info, lets the scheme write its own elements inside it, and offers the result as download
	 * schema.lto.
	 */
	public void exportXML() {
		Vector<String> xml = new Vector<>();
		String DatabaseInfo = "sql";
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1 + "\" databaseinfo=\"" + DatabaseInfo + "\">\n");
		selSchema.toXML(xml,1,new XMLconfig());
		xml.add("</letto>\n");
		String outXML="";
		for(String s : xml) {
			outXML+=s;
		}
		Tools.downloadString(outXML, "schema.lto", Tools.ExportTyp.xml);
	}
	
	public void importXML(FileUploadEvent event) {}
	
	/**
	 * Saves, then reloads the list so it shows the new name, and selects the scheme again by id;
	 * if it is gone, get(0) throws, the catch swallows it and the old selection stays.
	 */
	public void changeName() {
		saveSchema();
		beurteilungsSchemen=em.createNamedQuery("BeurteilungsConfig.findUser",BeurteilungsConfig.class).setParameter("user",login.getUser()).getResultList();
		try {
			setSelSchema(em.createQuery("select b from BeurteilungsConfig b where b.id = :id",BeurteilungsConfig.class)
					  	.setParameter("id", selSchema.getId()).getResultList().get(0));
		}catch(Exception e) {}	
	}
	
	public void saveSchema() {
		try {
			utx.begin();
			// the grading kinds merge their schema too (CascadeType.MERGE): they must hold this one, not a copy loaded with them
			selSchema.getBeurteilungsarten().forEach(ba -> ba.setBeurteilungsConfig(selSchema));
			// The merged graph replaces the detached one; the loops below then replace the
			// selected kind and grade by their equal members in that graph, so later edits change
			// the managed objects.
			setSelSchema(em.merge(selSchema)); 
			utx.commit();
			for(Beurteilungsart ba : selSchema.getBeurteilungsarten()) {
				if(ba.equals(selBeurteilungsart)) {
					selBeurteilungsart=ba;
					break;
				}
			}
			if(selBeurteilungsart!=null) {
				for(Bewertungen bew : selBeurteilungsart.getBewertungen()) {
					if(bew.equals(selBewertung)) {
						selBewertung=bew;
						break;
					}
				}
			}
		}catch(Exception e) {
			try {
				utx.rollback();
			}catch(Exception e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}		
	}

	// setzt das gewählte Schema als Default-Schema
	// Liste der Schemen wird nicht erneuert
	public void setDefaultSchema() {
		// The page has already toggled the flag, so false here means the user unchecked it; a
		// global scheme keeps its flag, because the global default may only move by choosing
		// another scheme.
		if(!selSchema.isDefaultSchema() && selSchema.getUser()==null) {
			Msg.warn("Das globale Default-Schema kann nicht deaktiviert werden.", "Wählen Sie ein anderes Schema aus und klicken dann auf Default!");
			selSchema.setDefaultSchema(true);
			return;
		}
		// bisherige Default-Schemen zurücksetzen
		if(selSchema.isDefaultSchema()) {
			// Bulk update in the scheme's scope, global or the logged-in user's; it also clears
			// the selected scheme's row, and saveSchema below then writes it back with the flag
			// set. Example: S1 is default and S2 gets checked; the update sets both to false and
			// the merge sets S2 to true.
			try {
				utx.begin();
				if(selSchema.getUser()==null) {
					em.createQuery("update BeurteilungsConfig set defaultSchema = false where user is null").executeUpdate();
				} else {
					em.createQuery("update BeurteilungsConfig set defaultSchema = false where user = :user").setParameter("user",login.getUser()).executeUpdate();
				}
				utx.commit();
			}catch(Exception e) {
				try {
					utx.rollback();
				}catch(Exception e1) {}
				Msg.err(e.getMessage(),e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		saveSchema();
	}
	
	public void changeBewertung() {
	}

	public void saveBeurteilungen() {
	}

	/**
	 * init runs after the delete, then setSelSchema(null) clears the default that init may have
	 * chosen, so the page ends with no scheme selected.
	 */
	public void deleteSchema() {
		deleteSchema(selSchema);
		init();
		setSelSchema(null);
		selBeurteilungsart=null;
		selBewertung=null;
	}
	
	/**
	 * Tests using any of the scheme's grading kinds lose that reference in the same transaction as
	 * the removal, so both happen or neither does.
	 */
	public void deleteSchema(BeurteilungsConfig bc) {
		try {
		// Beurteilungsart = NULL für alle Test, die diese Beurteilungart benützen
			utx.begin();
			em.createQuery("update Test t set t.beurteilungsart = null where t.id in (select t.id from Test t join t.beurteilungsart ba where ba in :ba) ").setParameter("ba",bc.getBeurteilungsarten()).executeUpdate();
			bc = em.merge(bc); 
			em.remove(bc);
			utx.commit();
		}catch(Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Saves a grade edited in a table cell; the row object is the edited grade.
	 */
	public void onEdit(CellEditEvent event) {
		Bewertungen b = (Bewertungen)((DataTable)event.getComponent()).getRowData();
		try {
			utx.begin();
			b = em.merge(b);	
			// the grading kind merges its schema too (CascadeType.MERGE): it must hold the shown one, not a copy loaded with it
			selBeurteilungsart.setBeurteilungsConfig(selSchema);
			selBeurteilungsart = em.merge(selBeurteilungsart);
			// The schema is taken from the merged kind, so the selection holds the managed graph
			// after the commit.
			setSelSchema(selBeurteilungsart.getBeurteilungsConfig());
			utx.commit();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes the selected kind and takes its schema from the merged result.
	 */
	public void saveCurrentBeurteilungsart() {
		try {
			utx.begin();
			selBeurteilungsart = em.merge(selBeurteilungsart);
			setSelSchema(selBeurteilungsart.getBeurteilungsConfig());
			utx.commit();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
	}

	/**
	 * The grade leaves the kind's list only after a successful commit; remove finds the entry by
	 * equals, since b is now the managed copy. If the rollback fails, only that message is shown.
	 */
	public void loeschen(Bewertungen b) {
		try {	
			utx.begin();
			b = em.merge(b);
			em.remove(b);
			utx.commit();
			selBeurteilungsart.getBewertungen().remove(b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der Bewertung", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Löschen der Bewertung", e.getMessage());	
			e.printStackTrace();
		}		
	}
	
	/**
	 * The kind leaves the in-memory list before the transaction, so after a failed commit it is
	 * still missing from the list.
	 */
	public void loeschenBeurteilungsart(Beurteilungsart b) {
		try {	
			selSchema.getBeurteilungsarten().remove(b);		
			utx.begin();
			setSelSchema(em.merge(selSchema));
			utx.commit();
			selBeurteilungsart=null;
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der Beurteilungsform", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Löschen der Beurteilungsform", e.getMessage());	
			e.printStackTrace();
		}		
	}

	/**
	 * Saves a grading kind edited in a table cell.
	 */
	public void onEditBeurteilungsart(CellEditEvent event) {
		Beurteilungsart b = (Beurteilungsart)((DataTable)event.getComponent()).getRowData();
		saveBeurteilungsart(b);
	}
	
	/**
	 * After the commit the selection becomes the merged kind and its schema.
	 */
	public void saveBeurteilungsart(Beurteilungsart b) {
		try {
			utx.begin();
			b = em.merge(b);		
			utx.commit();
			setSelSchema(b.getBeurteilungsConfig());
			selBeurteilungsart = b;		
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Änderung konnte nicht in der Datenbank gespeichert werden",ex.getMessage());
			ex.printStackTrace();
		}		
	}

	/**
	 * The selection becomes the merged copy, while the schema is read from the argument b.
	 */
	public void onChangeBeurteilungsart(Beurteilungsart b) {
		try {
			utx.begin();
			selBeurteilungsart = em.merge(b);		
			setSelSchema(b.getBeurteilungsConfig());
			utx.commit();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Änderung konnte nicht in der Datenbank gespeichert werden",ex.getMessage());
			ex.printStackTrace();
		}		
	}

	/**
	 * After a change, the global list is reloaded and the kinds found by the online-tests query
	 * are passed to confAppl.
	 */
	public void onChangeGlobalBeurteilungsart(BeurteilungsartGlobal b) {
		try {
			utx.begin();
			b = em.merge(b);				
			utx.commit();
			beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll",BeurteilungsartGlobal.class).getResultList();
			confAppl.setOnlineTests(em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList());					
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Änderung konnte nicht in der Datenbank gespeichert werden",ex.getMessage());
			ex.printStackTrace();
		}		
	}

	/**
	 * New kind linked to the selected scheme in both directions, with the first global kind as
	 * default when one exists.
	 */
	public void insertBeurteilungsart() {
		Beurteilungsart b = new Beurteilungsart();
		b.setBeurteilungsConfig(selSchema);
		selSchema.getBeurteilungsarten().add(b);
		if(beurteilungsarten.size()>0) {
			b.setBeurteilungsart(beurteilungsarten.get(0));
		}
		try {		
			utx.begin();		
			em.persist(b);
			// The selection is set inside the transaction, so it is already set if the commit then
			// fails.
			setSelSchema(b.getBeurteilungsConfig());
			selBeurteilungsart=b;
			utx.commit();
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der Beurteilung", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der Beurteilung", e.getMessage());	
			e.printStackTrace();
		}
	}

	/**
	 * Copies the selected kind into the selected scheme and selects the managed copy.
	 */
	public void cloneBeurteilungsart() {
		Beurteilungsart b = selBeurteilungsart.clone(selSchema);
		try {
			utx.begin();		
			b = em.merge(b);
			setSelSchema(b.getBeurteilungsConfig());
			selBeurteilungsart=b;
			utx.commit();
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der Beurteilung", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der Beurteilung", e.getMessage());	
			e.printStackTrace();
		}
		
	}

	/**
	 * The new grade, with placeholder symbol ***, is written by merging its kind, not persisted on
	 * its own; the selection then holds the merged kind and its schema.
	 */
	public void insertBewertung() {
		Bewertungen b = new Bewertungen();
		b.setSymbol("***");
		b.setBeurteilungsart(selBeurteilungsart);
		selBeurteilungsart.getBewertungen().add(b);
		try {		
			utx.begin();		
			selBeurteilungsart = em.merge(selBeurteilungsart);	
			utx.commit();
			setSelSchema(selBeurteilungsart.getBeurteilungsConfig());
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der Bewertung", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der Bewertung", e.getMessage());	
			e.printStackTrace();
		}
	}

	/**
	 * New definition with placeholder text; it joins the session list only after the commit
	 * succeeded.
	 */
	public void insertBewertGruppenDef() {
		BeurtGruppenDef b = new BeurtGruppenDef();
		b.setGruppe("Neue Beurteilungs-Gruppierung .... bitte ändern!");
		try {		
			utx.begin();		
			em.persist(b);
			utx.commit();
			beurteilungsGruppen.add(b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only when neither list on the passed object has entries, judged by the state that
	 * object was loaded with.
	 */
	public void deleteBewertGruppenDef(BeurtGruppenDef b) {
		// Löschen nur ohne Abhängigkeiten möglich
		// Beurteilungsgruppen, die diese Definition verwenden?
		if(b.getBeurtGruppen().size()>0) {
			Msg.err("Es gibt bereits Beurteilungsgruppen, die diese Definition verwenden.",
					"Sie können diese Gruppierung nicht mehr löschen!");
			return;
		}
		// weitere Beurteilungsgruppen (LK), die diese Definition verwenden?
		if(b.getBeurtGruppenLK().size()>0) {
			Msg.err("Es gibt bereits Beurteilungsgruppen, die diese Definition verwenden.",
					"Sie können diese Gruppierung nicht mehr löschen!");
			return;
		}
		try {		
			utx.begin();	
			b = em.merge(b);
			em.remove(b);
			utx.commit();
			beurteilungsGruppen.remove(b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}	
	}
	
	/**
	 * The row must be in the list: pos is taken by equals before the merge, and the managed copy
	 * replaces that entry after the commit.
	 */
	public void changeBewertGruppenDef(CellEditEvent event) {
		BeurtGruppenDef b = (BeurtGruppenDef)((DataTable)event.getComponent()).getRowData();
		try {	
			int pos = beurteilungsGruppen.indexOf(b);
			utx.begin();		
			b = em.merge(b);
			utx.commit();
			beurteilungsGruppen.set(pos, b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as changeBewertGruppenDef for edits in the group table.
	 */
	public void changeBeurteilungsGruppe(CellEditEvent event) {
		BeurtGruppenDef b = (BeurtGruppenDef)((DataTable)event.getComponent()).getRowData();
		try {	
			int pos = beurteilungsGruppen.indexOf(b);
			utx.begin();		
			b = em.merge(b);
			utx.commit();
			beurteilungsGruppen.set(pos, b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Replaces the edited global kind in the list by position and refreshes the kinds passed to
	 * confAppl, since the edit may change which ones the online-tests query returns.
	 */
	public void changeGlobaleBeurt(CellEditEvent event) {
		BeurteilungsartGlobal b = (BeurteilungsartGlobal)((DataTable)event.getComponent()).getRowData();
		try {	
			int pos = beurteilungsarten.indexOf(b);
			utx.begin();		
			b = em.merge(b);
			utx.commit();
			beurteilungsarten.set(pos, b);
			confAppl.setOnlineTests(em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList());			
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * A global kind that grading kinds in any scheme still use is kept, with a message.
	 */
	public void delGlobaleBeurt(BeurteilungsartGlobal b) {
		if(b.getBeurteilungsarten().size()>0) {
			Msg.err("Zu dieser globalen Beurteilungsart existieren bereits Beurteilungsarten in diversen Beurteilungsschemen ", "Diese Beurteilungsart kann nicht mehr gelöscht werden!");
			return;
		}
		try {		
			utx.begin();		
			b = em.merge(b);
			em.remove(b);
			utx.commit();
			beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll",BeurteilungsartGlobal.class).getResultList();
			confAppl.setOnlineTests(em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList());					
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Änderung konnte nicht in der Datenbank gespeichert werden",ex.getMessage());
			ex.printStackTrace();
		}				
	}

	/**
	 * New global kind with placeholder name and abbreviation; the list is reloaded afterwards
	 * instead of just adding it.
	 */
	public void addGlobaleBeurt() {
		BeurteilungsartGlobal b = new BeurteilungsartGlobal();
		b.setName("Neue Beurteilungsart");
		b.setAbk("NEU");
		try {		
			utx.begin();		
			em.persist(b);
			utx.commit();
			beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll",BeurteilungsartGlobal.class).getResultList();
			confAppl.setOnlineTests(em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList());					
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
				e.printStackTrace();
			}
			Msg.err("Änderung konnte nicht in der Datenbank gespeichert werden",ex.getMessage());
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Position is found by equals in the selected scheme's groups before the merge, and the
	 * managed copy replaces it after the commit.
	 */
	public void changeBeurtGruppe(CellEditEvent event) {
		BeurtGruppe b = (BeurtGruppe)((DataTable)event.getComponent()).getRowData();
		try {	
			int pos = selSchema.getBeurtGruppen().indexOf(b);
			utx.begin();		
			b = em.merge(b);
			utx.commit();
			selSchema.getBeurtGruppen().set(pos, b);
		}catch(NotSupportedException | SystemException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SystemException e1) {
				Msg.err("Datenbank-Fehler beim Rollback der BewertungsGruppe", e1.getMessage());
				return;
			}
			Msg.err("Datenbank-Fehler beim Erstellen der BewertungsGruppe", e.getMessage());	
			e.printStackTrace();
		}						
	}

	/**
	 * Every value of the display enum, in declaration order, for a selection list.
	 */
	public List<AnzeigeKatalog> getAnzeigeArten() {
		return Arrays.asList(AnzeigeKatalog.values());
	}

	public List<BeurteilungsConfig> getBeurteilungsSchemen() {
		return beurteilungsSchemen;
	}

	public void setBeurteilungsSchemen(List<BeurteilungsConfig> beurteilungsSchemen) {
		this.beurteilungsSchemen = beurteilungsSchemen;
	}

	public Beurteilungsart getSelBeurteilungsart() {
		return selBeurteilungsart;
	}

	public void setSelBeurteilungsart(Beurteilungsart selBeurteilungsart) {
		this.selBeurteilungsart = selBeurteilungsart;
	}

	public Bewertungen getSelBewertung() {
		return selBewertung;
	}

	public void setSelBewertung(Bewertungen selBewertung) {
		this.selBewertung = selBewertung;
	}

	public List<BeurteilungsartGlobal> getBeurteilungsarten() {
		return beurteilungsarten;
	}

	public void setBeurteilungsarten(List<BeurteilungsartGlobal> beurteilungsarten) {
		this.beurteilungsarten = beurteilungsarten;
	}

	public BeurteilungsConfig getSelSchema() {
		return selSchema;
	}

	/**
	 * A null selection leaves the list unchanged; a non-null one replaces every entry equal to it.
	 */
	public void setSelSchema(BeurteilungsConfig selSchema) {
		this.selSchema = selSchema;
		// the select posts the list's entry of the scheme: it must be the shown one, not a copy from before a change
		if(selSchema!=null) beurteilungsSchemen.replaceAll(s -> s.equals(selSchema) ? selSchema : s);
	}

	public List<BeurtGruppenDef> getBeurteilungsGruppen() {
		return beurteilungsGruppen;
	}

	public void setBeurteilungsGruppen(List<BeurtGruppenDef> beurteilungsGruppen) {
		this.beurteilungsGruppen = beurteilungsGruppen;
	}

	public BeurteilungsartGlobal getSelGlobaleBeurteilungsart() {
		return selGlobaleBeurteilungsart;
	}

	public void setSelGlobaleBeurteilungsart(BeurteilungsartGlobal selGlobaleBeurteilungsart) {
		this.selGlobaleBeurteilungsart = selGlobaleBeurteilungsart;
	}	
	
}
