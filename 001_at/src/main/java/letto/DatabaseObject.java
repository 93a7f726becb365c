/*
 * Request-scoped backing bean for an ad-hoc database console. search() either looks up one entity
 * by className and id, copying its readable properties into erg, or runs jpaQuery as JPQL or
 * native SQL, as an update or a select. A select stores the rows in results and records property
 * paths of the first row in fieldNames. getProperty resolves those paths against any row, so both
 * methods must keep the same path format. anonymize() passes the same EntityManager and
 * UserTransaction to a UserService and then logs out.
 */
package letto;

import at.letto.userManagement.service.UserService;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;
import lombok.Getter;
import lombok.Setter;

@Named("database")
@RequestScoped
public class DatabaseObject implements Serializable {

	@Getter @Setter private String className = "";
	@Getter @Setter private String id = "";
	@Getter @Setter private String jpaQuery = "";
	@Getter @Setter private boolean top = true;
	@Getter @Setter private boolean update = false;
	@Getter @Setter private boolean nativesql = false;

	@Getter @Setter LinkedHashMap<String, Object> erg = new LinkedHashMap<>();
	@Getter @Setter Vector<String> fieldNames = new Vector<>();
	@Getter @Setter List<Object> results = new Vector<>();

	private static final long serialVersionUID = -4328504997724401912L;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	
	@Inject Login l;

	@SuppressWarnings("unchecked")
	public void search() throws Exception {
		erg = new LinkedHashMap<String, Object>();
		if (jpaQuery.isEmpty()) {
			
			// An empty jpaQuery selects this lookup; className is used as the entity name and id
			// is inserted as a raw literal.
			final String query = String.format("select x from %s x where x.id = %s", className, id);
			try {
				Object obj = em.createQuery(query).getSingleResult();
				for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) 
					try {
						// getName becomes Name and then name. getClass is reported too, which adds
						// a class entry. Properties without a getter, or whose getter throws, are
						// skipped.
						String n = pd.getReadMethod().getName().replaceAll("get", "").replaceAll("is", "");
						n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
						erg.put(n, pd.getReadMethod().invoke(obj));
					} catch (Exception e) {}
			} catch (IntrospectionException e) {
				e.printStackTrace();
			}
			
		} else {
			
			if (nativesql) {
				if (update) {
					utx.begin();
					// The container-managed EntityManager must join the transaction begun on utx
					// before executeUpdate can run.
					em.joinTransaction();
					em.createNativeQuery(jpaQuery).executeUpdate();
					utx.commit();
					Msg.info("SQL-Update erfolgreich", jpaQuery);
				}
				else {
					Query query = em.createNativeQuery(jpaQuery);
					// With top set, at most 50 rows are fetched.
					if (top) query.setMaxResults(50);
					results = query.getResultList();
					if (results.size()>0) {
						Object obj = results.get(0);
						setFields(obj, "");
					}
				}
			}
			else
			{
				if (update) {
					utx.begin();
					Query query = em.createQuery(jpaQuery);
					em.joinTransaction();
					query.executeUpdate();
					utx.commit();
					Msg.info("Update-Query erfolgreich", jpaQuery);
				}
				else { 
					TypedQuery<Object> query = em.createQuery(jpaQuery,Object.class);
					if (top) query.setMaxResults(50);
					results = query.getResultList();
					if (results.size()>0) {
						Object obj = results.get(0);
						setFields(obj, "");
					}
				}
			}
		}
	}
	
	/**
	 * Ruft den Anonymizer für die Schüler auf und führt anschließend logout() durch
	 */
	public void anonymize() {
		UserService userService = new UserService(em, utx);
		userService.anonymizeStudents();
		l.logout();
	}
	
	/**
	 * Appends one path per leaf. A row [Long, User] gives 0<o> for the number and 1<o>name and so
	 * on for the User. A Long, Integer, Double or String value, or null, adds the prefix itself.
	 */
	private void setFields(Object obj, String pre) {
		if (obj==null) fieldNames.add(pre+"");
		else {
			if (obj instanceof Object[]) {
				Integer n=0;
				for (Object o : (Object[])obj) {
					String x = pre+n+"<o>";
					setFields(o, x);
					n++;
				}
			} else {
				String clsName = obj.getClass().getSimpleName();
				switch (clsName) {
					case "Long" : 
					case "Integer" :
					case "Double" :					
					case "String" : fieldNames.add(pre+"");
						break;
					default : try {
								for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) 
									try {
										String n = pd.getReadMethod().getName().replaceAll("get", "").replaceAll("is", "");
										n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
										fieldNames.add(pre+n);
									} catch (Exception e) {}
							} catch (IntrospectionException e) {
								e.printStackTrace();
							}
						break;
				}
			}
		}
	}
	
	/**
	 * Reverses setFields. For 1<o>name on an Object[], the index before <o> picks element 1 and
	 * name is resolved on it; an empty remainder returns the element itself. Names match the
	 * get/is-stripped getter case-insensitively. No match, or an introspection failure, gives an
	 * empty string.
	 */
	public Object getProperty(String name, Object o) {
		try {
			if (o instanceof Object[] && name.contains("<o>")) {
				int pos = name.indexOf("<o>");
				try {
					int ind = Integer.parseInt(name.substring(0,pos));
					name = name.substring(pos+3);
					return getProperty(name, ((Object[])o)[ind]);
				} catch (Exception e) {}
			}
			if (name==null || name.isEmpty()) return o;
			for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) 
				try {
					String n = pd.getReadMethod().getName().replaceAll("get", "").replaceAll("is", "");
					if (n.toLowerCase().equals(name.toLowerCase())) return pd.getReadMethod().invoke(o);
				} catch (Exception e) {}
			return "";
		} catch (IntrospectionException e) {
			return "";
		}
	}
}
