// Stand-in for the licence server client (licence server not available here): answer to a rest key request.
package at.letto.lettolicense.dto.licensecheck;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetServerRestKeyResponseDTO {
    public enum RESULT { OK, FAIL, CONNECTIONERROR, IP_ODER_DNS_VORHANDEN, KEYCHECKER_FALSCH }

    private String restkey;
    private RESULT result;
}
