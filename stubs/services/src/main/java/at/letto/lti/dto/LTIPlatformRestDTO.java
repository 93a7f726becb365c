// Stand-in for the LTI helper service client (LTI helper not available here): sends one platform to the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LTIPlatformRestDTO extends RestDTO {
    private LTIplatformDTO platform;

    public LTIPlatformRestDTO(String restkey, LTIplatformDTO platform) {
        super(restkey);
        this.platform = platform;
    }
}
