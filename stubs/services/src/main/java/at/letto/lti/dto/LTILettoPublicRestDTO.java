// Stand-in for the LTI helper service client (LTI helper not available here): sets the public key of this server at the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LTILettoPublicRestDTO extends RestDTO {
    private String lettoPublicKey;

    public LTILettoPublicRestDTO(String restkey, String lettoPublicKey) {
        super(restkey);
        this.lettoPublicKey = lettoPublicKey;
    }
}
