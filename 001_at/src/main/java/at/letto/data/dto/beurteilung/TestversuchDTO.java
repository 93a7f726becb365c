/*
 * Holds one student's attempt at a test, with its answer details. It computes the percentage
 * reached and turns it into a grade symbol through the schema type named by the linked TestDTO.
 */
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Testversuch eines Schülers im Notenkatalog */
@Getter
@Setter
@NoArgsConstructor
public class TestversuchDTO {
    private int id;
    private int idUser;
    private int idTest;
    private int idMainTest;
    private int idLk;
    private Double punkteIst;
    private Double punkteSoll;
    private boolean finished;
    private String note = "";
    private TestDTO test;
    private List<TestDetailInfoDto> details = new ArrayList<>();

    public TestversuchDTO(int id, int idUser, int idTest, Double punkteIst, Double punkteSoll, boolean finished) {
        this.id = id;
        this.idUser = idUser;
        this.idTest = idTest;
        // idMainTest starts equal to idTest and can be changed later through its setter.
        this.idMainTest = idTest;
        this.punkteIst = punkteIst;
        this.punkteSoll = punkteSoll;
        this.finished = finished;
    }

    /** Prozent (0..100) des Versuchs, -1 wenn er nicht bewertbar ist */
    public double getProzent() {
        if (punkteIst == null || punkteSoll == null || punkteSoll <= 0) return -1;
        // Example: 15 of 20 points gives 75; missing points or a non-positive target give -1.
        return punkteIst / punkteSoll * 100;
    }

    /** Notensymbol nach der Beurteilungsart des Tests im Schema */
    public String getNoteTestVersuch(BeurteilungsconfigDTO schema) {
        double proz = getProzent();
        if (proz < 0 || test == null || schema == null) return "";
        // The schema's type map is searched first by the test's type name, and the longer lookup
        // is only a fallback. No percentage, no linked test or no type yields ""; the note field
        // is not updated.
        BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getBeurteilungsart());
        if (ba == null) ba = schema.getBeurteilungsart(test.getBeurteilungsart(), "", true);
        return ba == null ? "" : ba.getSymbol(proz);
    }
}
