/*
 * Result holder that copies both object collections into new lists, turning null into an empty
 * list.
 */
package at.letto.config.service;

import lombok.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/** Ergebnis eines Imports: fehlerfreie und fehlerhafte Objekte sowie die anzuzeigenden Spalten */
@Getter
public class ImportData {
    private final List<?> impObjects;
    private final List<?> errObjects;
    private final LinkedHashMap<String, Integer> columns;

    public ImportData(Collection<?> impObjects, Collection<?> errObjects, LinkedHashMap<String, Integer> columns) {
        this.impObjects = impObjects == null ? new ArrayList<>() : new ArrayList<>(impObjects);
        this.errObjects = errObjects == null ? new ArrayList<>() : new ArrayList<>(errObjects);
        // The column map is kept by reference and may be null, unlike the two lists.
        this.columns = columns;
    }
}
