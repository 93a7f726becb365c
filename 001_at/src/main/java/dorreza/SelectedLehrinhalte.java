/*
 * Loads the descriptors and learning contents of one subject in the current curriculum, either for
 * a single year or for all years, and groups them into year buckets kept in ascending order. The
 * constructor runs two JPQL queries and passes every result through put, which also inserts each
 * descriptor's learning contents and replaces equal elements in place rather than duplicating
 * them. The view addresses buckets by their position in jahrgaenge, not by year number.
 */
package dorreza;

import daten.database.Deskriptor;
import daten.database.Dorreza;
import daten.database.Gegenstand;
import daten.database.Lehrinhalt;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Deskriptoren und Lehrinhalte des ausgewählten Gegenstands im aktuellen Lehrplan, je Jahrgang
 * (Jahrgang -1: alle Jahrgänge); die Indizes entsprechen den Listen der Ansicht
 */
public class SelectedLehrinhalte {

    public static class Jahrgang {
        private final int jahrgang;
        private final List<Deskriptor> deskriptoren = new ArrayList<>();
        private final List<Lehrinhalt> lehrinhalte = new ArrayList<>();
        Jahrgang(int jahrgang) { this.jahrgang = jahrgang; }
        public int getJahrgang() { return jahrgang; }
        public List<Deskriptor> getDeskriptoren() { return deskriptoren; }
        public List<Lehrinhalt> getLehrinhalte() { return lehrinhalte; }
    }

    private final Gegenstand gegenstand;
    private final List<Jahrgang> jahrgaenge = new ArrayList<>();

    public SelectedLehrinhalte(DorrezaBean bean, Gegenstand g, int jahrgang, EntityManager em) {
        this.gegenstand = g;
        Dorreza lp = bean.getDorreza();
        if (g == null || lp == null) return;
        // A negative year leaves out both the year filter and the j parameter, so every year is
        // loaded.
        String j = jahrgang < 0 ? "" : " and x.jahrgang = :j";
        var qd = em.createQuery("select x from Deskriptor x where x.dorreza = :lp and x.gegenstand = :g" + j + " order by x.jahrgang, x.id", Deskriptor.class)
                .setParameter("lp", lp).setParameter("g", g);
        var ql = em.createQuery("select x from Lehrinhalt x where x.dorreza = :lp and x.gegenstand = :g" + j + " order by x.jahrgang, x.id", Lehrinhalt.class)
                .setParameter("lp", lp).setParameter("g", g);
        // The requested year's bucket is created up front, so it exists even when both queries
        // return nothing.
        if (jahrgang >= 0) { qd.setParameter("j", jahrgang); ql.setParameter("j", jahrgang); jahrgang(jahrgang); }
        qd.getResultList().forEach(this::put);
        // Contents already added through their descriptor are replaced by the equal loaded element
        // instead of being added twice.
        ql.getResultList().forEach(this::put);
    }

    private Jahrgang jahrgang(int j) {
        // Inserts before the first larger year, keeping the list sorted, e.g. years [1, 3] and j =
        // 2 give [1, 2, 3].
        for (Jahrgang x : jahrgaenge) if (x.jahrgang == j) return x;
        int p = 0;
        while (p < jahrgaenge.size() && jahrgaenge.get(p).jahrgang < j) p++;
        Jahrgang x = new Jahrgang(j);
        jahrgaenge.add(p, x);
        return x;
    }

    /**
     * Matching relies on equals: an equal element is overwritten at its position so the order
     * stays, otherwise the new one is appended.
     */
    private static <T> void replace(List<T> l, T o) {
        int i = l.indexOf(o);
        if (i < 0) l.add(o); else l.set(i, o);
    }

    /** fügt den Deskriptor mit seinen Lehrinhalten ein oder ersetzt ihn */
    public void put(Deskriptor d) {
        // Elements of another subject are skipped; with a null subject nothing is filtered, though
        // the constructor then loads nothing.
        if (gegenstand != null && !gegenstand.equals(d.getGegenstand())) return;
        replace(jahrgang(d.getJahrgang()).deskriptoren, d);
        // Each content goes into the bucket of its own year, which may differ from the
        // descriptor's year.
        for (Lehrinhalt li : d.getLehrinhalte()) put(li);
    }

    /** fügt den Lehrinhalt ein oder ersetzt ihn */
    public void put(Lehrinhalt li) {
        if (gegenstand != null && !gegenstand.equals(li.getGegenstand())) return;
        replace(jahrgang(li.getJahrgang()).lehrinhalte, li);
    }

    public void removeDeskriptor(Deskriptor d) {
        // Removes it from every bucket; buckets left empty stay in the list.
        for (Jahrgang x : jahrgaenge) x.deskriptoren.remove(d);
    }

    public void removeLehrinhaltFromDefault(Lehrinhalt li) {
        for (Jahrgang x : jahrgaenge) x.lehrinhalte.remove(li);
    }

    public Lehrinhalt getLehrinhalt(int jahr, int nr) {
        // jahr is an index into jahrgaenge, not a year number; any out-of-range index yields null.
        if (jahr < 0 || jahr >= jahrgaenge.size()) return null;
        List<Lehrinhalt> l = jahrgaenge.get(jahr).lehrinhalte;
        return nr < 0 || nr >= l.size() ? null : l.get(nr);
    }

    public void setLehrinhalt(int jahr, int nr, Lehrinhalt li) {
        // Only an existing position is overwritten; an invalid index is ignored rather than
        // appended.
        if (getLehrinhalt(jahr, nr) != null) jahrgaenge.get(jahr).lehrinhalte.set(nr, li);
    }

    public Gegenstand getGegenstand() { return gegenstand; }

    public List<Jahrgang> getJahrgaenge() { return jahrgaenge; }
}
