// Stand-in for the setup service client (setup service not available here): opens no connection, lists no plugin servers and stores no licence.
package at.letto.setup.restclient;

import at.letto.setup.dto.config.ConfigServicesDto;

/**
 * getPlugins always returns an empty service list, setSchoolLicense does nothing and the uri is
 * ignored.
 */
public class RestSetupService implements SetupService {

    public RestSetupService(String uri) { }

    @Override
    public ConfigServicesDto getPlugins() { return new ConfigServicesDto(); }

    @Override
    public void setSchoolLicense(String schule, String restkey, String lizenz) { }
}
