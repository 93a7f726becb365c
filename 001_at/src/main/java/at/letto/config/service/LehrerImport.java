/*
 * Builds one teacher's import DTO for a school and school year: personal data plus the Klassen
 * taught, each with its Gegenstände. Rows from findUserKlasseGegenstand, one per teacher, Klasse
 * and Gegenstand, are grouped by Klasse name. When no such row exists, personal data comes from
 * the user record found by name.
 */
package at.letto.config.service;

import at.letto.config.ConfigImportRepository;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseMitGegenstaenden;
import at.letto.config.dto.LehrerImportSingleDto;
import at.letto.config.dto.LkDto;

import daten.database.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class LehrerImport {
    private ConfigImportRepository configImportRepository;

    public LehrerImport(EntityManager em, UserTransaction utx) {
        configImportRepository = new ConfigImportRepository(em, utx);
    }

    /**
     * The first row supplies name, Nachname, Vorname and temporary password; without rows a DTO
     * holding only the given name is built.
     */
    public LehrerImportSingleDto loadLehrer(String name, int idSchule, int idSchuljahr) {
        List<LkDto> erg = configImportRepository.findUserKlasseGegenstand(name, idSchule, idSchuljahr);
        LehrerImportSingleDto lehrer = erg.stream().findFirst().map(lk ->
            new LehrerImportSingleDto(lk.getName(), lk.getNachname(), lk.getVorname(), lk.getTempPassword())
        ).orElse(new LehrerImportSingleDto(name));
        if (lehrer == null) return null;
        // When the DTO holds no Klassen yet, the first user found by name at the school fills
        // Nachname, Vorname and temporary password.
        if (lehrer.getKlassen().size() == 0) {
            configImportRepository.findUserByName(name, idSchule).stream().findFirst().ifPresent(u -> {
                lehrer.setNachname(u.getNachname());
                lehrer.setVorname(u.getVorname());
                lehrer.setTempPassword(u.getTempPasswort());
            });
        }
        // Each row becomes a Gegenstand entry with its counts of activities and Beurteilungen,
        // grouped under its Klasse name; the Klassen then follow the grouping map's iteration
        // order.
        Map<String, List<GegenstandImportDto>> x = erg.stream().collect(Collectors.groupingBy(LkDto::getKlasse, Collectors.mapping(lk ->
                new GegenstandImportDto(lk.getIdGegenstand(), lk.getKuerzel(), lk.getGegenstand(), lk.getAnzActivities(), lk.getAnzBeurteilungen()), Collectors.toList())));
        lehrer.setKlassen(x.keySet().stream().map(k -> {
                    KlasseMitGegenstaenden klasse = new KlasseMitGegenstaenden(k);
                    klasse.setGegenstaende(x.get(k));
                    return klasse;
                })
                .collect(Collectors.toList()));
        return lehrer;
    }

    public ConfigImportRepository getConfigImportRepository() {
        return configImportRepository;
    }

    /**
     * Replaces the repository used by later loadLehrer calls.
     */
    public void setConfigImportRepository(ConfigImportRepository configImportRepository) {
        this.configImportRepository = configImportRepository;
    }
}
