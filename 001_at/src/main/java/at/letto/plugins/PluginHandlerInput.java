package at.letto.plugins;

import at.letto.plugins.service.QuestionPluginService;

import java.lang.reflect.Constructor;

/**
 * Abstrakte Klasse für ein Plugin, das auch vom Benutzer direkt aufangescheint Element
 * und kein dynamisch generiertes ist.
 */
public abstract class PluginHandlerInput {
	
	private String params = "";
	
	private QuestionPluginService pi;
	
	/**
	 * Definition des Plugins
	 */
	private String pluginDef; 
	
	/**
	 * Liefert die Antwort des aktuellen Plugins als String retour.
	 * @return
	 */
	abstract public String getAnswer();

	/**
	 * Liest die Antwort des aktuellen Plugins ein
	 */
	abstract public void setAnswer(String answer);
	
	/**
	 * Liefert das Bild des aktuellen Plugins.
	 * HTML Code für die Grafik, oder die Grafik in Base64 in einem
	 * <img> Tag. 
	 * @return
	 */
	abstract public String getImg();

	public String getParameter() {
		return params;
	}

	public void setParameter(String params) {
		this.params=params;
	}
	
	/**
	 * Command:<br>
	 * className ;#;name ;#;param <br>
	 * (z.B. at.letto.plugins.uhr.Uhr ;#;test ;#;param1,param2,param3)
	 */
	public void setPluginDef(String piDef) {
		// Erzeuge das Plugin aus der Definition und übernimm seine Parameter
		pluginDef=piDef;
		// Expects "className;#;name" with an optional third part for the parameters; a missing
		// name throws and leaves pi and params unchanged.
		String[] parameters = piDef.split(";#;");
		// Every failure is swallowed; pluginDef is still stored even when no plugin could be
		// built.
		try {
			String className = parameters[0];
			String name = parameters[1];
			String params="";
			try {
				// A missing third part keeps the parameters as an empty string.
				params = parameters[2];
			} catch(Exception e) {}
			
			Class<?> c = Class.forName(className);				
			Constructor<?> constructor = c.getConstructor(String.class, String.class);
			setPi((QuestionPluginService)constructor.newInstance(name, params));
			
			this.params=params;
		}catch(Exception e) {			
		}
	}
	public String getPluginDef() {
		return pluginDef;
	}

	public QuestionPluginService getPi() {
		return pi;
	}

	public void setPi(QuestionPluginService pi) {
		this.pi = pi;
	}
}
