/*
 * Binds a local server to the license server: it gets and verifies a rest key, checks a school's
 * license and user counts, reports server details, and fetches the server's school licenses. Each
 * remote call builds a new client through getLettoLicenseService(), which takes its address from
 * the license_server property or falls back to a fixed default. The mutable restkey field is
 * shared state. getRestKey and getServerInfo replace it with the key the server returns,
 * lizenzCheckSchule loads it from the restKey property when it is blank, and the other calls send
 * it as it stands. Failures are turned into status values, false or null rather than thrown.
 */
package at.letto.lettoserver.licenseservice.impl;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleRequestDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettolicense.dto.licensecheck.SchuleLizenzDTO;
import at.letto.lettolicense.dto.licensecheck.ServerLizenzenDTO;
import at.letto.lettolicense.restclient.LettoLicenseService;
import at.letto.lettolicense.restclient.RestLettoLicenseService;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import letto.Conf;
import letto.Log;
import letto.config.application.ConfigApplication;

/**
 * Basis Klasse für einen Lokalen Service, der sich an den Lizenzserver binden kann
 * 1. Lizenzprüfung
 * 2. Lizenzdaten ansehen
 * 3. Neuen Server am Lizenzserver registrieren
 */
public class BaseLizenzCheck {

    private String restkey;

    /**
     * The property is read again on every call and its value is trimmed. If the property is
     * absent, the fixed default address is used.
     */
    public static LettoLicenseService getLettoLicenseService() {
        String uri = "https://letto.at";
        if (ConfigApplication.leTToProperties.containsKey("license_server")) {
            uri = ConfigApplication.leTToProperties.propertyString("license_server").trim();
        }

        LettoLicenseService lettoLicenseService = new RestLettoLicenseService( uri);
        return lettoLicenseService;
    }

    /**
     * A null restkey throws a NullPointerException, because trim is called on it.
     */
    public BaseLizenzCheck(String restkey) {
        this.restkey = restkey.trim();
    }

    /**
     * Prüft ob diese Schule A) noch in der Lizenz enthalten ist
     *                       B) anzahlLehrer und anzahlSchueler genutzt werden dürfen
     * @param idSchule        Schul-Id der Letto-Schule
     * @param schuelerAnz     aktuelle Anzahl der Schüler
     * @param lehrerAnz       aktuelle Anzahl der Lehrer
     */
    public LizenzCheckSchuleDTO lizenzCheckSchule(String licence, int idSchule, int schuelerAnz, int lehrerAnz) {
        // On any exception the stack trace is printed and connectionerror is returned with licence
        // as it stood at that point, which may already be the key rewritten by setOk.
        try {
            // Restkey laden und entschlüsseln
            if ( restkey.trim().length() == 0 ) restkey = ENCRYPT.dec(ConfigApplication.leTToProperties.propertyString("restKey"));

            // Lizenz prüfen, und gegebenenfalls neue Lizenz laden
            LicenseKey license = new LicenseKey(licence);
            // A key that fails isOk is marked ok, and its resulting string is what gets sent and
            // returned.
            if (!license.isOk()) {
                license.setOk();
                licence=license.getKey();
            }

            // Schule am Lizenzserver prüfen
            LicenseCheckSchuleRequestDTO dto = new LicenseCheckSchuleRequestDTO(
                    restkey,licence,ServerStatus.getBetriebssystem(),ServerStatus.getJavaVersion(),ServerStatus.getServerVersion(),Conf.getRevision(),
                    idSchule,schuelerAnz,lehrerAnz
            );

            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            LicenseCheckSchuleResponseDTO ret =  lettoLicenseService.licenseCheckSchule(dto);
            // Only an updated result replaces licence with the key from the server. Any other
            // result returns the key that was sent.
            if ( ret.getResult() == LicenseState.updated) {
                license = new LicenseKey(ret.getLicenseKey());
                licence = ret.getLicenseKey();
            }
            return new LizenzCheckSchuleDTO(ret.getResult(), licence);
        } catch (Exception e) {
            System.out.println("LIZENCHECK-FEHLER");
            e.printStackTrace();
            return new LizenzCheckSchuleDTO(LicenseState.connectionerror, licence);
        }
    }
    /**
     * Merges per-school student and teacher counts into "id:students:teachers" entries joined by
     * ";", using 0 for a missing count. For example, students {3:120} and teachers {3:8, 5:2} give
     * "3:120:8;5:0:2", with entries in HashMap order. A null map is skipped, and two null maps
     * give "".
     */
    private String calcSchulerLehrerAnzahl(Map<Integer, Long> schuelerAnz, Map<Integer, Long> lehrerAnz) {
        HashMap<Integer, long[]> anzahl=new HashMap<>();
        if ( schuelerAnz != null ) {
            for ( Integer idSchule : schuelerAnz.keySet() ) {
                // The array is stored in the map by reference, so writing schule[0] or schule[1]
                // updates the stored entry.
                long[] schule= {0,0};
                if ( anzahl.containsKey(idSchule)) {
                    schule=anzahl.get(idSchule);
                } else {
                    anzahl.put(idSchule,schule);
                }
                schule[0]=schuelerAnz.get(idSchule);
            }
        }
        if ( lehrerAnz != null ) {
            for ( Integer idSchule : lehrerAnz.keySet() ) {
                long[] schule= {0,0};
                if ( anzahl.containsKey(idSchule)) {
                    schule=anzahl.get(idSchule);
                } else {
                    anzahl.put(idSchule,schule);
                }
                schule[1]=lehrerAnz.get(idSchule);
            }
        }
        String ret="";
        for ( Integer idSchule : anzahl.keySet() ) {
            // The ";" separator is added only before the second and later entries.
            ret+=(ret.length()>0?";":"")+idSchule+":"+anzahl.get(idSchule)[0]+":"+anzahl.get(idSchule)[1];
        }
        return ret;
    }

    /**
     * Fordert einen restkey an und speichert ihn im Feld restkey
     */
    public GetServerRestKeyResponseDTO getRestKey(String ip1, String ip2, String domain1, String domain2, String info ) {
        String msg = "";
        try {
            // A fixed request text stands in the key slot, because no key exists yet. Passing null
            // for both count maps sends "" as the counts.
            LettoServerDTO dto = new LettoServerDTO(
                    "PLEASE GIVE ME A CORRECT REST-KEY FOR MY SERVER",
                    ip1, ip2, domain1, domain2,
                    ServerStatus.getBetriebssystem(), ServerStatus.getJavaVersion(), ServerStatus.getServerVersion(),
                    Conf.getRevision(), info, calcSchulerLehrerAnzahl(null,null), "");
            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            GetServerRestKeyResponseDTO ret = lettoLicenseService.getServerRestkey(dto);
            // The field takes whatever key the response carries and is then used by later calls.
            this.restkey = ret.getRestkey();
            return ret;
        } catch (Exception e) {
            // On failure the exception message is returned with CONNECTIONERROR and the field is
            // left unchanged.
            msg = Log.getExceptionMessage(e);
            return new GetServerRestKeyResponseDTO(msg,GetServerRestKeyResponseDTO.RESULT.CONNECTIONERROR);
        }
    }

    /**
     * Liest die Server-Info vom Server. Der restkey wird durch den vom Lizenzserver gelieferten ersetzt
     */
    public LettoServerDTO getServerInfo() {
        // Without a key, a DTO is returned without contacting the server.
        if (restkey == null || restkey.length() == 0) return new LettoServerDTO("","kein Restkey Definiert");
        try {
            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            LettoServerDTO ret = lettoLicenseService.getServerInfo(restkey);
            this.restkey = ret.getRestkey();
            return ret;
        } catch (Exception e) {
            //ACHTUNG: Fehler wird ignoriert
            e.printStackTrace();
            // Null signals failure; pingRestKey and updateServerInfo(Map,Map) check for it.
            return null;
        }
    }

    /**
     * getServerInfo has already copied the returned key into the field, so this returns true
     * whenever a DTO with a non-empty key came back.
     */
    public boolean pingRestKey() {
        LettoServerDTO dto = getServerInfo();
        if (dto != null && dto.getRestkey().length() > 0 && dto.getRestkey().equals(restkey))
            return true;
        else
            return false;
    }

    /**
     * Aktualisiert die Server-Info am Lizenzserver
     */
    public boolean updateServerInfo(String ip1, String ip2, String domain1, String domain2, String info, Map<Integer,Long> schuelerAnz, Map<Integer,Long> lehrerAnz) {
        // Sends the current field key together with the given addresses and counts. Any exception
        // gives false.
        boolean ret=false;
        try {
            LettoServerDTO dto = new LettoServerDTO(restkey,
                    ip1, ip2, domain1, domain2,
                    ServerStatus.getBetriebssystem(), ServerStatus.getJavaVersion(), ServerStatus.getServerVersion(),
                    Conf.getRevision(), info, calcSchulerLehrerAnzahl(schuelerAnz,lehrerAnz), ""
                    );
            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            ret = lettoLicenseService.updateserverinfo(dto);
            return ret;
        } catch (Exception e) {
            //ACHTUNG: Fehler wird ignoriert
            return false;
        }
    }

    /**
     * Starts from the server's own record via getServerInfo, which also replaces the field key.
     * Only the counts and runtime details are refreshed, so the addresses stay as the server
     * reported them.
     */
    public boolean updateServerInfo(Map<Integer,Long> schuelerAnz, Map<Integer,Long> lehrerAnz) {
        LettoServerDTO dto = getServerInfo();
        if (dto == null) return false;
        dto.setAnzahlSL(calcSchulerLehrerAnzahl(schuelerAnz,lehrerAnz));
        dto.setBetriebssystem(ServerStatus.getBetriebssystem());
        dto.setJavaVersion(ServerStatus.getJavaVersion());
        dto.setJeeserver(ServerStatus.getServerVersion());
        dto.setLettoRevision(Conf.getRevision());

        return updateServerInfo( dto);
    }

    /**
     * Aktualisiert die Server-Info am Lizenzserver
     */
    private boolean updateServerInfo(LettoServerDTO dto) {
        // Shared by the Map overload; any exception from the remote call gives false.
        boolean ret=false;
        try {
            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            ret = lettoLicenseService.updateserverinfo(dto);
            return ret;
        } catch (Exception e) {
            //ACHTUNG: Fehler wird ignoriert
            return false;
        }
    }

    /**
     * Ruft die Schulen des Server vom LizenzServer ab.
     * @return  Liste der Schulen
     */
    public List<SchuleLizenzDTO> getSchullizenzen()  {
        // Null is returned both for a non-OK status and for an exception, so callers cannot tell
        // the two apart.
        try {
            LettoLicenseService lettoLicenseService = getLettoLicenseService();
            ServerLizenzenDTO ret =  lettoLicenseService.getSchulLizenzen(restkey);
            if ( !ret.getReststatus().getReststatus().equals(RestStatus.OK) ) {
                return null;
            } else {
                return ret.getSchulen();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reflects the latest replacement made by getRestKey, getServerInfo or lizenzCheckSchule.
     */
    public String getRestkey() {
        return restkey;
    }

}
