// Stand-in for the licence server client (licence server not available here): the position of a person at a school.
package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MitarbeiterDTO {
    private String position = "";
}
