/*
 * Parses a slider definition into a label and a value for each end; a missing, empty or unparsable
 * part keeps the default shown in the fields.
 */
package at.letto.testquestion.dto.renderedQuestion;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Einstellung eines Schiebereglers aus dem Antworttext "Beschriftung:Wert;Beschriftung:Wert",
 * z.B. "min:0;max:100" für linkes und rechtes Ende.
 */
@Getter
@NoArgsConstructor
public class SchieberSetting {
    private String min = "min";
    private double minVal = 0;
    private String max = "max";
    private double maxVal = 100;

    public SchieberSetting(String def) {
        if (def == null) return;
        // Only the first two parts are read, e.g. "links:0,5;rechts:10" gives min "links", minVal
        // 0.5, max "rechts" and maxVal 10.
        String[] teile = def.split(";");
        if (teile.length > 0 && !teile[0].trim().isEmpty()) {
            min = label(teile[0], min);
            minVal = wert(teile[0], minVal);
        }
        if (teile.length > 1 && !teile[1].trim().isEmpty()) {
            max = label(teile[1], max);
            maxVal = wert(teile[1], maxVal);
        }
    }

    private static String label(String s, String def) {
        int i = s.lastIndexOf(':');
        return i < 0 ? def : s.substring(0, i).trim();
    }

    /**
     * Without a colon lastIndexOf gives -1, so the whole part is parsed: "50" sets the value to
     * 50, while label keeps its default.
     */
    private static double wert(String s, double def) {
        try {
            return Double.parseDouble(s.substring(s.lastIndexOf(':') + 1).trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
