/*
 * Integration tests for the grading repository and services, run against the shared test database.
 * The helpers beurteilung and test add grades and dated tests for a teacher-class link. Each test
 * writes through persist, then calls clear so the results come from the database rather than from
 * loaded entities. Results are compared by id, as sets where order does not matter and as lists
 * where it does.
 */
package at.letto.beurteilung.repository;

import static at.letto.repositories.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.beurteilung.service.BeurteilungService;
import at.letto.beurteilung.service.BeurteilungServiceDatabase;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.MsgType;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.Gegenstand;
import daten.database.KlassenBeurteilung;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BeurteilungsRepositoryTest {

    BeurteilungsRepository repo;
    BeurteilungService service;
    Schuljahr sj;
    Klasse k;
    User schueler;
    LehrerKlasse lk1, lk2, lk3;
    /**
     * A single grading type, persisted in anlegen and attached to every Beurteilung the helper
     * creates.
     */
    BeurteilungsartGlobal art = new BeurteilungsartGlobal();

    /** Klasse mit zwei Lehrern im selben Gegenstand (lk1, lk2), einem weiteren Gegenstand (lk3) und einem Schüler */
    @BeforeEach
    void anlegen() throws Exception {
        repo = new BeurteilungsRepository(em(), utx());
        service = new BeurteilungService(em(), utx());
        Schule s = schule();
        // The school year runs from 1 Sep 2031 to 31 Aug 2032, and the semester changes on 1 Feb
        // 2032; testsDerKlasseNachSemester depends on these dates.
        sj = schuljahr(2031);
        k = klasse(s, sj, name("1A"));
        Gegenstand g = gegenstand();
        User l1 = user(s, name("l1"), true), l2 = user(s, name("l2"), true);
        schueler = user(s, name("s"), false);
        lk1 = new LehrerKlasse(l1, k, g);
        lk2 = new LehrerKlasse(l2, k, g);
        // lk3 reuses teacher l1 with a fresh subject, so it is in the same class but does not
        // share lk1's subject.
        lk3 = new LehrerKlasse(l1, k, gegenstand());
        art.setName(name("Test"));
        persist(lk1, lk2, lk3, new SchuelerKlasse(schueler, k, 1), art);
    }

    /**
     * Persists a grade for the single student under the given link. A null parent makes it a
     * top-level grade; otherwise it becomes a sub-grade of parent.
     */
    Beurteilung beurteilung(LehrerKlasse lk, Beurteilung parent) throws Exception {
        Beurteilung b = new Beurteilung();
        b.setLehrerKlasse(lk);
        b.setUser(schueler);
        b.setParent(parent);
        b.setBeurteilungsartGlobal(art);
        persist(b);
        return b;
    }

    static Set<Integer> ids(List<BeurteilungDTO> l) {
        return l.stream().map(BeurteilungDTO::getId).collect(Collectors.toSet());
    }

    @Test
    void notenkatalogLaedtEigeneGlobaleUndUnterbeurteilungen() throws Exception {
        // b1 and its sub-grade belong to lk1, b2 to lk2 (same subject), and the grade for lk3
        // (other subject) must appear in none of the results below.
        Beurteilung b1 = beurteilung(lk1, null), sub = beurteilung(lk1, b1), b2 = beurteilung(lk2, null);
        beurteilung(lk3, null);
        clear();
        // findByLK returns only lk1's top-level grade, not its sub-grade. findGlobalByLK adds
        // lk2's grade because lk2 teaches the same subject in the class, but it leaves out lk3's.
        assertEquals(Set.of(b1.getId()), ids(repo.findByLK(lk1.getId())));
        assertEquals(Set.of(b1.getId(), b2.getId()), ids(repo.findGlobalByLK(lk1.getId())));
        List<BeurteilungDTO> subs = repo.findSubBeurteilungen(Set.of(b1.getId()));
        assertEquals(Set.of(sub.getId()), ids(subs));
        assertEquals(b1.getId(), subs.get(0).getIdParent());

        KlassenInfoDTO ki = service.findKlassenInfo(lk1.getId());
        assertEquals(k.getName(), ki.getKlasse());
        // Both teachers of the subject are expected in this order, and lk3 is absent.
        assertEquals(List.of(lk1.getId(), lk2.getId()), ki.getUnterrichtendeLehrer().stream().map(LehrerInfoDTO::getIdLk).collect(Collectors.toList()));
        assertEquals(List.of(schueler.getId()), repo.findStudents(lk1.getId()).stream().map(StudentDto::getId).collect(Collectors.toList()));
    }

    @Test
    void schuelergruppeWirdAngelegtUndGeaendert() throws Exception {
        StudentDto st = new StudentDto(schueler.getId(), schueler.getName(), "", "", "");
        assertEquals(MsgType.OK, service.setUserGruppe(st, lk1.getId(), "A").getMsgType());
        // A second call for the same student and link with group B replaces A instead of adding a
        // group, so only B remains and lk3 has no groups.
        assertEquals(MsgType.OK, service.setUserGruppe(st, lk1.getId(), "B").getMsgType());
        clear();
        assertEquals(List.of("B"), repo.findStudentGroups(lk1.getId()).stream().map(g -> g.getGruppenName()).collect(Collectors.toList()));
        assertTrue(repo.findStudentGroups(lk3.getId()).isEmpty());
    }

    @Test
    void testsDerKlasseNachSemester() throws Exception {
        // The winter test on 1 Nov 2031 lies before the semester change on 1 Feb 2032, and the
        // summer test on 1 Mar 2032 lies after it; the third test belongs to lk2.
        int winter = test(lk1, date(2031, 11, 1)), sommer = test(lk1, date(2032, 3, 1)), anderer = test(lk2, date(2031, 11, 1));
        Map<Integer, String> ws = service.getFolders(lk1.getId(), sj.getSemester(), Semestrierung.Wintersemester, false);
        // The map value is the folder part of the activity path set by the helper, here Ordner.
        assertEquals(Map.of(winter, "Ordner"), ws);
        assertEquals(Set.of(sommer), service.getFolders(lk1.getId(), sj.getSemester(), Semestrierung.Sommersemester, false).keySet());
        // With the whole year and the last argument true, lk2's test is included as well.
        assertEquals(Set.of(winter, sommer, anderer), service.getFolders(lk1.getId(), null, Semestrierung.GanzesJahr, true).keySet());
    }

    int test(LehrerKlasse lk, java.util.Date datum) throws Exception {
        daten.database.Test t = new daten.database.Test();
        t.setTestDatum(datum);
        Activity a = new Activity(name("T"));
        a.setTest(t);
        // The path Ordner/<name> yields the folder name Ordner that getFolders returns as the map
        // value.
        a.setPath("Ordner/" + a.getName());
        a.setIdLk(lk.getId());
        persist(a);
        // Returns the Test id, not the Activity id, because getFolders keys its map by test.
        return t.getId();
    }

    @Test
    void beurteilungenEinesOnlineTestsWerdenGeloescht() throws Exception {
        // kb is a top-level class grading, kbSub is its child linked to the test activity, and
        // andere is unrelated.
        KlassenBeurteilung kb = new KlassenBeurteilung(), kbSub = new KlassenBeurteilung(), andere = new KlassenBeurteilung();
        kbSub.setParent(kb);
        Activity a = new Activity(name("T"));
        a.setTest(new daten.database.Test());
        kbSub.setActivity(a);
        persist(a, kb, kbSub, andere);
        Beurteilung b = beurteilung(lk1, null), bleibt = beurteilung(lk1, null);
        // The class-grading links are set after persist, so they reach the database through
        // saveEntity.
        b.setKlassenBeurteilung(kb);
        bleibt.setKlassenBeurteilung(andere);
        assertTrue(repo.saveEntity(b).isOk() && repo.saveEntity(bleibt).isOk());

        // Deleting by the test id removes b, whose class grading kb is the parent of the grading
        // tied to the test; bleibt, tied to andere, has to survive.
        assertTrue(new BeurteilungServiceDatabase(em(), utx()).delBeurteilungenTestversuch(a.getTest().getId()).isOk());
        clear();
        assertTrue(repo.findBeurteilung(b.getId()).isEmpty());
        assertTrue(repo.findBeurteilung(bleibt.getId()).isPresent());
    }
}
