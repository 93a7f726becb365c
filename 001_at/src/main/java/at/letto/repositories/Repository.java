/*
 * Base for repositories that run each write in its own user transaction: begin, then persist,
 * merge, remove or a bulk update, then commit. On failure the transaction is rolled back and the
 * error goes back in an ObjAndMsg instead of being thrown. All methods share the em and utx passed
 * to the constructor.
 */
package at.letto.repositories;

import at.letto.data.dto.ObjAndMsg;
import at.letto.globalinterfaces.IdEntity;
import at.letto.tools.rest.MsgType;

import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class Repository {
	public final EntityManager em;
	public final UserTransaction utx;

	public Repository(EntityManager em, UserTransaction utx) {
		this.em = em;
		this.utx = utx;
	}

	/**
	 * An id of 0 marks a new entity, which is persisted as is; any other id is merged, and the
	 * managed copy returned by merge replaces the argument in the result.
	 */
	public <T extends IdEntity> ObjAndMsg<T> saveEntity (T entity) {
		try {
			utx.begin();
			if(entity.getId()==0) {
				em.persist(entity);
			}else {
				entity = em.merge(entity);
			}
			utx.commit();
			return new ObjAndMsg<T>(entity, "", MsgType.OK);
		} catch (Exception e) {
			try {
				// Errors from the rollback itself are ignored, so the returned message is always
				// that of the original failure.
				utx.rollback();
			} catch (Exception e1) {}
			return new ObjAndMsg<T>(entity, "Fehler beim Speichern der Entity: "+e.getMessage(), MsgType.ERROR);
		}
	}

	public <T> ObjAndMsg<T> deleteEntity (T entity) {
		try {
			utx.begin();
			// Merging first yields a managed instance, which remove needs.
			entity = em.merge(entity);
			em.remove(entity);
			utx.commit();
			return new ObjAndMsg<T>(entity, "", MsgType.OK);
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return new ObjAndMsg<T>(entity, e.getMessage(), MsgType.ERROR);
		}
	}

	/**
	 * Löscht das Objekt negativ oder mit id=0 wird keine Aktion und keine Fehlermeldung ausgegeben
	 * @return Ergebnis der Löschoperation
	 */
	public <T> ObjAndMsg<T> deleteEntity (int id, Class<T> delClass) {
		// The entity name is taken from the class's simple name, so it must match the JPA entity
		// name. An id that matches no row deletes nothing and returns the same empty-message
		// result as a real delete.
		String sql = "delete from "+delClass.getSimpleName()+" c where c.id = :id";
		return execUpdate(sql, new JpaParam("id",id));
	}

	/**
	 * The supplier lets the caller's Query be created only after begin. Success and failure return
	 * nothing, and errors are rolled back and not passed on.
	 */
	public void execUpdateQuery(java.util.function.Supplier<Query> q) {
		try {
			utx.begin();
			// the query is made inside the transaction: a query of the container's entity manager made outside it cannot update
			q.get().executeUpdate();
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Success returns an ObjAndMsg with an empty message; failure returns one holding the
	 * exception message.
	 */
	public ObjAndMsg execUpdate(String sql, JpaParam... params) {
		try {
			utx.begin();
			// the query is made inside the transaction: a query of the container's entity manager made outside it cannot update
			Query q = em.createQuery(sql);
			// Parameter gebunden statt in den Query-String eingesetzt
			for(JpaParam p : params) {
				q.setParameter(p.getParam(), p.getVal());
			}
			q.executeUpdate();
			utx.commit();
			return new ObjAndMsg("");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			return new ObjAndMsg(e.getMessage());
		}
	}

	public <T extends IdEntity> ObjAndMsg saveEntityList (List<T> entities) {
		// Holds the persisted or merged entities in list order; on failure it keeps those handled
		// before the error, even though the rollback undoes their writes.
		List<T> entitiesBack = new Vector<T>();
		try {
			utx.begin();
			// All entities share one transaction, so one failing entity rolls back the whole list.
			entities.forEach( entity ->{
				if(entity.getId()==0) {
					em.persist(entity);
				}else {
					// Reassigning the lambda parameter only changes what goes into entitiesBack;
					// the caller's list keeps its original objects.
					entity = em.merge(entity);
				}
				entitiesBack.add(entity);
			});
			utx.commit();
			return new ObjAndMsg(entitiesBack, "", MsgType.OK);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) { }
			return new ObjAndMsg(entitiesBack, "Fehler beim Speichern der Entity: "+e.getMessage(), MsgType.ERROR);
		}
	}

	public <T extends IdEntity> ObjAndMsg removeEntityList (List<T> entities) {
		try {
			utx.begin();
			// Each entity is merged and then removed inside one transaction; the result carries no
			// object on success or failure.
			entities.forEach( entity ->{
				entity = em.merge(entity);
				em.remove(entity);
			});
			utx.commit();
			return new ObjAndMsg(null, "", MsgType.OK);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) { }
			return new ObjAndMsg(null, "Fehler beim Speichern der Entity: "+e.getMessage(), MsgType.ERROR);
		}
	}
}
