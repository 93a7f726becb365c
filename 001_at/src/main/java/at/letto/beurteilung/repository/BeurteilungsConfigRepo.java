/*
 * Runs JPQL lookups for grading schemas (BeurteilungsConfig), their grading types
 * (Beurteilungsart) and teacher-class links through the supplied EntityManager. Most single-result
 * finders wrap the first row of getResultStream in an Optional, which is empty when nothing
 * matches. Without ORDER BY, the first row among several is not specified. Schemas with no user
 * count as global, and the lk queries match schemas by subject abbreviation and school level.
 */
package at.letto.beurteilung.repository;

import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.LehrerKlasse;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Speichert Standard-Schemae für die einzelnen Lehrer
 * In system muss es ein Standard-Schema geben, wenn der Lehrer nicht eins anlegt
 */
public class BeurteilungsConfigRepo {

    private final EntityManager em;
    private final UserTransaction utx;

    public BeurteilungsConfigRepo(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    public Optional<BeurteilungsConfig> findById(final int id){
        final String sql = "select b from BeurteilungsConfig b where b.id = :id";
        return em.createQuery(sql, BeurteilungsConfig.class).setParameter("id", id).getResultStream().findFirst();
    }

    public Optional<BeurteilungsConfig> findDefaultGlobal(){
        // A schema with no user and defaultSchema true is the global default; findGlobal runs the
        // identical query.
        final String sql = "select b from BeurteilungsConfig b where b.user is null and b.defaultSchema = true";
        return em.createQuery(sql, BeurteilungsConfig.class).getResultStream().findFirst();
    }

    public Optional<BeurteilungsConfig> findDefaultUser(final int idLk){
        // Finds the default schema of the teacher owning the LehrerKlasse with id idLk, reached
        // through that user's lehrerKlasses.
        final String sql = "select b from BeurteilungsConfig b join b.user u join u.lehrerKlasses lk where b.defaultSchema = true and lk.id = :idLk";
        return em.createQuery(sql, BeurteilungsConfig.class).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    public Optional<BeurteilungsConfig> findDefaultByUserId(final int idUser){
        final String sql = "select b from BeurteilungsConfig b join b.user u where b.defaultSchema = true and u.id = :idUser";
        return em.createQuery(sql, BeurteilungsConfig.class).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    public List<BeurteilungsConfig> findForUser(final int idLk){
        // Returns every schema of the teacher owning that LehrerKlasse, default or not, and an
        // empty list when there are none.
        final String sql = "select b from BeurteilungsConfig b join b.user u join u.lehrerKlasses lk where lk.id = :idLk";
        return em.createQuery(sql,BeurteilungsConfig.class).setParameter("idLk", idLk).getResultList();
    }

    public Optional<BeurteilungsConfig> findGlobal(){
        final String sql = "select b from BeurteilungsConfig b where b.user is null and b.defaultSchema = true";
        return em.createQuery(sql, BeurteilungsConfig.class).getResultStream().findFirst();
    }

    public Optional<BeurteilungsConfig> findSchemaByBeurteilungsartName(final String beurteilungsart) {
        // like with a bound parameter is an exact match unless the caller includes % or _
        // wildcards.
        final String sql = "select b from BeurteilungsConfig b join b.beurteilungsarten ba where ba.bezeichnung like :beurteilungsart";
        return em.createQuery(sql, BeurteilungsConfig.class).setParameter("beurteilungsart", beurteilungsart).getResultStream().findFirst();
    }

    public Optional<BeurteilungsConfig> findByLkGlobal(final int idLk){
        // gegenstaende is checked by substring for the subject abbreviation. A null or empty
        // schulstufen matches every year; otherwise it must contain the class's jahrgang.
        final String sql =
                "select b " +
                        "from BeurteilungsConfig b, LehrerKlasse lk " +
                        "where b.user is null and b.gegenstaende like CONCAT('%',lk.gegenstand.kuerzel, '%')" +
                        " and (b.schulstufen is null or b.schulstufen like '' or b.schulstufen like CONCAT('%',lk.klasse.jahrgang, '%') ) " +
                        " and lk.id = :idLk";
        return em.createQuery(sql,BeurteilungsConfig.class).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    /**
     * User-owned counterpart of findByLkGlobal. Here the level is the first character of the class
     * name, so class 3AHET gives 3, which matches schulstufen "1,2,3". distinct removes duplicate
     * rows produced by the joins.
     */
    public Optional<BeurteilungsConfig> findByLk(final int idLk){
        final String sql =
                "select distinct b " +
                "from BeurteilungsConfig b " +
                        "join b.user u " +
                        "join u.lehrerKlasses lk " +
                        "where lk.id = :idLk and b.gegenstaende like CONCAT('%',lk.gegenstand.kuerzel, '%')" +
                        " and (b.schulstufen is null or b.schulstufen like '' or b.schulstufen like CONCAT('%',SUBSTRING(lk.klasse.name,1,1), '%') )";
        return em.createQuery(sql,BeurteilungsConfig.class).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    public Optional<LehrerKlasse> findLk(final int idLk){
        String sql =
                "select lk " +
                        "from LehrerKlasse lk " +
                        "where lk.id = :idLk ";
        return em.createQuery(sql,LehrerKlasse.class).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    public Optional<Beurteilungsart> findBeurteilungsartById(final int id){
        try {
            final String sql =  "select b from Beurteilungsart b where b.id = :id";
            // getSingleResult throws when no row or several rows match, and the catch turns both
            // cases into an empty Optional.
            return Optional.of(em.createQuery(sql,Beurteilungsart.class).setParameter("id", id).getSingleResult());
        } catch (Exception e){
            return Optional.empty();
        }
    }

    public Optional<Beurteilungsart> loadGlobalBeurteilungsart(final String name) {
        // Compares the name of b.beurteilungsart, not b.bezeichnung. It searches only types that
        // belong to a default schema, global or user-owned.
        final String sql = "select b from Beurteilungsart b join b.beurteilungsConfig c  where c.defaultSchema = true and b.beurteilungsart.name like :name ";
        return em.createQuery(sql, Beurteilungsart.class).setParameter("name", name).getResultStream().findFirst();
    }

    public Optional<Beurteilungsart> findBeurteilungsartByBezeichnung(final String name){
        final String sql = "select b from Beurteilungsart b where b.bezeichnung like :name ";
        return em.createQuery(sql, Beurteilungsart.class).setParameter("name", name).getResultStream().findFirst();
    }
}
