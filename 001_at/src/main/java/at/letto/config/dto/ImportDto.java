/*
 * Base import record holding only the numeric id shared by subclasses.
 */
package at.letto.config.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImportDto {
    protected int id;
}
