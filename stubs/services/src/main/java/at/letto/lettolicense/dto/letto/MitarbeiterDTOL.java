// Stand-in for the licence server client (licence server not available here): a person with position at a school.
package at.letto.lettolicense.dto.letto;

import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MitarbeiterDTOL {
    private MitarbeiterDTO mitarbeiterDTO = new MitarbeiterDTO();
    private PersonDTO personDTO;
    private LettoUserDTOL lettoUserDTOL;
}
