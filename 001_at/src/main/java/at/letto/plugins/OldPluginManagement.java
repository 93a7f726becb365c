/*
 * Keeps a static, lazily built registry of question plugins. It maps plugin names to class names
 * and collects the JavaScript and CSS libraries declared by plugins that report themselves as
 * JavaScript. getPluginList builds the registry on first use by passing a fixed set of classes to
 * registerPlugin, which keeps a class only if reflection can instantiate it. Every getPluginList
 * call then instantiates each JavaScript plugin not yet scanned and gathers its libraries. The
 * getters and newPlugin trigger this setup first, so callers need no explicit initialisation.
 */
package at.letto.plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.service.QuestionPluginService;
import at.letto.tools.ClassPathHacker;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.ServerStatus;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

public class OldPluginManagement {
	/**
	 * String PluginName -> String KlassenName
	 */
	public static HashMap<String,String>  pluginList = null;
	
	/**
	 * String KlassenName -> QuestionPluginService pi || null
	 * Alle ladbaren Javascript Plugins. Für Javascript Libaries müssen die 
	 * Objekte der Klasse QuestionPluginService angelegt und geladen werden, weil erst
	 * diese die Libaries wirklich angeben. Das Angeben bezieht sich nur bis zum ersten
	 * Laden!
	 */
	private static HashMap<String, LettoPlugin> javascriptPluginsHash = null;
	
	public static HashMap<String,String> helptable = new HashMap<String,String>(); 
	
	private static List<JavascriptLibrary> localJavascriptLibs = null;
	private static List<JavascriptLibrary> javascriptLibs = null;
	private static List<JavascriptLibrary> cssLibs = null;
	private static Vector<LettoPlugin> javascriptPlugins = null;
		
	public static List<JavascriptLibrary> getLocalJavascriptLibs() {
		if(localJavascriptLibs==null)
			getPluginList();
		return localJavascriptLibs;
	}

	public static List<JavascriptLibrary> getJavascriptLibs() {
		if(javascriptLibs==null)
			getPluginList();
		return javascriptLibs;
	}
	
	public static Vector<LettoPlugin> getJavascriptPlugins() {		
		if(javascriptPlugins==null) {
			if(javascriptPluginsHash==null)
				getPluginList();
			// The vector is built once from the map's values, so JavaScript plugins registered
			// after the first call here are not included.
			javascriptPlugins = new Vector<LettoPlugin>(javascriptPluginsHash.values());
		}
		return javascriptPlugins;
	}
	
	/**
	 * Liste aller Plugins, die sinnvoll geladen werden konnten und FOLGLICH für die Bearbeitung
	 * in einer Frage verwendet werden dürfen. PluginName -> KlassenName
	 * @return
	 */
	public static HashMap<String,String> getPluginList() {
		if(pluginList==null) {
			// All collections are assigned before any registerPlugin call, because registerPlugin
			// calls back into this method while pluginList is null; assigning first stops that
			// recursion.
			pluginList = new HashMap<String,String>();
			javascriptPluginsHash = new HashMap<String,LettoPlugin>();
			localJavascriptLibs = new Vector<JavascriptLibrary>();
			cssLibs = new Vector<JavascriptLibrary>();
			javascriptLibs = new Vector<JavascriptLibrary>();
			// registriere, welche Klassen geladen werden und funktionieren.
			// Wenn eine Klasse fehlt, darf auch kein Absturz erfolgen!
			registerPlugin("Wsr","at.letto.plugins.schaltung.Wsr");
			registerPlugin("Dsr","at.letto.plugins.schaltung.Dsr");
			registerPlugin("Gsr","at.letto.plugins.schaltung.Gsr");
			registerPlugin("Elektronik","at.letto.plugins.schaltung.Elektronik");
			registerPlugin("Zp","at.letto.plugins.schaltung.Zp");
			registerPlugin("DigiGraph","at.letto.plugins.digigraph.DigiGraph");
			registerPlugin("Graph","at.letto.plugins.graph.Graph");
			registerPlugin("Plot","at.letto.plugins.plot.Plot");
			registerPlugin("MultiMeter","at.letto.plugins.multimeter.MultiMeter");
			registerPlugin("Freihand","at.letto.plugins.freihand.Freihand");
			registerPlugin("SourceCode","at.letto.plugins.codecheck.CodeCheck");
			// SourceCode and CodeCheck both map to the same class, so either name creates the same
			// plugin type.
			registerPlugin("CodeCheck","at.letto.plugins.codecheck.CodeCheck");
			registerPlugin("Uhr","at.letto.plugins.uhr.Uhr");			
			if(ServerStatus.isDebug) {
				// Testplugin nur im Debug-Modus registrieren
				registerPlugin("Test","at.letto.plugins.testplugin.TestPlugin");			
			}
		}
		
		// analysiere für alle Javascript-Plugins die angegebenen Libaries
		for(String key  : new ArrayList<String>(javascriptPluginsHash.keySet())) {
			// A null value marks a JavaScript plugin whose libraries are not collected yet;
			// storing the instance afterwards makes later calls skip it. The loop walks a copy of
			// the keys because entries are replaced or removed inside it.
			if (javascriptPluginsHash.get(key)==null) {
				try {
					Class<?> c = Class.forName(key);				
					Constructor<?> constr = c.getConstructor(String.class, String.class);
					QuestionPluginService pi = (QuestionPluginService)constr.newInstance("","");
					if(pi.isJavaScript()) {
						pi.javascriptLibrariesLocal().forEach(l -> localJavascriptLibs.add(l));
						pi.javascriptLibraries().forEach(l -> {
							// Libraries whose name ends in ".css" go to cssLibs and all others to
							// javascriptLibs, each added only if no equal entry is present; local
							// libraries above are appended without that check.
							if(l.getName().endsWith(".css")) {
								if(!cssLibs.contains(l)) cssLibs.add(l);
							} else {
								if(!javascriptLibs.contains(l)) javascriptLibs.add(l);
							}
						});
						javascriptPluginsHash.put(key, pi);
					}
				}catch(Exception e) {
					// A plugin that fails here leaves the JavaScript map but stays in pluginList.
					javascriptPluginsHash.remove(key);
				}
			}
		}
		
		return pluginList;
	}
	
	/**
	 * Lädt alle in "piDef" angegebenen Plugins.<br>
	 * Plugins, die nicht geladen werden können, werden übersprungen.
	 * @param piDef
	 * @return
	 */
	public static LinkedHashMap<String, LettoPlugin> loadPlugins(String piDef) {
		LinkedHashMap<String, LettoPlugin> pluginHash = new LinkedHashMap<String, LettoPlugin>();
		if(piDef==null) return pluginHash;
		
		// Splits between definitions at a quote followed by "],[" or ">,<". For example,
		// ["a"],["b"] gives ["a and "b"]. The steps below restore the brackets, giving ["a"] and
		// ["b"], and turn angle-bracket forms into square-bracket ones.
		String[] piDefs = piDef.split("\"(?:\\]\\s*,\\s*\\[|>\\s*,\\s*<)");
		for(int i=0; i<piDefs.length; i++) {
			String pd=piDefs[i];
			if(i<piDefs.length-1) pd+="\"]";
			if(i>0) pd="["+pd;
			if(pd.startsWith("<")) pd="["+pd.substring(1);
			if(pd.endsWith(">")) pd=pd.substring(0,pd.length()-1)+"]";
			Matcher m = PluginInfo.pluginPatternPI.matcher(pd);
			if(m.find()) {
				try {
					LettoPlugin pluginClass =newPlugin(m.group("obj"), m.group("name"), m.group("par"));
					// A repeated name replaces the earlier plugin but keeps its original position
					// in the LinkedHashMap.
					pluginHash.put(m.group("name"), pluginClass);
				} catch(RuntimeException e) {
					// A definition naming an unregistered or unloadable plugin is logged and
					// skipped, so the result may hold fewer entries than the string has
					// definitions.
					e.printStackTrace();
				}
			}
		}
		return pluginHash;
	}
	
	/**
	 * Liste aller installierten Modulen.
	 * 
	 * @return Array of Installed Plugins
	 */
	public static String[] getPlugins() {
		// Returns the registered plugin names sorted alphabetically.
		String[] ret = new String[getPluginList().size()];
		int i=0;
		for(String key : getPluginList().keySet()) {
			ret[i++] = key; 
		}
		Arrays.sort(ret);
		return ret; 
	}

	/**
	 * Registriert ein Module
	 * 
	 * @param name Name
	 * @param classname Klassenname
	 * @return if registered
	 */
	public static boolean registerPlugin(String name, String classname) {
		if(pluginList==null)
			getPluginList();
		try {
			Class<?> c = Class.forName(classname);				
			Constructor<?> constr = c.getConstructor(String.class, String.class);
			// The throwaway instance, built with an empty name and empty parameters, only tests
			// that the class loads and reports whether it is JavaScript. Any exception or
			// NoClassDefFoundError returns false and leaves nothing registered.
			QuestionPluginService pi = (QuestionPluginService)constr.newInstance("","");
			if(pi.isJavaScript()) {
				// The null value defers library collection to the next getPluginList call.
				javascriptPluginsHash.put(classname, null);
			}
			pluginList.put(name, classname);
		}catch(NoClassDefFoundError e) {
			return false;
		}catch(Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Entfernt ein Plugin
	 * 
	 * @param name
	 */
	public static void removePlugin(String name) {
		// Only the name mapping is removed; libraries already collected from the plugin remain in
		// the lists.
		getPluginList().remove(name);
	}
		
	public static LettoPlugin newPlugin(String pluginname, String name, String params) {
		if(name==null) name="";
		if(params==null) params="";
		// Looks up the class by plugin name and constructs it with the given name and parameters,
		// treating null for either as an empty string. Failures surface as RuntimeException, with
		// one message for an unregistered name and another for a class that cannot be
		// instantiated.
		if(getPluginList().containsKey(pluginname)) {
			try {
				Class<?> c = Class.forName(getPluginList().get(pluginname));				
				Constructor<?> constructor = c.getConstructor(String.class, String.class);
				LettoPlugin pluginClass =(LettoPlugin)constructor.newInstance(name, params);
				return pluginClass;
			}catch(Exception e) {throw new RuntimeException("Plugin "+pluginname+" kann nicht geladen werden!");}
		}
		throw new RuntimeException("Plugin "+pluginname+" ist nicht im System registriert!");
	}
	
	public static String getPluginClassName(String pluginName) {
		return getPluginList().get(pluginName);
	}
	
	public static boolean isRegistered(String pluginName) {
		return getPluginList().containsKey(pluginName);
	}
	
	public static boolean loadPlugin(String jarfile, String pluginName, String className) {
		File f = new File(jarfile);
		// Returns false without touching the classpath when the path is missing or is not a
		// regular file.
		if(!f.exists()) return false;
		if(!f.isFile()) return false;
		
		try {
			// The jar must be on the classpath before registerPlugin runs, since registration
			// loads the class by name.
			ClassPathHacker.addFile(f);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
		return registerPlugin(pluginName, className);
	}

	/**
	 * @return the cssLibs
	 */
	public static List<JavascriptLibrary> getCssLibs() {
		if(cssLibs==null)
			getPluginList();
		return cssLibs;
	}

}
