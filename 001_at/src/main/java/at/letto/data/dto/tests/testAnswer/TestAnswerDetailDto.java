package at.letto.data.dto.tests.testAnswer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eingabe zu einer Antwort einer Teilfrage */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TestAnswerDetailDto {
    /**
     * Starts as "", but the all-args constructor can set null, which isServerCB treats as
     * unchecked.
     */
    private String input = "";

    /** Checkbox gesetzt? "" und "0" gelten als nicht gesetzt */
    @JsonIgnore
    public boolean isServerCB() {
        return !(input == null || input.equals("") || input.equals("0"));
    }
}
