/*
 * Holds the answer to one sub-question: its inputs as TestAnswerDetailDto entries, actual and
 * target scores, score text and feedback. Constructors build it with a given number of empty
 * inputs and an optional soll, and clone copies it under a chosen parent.
 */
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Antwort auf eine Teilfrage (sq ist der Name der Teilfrage) mit ihren Einzelantworten und der Bewertung */
@Getter
@Setter
@NoArgsConstructor
public class TestAntwortSqDto {
    private String sq;
    /**
     * Excluded from JSON because the parent's sqAntworten list contains this object, so
     * serializing it would loop.
     */
    @JsonIgnore
    private TestAntwortDto parent;
    private List<TestAnswerDetailDto> antworten = new ArrayList<>();
    private Double ist;
    private Double origIst;
    private Double soll;
    private int scoreAnzahl;
    private String scoreInfo = "";
    private String scoreText = "";
    private String feedback = "";
    private Score scored;
    private boolean lehrerScored;

    public TestAntwortSqDto(String sq, TestAntwortDto parent) {
        this.sq = sq;
        this.parent = parent;
    }

    public TestAntwortSqDto(String sq, int anzAntworten, TestAntwortDto parent) {
        this(sq, parent);
        // Pre-fills anzAntworten empty inputs, so 3 gives three entries with input ""; zero or a
        // negative count adds none.
        for (int i = 0; i < anzAntworten; i++) antworten.add(new TestAnswerDetailDto());
    }

    public TestAntwortSqDto(String sq, int anzAntworten, TestAntwortDto parent, double soll) {
        this(sq, anzAntworten, parent);
        this.soll = soll;
    }

    /** erste Einzelantwort, wird bei Bedarf angelegt */
    @JsonIgnore
    public TestAnswerDetailDto getFirstAnswer() {
        // Getter with a side effect: on an empty list it appends one blank entry first.
        if (antworten.isEmpty()) antworten.add(new TestAnswerDetailDto());
        return antworten.get(0);
    }

    /** keine Einzelantwort enthält eine Eingabe */
    @JsonIgnore
    public boolean isEmpty() {
        // An empty antworten list counts as empty, since allMatch over no elements is true;
        // whitespace-only inputs count as blank.
        return antworten.stream().allMatch(a -> a.getInput() == null || a.getInput().trim().isEmpty());
    }

    /** setzt die Eingabe der ersten Einzelantwort */
    public void setInput(String input) {
        getFirstAnswer().setInput(input);
    }


    public TestAntwortSqDto clone(TestAntwortDto parent) {
        TestAntwortSqDto c = new TestAntwortSqDto(sq, parent);
        c.antworten = antworten.stream().map(a -> new TestAnswerDetailDto(a.getInput())).collect(Collectors.toList());
        c.ist = ist;
        c.origIst = origIst;
        c.soll = soll;
        c.scoreAnzahl = scoreAnzahl;
        c.scoreInfo = scoreInfo;
        c.scoreText = scoreText;
        c.feedback = feedback;
        c.scored = scored;
        c.lehrerScored = lehrerScored;
        return c;
    }

    @Override
    public TestAntwortSqDto clone() {
        // Keeps the original's parent, so the copy points to that parent without being in its
        // sqAntworten list.
        return clone(parent);
    }
}
