/*
 * Plain school-type record; Lombok generates the accessors and both constructors.
 */
package at.letto.config.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SchultypDto {
    private int id;
    private String abk;
    private String typ;
}
