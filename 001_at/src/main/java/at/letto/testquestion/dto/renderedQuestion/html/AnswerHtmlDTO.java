/*
 * Display data of one answer of a subquestion; its three text fields start as empty strings rather
 * than null.
 */
package at.letto.testquestion.dto.renderedQuestion.html;

import at.letto.math.einheiten.ZielEinheit;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** für die Anzeige aufbereitete Antwort einer Teilfrage */
@Getter
@Setter
@NoArgsConstructor
public class AnswerHtmlDTO implements Cloneable {
    private int index;
    private String htmlText = "";
    private String htmlAnswer = "";
    private String shortAnswer = "";
    private String feedback;
    private ZielEinheit zielEinheit;

    /**
     * super.clone gives a shallow copy that shares the strings and the ZielEinheit with the
     * original; the checked exception cannot occur because the class implements Cloneable.
     */
    @Override
    public AnswerHtmlDTO clone() {
        try {
            return (AnswerHtmlDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
