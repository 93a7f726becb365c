// Stand-in for the LTI helper service client (LTI helper not available here): the data of an LTI launch sent by the LTI helper.
package at.letto.lti.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LTIconnectionDTO {
    private long initialTime;
    private LoginDataDTO loginData;
}
