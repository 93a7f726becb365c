/*
 * Editable teacher with classes and their subjects that serializes back into the semicolon line
 * LehrerImportSimpleDto reads. The password passed to the four-argument constructor is remembered,
 * so the line carries a password only after it was changed.
 */
package at.letto.config.dto;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

/** Ein Lehrer mit seinen Klassen und Gegenständen zum Bearbeiten */
@Getter
@Setter
@NoArgsConstructor
public class LehrerImportSingleDto {
    private String name = "";
    private String nachname = "";
    private String vorname = "";
    private String tempPassword = "";
    private List<KlasseMitGegenstaenden> klassen = new Vector<>();
    /**
     * Snapshot of the starting password, hidden from the Lombok accessors so editing cannot move
     * the baseline; with the other constructors it stays empty.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String loadedPassword = "";

    public LehrerImportSingleDto(String name) {
        this.name = name;
    }

    public LehrerImportSingleDto(String name, String nachname, String vorname, String tempPassword) {
        this.name = name;
        this.nachname = nachname;
        this.vorname = vorname;
        this.tempPassword = tempPassword;
        this.loadedPassword = tempPassword;
    }

    /**
     * Importzeile login;Nachname;Vorname;Gegenstaende;Passwort wie sie LehrerImportSimpleDto liest.
     * Das Passwort wird nur übergeben, wenn es geändert wurde.
     */
    public String loadKlassenInfo() {
        // Classes with blank names are dropped; for example 1A with M and E plus 2B with none
        // gives "1A:M/E 2B:".
        String geg = klassen.stream()
                .filter(k -> k.getName() != null && !k.getName().trim().isEmpty())
                .map(k -> k.getName().trim() + ":" + k.getGegenstaende().stream().map(GegenstandImportDto::getKuerzel).collect(Collectors.joining("/")))
                .collect(Collectors.joining(" "));
        // A null or unchanged password gives an empty last field; any other value is sent as it
        // is.
        String pw = tempPassword == null || tempPassword.equals(loadedPassword) ? "" : tempPassword;
        return String.join(";", s(name), s(nachname), s(vorname), geg, pw);
    }

    private static String s(String x) {
        return x == null ? "" : x.trim();
    }
}
