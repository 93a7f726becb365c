/*
 * Supplies the lookups a school data import needs: school years, departments, subjects, classes,
 * teachers, teaching assignments and students. Queries are scoped by school id and often by school
 * year id. Results are either entities or import DTOs that hold 0 or "" where a reference is
 * missing. Methods taking a set of names or ids return an empty list immediately for an empty set
 * instead of querying. The only write is newSchultyp, which adds a school type to a school in its
 * own transaction.
 */
package at.letto.config;

import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.LkDto;
import at.letto.config.dto.SchultypDto;
import at.letto.repositories.Repository;

import daten.database.Abteilung;
import daten.database.Dorreza;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Abfragen für den Import von Abteilungen, Gegenständen, Klassen, Lehrern, Unterricht und Schülern */
public class ConfigImportRepository extends Repository {

    public ConfigImportRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    public Optional<Schule> findSchule(int idSchule) {
        return Optional.ofNullable(em.find(Schule.class, idSchule));
    }

    public Optional<Schuljahr> findSchuljahr(int idSchuljahr) {
        return Optional.ofNullable(em.find(Schuljahr.class, idSchuljahr));
    }

    /** Schuljahr, in dem das Datum liegt, 0 wenn es keines gibt */
    public int findIdSchuljahr(Date date) {
        // Both bounds are inclusive, so a date equal to bis still matches. If years overlap, the
        // one that starts latest wins.
        return em.createQuery("select sj.id from Schuljahr sj where sj.von <= :date and sj.bis >= :date order by sj.von desc", Integer.class)
                .setParameter("date", date).getResultStream().findFirst().orElse(0);
    }

    /** das Schuljahr, das vor dem angegebenen beginnt */
    public Optional<Integer> findLastSchuljahrId(int idSchuljahr) {
        // The self-join compares every year with the given one, and the descending order with
        // setMaxResults(1) picks the one starting just before it. Example: for years A, B, C in
        // start order, the id of C returns B. An unknown id or the earliest year gives an empty
        // Optional.
        return em.createQuery("select sj.id from Schuljahr sj, Schuljahr akt where akt.id = :id and sj.von < akt.von order by sj.von desc", Integer.class)
                .setParameter("id", idSchuljahr).setMaxResults(1).getResultStream().findFirst();
    }

    public List<Abteilung> findAbteilungenSchule(int idSchule) {
        return em.createQuery("select a from Abteilung a where a.schule.id = :idSchule", Abteilung.class)
                .setParameter("idSchule", idSchule).getResultList();
    }

    public List<AbteilungDto> findAbteilungenDtoSchule(int idSchule) {
        // The school id in each DTO comes from the argument, not from the entity.
        return findAbteilungenSchule(idSchule).stream().map(a -> new AbteilungDto(a.getId(), a.getAv(), a.getEmail(), a.getInfo(),
                a.getKurzBezeichnung(), a.getName(), a.getTelefon(), a.getWeb(), idSchule)).collect(Collectors.toList());
    }

    public List<Abteilung> findAbteilungenByAbk(Set<String> abk, int idSchule) {
        // Matches short names within one school. Abbreviations that are not found are simply
        // absent from the result.
        if (abk.isEmpty()) return new Vector<>();
        return em.createQuery("select a from Abteilung a where a.schule.id = :idSchule and a.kurzBezeichnung in :abk", Abteilung.class)
                .setParameter("idSchule", idSchule).setParameter("abk", abk).getResultList();
    }

    public List<Gegenstand> findGegenstaendeAll() {
        return em.createQuery("select g from Gegenstand g", Gegenstand.class).getResultList();
    }

    public List<GegenstandImportDto> findGegenstaendeAllDto() {
        return toDto(findGegenstaendeAll());
    }

    /** Gegenstände, die an der Schule unterrichtet werden */
    public List<GegenstandImportDto> findGegenstaendeSchuleDto(int idSchule) {
        // distinct is needed because one subject can appear in many Lehrerklassen. Only subjects
        // taught in at least one class of the school are returned.
        return toDto(em.createQuery("select distinct g from LehrerKlasse lk join lk.gegenstand g join lk.klasse k where k.abteilung.schule.id = :idSchule", Gegenstand.class)
                .setParameter("idSchule", idSchule).getResultList());
    }

    private static List<GegenstandImportDto> toDto(List<Gegenstand> l) {
        // The last two DTO values are 0 for every subject.
        return l.stream().map(g -> new GegenstandImportDto(g.getId(), g.getKuerzel(), g.getName(), 0, 0)).collect(Collectors.toList());
    }

    public List<Gegenstand> findGegenstaendeByKuerzel(Set<String> kuerzel) {
        if (kuerzel.isEmpty()) return new Vector<>();
        return em.createQuery("select g from Gegenstand g where g.kuerzel in :kuerzel", Gegenstand.class)
                .setParameter("kuerzel", kuerzel).getResultList();
    }

    public List<String> findExistingGegenstandNames(Set<String> kuerzel) {
        // Returns only the abbreviations that already exist, so the input minus this list gives
        // the new ones.
        if (kuerzel.isEmpty()) return new Vector<>();
        return em.createQuery("select g.kuerzel from Gegenstand g where g.kuerzel in :kuerzel", String.class)
                .setParameter("kuerzel", kuerzel).getResultList();
    }

    public List<Klasse> findKlassen(int idSchuljahr, int idSchule) {
        return em.createQuery("select k from Klasse k where k.schuljahr.id = :idSchuljahr and k.abteilung.schule.id = :idSchule", Klasse.class)
                .setParameter("idSchuljahr", idSchuljahr).setParameter("idSchule", idSchule).getResultList();
    }

    public List<KlasseImportDto> findKlassenDto(Integer idSchuljahr, int idSchule) {
        // A missing department, curriculum or school type becomes 0 for ids and "" for
        // abbreviations. The school year id is copied from the argument.
        return findKlassen(idSchuljahr, idSchule).stream().map(k -> new KlasseImportDto(k.getId(), idSchuljahr,
                k.getAbteilung() != null ? k.getAbteilung().getId() : 0, k.getDorreza() != null ? k.getDorreza().getId() : 0,
                k.getName(), k.getAbteilung() != null ? k.getAbteilung().getKurzBezeichnung() : "",
                k.getSchultyp() != null ? k.getSchultyp().getAbk() : "", k.getAlias(), k.getSchulstufe(), k.getSemester()))
                .collect(Collectors.toList());
    }

    /** Namen der Klassen einer Abteilung im Schuljahr */
    public List<String> findKlassenNames(int idSchuljahr, int idSchule, String abteilung) {
        // Exact match on the department short name, sorted by class name.
        return em.createQuery("select k.name from Klasse k where k.schuljahr.id = :idSchuljahr and k.abteilung.schule.id = :idSchule " +
                        "and k.abteilung.kurzBezeichnung = :abt order by k.name", String.class)
                .setParameter("idSchuljahr", idSchuljahr).setParameter("idSchule", idSchule).setParameter("abt", abteilung).getResultList();
    }

    public List<String> findExistingKlassenNames(Set<String> klassen, int idSchuljahr) {
        if (klassen.isEmpty()) return new Vector<>();
        // This query has no school condition, so a class name used by any school in that year
        // counts as existing.
        return em.createQuery("select k.name from Klasse k where k.schuljahr.id = :idSchuljahr and k.name in :namen", String.class)
                .setParameter("idSchuljahr", idSchuljahr).setParameter("namen", klassen).getResultList();
    }

    public List<String> findExistingLehrerNames(Set<String> lehrer, int idSchule) {
        if (lehrer.isEmpty()) return new Vector<>();
        // Only users flagged as teachers count, so a student with the same name is not reported.
        return em.createQuery("select u.name from User u where u.schule.id = :idSchule and u.isTeacher = true and u.name in :namen", String.class)
                .setParameter("idSchule", idSchule).setParameter("namen", lehrer).getResultList();
    }

    public List<User> findLehrerBySchule(int idSchule) {
        return em.createQuery("select u from User u where u.schule.id = :idSchule and u.isTeacher = true", User.class)
                .setParameter("idSchule", idSchule).getResultList();
    }

    public List<LehrerKlasse> findLehrerKlasse(int idSchuljahr, int idSchule) {
        // Lehrerklassen whose class is in the given year and belongs to a department of the given
        // school.
        return em.createQuery("select lk from LehrerKlasse lk where lk.klasse.schuljahr.id = :idSchuljahr and lk.klasse.abteilung.schule.id = :idSchule", LehrerKlasse.class)
                .setParameter("idSchuljahr", idSchuljahr).setParameter("idSchule", idSchule).getResultList();
    }

    public List<Dorreza> findLehrplaene(Set<Integer> ids) {
        if (ids.isEmpty()) return new Vector<>();
        return em.createQuery("select d from Dorreza d where d.id in :ids", Dorreza.class).setParameter("ids", ids).getResultList();
    }

    public List<SchulTyp> findSchultypForSchule(int idSchule) {
        // Types are reached through the school's schulTypen collection.
        return em.createQuery("select t from Schule s join s.schulTypen t where s.id = :idSchule", SchulTyp.class)
                .setParameter("idSchule", idSchule).getResultList();
    }

    /** ein neuer Schultyp der Schule (Import mit "Schultypen anlegen") */
    public SchulTyp newSchultyp(String abk, int idSchule) {
        // Typ and Abk both receive the given abbreviation. The same object is returned whether or
        // not the transaction commits.
        SchulTyp typ = new SchulTyp();
        typ.setTyp(abk);
        typ.setAbk(abk);
        try {
            utx.begin();
            // em.find inside the transaction returns the managed school, so the added type is
            // written on commit. An unknown idSchule makes find return null, and the call then
            // fails into the catch.
            em.find(Schule.class, idSchule).getSchulTypen().add(typ);
            utx.commit();
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
        }
        return typ;
    }

    public List<SchultypDto> findSchultypDtosForSchule(int idSchule) {
        return findSchultypForSchule(idSchule).stream().map(t -> new SchultypDto(t.getId(), t.getAbk(), t.getTyp())).collect(Collectors.toList());
    }

    public List<User> findUserByName(String name, int idSchule) {
        // All users of the school with exactly this name, teachers and students alike.
        return em.createQuery("select u from User u where u.name = :name and u.schule.id = :idSchule", User.class)
                .setParameter("name", name).setParameter("idSchule", idSchule).getResultList();
    }

    public List<User> findUsersByName(Set<String> namen, int idSchule) {
        if (namen.isEmpty()) return new Vector<>();
        return em.createQuery("select u from User u where u.name in :namen and u.schule.id = :idSchule", User.class)
                .setParameter("namen", namen).setParameter("idSchule", idSchule).getResultList();
    }

    public List<User> findUsersBySokratesId(Set<String> ids, int idSchule) {
        if (ids.isEmpty()) return new Vector<>();
        // Matches on sokratesID within one school. Ids not found are simply absent from the
        // result.
        return em.createQuery("select u from User u where u.sokratesID in :ids and u.schule.id = :idSchule", User.class)
                .setParameter("ids", ids).setParameter("idSchule", idSchule).getResultList();
    }

    /** Benutzernamen der Schule, die mit dem Namen beginnen */
    public List<String> findUserNamesByName(String name, int idSchule) {
        // Puts a backslash before each % and _ in the name, then appends % for a prefix search.
        // For example, "a_b" becomes "a\_b%".
        return em.createQuery("select u.name from User u where u.name like :name and u.schule.id = :idSchule", String.class)
                .setParameter("name", name.replace("%", "\\%").replace("_", "\\_") + "%").setParameter("idSchule", idSchule).getResultList();
    }

    /** Unterricht eines Lehrers im Schuljahr mit Anzahl der Aktivitäten und Beurteilungen */
    public List<LkDto> findUserKlasseGegenstand(String name, int idSchule, int idSchuljahr) {
        // Assignments without a subject or class are dropped in Java after the query, not in the
        // JPQL. The two counts are the sizes of each assignment's activities and Beurteilungen
        // collections.
        return em.createQuery("select lk from LehrerKlasse lk where lk.user.name = :name and lk.user.schule.id = :idSchule " +
                        "and lk.klasse.schuljahr.id = :idSchuljahr", LehrerKlasse.class)
                .setParameter("name", name).setParameter("idSchule", idSchule).setParameter("idSchuljahr", idSchuljahr)
                .getResultStream().filter(lk -> lk.getGegenstand() != null && lk.getKlasse() != null)
                .map(lk -> new LkDto(lk.getUser().getName(), lk.getUser().getNachname(), lk.getUser().getVorname(), lk.getUser().getTempPasswort(),
                        lk.getKlasse().getName(), lk.getGegenstand().getId(), lk.getGegenstand().getKuerzel(), lk.getGegenstand().getName(),
                        lk.getActivities().size(), lk.getBeurteilungen().size()))
                .collect(Collectors.toList());
    }
}
