/*
 * Holds one question of a test attempt with its points, stored answer JSON, dataset and feedback
 * data. It converts the attached file list between a newline-separated string and a List: the
 * constructor splits the string into files, and getAsString joins it back.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.tools.LicenseKey;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Eine Frage eines Testversuchs mit der letzten Antwort. points sind die Punkte der Testfrage,
 * pointsQuestion die Punkte der Frage selbst.
 */
@Getter
@Setter
@NoArgsConstructor
public class TestDetailDto {
    private int id;
    private int idTestVersuch;
    private int idTest;
    private int idUser;
    private int idQuestion;
    private int idTestFrage;
    private double points;
    private double pointsQuestion;
    private String testAntwortJson;
    private int selektor;
    private String dataset;
    private String individualFeedback = "";
    private String feedbackFilename;
    private String feedbackMd5;
    private String fragenname;
    private List<String> files = new ArrayList<>();
    private String user;
    private int bpNrSchueler;
    private boolean changed;
    private TestAntwortDto testAntwort;
    private LicenseKey licence;

    /**
     * idQuestion is accepted as long but stored as int by a narrowing cast; testAntwort, licence,
     * bpNrSchueler and changed are not set here.
     */
    public TestDetailDto(int id, int idTestVersuch, int idTest, int idUser, long idQuestion, int idTestFrage, double points,
                         double pointsQuestion, String testAntwortJson, int selektor, String dataset, String individualFeedback,
                         String feedbackFilename, String feedbackMd5, String fragenname, String filesForDetail, String user) {
        this.id = id;
        this.idTestVersuch = idTestVersuch;
        this.idTest = idTest;
        this.idUser = idUser;
        this.idQuestion = (int) idQuestion;
        this.idTestFrage = idTestFrage;
        this.points = points;
        this.pointsQuestion = pointsQuestion;
        this.testAntwortJson = testAntwortJson;
        this.selektor = selektor;
        this.dataset = dataset;
        this.individualFeedback = individualFeedback;
        this.feedbackFilename = feedbackFilename;
        this.feedbackMd5 = feedbackMd5;
        this.fragenname = fragenname;
        // Splits on newline and drops blank entries: "a.pdf\n\nb.png\n" gives [a.pdf, b.png], and
        // null gives an empty list. Non-blank entries keep their surrounding spaces.
        this.files = filesForDetail == null ? new ArrayList<>()
                : Arrays.stream(filesForDetail.split("\n")).filter(f -> !f.trim().isEmpty()).collect(Collectors.toList());
        this.user = user;
    }

    /** Dateipfade zeilenweise, so wie sie in filesForDetail gespeichert werden */
    public static String getAsString(List<String> files) {
        // Inverse of the constructor's split, with null mapped to "": [a.pdf, b.png] yields
        // "a.pdf\nb.png", and an empty list yields "".
        return files == null ? "" : String.join("\n", files);
    }
}
