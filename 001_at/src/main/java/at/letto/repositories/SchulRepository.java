/*
 * Looks up schools by id through the EntityManager and passes the transaction handle on to
 * Repository.
 */
package at.letto.repositories;

import daten.database.Schule;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class SchulRepository extends Repository {

    public SchulRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * A null id returns an empty Optional without reaching em.find.
     */
    public Optional<Schule> findById(Integer id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(em.find(Schule.class, id));
    }
}
