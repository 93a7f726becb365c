/*
 * Lazily builds and caches clients for the other services from URIs, credentials and school
 * settings supplied by the JSF base configuration. Each getter creates its client on the first
 * call and returns the cached instance afterwards. The three image getters use application-wide
 * image services when no image service URI is set or the REST client cannot be built. The plugin
 * manager getter registers the internal and code-check plugin connections when it first creates
 * the manager.
 */
package at.letto.service;

import at.letto.basejsf.config.BaseMicroServiceConfigurationJSF;
import at.letto.config.LeTToProperties;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.export.restclient.ExportService;
import at.letto.export.restclient.RestExportService;
import at.letto.globalinterfaces.ImageService;
import at.letto.image.dto.ImageServiceDto;
import at.letto.image.restclient.RestImageService;
import at.letto.login.restclient.LoginService;
import at.letto.login.restclient.RestLoginService;
import at.letto.lti.restclient.LtiService;
import at.letto.mail.restclient.MailService;
import at.letto.mail.restclient.RestMailService;
import at.letto.math.restclient.MatheService;
import at.letto.math.restclient.RestMatheService;
import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.plugins.service.PluginConnectionServiceCodecheck;
import at.letto.plugins.service.PluginConnectionServiceIntern;
import at.letto.print.restclient.PrintService;
import at.letto.print.restclient.RestPrintService;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setup.restclient.SetupService;

import letto.config.application.ConfigApplication;

public class MicroServiceConfiguration extends BaseMicroServiceConfigurationJSF {

    /**
     * Each cached client stays null until its getter first runs; only those getters assign these
     * fields.
     */
    private MatheService matheService = null;
    private MailService mailService = null;
    private LtiService  ltiService  = null;
    private LoginService loginService = null;

    private ImageService imageService = null;
    private ImageService imageServicePlugin = null;
    private ImageService imageServicePhotos = null;
    private SetupService setupService = null;
    private PrintService printService = null;
    private ExportService exportService = null;
    private PluginManagerService pluginManagerService = null;

    private RestLettoDataService dataService = null;

    public MicroServiceConfiguration(LeTToProperties leTToProperties) {
        super(leTToProperties);
    }

    public RestLettoDataService getDataService() {
        if ( dataService == null ) {
            // Unlike the other clients, the data client takes its URI straight from the
            // lettodata_uri property. It connects as user "user" with the letto password and the
            // school value.
            dataService = new RestLettoDataService(leTToProperties.propertyString("lettodata_uri"),
                    "user",getUserLettoPassword(),-1,getSchule());
        }
        return dataService;
    }

    public LtiService getLtiService() {
        if ( ltiService == null ) {
            // Built from the LTI service URI and its REST key.
            ltiService = new LtiService(getLtiServiceUri(), getLtiRestKey());
        }
        return ltiService;
    }

    public ImageService getImageService() {
        if ( imageService == null ) {
            // A null, empty or blank URI counts as no remote image service, so the application's
            // own image service is used.
            if(getImageServiceUri()==null || getImageServiceUri().trim().length()<1) {
                imageService = ConfigApplication.imageService;
            }else {
                try {
                    imageService = new RestImageService(getImageServiceUri(), getImageServiceUser(),
                            getImageServicePassword(), ImageServiceDto.SERVICEMODE.IMAGE, "");
                } catch (Exception e) { }
                // If the application image service is null as well, the field stays null and the
                // next call tries to build the REST client again.
                if ( imageService == null ) imageService = ConfigApplication.imageService;
            }
        }
        return imageService;
    }

    /**
     * Same steps as getImageService, but the REST client runs in PLUGIN mode and the fallback is
     * the application's plugin image service.
     */
    public ImageService getImageServicePlugin() {
        if ( imageServicePlugin == null ) {
            if(getImageServiceUri()==null || getImageServiceUri().trim().length()<1) {
                imageServicePlugin = ConfigApplication.pluginImageService;
            } else {
                try {
                    imageServicePlugin = new RestImageService(getImageServiceUri(), getImageServiceUser(),
                            getImageServicePassword(), ImageServiceDto.SERVICEMODE.PLUGIN, "");
                } catch (Exception e) { }
                if ( imageServicePlugin == null ) imageServicePlugin = ConfigApplication.pluginImageService;
            }
        }
        return imageServicePlugin;
    }

    /**
     * Same steps again, with PHOTO mode and the application's photo image service as fallback.
     */
    public ImageService getImageServicePhotos() {
        if ( imageServicePhotos == null ) {
            if(getImageServiceUri()==null || getImageServiceUri().trim().length()<1) {
                imageServicePhotos = ConfigApplication.fotoImageService;
            } else {
                try {
                    imageServicePhotos = new RestImageService(getImageServiceUri(), getImageServiceUser(),
                            getImageServicePassword(), ImageServiceDto.SERVICEMODE.PHOTO, "");
                } catch (Exception e) { }
                if ( imageServicePhotos == null ) imageServicePhotos = ConfigApplication.fotoImageService;
            }
        }
        return imageServicePhotos;
    }

    public MatheService getMatheService() {
        if ( matheService == null ) {
            // The math, mail, login, setup, print and export clients take only their service URI,
            // passed unchecked, and are cached the same way.
            matheService = new RestMatheService(getMatheServiceUri());
        }
        return matheService;
    }

    public MailService getMailService() {
        if ( mailService == null ) {
            mailService = new RestMailService(getMailServiceUri());
        }
        return mailService;
    }

    public LoginService getLoginService() {
        if ( loginService == null ) {
            loginService = new RestLoginService(getLoginServiceUri());
        }
        return loginService;
    }

    public SetupService getSetupService() {
        if ( setupService == null ) {
            setupService = new RestSetupService(getSetupServiceUri());
        }
        return setupService;
    }

    public PrintService getPrintService() {
        if ( printService == null ) {
            printService = new RestPrintService(getPrintServiceUri());
        }
        return printService;
    }

    public ExportService getExportService() {
        if ( exportService == null ) {
            exportService = new RestExportService(getExportServiceUri());
        }
        return exportService;
    }

    /**
     * The manager and its registrations are set up only on the first call; later calls return the
     * cached manager without registering again.
     */
    public PluginManagerService getPluginManagerService() {
        if ( pluginManagerService == null ) {
            pluginManagerService = new BasePluginManagerService();
            // lokale Service vom System registrieren
            PluginConnectionServiceIntern intern = null;
            if (getPluginServiceUri() == null || getPluginServiceUri().trim().length() < 1) {
                if (intern == null) {
                    intern = new PluginConnectionServiceIntern();
                }
            } else {
                intern = new PluginConnectionServiceIntern();
            }
            PluginConnectionServiceCodecheck codecheck = null;
            if (getPluginServiceUri() == null || getPluginServiceUri().trim().length() < 1) {
                if (codecheck == null) {
                    codecheck = new PluginConnectionServiceCodecheck();
                }
            } else {
                codecheck = new PluginConnectionServiceCodecheck();
            }
            // The internal connection is registered before the code-check connection.
            if (intern != null) pluginManagerService.registerPluginConnectionService(intern);
            if (codecheck != null) pluginManagerService.registerPluginConnectionService(codecheck);
        }
        return pluginManagerService;
    }
}
