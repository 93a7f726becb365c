/*
 * Session-scoped named bean that stores one configuration string; the inherited answer accessors
 * and the confParam property read and write the same field.
 */
package at.letto.plugins.template;

import at.letto.plugins.PluginHandlerConfig;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

@Named("confTemplate")
@SessionScoped
public class ConfTemplateHandler extends PluginHandlerConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String confParam;

	@Override
	public void setAnswer(String params) {
		// Because setAnswer and setConfParam assign the same field, the last call wins.
		confParam = params;
	}

	@Override
	public String getAnswer() {
		return confParam;
	}

	public String getConfParam() {
		return confParam;
	}

	public void setConfParam(String confParam) {
		this.confParam = confParam;
	}

}
