/*
 * Records one student attempt at a test: timing, focus-loss tracking, anonymity links, question
 * order, the user's names, and the resulting points, share, note and symbol. The constructor
 * derives prozent from the points, and setNoteAndSymbol fills note and symbol afterwards.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.beuteilungsschema.NoteAndSymbol;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Testversuch eines Schülers; prozent ist ein Anteil (0..1) */
@Getter
@Setter
@NoArgsConstructor
public class TestVersuchDto {
    private int id;
    private int idUser;
    private int idTest;
    private int idLk;
    private Integer idTestGruppe;
    private boolean finished;
    private Double punkteIst;
    private Double punkteSoll;
    private double prozent;
    private Date startDatum;
    private Date stopDatum;
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll = "";
    private String gruppenName;
    private String indexStartQuestion = "";
    /**
     * -1 holds only for the no-args constructor; the long constructor overwrites it.
     */
    private int openTestTime = -1;
    private int idParentAnonym;
    private int idVersuchAnonym;
    private String reihenfolge = "";
    private String username;
    private String fullname;
    private String sokratesId;
    private String schuelergruppe = "";
    private String note = "";
    private String symbol = "";
    private TestEigenschaftsDto test;
    private List<TestBereichDetailsDto> bereiche = new ArrayList<>();

    /**
     * The string defaults above apply only to the no-args constructor. This one overwrites
     * focusLostProtokoll, indexStartQuestion and reihenfolge with the arguments, null included.
     * idLk and idVersuchAnonym are left unset.
     */
    public TestVersuchDto(int id, int idUser, int idTest, Integer idTestGruppe, boolean finished, Double punkteIst, Double punkteSoll,
                          Date startDatum, Date stopDatum, boolean focusLost, boolean focusLostCleared, String focusLostProtokoll,
                          String gruppenName, String indexStartQuestion, int openTestTime, Integer idParentAnonym, String reihenfolge,
                          String username, String fullname, String sokratesId) {
        this.id = id;
        this.idUser = idUser;
        this.idTest = idTest;
        this.idTestGruppe = idTestGruppe;
        this.finished = finished;
        this.punkteIst = punkteIst;
        this.punkteSoll = punkteSoll;
        this.startDatum = startDatum;
        this.stopDatum = stopDatum;
        this.focusLost = focusLost;
        this.focusLostCleared = focusLostCleared;
        this.focusLostProtokoll = focusLostProtokoll;
        this.gruppenName = gruppenName;
        this.indexStartQuestion = indexStartQuestion;
        this.openTestTime = openTestTime;
        // A null idParentAnonym is stored as 0.
        this.idParentAnonym = idParentAnonym == null ? 0 : idParentAnonym;
        this.reihenfolge = reihenfolge;
        this.username = username;
        this.fullname = fullname;
        this.sokratesId = sokratesId;
        // The share is computed only when both point values are present and punkteSoll is
        // positive, which avoids division by zero. 15 of 20 gives 0.75, while punkteSoll 0 leaves
        // prozent at 0.0.
        if (punkteIst != null && punkteSoll != null && punkteSoll > 0) prozent = punkteIst / punkteSoll;
    }

    public void setNoteAndSymbol(NoteAndSymbol ns) {
        // A null pair sets both fields to "" rather than null.
        note = ns == null ? "" : ns.getNote();
        symbol = ns == null ? "" : ns.getSymbol();
    }
}
