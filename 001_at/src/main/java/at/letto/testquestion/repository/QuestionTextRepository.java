/*
 * Reads and writes the stored text versions of a question through the inherited EntityManager, and
 * wraps writes in the inherited UserTransaction. Reads go straight to the EntityManager without
 * opening a transaction.
 */
package at.letto.testquestion.repository;

import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.repositories.Repository;

import daten.database.QuestionTextHistory;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionTextRepository extends Repository {

    public QuestionTextRepository(EntityManager em, UserTransaction utx) {super(em, utx);}


    /**
     * Ist ein Text in einer der History Einträge
     *
     * @param idQuestion ID der Frage
     * @param text Text
     * @return true, wenn mindestens ein History Eintrag diesen Text hat
     */
    public boolean containsText(long idQuestion, String text) {
        // The text is matched with LIKE, so any % or _ in it acts as a wildcard, and without them
        // it behaves as an equality test. count always returns one row, so getSingleResult does
        // not throw here.
        final String sql =
                "select count(t) " +
                "from QuestionTextHistory t " +
                "where t.idQuestion = :idQuestion and t.text like :text";
        return em.createQuery(sql, Long.class)
                .setParameter("idQuestion", idQuestion)
                .setParameter("text",text)
                .getSingleResult() > 0;
    }

    /**
     * Returns all versions of one question as DTOs, newest timestamp first. An unknown id gives an
     * empty list.
     */
    public List<QuestionTextHistoryDTO> findTextHistory(int idQuestion) {
        final String sql =
                "select new at.letto.data.dto.question.QuestionTextHistoryDTO(t.id, t.idQuestion, t.text, t.timestamp, t.infos) " +
                "from QuestionTextHistory t " +
                "where t.idQuestion = :idQuestion " +
                "order by t.timestamp desc ";
        return em.createQuery(sql, QuestionTextHistoryDTO.class)
                .setParameter("idQuestion", idQuestion)
                .getResultList();
    }

    public Optional<QuestionTextHistory> findById(long id) {
        final String sql = """
            select t from QuestionTextHistory t where t.id = :id
        """;
        // getSingleResult throws when no row matches, and that or any other failure ends up as an
        // empty Optional.
        try {
            return Optional.of(
                    em.createQuery(sql, QuestionTextHistory.class)
                            .setParameter("id",id)
                            .getSingleResult()
            );
        } catch (Exception any) {
            return Optional.empty();
        }
    }

    public void save(QuestionTextHistory questionTextHistory) {
        try {
            utx.begin();
            // An id above 0 marks a row that already exists and is merged. Otherwise the object is
            // inserted with persist.
            if (questionTextHistory.getId() > 0) {
                questionTextHistory = em.merge(questionTextHistory);
            } else {
                em.persist(questionTextHistory);
            }
            utx.commit();
        } catch (Exception any) {
            // Any failure leads to a rollback attempt whose own failure is ignored. Nothing is
            // rethrown, so the caller cannot tell whether the write took place.
            try {utx.rollback();}catch (Exception e){}
        }
    }

}
