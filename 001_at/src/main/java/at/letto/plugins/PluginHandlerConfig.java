package at.letto.plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.plugins.service.QuestionPluginService;

import daten.database.Question;

import javax.annotation.PostConstruct;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import melnoRa.LettoWeb;

/**
 * Abstrakte Klasse für ein Plugin, das nur zum Konfigurieren einer Aufgabe verwendet wird.
 */
public abstract class PluginHandlerConfig extends PluginHandlerInput {
	
	protected QuestionPluginService questionPlugin;
	
	/**
	 * Liefert die Konfiguration als String retour.
	 * @return
	 */
	@Override
	abstract public String getAnswer();

	/**
	 * Liest die Konfiguration ein
	 */
	@Override
	abstract public void setAnswer(String answer);
	
	/**
	 * Bekommt das PluginObjekt, welches zu diesem Handler gehört.
	 * Kann dazu verwendet werden um auf die vars oder parameter des Plugins zuzugreifen.
	 * @param questionPlugin
	 */
	public void setPlugin(LettoPlugin questionPlugin) {
		// The cast fails with ClassCastException if the plugin does not implement
		// QuestionPluginService.
		this.questionPlugin = (QuestionPluginService)questionPlugin;
		// Loading the answer from the plugin's configuration keeps the handler in sync with the
		// plugin it was given.
		setAnswer(questionPlugin.getConfig());
	}
	
	@Override
	public String getImg() {
		return "";
	}
	
	/**
	 * Command:<br>
	 * className ;#;name ;#;param <br>
	 * (z.B. at.letto.plugins.uhr.Uhr ;#;test ;#;param1,param2,param3)
	 */
	@Override
	public void setPluginDef(String piDef) {
		super.setPluginDef(piDef);
	}	

	/**
	 * Testfunktion um auf die Frage zugreifen zu können.<br>
	 * Funktioniert aber nur, wenn die Frage über moodleweb bearbeitet oder angezeigt wird.
	 * @return
	 */
	public Question getQuestion() {
		try {
			
			// Looks up the bean named "moodleweb" through CDI; any failure, including no matching
			// bean, yields null.
			BeanManager bm = CDI.current().getBeanManager();
			Bean<?> bean = bm.getBeans("moodleweb").iterator().next();
			CreationalContext<?> ctx = bm.createCreationalContext(bean);
			LettoWeb bp = (LettoWeb) bm.getReference(bean, LettoWeb.class, ctx);
			if(bp==null) return null;

			return bp.getQ();
		}catch(Exception e) {
			return null;
		}
	}
	
	public VarHash getVars() {
		return getVars(0);
	}

	public VarHash getVars(int nr) {
		// getQuestion() can return null, which makes this throw a NullPointerException.
		Question q = getQuestion();
		// Loads data set nr so that the returned variables belong to that data set.
		q.loadDataset(nr, "");
		return q.getVars();
	}
	
	@PostConstruct
	public void init() {}

}
