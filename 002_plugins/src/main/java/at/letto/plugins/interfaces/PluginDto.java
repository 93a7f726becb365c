package at.letto.plugins.interfaces;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Daten eines Plugins, die beim Generieren an das Frontend geliefert werden.
 * Die Klasse wird im JSON mitgeschickt, damit jedes Plugin seine eigene Dto-Klasse verwenden kann.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface PluginDto {
    /**
     * Class names are written into the JSON, so renaming or moving a Dto class breaks reading
     * existing JSON.
     */
    String getImageUrl();
    void setPig(boolean pig);
    void setResult(boolean result);
}
