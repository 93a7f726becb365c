package at.letto.setup.restclient;

import at.letto.setup.dto.config.ConfigServicesDto;

/** Zugriff auf das Setup-Service */
public interface SetupService {

    /** die konfigurierten Plugin-Server */
    ConfigServicesDto getPlugins();

    /** speichert die Lizenz der Schule */
    void setSchoolLicense(String schule, String restkey, String lizenz);
}
