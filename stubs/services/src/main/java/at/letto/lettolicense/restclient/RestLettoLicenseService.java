// Stand-in for the licence server client (licence server not available here): opens no connection and refuses every request.
package at.letto.lettolicense.restclient;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleRequestDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleResponseDTO;
import at.letto.lettolicense.dto.licensecheck.ServerLizenzenDTO;

public class RestLettoLicenseService implements LettoLicenseService {

    private static final String MSG = "Lizenzserver ist nicht verfügbar";

    public RestLettoLicenseService(String uri) { }

    public boolean ping() { return false; }

    @Override
    public LicenseCheckSchuleResponseDTO licenseCheckSchule(LicenseCheckSchuleRequestDTO request) {
        // Ignores the request and reports ungueltig with an empty key; the real client asks the
        // licence server.
        return new LicenseCheckSchuleResponseDTO(LicenseState.ungueltig, "");
    }

    @Override
    public GetServerRestKeyResponseDTO getServerRestkey(LettoServerDTO server) {
        return new GetServerRestKeyResponseDTO(MSG, GetServerRestKeyResponseDTO.RESULT.FAIL);
    }

    @Override
    public LettoServerDTO getServerInfo(String restkey) { return new LettoServerDTO("", MSG); }

    @Override
    public boolean updateserverinfo(LettoServerDTO server) { return false; }

    @Override
    public ServerLizenzenDTO getSchulLizenzen(String restkey) {
        ServerLizenzenDTO ret = new ServerLizenzenDTO();
        // Always RESTKEYFAIL with an empty list, whatever the key, not NOCONNECTION.
        ret.setReststatus(RestStatus.RESTKEYFAIL, MSG);
        return ret;
    }

    @Override
    public SchuleDTOL getSchule(SchuleDTOL schule) {
        schule.setReststatus(RestStatus.RESTKEYFAIL, MSG);
        return schule;
    }
}
