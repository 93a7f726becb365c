package at.letto.tools;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Einstellungen für das Laden und Berechnen von Fragen */
@Getter
@AllArgsConstructor
public class LettoConfigDto {
    /**
     * All three values are fixed at construction; there are no setters.
     */
    private LicenseKey license;
    private String maximaPath;
    private String moodleMac;
}
