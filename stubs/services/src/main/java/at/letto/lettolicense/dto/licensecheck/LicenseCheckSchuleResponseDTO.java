// Stand-in for the licence server client (licence server not available here): answer to the licence check of a school.
package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LicenseCheckSchuleResponseDTO {
    private LicenseState result;
    private String licenseKey;
}
