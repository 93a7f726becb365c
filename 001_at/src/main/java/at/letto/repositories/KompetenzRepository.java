/*
 * Assessment lookups on the entity manager held by the base class: a single Beurteilung by id, and
 * a grouped report of test attempts for one teacher-class id.
 */
package at.letto.repositories;

import at.letto.data.dto.beurteilung.BeurteilungDTO;

import daten.database.Beurteilung;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Zugriffe auf Kompetenzen
 *
 */
public class KompetenzRepository extends Repository{
	public KompetenzRepository(EntityManager em, UserTransaction utx) {
		super(em, utx);
	}

	/**
	 * Any failure becomes an empty Optional instead of an exception, including no matching row or
	 * more than one row from getSingleResult.
	 */
	public Optional<Beurteilung> findBeurteilung(int id) {
		try {
			String sql="select b from Beurteilung b where b.id = :id";
			return Optional.of( em.createQuery(sql, Beurteilung.class).setParameter("id",id).getSingleResult());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * The query binds idLk to the id of the activity's lehrerKlasse; the parameter names here
	 * and in the query must match for getResultList to run.
	 */
	public List<BeurteilungDTO> findByLK(int idLk) {
		// Only the newest answer of each test detail counts, through the max-timestamp subquery on
		// the same testDetail. Points and question counts are summed per attempt, activity and
		// user, and rows are ordered by surname, first name and test mode.
		String sql="select v, act, t, sum(f.points) as sollPkt, sum(a.points) as istPkt," +
			"sum(1) as fragenAnz, sum(a.points/f.points) as beantworteteFragen" +
			" from TestVersuch v join v.testDetails d join d.frage f join v.test t join t.activity act left join act.lehrerKlasse lk join v.user u left join d.testAntworten a" +
			" where a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail)"+
			" and lk.id = :idLk" +
			" group by v, act, u order by u.nachname, u.vorname, t.mode";
		return em.createQuery(sql, BeurteilungDTO.class).setParameter("idLk",idLk).getResultList();
	}

}
