package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Teilfrage einer Plugin-Frage mit Namen und Punkten
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginSubQuestionDto {
    private String name;
    /**
     * Points are a double, so fractional points are possible.
     */
    private double points;
}
