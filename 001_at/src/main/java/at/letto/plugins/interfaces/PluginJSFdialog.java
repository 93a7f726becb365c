/*
 * Declares access to a plugin's configuration dialog resource path, the handler behind that
 * dialog, and its plugin service.
 */
package at.letto.plugins.interfaces;

import at.letto.plugins.PluginHandlerConfig;

public interface PluginJSFdialog {
    String getJsfRessourceConfigDialog();
    void setJsfRessourceConfigDialog(String dialog);
    PluginHandlerConfig getPluginHandlerConfig();
    PluginService getPluginService();
}
