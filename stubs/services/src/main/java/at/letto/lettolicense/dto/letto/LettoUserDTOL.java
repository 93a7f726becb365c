// Stand-in for the licence server client (licence server not available here): a user at the licence server.
package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;

public class LettoUserDTOL extends RestDTO {
}
