package at.letto.data.dto.beurteilung;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Verknüpfung einer Beurteilung mit einer Kompetenz und dem Level */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KompetenzBeurteilungsDTO {
    /**
     * Field order is the parameter order of the all-args constructor; reordering changes callers'
     * meaning.
     */
    private int idBeurteilung;
    private int idKompetenz;
    private String kompetenz;
    private Level level;
}
