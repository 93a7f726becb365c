// Stand-in for the LTI helper service client (LTI helper not available here): the platforms of the LTI helper.
package at.letto.lti.dto;

import at.letto.dto.RestDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LTIPlatformListRestDTO extends RestDTO {
    private List<LTIplatformDTO> platforms;
}
