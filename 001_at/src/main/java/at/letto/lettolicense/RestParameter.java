package at.letto.lettolicense;

import at.letto.lettolicense.restclient.RestLettoLicenseService;
import at.letto.tools.ServerStatus;

public class RestParameter {

    /** Wenn isLocal auf true steht, wird der lokale Server verwendet, sonst der Server von Letto */
    public static String getUriLizenzserver() {
        // ServerStatus.isLocal selects a license server on port 8083 of this machine; otherwise
        // the public host is used.
        String uri = ServerStatus.isLocal?"http://localhost:8083":"https://www.letto.at";
        return uri;
    }

    public static boolean pingLicenseServer() {
        // A new client is built on every ping, so a change of isLocal takes effect on the next
        // call.
        RestLettoLicenseService restLettoLicenseService= new RestLettoLicenseService( getUriLizenzserver());
        return restLettoLicenseService.ping();
    }
}
