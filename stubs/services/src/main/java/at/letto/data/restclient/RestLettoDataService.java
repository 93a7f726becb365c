// Stand-in for the data service client (data service not available here): opens no connection, works on the program's database.
package at.letto.data.restclient;

import at.letto.data.enums.REMOVE_MODE;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/** arbeitet wie ein eigenes Service mit einer eigenen Persistenz-Session auf der Datenbank des Programms */
public class RestLettoDataService {

    public final Delete delete = new Delete();

    public RestLettoDataService(String uri, String user, String password, int idSchule, String school) { }

    public static class Delete {

        /** löscht alle Schuljahre, die vor dem Datum bis enden, mit allen ihren Daten */
        public void removeOldSchuljahre(REMOVE_MODE mode, Date bis) {
            Map<String, String> p = new HashMap<>();
            p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
            p.put("javax.persistence.jtaDataSource", "");
            p.put("javax.persistence.nonJtaDataSource", "java:app/jdbc/letto");
            p.put("eclipselink.session-name", "lettodata");
            p.put("eclipselink.ddl-generation", "none");
            EntityManagerFactory emf = Persistence.createEntityManagerFactory("letto", p);
            EntityManager em = emf.createEntityManager();
            try {
                em.getTransaction().begin();
                for (Object sj : em.createQuery("select s from Schuljahr s where s.bis < :bis").setParameter("bis", bis).getResultList())
                    em.remove(sj);
                em.getTransaction().commit();
            } finally {
                if (em.getTransaction().isActive()) em.getTransaction().rollback();
                em.close();
                emf.close();
            }
        }
    }
}
