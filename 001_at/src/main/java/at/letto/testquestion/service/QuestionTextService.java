package at.letto.testquestion.service;

import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.testquestion.repository.QuestionTextRepository;

import daten.database.QuestionTextHistory;

import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Verlauf der Fragetexte einer Frage */
public class QuestionTextService {
    private final QuestionTextRepository repository;

    public QuestionTextService(EntityManager em, UserTransaction utx) {
        repository = new QuestionTextRepository(em, utx);
    }

    /** gespeicherte Texte, der neueste zuerst */
    public List<QuestionTextHistoryDTO> loadHistory(long idQuestion) {
        // The repository takes an int id, so the long is cast down.
        return repository.findTextHistory((int) idQuestion);
    }

    /** speichert den Text, wenn er nicht leer ist und noch nicht im Verlauf steht */
    public void saveHistory(long idQuestion, String text, String infos) {
        // Blank texts are not stored. The duplicate check receives the untrimmed text.
        if (text == null || text.trim().isEmpty() || repository.containsText(idQuestion, text)) return;
        repository.save(new QuestionTextHistory(idQuestion, text, infos));
    }
}
