/*
 * Runs the JPQL read queries behind competency grading through one EntityManager, returning either
 * DTOs built by constructor expressions or entities. The aggregate queries go from test attempts
 * and answers through questions, subquestions and their competency links to competencies, learning
 * contents and descriptors, and sum target and achieved subquestion points per group. The other
 * queries list a teacher class's topics, the negative learning contents and descriptors stored on
 * grades, and lookups by id. Every query filters learning contents or descriptors by the class's
 * school level (jahrgang), and several have a per-semester and per-user variant.
 */
package at.letto.kompetenzen.repository;

import at.letto.data.dto.PairIntInt;
import at.letto.data.dto.beurteilung.TestDetailInfoDto;
import at.letto.kompetenzen.dto.BeurtLettoTest;
import at.letto.dorreza.dto.kompetenz.DeskriptorDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzAuswertungsDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzDTO;
import at.letto.dorreza.dto.kompetenz.LehrinhaltDTO;
import at.letto.dorreza.dto.kompetenz.QuestionKompetenzenInfoDTO;
import at.letto.tools.enums.Level;

import daten.database.Deskriptor;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

public class KompetenzenRepo {
    /**
     * Every query in this class is created through this EntityManager; nothing here begins or
     * commits a transaction.
     */
    private final EntityManager em;
    private final UserTransaction utx;

    public KompetenzenRepo(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /**
     * Summiert Soll- und Ist-Punkte je Benutzer, Lehrinhalt, Deskriptor, Modus, Kompetenz und Niveau
     * für die angegebenen Antworten und Testversuche.
     */
    public List<KompetenzAuswertungsDTO> findKomp(List<Integer> idAnswers, Set<Integer> idVersuche, int schulstufe,
                                                  int idLk, Integer idUser) {
        // Returns early so the query never runs with an empty IN list.
        if (idAnswers.isEmpty() || idVersuche.isEmpty()) {
            return new ArrayList<>();
        }
        // TestAntwort is cross-joined and then tied to the attempt by a.testDetail = td and
        // tas.parent = a. tas.subQuest is matched to the subquestion name with like. Because a
        // competency can belong to several learning contents and the left join yields one row per
        // descriptor, the same points are summed once in each (l, d) group. Example: a competency
        // in two contents, one with three descriptors and one with none, gives four groups per
        // user, mode and level, and each holds the same sums.
        String sql = "select new at.letto.dorreza.dto.kompetenz.KompetenzAuswertungsDTO(" +
                "k.id, k.kompetenz, u.id, sum(tas.soll), sum(tas.ist), l.id, l.lehrinhalt, " +
                "d.id, t.mode.name, ks.level) from TestVersuch v join v.user u join " +
                "v.testDetails td join v.test t join td.frage f " +
                "join f.question q join q.subQuestions sq " +
                "join sq.kompetenzenLink ks join ks.kompetenz k " +
                "join k.lehrinhalte l left join l.deskriptoren d , " +
                "TestAntwort a join a.antwortenSubquestions tas " +
                "where v.usedForKatalog=true and v.id in :idVersuche and tas.subQuest like sq.name and a.id in :idAnswers " +
                "and tas.parent = a and a.testDetail = td and l.jahrgang = :jahrgang " +
                "group by u, l, d, t.mode, k, ks.level order by k, u.nachname, u.vorname, ks.level";
        return em.createQuery(sql, KompetenzAuswertungsDTO.class)
                    .setParameter("idAnswers", idAnswers)
                    .setParameter("idVersuche", idVersuche)
                    .setParameter("jahrgang", schulstufe)
                    .getResultList();
    }

    /**
     * Summiert Soll- und Ist-Punkte der jeweils letzten Antworten aller Testversuche der Lehrer-Klasse
     * je Benutzer, Lehrinhalt, Deskriptor, Modus, Kompetenz und Niveau.
     */
    public List<KompetenzAuswertungsDTO> findKomp(int idLk) {
        // Unlike the overload above, no answer ids are passed. Only the answer with the latest
        // timestamp per test detail is counted, through the max subquery; two answers sharing that
        // timestamp are both summed. The attempts come from activities of the given teacher class,
        // with no school-level filter and no ordering.
        String sql = "select new at.letto.dorreza.dto.kompetenz.KompetenzAuswertungsDTO(\n" +
                "k.id, k.kompetenz, v.user.id, sum(tas.soll), sum(tas.ist), l.id, l.lehrinhalt, d.id, t.mode.name, ks.level) \n" +
                "from TestAntwort a join a.antwortenSubquestions tas join a.testDetail td join td.testVersuch v join v.test t join t.activity act \n" +
                "join td.frage f join f.question q join q.subQuestions sq \n" +
                "join sq.kompetenzenLink ks join ks.kompetenz k join k.lehrinhalte l \n" +
                "left join l.deskriptoren d \n" +
                "where v.usedForKatalog=true and tas.subQuest like sq.name and act.idLk = :idLk\n" +
                "and a.timestamp in \n" +
                "(select max(ta.timestamp) from TestAntwort ta where ta.testDetail = td) \n" +
                "group by v.user.id, l, d, t.mode, k, ks.level \n";
        return em.createQuery(sql, KompetenzAuswertungsDTO.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }


    /**
     * Lists the competencies of the learning contents that belong to the subject of the given
     * teacher class, limited to contents whose jahrgang equals the class's school level and whose
     * dorreza flag equals the class's. The left join gives one row per descriptor, or a single row
     * with a null descriptor id.
     */
    public List<KompetenzDTO> findThemen(int idLk) {
        String sql = "select new at.letto.dorreza.dto.kompetenz.KompetenzDTO(k.id, k.kompetenz, li.id, d.id)" +
                " from Lehrinhalt li join li.kompetenzen k join li.gegenstand g join g.lehrerKlasses lk join lk.klasse kl " +
                "left join li.deskriptoren d " +
                "where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and kl.dorreza = li.dorreza ";
        return em.createQuery(sql, KompetenzDTO.class).setParameter("idLk", idLk).getResultList();
    }


    /**
     * Same as findThemen(idLk), further limited to learning contents of the given semester.
     */
    public List<KompetenzDTO> findThemen(int idLk, int sem) {
        String sql = "select new at.letto.dorreza.dto.kompetenz.KompetenzDTO(k.id, k.kompetenz, li.id, d.id)" +
                " from Lehrinhalt li join li.kompetenzen k join li.gegenstand g join g.lehrerKlasses lk join lk.klasse kl " +
                "left join li.deskriptoren d " +
                "where lk.klasse.schulstufe = li.jahrgang and kl.dorreza = li.dorreza and li.semester = :semester and lk.id = :idLk ";
        return em.createQuery(sql, KompetenzDTO.class).setParameter("idLk", idLk).setParameter("semester", sem).getResultList();
    }

    /**
     * Returns (user id, learning content id) pairs for the learning contents recorded as negative
     * on the grades of this teacher class, limited to contents of the class's school level.
     */
    public List<PairIntInt> findNegativeLehrinhalte(int idLk) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, li.id) " +
                "from Note n join n.negativerLehrinhalt li join n.lehrerKlasse lk " +
                "where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang ";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Semester variant: the semester filter applies to the learning content, not to the grade.
     */
    public List<PairIntInt> findNegativeLehrinhalte(int idLk, int sem) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, li.id) " +
                "from Note n join n.negativerLehrinhalt li join n.lehrerKlasse lk " +
                "where li.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang ";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("semester", sem).getResultList();
    }

    /**
     * Per-user variant of findNegativeLehrinhalte(idLk).
     */
    public List<PairIntInt> findNegativeLehrinhalteUser(int idLk, int idUser) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, li.id) " +
                "from Note n join n.negativerLehrinhalt li  join n.lehrerKlasse lk " +
                "where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("idUser", idUser).getResultList();
    }

    /**
     * Per-user and per-semester variant.
     */
    public List<PairIntInt> findNegativeLehrinhalteUser(int idLk, int idUser, int sem) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, li.id) " +
                "from Note n join n.negativerLehrinhalt li  join n.lehrerKlasse lk " +
                "where li.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("semester", sem)
                .setParameter("idUser", idUser).getResultList();
    }

    /**
     * Returns (user id, descriptor id) pairs for the descriptors marked negative on the grades of
     * this teacher class, limited to descriptors whose jahrgang equals the class's school level.
     */
    public List<PairIntInt> findNegativeDeskriptoren(int idLk) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, d.id) " +
                "from Note n join n.negativeDeskriptoren d  join n.lehrerKlasse lk " +
                "where lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang ";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk)
                .getResultList();
    }

    /**
     * Semester variant, filtered on the descriptor's semester.
     */
    public List<PairIntInt> findNegativeDeskriptoren(int idLk, int sem) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, d.id) " +
                "from Note n join n.negativeDeskriptoren d  join n.lehrerKlasse lk " +
                "where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang ";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("semester", sem).getResultList();
    }

    /**
     * Per-user variant of findNegativeDeskriptoren(idLk).
     */
    public List<PairIntInt> findNegativeDeskriptorenUser(int idLk, int idUser) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, d.id) " +
                "from Note n join n.negativeDeskriptoren d  join n.lehrerKlasse lk " +
                "where lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("idUser", idUser).getResultList();
    }

    /**
     * Per-user and per-semester variant.
     */
    public List<PairIntInt> findNegativeDeskriptorenUser(int idLk, int idUser, int sem) {
        String sql = "select new at.letto.data.dto.PairIntInt(n.user.id, d.id) " +
                "from Note n join n.negativeDeskriptoren d  join n.lehrerKlasse lk " +
                "where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class).setParameter("idLk", idLk).setParameter("semester", sem)
                .setParameter("idUser", idUser).getResultList();
    }

    /**
     * Returns one row per (learning content, descriptor) pair, or one row with a null descriptor
     * id for a content without descriptors; a null or empty id list returns an empty list without
     * querying.
     */
    public List<LehrinhaltDTO> findLehrinhalte(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }

        String sql = "select new at.letto.dorreza.dto.kompetenz.LehrinhaltDTO(li.id, li.lehrinhalt, d.id) " +
                "from Lehrinhalt li left join li.deskriptoren d where li.id in :ids";

        return em.createQuery(sql, LehrinhaltDTO.class).setParameter("ids", ids).getResultList();
    }

    public List<DeskriptorDTO> findDeskriptoren(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "select new at.letto.dorreza.dto.kompetenz.DeskriptorDTO(d.id, d.deskriptor) " +
                "from Deskriptor d where d.id in :ids";

        return em.createQuery(sql, DeskriptorDTO.class).setParameter("ids", ids).getResultList();
    }

    /**
     * An empty list returns an empty Vector before any query runs, so the IN clause always gets at
     * least one id.
     */
    public List<Deskriptor> findDeskriptorenEntity(List<Integer> ids) {
        String sql = "select d from Deskriptor d where d.id in :ids";

        if (ids.size() == 0) {
            return new Vector<>();
        }

        return em.createQuery(sql, Deskriptor.class).setParameter("ids", ids).getResultList();
    }

    /**
     * Same empty-list guard as findDeskriptorenEntity.
     */
    public List<Lehrinhalt> findLehrinhalteEntity(List<Integer> ids) {
        String sql = "select l from Lehrinhalt l where l.id in :ids";

        if (ids.size() == 0) {
            return new Vector<>();
        }

        return em.createQuery(sql, Lehrinhalt.class).setParameter("ids", ids).getResultList();
    }

    /**
     * Descriptors of the teacher class's subject for one semester, limited to the class's school
     * level.
     */
    public List<DeskriptorDTO> findDeskriptoren(int idLk, int sem) {
        String sql = "select new at.letto.dorreza.dto.kompetenz.DeskriptorDTO(d.id, d.deskriptor) " +
                "from Deskriptor d join d.gegenstand g join g.lehrerKlasses lk  " +
                "where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang";

        return em.createQuery(sql, DeskriptorDTO.class).setParameter("idLk", idLk)
                .setParameter("semester", sem).getResultList();
    }


    /**
     * Each row is built with the six-argument BeurtLettoTest constructor, so its testDetails
     * starts as an empty Vector. The achieved and target points come from the attempt's stored
     * punkteIst and punkteSoll, and the name from the activity.
     */
    public List<BeurtLettoTest> findBeurtLettoTest(int idUser, int idLk) {
        String sql = "select new at.letto.kompetenzen.dto.BeurtLettoTest" +
                "(act.name, v.id, v.finished, v.punkteIst, v.punkteSoll, mode.name)" +
                "from TestVersuch v join v.test t join t.mode mode join t.activity act join act.lehrerKlasse lk " +
                "join v.user u where u.id = :idUser and lk.id = :idLk order by u.nachname, u.vorname ";
        return em.createQuery(sql, BeurtLettoTest.class).setParameter("idLk", idLk)
                .setParameter("idUser", idUser).getResultList();
    }

    public List<TestDetailInfoDto> findTestDetails(Set<Integer> idVersuche) {
        // Same empty-set guard as the other IN queries.
        if (idVersuche.size() == 0) {
            return new ArrayList<>();
        }
        // Keeps, for each test detail, only the answer with the latest timestamp. Details that
        // have no answer produce no row, because the where clause compares a.timestamp, which is
        // null for them. a.points and f.points give achieved and maximum points per question.
        String sql = "select new at.letto.data.dto.beurteilung.TestDetailInfoDto" +
                "(d.id, v.id, v.user.id, v.test.id, a.points, f.points, a.id) from TestVersuch v join v.testDetails d " +
                "join d.frage f join f.question q left join d.testAntworten a " +
                "where a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail) " +
                "and v.id in :idVersuche ";
        return em.createQuery(sql, TestDetailInfoDto.class).setParameter("idVersuche", idVersuche).getResultList();
    }

    public Optional<Lehrinhalt> findLehrinhalt(int id) {
        // getSingleResult throws when no row or more than one row matches; any such exception
        // becomes an empty Optional.
        try {
            String sql = "select l from Lehrinhalt l where l.id = :id";
            return Optional.of(em.createQuery(sql, Lehrinhalt.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Optional<Deskriptor> findDeskriptor(int id) {
        try {
            // Same pattern as findLehrinhalt: a missing or ambiguous id yields Optional.empty().
            String sql = "select l from Deskriptor l where l.id = :id";
            return Optional.of(em.createQuery(sql, Deskriptor.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Optional<Kompetenz> findKompetenz(int id) {
        try {
            // Same pattern: any exception from the lookup yields Optional.empty().
            String sql = "select l from Kompetenz l where l.id = :id";
            return Optional.of(em.createQuery(sql, Kompetenz.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public List<Kompetenz> findKompetenzen(List<Integer> ids) {
        // Returns a new empty list for an empty id list, so the IN clause never gets zero ids.
        if (ids.size() == 0) {
            return new ArrayList<>();
        }
        String sql = "select l from Kompetenz l where l.id in :ids";
        return em.createQuery(sql, Kompetenz.class).setParameter("ids", ids).getResultList();
    }

    public List<QuestionKompetenzenInfoDTO> loadDetailedQuestionInfo(int idUser, int idLk, Integer idKompetenz,
                                                                     Integer idLehrinhalt, Integer idMode, Level level) {
        // Sums target and achieved subquestion points per question, activity, competency and test
        // detail for one user in one teacher class. Only the latest answer per detail counts, and
        // competencies without learning contents are left out. Each optional filter appends a
        // clause ending in a space, so the fragments join cleanly before the group by.
        String sql = "select new at.letto.dorreza.dto.kompetenz.QuestionKompetenzenInfoDTO" +
                "(q.name, q.id, act.name, k.kompetenz, td.id, sum(tas.soll), sum(tas.ist) ) " +
                "from TestVersuch v join v.testDetails td join td.frage f join f.question q join q.subQuestions sq " +
                "join sq.kompetenzenLink ks join ks.kompetenz k join v.test t join t.activity act " +
                "left join td.testAntworten a left join a.antwortenSubquestions tas " +
                "where a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail) " +
                "and act.idLk = :idLk and v.user.id = :idUser and tas.subQuest like sq.name and k.lehrinhalte is not empty ";

        // Each optional clause added here has a matching setParameter below; the two if-chains
        // must stay in step, since setting a parameter the query lacks, or leaving one unset,
        // makes the query fail.
        if (level != null) {
            sql += "and ks.level =:level  " ;
        }
        if(idMode != null) {
            sql += "and t.mode.id =:idMode ";
        }

        if(idKompetenz != null) {
            sql += "and k.id =:idKompetenz ";
        }

        if(idLehrinhalt != null) {
            // An exists subquery rather than a join, so the competency's other learning contents
            // do not multiply the rows being summed.
            sql += "and exists (select l from Kompetenz k2 join k2.lehrinhalte l where k2 = k and l.id =:idLehrinhalt) ";
        }

        // Appended last because group by must follow every where condition.
        sql += "group by q, act, k, td" ;

        // Raw TypedQuery, so the result list is returned unchecked as QuestionKompetenzenInfoDTO
        // rows.
        TypedQuery query = em.createQuery(sql, QuestionKompetenzenInfoDTO.class).setParameter("idUser", idUser).setParameter(
                "idLk", idLk);

        if (level != null) {
            query.setParameter("level", level);
        }
        if(idMode != null) {
            query.setParameter("idMode", idMode);
        }

        if(idKompetenz != null) {
            query.setParameter("idKompetenz", idKompetenz);
        }
        if(idLehrinhalt != null) {
            query.setParameter("idLehrinhalt", idLehrinhalt);
        }

        return query.getResultList();
    }
}
