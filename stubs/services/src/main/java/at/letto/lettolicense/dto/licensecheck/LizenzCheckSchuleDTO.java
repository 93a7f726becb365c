// Stand-in for the licence server client (licence server not available here): result of the licence check of a school with its licence.
package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LizenzCheckSchuleDTO {
    private LicenseState result;
    private String license;
}
