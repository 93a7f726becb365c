/*
 * Base for the channel signals of the DigiGraph plugin. Subclasses read their settings from rows
 * of string parameters with the static helpers, keep variable names, and later resolve values from
 * a VarHash. words turns data lists into words whose bits can be tested one by one after their
 * variables are resolved. A cell holds either a number or a variable name, so parVar and parWert
 * are read on the same cell.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.plugintools.graphic.OsziSignal;

import java.util.List;
import java.util.Vector;

/** digitales Signal eines Kanals im DigiGraph-Plugin */
public abstract class Signal implements OsziSignal {

    /** Leitungen der Bussysteme SPI und I2C */
    public enum SIGNAL { SS, SCK, MOSI, MISO, SDA, SCL }

    protected String name = "";

    public Signal() { }

    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }

    /** Dauer des ganzen Signals, erst nach setWerte gültig */
    public abstract double getTmax();
    /** setzt die Werte der Variablen des Signals */
    public abstract void setWerte(VarHash vars);
    public abstract Vector<String> getVars();
    public abstract void generateDatasets(List<PluginDatasetDto> datasetDtoList);
    public abstract String getAngabe(String params);

    /** liest einen Zahlenparameter oder merkt sich den Variablennamen: liefert null bei einer Zahl */
    protected static String parVar(Vector<Vector<String>> pars, int row, int i) {
        // A missing row or cell gives null, and so does an empty or numeric cell, so a non-null
        // result is a name. For example 2.5e-3 gives null and T1 gives T1.
        if (pars == null || pars.size() <= row || pars.get(row).size() <= i) return null;
        String p = pars.get(row).get(i);
        return p.length() == 0 || p.matches("^-?\\d+\\.?\\d*(e-?\\d+)?$") ? null : p;
    }

    protected static double parWert(Vector<Vector<String>> pars, int row, int i, double def) {
        if (pars == null || pars.size() <= row || pars.get(row).size() <= i) return def;
        String p = pars.get(row).get(i);
        // A cell holding a name gives def here, and its value comes later through wert.
        return p.matches("^-?\\d+\\.?\\d*(e-?\\d+)?$") ? Double.parseDouble(p) : def;
    }

    protected static double wert(VarHash vars, String var, double def) {
        // Falls back to def when there is no name, no VarHash or no result.
        if (var == null || vars == null || vars.getErgebnis(var) == null) return def;
        return vars.getErgebnis(var).toDouble();
    }

    /** Datenliste aus einer Parameterzeile: 'Text', Zahl, 0b.., 0x.. oder Variable */
    protected static Vector<DigitalData> parData(Vector<Vector<String>> pars, int row, String defVar) {
        Vector<DigitalData> ret = new Vector<>();
        // An empty row, or an empty first cell, makes the default variable the only data.
        if (pars == null || pars.size() <= row || pars.get(row).size() == 0 || pars.get(row).get(0).length() == 0) {
            ret.add(new DigitalData(defVar, DigitalData.DATAMODE.VARIABLE));
            return ret;
        }
        for (String d : pars.get(row)) {
            // The order matters, because 0b.. and 0x.. also start with a word character. So 0x1F
            // gives 31 and 0b101 gives 5, not variables. A quoted text needs at least one
            // character.
            if (d.matches("^'.+'$")) ret.add(new DigitalData(d.substring(1, d.length() - 1), DigitalData.DATAMODE.STRING));
            else if (d.matches("^\\d+$")) ret.add(new DigitalData(Long.parseLong(d)));
            else if (d.matches("^0b[01]+$")) ret.add(new DigitalData(Long.parseLong(d.substring(2), 2)));
            else if (d.matches("^0x[0-9a-fA-F]+$")) ret.add(new DigitalData(Long.parseLong(d.substring(2), 16)));
            else if (d.matches("^\\w.*")) ret.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
            else throw new RuntimeException("Daten können nicht gesetzt werden");
        }
        return ret;
    }

    protected static Vector<DigitalDataWord> words(Vector<DigitalData> data, VarHash vars) {
        Vector<DigitalDataWord> ret = new Vector<>();
        for (DigitalData d : data) {
            // Each entry is resolved first, so a variable contributes its current words, or none
            // if no result was found.
            d.setWerte(vars);
            for (java.math.BigInteger b : d.data) ret.add(new DigitalDataWord(b));
        }
        return ret;
    }
}
