/*
 * Table of variables: values and optional target units live in two insertion-ordered maps keyed by
 * name, and the synchronized methods keep them in step. JSON goes through VarHashDto, which
 * carries only the values, so target units do not survive a JSON round trip.
 */
package at.letto.math;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.Calculate;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Variablentabelle: Name auf Ergebnis und optional die Zieleinheit; als JSON in der Form von VarHashDto */
public class VarHash {

    private final Map<String, CalcErgebnis> vars = new LinkedHashMap<>();
    private final Map<String, ZielEinheit> zielEinheiten = new LinkedHashMap<>();

    public VarHash() { }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public VarHash(VarHashDto dto) {
        if (dto != null && dto.getVars() != null)
            for (Map.Entry<String, CalcErgebnisDto> e : dto.getVars().entrySet()) {
                CalcErgebnis c;
                // An entry that fails to parse becomes a CalcError instead of aborting the whole
                // table, and null results are skipped.
                try { c = CalcErgebnis.parse(e.getValue()); } catch (RuntimeException ex) { c = new CalcError(CalcError.Fehler.PARSERFEHLER, ex.getMessage()); }
                if (c != null) vars.put(e.getKey(), c);
            }
    }

    public synchronized void put(String name, CalcErgebnis wert) {
        // A null value deletes the variable together with its target unit.
        if (wert == null) remove(name);
        else vars.put(name, wert);
    }

    public synchronized void put(String name, CalcErgebnis wert, ZielEinheit ze) {
        put(name, wert);
        if (ze == null) zielEinheiten.remove(name);
        else zielEinheiten.put(name, ze);
    }

    /** Text als Formel ausgerechnet eintragen, nicht berechenbarer Text wird als Text eingetragen */
    public void put(String name, String wert) {
        CalcErgebnis e;
        // If Calculate throws, the raw text is kept as a CalcString, so this put never fails on
        // bad input.
        try { e = Calculate.calculate(wert); } catch (Exception ex) { e = new CalcString(wert); }
        put(name, e);
    }

    /** übernimmt die Variable name aus ds */
    public void putGet(VarHash ds, String name) {
        // Copies both value and target unit, and a null unit in ds also removes the one stored
        // here. A missing source or name leaves this table unchanged.
        if (ds != null && ds.containsKey(name)) put(name, ds.getErgebnis(name), ds.getZielEinheit(name));
    }

    /** übernimmt alle Variablen aus v */
    public void addHashtableCalcErgebnis(VarHash v) {
        if (v == null) return;
        // Works on a copy of the names in v and locks once per variable, so the copy as a whole is
        // not atomic.
        for (String k : v.keySet()) putGet(v, k);
    }

    public synchronized CalcErgebnis getErgebnis(String name) { return vars.get(name); }

    public synchronized ZielEinheit getZielEinheit(String name) { return zielEinheiten.get(name); }

    /** Wert als Text oder null */
    public String getString(String name) {
        CalcErgebnis e = getErgebnis(name);
        return e == null ? null : e.toString();
    }

    public synchronized boolean containsKey(String name) { return vars.containsKey(name); }

    /**
     * Returns a copy, so callers can iterate while other threads change the table.
     */
    public synchronized Set<String> keySet() { return new java.util.LinkedHashSet<>(vars.keySet()); }

    public synchronized void remove(String name) {
        vars.remove(name);
        zielEinheiten.remove(name);
    }

    @JsonValue
    public VarHashDto toVarHashDto() { return toVarHashDto(true); }

    public synchronized VarHashDto toVarHashDto(boolean allowJson) {
        VarHashDto dto = new VarHashDto();
        for (Map.Entry<String, CalcErgebnis> e : vars.entrySet()) dto.getVars().put(e.getKey(), e.getValue().toCalcErgebnisDto(allowJson));
        return dto;
    }

    @Override
    public synchronized String toString() { return vars.toString(); }
}
