package letto.config.application;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Parameter des Watchdogs, als JSON in der Konfiguration lti_watchdog_info gespeichert */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class WatchdogConfig {

	/** Zwischenzeit in Sekunden */
	private int timeSeconds;

	/** Link der zu überprüfenden letto-test-Instanz */
	private String checkurl;
}
