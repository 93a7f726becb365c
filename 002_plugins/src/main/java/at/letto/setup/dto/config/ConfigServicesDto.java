/*
 * Lombok bean wrapping the list of configured service entries.
 */
package at.letto.setup.dto.config;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Liste der Services aus der Setup-Konfiguration */
@Getter
@Setter
@NoArgsConstructor
public class ConfigServicesDto {
    /**
     * Starts empty, so a fresh instance yields an empty list, not null.
     */
    private List<ConfigServiceDto> services = new ArrayList<>();
}
