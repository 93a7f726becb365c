package at.letto.config.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Unterricht eines Lehrers: Benutzerdaten, Klasse und Gegenstand mit Anzahl der Aktivitäten und Beurteilungen */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LkDto {
    private String name;
    private String nachname;
    private String vorname;
    private String tempPassword;
    private String klasse;
    private int idGegenstand;
    private String kuerzel;
    private String gegenstand;
    /**
     * With the all-args constructor, the field order above is the parameter order.
     */
    private long anzActivities;
    private long anzBeurteilungen;
}
