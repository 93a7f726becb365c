/*
 * Lombok-generated accessors and constructors make this a plain data holder, and as a Selectable
 * it shows its name as its display text.
 */
package at.letto.config.dto;

import at.letto.tools.dto.Selectable;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AbteilungDto implements Selectable {
    private int id;
    private String av;
    private String email;
    private String info;
    private String kurzBezeichnung;
    private String name;
    private String telefon;
    private String web;
    private int idSchule;

    public String toString() {
        return name;
    }

    /**
     * Returns null when name was never set, as toString does.
     */
    public String getText() {
        return name;
    }
}
