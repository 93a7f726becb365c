/*
 * Teacher import record whose defineLehrer turns the login name into trimmed lower case.
 */
package at.letto.config.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LehrerImportDto extends ImportDto {
    protected String name = "";
    protected String nachname = "";
    protected String vorname = "";
    protected String mail = "";
    protected String svn = "";

    /** Loginname bereinigen, bei addL wird wie beim Unterrichtsimport "l-" vorangestellt */
    public void defineLehrer(boolean addL, int idSchule) {
        String n = name == null ? "" : name.trim();
        // The prefix is added before lower-casing, so " Maier " with addL becomes l-maier; a null
        // name with addL gives just l-.
        if (addL) n = "l-" + n;
        name = n.toLowerCase().trim();
    }
}
