/*
 * Converts grading-scheme configurations, with their assessment types, groups, group definitions,
 * global assessment types and ratings, between DTO objects and database entity objects in both
 * directions. Every conversion method follows the same path. It asks the shared
 * CycleAvoidingMappingContext for an instance already stored for the source and returns it if
 * non-null. Otherwise it creates the target, stores it in the context before touching any field,
 * and then copies scalar values and recursively converts referenced objects and lists. Because
 * objects are stored before recursion, back-references such as a rating pointing to its assessment
 * type resolve to the half-built instance instead of recursing again. One context instance is
 * threaded through every nested call of a conversion.
 */
package at.letto.beurteilung.service;

import at.letto.data.dto.beuteilungsschema.BeurtGruppeDTO;
import at.letto.data.dto.beuteilungsschema.BeurtGruppenDefDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.BewertungDTO;
import at.letto.dto.CycleAvoidingMappingContext;

import daten.database.BeurtGruppe;
import daten.database.BeurtGruppenDef;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Bewertungen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Hand-written implementation of the mapper interface; it keeps no state of its own, so all
 * instance reuse within one conversion goes through the context argument.
 */
public class BeurteilungsConfigMapperImpl implements BeurteilungsConfigMapper {

    /**
     * Entity built from a configuration DTO; nested assessment types and groups are converted
     * through the list helpers, which call back into the single-object map overloads.
     */
    @Override
    public BeurteilungsConfig map(BeurteilungsconfigDTO beurteilungsconfigDTO, CycleAvoidingMappingContext context) {
        // The lookup comes before the null check, so a source already converted earlier in this
        // graph returns the same entity object rather than a second copy.
        BeurteilungsConfig target = context.getMappedInstance( beurteilungsconfigDTO, BeurteilungsConfig.class );
        if ( target != null ) {
            return target;
        }
        if ( beurteilungsconfigDTO == null ) {
            return null;
        }

        BeurteilungsConfig beurteilungsConfig = new BeurteilungsConfig();

        // Must stay ahead of the field copying below: the nested assessment types map their owning
        // configuration back through map(BeurteilungsconfigDTO), and that call finds this instance
        // here instead of building another one.
        context.storeMappedInstance( beurteilungsconfigDTO, beurteilungsConfig );

        // A null list leaves the entity's showTestModes untouched; a non-null one is copied into a
        // new ArrayList, so later changes to the DTO's list object do not show up in the entity.
        List<String> list = beurteilungsconfigDTO.getShowTestModes();
        if ( list != null ) {
            beurteilungsConfig.setShowTestModes( new ArrayList<String>( list ) );
        }
        beurteilungsConfig.setName( beurteilungsconfigDTO.getName() );
        // Unlike showTestModes, this setter is always called, so a null DTO list sets null on the
        // entity rather than leaving a default in place.
        beurteilungsConfig.setBeurteilungsarten(
                beurteilungsartDTOListToBeurteilungsartList(
                        beurteilungsconfigDTO.getBeurteilungsarten(), context
                )
        );
        beurteilungsConfig.setUsedModes( beurteilungsconfigDTO.getUsedModes() );
        beurteilungsConfig.setId( beurteilungsconfigDTO.getId() );
        beurteilungsConfig.setBeschreibung( beurteilungsconfigDTO.getBeschreibung() );
        beurteilungsConfig.setCalcNote( beurteilungsconfigDTO.isCalcNote() );
        beurteilungsConfig.setDefaultSchema( beurteilungsconfigDTO.isDefaultSchema() );
        beurteilungsConfig.setGegenstaende( beurteilungsconfigDTO.getGegenstaende() );
        beurteilungsConfig.setSchulstufen( beurteilungsconfigDTO.getSchulstufen() );
        beurteilungsConfig.setSchowNotenSchueler( beurteilungsconfigDTO.isSchowNotenSchueler() );
        // Recursive call on the same overload; a default configuration that leads back to this DTO
        // gets the instance already stored in the context.
        beurteilungsConfig.setDefaultConfig( map( beurteilungsconfigDTO.getDefaultConfig(), context ) );
        beurteilungsConfig.setAnzeigeKatalog( beurteilungsconfigDTO.getAnzeigeKatalog() );
        // Groups are converted here as a list, and each assessment type above also maps its own
        // group; both paths reach the same BeurtGruppe entity for the same DTO object through the
        // context.
        beurteilungsConfig.setBeurtGruppen(
                beurtGruppeDTOListToBeurtGruppeList(
                        beurteilungsconfigDTO.getBeurtGruppen(), context
                )
        );
        beurteilungsConfig.setMinProzent( beurteilungsconfigDTO.getMinProzent() );
        beurteilungsConfig.setGruppierung( beurteilungsconfigDTO.isGruppierung() );
        beurteilungsConfig.setSummeLehrer( beurteilungsconfigDTO.isSummeLehrer() );

        return beurteilungsConfig;
    }

    /**
     * Converts one assessment type including its ratings, grade and percentage tables, owning
     * configuration, global type and group.
     */
    @Override
    public Beurteilungsart map(BeurteilungsartDTO ba, CycleAvoidingMappingContext context) {
        Beurteilungsart target = context.getMappedInstance( ba, Beurteilungsart.class );
        if ( target != null ) {
            return target;
        }
        if ( ba == null ) {
            return null;
        }

        Beurteilungsart beurteilungsart = new Beurteilungsart();

        // Stored before the ratings are converted, because each rating maps its assessment type
        // back and must receive this object.
        context.storeMappedInstance( ba, beurteilungsart );

        beurteilungsart.setId( ba.getId() );
        beurteilungsart.setGewichtung( ba.getGewichtung() );
        beurteilungsart.setProzVisible( ba.isProzVisible() );
        beurteilungsart.setProzAnzeige( ba.isProzAnzeige() );
        // A null rating list on the DTO becomes null on the entity; an empty list becomes a new
        // empty list.
        beurteilungsart.setBewertungen( bewertungDTOListToBewertungenList( ba.getBewertungen(), context ) );
        beurteilungsart.setSubBeurteilungen( ba.getSubBeurteilungen() );
        beurteilungsart.setZwischennoten( ba.isZwischennoten() );
        // The HashMap is copied into a new LinkedHashMap, whose order is the HashMap's iteration
        // order at the moment of copying, not any order of insertion on the DTO side.
        HashMap<String, Double> hashMap = ba.getNotenzuordnungen();
        if ( hashMap != null ) {
            beurteilungsart.setNotenzuordnungen( new LinkedHashMap<String, Double>( hashMap ) );
        }
        // When this type is reached from its configuration, the context returns the configuration
        // entity that is still being filled, so its remaining fields may not yet be set at this
        // point.
        beurteilungsart.setBeurteilungsConfig( map( ba.getBeurteilungsConfig(), context ) );
        beurteilungsart.setBeurteilungsart( map( ba.getBeurteilungsart(), context ) );
        // Here the source is already a LinkedHashMap, so the copy keeps its insertion order.
        LinkedHashMap<String, Double> linkedHashMap = ba.getProzentzuordnungen();
        if ( linkedHashMap != null ) {
            beurteilungsart.setProzentzuordnungen( new LinkedHashMap<String, Double>( linkedHashMap ) );
        }
        beurteilungsart.setBezeichnung( ba.getBezeichnung() );
        beurteilungsart.setBeurtGruppe( map( ba.getBeurtGruppe(), context ) );
        beurteilungsart.setShowFragenText( ba.isShowFragenText() );
        beurteilungsart.setUseMinProz( ba.isUseMinProz() );

        return beurteilungsart;
    }

    /**
     * Converts a group together with its definition; the definition is converted by the protected
     * helper, not by a public overload.
     */
    @Override
    public BeurtGruppe map(BeurtGruppeDTO bg, CycleAvoidingMappingContext context) {
        BeurtGruppe target = context.getMappedInstance( bg, BeurtGruppe.class );
        if ( target != null ) {
            return target;
        }
        if ( bg == null ) {
            return null;
        }

        BeurtGruppe beurtGruppe = new BeurtGruppe();

        context.storeMappedInstance( bg, beurtGruppe );

        beurtGruppe.setId( bg.getId() );
        beurtGruppe.setBeurtGruppenDef( beurtGruppenDefDTOToBeurtGruppenDef( bg.getBeurtGruppenDef(), context ) );
        beurtGruppe.setGewichtung( bg.getGewichtung() );

        return beurtGruppe;
    }

    /**
     * Copies only scalar values, so this method never recurses; the store call still makes
     * repeated references to the same DTO share one entity.
     */
    @Override
    public BeurteilungsartGlobal map(BeurteilungsartGlobalDTO bg, CycleAvoidingMappingContext context) {
        BeurteilungsartGlobal target = context.getMappedInstance( bg, BeurteilungsartGlobal.class );
        if ( target != null ) {
            return target;
        }
        if ( bg == null ) {
            return null;
        }

        BeurteilungsartGlobal beurteilungsartGlobal = new BeurteilungsartGlobal();

        context.storeMappedInstance( bg, beurteilungsartGlobal );

        beurteilungsartGlobal.setId( bg.getId() );
        beurteilungsartGlobal.setName( bg.getName() );
        beurteilungsartGlobal.setAbk( bg.getAbk() );
        beurteilungsartGlobal.setErlaubteVersuche( bg.getErlaubteVersuche() );
        beurteilungsartGlobal.setCheckPossible( bg.isCheckPossible() );
        beurteilungsartGlobal.setVisible( bg.isVisible() );
        beurteilungsartGlobal.setOnline( bg.isOnline() );
        beurteilungsartGlobal.setTestversuchAnlegen( bg.isTestversuchAnlegen() );
        beurteilungsartGlobal.setAnonym( bg.isAnonym() );

        return beurteilungsartGlobal;
    }

    /**
     * Converts a single rating and links it back to its assessment type.
     */
    @Override
    public Bewertungen map(BewertungDTO bw, CycleAvoidingMappingContext context) {
        Bewertungen target = context.getMappedInstance( bw, Bewertungen.class );
        if ( target != null ) {
            return target;
        }
        if ( bw == null ) {
            return null;
        }

        Bewertungen bewertungen = new Bewertungen();

        context.storeMappedInstance( bw, bewertungen );

        bewertungen.setId( bw.getId() );
        bewertungen.setProzent( bw.getProzent() );
        // Back-reference: while called from the rating list of map(BeurteilungsartDTO), this
        // returns that in-progress assessment type from the context.
        bewertungen.setBeurteilungsart( map( bw.getBeurteilungsart(), context ) );
        bewertungen.setSymbol( bw.getSymbol() );
        bewertungen.setMinProzent( bw.getMinProzent() );
        bewertungen.setText( bw.getText() );

        return bewertungen;
    }

    /**
     * Reverse direction: builds the DTO from an entity, using the same check, store and then fill
     * order as the map overloads.
     */
    @Override
    public BeurteilungsconfigDTO mapDto(BeurteilungsConfig beurteilungsConfig, CycleAvoidingMappingContext context) {
        BeurteilungsconfigDTO target = context.getMappedInstance( beurteilungsConfig, BeurteilungsconfigDTO.class );
        if ( target != null ) {
            return target;
        }
        if ( beurteilungsConfig == null ) {
            return null;
        }

        BeurteilungsconfigDTO beurteilungsconfigDTO = new BeurteilungsconfigDTO();

        // Stored before the assessment-type list is converted, since each converted type maps its
        // configuration back via mapDto and expects this DTO.
        context.storeMappedInstance( beurteilungsConfig, beurteilungsconfigDTO );

        beurteilungsconfigDTO.setId( beurteilungsConfig.getId() );
        beurteilungsconfigDTO.setName( beurteilungsConfig.getName() );
        beurteilungsconfigDTO.setBeschreibung( beurteilungsConfig.getBeschreibung() );
        beurteilungsconfigDTO.setAnzeigeKatalog( beurteilungsConfig.getAnzeigeKatalog() );
        beurteilungsconfigDTO.setBeurteilungsarten(
                beurteilungsartListToBeurteilungsartDTOList( beurteilungsConfig.getBeurteilungsarten(), context )
        );
        beurteilungsconfigDTO.setBeurtGruppen(
                beurtGruppeListToBeurtGruppeDTOList( beurteilungsConfig.getBeurtGruppen(), context )
        );
        // A null list leaves the DTO field at whatever the DTO class sets by default; a non-null
        // list is copied into a new ArrayList.
        List<String> list = beurteilungsConfig.getShowTestModes();
        if ( list != null ) {
            beurteilungsconfigDTO.setShowTestModes( new ArrayList<String>( list ) );
        }
        beurteilungsconfigDTO.setUsedModes( beurteilungsConfig.getUsedModes() );
        beurteilungsconfigDTO.setCalcNote( beurteilungsConfig.isCalcNote() );
        beurteilungsconfigDTO.setSchowNotenSchueler( beurteilungsConfig.isSchowNotenSchueler() );
        beurteilungsconfigDTO.setGruppierung( beurteilungsConfig.isGruppierung() );
        beurteilungsconfigDTO.setSummeLehrer( beurteilungsConfig.isSummeLehrer() );
        beurteilungsconfigDTO.setDefaultSchema( beurteilungsConfig.isDefaultSchema() );
        beurteilungsconfigDTO.setGegenstaende( beurteilungsConfig.getGegenstaende() );
        beurteilungsconfigDTO.setSchulstufen( beurteilungsConfig.getSchulstufen() );
        beurteilungsconfigDTO.setMinProzent( beurteilungsConfig.getMinProzent() );
        // A configuration that is its own default yields this same DTO, because the context
        // already holds it.
        beurteilungsconfigDTO.setDefaultConfig( mapDto( beurteilungsConfig.getDefaultConfig(), context ) );

        return beurteilungsconfigDTO;
    }

    /**
     * Builds an assessment-type DTO; unlike the opposite direction, it sets no grade or percentage
     * tables.
     */
    @Override
    public BeurteilungsartDTO mapDto(Beurteilungsart beurteilungsart, CycleAvoidingMappingContext context) {
        BeurteilungsartDTO target = context.getMappedInstance( beurteilungsart, BeurteilungsartDTO.class );
        if ( target != null ) {
            return target;
        }
        if ( beurteilungsart == null ) {
            return null;
        }

        BeurteilungsartDTO beurteilungsartDTO = new BeurteilungsartDTO();

        // Registered before the ratings are converted, which point back to this DTO through
        // mapDto(Bewertungen).
        context.storeMappedInstance( beurteilungsart, beurteilungsartDTO );

        beurteilungsartDTO.setId( beurteilungsart.getId() );
        beurteilungsartDTO.setBewertungen(
                bewertungenListToBewertungDTOList( beurteilungsart.getBewertungen(), context )
        );
        // Resolves to the configuration DTO under construction when conversion started from the
        // configuration.
        beurteilungsartDTO.setBeurteilungsConfig( mapDto( beurteilungsart.getBeurteilungsConfig(), context ) );
        beurteilungsartDTO.setBeurtGruppe( mapDto( beurteilungsart.getBeurtGruppe(), context ) );
        beurteilungsartDTO.setBeurteilungsart( mapDto( beurteilungsart.getBeurteilungsart(), context ) );
        beurteilungsartDTO.setGewichtung( beurteilungsart.getGewichtung() );
        beurteilungsartDTO.setProzVisible( beurteilungsart.getProzVisible() );
        beurteilungsartDTO.setProzAnzeige( beurteilungsart.isProzAnzeige() );
        beurteilungsartDTO.setSubBeurteilungen( beurteilungsart.getSubBeurteilungen() );
        beurteilungsartDTO.setShowFragenText( beurteilungsart.isShowFragenText() );
        beurteilungsartDTO.setZwischennoten( beurteilungsart.isZwischennoten() );
        beurteilungsartDTO.setBezeichnung( beurteilungsart.getBezeichnung() );
        beurteilungsartDTO.setUseMinProz( beurteilungsart.isUseMinProz() );

        return beurteilungsartDTO;
    }

    /**
     * Converts a group entity and its definition to DTO form, mirroring map(BeurtGruppeDTO).
     */
    @Override
    public BeurtGruppeDTO mapDto(BeurtGruppe beurtGruppe, CycleAvoidingMappingContext context) {
        BeurtGruppeDTO target = context.getMappedInstance( beurtGruppe, BeurtGruppeDTO.class );
        if ( target != null ) {
            return target;
        }
        if ( beurtGruppe == null ) {
            return null;
        }

        BeurtGruppeDTO beurtGruppeDTO = new BeurtGruppeDTO();

        context.storeMappedInstance( beurtGruppe, beurtGruppeDTO );

        beurtGruppeDTO.setId( beurtGruppe.getId() );
        beurtGruppeDTO.setBeurtGruppenDef(
                beurtGruppenDefToBeurtGruppenDefDTO( beurtGruppe.getBeurtGruppenDef(), context )
        );
        beurtGruppeDTO.setGewichtung( beurtGruppe.getGewichtung() );

        return beurtGruppeDTO;
    }

    /**
     * Flat copy of the global assessment type with no nested objects.
     */
    @Override
    public BeurteilungsartGlobalDTO mapDto(BeurteilungsartGlobal beurteilungsartGlobal, CycleAvoidingMappingContext context) {
        BeurteilungsartGlobalDTO target = context.getMappedInstance( beurteilungsartGlobal, BeurteilungsartGlobalDTO.class );
        if ( target != null ) {
            return target;
        }

        if ( beurteilungsartGlobal == null ) {
            return null;
        }

        BeurteilungsartGlobalDTO beurteilungsartGlobalDTO = new BeurteilungsartGlobalDTO();

        context.storeMappedInstance( beurteilungsartGlobal, beurteilungsartGlobalDTO );

        beurteilungsartGlobalDTO.setId( beurteilungsartGlobal.getId() );
        beurteilungsartGlobalDTO.setName( beurteilungsartGlobal.getName() );
        beurteilungsartGlobalDTO.setAbk( beurteilungsartGlobal.getAbk() );
        beurteilungsartGlobalDTO.setErlaubteVersuche( beurteilungsartGlobal.getErlaubteVersuche() );
        beurteilungsartGlobalDTO.setCheckPossible( beurteilungsartGlobal.isCheckPossible() );
        beurteilungsartGlobalDTO.setVisible( beurteilungsartGlobal.isVisible() );
        beurteilungsartGlobalDTO.setOnline( beurteilungsartGlobal.isOnline() );
        beurteilungsartGlobalDTO.setTestversuchAnlegen( beurteilungsartGlobal.isTestversuchAnlegen() );
        beurteilungsartGlobalDTO.setAnonym( beurteilungsartGlobal.isAnonym() );

        return beurteilungsartGlobalDTO;
    }

    /**
     * Converts a rating entity and maps its assessment type back through the context.
     */
    @Override
    public BewertungDTO mapDto(Bewertungen bewertungen, CycleAvoidingMappingContext context) {

        BewertungDTO target = context.getMappedInstance( bewertungen, BewertungDTO.class );
        if ( target != null ) {
            return target;
        }
        if ( bewertungen == null ) {
            return null;
        }

        BewertungDTO bewertungDTO = new BewertungDTO();

        context.storeMappedInstance( bewertungen, bewertungDTO );

        bewertungDTO.setId( bewertungen.getId() );
        bewertungDTO.setBeurteilungsart( mapDto( bewertungen.getBeurteilungsart(), context ) );
        bewertungDTO.setSymbol( bewertungen.getSymbol() );
        bewertungDTO.setText( bewertungen.getText() );
        bewertungDTO.setProzent( bewertungen.getProzent() );
        // The setter is skipped when the entity value is null, so the DTO keeps its own default
        // for minProzent. With a value of 50.0 the DTO receives 50.0; with null the setter is
        // never called.
        if ( bewertungen.getMinProzent() != null ) {
            bewertungDTO.setMinProzent( bewertungen.getMinProzent() );
        }

        return bewertungDTO;
    }

    /**
     * The list object itself is the context key and List.class is the requested type, so a list
     * reached twice returns the converted list from the first visit, elements included.
     */
    protected List<Beurteilungsart> beurteilungsartDTOListToBeurteilungsartList(List<BeurteilungsartDTO> list, CycleAvoidingMappingContext context) {
        List<Beurteilungsart> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        // Presized to the source size. For a source of three DTOs the result holds three entities
        // in the same order, each from map(BeurteilungsartDTO).
        List<Beurteilungsart> list1 = new ArrayList<Beurteilungsart>( list.size() );
        // Stored before the loop so that any element whose conversion reaches this same source
        // list again gets this list back.
        context.storeMappedInstance( list, list1 );

        for ( BeurteilungsartDTO beurteilungsartDTO : list ) {
            list1.add( map( beurteilungsartDTO, context ) );
        }

        return list1;
    }

    /**
     * Same pattern for groups: a null input gives null, and an empty input gives an empty list.
     */
    protected List<BeurtGruppe> beurtGruppeDTOListToBeurtGruppeList(List<BeurtGruppeDTO> list, CycleAvoidingMappingContext context) {
        List<BeurtGruppe> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        List<BeurtGruppe> list1 = new ArrayList<BeurtGruppe>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( BeurtGruppeDTO beurtGruppeDTO : list ) {
            list1.add( map( beurtGruppeDTO, context ) );
        }

        return list1;
    }

    /**
     * Converts a rating list; each element's back-reference to its assessment type resolves
     * through the context.
     */
    protected List<Bewertungen> bewertungDTOListToBewertungenList(List<BewertungDTO> list, CycleAvoidingMappingContext context) {
        List<Bewertungen> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        List<Bewertungen> list1 = new ArrayList<Bewertungen>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( BewertungDTO bewertungDTO : list ) {
            list1.add( map( bewertungDTO, context ) );
        }

        return list1;
    }

    /**
     * Copies only id and gruppe; group definitions hold no references to other mapped objects.
     */
    protected BeurtGruppenDef beurtGruppenDefDTOToBeurtGruppenDef(BeurtGruppenDefDTO beurtGruppenDefDTO, CycleAvoidingMappingContext context) {
        BeurtGruppenDef target = context.getMappedInstance( beurtGruppenDefDTO, BeurtGruppenDef.class );
        if ( target != null ) {
            return target;
        }
        if ( beurtGruppenDefDTO == null ) {
            return null;
        }

        BeurtGruppenDef beurtGruppenDef = new BeurtGruppenDef();

        context.storeMappedInstance( beurtGruppenDefDTO, beurtGruppenDef );

        beurtGruppenDef.setId( beurtGruppenDefDTO.getId() );
        beurtGruppenDef.setGruppe( beurtGruppenDefDTO.getGruppe() );

        return beurtGruppenDef;
    }

    /**
     * Entity-to-DTO list conversion with the same lookup, presize, store and loop steps as the
     * DTO-to-entity helpers.
     */
    protected List<BeurteilungsartDTO> beurteilungsartListToBeurteilungsartDTOList(List<Beurteilungsart> list, CycleAvoidingMappingContext context) {
        List<BeurteilungsartDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        List<BeurteilungsartDTO> list1 = new ArrayList<BeurteilungsartDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( Beurteilungsart beurteilungsart : list ) {
            list1.add( mapDto( beurteilungsart, context ) );
        }

        return list1;
    }

    /**
     * Converts group entities one by one through mapDto(BeurtGruppe), keeping their order.
     */
    protected List<BeurtGruppeDTO> beurtGruppeListToBeurtGruppeDTOList(List<BeurtGruppe> list, CycleAvoidingMappingContext context) {
        List<BeurtGruppeDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        List<BeurtGruppeDTO> list1 = new ArrayList<BeurtGruppeDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( BeurtGruppe beurtGruppe : list ) {
            list1.add( mapDto( beurtGruppe, context ) );
        }

        return list1;
    }

    /**
     * Used by mapDto(Beurteilungsart) for its ratings; the list is stored before any rating is
     * converted.
     */
    protected List<BewertungDTO> bewertungenListToBewertungDTOList(List<Bewertungen> list, CycleAvoidingMappingContext context) {
        List<BewertungDTO> target = context.getMappedInstance( list, List.class );
        if ( target != null ) {
            return target;
        }
        if ( list == null ) {
            return null;
        }

        List<BewertungDTO> list1 = new ArrayList<BewertungDTO>( list.size() );
        context.storeMappedInstance( list, list1 );

        for ( Bewertungen bewertungen : list ) {
            list1.add( mapDto( bewertungen, context ) );
        }

        return list1;
    }

    /**
     * Reverse of beurtGruppenDefDTOToBeurtGruppenDef, copying the same two values.
     */
    protected BeurtGruppenDefDTO beurtGruppenDefToBeurtGruppenDefDTO(BeurtGruppenDef beurtGruppenDef, CycleAvoidingMappingContext context) {
        BeurtGruppenDefDTO target = context.getMappedInstance(beurtGruppenDef, BeurtGruppenDefDTO.class);
        if ( target != null ) {
            return target;
        }
        if ( beurtGruppenDef == null ) {
            return null;
        }

        BeurtGruppenDefDTO beurtGruppenDefDTO = new BeurtGruppenDefDTO();

        context.storeMappedInstance( beurtGruppenDef, beurtGruppenDefDTO );

        beurtGruppenDefDTO.setId( beurtGruppenDef.getId() );
        beurtGruppenDefDTO.setGruppe( beurtGruppenDef.getGruppe() );

        return beurtGruppenDefDTO;
    }
}
