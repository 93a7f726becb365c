package at.letto.globalinterfaces;

import at.letto.plugins.dto.PluginQuestionDto;

/**
 * Frage, wie sie die Plugins sehen
 */
public abstract class LettoQuestion {

    /** Datensatz zur Frage hinzufügen */
    public abstract void addDataset(String name, String bereich, String einheit, boolean useTemplate);

    /** Daten der Frage für die Plugins */
    public abstract PluginQuestionDto toPluginQuestionDto();
}
