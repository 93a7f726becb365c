/*
 * Loads test details, each tying one test question to one attempt, together with the answers given
 * to them. Details come back mostly as TestDetailDto projections built from the detail, its
 * question, its attempt, the attempt's user and the optional feedback document. The entity finders
 * serve callers that need managed objects. Answers are read separately: all answers of a detail,
 * their count, or only the newest per detail, chosen by a max-timestamp subquery.
 */
package at.letto.testquestion.repository;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.repositories.Repository;

import daten.database.TestAntwort;
import daten.database.TestDetail;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class TestDetailRepository extends Repository {

    public TestDetailRepository(EntityManager em, UserTransaction utx) {super(em, utx);}

    public Optional<TestDetailDto> findTestDetail(int idTestDetail) {
        // frage and testVersuch are inner joins, so a detail lacking either is never returned. The
        // feedback document is a left join, so details without one still appear. The paths through
        // f.question and v.user add further implicit inner joins.
        final String sql =
                "select new at.letto.data.dto.tests.TestDetailDto(" +
                        "td.id, v.id, v.test.id, v.user.id, f.question.id, f.id, f.points, f.question.punkte, " +
                        "td.testAntwortJson, td.selektor, td.dataset, td.individualFeedback, " +
                        "CONCAT(feedback.md5,'.',feedback.typ), feedback.md5, f.question.name, td.filesForDetail," +
                        "CONCAT(v.user.nachname,' ',v.user.vorname)" +
                        ") " +
                "from TestDetail td " +
                    "join td.frage f " +
                    "join td.testVersuch v " +
                    "left join td.feedbackDocument feedback " +
                "where td.id = :idTestDetail";
        // getResultStream().findFirst() yields an empty Optional for an unknown id instead of
        // throwing as getSingleResult would.
        return em.createQuery(sql, TestDetailDto.class)
                .setParameter("idTestDetail",idTestDetail)
                .getResultStream().findFirst();
    }

    /**
     * Es wird für das Repository entschieden, dass die TestAntworten nicht direkt mitgeladen werden.
     */
    public List<TestDetailDto> findTestDetailsByTestId(int idTest) {
        // Same projection as findTestDetail, filtered to every detail of every attempt of one
        // test, with no ordering applied.
        final String sql =
            "select new at.letto.data.dto.tests.TestDetailDto(" +
                    "td.id, v.id, v.test.id, td.testVersuch.user.id, f.question.id, f.id, f.points, f.question.punkte, " +
                    "td.testAntwortJson, td.selektor, td.dataset, td.individualFeedback, " +
                    "CONCAT(feedback.md5,'.',feedback.typ), feedback.md5, f.question.name, td.filesForDetail, " +
                    "CONCAT(v.user.nachname,' ',v.user.vorname)" +
                    ") " +
            "from TestDetail td " +
                "join td.frage f " +
                "join td.testVersuch v " +
                "left join td.feedbackDocument feedback " +
            "where v.test.id = :idTest";
        return em.createQuery(sql, TestDetailDto.class)
                .setParameter("idTest",idTest)
                .getResultList();
    }

    /**
     * Es wird für das Repository entschieden, dass die TestAntworten nicht direkt mitgeladen werden.
     */
    public List<TestDetailDto> findTestDetailsByTestFrageId(int idTestFrage) {
        // Unlike the other list queries this one uses distinct, so identical projected rows
        // collapse into one.
        final String sql =
            "select distinct new at.letto.data.dto.tests.TestDetailDto(" +
                    "td.id, v.id, v.test.id, td.testVersuch.user.id, f.question.id, f.id, f.points, f.question.punkte, " +
                    "td.testAntwortJson, td.selektor, td.dataset, td.individualFeedback, " +
                    "CONCAT(feedback.md5,'.',feedback.typ), feedback.md5, f.question.name, td.filesForDetail, " +
                    "CONCAT(v.user.nachname,' ',v.user.vorname)" +
                    ") " +
            "from TestDetail td " +
                "join td.frage f " +
                "join td.testVersuch v " +
                "left join td.feedbackDocument feedback " +
            "where f.id = :idTestFrage";
        return em.createQuery(sql, TestDetailDto.class)
                .setParameter("idTestFrage",idTestFrage)
                .getResultList();
    }

    /**
     * Es wird für das Repository entschieden, dass die TestAntworten nicht direkt mitgeladen werden.
     */
    public List<TestDetailDto> findTestDetailsByTestVersuchsId(int idTestVersuch) {
        // Same projection again, restricted to the details of a single attempt.
        final String sql =
            "select new at.letto.data.dto.tests.TestDetailDto(" +
                    "td.id, v.id, v.test.id, td.testVersuch.user.id, f.question.id, f.id, f.points, f.question.punkte, " +
                    "td.testAntwortJson, td.selektor, td.dataset, td.individualFeedback, " +
                    "CONCAT(feedback.md5,'.',feedback.typ), feedback.md5, f.question.name, td.filesForDetail, " +
                    "CONCAT(v.user.nachname,' ',v.user.vorname)" +
                    ") " +
            "from TestDetail td " +
                "join td.frage f " +
                "join td.testVersuch v " +
                "left join td.feedbackDocument feedback " +
                "where v.id = :idTestVersuch";
        return em.createQuery(sql, TestDetailDto.class)
                .setParameter("idTestVersuch",idTestVersuch)
                .getResultList();
    }

    /**
     * Returns the managed entity rather than a DTO, or an empty Optional when the id is unknown.
     */
    public Optional<TestDetail> findTestDetailEntity(int idTestDetail) {
        final String sql =
                "select td from TestDetail td " +
                        "where td.id = :idTestDetail";
        return em.createQuery(sql, TestDetail.class)
                .setParameter("idTestDetail",idTestDetail)
                .getResultStream().findFirst();
    }

    public Optional<TestAntwort> findTestAntwort(int idTestAntwort) {
        final String sql =
                "select ta from TestAntwort ta " +
                        "where ta.id = :idTestAntwort " ;
        return em.createQuery(sql, TestAntwort.class)
                .setParameter("idTestAntwort",idTestAntwort)
                .getResultStream().findFirst();
    }

    public Optional<TestAntwort> findLastTestAntwort(int idTestDetail) {
        // The correlated subquery finds the latest timestamp among the answers of the same detail
        // and keeps only answers carrying it. If two answers share that timestamp, both match, and
        // findFirst returns whichever comes first in unspecified order.
        final String sql =
                "select ta from TestAntwort ta " +
                        "where ta.testDetail.id = :idTestDetail and " +
                        "ta.timestamp = (select max(a1.timestamp) from TestAntwort a1 where ta.testDetail = a1.testDetail) " ;
        return em.createQuery(sql, TestAntwort.class)
                .setParameter("idTestDetail",idTestDetail)
                .getResultStream().findFirst();
    }

    /**
     * All answers of one detail, in no defined order. An unknown detail gives an empty list.
     */
    public List<TestAntwort> findTestAntworten(int idTestDetail) {
        final String sql =
                "select ta from TestAntwort ta " +
                        "where ta.testDetail.id = :idTestDetail " ;
        return em.createQuery(sql, TestAntwort.class)
                .setParameter("idTestDetail",idTestDetail)
                .getResultList();
    }

    public List<TestAntwort> findLastTestAntworten(Set<Integer> ids) {
        // An empty set returns an empty list before any query runs, so no IN clause with zero
        // elements reaches the database.
        if (ids.size() == 0) return new Vector<>();
        // Applies the same latest-timestamp rule per detail in the set. Details without answers
        // contribute nothing, and ties yield more than one answer for a detail. Example: ids {5,
        // 9}, where detail 5 has answers at t1 < t2 and detail 9 has none, returns only the t2
        // answer.
        final String sql =
                "select ta from TestAntwort ta " +
                        "where ta.testDetail.id in :ids and " +
                        "ta.timestamp = (select max(a1.timestamp) from TestAntwort a1 where ta.testDetail = a1.testDetail) " ;
        return em.createQuery(sql, TestAntwort.class)
                .setParameter("ids",ids)
                .getResultList();
    }

    public long countTestAntworten(int idTestDetail) {
        final String sql =
                "select count(ta) from TestAntwort ta " +
                "where ta.testDetail.id = :idTestDetail " ;
        // count always yields exactly one row, so a detail without answers gives 0. The orElse
        // fallback only applies if no row came back.
        return em.createQuery(sql, Long.class)
                .setParameter("idTestDetail",idTestDetail)
                .getResultStream().findFirst().orElse(0l);
    }

}
