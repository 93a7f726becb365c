/*
 * A formatted question text with its attached files; each MoodleFileDTO can point back here, while
 * parent stays out of JSON.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
public class MoodleTextDTO {
    private long id;
    @JsonIgnore
    private QuestionDTO parent;
    private List<MoodleFileDTO> files = new ArrayList<>();
    private String format;
    private String text;
    private String questionText;
}
