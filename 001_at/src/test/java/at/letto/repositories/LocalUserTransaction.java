/*
 * Adapts the EntityManager's resource-local transaction to the UserTransaction interface, so that
 * classes taking a UserTransaction can run in plain tests; TestDb.utx creates one per call.
 */
package at.letto.repositories;

import javax.persistence.EntityManager;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/** UserTransaction over the EntityManager's resource-local transaction, for tests outside the server */
public class LocalUserTransaction implements UserTransaction {

    private final EntityManager em;

    public LocalUserTransaction(EntityManager em) { this.em = em; }

    @Override public void begin() { em.getTransaction().begin(); }

    @Override public void commit() throws RollbackException {
        try {
            em.getTransaction().commit();
        } catch (javax.persistence.RollbackException e) {
            // Converts the persistence rollback exception into the transaction API's exception,
            // keeping only its message.
            throw new RollbackException(e.getMessage());
        }
    }

    @Override public void rollback() { if (em.getTransaction().isActive()) em.getTransaction().rollback(); }

    @Override public void setRollbackOnly() { em.getTransaction().setRollbackOnly(); }

    /**
     * Only two states are reported, so a transaction marked rollback-only still counts as active.
     */
    @Override public int getStatus() { return em.getTransaction().isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION; }

    @Override public void setTransactionTimeout(int seconds) { }
}
