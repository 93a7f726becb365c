/*
 * Returns a sub-question's plugin only when it is flagged as JavaScript, otherwise null.
 */
package at.letto.testquestion.handler;

import at.letto.globalinterfaces.LettoPlugin;

import daten.database.SubQuestion;

public class PluginHandler {
	
	
	public LettoPlugin findJavascriptPlugin(SubQuestion sq) {
		if(sq.getPlugin()==null) return null;
		if(sq.getPlugin().isJavaScript()) {
			return sq.getPlugin();
		}
		return null;
	}

}
