/*
 * JPA reads for questions and for the stored licences, using the EntityManager inherited from
 * Repository.
 */
package at.letto.testquestion.repository;

import at.letto.repositories.Repository;

import daten.database.Question;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionRepository extends Repository {

    public QuestionRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    public Optional<Question> findQuestionById(long id) {
        // em.find returns null when no row has the id, which ofNullable turns into an empty
        // Optional.
        return Optional.ofNullable(em.find(Question.class, id));
    }

    /** alle gespeicherten Lizenzen der Schulen */
    public List<String> findLizenzen() {
        // Only GlobalConfig rows named "lizenz" with non-null text are read; the list is empty
        // when there are none.
        return em.createQuery("select g.text from GlobalConfig g where g.name = :name and g.text is not null", String.class)
                .setParameter("name", "lizenz").getResultList();
    }
}
