/*
 * Per-attempt view of a test section: its name, share and positive threshold, plus the
 * TestDetailDto entries of its questions.
 */
package at.letto.data.dto.tests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Bereich eines Testversuchs mit den TestDetails der Fragen dieses Bereichs */
@Getter
@Setter
@NoArgsConstructor
public class TestBereichDetailsDto {
    private String name;
    private double prozentBereich;
    private double prozentForPositiv;
    private List<TestDetailDto> testDetails = new ArrayList<>();

    /**
     * Leaves testDetails as an empty list for the caller to fill.
     */
    public TestBereichDetailsDto(String name, double prozentBereich, double prozentForPositiv) {
        this.name = name;
        this.prozentBereich = prozentBereich;
        this.prozentForPositiv = prozentForPositiv;
    }
}
