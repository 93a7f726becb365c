/*
 * Plain data holder for a semester grade; note starts as an empty string rather than null, and
 * both Integer-keyed maps start empty.
 */
package at.letto.data.dto.beurteilung;

import at.letto.tools.enums.Semestrierung;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

/** Semesternote eines Schülers, bei 5 mit den negativen Deskriptoren und Lehrinhalten */
@Getter
@Setter
@NoArgsConstructor
public class NoteDTO {
    private int id;
    private int idLk;
    private int idUser;
    private String note = "";
    private boolean mahnung;
    private Semestrierung semestrierung;
    private Map<Integer, Boolean> negativeDeskriptoren = new HashMap<>();
    private Map<Integer, Boolean> negativeLehrinhalte = new HashMap<>();
}
