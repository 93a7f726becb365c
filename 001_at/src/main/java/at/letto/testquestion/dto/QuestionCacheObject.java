package at.letto.testquestion.dto;

import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;

import java.util.Map;

/** Cache-Eintrag einer für alle Datensätze aufbereiteten Frage */
public class QuestionCacheObject {

    /** aufbereitete Datensätze, nach dem Namen des Datensatzes */
    private final Map<String, QuestionInfo> qInfos;

    public QuestionCacheObject(Map<String, QuestionInfo> qInfos) {
        this.qInfos = qInfos;
    }

    public Map<String, QuestionInfo> getQInfos() {
        return qInfos;
    }
}
