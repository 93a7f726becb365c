/*
 * DTO for the Uhr plugin that adds nothing to AbstractPluginDTO; both constructors only reach its
 * superclass.
 */
package at.letto.plugins.uhr;

import at.letto.plugins.dto.AbstractPluginDTO;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.interfaces.PluginService;

public class UhrPluginDTO extends AbstractPluginDTO {


    public UhrPluginDTO(String params, PluginService pi, PluginQuestionDto q, int nr) {
        super(params, pi, q, nr);
    }

    public UhrPluginDTO() {
    }
}
