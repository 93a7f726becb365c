/*
 * Collects topics by subject and year, with subjects in insertion order and years kept ascending
 * within each subject. add builds this structure, getGegenstaende optionally narrows it to the
 * selected subject abbreviation, and removeKomp deletes by indexes of that narrowed list, pruning
 * groups that become empty.
 */
package dorreza;

import daten.database.Gegenstand;
import daten.database.Kompetenz;

import java.util.ArrayList;
import java.util.List;

/**
 * Themen eines alten Lehrplans, die im aktuellen Lehrplan noch keinem Lehrinhalt zugeordnet sind,
 * gruppiert nach Gegenstand und Jahrgang (die Indizes entsprechen den Listen der Ansicht)
 */
public class UnusedKompetenzen {

    public static class Jahrgang {
        private final int jahrgang;
        private final List<Kompetenz> kompetenzen = new ArrayList<>();
        Jahrgang(int jahrgang) { this.jahrgang = jahrgang; }
        public int getJahrgang() { return jahrgang; }
        public List<Kompetenz> getKompetenzen() { return kompetenzen; }
    }

    public static class Fach {
        private final Gegenstand gegenstand;
        private final List<Jahrgang> jahrgaenge = new ArrayList<>();
        Fach(Gegenstand gegenstand) { this.gegenstand = gegenstand; }
        public Gegenstand getGegenstand() { return gegenstand; }
        public List<Jahrgang> getJahrgaenge() { return jahrgaenge; }
    }

    private final DorrezaBean bean;
    private final List<Fach> alle = new ArrayList<>();
    /**
     * Compared with getKuerzel of each subject; null or empty shows every subject.
     */
    private String selGegenstand;

    public UnusedKompetenzen(DorrezaBean bean) { this.bean = bean; }

    public void add(Gegenstand g, Integer jahrgang, Kompetenz k) {
        Fach f = alle.stream().filter(x -> x.gegenstand.equals(g)).findFirst().orElse(null);
        if (f == null) alle.add(f = new Fach(g));
        // The Integer year is unboxed in this comparison, so it must not be null.
        Jahrgang j = f.jahrgaenge.stream().filter(x -> x.jahrgang == jahrgang).findFirst().orElse(null);
        if (j == null) {
            j = new Jahrgang(jahrgang);
            // Sorted insertion keeps years ascending, e.g. [2, 4] plus 3 becomes [2, 3, 4].
            int p = 0;
            while (p < f.jahrgaenge.size() && f.jahrgaenge.get(p).jahrgang < jahrgang) p++;
            f.jahrgaenge.add(p, j);
        }
        // A topic already present in this year, by equals, is not added again.
        if (!j.kompetenzen.contains(k)) j.kompetenzen.add(k);
    }

    /** angezeigte Gegenstände: nur der ausgewählte, wenn einer ausgewählt ist */
    public List<Fach> getGegenstaende() {
        // Without a selection the internal list itself is returned; with one, a new filtered list.
        if (selGegenstand == null || selGegenstand.isEmpty()) return alle;
        List<Fach> r = new ArrayList<>();
        for (Fach f : alle) if (selGegenstand.equals(f.gegenstand.getKuerzel())) r.add(f);
        return r;
    }

    /** entfernt das Thema k des Jahrgangs jahr des angezeigten Gegenstands geg */
    public Kompetenz removeKomp(int geg, int jahr, int k) {
        // geg indexes the list for the current selection, so it must match what the view shows;
        // any index out of range throws.
        Fach f = getGegenstaende().get(geg);
        Jahrgang j = f.jahrgaenge.get(jahr);
        Kompetenz komp = j.kompetenzen.remove(k);
        // An emptied year is dropped, then an emptied subject, which shifts the indexes of the
        // following entries.
        if (j.kompetenzen.isEmpty()) f.jahrgaenge.remove(j);
        if (f.jahrgaenge.isEmpty()) alle.remove(f);
        return komp;
    }

    public String getSelGegenstand() { return selGegenstand; }

    public void setSelGegenstand(String selGegenstand) { this.selGegenstand = selGegenstand; }
}
