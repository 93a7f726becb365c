package at.letto.config.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;

/** Eine Klasse eines Lehrers mit den Gegenständen, die er dort unterrichtet */
@Getter
@Setter
@NoArgsConstructor
public class KlasseMitGegenstaenden {
    private String name = "";
    /**
     * Starts empty so loadKlassenInfo can stream it without a null check.
     */
    private List<GegenstandImportDto> gegenstaende = new Vector<>();

    /**
     * The name is stored as given, without trimming or case change.
     */
    public KlasseMitGegenstaenden(String name) {
        this.name = name;
    }
}
