/*
 * Carries one topic with its id and name, plus the ids of the Lehrinhalt and Deskriptor it belongs
 * to, as plain Lombok properties.
 */
package at.letto.dorreza.dto.kompetenz;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Thema (Kompetenz) eines Lehrinhalts */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class KompetenzDTO {
    private int idThema;
    private String thema;
    private Integer idLehrinhalt;
    private Integer idDeskriptor;
}
