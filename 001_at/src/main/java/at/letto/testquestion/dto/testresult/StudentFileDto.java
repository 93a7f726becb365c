package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** abgegebene Datei eines Schülers zu einem TestDetail */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StudentFileDto {
    private String file;
    private int idTd;

    /** Name in der ZIP-Datei bzw. beim Download: id des TestDetails und Dateiname */
    public String getZipName() {
        // Backslashes become '/' so that only the file name is kept. idTd 7 with "a\b\c.pdf" gives
        // "7_c.pdf", and a null file gives "7_".
        String f = file == null ? "" : file.replaceAll("\\\\", "/");
        return idTd + "_" + f.substring(f.lastIndexOf('/') + 1);
    }
}
