/*
 * Plain Lombok data holder for one global assessment type: id, name, abk, allowed attempts and
 * flags such as visible, online and anonym.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class BeurteilungsartGlobalDTO {
    private int id;
    private String name;
    private String abk;
    private int erlaubteVersuche;
    private boolean checkPossible;
    private boolean visible;
    private boolean online;
    private boolean testversuchAnlegen;
    private boolean anonym;
}
