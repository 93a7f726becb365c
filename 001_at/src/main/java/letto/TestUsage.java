/*
 * Loads up to ten test attempts for display, where each attempt started at its test's latest start
 * date, and exposes them through a getter and setter.
 */
package letto;

import daten.database.TestVersuch;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Named("openTests")
@RequestScoped
public class TestUsage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@PersistenceContext
	private EntityManager em;
	private List<TestVersuch> openVersuche;
	
	@PostConstruct
	public void init() {
		// The subquery keeps, for each test, only attempts whose start equals that test's maximum
		// start. Equal starts are all kept, and the newest ten overall are returned.
		openVersuche = em.createQuery("select v from TestVersuch v join v.test t where v.startdatum = (select max(tv.startdatum) from TestVersuch tv where tv.test = t) order by v.startdatum desc", TestVersuch.class)
				.setMaxResults(10).getResultList();
	}

	public List<TestVersuch> getOpenVersuche() {
		return openVersuche;
	}


	public void setOpenVersuche(List<TestVersuch> openVersuche) {
		this.openVersuche = openVersuche;
	}
	
}
