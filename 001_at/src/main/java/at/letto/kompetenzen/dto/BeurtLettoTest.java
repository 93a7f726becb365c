/*
 * Holds one test attempt's result for grading: name, achieved and target points, question count,
 * attempt id, finished flag and grading type, plus optional grade, percentage and per-question
 * details. The six-argument constructor (name, attempt id, finished, achieved points, target
 * points, grading type) is the one that KompetenzenRepo.findBeurtLettoTest fills through a JPQL
 * constructor expression. Every other field keeps its Java default until a setter runs.
 */
package at.letto.kompetenzen.dto;

import at.letto.data.dto.beurteilung.TestDetailInfoDto;

import java.util.List;
import java.util.Vector;

public class BeurtLettoTest {
    private String testBezeichnung;
    private double erreichtePunkte;
    private double sollPunkte;
    /**
     * The solved-question count, grade, percentage and punkteSoll are never set by any
     * constructor, so they read as 0.0, null, 0.0 and false until their setters are called.
     */
    private double geloesteFragen;
    private long fragenAnzahl;
    private int idTestVersuch;
    private String noteTestVersuch;
    private double prozTestVersuch;
    private boolean finished;
    private boolean punkteSoll;
    private String beurteilungsart;

    /**
     * Only the six-argument constructor creates this list, as an empty Vector; after the
     * seven-argument or no-argument constructor it stays null until setTestDetails runs.
     */
    private List<TestDetailInfoDto> testDetails;

    /**
     * Takes the question count directly but leaves testDetails null, so callers must not add
     * details without setting a list first.
     */
    public BeurtLettoTest(String testBezeichnung, double erreichtePunkte, double sollPunkte, long fragenAnzahl, int idTestVersuch, boolean finished, String beurteilungsart) {
        this.testBezeichnung = testBezeichnung;
        this.erreichtePunkte = erreichtePunkte;
        this.sollPunkte = sollPunkte;
        this.fragenAnzahl = fragenAnzahl;
        this.idTestVersuch = idTestVersuch;
        this.finished = finished;
        this.beurteilungsart = beurteilungsart;
    }


    /**
     * The parameter types and order (String, int, boolean, double, double, String) must match the
     * select list in findBeurtLettoTest, or that query fails. No question count is passed in, so
     * fragenAnzahl stays 0.
     */
    public BeurtLettoTest(String testBezeichnung, int idTestVersuch, boolean finished, double erreichtePunkte, double sollPunkte, String beurteilungsart) {
        this.testBezeichnung = testBezeichnung;
        this.erreichtePunkte = erreichtePunkte;
        this.sollPunkte = sollPunkte;
        this.fragenAnzahl = fragenAnzahl;
        this.idTestVersuch = idTestVersuch;
        this.finished = finished;
        this.beurteilungsart = beurteilungsart;
        testDetails = new Vector<>();
    }

    public String getTestBezeichnung() {
        return testBezeichnung;
    }

    public double getErreichtePunkte() {
        return erreichtePunkte;
    }

    public double getSollPunkte() {
        return sollPunkte;
    }

    public double getGeloesteFragen() {
        return geloesteFragen;
    }

    public long getFragenAnzahl() {
        return fragenAnzahl;
    }

    public int getIdTestVersuch() {
        return idTestVersuch;
    }

    public String getNoteTestVersuch() {
        return noteTestVersuch;
    }

    public double getProzTestVersuch() {
        return prozTestVersuch;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPunkteSoll() {
        return punkteSoll;
    }

    public String getBeurteilungsart() {
        return beurteilungsart;
    }

    /**
     * Returns the held list itself, so details a caller adds show up in this object.
     */
    public List<TestDetailInfoDto> getTestDetails() {
        return testDetails;
    }

    public void setTestBezeichnung(String testBezeichnung) {
        this.testBezeichnung = testBezeichnung;
    }

    public void setErreichtePunkte(double erreichtePunkte) {
        this.erreichtePunkte = erreichtePunkte;
    }

    public void setSollPunkte(double sollPunkte) {
        this.sollPunkte = sollPunkte;
    }

    public void setGeloesteFragen(double geloesteFragen) {
        this.geloesteFragen = geloesteFragen;
    }

    public void setFragenAnzahl(long fragenAnzahl) {
        this.fragenAnzahl = fragenAnzahl;
    }

    public void setIdTestVersuch(int idTestVersuch) {
        this.idTestVersuch = idTestVersuch;
    }

    public void setNoteTestVersuch(String noteTestVersuch) {
        this.noteTestVersuch = noteTestVersuch;
    }

    public void setProzTestVersuch(double prozTestVersuch) {
        this.prozTestVersuch = prozTestVersuch;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPunkteSoll(boolean punkteSoll) {
        this.punkteSoll = punkteSoll;
    }

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    public void setTestDetails(List<TestDetailInfoDto> testDetails) {
        this.testDetails = testDetails;
    }


    public BeurtLettoTest() {
    }



}
