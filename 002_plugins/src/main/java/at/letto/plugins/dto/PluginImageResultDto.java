package at.letto.plugins.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis der Bilderzeugung eines Plugins: ok und Fehlermeldungen
 */
@Data
public class PluginImageResultDto {
    /**
     * Starts as ok with an empty, mutable message list.
     */
    private boolean ok = true;
    private List<String> messages = new ArrayList<>();
}
