/*
 * Reads each microservice setting from LeTToProperties under a fixed key and returns it trimmed. A
 * missing properties object and a missing key both give an empty string, so no getter ever returns
 * null.
 */
package at.letto.basejsf.config;

import at.letto.config.LeTToProperties;

/**
 * Adressen und Zugangsdaten der Micro-Services aus den Einstellungen. Eine leere Adresse
 * bedeutet, dass der Dienst im Programm selbst läuft.
 */
public class BaseMicroServiceConfigurationJSF {
    /**
     * May be null, in which case get treats every key as unset.
     */
    protected final LeTToProperties leTToProperties;

    public BaseMicroServiceConfigurationJSF(LeTToProperties leTToProperties) {
        this.leTToProperties = leTToProperties;
    }

    /**
     * Any value made only of whitespace also comes back as "", so callers can test a single
     * isEmpty. For example, "  abc " becomes "abc".
     */
    private String get(String key) {
        String v = leTToProperties == null ? null : leTToProperties.propertyString(key);
        return v == null ? "" : v.trim();
    }

    /**
     * Each getter reads exactly one key, so renaming a key here changes which setting is used.
     */
    public String getSchule() { return get("school"); }
    public String getRestkey() { return get("restKey"); }
    public String getJwtSecret() { return get("jwt_secret"); }
    public String getServerSecret() { return get("server_secret"); }
    public String getUserLettoPassword() { return get("user_letto_password"); }
    public String getImageServiceUri() { return get("imageservice_uri"); }
    public String getImageServiceUser() { return get("imageservice_user"); }
    public String getImageServicePassword() { return get("imageservice_password"); }
    public String getPluginServiceUri() { return get("pluginservice_uri"); }
    public String getLoginServiceUri() { return get("loginservice_uri"); }
    public String getLtiServiceUri() { return get("ltiservice_uri"); }
    public String getLtiRestKey() { return get("lti_rest_key"); }
    public String getMailServiceUri() { return get("mailservice_uri"); }
    public String getMatheServiceUri() { return get("matheservice_uri"); }
    public String getPrintServiceUri() { return get("printservice_uri"); }
    public String getExportServiceUri() { return get("exportservice_uri"); }
    public String getSetupServiceUri() { return get("setupservice_uri"); }
}
