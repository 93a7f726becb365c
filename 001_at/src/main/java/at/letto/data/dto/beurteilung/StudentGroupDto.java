/*
 * Plain data holder that links a user id to a named group, with Lombok accessors and constructors.
 */
package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Gruppenzuordnung (SchuelerGruppe) eines Schülers */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StudentGroupDto {
    private Integer id;
    private Integer idUser;
    private String gruppenName;
}
