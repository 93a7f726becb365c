/*
 * Gives lists of TestDTO a fixed display order.
 */
package at.letto.data.dto.beurteilung;

import java.util.Comparator;

/** Sortiert Tests nach Datum (ohne Datum zuletzt), dann nach Namen */
public class TestDtoDateComparator implements Comparator<TestDTO> {
    @Override
    public int compare(TestDTO t1, TestDTO t2) {
        if (t1.getDatum() == null || t2.getDatum() == null) {
            // Here exactly one date is null, and that test sorts after the other; when both are
            // null, the names decide.
            if (t1.getDatum() != t2.getDatum()) return t1.getDatum() == null ? 1 : -1;
        } else {
            int c = t1.getDatum().compareTo(t2.getDatum());
            if (c != 0) return c;
        }
        // Null names compare as empty strings and sort first; the comparison is case-sensitive.
        String n1 = t1.getName() == null ? "" : t1.getName();
        String n2 = t2.getName() == null ? "" : t2.getName();
        return n1.compareTo(n2);
    }
}
