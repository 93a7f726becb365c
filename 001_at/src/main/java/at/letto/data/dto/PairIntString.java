/*
 * Mutable pair of an int and a String, with Lombok-generated accessors and constructors.
 */
package at.letto.data.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PairIntString {
    private int val1;
    private String val2;
}
