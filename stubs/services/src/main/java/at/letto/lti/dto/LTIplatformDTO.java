// Stand-in for the LTI helper service client (LTI helper not available here): an LTI platform (e.g. a Moodle server) known to the LTI helper.
package at.letto.lti.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LTIplatformDTO {
    private String iss;
    private String oidcEndpoint;
    private String jwksEndpoint;
    private String oauth2TokenUrl;
}
