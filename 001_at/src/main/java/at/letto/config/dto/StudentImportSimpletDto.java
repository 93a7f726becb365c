package at.letto.config.dto;

/** Schüler aus einer einfachen Liste, ohne Schülerkennzahl bleibt diese leer */
public class StudentImportSimpletDto extends StudentImportDto {

    public StudentImportSimpletDto() {
        // The Schülerkennzahl is set to empty at creation, whatever the parent sets.
        setSchuelerkennzahl("");
    }

    /** Fehlt die Schülerkennzahl, wird sie aus Name und Geburtstag gebildet */
    public void defineSokratesId() {
        defineSchuelerkennzahl(0);
    }
}
