/*
 * Holds a signal's data as a list of words. A fixed number is one word and a quoted text is one
 * word per character. A variable starts with no words and is filled later by setWerte from a
 * VarHash. getVars and generateDatasets report only variable names.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.plugins.dto.PluginDatasetDto;

import java.math.BigInteger;
import java.util.List;
import java.util.Vector;

/** Daten eines Signals: fixe Zahl, Text (ein Wort je Zeichen) oder Variable */
public class DigitalData {

    public enum DATAMODE { NUMBER, STRING, VARIABLE }

    private final DATAMODE mode;
    private final String text;
    public List<BigInteger> data = new Vector<>();

    public DigitalData(long wert) {
        mode = DATAMODE.NUMBER; text = null;
        data.add(BigInteger.valueOf(wert));
    }

    public DigitalData(String text, DATAMODE mode) {
        this.mode = mode; this.text = text;
        if (mode == DATAMODE.STRING) setText(text);
    }

    private void setText(String s) {
        data = new Vector<>();
        // Each char gives its UTF-16 code, so AB gives 65 and 66.
        for (char c : s.toCharArray()) data.add(BigInteger.valueOf(c));
    }

    /** setzt bei einer Variablen die Daten: Zahl als ein Wort, Text als ein Wort je Zeichen */
    public void setWerte(VarHash vars) {
        // Fixed data keeps its words. A variable with no result also keeps its current words,
        // which stay empty until a result is found.
        if (mode != DATAMODE.VARIABLE || vars == null) return;
        CalcErgebnis e = vars.getErgebnis(text);
        if (e == null) return;
        data = new Vector<>();
        // A numeric result becomes one word through toLong. Any other result is treated as text,
        // one word per character.
        if (e.isNumeric()) data.add(BigInteger.valueOf(e.toLong()));
        else setText(e.toStringUnquoted());
    }

    public List<String> getVars() {
        List<String> ret = new Vector<>();
        if (mode == DATAMODE.VARIABLE) ret.add(text);
        return ret;
    }

    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        if (mode == DATAMODE.VARIABLE) datasetDtoList.add(new PluginDatasetDto(text, "I:0-255", "", false));
    }

    /** Text für die Angabe */
    String angabe() {
        return switch (mode) {
            case VARIABLE -> "{" + text + "}";
            case STRING -> "'" + text + "'";
            // NUMBER data gets exactly one word from its constructor, and that word is printed.
            default -> data.get(0).toString();
        };
    }
}
