/*
 * Snapshot of a question's text with its question id, timestamp and an infos string; both
 * constructors come from Lombok.
 */
package at.letto.data.dto.question;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

/** gespeicherter Fragetext einer Frage */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class QuestionTextHistoryDTO {
    private long id;
    private long idQuestion;
    private String text;
    private Date timestamp;
    private String infos;
}
