/*
 * Holds a student's answer to a test question with its score state and per-sub-question answers.
 * It keeps each TestAntwortSqDto's parent pointing at the answer that holds it.
 */
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Antwort eines Schülers auf eine Testfrage mit den Antworten der Teilfragen */
@Getter
@Setter
@NoArgsConstructor
public class TestAntwortDto {
    private int id;
    private int idDetail;
    private int idTest;
    private double points;
    private boolean manuellScored;
    private int userReScore;
    private Score bewertung;
    private Date timestamp;
    private boolean changed;
    private List<TestAntwortSqDto> sqAntworten = new ArrayList<>();

    /** setzt die Teilantworten und verweist sie auf diese Antwort */
    public void setSqAntworten(List<TestAntwortSqDto> sqAntworten) {
        // Sets every element's parent to this object; the list itself is stored as given, not
        // copied.
        this.sqAntworten = sqAntworten;
        if (sqAntworten != null) sqAntworten.forEach(s -> s.setParent(this));
    }

    @Override
    public TestAntwortDto clone() {
        TestAntwortDto c = new TestAntwortDto();
        c.id = id;
        c.idDetail = idDetail;
        c.idTest = idTest;
        c.points = points;
        c.manuellScored = manuellScored;
        c.userReScore = userReScore;
        c.bewertung = bewertung;
        c.timestamp = timestamp;
        c.changed = changed;
        // Each sub-answer is cloned with the new object as its parent, so editing the copy's
        // sub-answers leaves the original's untouched. timestamp still references the same Date
        // object.
        c.sqAntworten = sqAntworten.stream().map(s -> s.clone(c)).collect(Collectors.toList());
        return c;
    }
}
