package at.letto.setup.dto.config;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Zugangsdaten eines Services (zb. eines Plugin-Servers) aus der Setup-Konfiguration */
@Getter
@Setter
@NoArgsConstructor
public class ConfigServiceDto {
    /**
     * Lombok derives the accessors from these names, e.g. getUriIntern and isExtern.
     */
    private String name;
    private String uriIntern;
    private String uriExtern;
    /** von außen erreichbar */
    private boolean extern;
    private String username;
    private String password;
}
