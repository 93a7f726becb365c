// Stand-in for the licence server client (licence server not available here): request to check the licence of a school.
package at.letto.lettolicense.dto.licensecheck;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LicenseCheckSchuleRequestDTO {
    private String restkey;
    private String license;
    private String betriebssystem;
    private String javaVersion;
    private String jeeserver;
    private String lettoRevision;
    private int idSchule;
    private int schuelerAnz;
    private int lehrerAnz;
}
