/*
 * Pairs a note text with its symbol; TestVersuchDto.setNoteAndSymbol copies both fields.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NoteAndSymbol {
    private String note;
    private String symbol;
}
