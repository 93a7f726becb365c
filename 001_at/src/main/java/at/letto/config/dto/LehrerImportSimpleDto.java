/*
 * Teacher import row that expands its compact gegenstaende text into lists of classes, subjects
 * and teaching assignments. defineLehrer rebuilds all three lists from scratch on every call, so
 * it must run before they are read.
 */
package at.letto.config.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;

/**
 * Lehrer mit Klassen und Gegenständen in einer Zeile.
 * Gegenstaende: Klassen durch Leerzeichen oder | getrennt, je Klasse "KLASSE:GEG1/GEG2"
 */
@Getter
@Setter
@NoArgsConstructor
public class LehrerImportSimpleDto extends LehrerImportDto {
    private String gegenstaende = "";
    private String passwort = "";
    private List<KlasseImportDto> klassenList = new Vector<>();
    private List<GegenstandImportDto> gegenstaendsList = new Vector<>();
    private List<UnterrichtImportDto> unterrichtsList = new Vector<>();

    public void defineLehrer(int idSchule, String abt) {
        if (passwort == null) passwort = "";
        name = name == null ? "" : name.toLowerCase().trim();
        klassenList = new Vector<>();
        gegenstaendsList = new Vector<>();
        unterrichtsList = new Vector<>();
        // A null text leaves all three lists empty.
        if (gegenstaende == null) return;
        // Entries split on any run of whitespace or pipes; for example "1A:M/E 2B" gives class 1A
        // with subjects M and E, and class 2B with no subjects.
        for (String kg : gegenstaende.trim().split("[\\s|]+")) {
            String[] p = kg.split(":", 2);
            String klasse = p[0].trim().toUpperCase();
            // An empty text yields a single empty entry after the split, and that entry is skipped
            // here.
            if (klasse.isEmpty()) continue;
            KlasseImportDto k = new KlasseImportDto();
            k.setName(klasse);
            k.setAbteilung(abt);
            // Whether a repeated class is dropped depends on the equals method of KlasseImportDto.
            if (!klassenList.contains(k)) klassenList.add(k);
            if (p.length < 2) continue;
            for (String g : p[1].split("/")) {
                String kuerzel = g.trim().toUpperCase();
                if (kuerzel.isEmpty()) continue;
                // Name and abbreviation both take the abbreviation. A subject is listed only once,
                // but an assignment is added for every class-subject pair, using the already
                // lower-cased login.
                GegenstandImportDto geg = new GegenstandImportDto(0, kuerzel, kuerzel, 0, 0);
                if (!gegenstaendsList.contains(geg)) gegenstaendsList.add(geg);
                unterrichtsList.add(new UnterrichtImportDto(klasse, name, kuerzel, ""));
            }
        }
    }
}
