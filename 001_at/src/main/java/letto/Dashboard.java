/*
 * Keeps, for the session, the up to 20 most recently started test attempts of the logged-in user.
 * init must run before getVersuche returns anything but an empty list.
 */
package letto;

import daten.database.TestVersuch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.login.Login;

/** Übersicht des Schülers über seine letzten Testversuche */
@Named("dashboard")
@SessionScoped
public class Dashboard implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not written out when the session bean is serialized.
	 */
	@PersistenceContext private transient EntityManager em;
	@Inject private Login login;

	private List<TestVersuch> versuche = new ArrayList<>();

	/** lädt die letzten Testversuche des angemeldeten Benutzers */
	public void init() {
		// Newest start date first, limited to 20 rows.
		versuche = em.createQuery("select v from TestVersuch v where v.user = :u order by v.startdatum desc", TestVersuch.class)
				.setParameter("u", login.getUser()).setMaxResults(20).getResultList();
	}

	public List<TestVersuch> getVersuche() { return versuche; }
}
