// Stand-in for the LTI helper service client (LTI helper not available here): the RSA keys of the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LTIKeyListRestDTO extends RestDTO {
    private List<LtiRsaKeyDTO> ltiRsaKeys;
}
