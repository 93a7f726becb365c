/*
 * Registers the built-in plugins when constructed, pairing each short plugin name with the fully
 * qualified class name of its implementation through the inherited registerPlugin.
 */
package at.letto.plugins.service;

import at.letto.plugins.restclient.BasePluginConnectionService;

public class PluginConnectionServiceIntern extends BasePluginConnectionService {
    public PluginConnectionServiceIntern() {
        // Class names are plain strings, so a renamed or moved plugin class must be updated here
        // too; the left-hand names are the keys the plugins are registered under.
        registerPlugin("Wsr", "at.letto.plugins.schaltung.PluginWsr");
        registerPlugin("Dsr", "at.letto.plugins.schaltung.PluginDsr");
        registerPlugin("Gsr", "at.letto.plugins.schaltung.PluginGsr");
        registerPlugin("Elektronik", "at.letto.plugins.schaltung.PluginElektronik");
        registerPlugin("Zp", "at.letto.plugins.schaltung.PluginZp");
        registerPlugin("DigiGraph", "at.letto.plugins.digigraph.PluginDigiGraph");
        registerPlugin("Graph", "at.letto.plugins.graph.PluginGraph");
        registerPlugin("Plot", "at.letto.plugins.plot.PluginPlot");
        registerPlugin("MultiMeter", "at.letto.plugins.multimeter.PluginMultiMeter");
        registerPlugin("Freihand", "at.letto.plugins.freihand.PluginFreihand");
        registerPlugin("Uhr", "at.letto.plugins.uhr.PluginUhr");
        registerPlugin("TestPlugin", "at.letto.plugins.testplugin.PluginTestPlugin");
    }
}
