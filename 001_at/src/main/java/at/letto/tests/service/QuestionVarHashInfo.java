package at.letto.tests.service;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoVarHash;
import at.letto.math.VarHash;
import at.letto.testquestion.repository.QuestionRepository;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;

import daten.database.Question;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.EntityManager;

/**
 * Impementierung der Berechnungsschnittstelle für Tests
 */
@Getter
@Setter
@AllArgsConstructor
class QuestionVarHashInfo implements LettoVarHash {

    /** Id der Frage, die berechnet werden soll */
    private long idQuestion;

    /** Datensatz mit Dateinamen, Datensatzinhalt und Zufallsselektor (für zufällige Texte) des Datensatzes, der berechnet werden soll*/
    private String dataset;
    private int selektor;

    /** Schülerergebnisse als Ergebnisdatenbank */
    private VarHash schuelerErgebnisse;

    /** Leseinformation für die Lizenz: um die Gloabel berechnungsDB abrufen zu können */
    private LicenseKey license;

    /** Datenbankverbindung */
    private EntityManager em;

    /** Standarderweise die ganzen Variablen dieser Aufgabe. Wird beim ersten Aufruf geladen!!! */
    private VarHash vars;

    /** Schüler Eingabewerte für jede Teilaufgabe -> vorerst für Rückwärtskompatibilität!!! */
    private VarHash studentInputs;

    /**
     * Liefert alle VarHashWerte. Wird beim ersten Mal aufruf geladen!
     * @return VarHashWerte
     */
    @Override
    public VarHash getVars() {
        // vars is built only once, on the first call, and then cached. Later changes to
        // schuelerErgebnisse, studentInputs or the dataset are not seen until vars is set back to
        // null.
        if (vars==null) {
            vars = new VarHash();
            // This loads from the database first and adds the stored student results after it.
            // Because of that order, a key present in both keeps the value from
            // schuelerErgebnisse. If the question is not found, a RuntimeException is thrown from
            // here.
            VarHash varsQuestion = loadVarHash(); //Daten aus der Datenbank laden
            if (varsQuestion!=null) vars.addHashtableCalcErgebnis(varsQuestion);
            // schuelerErgebnisse must not be null here, or the loop throws a NullPointerException.
            for (String key : schuelerErgebnisse.keySet()) {
                vars.putGet(schuelerErgebnisse,key);
            }
        }
        return vars;
    } // getVars


    /**
     * Liest die Daten des Datensatzes. Der Datensatz wird dabei gleich berechnet.
     * @return Wert der Rechnung
     */
    private VarHash loadVarHash() {
        // A new repository is built for each load on the given EntityManager, so em has to be open
        // while getVars runs for the first time.
        QuestionRepository questionRepository = new QuestionRepository(em,null);
        Question q = questionRepository.findQuestionById(idQuestion).orElse(null);
        if (q==null) throw new RuntimeException("Frage konnte nicht in der Datenbank gefunden werden!");
        //Fragegenerieren -> ohne Tabellen nur die Berechnungen
        LettoConfigDto lettoConfigDto = new LettoConfigDto(license,"","");
        // This computes the question with the stored selektor and dataset, so the same pair always
        // gives the same random text and values for this question.
        q.loadQuestionTimer(selektor, dataset, false, lettoConfigDto, null);
        // Inputs already set through addStudentInputs are kept, and the computed values are added
        // into that same hash.
        if (studentInputs ==null) studentInputs = new VarHash();
        //alle Lesefunktionen in der Dokumentation sollen, nachdem die Frage komplett geladen ist, als Referenzen auf this funktionieren
        //und nicht auf studentInputs!

        studentInputs.addHashtableCalcErgebnis(q.getVars()); //berechnete Daten zurückgeben!
        // The returned object is studentInputs itself, so getVars merges the student inputs and
        // the computed values in one step. Changing the result also changes studentInputs.
        return studentInputs;
    } // loadVarHash()

    /**
     * Fügt die Eingaben des Schülers hinzu. Diese können vom Check aus tabelliert sein.
     * Muss beim Erstellen der Beinhaltungsklasse aus den querstions-Ergebnissen (testAntwortDto)
     * gefüllt werden, damit kompatibler Zugriff bei der Auswertung mit früheren Ergebnissen möglich bleibt. <br>
     *     Macht Probleme bei mehrfachaufruf der check-Methode!!!!
     * @param a Inhalt des Antwortblatts, dass überprüft werden soll.
     */
    public void addStudentInputs(TestAntwortDto a) {
        // Every call replaces the earlier inputs rather than adding to them. If vars has already
        // been built, the new inputs do not reach it.
        studentInputs = new VarHash();
        for (TestAntwortSqDto sqA : a.getSqAntworten()) {
            // Only the first answer of each subquestion is stored, keyed by its subquestion. If
            // two entries share a subquestion key, the later one wins.
            studentInputs.put(sqA.getSq(),sqA.getFirstAnswer().getInput()); //alter Weg
        }
    } // addStudentInputs(...)

} // class
