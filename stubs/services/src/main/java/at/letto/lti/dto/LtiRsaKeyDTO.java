// Stand-in for the LTI helper service client (LTI helper not available here): an RSA key of the LTI helper.
package at.letto.lti.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LtiRsaKeyDTO {
    private String kid;
    private boolean tool;
    private String privateKey;
    private String publicKey;
}
