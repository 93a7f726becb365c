// Stand-in for the licence server client (licence server not available here): the school licences of a server.
package at.letto.lettolicense.dto.licensecheck;

import at.letto.dto.RestDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ServerLizenzenDTO extends RestDTO {
    private List<SchuleLizenzDTO> schulen = new ArrayList<>();
}
