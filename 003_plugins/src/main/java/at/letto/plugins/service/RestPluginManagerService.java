/*
 * Builds a plugin manager by registering connection services: first two local ones, then one REST
 * connection per plugin configured in the setup service, and calls saveJsLibs only after all
 * registrations. Failures are logged and construction continues, so one unreachable plugin does
 * not block the rest.
 */
package at.letto.plugins.service;

import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.RestPluginConnectionService;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setup.dto.config.ConfigServicesDto;
import at.letto.setup.restclient.SetupService;

public class RestPluginManagerService extends BasePluginManagerService {

    public RestPluginManagerService(SetupService setupService) {
        // If the first registration throws, the codecheck service is skipped too, but the
        // configured plugins are still processed.
        try {
            PluginConnectionService pIntern = new PluginConnectionServiceIntern();
            registerPluginConnectionService(pIntern);

            //Codecheck als Extra-Plugin
            PluginConnectionService pCodecheck = new PluginConnectionServiceCodecheck();
            registerPluginConnectionService(pCodecheck);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //Standard Plugins hinzufügen
        ConfigServicesDto plugins = setupService.getPlugins();
        // A null result from getPlugins registers no REST plugins.
        if (plugins!=null) for (ConfigServiceDto plugin : plugins.getServices()) {
            try {
                String user = plugin.getUsername();
                String password = plugin.getPassword();
                String uri = plugin.getUriIntern();
                // The external URI is used only when the internal one is empty and the plugin is
                // marked extern.
                if ((uri == null || uri.length() == 0) && plugin.isExtern()) uri = plugin.getUriExtern();
                if (uri!=null && uri.length()>0) {
                    PluginConnectionService pcs = null;
                    RestPluginConnectionService service;
                    // Credentials are passed only when both user name and password are non-blank;
                    // otherwise the connection is created without them.
                    if (user!=null && user.trim().length()>0 && password !=null && password.trim().length()>0) {
                        service = new RestPluginConnectionService(uri,user,password);
                    } else {
                        service = new RestPluginConnectionService(uri);
                    }
                    registerPluginConnectionService((PluginConnectionService) service);
                } else {
                    System.out.println("Cannot connect to plugin "+plugin.getName());
                }
            } catch (Exception ex) {
                System.out.println("EXCEPTION ! cannot connect to plugin "+plugin.getName());
                ex.printStackTrace();
            }
        }
        saveJsLibs();
    }

}
