/*
 * DTO for the freehand plugin that only passes params, name and number on to PluginDto.
 */
package at.letto.plugins.freihand;

import at.letto.plugins.dto.PluginDto;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class FreihandPluginDto extends PluginDto {

    public FreihandPluginDto(String params, String name, int nr) {
        super(params, name, nr);
    }

}
