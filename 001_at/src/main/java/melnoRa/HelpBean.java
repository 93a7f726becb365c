/*
 * View-scoped bean whose help string holds the HTML the page shows. Request handlers choose the
 * source of that text: parser help, the help of a plugin class loaded by reflection, or a bundled
 * HTML resource. The New and IFrame variants instead open a help page through script or set
 * helpLink. All keyword-based loaders first normalise the keyword the same way: keep the text
 * after the last colon, split it on "/", capitalise each segment after the first non-empty part,
 * and join the segments.
 */
package melnoRa;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.Calculate;

import daten.database.Question;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Conf;
import letto.moodle;

import org.primefaces.PrimeFaces;

@Named("help")
@ViewScoped
public class HelpBean implements Serializable{

	private static final long serialVersionUID = 4060724539929317264L;

	/**
	 * Shown until one of the loaders replaces it.
	 */
	private String help = "makeLetto";
	@Inject
	moodle m;

	String helpLink = "";

	public void helpFile(String file) {
		
	}
	
	public void setHelpInView(String param) {
		help = param;
		m.setViewName("help","help","setHelpInView",moodle.param(param));
	}
	
	public void reload() {
		// Dispatches on the "key" parameter. "/parser…" loads parser help. Any other leading "/"
		// loads the class daten.plugins.<rest>, which needs a (String,String) constructor, and
		// builds it with name "Plugin" and an empty config; "/Foo" loads daten.plugins.Foo. If
		// that fails in any way, help stays as it was. Keys without "/" go to loadHelp.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
	    String keyword = params.get("key");
	    if (keyword.startsWith("/parser"))
	    	loadParserHelp();
	    else if (keyword.startsWith("/")) {
	    	String name = "daten.plugins."+keyword.substring(1);
	    	try {
	    		Class<?> c = Class.forName(name);
	    		Constructor<?> constructor = c.getConstructor(String.class, String.class);
	    		LettoPlugin pluginClass=(LettoPlugin) constructor.newInstance("Plugin","");
	    		loadPluginHelp(pluginClass);
	    	} catch (Exception e) {	}
	    }
		else 
	    	loadHelp(keyword);
	}
	
	public void loadParserHelp() {
		help = Calculate.getParser().getHelp();
	}
	
	public void loadPluginHelp(LettoPlugin pi) {
		help = pi.getHelp();
	}
	
	public void loadHelpInfo() {
		loadHelp("info");
		// The revision heading goes before the text that loadHelp("info") produced, so the order
		// of these two steps matters.
		help="<h3>Revision: "+Conf.getRevision() + "</h3>"+help;
	}
	
	public void loadHelpQuestion(Question q) {
		try {
			// Uses the question type's toString as the keyword; any failure leaves help unchanged.
			loadHelp(q.getQuestionType().toString());
		} catch(Exception e) {}
	}
	
	public void loadHelp(String keyword) {
		String[] word = keyword.split(":");
		// An empty split happens only for keywords made of colons alone, such as ":" or ":::";
		// such a keyword is shown as it stands.
		if (word.length==0) {help=keyword;return;}
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		// Example: "x:physics/unit/si" keeps "physics/unit/si" and becomes "physicsUnitSi". In
		// "/abc" the first segment is empty, so "abc" is not capitalised.
		for (String p : parts) {
			if (erg.length()>0) {
				String x = "";
				try {
					x=p.substring(0,1).toUpperCase()+p.substring(1);
					p=x;
				} catch (Exception e) {
					
				}
				
			}
			erg=erg+p;
		}
		// Reads /help/de/<name>.html from the classpath and puts the name and a line break before
		// its content. If the resource is missing or cannot be read, help is just the name.
		InputStream url = this.getClass().getResourceAsStream("/help/de/"+erg+".html");
		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(
				url))) {
			help = erg+"<br/>"+buffer.lines().collect(Collectors.joining("\n"));
			} catch (Exception e) {
				help=erg;
			}
	}
	
	public void loadHelpNew(String keyword) {
		String[] word = keyword.split(":");
		if (word.length==0) {help=keyword;return;}
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		for (String p : parts) {
			if (erg.length()>0) {
				String x = "";
				try {
					x=p.substring(0,1).toUpperCase()+p.substring(1);
					p=x;
				} catch (Exception e) {
				}
			}
			erg=erg+p;
		}
		// Names such as inp1 or inp23 open one fixed input page; other names are mapped through
		// Conf.Help and escaped by jsString, because the result sits inside a single-quoted script
		// string.
		if (erg.matches("inp[0-9]+"))
			PrimeFaces.current().executeScript("openHelpInBrowser('Eingabe von Resultaten in Letto')");
		else
		    PrimeFaces.current().executeScript("openHelpInBrowser('"+jsString(Conf.Help(erg))+"')");
	}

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
    
	public void loadHelpInIFrame(String keyword) {
		String[] word = keyword.split(":");
		if (word.length==0) {help=keyword;return;}
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		for (String p : parts) {
			if (erg.length()>0) {
				String x = "";
				try {
					x=p.substring(0,1).toUpperCase()+p.substring(1);
					p=x;
				} catch (Exception e) {
				}
			}
			erg=erg+p;
		}
		// Uses the same normalisation as loadHelp, but only sets helpLink for the page to display
		// and leaves help unchanged.
		if (erg.matches("inp[0-9]+"))
			helpLink="https://wiki.example/wiki/index.php/Eingabe_von_Resultaten_in_Letto";
		else
			helpLink="https://wiki.example/wiki/index.php?title="+Conf.Help(erg)+"";
	}
	
	public void callHelpFromServer() {
		Map<String, String> params = 
			        FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		    // Takes the keyword from the "id" request parameter.
		    loadHelp(params.get("id"));
	}
	
	public void callHelpFromServerNew() {
		Map<String, String> params = 
			        FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		    loadHelpNew(params.get("id"));
	}
	
	@PostConstruct
	public void init() {

	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getHelpLink() {
		return helpLink;
	}

}
