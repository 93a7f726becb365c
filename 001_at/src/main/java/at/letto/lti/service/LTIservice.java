/*
 * Wraps the REST endpoints of an LTI service on localhost so the rest of LETTO can query and
 * change its configuration, keys and platforms, and have it run shell scripts. Every remote method
 * follows one pattern. It builds a request DTO that carries the stored restKey and posts it as
 * JSON to the endpoint name appended to ltiUrl(). It then reads the typed reply, closes the client
 * and turns a non-OK reststatus or any exception into null or false. parseLTItoken makes no call
 * and only decrypts locally. The selected platform and RSA key are client-side state that no
 * remote method reads, and the static lastrestart throttle spans all instances.
 */
package at.letto.lti.service;

import at.letto.ServerConfiguration;
import at.letto.dto.RestDTO;
import at.letto.dto.RestStatus;
import at.letto.dto.StringRestDTO;
import at.letto.lti.dto.LTIKeyListRestDTO;
import at.letto.lti.dto.LTILettoPublicRestDTO;
import at.letto.lti.dto.LTIPlatformListRestDTO;
import at.letto.lti.dto.LTIPlatformRestDTO;
import at.letto.lti.dto.LTIRestkeyRestDTO;
import at.letto.lti.dto.LTIRsaKeyRestDTO;
import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.service.rest.RestClient;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;

import java.io.File;
import java.security.KeyPair;
import java.util.Date;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import letto.Log;
import letto.Mailsystem;

/**
 *  Klasse LTIservice stellt die Kommunikation zum LTI-Service über REST zur Verfügung.
 */
public class LTIservice {
    /**
     * restKey für die Kommunikation von extern zum LTI Server
     */
    private String restKey;

    /**
     * Port auf dem der LTI Service läuft.
     * der Host ist derzeit auf Localhost festgelegt
     */
    private int    port;

    /**
     * Letzte ausgewählte zu bearbeitende Plattform
     */
    private LTIplatformDTO selectedPlattform;
    /**
     * Delegates with force=false, so passing null leaves the current selection unchanged.
     */
    public void setSelectedPlattform(LTIplatformDTO selectedPlattform) { setSelectedPlattform(selectedPlattform,false); }
    public void setSelectedPlattform(LTIplatformDTO selectedPlattform, boolean force) {
        // A null selection is stored only when force is true, and this is the only way to clear
        // the field: setSelectedPlattform(null) keeps the old platform, while
        // setSelectedPlattform(null,true) resets it to null.
        if (selectedPlattform==null && !force) return;
        this.selectedPlattform = selectedPlattform;
    }

    /**
     * Letzter RSA Key zum verwenden für neue Plattformen
     */
    private LtiRsaKeyDTO selectedRSA;
    /**
     * Follows the same null rule as the platform setter: without force, a null key is ignored.
     */
    public void setSelectedRSA(LtiRsaKeyDTO selectedRSA) { setSelectedRSA(selectedRSA, false); }
    public void setSelectedRSA(LtiRsaKeyDTO selectedRSA, boolean force) {
        // Clearing the chosen key needs force=true; otherwise a null input returns early and the
        // previous key stays.
        if (selectedRSA==null && !force) return;
        this.selectedRSA = selectedRSA;
    }

    /**
     * Konstruktor
     * @param restKey
     * @param port
     */
    public LTIservice(String restKey, int port) {
        // restKey is sent with every request and is set only here. setRestKey below changes the
        // key on the server side but never reassigns this field.
        this.restKey = restKey;
        this.port    = port;
    }

    /**
     * Only the port varies and the host is fixed to localhost. The base ends in a slash so each
     * method can append its endpoint name directly, e.g. port 8080 plus "ping" addresses
     * localhost:8080/letto/ping.
     */
    private String ltiUrl() {return "http://localhost:"+port+"/letto/"; }

    /**
     * Prüft ob der LTI-Service ansprechbar ist
     * @return
     */
    public boolean ping() {
        try {
            // The body carries only the restKey and no further payload.
            RestDTO dto = new RestDTO(restKey);
            // A new client is created for each call and closed after the reply is read, so no
            // connection state is kept between methods.
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"ping";
            // All endpoints are called with POST and a JSON body, even pure queries such as this
            // one.
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                // A reply whose status is not OK counts as unreachable, as does any exception, so
                // false does not tell a stopped service apart from a rejected request.
                if (!ret.getReststatus().getReststatus().equals(RestStatus.OK)) return false;
                return true;
            } catch (Exception fehler) {
                // Reading or decoding the reply failed, for instance on a body that does not map
                // to RestDTO; the client is still closed before returning.
                client.close();
                return false;
            }
        } catch (Exception e) {
            // Reached when building the client or posting throws, e.g. when nothing listens on the
            // port.
            return false;
        }
    }


    /**
     * Restkey für LETTO setzen
     * @param newRestKey
     */
    public String setRestKey(String newRestKey) {
        try {
            // Sends the current key and the new key together in one DTO.
            LTIRestkeyRestDTO dto = new LTIRestkeyRestDTO(restKey, newRestKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"setrestkey";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIRestkeyRestDTO ret = response.readEntity(LTIRestkeyRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Returns the key that the reply reports, not the argument; null means a non-OK
                // status or a failure. The restKey field stays unchanged, so later calls from this
                // instance still send the old key.
                return ret.getNewRestkey();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lettoserver URL für den LTI Service setzen
     * @param lettourl
     * @return
     */
    public String setLettoServerLTIurl(String lettourl) {
        try {
            // StringRestDTO pairs the restKey with a single string payload, here the LETTO server
            // URL.
            StringRestDTO dto = new StringRestDTO(restKey, lettourl);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"setlettoserver";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Returns the data field of the reply rather than the argument; null on a non-OK
                // status or any exception.
                return ret.getData();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lettourl des Lettoservers vom LTI Service abfragen
     * @return
     */
    public String getLettoServerLTIurl() {
        try {
            // This query has no payload; the answer is decoded as a StringRestDTO even though the
            // request is a bare RestDTO.
            RestDTO dto = new RestDTO(restKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"getlettoserver";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                return ret.getData();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Den Public-Key des Lettoservers setzen
     * @param publicKey
     * @return
     */
    public String setLettoPublicKey(String publicKey) {
        try {
            // Same round trip as setLettoServerLTIurl, but with a dedicated DTO whose reply
            // exposes the public key.
            LTILettoPublicRestDTO dto = new LTILettoPublicRestDTO(restKey, publicKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"setlettopublic";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTILettoPublicRestDTO ret = response.readEntity(LTILettoPublicRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Otherwise returns the key read from the reply; null signals failure.
                return ret.getLettoPublicKey();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Einen LTI Token parsen und bei Erfolg LTIconnectionDTO-Infos liefern
     * @param token
     * @param data
     * @param privateKey
     * @return  null bei Fehler
     */
    public LTIconnectionDTO parseLTItoken(String token, String data, String privateKey) {
        try {
            // Both inputs are passed through ENCRYPT.base64URLtoBase64 before decryption, and the
            // parameters are reassigned, so the raw values are not used after this point.
            token = ENCRYPT.base64URLtoBase64(token);
            data  = ENCRYPT.base64URLtoBase64(data);
            // The result of decrypting the token with privateKey becomes the passphrase for data
            // in the next step; any exception in these steps, including JSON parsing, ends in
            // null.
            String passphrase = ENCRYPT.decryptTextRSAprivate(token, privateKey);
            String json = ENCRYPT.dec(data, passphrase);
            // The decrypted text must be JSON that maps to LTIconnectionDTO; the object is built
            // locally and no request is sent to the LTI service.
            LTIconnectionDTO ltIconnectionDTO = JSON.jsonToObj(json, LTIconnectionDTO.class);
            return ltIconnectionDTO;
        } catch (Exception e) {  return null; }
    }

    /**
     * Alle RSA Keys des LTI-Servers abfragen
     * @return
     */
    public List<LtiRsaKeyDTO> getRSAkeys() {
        try {
            // Uses the same bare-key request as ping; the reply type LTIKeyListRestDTO carries the
            // list.
            RestDTO dto = new RestDTO(restKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"getrsakeys";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIKeyListRestDTO ret = response.readEntity(LTIKeyListRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // A null result means a non-OK status or an exception; any list, including an
                // empty one, comes straight from the reply.
                return ret.getLtiRsaKeys();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Neuen eigenen RSA Key im LTI Server erzeugen
     * @return
     */
    public LtiRsaKeyDTO generateNewLTIOwnRSAkey() {
        try {
            // A fresh key pair is generated locally and sent through the string overload; any
            // exception during generation or sending yields null.
            return setLTIOwnRSAkey(ENCRYPT.generateRSAkeypair());
        } catch (Exception e) { return null; }
    }

    /**
     * Splits the pair into Base64 private and public parts and forwards them. Unlike
     * generateNewLTIOwnRSAkey it has no catch of its own, so an exception thrown by the conversion
     * reaches the caller.
     */
    public LtiRsaKeyDTO setLTIOwnRSAkey(KeyPair keyPair) { return setLTIOwnRSAkey(
            ENCRYPT.privateKeyBase64FromRSAkeypair(keyPair),
            ENCRYPT.publicKeyBase64FromRSAkeypair(keyPair)); }
    /**
     * Einen eigenen RSA Key im LTI SErver neu setzen
     * @param privateKey
     * @return
     */
    public LtiRsaKeyDTO setLTIOwnRSAkey(String privateKey, String publicKey) {
        // The own key is always stored under the fixed kid "OWNKEY" with tool=true, so each new
        // own key addresses the same kid.
        return setRSAkey("OWNKEY", true, privateKey, publicKey);
    }

    /**
     * Key im LTI Server eintragen
     * @param kid
     * @param tool     true:Letto erzeugt diesen Schlüssel   false:ein Plattformserver hat diesen Schlüssel über den LTI-Service zugeschickt
     * @param privateKey
     * @param publicKey
     * @return
     */
    public LtiRsaKeyDTO setRSAkey(String kid, boolean tool, String privateKey, String publicKey) {
        try {
            // The kid, the tool flag and both key halves travel in one DTO together with restKey.
            LTIRsaKeyRestDTO dto = new LTIRsaKeyRestDTO(restKey, kid, tool, privateKey, publicKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"setrsakey";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIRsaKeyRestDTO ret = response.readEntity(LTIRsaKeyRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Returns the key object read from the reply, not one built from the arguments;
                // null on a non-OK status or an exception.
                return ret.getLtiRsaKey();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * RSA Key im ltiserver löschen
     * @param dto
     * @return
     */
    public boolean removeRSAkey(LtiRsaKeyDTO dto) {
        try {
            // The request is rebuilt from the DTO's fields, so every key part is resent, not only
            // the kid. A null dto throws here and is caught as false.
            LTIRsaKeyRestDTO request = new LTIRsaKeyRestDTO(restKey, dto.getKid(), dto.isTool(), dto.getPrivateKey(), dto.getPublicKey());
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"removersakey";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                // Only the status matters; the reply body is read as a plain RestDTO.
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Alle LTI Plattformen des LTI Servers abfragen
     * @return
     */
    public List<LTIplatformDTO> getPlatforms() {
        try {
            // Same pattern as getRSAkeys, here decoding a platform list.
            RestDTO dto = new RestDTO(restKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"getplatforms";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIPlatformListRestDTO ret = response.readEntity(LTIPlatformListRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // null means failure; otherwise the list is passed through from the reply.
                return ret.getPlatforms();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * LTI Platform im LTI Server neu setzen
     * @param dto
     * @return
     */
    public LTIplatformDTO setPlatform(LTIplatformDTO dto) {
        try {
            // The whole platform DTO is wrapped with restKey; the same wrapper type serves for
            // setting and for removing.
            LTIPlatformRestDTO request = new LTIPlatformRestDTO(restKey, dto);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"setplatform";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                LTIPlatformRestDTO ret = response.readEntity(LTIPlatformRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Returns the argument dto itself, not a platform from the decoded reply; ret is
                // consulted only for its status.
                return dto;
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * LTI Plattform im LTI Server löschen
     * @param dto
     * @return
     */
    public boolean removePlatform(LTIplatformDTO dto) {
        try {
            // Sends the full platform DTO to the remove endpoint, as setPlatform does.
            LTIPlatformRestDTO request = new LTIPlatformRestDTO(restKey, dto);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"removeplatform";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                // A plain RestDTO is enough, since only the status is evaluated.
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ein Shell-Kommando auf dem LTI-Server absetzen und das Ergebnis liefern
     * @param command
     * @return
     */
    public String callCommand(String command) {
        try {
            // The command string goes as the payload, and the output comes back in the data field.
            StringRestDTO dto = new StringRestDTO(restKey, command);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"callcommand";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return null;
                // Returns the command output from the reply's data field, or null on a non-OK
                // status or any exception. restartDatabase and the other script wrappers pass this
                // value on or print it as it is.
                return ret.getData();
            } catch (Exception fehler) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Letto anfordern die Datenbank neu zu starten.
     * @return
     */
    public static long lastrestart = 0;
    /**
     * lastrestart is static and public, so the two-minute window is shared by every instance in
     * the JVM and can be changed from outside.
     */
    public String restartDatabase() {
        // höchstens ein Neustart alle 2 Minuten
        long t = System.currentTimeMillis();
        // The window is 2*60*1000 = 120000 ms. With lastrestart at 1000000, a call at 1100000 is
        // refused and one at 1120000 goes ahead. Since lastrestart starts at 0, the first call
        // passes.
        if (t<lastrestart+2*60*1000) return "kein Neustart da der letzte Neustart innerhalb der letzten 2 Minuten erfolgte!";
        // The timestamp is stored before the backup check, so a call refused below for a running
        // backup still starts a new two-minute window.
        lastrestart = t;

        // bei aktiver Sicherung wird kein Neustart gemacht
        File f = new File("/sicherung/sqlsicherungaktiv");
        // Only the existence of this marker file decides; its content is not read.
        if (f.exists()) {
            String result = new Date()+"kein Neustart der Datenbank, da der SQL-Server gerade sichert!";
            System.out.println(result);
            return result;
        }
        String result = new Date()+" : Datenbank wird neu gestartet!\n";
        System.out.print(result);
        // Runs only after both checks pass; the script output, or null, is printed, logged and
        // mailed.
        String res    = callCommand("/bin/bash /opt/letto/restartdatabase.sh");
        System.out.println(res);
        Log.lettoDatabaseLog("Datenbank wird neu gestartet! "+res);
        // The mail body joins the server info, the timestamped message and the script output; the
        // subject also carries the server info.
        String mail = ServerConfiguration.service.getServerInfo()+" : "+result+res;
        Mailsystem.sendMailToLeTTo("Lettoserver restart Database "+ServerConfiguration.service.getServerInfo(), mail);
        return result+res;
    }

    /**
     * Lettoserver neu starten
     * @return
     */
    public String restartLetto() {
        // Delegates with the default restart script path.
        return restartLetto("/opt/letto/restart.sh");
    }
    public String restartLetto(String script) {
        // Logging and mail happen before the command is sent, so they occur even if the call then
        // fails. Unlike the database restart, there is no time throttle here.
        Log.lettoStartstopLog("Letto wird neu gestartet!");
        String mail = "LeTTo-Neustart : "+ServerConfiguration.service.getServerInfo();
        Mailsystem.sendMailToLeTTo(mail, new Date()+" : "+mail);
        // script is placed after "/bin/bash " unchanged, so the caller chooses the path; the
        // command output or null is returned.
        return callCommand("/bin/bash "+script);
    }

    /**
     * Lettoserver updaten
     * @return
     */
    public String updateLetto(String parameter) {
        // parameter is appended after one space as it is. Unlike restartLetto, there is no logging
        // or mail here.
        return callCommand("/bin/bash /opt/letto/update.sh "+parameter);
    }

    /**
     * Letto Watchdog aktivieren: der Watchdog überwacht den Letto-Server indem in regelmäßigen Abständen versucht wird die Seite lokal zu öffnen
     * Ist das nicht erfolgreich, wird versucht den Server selbsttätig neu zu starten.
     * @param timeSeconds : Sekunden bis zum ersten Test
     * @param checkurl    : lokale url die für den Test verwendet wird
     * @return    true bei Erfolg     false bei Fehler
     */
    public boolean activateLettoWatchdog(int timeSeconds, String checkurl) {
        try {
            // Both values are packed into one string as seconds, colon and URL, e.g. 60 and
            // "/check" give "60:/check".
            StringRestDTO dto = new StringRestDTO(restKey, timeSeconds+":"+checkurl);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"activatewatchdog";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                // true only reports an OK status; the data field of the reply is not read.
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ist der Lettoserver-Watchdog aktiv ?
     * @return
     */
    public boolean isLettoWatchdogActive() {
        try {
            // An empty string payload is sent even though no parameter is needed.
            StringRestDTO dto = new StringRestDTO(restKey, "");
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"iswatchdogactive";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                // Active is inferred from the status alone. OK gives true, while a non-OK reply,
                // an unreachable service or a decoding error all give false.
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Watchdog deaktivieren
     * @return
     */
    public boolean deactivateLettoWatchdog() {
        try {
            // A bare restKey request like ping; the reply is checked only for its status.
            RestDTO dto = new RestDTO(restKey);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"deactivatewatchdog";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * testet die Watchdog url
     * @param checkurl
     * @return
     */
    public boolean testLettoWatchdog(String checkurl) {
        try {
            // Uses the same format as activateLettoWatchdog with the seconds part fixed to 0, e.g.
            // "/check" becomes "0:/check".
            StringRestDTO dto = new StringRestDTO(restKey, "0:"+checkurl);
            Client   client = RestClient.getRestClient(ltiUrl(), "", "");
            String url      = ltiUrl()+"testwatchdog";
            Response response = client.target(url)
                    .request(new String[]{MediaType.APPLICATION_JSON})
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!= RestStatus.OK) return false;
                // Returns true when the service answers OK; the reply data is not examined.
                return true;
            } catch (Exception fehler) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Expose the key and port given to the constructor; neither field is reassigned after
     * construction.
     */
    public String  getRestKey() { return restKey; }
    public int     getPort()    { return port; }

    /**
     * Returns the last non-null or forced selection, which is null until one is set.
     */
    public LTIplatformDTO getSelectedPlattform() {
        return selectedPlattform;
    }

    /**
     * Follows the same rule as the platform: null until set, and only a forced call can reset it
     * to null.
     */
    public LtiRsaKeyDTO getSelectedRSA() {
        return selectedRSA;
    }
}
