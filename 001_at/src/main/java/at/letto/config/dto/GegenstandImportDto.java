/*
 * Carries an id, kuerzel and name plus two counts, and copies the first three onto a Gegenstand
 * entity; equality and hash use only kuerzel and name.
 */
package at.letto.config.dto;

import at.letto.ToEntity;

import daten.database.Gegenstand;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GegenstandImportDto implements ToEntity {
    private int id;
    private String kuerzel = "";
    private String name = "";
    private long anzActivities;
    private long anzBeurteilungen;

    @Override
    public <T> T toEntity(T inp) {
        // A null argument yields a new Gegenstand; any other argument must be a Gegenstand or the
        // cast throws ClassCastException, and the two counts are not copied.
        Gegenstand g = inp == null ? new Gegenstand() : (Gegenstand) inp;
        g.setId(id);
        g.setKuerzel(kuerzel);
        g.setName(name);
        return (T) g;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GegenstandImportDto k = (GegenstandImportDto) obj;
        // Rows with equal kuerzel and name match whatever their ids, so repeated imports count as
        // duplicates.
        if (k.kuerzel.equals(kuerzel) && k.name.equals(name))
            return true;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kuerzel, name);
    }
}
