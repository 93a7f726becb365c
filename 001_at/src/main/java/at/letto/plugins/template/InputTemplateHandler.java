/*
 * Session-scoped named bean that keeps one input string; the plugin answer accessors and the input
 * property share that field.
 */
package at.letto.plugins.template;

import at.letto.plugins.PluginHandlerInput;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

@Named("inputTemplate")
@SessionScoped
public class InputTemplateHandler extends PluginHandlerInput implements Serializable {
	private static final long serialVersionUID = 1L;

	private String input;

	@Override
	public String getAnswer() {
		return input;
	}
	@Override
	public void setAnswer(String answer) {
		this.input = answer;
	}
	/**
	 * This input offers no image, so callers always get null.
	 */
	@Override
	public String getImg() {
		return null;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}
}
