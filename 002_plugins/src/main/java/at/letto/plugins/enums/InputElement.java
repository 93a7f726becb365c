package at.letto.plugins.enums;

/**
 * Eingabeelement einer Plugin-Frage im Browser
 */
public enum InputElement {
    /**
     * This is the only value, and it is the default in PluginGeneralInfo.
     */
    TextField
}
