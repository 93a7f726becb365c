/*
 * Comment attached to a question, holding its message text and an IconType.
 */
package at.letto.data.dto.question.list;

import at.letto.tools.enums.IconType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class QuestionCommentDTO {
    private int id;
    private String message;
    private IconType icon;
}
