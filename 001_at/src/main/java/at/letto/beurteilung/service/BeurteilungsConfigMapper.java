/*
 * Declares the MapStruct mappings between the assessment-schema entities and their DTOs in both
 * directions. MapStruct generates the implementation at build time, and callers reach it through
 * the shared service instance. Every method takes a CycleAvoidingMappingContext as a @Context
 * parameter. MapStruct passes that parameter on to the nested mapping calls it makes, for example
 * from a config to its kinds and groups.
 */
package at.letto.beurteilung.service;

import at.letto.data.dto.beuteilungsschema.BeurtGruppeDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.BewertungDTO;
import at.letto.dto.CycleAvoidingMappingContext;

import daten.database.BeurtGruppe;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Bewertungen;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BeurteilungsConfigMapper {

    /**
     * Mappers.getMapper loads the generated implementation once. The callers in this package all
     * go through this constant.
     */
    BeurteilungsConfigMapper service = Mappers.getMapper(BeurteilungsConfigMapper.class);

    /**
     * The map methods turn DTOs into entities. They are chosen by parameter type when nested
     * objects of these types are mapped.
     */
    BeurteilungsConfig map(BeurteilungsconfigDTO dto, @Context CycleAvoidingMappingContext context);
    Beurteilungsart map(BeurteilungsartDTO dto, @Context CycleAvoidingMappingContext context);
    BeurtGruppe map(BeurtGruppeDTO dto, @Context CycleAvoidingMappingContext context);
    BeurteilungsartGlobal map(BeurteilungsartGlobalDTO dto, @Context CycleAvoidingMappingContext context);
    Bewertungen map(BewertungDTO dto, @Context CycleAvoidingMappingContext context);




    BeurteilungsconfigDTO mapDto(BeurteilungsConfig entity, @Context CycleAvoidingMappingContext context);
    /**
     * These two DTO properties are left out of the mapping, so mapDto leaves them at whatever the
     * DTO itself sets.
     */
    @Mappings({
            @Mapping(target = "notenzuordnungen", ignore = true),
            @Mapping(target = "prozentzuordnungen", ignore = true)
    })
    BeurteilungsartDTO mapDto(Beurteilungsart entity, @Context CycleAvoidingMappingContext context);
    BeurtGruppeDTO mapDto(BeurtGruppe entity, @Context CycleAvoidingMappingContext context);
    BeurteilungsartGlobalDTO mapDto(BeurteilungsartGlobal entity, @Context CycleAvoidingMappingContext context);
    BewertungDTO mapDto(Bewertungen entity, @Context CycleAvoidingMappingContext context);

}
