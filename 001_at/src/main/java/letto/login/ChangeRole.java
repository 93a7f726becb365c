/*
 * Lists the users of the logged-in user's school whose role equals the chosen role, sorted by
 * name, so that one of them can be picked as curUser.
 */
package letto.login;

import daten.database.User;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import letto.moodle;

/** Auswahl eines Benutzers der Schule mit der gewählten Rolle, als der gearbeitet werden soll */
public class ChangeRole implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Login.UserModes role;
	private final List<User> users;
	private User curUser;

	public ChangeRole(EntityManager em, Login.UserModes role, Login login, moodle m) {
		this.role = role;
		// Loads all users of the school with the named query, keeps those whose role from
		// Login.getUserRole matches, and sorts them by name, with null names first.
		this.users = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", login.getSchule()).getResultList()
				.stream().filter(u -> Login.getUserRole(u) == role)
				.sorted(Comparator.comparing(User::getName, Comparator.nullsFirst(String::compareTo))).collect(Collectors.toList());
	}

	public Login.UserModes getRole() { return role; }

	public List<User> getUsers() { return users; }

	/**
	 * Null until a user is selected.
	 */
	public User getCurUser() { return curUser; }

	public void setCurUser(User curUser) { this.curUser = curUser; }
}
