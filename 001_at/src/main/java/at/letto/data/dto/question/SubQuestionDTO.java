/*
 * One part of a question with its grade, mode, shuffle setting, difficulty, plugin info, Maxima
 * code and answers; parent is excluded from JSON, and each AnswerDTO in answers can point back
 * here.
 */
package at.letto.data.dto.question;

import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
public class SubQuestionDTO {
    private long id;
    @JsonIgnore
    private QuestionDTO parent;
    private String name;
    private double grade;
    private SQMODE mode;
    private AntwortenMischen shuffleAnswers;
    private Schwierigkeit schwierigkeit;
    private String pluginInfo;
    private String maxima;
    private List<AnswerDTO> answers = new ArrayList<>();
}
