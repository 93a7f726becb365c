/*
 * Reads users through the EntityManager for the user service. getAboUsers returns either the names
 * of a user's chosen subscribed users or the names of all teachers at that user's school.
 */
package at.letto.database.service;

import at.letto.user.dto.UserDto;

import daten.database.User;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class UserServiceImplJSF implements UserService {
	
    EntityManager em;
    UserTransaction utx;

    public UserServiceImplJSF(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    @Override
    public UserDto getUser(int idUser) {
        return null;
    }

    @Override
    public List<String> getAboUsers(int idUser) {
        // Loads the user by id; getSingleResult throws if no user has that id.
        User u = em.createQuery("select u from User u where u.id = :idUser", User.class).setParameter("idUser", idUser).getSingleResult();

        // When the user has turned on isUseAbosUsers, their own subscription list gives the names;
        // otherwise every teacher who shares the user's school is listed.
        List<String> users = u.isUseAbosUsers() ?
                u.getAboUsers().stream().map(user -> user.getName()).collect(Collectors.toList()) :
                em.createQuery("SELECT u.name FROM User u where u.isTeacher = true and u.schule =:schule", String.class)
                .setParameter("schule", u.getSchule())
                .getResultList();
        return users;
    }
}
