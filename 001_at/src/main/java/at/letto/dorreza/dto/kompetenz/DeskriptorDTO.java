package at.letto.dorreza.dto.kompetenz;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deskriptor mit seinen Lehrinhalten. Der Platzhalter mit id -1 sammelt Lehrinhalte ohne
 * Deskriptor und die Deskriptoren ohne Lehrinhalt.
 */
@Getter
@Setter
@NoArgsConstructor
public class DeskriptorDTO {
    private Integer idDeskriptor;
    private String deskriptor;
    private List<LehrinhaltDTO> lehrinhalte = new ArrayList<>();
    private List<DeskriptorDTO> deskriptorenOhneLehrinhalt = new ArrayList<>();

    /**
     * This constructor always sets a non-null id.
     */
    public DeskriptorDTO(int idDeskriptor, String deskriptor) {
        this.idDeskriptor = idDeskriptor;
        this.deskriptor = deskriptor;
    }

    /** Die echten Deskriptoren dieses Eintrags: er selbst oder beim Platzhalter die gesammelten */
    public List<DeskriptorDTO> getDeskriptoren() {
        // The null check keeps an entry without an id from throwing when the Integer is unboxed
        // for == -1. The placeholder hands out its own list, so changes to the result change the
        // entry.
        return idDeskriptor != null && idDeskriptor == -1 ? deskriptorenOhneLehrinhalt : Collections.singletonList(this);
    }
}
