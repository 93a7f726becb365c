/*
 * Carries one configuration entry (id, name and its text value) as plain Lombok properties for
 * transfer.
 */
package at.letto.service.dto.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Konfigurationseintrag mit Name und Wert */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigDtoSimple {
    private int id;
    private String name;
    private String text;
}
