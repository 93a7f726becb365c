// Stand-in for the licence server client (licence server not available here): the licence of one school of a server.
package at.letto.lettolicense.dto.licensecheck;

import lombok.Getter;

@Getter
public class SchuleLizenzDTO {
    private int idschuleletto;
    private String lizenz;
}
