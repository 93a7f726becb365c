/*
 * Adds a text payload to RestDTO; the no-argument constructor leaves data as the empty string.
 */
package at.letto.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** REST-Transferobjekt mit einem Text als Nutzdaten */
@Getter
@Setter
@NoArgsConstructor
public class StringRestDTO extends RestDTO {
    private String data = "";

    public StringRestDTO(String restkey, String data) {
        super(restkey);
        this.data = data;
    }
}
