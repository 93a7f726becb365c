// Stand-in for the LTI helper service client (LTI helper not available here): sends one RSA key to the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LTIRsaKeyRestDTO extends RestDTO {
    private LtiRsaKeyDTO ltiRsaKey;

    public LTIRsaKeyRestDTO(String restkey, String kid, boolean tool, String privateKey, String publicKey) {
        super(restkey);
        this.ltiRsaKey = new LtiRsaKeyDTO(kid, tool, privateKey, publicKey);
    }
}
