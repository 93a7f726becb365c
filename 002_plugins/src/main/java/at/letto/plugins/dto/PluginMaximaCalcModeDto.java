package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Steuert die Erzeugung des Maxima-Codes: maxima - Maxima-Rechnung, preCalc - Vorausberechnung
 */
@NoArgsConstructor
@AllArgsConstructor
public class PluginMaximaCalcModeDto {
    /**
     * Public fields without accessors. The no-args constructor leaves both false.
     */
    public boolean maxima;
    public boolean preCalc;
}
