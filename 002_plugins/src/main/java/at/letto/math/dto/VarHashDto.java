package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

/** Transfer form of a variable table: variable name to result. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VarHashDto {

    /**
     * LinkedHashMap keeps insertion order; the all-args constructor may put any map here.
     */
    private Map<String, CalcErgebnisDto> vars = new LinkedHashMap<>();

    /** Text of the variable's value, or null when it is not set. */
    public String getString(String name) {
        // A name mapped to null is treated like an absent one.
        CalcErgebnisDto e = vars.get(name);
        return e == null ? null : e.getString();
    }
}
