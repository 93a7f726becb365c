/*
 * Teaching assignment of teacher login, class and subject, whose identity is the combined key
 * rather than id or err.
 */
package at.letto.config.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UnterrichtImportDto extends ImportDto {
    private String klasse = "";
    private String lehrer = "";
    private String gegenstand = "";
    private String err = "";

    /** Schlüssel im Format lehrer-klasse-kuerzel */
    public String getKey() {
        // Null parts count as empty; for example teacher x, no class and subject M gives "x--M".
        return (lehrer == null ? "" : lehrer) + "-" + (klasse == null ? "" : klasse) + "-" + (gegenstand == null ? "" : gegenstand);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnterrichtImportDto && getKey().equals(((UnterrichtImportDto) obj).getKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, so hash sets and maps treat equal entries
        // alike.
        return Objects.hash(getKey());
    }
}
