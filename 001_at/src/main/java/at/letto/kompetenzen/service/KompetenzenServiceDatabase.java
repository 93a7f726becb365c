/*
 * Writes teacher changes to a grade's negative markers. Each method loads the grade by id, adds or
 * removes one descriptor or Lehrinhalt in its negative set, sets the grade to "5" when a marker is
 * set, and saves it. An unknown grade id changes nothing, and removing a marker leaves the grade
 * value unchanged.
 */
package at.letto.kompetenzen.service;

import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class KompetenzenServiceDatabase {

    private final KompetenzenRepo kompetenzenRepo;
    private final BeurteilungsRepository beurteilungsRepository;

    public KompetenzenServiceDatabase(EntityManager em, UserTransaction utx) {
        kompetenzenRepo = new KompetenzenRepo(em,utx);
        beurteilungsRepository = new BeurteilungsRepository(em,utx);
    }

    public void changeNegativerDeskriptor(int idNote, int idDeskr, boolean set) {
        beurteilungsRepository.findNote(idNote)
                .ifPresent(note -> {
                    if (set) {
                        // The grade becomes "5" even when no descriptor with idDeskr exists and
                        // nothing was added.
                        kompetenzenRepo.findDeskriptor(idDeskr).ifPresent(d -> note.getNegativeDeskriptoren().add(d));
                    } else {
                        // removeIf drops every entry with that id, including duplicates.
                        note.getNegativeDeskriptoren().removeIf(d -> d.getId() == idDeskr);
                    }
                    if (set) note.setNote("5");
                    beurteilungsRepository.saveEntity(note);
                });
    }

    public void changeNegativerLehrinhalt(NoteDTO noteDto, int idLehrinhalt, boolean set) {
        int idNote = noteDto.getId();
        beurteilungsRepository.findNote(idNote)
                .ifPresent(note -> {
                    if (set) {
                        kompetenzenRepo.findLehrinhalt(idLehrinhalt).ifPresent(li -> note.getNegativerLehrinhalt().add(li));
                    } else {
                        note.getNegativerLehrinhalt().removeIf(li -> li.getId() == idLehrinhalt);
                    }
                    if (set) {
                        note.setNote("5");
                        // The caller's DTO is updated too, but only when the grade was found, so
                        // it shows the new value without being reloaded.
                        noteDto.setNote("5");
                    }
                    beurteilungsRepository.saveEntity(note);
                });
    }
}
