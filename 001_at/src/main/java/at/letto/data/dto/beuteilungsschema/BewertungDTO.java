package at.letto.data.dto.beuteilungsschema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine Note einer Beurteilungsart: Symbol, Text, Prozentobergrenze und Mindestprozent */
@Getter
@Setter
@NoArgsConstructor
public class BewertungDTO {
    private int id;
    private BeurteilungsartDTO beurteilungsart;
    private String symbol;
    private String text;
    private double prozent;
    /**
     * Boxed, so the setter can store null. New instances start at 0.0.
     */
    private Double minProzent = 0.0;
}
