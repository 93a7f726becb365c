package at.letto.testquestion.service;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.question.QuestionDTO;

import java.util.List;

/**
 * Operations behind the question editor; the calc and insert methods correspond to editor buttons.
 */
public interface QuestionEditService {
    /** sucht eine Question in der DB */
    QuestionDTO loadQuestion(int id);

    /** speichert die Question */
    ObjAndMsg<QuestionDTO> saveQuestion(QuestionDTO question);

    /** löscht eine Question in der DB */
    ObjAndMsg<QuestionDTO> deleteQuestion(QuestionDTO question);

    /** löscht mehrere Questions in der DB */
    ObjAndMsg<List<QuestionDTO>> deleteQuestions(List<Integer> ids);

    /** Äquivalent zum Berechnen "CALCULATE" Button */
    void calc(String formula, String values);

    /** Äquivalent zum Datensätzen auswählen "SELECT" Button. Index ist Index von DatasetDefinition ganz rechts */
    void calc(String formula, int index);

    /** Äquivalent zum Datei auswählen "SELECT" Button */
    void insertFile(String fileName);

    /** Äquivalent zum Datensatz/e hinzufügen Button
     * @return der berechnete Code dataset_definition */
    String createDataset(String name);

}
