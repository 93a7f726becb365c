/*
 * Looks up users by id, and a user's school, through the EntityManager.
 */
package at.letto.repositories;

import daten.database.Schule;
import daten.database.User;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class UserRepository extends Repository {

    public UserRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /** leeres Optional bei null oder unbekannter id */
    public Optional<User> findById(Integer id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(em.find(User.class, id));
    }

    /**
     * Uses only the first result, and is empty when no row matches the given user id.
     */
    public Optional<Schule> findSchuleByUser(int idUser) {
        return em.createQuery("select u.schule from User u where u.id = :id", Schule.class)
                .setParameter("id", idUser).getResultStream().findFirst();
    }
}
