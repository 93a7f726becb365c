/*
 * Request-scoped database probe that returns ok or error. readDatabase checks that the Info table
 * has at least one row. writeDatabase flips a marker row and reads it back to prove that a
 * committed write is visible.
 */
package letto;

import daten.database.Info;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

@Named("health")
@RequestScoped
public class HealthCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	
	public String readDatabase() {
		try {
			Optional<Info> o = em.createQuery("select i from Info i", Info.class).getResultStream().findFirst();
			return o.isPresent() ? "ok" : "error";
		} catch (Exception e) { return "error"; }
	}

	public String writeDatabase() {
		try {
			Optional<Info> o = em.createQuery("select i from Info i where i.name like 'write'", Info.class).getResultStream().findFirst();
			Info i;
			// The first call creates the marker row named write, with value 0, in its own
			// transaction.
			if (!o.isPresent()) {
				i = new Info();
				i.setName("write");
				i.setWert("0");
				utx.begin();
				em.persist(i);
				utx.commit();
				o = Optional.of(i);
			}
			i = o.get();
			Integer verNr = Integer.parseInt(i.getWert());
			// A value of 0 or less becomes 1 and anything higher becomes 0, so each successful
			// call alternates the stored value. A non-numeric value ends in the catch and returns
			// error.
			verNr = verNr<=0?1:0;
			i.setWert(verNr+"");
			utx.begin();
			em.merge(i);
			utx.commit();
			o = em.createQuery("select i from Info i where i.name like 'write'", Info.class).getResultStream().findFirst();
			if (!o.isPresent()) return "error";
			Integer newNr = Integer.parseInt(o.get().getWert());
			return newNr==verNr ? "ok" : "error";
		} catch (Exception e) { return "error"; }
	}
	
}
