/*
 * Import record with klasse, name parts, email and geburtstag. defineName fills an empty name from
 * the chosen SchuelerName mode. defineSchuelerkennzahl derives a number when none is given, and it
 * reads name, so its result depends on whether defineName ran first. Equality and hash use name
 * and klasse.
 */
package at.letto.config.dto;

import at.letto.tools.Cmd;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigInteger;
import java.util.Objects;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StudentImportDto extends ImportDto{
    private String klasse;
    private String schuelerkennzahl;
    private String name;
    private String familienname;
    private String vorname;
    private String email;
    private String geburtstag;

    public void defineName(SchuelerName schuelerName){
        if(Cmd.isEmpty(name)) {
            switch (schuelerName) {
                case Vorname_Nachname:
                    // vorname "Max" and familienname "Muster" give "Max.Muster", later lowercased
                    // to "max.muster"; a null part becomes the text "null".
                    name = vorname + "." + familienname;
                    name = Cmd.removeUmlaute(name);
                    break;
                case SokratesID:
                    name = schuelerkennzahl;
                    break;
            }
            if (name != null) name = name.toLowerCase().trim();
        }
    }

    public void defineSchuelerkennzahl(int idSchule){
        if( (schuelerkennzahl==null || schuelerkennzahl.isEmpty()) && geburtstag!=null && !geburtstag.isEmpty()){
            String fullName = (name + "-" + (geburtstag + "-" + idSchule));
            // nur Zeichen behalten, die als Ziffern zur Basis 36 lesbar sind
            String input = fullName.replaceAll("[^a-zA-Z0-9]","").replaceAll("\\s+", "");
            // Reads the filtered text as a base-36 number and stores it in decimal, e.g. "ab" is
            // 10*36+11 = 371; an empty filtered string would make the constructor throw
            // NumberFormatException.
            BigInteger number = new BigInteger(input, 36);
            schuelerkennzahl = number.toString()+"";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StudentImportDto s = (StudentImportDto) obj;
        if (s.name.equals(name) && s.klasse.equals(klasse))
            return true;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, klasse);
    }
}
