/*
 * Backs the plot plugin's configuration dialog as a session bean named "confPlugin". It keeps the
 * plot definition being edited and the latest JavaScript result. It pushes the definition into the
 * inherited questionPlugin and asks the injected PluginHandler to render its image. The definition
 * is held with line breaks for editing and handed out with ';' separators, so setAnswer and
 * getAnswer convert between the two forms. Every path that changes the definition ends by
 * reloading the image.
 */
package at.letto.plugins.plot;

import at.letto.plugins.PluginHandlerConfig;

import java.io.Serializable;
import java.util.Map;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import melnoRa.PluginHandler;

@Named("confPlugin")
@SessionScoped
public class ConfPlotHandler extends PluginHandlerConfig implements Serializable {

	@Inject PluginHandler pluginHandler;

	private static final long serialVersionUID = 1L;

	private String plotString = "";
	private String jsResultString = "";

	public void loadPlotImage() {
		try {
			// A missing "plot" parameter leaves plotString null; the exception that follows in
			// delEnters is swallowed, so no image is loaded.
			Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			plotString=params.get("plot");
			loadPlotImg();
		} catch (Exception e) {}
	}

	public void loadPlotImg () {
		questionPlugin.setConfig(delEnters(plotString));
		pluginHandler.loadPluginImage(questionPlugin);
	}

	public void adaptPluginDefJavascript() {
		// The plugin merges the JavaScript result into the definition, and the returned text
		// replaces plotString before the image is rebuilt.
		plotString = questionPlugin.updatePluginstringJavascript(plotString, jsResultString);
		loadPlotImg();
	}
	
	public void resetPluginDefJavascript() {
		// Clearing the result first makes the plugin rebuild the definition without any JavaScript
		// contribution.
		jsResultString = "";
		plotString = questionPlugin.updatePluginstringJavascript(plotString, jsResultString);
		loadPlotImg();
	}	
	
	/**
	 * Turns each line feed into ';', for example "a\nb" becomes "a;b"; carriage returns stay in
	 * place.
	 */
	private String delEnters(String plot) {
		return plot.replaceAll("\\n", ";");
	}
	
	/**
	 * Every ';' becomes a line break, including any that were part of the text itself.
	 */
	private String addEnters(String plot) {
		return plot.replaceAll(";", "\n");
	}

	/********************************************************************************************************
	 * abstrakte Methoden 
	 *************************************************************************************************/
	@Override
	public void setAnswer(String param) {
		plotString = addEnters(param);
	}

	@Override
	public String getAnswer() {
		return delEnters(plotString);
	}

	/************************************************************************************************** 
	 *          Getters und Setters
	 *************************************************************************************************/
	public PluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public String getPlotString() {
		return plotString;
	}

	public String getJsResultString() {
		return jsResultString;
	}

	public void setPluginHandler(PluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public void setPlotString(String plotString) {
		this.plotString = plotString;
	}

	public void setJsResultString(String jsResultString) {
		this.jsResultString = jsResultString;
	}

}
