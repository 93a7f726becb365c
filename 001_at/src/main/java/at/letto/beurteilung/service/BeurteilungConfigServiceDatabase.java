/*
 * Loads assessment configuration schemas and single assessment kinds from the database through one
 * repository and turns them into DTOs. Each schema loader tries one or more repository lookups in
 * turn and returns null when none finds anything. toDto also adds a name-keyed lookup of the
 * schema's assessment kinds. The getBeurteilungsart overloads only read an already loaded schema
 * DTO.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.repository.BeurteilungsConfigRepo;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.dto.CycleAvoidingMappingContext;

import daten.database.BeurteilungsConfig;

import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class BeurteilungConfigServiceDatabase {

    private BeurteilungsConfigRepo beurteilungsConfigRepository;

    public BeurteilungConfigServiceDatabase(EntityManager em, UserTransaction utx) {
        beurteilungsConfigRepository = new BeurteilungsConfigRepo(em, utx);
    }

    public BeurteilungsconfigDTO loadSchema(int loadedID) {
        BeurteilungsConfig schema = beurteilungsConfigRepository.findById(loadedID).orElse(null);
        if (schema == null) return null;
        return toDto(schema);
    }

    public BeurteilungsconfigDTO loadDefaultSchema() {
        var schema = beurteilungsConfigRepository.findGlobal().orElse(null);
    	if(schema==null) return null;
        return toDto(schema);
    }

    public BeurteilungsconfigDTO findSchemaForBeurteilungsart(String beurteilungsart) {
        var schema = beurteilungsConfigRepository.findGlobal().orElse(null);
        if (schema == null) return null;
        return toDto(schema);
    }

    public BeurteilungsconfigDTO loadUserDefault(int idUser) {
        // orElse evaluates its argument before the call, so the global schema is always queried,
        // even when the user has a default schema.
        var schema = beurteilungsConfigRepository.findDefaultByUserId(idUser).orElse(beurteilungsConfigRepository.findGlobal().orElse(null));
        if (schema == null) return null;
        return toDto(schema);
    }

    public BeurteilungsconfigDTO loadSchemaByLehrerKlasse(int idLk) {
        // The fallback order is: the schema of the LehrerKlasse, then findByLkGlobal, then
        // findDefaultUser for the same id, then the global schema. Because of orElse, all four
        // queries run on every call, whichever one matches.
        var schema = beurteilungsConfigRepository.findByLk(idLk).orElse(beurteilungsConfigRepository.findByLkGlobal(idLk).orElse(beurteilungsConfigRepository.findDefaultUser(idLk).orElse(beurteilungsConfigRepository.findGlobal().orElse(null))));
        if(schema==null) return null;
        return toDto(schema);
    }

    private BeurteilungsconfigDTO toDto(BeurteilungsConfig schema) {
        if (schema == null) return null;
        var s = BeurteilungsConfigMapper.service.mapDto(schema, new CycleAvoidingMappingContext());
        // The merge function keeps the first kind when two share a name, so a later duplicate is
        // missing from the hash. Without it, Collectors.toMap would throw IllegalStateException on
        // a duplicate key.
        s.setBeurteilungsartHash(s.getBeurteilungsarten().stream().collect(Collectors.toMap(BeurteilungsartDTO::getName,b -> b, (b1,b2) -> b1)));
        return s;
    }

    public BeurteilungsartDTO getBeurteilungsart(BeurteilungsconfigDTO conf, BeurteilungsartDTO x) {
        return conf.getBeurteilungsart(x.getBeurteilungsart().getName(), x.getName(), true);
    }
    public BeurteilungsartDTO getBeurteilungsart(BeurteilungsconfigDTO conf, BeurteilungDTO x) {
        return conf.getBeurteilungsart(x.getBeurteilungsart(), x.getBezeichnerBeurteilungsart(), true);
    }
    public BeurteilungsartDTO getBeurteilungsart(BeurteilungsconfigDTO conf, KlassenBeurteilungDTO x) {
        return conf.getBeurteilungsart(x.getBeurteilungsart(), x.getBezeichnerBeurteilungsart(), true);
    }

    public BeurteilungsartDTO loadGlobalBeurteilungsart(String name) {
        // The AtomicReference only holds the lambda's result, because a lambda cannot assign a
        // local variable. The method returns null when the repository finds nothing.
        AtomicReference<BeurteilungsartDTO> ret = new AtomicReference<>();
        beurteilungsConfigRepository.loadGlobalBeurteilungsart(name).ifPresent(b -> {
            ret.set(BeurteilungsConfigMapper.service.mapDto(b, new CycleAvoidingMappingContext()));
        });
        return ret.get();
    }

    public BeurteilungsartDTO loadBeurteilungsartByBezeichner(String name) {
        AtomicReference<BeurteilungsartDTO> ret = new AtomicReference<>();
        beurteilungsConfigRepository.findBeurteilungsartByBezeichnung(name).ifPresent(b -> {
            ret.set(BeurteilungsConfigMapper.service.mapDto(b, new CycleAvoidingMappingContext()));
        });
        return ret.get();
    }

}
