/*
 * Import record extending ImportDto with ids, name, abteilung, typ, alias, schulstufe and a
 * Semestrierung; two records are equal when name and idSchuljahr match, and the hash uses the same
 * two fields so it stays consistent.
 */
package at.letto.config.dto;

import at.letto.tools.enums.Semestrierung;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KlasseImportDto extends ImportDto{
    private int idSchuljahr;
    private int idAbteilung;
    private int idDorreza;
    private String name;
    private String abteilung;
    private String typ;
    private String alias;
    private String schulstufe;
    private Semestrierung semester;

    /**
     * schulstufe arrives as an int and is stored as its decimal text, so 3 becomes "3"; id is
     * assigned to the field inherited from ImportDto.
     */
    public KlasseImportDto(int id, int idSchuljahr, int idAbteilung, int idDorreza, String name, String abteilung, String typ, String alias, int schulstufe, Semestrierung semester) {
        this.id = id;
        this.idSchuljahr = idSchuljahr;
        this.idAbteilung = idAbteilung;
        this.idDorreza = idDorreza;
        this.name = name;
        this.abteilung = abteilung;
        this.typ = typ;
        this.alias = alias;
        this.schulstufe = schulstufe + "";
        this.semester = semester;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KlasseImportDto k = (KlasseImportDto) obj;
        // Only name and idSchuljahr decide equality, so a second row with the same name in the
        // same idSchuljahr counts as a duplicate even with other ids or semester; a null name here
        // throws NullPointerException.
        if (k.name.equals(name) && k.idSchuljahr == idSchuljahr)
            return true;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, idSchuljahr);
    }
}
