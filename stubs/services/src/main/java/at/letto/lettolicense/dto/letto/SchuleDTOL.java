// Stand-in for the licence server client (licence server not available here): a school with its staff and current licence.
package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;
import at.letto.lettolicense.dto.data.SchuleDTO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SchuleDTOL extends RestDTO {
    private SchuleDTO schuleDTO = new SchuleDTO();
    private MitarbeiterDTOL[] mitarbeiterList = new MitarbeiterDTOL[0];
    private String currentLicense = "";
    private boolean create;
}
