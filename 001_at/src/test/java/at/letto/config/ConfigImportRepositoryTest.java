/*
 * Tests for importing classes and students into a school year, using one school, the short name of
 * its first department, and two consecutive school years. Each import runs twice with changed
 * data, to check that the second run updates the existing row instead of adding a new one.
 */
package at.letto.config;

import static at.letto.repositories.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.StudentImportDto;
import at.letto.config.service.ConfigImportServiceDatabase;
import at.letto.tools.enums.Semestrierung;

import daten.database.Klasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigImportRepositoryTest {

    ConfigImportRepository repo;
    ConfigImportServiceDatabase service;
    Schule schule;
    String abt;
    Schuljahr sj1, sj2;
    /**
     * The random start year keeps this run's school years apart from those already in the shared
     * database.
     */
    int jahr = 2300 + (int) (Math.random() * 5000);

    @BeforeEach
    void anlegen() throws Exception {
        repo = new ConfigImportRepository(em(), utx());
        service = new ConfigImportServiceDatabase(em(), utx());
        schule = schule();
        abt = schule.getAbteilungs().get(0).getKurzBezeichnung();
        sj1 = schuljahr(jahr);
        sj2 = schuljahr(jahr + 1);
    }

    @Test
    void klassenImportUebernimmtSemestrierungDesVorjahres() throws Exception {
        // 1 Mar of jahr+2 lies inside sj2, which runs from 1 Sep of jahr+1 to 31 Aug of jahr+2.
        assertEquals(sj2.getId(), repo.findIdSchuljahr(date(jahr + 2, 3, 1)));
        Klasse alt = klasse(schule, sj1, name("2A"));
        alt.setSemester(Semestrierung.Wintersemester);
        repo.saveEntity(alt);
        // The imported class has the same name as the old class in sj1, and the new class is
        // expected to take over that class's Wintersemester setting.
        KlasseImportDto dto = new KlasseImportDto(0, 0, 0, alt.getName(), abt, "", "", "", null);
        assertTrue(service.saveKlassen(List.of(dto), schule.getId(), sj2.getId(), false).isOk());
        dto.setAlias("neu");
        // A second import with a changed alias updates the existing class in sj2; the size check
        // of 1 below shows that no duplicate was created.
        assertTrue(service.saveKlassen(List.of(dto), schule.getId(), sj2.getId(), false).isOk());
        clear();
        List<Klasse> neu = repo.findKlassen(sj2.getId(), schule.getId());
        assertEquals(1, neu.size());
        assertEquals(Semestrierung.Wintersemester, neu.get(0).getSemester());
        assertEquals("neu", neu.get(0).getAlias());
        assertEquals(List.of(alt.getName()), repo.findKlassenNames(sj2.getId(), schule.getId(), abt));
    }

    @Test
    void schuelerImportVergibtFreienNamenUndErkenntSchuelerWieder() throws Exception {
        String name = name("hu_");
        // A user with the imported name already exists, so the import must choose another name;
        // the test expects the name with 1 appended.
        user(schule, name, false);
        StudentImportDto s = new StudentImportDto(name("3B"), name("K"), name, "Huber", "Eva", "", "");
        assertTrue(service.saveSchueler(List.of(s), schule.getId(), sj1.getId(), true, abt).isOk());
        s.setVorname("Eva Maria");
        // The same student number is imported again with a new first name, and the student is
        // expected to be found and updated rather than created anew.
        assertTrue(service.saveSchueler(List.of(s), schule.getId(), sj1.getId(), true, abt).isOk());
        clear();
        List<User> u = repo.findUsersBySokratesId(Set.of(s.getSchuelerkennzahl()), schule.getId());
        assertEquals(1, u.size());
        assertEquals(name + "1", u.get(0).getName());
        assertEquals("Eva Maria", u.get(0).getVorname());
        assertEquals(s.getKlasse(), u.get(0).getSchuelerKlasses().get(0).getKlasse().getName());
    }
}
