/*
 * Carries a question with scoring settings, unit and Maxima options, sub-questions, texts and
 * dataset definitions. The fixed-position getters read moodleTexte by index through text, so a
 * text's role depends only on its place in the list. getFirstAnswers reads the answers of the
 * first sub-question. All derived getters are marked @JsonIgnore, so they add no JSON properties
 * beside the fields.
 */
package at.letto.data.dto.question;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Frage mit Unterfragen, Texten und Datensätzen. Die Texte (Fragetext, Feedbacks, Graderinfo)
 * stehen wie in der Entity Question in dieser Reihenfolge in moodleTexte.
 */
@Getter
@Setter
@NoArgsConstructor
public class QuestionDTO {
    private int id;
    private String name;
    private QuestionType questionType;
    private int idUser;
    private double punkte;
    private String abzug;
    private String abzugMax;
    private Boolean hidden = false;
    private String tag;
    private Boolean noAutoCorrect = false;
    private LueckentextMode single;
    private String answerNumbering;
    private int unitGradingType;
    private Double unitPenalty;
    private int showUnits;
    private Boolean unitsLeft = false;
    private Boolean synchronize = false;
    private String maxima;
    private String maximaAngabe;
    private String responseFormat;
    private int responseFieldLines;
    private int attachments;
    private Boolean usecase = false;
    private String units;
    private String plugins;
    private boolean sendToParser;
    private boolean streng;
    private boolean useSymbolicMode;
    private AntwortenMischen shuffleAnswers;
    private boolean maximaChanged;
    private String questionInfo;
    private boolean addDocumentsPossible;
    private String licenceKey;
    private boolean pluginChanged;
    private String md5;
    private boolean randomDataset;
    private boolean konstanteMitProzent;
    private boolean preCalc;
    private QuestionCommentDTO questionComment;
    private List<SubQuestionDTO> subQuestions = new ArrayList<>();
    private List<MoodleTextDTO> moodleTexte = new ArrayList<>();
    private List<DatasetDefinitionDTO> datasetDefinitions = new ArrayList<>();
    /**
     * Left out of JSON entirely, so after deserialization hints holds only the empty list from its
     * initializer.
     */
    @JsonIgnore
    private List<MoodleTextDTO> hints = new ArrayList<>();

    /**
     * Returns null instead of throwing when the list is null or shorter than i+1. With three texts
     * stored, index 4 (incorrect feedback) and index 5 (graderinfo) give null.
     */
    private MoodleTextDTO text(int i) {
        return moodleTexte != null && moodleTexte.size() > i ? moodleTexte.get(i) : null;
    }

    @JsonIgnore
    public MoodleTextDTO getQuestionText() { return text(0); }

    @JsonIgnore
    public MoodleTextDTO getGeneralFeedback() { return text(1); }

    @JsonIgnore
    public MoodleTextDTO getCorrectFeedback() { return text(2); }

    @JsonIgnore
    public MoodleTextDTO getPartiallyCorrectFeedback() { return text(3); }

    @JsonIgnore
    public MoodleTextDTO getIncorrectFeedback() { return text(4); }

    @JsonIgnore
    public MoodleTextDTO getGraderinfo() { return text(5); }

    /** Antworten der ersten Unterfrage */
    @JsonIgnore
    public List<AnswerDTO> getFirstAnswers() {
        // Null when subQuestions is null or empty; otherwise the first sub-question's own list is
        // returned, so changes to it affect that sub-question.
        return subQuestions == null || subQuestions.isEmpty() ? null : subQuestions.get(0).getAnswers();
    }
}
