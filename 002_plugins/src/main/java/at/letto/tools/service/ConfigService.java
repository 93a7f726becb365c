package at.letto.tools.service;

import lombok.Getter;
import lombok.Setter;

/** Eingaben und Meldungen der Server-Konfiguration (Updates, Befehle an das LTI-Service, Watchdog) */
@Getter
@Setter
public class ConfigService {

    /** Verzeichnis der Server-Scripts */
    private final String scriptPath;
    /** auszuführender Befehl */
    private String cmd = "";
    /** Revision für ein Update */
    private String revNr = "";
    /** Meldung der letzten Aktion */
    private String msg = "";
    /** Zwischenzeit des Watchdogs in Sekunden */
    private int watchdogTime;
    /** vom Watchdog überprüfte URL */
    private String watchdogURL = "";

    public ConfigService(String scriptPath) {
        this.scriptPath = scriptPath;
    }
}
