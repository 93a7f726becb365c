/*
 * Integration tests for the year clean-up service. Each test builds the same data for sj1 and for
 * the following year sj2, runs a clean-up for sj1, and then checks sj1's data against sj2's.
 * versuch creates a test attempt with two timestamped answers, and beurteilungen creates a small
 * tree of grades. antworten and find read the data back after clear.
 */
package at.letto.beurteilung.service;

import static at.letto.repositories.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Note;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bereinigung eines Schuljahres; das Schuljahr danach bleibt unberührt */
class BeurteilungCleanServiceTest {

    BeurteilungCleanService service;
    Schule schule;
    User schueler;
    Schuljahr sj1, sj2;
    LehrerKlasse lk1, lk2;

    @BeforeEach
    void anlegen() throws Exception {
        service = new BeurteilungCleanService(em(), utx());
        schule = schule();
        schueler = user(schule, name("s"), false);
        // A random year between 2300 and 7299 makes it unlikely that sj1 or sj2 clashes with
        // school years left by earlier runs in the shared database.
        int jahr = 2300 + (int) (Math.random() * 5000);
        sj1 = schuljahr(jahr);
        sj2 = schuljahr(jahr + 1);
        lk1 = lk(sj1);
        lk2 = lk(sj2);
    }

    LehrerKlasse lk(Schuljahr sj) throws Exception {
        LehrerKlasse lk = new LehrerKlasse(user(schule, name("l"), true), klasse(schule, sj, name("1A")), gegenstand());
        persist(lk);
        return lk;
    }

    /** Versuch mit einer Frage zu 4 Punkten und zwei Antworten: zuerst 1 Punkt, zuletzt 3 Punkte */
    TestVersuch versuch(LehrerKlasse lk) throws Exception {
        Activity a = new Activity(name("T"));
        a.setLehrerKlasse(lk);
        a.setTest(new daten.database.Test());
        TestFrage f = new TestFrage();
        f.setPoints(4);
        TestVersuch v = new TestVersuch();
        v.setTest(a.getTest());
        v.setUser(schueler);
        TestDetail d = new TestDetail(f, v);
        // The answers fall on 1 and 2 Jan 2020, and antworten sorts by timestamp, so an untouched
        // attempt yields [1.0, 3.0].
        persist(a, f, v, d, antwort(d, 1, 1), antwort(d, 2, 3));
        return v;
    }

    static TestAntwort antwort(TestDetail d, int tag, double punkte) {
        TestAntwort a = new TestAntwort();
        a.setTestDetail(d);
        a.setTimestamp(date(2020, 1, tag));
        a.setPoints(punkte);
        return a;
    }

    /**
     * Reads the points of all answers of one attempt, oldest first, by following each answer's
     * detail to the attempt id.
     */
    List<Double> antworten(TestVersuch v) throws Exception {
        return em().createQuery("select a.points from TestAntwort a where a.testDetail.testVersuch.id = :id order by a.timestamp", Double.class)
                .setParameter("id", v.getId()).getResultList();
    }

    @Test
    void antwortenDesSchuljahresWerdenGeloeschtPunkteBleiben() throws Exception {
        TestVersuch v1 = versuch(lk1), v2 = versuch(lk2);
        clear();
        // The old-answer clean-up leaves only the latest answer (3.0) of sj1's attempt, while the
        // sj2 attempt keeps both answers.
        service.cleanOldTestAnswers(sj1.getId());
        assertEquals(List.of(3.0), antworten(v1));
        assertEquals(List.of(1.0, 3.0), antworten(v2));
        clear();
        // The full clean-up removes sj1's remaining answer, yet the assertions below still expect
        // the attempt to report 3 achieved of 4 possible points.
        service.cleanAllTestAnswers(sj1.getId());
        clear();
        assertEquals(List.of(), antworten(v1));
        assertEquals(2, antworten(v2).size());
        TestVersuch v = em().find(TestVersuch.class, v1.getId());
        assertEquals(3.0, v.getPunkteIst());
        assertEquals(4.0, v.getPunkteSoll());
    }

    @Test
    void beurteilungenDesSchuljahresWerdenGeloescht() throws Exception {
        BeurteilungsartGlobal art = new BeurteilungsartGlobal();
        persist(art);
        List<Object> l1 = beurteilungen(lk1, art), l2 = beurteilungen(lk2, art);
        clear();
        service.deleteBeurteilungen(sj1.getId());
        clear();
        // Each of the five sj1 entities must be gone when looked up by id, while all five sj2
        // entities must still be found.
        assertEquals(List.of(), l1.stream().map(this::find).filter(o -> o != null).collect(Collectors.toList()));
        assertEquals(l2.size(), l2.stream().map(this::find).filter(o -> o != null).count());
    }

    /** Beurteilung mit Unterbeurteilung, Klassenbeurteilung und Note */
    List<Object> beurteilungen(LehrerKlasse lk, BeurteilungsartGlobal art) throws Exception {
        Beurteilung b = new Beurteilung(), sub = new Beurteilung();
        b.setLehrerKlasse(lk);
        sub.setLehrerKlasse(lk);
        sub.setParent(b);
        // Only b, kb and n are passed to persist. sub and kbSub are expected to be stored through
        // these links, because the check for sj2 counts all five.
        b.getSubBeurteilungen().add(sub);
        KlassenBeurteilung kb = new KlassenBeurteilung(), kbSub = new KlassenBeurteilung(kb, "sub", art);
        kb.setLehrerKlasse(lk);
        kb.getSubKlassenBeurteilungen().add(kbSub);
        Note n = new Note();
        n.setLehrerKlasse(lk);
        n.setUser(schueler);
        persist(b, kb, n);
        return List.of(b, sub, kb, kbSub, n);
    }

    Object find(Object o) {
        try {
            // Loads any entity by its runtime class and the value its getId method returns, found
            // by reflection. em.find returns null for a missing row, and reflection errors are
            // rethrown unchecked.
            return em().find(o.getClass(), o.getClass().getMethod("getId").invoke(o));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
