/*
 * Copies assessment DTOs onto JPA entities, saves and deletes them, and reads them back as DTOs.
 * Four repositories share one EntityManager and UserTransaction, and the class also uses that
 * EntityManager directly for cache eviction and a native update. The save paths build or update a
 * whole entity tree in createBeurteilung or createKlassenBeurteilung and store it with one
 * saveEntity call. The delete paths empty the child collections, save the parent, then delete it.
 * The lookups return null, or an empty Optional, when nothing matches.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.repository.BeurteilungsConfigRepo;
import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;
import at.letto.repositories.UserRepository;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Note;
import daten.database.User;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class BeurteilungServiceDatabase {

    private final BeurteilungsRepository beurteilungsRepository;
    private final BeurteilungsConfigRepo beurteilungsConfigRepository;
    private final KompetenzenRepo kompetenzenRepo;
    private final UserRepository userRepository;

    /**
     * The EntityManager and UserTransaction are kept besides the repositories for
     * delKlassenBeurteilung's cache eviction and updateConfig's native query.
     */
    EntityManager em;
    UserTransaction utx;

    public BeurteilungServiceDatabase(EntityManager em, UserTransaction utx) {
        beurteilungsRepository = new BeurteilungsRepository(em, utx);
        beurteilungsConfigRepository = new BeurteilungsConfigRepo(em, utx);
        userRepository = new UserRepository(em, utx);
        kompetenzenRepo = new KompetenzenRepo(em, utx);
        this.em = em;
        this.utx = utx;
    }

    /**
     * Passing true makes a missing assessment kind, LehrerKlasse or user at the top level throw,
     * not be skipped. The saved entity is turned back into a DTO with the same schema, or null if
     * the save returned no object.
     */
    public BeurteilungDTO saveBeurteilung(BeurteilungDTO b, BeurteilungsconfigDTO schema) {
        Beurteilung beurteilung = createBeurteilung(b, schema,true);
        Beurteilung bRet = beurteilungsRepository.saveEntity(beurteilung).object;
        return bRet!=null ? bRet.toDto(schema) : null;
    }

    public KlassenBeurteilungDTO saveKlassenBeurteilung(KlassenBeurteilungDTO kbDto, BeurteilungsconfigDTO schema) {
        KlassenBeurteilung kb = createKlassenBeurteilung(kbDto, schema,true);
        KlassenBeurteilung kbErg = beurteilungsRepository.saveEntity(kb).object;
        if (kbErg==null) return null;
        return kbErg.toDto();
    }

    public BeurteilungDTO loadBeurteilung(int id) {
        return beurteilungsRepository.findBeurteilungDto(id).map(b -> {
            // Sub-assessments are not part of the loaded DTO. They are fetched by a second query
            // for a one-element id set and attached before returning.
            b.setSubBeurteilungen(beurteilungsRepository.findSubBeurteilungen(Stream.of(id).collect(Collectors.toCollection(HashSet::new))));
            return b;
        }).orElse(null);
    }

    /**
     * An id above zero reloads the stored entity, or starts a new one if that id is unknown. An id
     * of zero or below always starts a new one. runtimeException is true only for the top-level
     * call. Recursive calls for sub-assessments pass false, so unresolved references there are set
     * as null, not thrown.
     */
    private Beurteilung createBeurteilung(BeurteilungDTO b, BeurteilungsconfigDTO schema, boolean runtimeException) {
        Beurteilung beurteilung = b.getId()>0 ? beurteilungsRepository.findBeurteilung(b.getId()).orElse(new Beurteilung()) : new Beurteilung();
        beurteilung.setDatum(b.getDatum());
        beurteilung.setFragetext(b.getFragetext());
        beurteilung.setGewicht(b.getGewicht());
        beurteilung.setNote(b.getNote());
        beurteilung.setProzent(b.getProzent());
        beurteilung.setInput(b.getInput());
        {
            BeurteilungsartDTO baDTO;
            // The schema DTO only tells which kind is meant. The throw depends on the flag, so
            // with false the code goes on with a null DTO.
            if ((baDTO = schema.getBeurteilungsart(b)) == null && runtimeException) {
                throw new RuntimeException("Angeforderte Beurteilungsart konnte nicht gefunden werden!");
            }
            // The kind is reloaded by id so that the relation points to an entity from the
            // repository, not to the DTO.
            var ba = beurteilungsConfigRepository.findBeurteilungsartById(baDTO.getId()).orElse(null);

            if (ba == null && runtimeException) {
                throw new RuntimeException("Angeforderte Beurteilungsartkonne nicht gefunden werden!");
            }
            beurteilung.setBeurteilungsart(ba);
            // The global kind is taken from the kind entity itself, not from the DTO, so the two
            // always match.
            beurteilung.setBeurteilungsartGlobal(ba.getBeurteilungsart());
        }

        // The other teacher is set only when found. An entity reloaded by id keeps its earlier
        // value if the id is unknown. The same holds for the class assessment below.
        userRepository.findById(b.getIdFremdLehrer()).ifPresent(fl -> beurteilung.setFremdLehrer(fl));
        beurteilungsRepository.findKlassenBeurteilung(b.getIdKlassenbeurteilung()).ifPresent(kb -> beurteilung.setKlassenBeurteilung(kb));
        // A null idLk leaves the LehrerKlasse unchanged. An unknown idLk throws at the top level
        // and stores null in a sub-assessment.
        if (b.getIdLk() != null) {
            LehrerKlasse lk = beurteilungsConfigRepository.findLk(b.getIdLk()).orElse(null);
            if (lk == null && runtimeException) {
                throw new RuntimeException("Angeforderte Klasse und angeforderter Gegenstand konne nicht gefunden werden: idLK passt nicht");
            }
            beurteilung.setLehrerKlasse(lk);
        }

        if (b.getIdUser() != null) {
            User u = userRepository.findById(b.getIdUser()).orElse(null);
            if (u == null && runtimeException) {throw new RuntimeException("Angeforderter User konnte nicht in der Datenbank gefunden werden!");};
            beurteilung.setUser(u);
        }

        // The competence links are rebuilt from scratch. All competences are fetched in one query
        // and keyed by id. A DTO entry whose id is not found gets a link with a null competence.
        beurteilung.getKompetenzenLink().clear();
        Map<Integer, Kompetenz> kompHash = kompetenzenRepo.findKompetenzen(b.getKompetenzen().stream().map(KompetenzBeurteilungsDTO::getIdKompetenz).collect(Collectors.toList())).stream().collect(Collectors.toMap(Kompetenz::getId,k->k));
        b.getKompetenzen().forEach(kl -> beurteilung.getKompetenzenLink().add(new KompetenzBeurteilung(beurteilung,kompHash.get(kl.getIdKompetenz()), kl.getLevel()) ));

        // Subbeurteilungen löschen
        beurteilung.getSubBeurteilungen().clear();
        // Subbeurteilungen hinzufügen
        b.getSubBeurteilungen().forEach(s -> {
            // The recursion passes false, so a sub-assessment never throws for a missing
            // reference. Setting the parent gives each child its back-reference to the assessment
            // being built.
            Beurteilung sub = createBeurteilung(s,schema,false);
            sub.setParent(beurteilung);
            beurteilung.getSubBeurteilungen().add(sub);
        });
        return beurteilung;
    }

    /**
     * Follows the same pattern as createBeurteilung: reload by id when it is above zero, copy the
     * scalar fields, and resolve the kind by id. Stored sub class assessments whose ids no longer
     * appear in the DTO are dropped by the filter before the update loop.
     */
    private KlassenBeurteilung createKlassenBeurteilung(KlassenBeurteilungDTO kbDto, BeurteilungsconfigDTO schema, boolean runtimeException) {
        var klassenBeurteilung = kbDto.getId() > 0 ? beurteilungsRepository.findKlassenBeurteilung(kbDto.getId()).orElse(new KlassenBeurteilung()) : new KlassenBeurteilung();
        klassenBeurteilung.setAufgabenstellung(kbDto.getAufgabenstellung());
        klassenBeurteilung.setName(kbDto.getName());
        klassenBeurteilung.setShowDateBeurteilung(kbDto.isShowDateBeurteilung());
        klassenBeurteilung.setTestAllowed(kbDto.isTestAllowed());
        klassenBeurteilung.setDatum(kbDto.getDatum());
        klassenBeurteilung.setGewicht(kbDto.getGewichtung());
        {
            BeurteilungsartDTO baDTO;
            if ((baDTO = schema.getBeurteilungsart(kbDto)) == null && runtimeException) {
                throw new RuntimeException("Angeforderte Beurteilungsart konnte nicht gefunden werden!");
            }
            var ba = beurteilungsConfigRepository.findBeurteilungsartById(baDTO.getId()).orElse(null);
            if (ba == null && runtimeException) {throw new RuntimeException("Angeforderte Beurteilungsartkonne nicht gefunden werden!");}
            klassenBeurteilung.setBeurteilungsartGlobal(ba.getBeurteilungsart());
            klassenBeurteilung.setBezeichnerBeurteilungsart(ba.getBezeichnung());
            klassenBeurteilung.setBeurteilungsartGlobal(ba.getBeurteilungsart());
            klassenBeurteilung.setBezeichnerBeurteilungsart(ba.getBezeichnung());
        }
        // Entfernte Subklassenbeurteilungen löschen
        klassenBeurteilung.setSubKlassenBeurteilungen(klassenBeurteilung.getSubKlassenBeurteilungen().stream().filter(s -> kbDto.getSubKlassenbeurteilungen().stream().anyMatch(x -> x.getId() == s.getId())).collect(Collectors.toList()));
        // Subbeurteilungen aktualisieren oder hinzufügen
        kbDto.getSubKlassenbeurteilungen().forEach(kbSub -> {
            // Only ids above zero are matched, so every DTO sub with id 0 gets a new entity. A new
            // sub with id 0 also never matches a stored one.
            var optSub = klassenBeurteilung.getSubKlassenBeurteilungen().stream().filter(s -> s.getId() == kbSub.getId() && s.getId() > 0).findFirst();
            var sub = optSub.isPresent() ? optSub.get() : new KlassenBeurteilung();
            sub.setParent(klassenBeurteilung);
            klassenBeurteilung.getSubKlassenBeurteilungen().add(sub);
            sub.setName(kbSub.getName());
            sub.setGewicht(kbSub.getGewichtung());
            // A positive activity id links that activity if it exists. An id of zero clears the
            // link on both sides: the activity's back-reference and the sub's field.
            if (kbSub.getIdActivity() > 0) {
                beurteilungsRepository.findActivityById(kbSub.getIdActivity()).ifPresent(a -> sub.setActivity(a));
            } else {
                if (sub.getActivity()!=null) {
                    Activity a = sub.getActivity();
                    a.setKlassenBeurteilung(null);
                    sub.setActivity(null);
                }
            }
        });
        // An idLk of 0 leaves the LehrerKlasse unchanged.
        if (kbDto.getIdLk()!=0) {
            LehrerKlasse lk = beurteilungsConfigRepository.findLk(kbDto.getIdLk()).orElse(null);
            if (lk==null && runtimeException) {throw new RuntimeException("Angeforderte Klasse und angeforderter Gegenstand konne nicht gefunden werden: idLK passt nicht");}
            klassenBeurteilung.setLehrerKlasse(lk);
        }
        // Unlike the other references, the selected competence becomes null when its id is
        // unknown.
        klassenBeurteilung.setSelKompetenz(kompetenzenRepo.findKompetenz(kbDto.getIdKompetenz()).orElse(null));
        klassenBeurteilung.setSelectedLevel(kbDto.getLevel());
        // The other teacher is only ever set here, never cleared. An id of 0 keeps the stored
        // value.
        if (kbDto.getIdFremdlehrer()>0) {
            userRepository.findById(kbDto.getIdFremdlehrer()).ifPresent(fl -> klassenBeurteilung.setFremdLehrer(fl));
        }
        return klassenBeurteilung;
    }

    /**
     * Never returns null. A missing id yields a new, unsaved Note.
     */
    public Note findNote(int idNote) {
        return beurteilungsRepository.findNote(idNote).orElse(new Note());
    }

    public KlassenBeurteilungDTO findKlassenbeurteilung(int id) {
        AtomicReference<KlassenBeurteilungDTO> kbDto = new AtomicReference<>();
        beurteilungsRepository.findKlassenBeurteilung(id).ifPresent(kb -> kbDto.set(kb.toDto()));
        return kbDto.get();
    }

    /**
     * Falls back to the class assessment itself when it has no parent. The result is null only if
     * neither lookup finds a row.
     */
    public KlassenBeurteilungDTO findParentKlassenbeurteilung(int id) {
        AtomicReference<KlassenBeurteilungDTO> kbDto = new AtomicReference<>();
        beurteilungsRepository.findParentKlassenbeurteilung(id).ifPresent(kb -> kbDto.set(kb.toDto()));
        if (kbDto.get()==null) {
            return findKlassenbeurteilung(id);
        }
        return kbDto.get();
    }

    /**
     * Prefers the parent assessment's LehrerKlasse id, then the assessment's own. Returns null
     * when the id matches neither.
     */
    public Integer findIdLkBeurteilung(int id) {
        AtomicReference<Integer> idLkAtomic = new AtomicReference<>();
        beurteilungsRepository.findParentBeurteilung(id).ifPresent(b -> idLkAtomic.set(b.getLehrerKlasse().getId()));
        if (idLkAtomic.get()==null) {
            beurteilungsRepository.findBeurteilung(id).ifPresent(b -> idLkAtomic.set(b.getLehrerKlasse().getId()));
        }
        return idLkAtomic.get();
    }

    /**
     * The LehrerKlasse must exist, otherwise this throws before anything changes. LehrerKlasse,
     * semester and user are only set for a new note (id 0); an existing note keeps them.
     */
    public NoteDTO saveNote(NoteDTO n) {
        LehrerKlasse lk = beurteilungsConfigRepository.findLk(n.getIdLk()).orElse(null);
        if (lk==null) throw new RuntimeException("LehrerKlasse-Objekt konnte nicht zugeordnet werden!");
        Note note = beurteilungsRepository.findNote(n.getId()).orElse(new Note());
        if (n.getId()==0) {
            note.setLehrerKlasse(lk);
            note.setSemester(n.getSemestrierung());
            userRepository.findById(n.getIdUser()).ifPresent(u -> note.setUser(u));
        }
        note.setMahnung(n.isMahnung());
        note.setNote(n.getNote());
        note.getNegativeDeskriptoren().clear();
        note.getNegativerLehrinhalt().clear();
        // The negative descriptors and teaching contents are emptied every time and refilled only
        // for grade "5". Only map entries whose value is true are used. For example, {3: true, 7:
        // false} selects id 3 only.
        if (note.getNote().equals("5")) {
            List<Integer> ids = n.getNegativeDeskriptoren().keySet().stream().filter(id -> n.getNegativeDeskriptoren().get(id)).collect(Collectors.toList());
            note.getNegativeDeskriptoren().addAll(kompetenzenRepo.findDeskriptorenEntity(ids));
            ids = n.getNegativeLehrinhalte().keySet().stream().filter(id -> n.getNegativeLehrinhalte().get(id)).collect(Collectors.toList());
            note.getNegativerLehrinhalt().addAll(kompetenzenRepo.findLehrinhalteEntity(ids));
        }
        var erg = beurteilungsRepository.saveEntity(note);
        Note noteSaved = erg.object;
        return noteSaved.toDTO();
    }

    /**
     * The activity is deleted first. Only if that succeeds are the stored assessment's link and
     * the DTO's activity fields cleared. The DTO passed in is changed and returned.
     */
    public BeurteilungDTO delOnlineTest(BeurteilungDTO b) {
        if(b.getIdActivity()==0) return b;
        beurteilungsRepository.findActivityById(b.getIdActivity()).ifPresent(act -> {
            if (beurteilungsRepository.deleteEntity(act).isOk()) {
                beurteilungsRepository.findBeurteilung(b.getId()).ifPresent(beurt -> {
                    beurt.setActivity(null);
                    beurteilungsRepository.saveEntity(beurt);
                    b.setIdActivity(0);
                    b.setActivityName("");
                });
            }
        });
        return b;
    }
    /**
     * Clears the activity fields on the DTO, then saves the parent, or the DTO itself when it has
     * no parent. This lets the sub update loop in createKlassenBeurteilung see an activity id of 0
     * and unlink the activity.
     */
    public KlassenBeurteilungDTO delOnlineTest(KlassenBeurteilungDTO b, BeurteilungsconfigDTO schema) {
        if(b.getIdActivity()==0) return b;
        b.setIdActivity(0);
        b.setActivityName("");
        KlassenBeurteilungDTO kb = b.getParent()!=null ? b.getParent() : b;
        saveKlassenBeurteilung(kb,schema);
        return b;
    }

    public void delKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        if (kb.getId()>0) {
            // the cached class assessment does not list the students' assessments saved after it
            em.getEntityManagerFactory().getCache().evict(KlassenBeurteilung.class, kb.getId());
            beurteilungsRepository.findKlassenBeurteilung(kb.getId()).ifPresent(klassenBeurteilung -> {
                // The parts go first, by orphan removal as in delBeurteilung: the parts of the class assessment and of
                // each student's assessment point to their parent (self-references without ON DELETE CASCADE).
                klassenBeurteilung.getBeurteilungen().forEach(b -> b.getSubBeurteilungen().clear());
                klassenBeurteilung.getSubKlassenBeurteilungen().clear();
                // deleteEntity receives the object returned by saveEntity, so the emptied
                // collections are stored before the parent is removed.
                beurteilungsRepository.deleteEntity(beurteilungsRepository.saveEntity(klassenBeurteilung).object);
            });
        }
    }

    public void delBeurteilung(BeurteilungDTO b) {
        if (b.getId()>0) {
            beurteilungsRepository.findBeurteilung(b.getId()).ifPresent(beurteilung -> {
                // The parts go first, by orphan removal as in createBeurteilung: the database refuses the
                // parent while its parts point to it (the self-reference has no ON DELETE CASCADE).
                beurteilung.getSubBeurteilungen().clear();
                beurteilungsRepository.deleteEntity(beurteilungsRepository.saveEntity(beurteilung).object);
            });
        }
    }

    /**
     * The weight is stored as given. An unknown id gives an empty Optional.
     */
    public Optional<KlassenBeurteilungDTO> changeKlassenbeurteilungsGewicht(int idKb, double gewicht) {
        AtomicReference<KlassenBeurteilungDTO> ret = new AtomicReference<>();
        beurteilungsRepository.findKlassenBeurteilung(idKb).ifPresent(kb -> {
            kb.setGewicht(gewicht);
            beurteilungsRepository.saveEntity(kb);
            ret.set(kb.toDto());
        });
        return Optional.ofNullable(ret.get());
    }


    /** löscht alle Beurteilungen zu einer OnlineTest-Durchführung */
    public ObjAndMsg delBeurteilungenTestversuch(int idTest) {
        // A test id of zero or below never reaches the repository. It gets a message-only
        // ObjAndMsg instead.
        if (idTest>0) {
            return beurteilungsRepository.delBeurteilungenTestversuch(idTest);
        }
        return new ObjAndMsg("TestID ist nicht korrekt definiert!");
    }


    /**
     * Returns null when that user has no assessment in that class assessment.
     */
    public BeurteilungDTO findBeurteilungFromKlassenbeurteilungAndUser(int idKlassenbeurteilung, int idUser, BeurteilungsconfigDTO schema) {
        var ret = beurteilungsRepository.findBeurteilungFromKlassenbeurteilungAndUser(idKlassenbeurteilung, idUser);
        if (ret.isPresent())
            return ret.get().toDto(schema);
        return null;
    }

    /**
     * The native query replaces the whole CONFIG column of the row with the given string. It
     * bypasses the entity mapping, with positional parameters ?1 and ?2.
     */
    public void updateConfig(String config, int idLk) {
        String sql = "update lehrerKlasse set CONFIG = ?1 where id = ?2";
        beurteilungsRepository.execUpdateQuery(() -> em.createNativeQuery(sql).setParameter(1, config).setParameter(2, idLk));
    }

}
