package dorreza;

import java.util.TreeSet;

/** Gegenstand aus einer Importdatei mit den Schulstufen, in denen er vorkommt, und der zugeordneten Abkürzung */
public class ImportGegenstand {
    private String gegenstandsAbk;
    /**
     * Keeps the grade levels sorted and free of duplicates.
     */
    private final TreeSet<Integer> schulstufen = new TreeSet<>();

    public ImportGegenstand(String gegenstandsAbk, int schulstufe) {
        // A null abbreviation becomes an empty string; the setter does not do this.
        this.gegenstandsAbk = gegenstandsAbk == null ? "" : gegenstandsAbk;
        schulstufen.add(schulstufe);
    }

    public void addSchulstufe(int schulstufe) { schulstufen.add(schulstufe); }

    public TreeSet<Integer> getSchulstufen() { return schulstufen; }

    public String getGegenstandsAbk() { return gegenstandsAbk; }

    public void setGegenstandsAbk(String gegenstandsAbk) { this.gegenstandsAbk = gegenstandsAbk; }
}
