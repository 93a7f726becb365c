// Stand-in for the licence server client (licence server not available here): its interface.
package at.letto.lettolicense.restclient;

import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleRequestDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleResponseDTO;
import at.letto.lettolicense.dto.licensecheck.ServerLizenzenDTO;

public interface LettoLicenseService {
    LicenseCheckSchuleResponseDTO licenseCheckSchule(LicenseCheckSchuleRequestDTO request);
    GetServerRestKeyResponseDTO getServerRestkey(LettoServerDTO server);
    LettoServerDTO getServerInfo(String restkey);
    boolean updateserverinfo(LettoServerDTO server);
    ServerLizenzenDTO getSchulLizenzen(String restkey);
    SchuleDTOL getSchule(SchuleDTOL schule);
}
