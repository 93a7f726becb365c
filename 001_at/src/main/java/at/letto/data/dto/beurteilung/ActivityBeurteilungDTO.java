/*
 * Record holding activity id and name, a visibility flag and the id of the linked assessment.
 */
package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Aktivität, die einer Beurteilung zugeordnet ist */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityBeurteilungDTO {
    private int idActivity;
    private String activityName;
    private boolean visible;
    private int idBeurteilung;
}
