// Stand-in for the LTI helper service client (LTI helper not available here): sets a new rest key at the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LTIRestkeyRestDTO extends RestDTO {
    private String newRestkey;

    public LTIRestkeyRestDTO(String restkey, String newRestkey) {
        super(restkey);
        this.newRestkey = newRestkey;
    }
}
