// Stand-in for the licence server client (licence server not available here): a person of a school.
package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PersonDTO {
    private String nachname = "";
    private String email = "";
    private String telefon = "";
}
