/*
 * Collects the submitted files of one question of a test, together with the test and question
 * names.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;

/** abgegebene Dateien zu einer Testfrage (qName) eines Tests */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StudentFilesInTestDto {
    private List<StudentFileDto> files = new Vector<>();
    private String testName;
    private String qName;

    /**
     * The parameter shadows the field, hence this.files; each name gets the same TestDetail id, a
     * null list adds nothing and duplicates are kept.
     */
    public void add(List<String> files, int idTd) {
        if (files != null) files.forEach(f -> this.files.add(new StudentFileDto(f, idTd)));
    }
}
