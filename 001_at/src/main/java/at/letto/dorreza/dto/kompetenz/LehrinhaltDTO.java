/*
 * Holds one Lehrinhalt with the id of the Deskriptor it belongs to and the list of its topics,
 * which callers fill in.
 */
package at.letto.dorreza.dto.kompetenz;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
public class LehrinhaltDTO {
    private Integer idLehrinhalt;
    private String lehrinhalt;
    private Integer idDeskriptor;
    /**
     * The initializer runs for both constructors, so the list starts empty rather than null.
     */
    private List<KompetenzDTO> kompetenzen = new ArrayList<>();

    public LehrinhaltDTO(Integer idLehrinhalt, String lehrinhalt, Integer idDeskriptor) {
        this.idLehrinhalt = idLehrinhalt;
        this.lehrinhalt = lehrinhalt;
        this.idDeskriptor = idDeskriptor;
    }
}
