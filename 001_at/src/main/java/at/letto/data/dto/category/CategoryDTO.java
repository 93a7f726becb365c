/*
 * Minimal category carrying only id and name, implementing the method-less interface
 * InterfaceCategory.
 */
package at.letto.data.dto.category;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CategoryDTO implements InterfaceCategory {
    private int id;
    private String name;
}
