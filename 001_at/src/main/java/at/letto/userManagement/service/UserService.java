/*
 * Manages users through a JPA EntityManager and a UserTransaction, which subclasses reach as
 * protected fields.
 */
package at.letto.userManagement.service;

import daten.database.User;

import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Verwaltung der Benutzer */
public class UserService {
    protected final EntityManager em;
    protected final UserTransaction utx;

    public UserService(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /**
     * Entfernt die persönlichen Daten aller Schüler: Name und Login werden aus der Id gebildet,
     * Mail, Schülerkennzahl und weitere Kennungen gelöscht.
     */
    public void anonymizeStudents() {
        try {
            utx.begin();
            // Every user flagged as student is loaded and changed in one transaction, so either
            // all are anonymized or, after rollback, none.
            List<User> students = em.createQuery("select u from User u where u.isStudent = true", User.class).getResultList();
            for (User u : students) {
                // Name and first name come from the id, e.g. id 42 gives name "s42", last name
                // "Schüler" and first name "42".
                u.setName("s" + u.getId());
                u.setNachname("Schüler");
                u.setVorname(String.valueOf(u.getId()));
                u.setEmail("");
                u.setSokratesID("");
                u.setTel("");
                u.setSVNr("");
                u.setPersNo("");
                u.setActiveDirectoryName("");
                em.merge(u);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) { }
            // The failure is rethrown after a rollback attempt, whose own error is ignored.
            throw new RuntimeException("Anonymisierung der Schüler fehlgeschlagen: " + e.getMessage(), e);
        }
    }
}
