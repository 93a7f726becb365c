/*
 * Session bean behind the plugin dialog for the question returned by bp.getQ(). pluginList, taken
 * from that question in init and keyed by plugin name, is edited by addPlugin, removePlugin and
 * pluginChangeName. loadPluginImage replaces an entry with a freshly built QuestionPluginService
 * and renders its preview image. configPlugin prepares a config dialog, and storePluginParams
 * writes its answer back. ok serialises the list into the question's plugin string, lets every
 * plugin generate datasets and adds each plugin's Angabe text to the question. pluginList stays
 * null until init finds a question, so the other calls depend on init having run with a question
 * present.
 */
package melnoRa;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.plugins.PluginHandlerConfig;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.service.QuestionPluginService;
import at.letto.service.MicroServiceConfiguration;
import at.letto.service.base.TempImageService;
import at.letto.testquestion.handler.ExecTimer;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.threads.LettoTimer;

import daten.database.Question;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;

import org.primefaces.PrimeFaces;

@Named("plugin")
@SessionScoped
public class PluginHandler implements Serializable {

	private static final long serialVersionUID = -1952373215759756336L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	@Inject
	private LettoWeb bp;
	
	@Inject
	private ConfigApplication configApplication;

	/**
	 * Web form of the preview image of the plugin loaded last; it is cleared before each reload.
	 */
	private String pluginImage;
	/**
	 * Plugin most recently set by loadPluginImage, configPlugin or pluginChangeTyp;
	 * storePluginParams writes into it.
	 */
	private QuestionPluginService loadedPlugin;
	private PluginDto pluginDto;
	private String pluginTyp;
	/**
	 * Resource of the config dialog to include, taken from the configured plugin.
	 */
	private String confDialView = "";
	private LinkedHashMap<String,LettoPlugin> pluginList;
	private PluginHandlerConfig configHandler;
	private TempImageService tempPluginService;

	/**
	 * Finds call prefixes such as "DSU(", "N3(" or "DD(" anywhere in the serialised plugin string;
	 * ok uses it to decide whether to show a warning dialog.
	 */
	private static Pattern dsrCheck = Pattern.compile("(DSU\\()|(N\\()|(N4\\()|(N3\\()|(DS\\()|(DSN\\()|(DSNE\\()|(DD\\()");

	//Plugin (PluginDto) Daten mit input; als Expression initialisieren
	private void loadPluginDto() {
		ImageService imgageService = ServerConfiguration.service.getPluginImageService();
		// Only JavaScript plugins get a DTO. If loading fails, the previous pluginDto is kept.
		if (loadedPlugin.isJavaScript()) {
			try {
				pluginDto=loadedPlugin.loadPluginDto("input;",bp.getQ(),imgageService,0);
				pluginDto.setPig(false);
				pluginDto.setResult(true);
			} catch (Exception e) {
			}
		}
	}
	
	public void pluginFocus(LettoPlugin pi) {
		loadPluginImage(pi);
	}
	
	public void pluginChangeTyp(String typ) {
		// If a plugin is loaded, only its type changes. Otherwise the question's plugins are
		// loaded and a new service named "PluginHelp" with an empty config is created.
		pluginImage="";
		if (loadedPlugin!=null) loadedPlugin.setTyp(typ);
		else
			try {
				bp.getQ().loadPlugins();
				MicroServiceConfiguration msc = ConfigApplication.staticMicroServiceConfiguration;
				loadedPlugin = new QuestionPluginService(msc,typ,"PluginHelp","");
			} catch (Exception e) {}
	}
	
	public void pluginChange(LettoPlugin pi) {
		loadPluginImage(pi);
	}

	public void pluginChangeName() {
		// gibt inkonsistente namen nur so ist sichergestellt, dass die liste richtig aktualisiert wird
		pluginList.keySet().stream().filter(k->!pluginList.get(k).getName().equals(k)).findFirst().ifPresent(k -> {
			HashSet<String> keys = new HashSet<String>(pluginList.keySet());
			keys.remove(k);
			String changed = pluginList.get(k).getName();
			if (keys.stream().anyMatch(key->key.equals(changed))) {
				Msg.err("Dieser Pluginname wurde bereits verwendet.", "Der Name wurde auf den ursprünglichen Namen geändert!");
				pluginList.get(k).setName(k);			
			}
		});
		// The keys are collected before re-keying, because removing and putting while iterating
		// keySet would throw ConcurrentModificationException. A re-keyed entry is put under a new
		// key, so it moves to the end of the LinkedHashMap's order: renaming P1 to X in {P1,P2}
		// gives {P2,X}.
		List<String> change = new Vector<String>();
		pluginList.keySet().forEach(k->{
			if (!k.equals(pluginList.get(k).getName()))
				change.add(k);
		});
		change.forEach(k->{
			LettoPlugin x = pluginList.remove(k);
			pluginList.put(x.getName(),x);
		});
	}

	public void pluginHelp(LettoPlugin pi) {
		try {
		    // The plugin type is used as the name of the help page.
		    String help = pi.getTyp();
		    PrimeFaces.current().executeScript("openHelpInBrowser('"+jsString(help)+"')");
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same escaping as in the help bean, so the type can sit in a single-quoted script
	 * string.
	 */
	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (char ch : v.toCharArray()) {
			if (ch < 0x20 || ch == '\'' || ch == '"' || ch == '\\' || ch == '<' || ch == '>'
					|| ch == '&' || ch == '\u2028' || ch == '\u2029')
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}
	
	public void configPlugin(QuestionPluginService pi) {
		// Plugins with no config dialog resource are ignored, so the loaded plugin and the dialog
		// view stay unchanged.
		if (pi.getJsfRessourceConfigDialog()==null || pi.getJsfRessourceConfigDialog().length()<=0) return;
		if (pi.getJsfRessourceConfigDialog()==null || pi.getJsfRessourceConfigDialog().isEmpty()) return;
		loadedPlugin = pi;
		// When no image is shown yet, loadPluginImage builds a new service from pi's type, name
		// and config and stores it in loadedPlugin, while configHandler keeps working on pi.
		if (pluginImage == null || pluginImage.isEmpty()) loadPluginImage(pi);
		confDialView=pi.getJsfRessourceConfigDialog();
		configHandler = pi.getPluginHandlerConfig();
		if (configHandler!=null) configHandler.setPlugin(pi);
	}
	
	/**
	 * Returns the answer of the config dialog, or an empty string when no handler is set.
	 */
	public String getConfDialParam() {
		if (configHandler==null)
			return "";
		else
			return configHandler.getAnswer();
	}
	
	public void storePluginParams() {
        // Needs loadedPlugin to be set, for example by configPlugin, first.
        loadedPlugin.setConfig(getConfDialParam());
	}

	/**
	 * A null plugin means the first entry in insertion order; if the list is empty or null,
	 * nothing is loaded. The rebuilt service replaces the list entry with the same name. Any
	 * failure leaves pluginImage empty.
	 */
	public void loadPluginImage(LettoPlugin plugin) {
		pluginImage = "";
		Question q = bp.getQ();
		if (plugin==null)
			try {
				Map.Entry<String, LettoPlugin> x = (Map.Entry<String, LettoPlugin>)pluginList.entrySet().toArray()[0];
				plugin = x.getValue();
			} catch (Exception e) {
				
			}
		if (plugin==null) return;
		try {
			MicroServiceConfiguration msc = ConfigApplication.staticMicroServiceConfiguration;
			loadedPlugin=new QuestionPluginService(msc,plugin.getTyp(),plugin.getName(),plugin.getConfig());
			pluginList.put(loadedPlugin.getName(), loadedPlugin);
			ImageService imgService = getTempPluginImageService();
			FileDTO img = loadedPlugin.getImage("", q,imgService);
			pluginImage = ImageService.getImageWeb(img, true);
			loadPluginDto();
		} catch (Exception e) {
		}
	}

	public ImageService getTempPluginImageService() {
		// The service is cached for the session and deleted in onClose.
		if (tempPluginService!=null)
			return tempPluginService;
		try {
			tempPluginService=ConfigApplication.pluginTempImageService;
			return tempPluginService;
		} catch (Exception e) {

		}
		return ConfigApplication.pluginImageService;
	}

	/**
	 * A plugin named P1 of type T with config " a " becomes [PI P1 T "a"], and entries are joined
	 * by commas. Each "] in the config is written as " ] so that the config text cannot hold the
	 * sequence that closes an entry.
	 */
	public String getPluginString() {
		StringBuilder sb = new StringBuilder();
		for (LettoPlugin x : pluginList.values()) {
			if (sb.length()>0) sb.append(",");
			sb.append("[PI ");
			sb.append(x.getName()+" ");
			sb.append(x.getTyp()+" ");
			sb.append("\""+x.getConfig().trim().replaceAll("\"]", "\" ]")+"\"");
			sb.append("]");
		}
		return sb.toString();
	}
	
	public void addPlugin() {
		HashMap<String,LettoPlugin> pi = pluginList;
		try {
			// The name starts as Plugin<size+1> and gets underscores until it is free: with
			// Plugin1 and Plugin3 present it becomes Plugin3_. The type is the one last chosen
			// through setPluginTyp.
			String piName="Plugin"+(pi.size()+1);
			if (pi.containsKey(piName))
				while (pi.containsKey(piName))
					piName=piName+"_";
			MicroServiceConfiguration msc = ConfigApplication.staticMicroServiceConfiguration;
			LettoPlugin pluginClass=new QuestionPluginService(msc,pluginTyp,piName,"");
			pi.put(pluginClass.getName(),pluginClass);
		} catch (Exception e) {
		}
	}

	public void removePlugin(AjaxBehaviorEvent event) {
		// The row index comes from a client id such as "plugin_form:pi:1:del" and is taken as a
		// position in pluginList's iteration order, so that id removes the second entry. Ids that
		// do not match are ignored.
		Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
		Matcher m1 = p.matcher(event.getComponent().getClientId());
		if (m1.matches()) {
			int piNr = Integer.parseInt(m1.group("nr"));
			Map.Entry<String, LettoPlugin> x = (Map.Entry<String, LettoPlugin>)pluginList.entrySet().toArray()[piNr];
			pluginList.remove(x.getKey());
		}
	}
	
	public void ok() {
		Question q = bp.getQ();
		try {
			String pi = getPluginString().trim();
			// The warning dialog appears only when the string has changed and contains a dsrCheck
			// match; the string is saved in either case.
			if (!q.getPlugins().equals(pi)) {
				Matcher m = dsrCheck.matcher(pi);
				if (m.find())
					PrimeFaces.current().executeScript("PF('piWarnDialog').show();");
			}
			q.setPlugins(getPluginString().trim());
			for (String piName : pluginList.keySet()) {
			    ExecTimer.execWithTimer(pluginList.get(piName), LettoTimer.getSelQuestionTimer(),"generateDatasets", q);
				// der Angabetext des Plugins (zB $R_{1}={R1}$) kommt einmal in den Fragetext
				String angabe = pluginList.get(piName).getAngabe("");
				// The text is added only when it is not already in the question text, so repeated
				// ok calls do not add it twice.
				if (angabe != null && !angabe.isEmpty() && !q.getQuestionText().getText().contains(angabe))
					q.getQuestionText().setText(q.getQuestionText().getText() + " " + angabe);
			}
			// Any exception ends the method quietly, possibly after the plugin string has already
			// been stored in the question.
			PrimeFaces.current().executeScript(q.getPluginContext());
			bp.paintVorschau();
		} catch (Exception e) {
		}
	}
	
	public void loadPlugins() {
		// Reloads the list from the current question before the dialog opens.
		init();
		PrimeFaces.current().executeScript("openDialog('pluginDial');");
	}

	@PostConstruct
	public void init() {
		// Without a question, pluginList keeps its earlier value, which is null on the first call.
		if (bp.getQ()==null) return;
		try {
			pluginList = bp.getQ().getPluginList();
			pluginImage = "";
		} catch (Exception e) {
		}
	}

	@PreDestroy
	public void onClose() {
		if (tempPluginService!=null)
			tempPluginService.delete();
	}
	
	public String getPluginImage() {
		return pluginImage;
	}

	public void setPluginImage(String pluginImage) {
		this.pluginImage = pluginImage;
	}
	
	public String getPluginTyp() {
		return pluginTyp;
	}

	public void setPluginTyp(String pluginTyp) {
		this.pluginTyp = pluginTyp;
	}

	public String[] getPluginTypes() {
		// Copies the plugin type names from the plugin manager into an array for the page.
		List<String> plugins = configApplication.getMicroServiceConfiguration().getPluginManagerService().getPluginList();
		String[] ret = new String[plugins.size()];
		for (int i=0;i<plugins.size();i++) ret[i]=plugins.get(i);
		return ret;
	}

	public HashMap<String, LettoPlugin> getPluginList() {
		return pluginList;
	}

	public LettoPlugin getLoadedPlugin() {
		return loadedPlugin;
	}

	public void setLoadedPlugin(QuestionPluginService loadedPlugin) {
		this.loadedPlugin = loadedPlugin;
	}

	public String getConfDialView() {
		return confDialView;
	}

	public void setConfDialView(String confDialView) {
		this.confDialView = confDialView;
	}

	public void setPluginList(LinkedHashMap<String, LettoPlugin> pluginList) {
		this.pluginList = pluginList;
	}

	public PluginDto getPluginDto() {
		return pluginDto;
	}

}
