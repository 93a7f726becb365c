/*
 * Imports school configuration into the database: schools, Abteilungen, Gegenstände, Klassen,
 * teachers, teaching assignments (LehrerKlasse) and students. Each save method loads the matching
 * existing entities through ConfigImportRepository. It updates those whose key also occurs in the
 * import and builds new entities for the remaining keys, then hands both to saveEntityList in one
 * call. Entity fields are filled by Mappers, which shares the same repository. saveLehrerSimple
 * runs the steps in the order the code needs, because saveUnterrichte resolves teachers, Klassen
 * and Gegenstände by name from what is already stored.
 */
package at.letto.config.service;

import at.letto.config.ConfigImportRepository;
import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.LehrerImportDto;
import at.letto.config.dto.LehrerImportSimpleDto;
import at.letto.config.dto.SchultypDto;
import at.letto.config.dto.StudentImportDto;
import at.letto.config.dto.UnterrichtImportDto;
import at.letto.data.dto.ObjAndMsg;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.MsgType;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class ConfigImportServiceDatabase {

    private ConfigImportRepository configImportRepository;
    private Mappers mappers;

    /**
     * The service and its Mappers work through one repository built from the given EntityManager
     * and UserTransaction.
     */
    public ConfigImportServiceDatabase(EntityManager em, UserTransaction utx) {
        configImportRepository = new ConfigImportRepository(em, utx);
        mappers = new Mappers(configImportRepository);
    }

    /**
     * Neue Schule anlegen, damit in diese Schule Lehrer, Klassen , Unterricht oder Schüler importiert werden können
     * @return die neu angelegte Schule
     */
    public ObjAndMsg<Schule> neueSchule() {
        // Only the name is set here; saveAbteilungen takes the new id from the object that
        // saveEntity returns.
        Schule schule = new Schule();
        schule.setName("Schul-Name");
        return configImportRepository.saveEntity(schule);
    }

    /**
     * Bereits exitierende Abteilungen der Zielschule ermitteln, diese mit den Daten der Importklasse
     * füllen und abspeichern. Wenn eine Schule übergeben wird, werden nur diese Daten betrachtet.
     * @param save Zu schreibende Daten (Liste der Abteilungen)
     * @param idSchule Schule, für die die Abteilungen angelegt/aktualisiert werden sollen.
     *                 Wenn 0: Wird eine neue Schule angelegt.
     *                 Wird eine vorhandene Schule übergeben: Nicht vorhandene werden angelegt, vorhandene upgedated.
     * @return Ergebnis des Speicherns der Abteilungen
     */
    public ObjAndMsg<?> saveAbteilungen(List<AbteilungDto> save, int idSchule) {
        Schule schule = null;
        // An idSchule of 0 makes a new school first, and the Abteilungen are then attached to it;
        // if that save fails, no Abteilung is written.
        if (idSchule == 0) {
            ObjAndMsg<Schule> ret = neueSchule();
            if (!ret.isOk()) return new ObjAndMsg<>(null, "Eine neue Schule konnte nicht angelegt werden", MsgType.ERROR);
            idSchule = ret.object.getId();
            schule = ret.object;
        } else {
            schule = configImportRepository.findSchule(idSchule).orElse(null);
        }
        // Also reached when findSchule finds no school for a non-zero id.
        if (schule == null) return new ObjAndMsg<>(null, "Zugeordnete Schule konnte nicht ermittelt werden!", MsgType.ERROR);
        // No merge function is given, so two imported Abteilungen with the same short name make
        // toMap throw an IllegalStateException.
        Map<String, AbteilungDto> abteilungsMap = save.stream().collect(Collectors.toMap(g -> g.getKurzBezeichnung(), g -> g));
        Set<String> abk = save.stream().map(g -> g.getKurzBezeichnung()).collect(Collectors.toSet());
        Schule finalSchule = schule;
        // Every existing Abteilung of the school is passed to the mapper, including those missing
        // from the import, which then receive a null DTO. When the database holds duplicate short
        // names, the first one is kept.
        Map<String, Abteilung> changed =configImportRepository.findAbteilungenSchule(idSchule).stream()
                .collect(Collectors.toMap(a -> a.getKurzBezeichnung(), a -> {
                    AbteilungDto dto = abteilungsMap.get(a.getKurzBezeichnung());
                    return mappers.mapToAbteilung(a, finalSchule, dto);
                },(a1,a2) -> a1));
        // Short names without a stored Abteilung are mapped with a null entity, e.g. import
        // {"EL","IT"} with only "EL" stored creates one entry for "IT".
        List<Abteilung> created = abteilungsMap.keySet().stream().filter(a -> !changed.keySet().contains(a)).map(k -> {
            AbteilungDto dto = abteilungsMap.get(k);
            return mappers.mapToAbteilung(null, finalSchule, dto);
        }).collect(Collectors.toList());
        // New and updated Abteilungen go to the database together in a single saveEntityList call.
        created.addAll(changed.values());
        return configImportRepository.saveEntityList(created);
    }

    public ObjAndMsg<?> saveGegenstaende(List<GegenstandImportDto> save, boolean reload) {
        // Gegenstände are keyed by Kuerzel; when an import repeats a Kuerzel, the first DTO wins.
        // The lookup takes no school id.
        Map<String, GegenstandImportDto> gegenstandsMap = save.stream().collect(Collectors.toMap(g -> g.getKuerzel(), g -> g, (g1,g2) -> g1));
        Set<String> abk = save.stream().map(g -> g.getKuerzel()).collect(Collectors.toSet());
        List<Gegenstand> toSave = new Vector<>();
        List<String> changed = new Vector<>();
        // With reload, stored Gegenstände whose Kuerzel is in the import get the imported name and
        // Kuerzel and are saved again.
        if (reload) {
            Map<String, Gegenstand> mapChanged = configImportRepository.findGegenstaendeByKuerzel(gegenstandsMap.keySet()).stream().filter(k -> gegenstandsMap.containsKey(k.getKuerzel()))
                    .collect(Collectors.toMap(g -> g.getKuerzel(), g -> {
                        GegenstandImportDto dto = gegenstandsMap.get(g.getKuerzel());
                        g.setName(dto.getName());
                        g.setKuerzel(dto.getKuerzel());
                        return g;
                    }, (g1,g2) -> g1));
            toSave = mapChanged.values().stream().collect(Collectors.toList());
            changed = mapChanged.keySet().stream().collect(Collectors.toList());
        } else {
            // Without reload, stored Gegenstände are only used to skip their Kuerzel; their data
            // stays unchanged.
            changed = configImportRepository.findGegenstaendeByKuerzel(gegenstandsMap.keySet()).stream().map(g -> g.getKuerzel()).collect(Collectors.toList());
        }
        List<String> finalChanged = changed;
        // Example: import "M" and "D", with "M" already stored, creates only a Gegenstand "D".
        List<Gegenstand> created = gegenstandsMap.keySet().stream().filter(g -> !finalChanged.contains(g)).map(k -> {
            GegenstandImportDto dto = gegenstandsMap.get(k);
            Gegenstand g = new Gegenstand();
            g.setName(dto.getName());
            g.setKuerzel(dto.getKuerzel());
            return g;
        }).collect(Collectors.toList());
        created.addAll(toSave);
        return configImportRepository.saveEntityList(created);
    }

    /**
     * Returns null when the school year does not exist; saveLehrerSimple turns that null into an
     * error message through fehler.
     */
    public ObjAndMsg<Klasse> saveKlassen(List<KlasseImportDto> save, int idSchule, int idSchuljahr, boolean useSchulTyp) {
        Schuljahr sj = configImportRepository.findSchuljahr(idSchuljahr).orElse(null);
        if (sj == null) return null;
        // Klassen are keyed by name without a merge function, so a repeated Klasse name in the
        // import throws an IllegalStateException.
        Map<String, KlasseImportDto> klassenDtoMap = save.stream().collect(Collectors.toMap(KlasseImportDto::getName, k -> k));

        // Classes that also existed in the previous school year inherit its Dorreza and Semester.
        // This mutates the passed DTOs. It must run before dorrezaMap is built, because that map
        // reads the copied idDorreza values.
        Optional<Integer> idSj = configImportRepository.findLastSchuljahrId(idSchuljahr);
        if (idSj.isPresent()) {
            Map<String, KlasseImportDto> klasseOldMap = configImportRepository.findKlassenDto(idSj.get(), idSchule).stream()
                    .collect(Collectors.toMap(KlasseImportDto::getName, k -> k));

            save.stream().filter(k -> klasseOldMap.containsKey(k.getName())).forEach(k -> {
                        KlasseImportDto kOld = klasseOldMap.get(k.getName());
                        k.setIdDorreza(kOld.getIdDorreza());
                        k.setSemester(kOld.getSemester());
                    }
            );
        }
        // Only the Abteilungen named by the imported Klassen are loaded, and only those of this
        // school.
        Map<String, Abteilung> abteilungsMap = configImportRepository.findAbteilungenByAbk(save.stream().map(k -> k.getAbteilung()).collect(Collectors.toSet()), idSchule).stream()
                .collect(Collectors.toMap(Abteilung::getKurzBezeichnung, l -> l,(l1, l2) -> l1));
        // The Dorreza ids are collected after the previous-year copy above, so inherited ids are
        // loaded too.
        Map<Integer, Dorreza> dorrezaMap = configImportRepository.findLehrplaene(save.stream().map(k -> k.getIdDorreza()).collect(Collectors.toSet())).stream()
                .collect(Collectors.toMap(Dorreza::getId, l -> l,(l1, l2) -> l1));
        Map<String, SchulTyp> schultypMap = configImportRepository.findSchultypForSchule(idSchule).stream()
                .collect(Collectors.toMap(SchulTyp::getAbk, t -> t,(t1, t2) -> t1));
        // With useSchulTyp, each distinct non-blank type abbreviation not yet known at the school
        // gets a new SchulTyp, created once and added to the map used by the mapper.
        if (useSchulTyp) save.stream().map(KlasseImportDto::getTyp).filter(t -> t != null && !t.trim().isEmpty() && !schultypMap.containsKey(t)).distinct()
                .forEach(t -> schultypMap.put(t, configImportRepository.newSchultyp(t, idSchule)));
        // All stored Klassen of this school year and school are remapped, including those not in
        // the import, which receive a null DTO.
        Map<String, Klasse> changed = configImportRepository.findKlassen(idSchuljahr, idSchule).stream()
                .collect(Collectors.toMap(Klasse::getName, k -> {
                    KlasseImportDto dto = klassenDtoMap.get(k.getName());
                    return mappers.mapToKlasse(k, dto, abteilungsMap, dorrezaMap, schultypMap, sj);

                },(g1,g2) -> g1));
        // Names without a stored Klasse are mapped with a null entity.
        List<Klasse> created = klassenDtoMap.keySet().stream().filter(k -> !changed.keySet().contains(k)).map(k -> {
            KlasseImportDto dto = klassenDtoMap.get(k);
            return mappers.mapToKlasse(null, dto, abteilungsMap, dorrezaMap, schultypMap, sj);
        }).collect(Collectors.toList());
        created.addAll(changed.values());
        return configImportRepository.saveEntityList(created);
    }


    /**
     * Speichere Lehrer in Schule
     */
    public ObjAndMsg saveLehrer(List<? extends LehrerImportDto> save, int idSchule, int idSchuljahr) {
        // Teachers are keyed by name; a repeated name in the import throws an
        // IllegalStateException from toMap.
        Map<String, LehrerImportDto> lehrerMap = save.stream().collect(Collectors.toMap(g -> g.getName(), g -> g));
        Schule schule = configImportRepository.findSchule(idSchule).orElse(null);
        // A missing school yields null, which callers must check.
        if (schule==null) return null;
        // Vorhandene User ermitteln und mit den Importdaten aktualisieren
        Map<String, User> changed = configImportRepository.findUsersByName(lehrerMap.keySet(), idSchule).stream()
                .collect(Collectors.toMap(l -> l.getName(), l -> {
                    LehrerImportDto dto = lehrerMap.get(l.getName());
                    return mappers.mapToLehrer(l, dto, schule);
                },(g1,g2) -> g1));
        // A name is created only if no found user matches it ignoring case, so importing "MAIER"
        // next to a found "Maier" creates nothing new.
        List<User> created = lehrerMap.keySet().stream().filter(name -> changed.keySet().stream().noneMatch(name::equalsIgnoreCase)).map(l -> {
            LehrerImportDto dto = lehrerMap.get(l);
            User u = new User();
            return mappers.mapToLehrer(u, dto, schule);
        }).collect(Collectors.toList());
        created.addAll(changed.values());
        return configImportRepository.saveEntityList(created);
    }


    public ObjAndMsg saveLehrerSimple(List<LehrerImportSimpleDto> save, int idSchule,  int idSchuljahr, boolean remove, boolean force) {
        // The nested Klassen, Gegenstände and Unterrichte of all teachers are merged into sets, so
        // DTOs that are equal by equals are imported once.
        Set<KlasseImportDto> klassen = save.stream().map(l -> l.getKlassenList()).flatMap(Collection::stream).collect(Collectors.toSet());
        Set<GegenstandImportDto> gegenst = save.stream().map(l -> l.getGegenstaendsList()).flatMap(Collection::stream).collect(Collectors.toSet());
        Set<UnterrichtImportDto> unterr = save.stream().map(l -> l.getUnterrichtsList()).flatMap(Collection::stream).collect(Collectors.toSet());
        // The order matters. Teachers, classes and subjects are stored first because
        // saveUnterrichte resolves them by name from the database. A failed step ends the import.
        ObjAndMsg err = fehler(saveLehrer(save, idSchule, idSchuljahr), "Lehrer konnten nicht gespeichert werden");
        if (err != null) return err;
        err = fehler(saveKlassen(klassen.stream().collect(Collectors.toList()), idSchule, idSchuljahr, false), "Klassen konnten nicht gespeichert werden");
        if (err != null) return err;
        err = fehler(saveGegenstaende(gegenst.stream().collect(Collectors.toList()), false), "Gegenstände konnten nicht gespeichert werden");
        if (err != null) return err;
        // saveUnterrichte can also return a WARNING when deleting assignments that still hold
        // tests or Beurteilungen is refused; this is passed through so the caller can retry with
        // force.
        ObjAndMsg ret = saveUnterrichte(unterr.stream().collect(Collectors.toList()), idSchule, idSchuljahr, remove, force);
        // A WARNING or an error from saveUnterrichte is returned to the caller; otherwise an OK
        // message is returned.
        if (ret.msg.getMsgType().equals(MsgType.WARNING) || !ret.isOk()) return ret;
        return new ObjAndMsg((List)null, new Msg("OK",MsgType.OK));
    }

    /**
     * Returns null for a result with isOk, the failed result itself otherwise, and an ERROR with
     * the given text when the step returned null.
     */
    private ObjAndMsg fehler(ObjAndMsg r, String text) {
        if (r != null && r.isOk()) return null;
        return r != null ? r : new ObjAndMsg((List)null, new Msg(text, MsgType.ERROR));
    }

    /**
     * Builds the key "teacher-Klasse-Kuerzel", with empty parts for missing references, e.g.
     * "mai-3A-M"; empty string for a null LehrerKlasse.
     */
    private String getLkId(LehrerKlasse lk) {
        if (lk == null) return "";
        String name = lk.getUser() != null ? lk.getUser().getName() : "";
        String klasse = lk.getKlasse() != null ? lk.getKlasse().getName() : "";
        String gegenst = lk.getGegenstand() != null ? lk.getGegenstand().getKuerzel() : "";
        return name+"-"+klasse+"-"+gegenst;
    }

    /**
     * Same as the five-argument version with force set to true, so assignments are deleted even
     * when they still hold tests or Beurteilungen.
     */
    public ObjAndMsg saveUnterrichte(List<UnterrichtImportDto> save, int idSchule, int idSchuljahr, boolean remove) {
        return saveUnterrichte(save, idSchule, idSchuljahr, remove, true);
    }
    public ObjAndMsg saveUnterrichte(List<UnterrichtImportDto> save, int idSchule, int idSchuljahr, boolean remove, boolean force) {
        // Imported assignments are matched to stored ones by comparing
        // UnterrichtImportDto.getKey() with getLkId; they only match when both produce the same
        // form.
        Map<String, UnterrichtImportDto> importUnterricht = save.stream().collect(Collectors.toMap(u -> u.getKey(), u -> u,(u1,u2) -> u1));
        // Gegenstände are looked up across all schools; teachers and Klassen only within this
        // school and school year.
        Map<String, Gegenstand> gegList = configImportRepository.findGegenstaendeAll().stream().collect(Collectors.toMap(Gegenstand::getKuerzel, g -> g,(g1,g2) -> g1));
        Map<String, User> userList = configImportRepository.findLehrerBySchule(idSchule).stream().collect(Collectors.toMap(User::getName, u -> u,(u1,u2) -> u1));
        Map<String, Klasse> klassenList = configImportRepository.findKlassen(idSchuljahr, idSchule).stream().collect(Collectors.toMap(Klasse::getName, k -> k,(k1,k2) -> k1));
        Map<String, LehrerKlasse> lkMap = configImportRepository.findLehrerKlasse(idSchuljahr, idSchule).stream()
                .collect(Collectors.toMap(lk -> getLkId(lk), lk -> lk,(lk1,lk2) -> lk1));
        // Stored assignments whose key appears in the import are updated; the rest of the import
        // is mapped with a null entity as new assignments.
        List<LehrerKlasse> changed = importUnterricht.values().stream().filter(lk -> lkMap.containsKey(lk.getKey()))
                .map(dto -> {
                    LehrerKlasse lkEntitiy = lkMap.get(dto.getKey());
                    return mappers.mapToLk(lkEntitiy, dto, gegList, userList, klassenList);
                }).collect(Collectors.toList());
        changed.size();
        List<LehrerKlasse> created = importUnterricht.values().stream().filter(lk -> !lkMap.containsKey(lk.getKey()))
                .map(dto -> mappers.mapToLk(null, dto, gegList, userList, klassenList)).collect(Collectors.toList());
        created.size();
        created.addAll(changed);
        if (remove) {
            List<String> usernames = save.stream().map(l -> l.getLehrer()).distinct().collect(Collectors.toList());
            // Stored assignments are grouped by teacher name; an assignment whose user access
            // throws lands in the group under the empty name.
            Map<String, List<LehrerKlasse>> userLk = lkMap.values().stream()
                    .collect(Collectors.groupingBy(lk -> {
                        try {return lk.getUser().getName();} catch (Exception e) {return "";}
                    }));
            // Only teachers named in the import lose assignments, and only those assignments whose
            // key is absent from the import. Example: import "mai-3A-M" while "mai-3A-M" and
            // "mai-4B-D" are stored deletes "mai-4B-D".
            List<LehrerKlasse> delLk = save.stream().map(l -> l.getLehrer()).distinct()
                    .map(u -> userLk.get(u))
                    .filter(u -> u != null).flatMap(Collection::stream)
                    .filter(lk -> !importUnterricht.containsKey(getLkId(lk)))
                    .collect(Collectors.toList());
            // Each assignment to delete is also taken out of its teacher's LehrerKlasse
            // collection, using the teacher object from userList.
            delLk.forEach(lk -> userList.get(lk.getUser().getName()).getLehrerKlasses().remove(lk));
            // Without force, any assignment with tests or Beurteilungen stops the import. The
            // WARNING lists each such one as "Klasse - Kuerzel: Tests: n, Beurteilungen: m",
            // joined by "<br>", and nothing is removed or saved.
            if(!force && delLk.stream().anyMatch(lk -> lk.getActivities().size() > 0 || lk.getBeurteilungen().size() > 0)) {
                String msg = delLk.stream().filter(lk -> lk.getActivities().size() > 0 || lk.getBeurteilungen().size() > 0)
                        .map(lk -> lk.getKlasse().getName()+" - "+lk.getGegenstand().getKuerzel()+": Tests: "+ lk.getActivities().size()+", Beurteilungen: "+lk.getBeurteilungen().size())
                        .collect(Collectors.joining("<br>"));
                return new ObjAndMsg(null, new Msg(msg, MsgType.WARNING));
            }
            // Removal happens before the save of new and updated assignments.
            configImportRepository.removeEntityList(delLk);
        }
        return configImportRepository.saveEntityList(created);
    }

    public ObjAndMsg saveSchueler(List<? extends StudentImportDto> save, int idSchule, int idSchuljahr,
                                  boolean insertKlassen, String abteilung) {
        // With insertKlassen, each distinct Klasse name of the students becomes a Klasse of the
        // given Abteilung. This runs before the Klassen are loaded below, so the mapper can find
        // them; its result is not checked.
        if (insertKlassen) {
            List<KlasseImportDto> klassenlist = save.stream()
                    .map(k -> k.getKlasse())
                    .collect(Collectors.toSet()).stream()
                    .map(k -> new KlasseImportDto(0,0,0,k,abteilung,"","","", null))
                    .collect(Collectors.toList());
            saveKlassen(klassenlist, idSchule, idSchuljahr, false);
        }

        Schule schule = configImportRepository.findSchule(idSchule).orElse(null);
        if (schule == null) return null;
        // Students are matched to existing users by their Schülerkennzahl, stored on the user as
        // SokratesID; duplicates among the stored users keep the first.
        Set<String> sokratesIDs = save.stream().map(u -> u.getSchuelerkennzahl()).collect(Collectors.toSet());
        Map<String,User> userEntityMap = configImportRepository.findUsersBySokratesId(sokratesIDs, idSchule).stream()
                .collect(Collectors.toMap(u -> u.getSokratesID(), u -> u,(u1,u2) -> u1));
        Map<String, Klasse> klassenMap = configImportRepository.findKlassen(idSchuljahr, idSchule).stream()
                .collect(Collectors.toMap(Klasse::getName, k -> k,(k1,k2) -> k1));

        List<User> changed = save.stream().filter(u -> userEntityMap.containsKey(u.getSchuelerkennzahl()))
                .map(u -> {
                    User uEntity = userEntityMap.get(u.getSchuelerkennzahl());
                    uEntity = mappers.mapToSchueler(uEntity, u, klassenMap, schule);
                    return uEntity;
                }).collect(Collectors.toList());
        // Collects the names handed out in this import so two new students cannot get the same
        // name.
        Set<String> vergeben = new HashSet<>();
        List<User> created = save.stream().filter(u -> !userEntityMap.containsKey(u.getSchuelerkennzahl()))
                .map(u -> {
                    User uEntity = mappers.mapToSchueler(null, u, klassenMap, schule);
                    // Only users the mapper returns unsaved (id 0) get a name that is unique at
                    // the school and in this import.
                    if (uEntity.getId() == 0) uEntity.setName(checkUserName(uEntity.getName(),idSchule,vergeben));
                    return uEntity;
                }).collect(Collectors.toList());
        created.addAll(changed);
        return configImportRepository.saveEntityList(created);
    }

    // Liefert einen an der Schule und im Import noch nicht vergebenen Benutzernamen, ggf. mit angehängter Nummer
    private String checkUserName(String name, int idSchule, Set<String> vergeben) {
        Set<String> names = new HashSet<>(configImportRepository.findUserNamesByName(name, idSchule));
        names.addAll(vergeben);
        int i=1;
        String newName = name;
        while (names.contains(newName)) newName = name+(i++);
        vergeben.add(newName);
        return newName;
    }

    /**
     * Plain delegation to the repository, which also applies to the following finder methods.
     */
    public List<String> findExistingKlassenNames(Set<String> klassen, int idSchuljahr) {
        return configImportRepository.findExistingKlassenNames(klassen, idSchuljahr);
    }

    public List<String> findExistingLehrerNames(Set<String> lehrer, int idSchule) {
        return configImportRepository.findExistingLehrerNames(lehrer, idSchule);
    }

    public List<String> findExistingGegenstandNames(Set<String> gegenst) {
        return configImportRepository.findExistingGegenstandNames(gegenst);
    }

    public List<SchultypDto> findSchultypDtosForSchule(int idSchule) {
        return configImportRepository.findSchultypDtosForSchule(idSchule);
    }

    public List<AbteilungDto> findAbteilungenDtoSchule(int idSchule) {
        return configImportRepository.findAbteilungenDtoSchule(idSchule);
    }

    /**
     * Returns null instead of an empty Optional when the school year is unknown.
     */
    public Schuljahr findSchuljahr(int idSchuljahr) {
        return configImportRepository.findSchuljahr(idSchuljahr).orElse(null);
    }
}
