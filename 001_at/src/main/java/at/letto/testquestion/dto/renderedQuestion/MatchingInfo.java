/*
 * Holds the answers of a matching question split into six InputAnswer lists; each list starts
 * empty, so a new instance has no null list until a Lombok setter stores one.
 */
package at.letto.testquestion.dto.renderedQuestion;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Aufteilung der Antworten einer Zuordnungsfrage in linke/rechte Seite, beantwortete und offene */
@Getter
@Setter
@NoArgsConstructor
public class MatchingInfo {
    private List<InputAnswer> left = new ArrayList<>();
    private List<InputAnswer> leftUnsorted = new ArrayList<>();
    private List<InputAnswer> right = new ArrayList<>();
    private List<InputAnswer> answered = new ArrayList<>();
    private List<InputAnswer> openLeft = new ArrayList<>();
    private List<InputAnswer> openRight = new ArrayList<>();
}
