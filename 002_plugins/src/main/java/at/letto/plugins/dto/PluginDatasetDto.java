package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Datensatz, den ein Plugin für die Frage erzeugt: Name, Wertebereich, Einheit
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginDatasetDto {
    private String name;
    private String bereich;
    private String einheit;
    /**
     * Every signal in the digigraph plugin passes false here.
     */
    private boolean useTemplate;
}
