/*
 * Backs a view-scoped JSF page that manages plugin JARs. init reads the plugin directory from a
 * GlobalConfig row keyed "pluginpath", creating that row with a default path when the lookup
 * fails, then makes sure the directory exists, lists its files and loads all LoadedPlugin records.
 * importPlugin writes an uploaded file into that directory and keeps its path in loadedJar. save
 * then adds that JAR to the bean's class loader and stores or updates a LoadedPlugin matched by
 * pluginClassPath. del, delFile and save call init afterwards so the file and plugin lists are
 * rebuilt, and each database write runs in its own begin/commit on the injected UserTransaction,
 * rolled back on failure.
 */
package letto.config;

import daten.database.GlobalConfig;
import daten.database.LoadedPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.event.FileUploadEvent;

@Named(value="pluginconfig")
@ViewScoped
public class PluginConfig implements Serializable {

	
	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	
	/**
	 * Directory for uploaded JARs. init fills it from the database, and the page edits it through
	 * the setter before changePluginPath stores it.
	 */
	private String pluginpath;
	private List<LoadedPlugin> plugins;
	
	/**
	 * Absolute path of the last successful upload, or empty. save reads it, so importPlugin must
	 * run first.
	 */
	private String loadedJar;
	private String pluginName;
	private String pluginClassPath;

	
	/**
	 * Set true before each directory check and set false only when creating the directory throws.
	 * init skips the file listing when it is false.
	 */
	private boolean pathExists;
	private List<File> files;

	@PostConstruct
	public void init() {
		try {
			GlobalConfig pi = null;
			// Any failure of the single-result lookup, such as a missing row, falls through to
			// creating the default row.
			try {
				pi = em.createNamedQuery("GlobalConfig.find",GlobalConfig.class).setParameter("key", "pluginpath").getSingleResult();	
			} catch (Exception e) {
				pi = new GlobalConfig();
				pi.setName("pluginpath");
				pi.setText("/opt/letto/plugins");
				try {
					utx.begin();
					em.persist(pi);
					utx.commit();
				} catch (Exception e1) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e2) {
					}
					Msg.err(e1.getMessage(), e1.getStackTrace().toString());
					e1.printStackTrace();
				}	
			}
			// If persisting the default row failed, the in-memory default path is still used for
			// this view.
			pluginpath = pi.getText();
			File f = new File(pluginpath);
			pathExists = true;
			if(!f.isDirectory()) {
				try {
					f.mkdirs();
				} catch (Exception e) {
					Msg.err("Ordner zum Speichern der JARs existiert nicht oder kann nicht erstellt werden.","");
					pathExists = false;
				}
			}
			files = new ArrayList<File>();
			if(pathExists == true ) {		
				File[] directoryListing = f.listFiles();
			    // listFiles returns null when the path is not a readable directory, which leaves
			    // the file list empty.
			    if (directoryListing != null) {
			        for (File child : directoryListing) {
			        	files.add(child);
			        }
			    }
			}
		    
			this.setPlugins(em.createNamedQuery("LoadedPlugin.findAll", LoadedPlugin.class).getResultList());	
		} catch (Exception e) {
			
		}
	}
	
	
	public void createFolder() {
		File f = new File(pluginpath);
		pathExists = true;
		if(!f.isDirectory()) {
			try {
				f.mkdirs();
			} catch (Exception e) {
				Msg.err("Ordner zum Speichern der JARs existiert nicht oder kann nicht erstellt werden.","");
				pathExists = false;
			}
		}
	}
	
	public void changePluginPath() {
		try {
			// Updates the existing row only. If no row exists, the lookup throws and the error
			// message is shown instead.
			GlobalConfig pi = em.createNamedQuery("GlobalConfig.find",GlobalConfig.class).setParameter("key", "pluginpath").getSingleResult();	
			pi.setText(pluginpath);
			utx.begin();
			em.merge(pi);
			utx.commit();			
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}	
	}
	
	public void importPlugin(FileUploadEvent event) throws Exception {
		loadedJar = "";
		String name = event.getFile().getFileName();
		// Example: pluginpath "/opt/letto/plugins" and file name "a.jar" give
		// "/opt/letto/plugins/a.jar".
		File f = new File(pluginpath+"/"+name);
		try {
			File base = new File(pluginpath+"/").getCanonicalFile();
			File target = f.getCanonicalFile();
			// Compares canonical paths, so a name such as "../x.jar" that resolves outside the
			// plugin directory, or to the directory itself, is rejected before anything is
			// written.
			if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
				throw new IOException("Invalid file name: " + name);
			}
			// An existing file with the same name is overwritten.
			Files.copy(event.getFile().getInputStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			loadedJar = f.getAbsolutePath();
		} catch (Exception e) {
			Msg.err("JAR-File konnte nicht gespeichert werden!","Wenn Jar-Fle ersetzt werden soll, dann bitte Plugin löschen, den Server/Anwendung neu starten und dann nochmal versuchen!");
			e.printStackTrace();
		}
	}
	
	public void del(LoadedPlugin del) {
		
		try {
			utx.begin();
			// merge returns a managed copy of the passed entity so that remove can act on it
			// inside this transaction.
			del = em.merge(del);
			em.remove(del);
			utx.commit();
			init();
			Msg.info("Plugin wurde gelöscht", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Deletes only the file on disk. Any LoadedPlugin row whose full path points to it is kept.
	 */
	public void delFile(File f) throws Exception {
		if(f.delete()) {
			Msg.info("File wurde gelöscht", "");
		} else {
			Msg.err("Datei konnte nicht gelöscht werden!", "");
		}
		init();
	}
	
	
	/**
	 * Parameter list used to look up URLClassLoader.addURL(URL) by reflection.
	 */
	private static final Class<?>[] parameters = new Class[]{URL.class};
	
	public void save() throws Exception {
				
		File f = new File(loadedJar);
		URL link = f.toURI().toURL();		 
		// The cast throws ClassCastException when the bean's class loader is not a URLClassLoader.
		URLClassLoader sysloader = (URLClassLoader) this.getClass().getClassLoader();
        Class<?> sysclass = URLClassLoader.class;
              
        // add the uploaded JAR to the running class loader via reflection
        try {
            // addURL is protected, so it is looked up and made accessible. Any failure here is
            // rethrown as an IOException, and no record is saved.
            Method method = sysclass.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, new Object[]{ link });        
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
        
        // Reuses the first record with the same class path, so saving again updates that plugin
        // instead of adding a second record.
        List<LoadedPlugin> pis = em.createNamedQuery("LoadedPlugin.findClasspath", LoadedPlugin.class).setParameter("classpath", pluginClassPath).getResultList();
        
        LoadedPlugin newPI;
        if(pis.size() == 0) {
        	newPI = new LoadedPlugin();
        } else {
        	newPI = pis.get(0);
        }
        newPI.setClasspath(pluginClassPath);
        newPI.setName(pluginName);
        newPI.setFullPath(f.getAbsolutePath());
        newPI.setStatus(LoadedPlugin.PluginStatus.geladen);
        
	try {
		utx.begin();
		// An id of 0 marks a record that has not been stored yet, so it is persisted rather than
		// merged.
		if(newPI.getId() == 0) {
			em.persist(newPI);
		} else {
			em.merge(newPI);
		}		
		utx.commit();
	} catch (Exception e) {
		try {
			utx.rollback();
		} catch (IllegalStateException | SecurityException | SystemException e1) {
		}
		Msg.err(e.getMessage(), e.getStackTrace().toString());
		e.printStackTrace();
	}
	
	// Clears the form fields and reloads both lists even when the database write failed.
	loadedJar = "";
	pluginClassPath = "";
	pluginName = "";
	init();
	
	}
	
	



	public String getPluginpath() {
		return pluginpath;
	}


	public void setPluginpath(String pluginpath) {
		this.pluginpath = pluginpath;
	}


	public List<LoadedPlugin> getPlugins() {
		return plugins;
	}


	public void setPlugins(List<LoadedPlugin> plugins) {
		this.plugins = plugins;
	}


	public String getLoadedJar() {
		return loadedJar;
	}


	public void setLoadedJar(String loadedJar) {
		this.loadedJar = loadedJar;
	}


	public String getPluginName() {
		return pluginName;
	}


	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}


	public String getPluginClassPath() {
		return pluginClassPath;
	}


	public void setPluginClassPath(String pluginClassPath) {
		this.pluginClassPath = pluginClassPath;
	}


	public boolean isPathExists() {
		return pathExists;
	}


	public void setPathExists(boolean pathExists) {
		this.pathExists = pathExists;
	}


	public List<File> getFiles() {
		return files;
	}


	public void setFiles(List<File> files) {
		this.files = files;
	}
	
	
}
