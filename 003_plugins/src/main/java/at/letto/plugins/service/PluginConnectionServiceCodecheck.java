/*
 * Registers the names "SourceCode" and "CodeCheck" under the same codecheck plugin class, so
 * either name reaches that plugin.
 */
package at.letto.plugins.service;

import at.letto.plugins.restclient.BasePluginConnectionService;

public class PluginConnectionServiceCodecheck extends BasePluginConnectionService {
    public PluginConnectionServiceCodecheck() {
        registerPlugin("SourceCode", "at.letto.plugins.codecheck.PluginCodeCheck");
        registerPlugin("CodeCheck", "at.letto.plugins.codecheck.PluginCodeCheck");
    }
}
