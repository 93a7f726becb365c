package at.letto.math.dto;

import at.letto.math.enums.CALCERGEBNISTYPE;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Transfer form of a calculation result: its text, optionally a JSON form, and its kind. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcErgebnisDto {

    private String string;

    /**
     * Optional; may be null when only the text form is carried.
     */
    private String json;

    private CALCERGEBNISTYPE type;
}
