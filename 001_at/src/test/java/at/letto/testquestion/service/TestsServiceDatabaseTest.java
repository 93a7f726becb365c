/*
 * Database test for markTestVersuch, which should select one attempt per user and test for
 * grading. Three attempts of one student and one attempt of another student are stored, the
 * marking runs, and the graded attempts are read back through BeurteilungsRepository.
 */
package at.letto.testquestion.service;

import static at.letto.repositories.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.beurteilung.TestversuchDTO;

import daten.database.Gruppierung;
import daten.database.Schule;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TestsServiceDatabaseTest {

    static TestVersuch versuch(daten.database.Test t, User u, double ist) {
        TestVersuch v = new TestVersuch();
        v.setTest(t);
        v.setUser(u);
        v.setPunkteIst(ist);
        v.setPunkteSoll(4.0);
        return v;
    }

    @Test
    void besterVersuchWirdFuerDenKatalogMarkiert() throws Exception {
        Schule s = schule();
        User u = user(s, name("s"), false);
        daten.database.Test t = new daten.database.Test();
        t.setGruppierung(new Gruppierung());
        TestVersuch v1 = versuch(t, u, 2), v2 = versuch(t, u, 3), v3 = versuch(t, u, 1);
        // The fourth attempt belongs to another student and has 4 points, more than any attempt of
        // u.
        persist(t, v1, v2, v3, versuch(t, user(s, name("s"), false), 4));
        new TestsServiceDatabase(em(), utx()).markTestVersuch(t.getId(), u.getId(), false);
        clear();
        List<TestversuchDTO> l = new BeurteilungsRepository(em(), utx()).findTestVersuche(Set.of(t.getId()));
        // Collectors.toMap throws on duplicate keys, so this also requires exactly one returned
        // attempt for u, namely the one with 3 points.
        assertEquals(Map.of(u.getId(), 3.0), l.stream().filter(x -> x.getIdUser() == u.getId())
                .collect(Collectors.toMap(TestversuchDTO::getIdUser, TestversuchDTO::getPunkteIst)));
    }
}
