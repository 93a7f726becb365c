/*
 * Plugin data object that adds a source language to PluginDto.
 */
package at.letto.plugins.codecheck;

import at.letto.plugins.dto.PluginDto;

public class CodeCheckPluginDto extends PluginDto {
    /**
     * Defaults to "java", the only language the local evaluator maps.
     */
    private String language = "java";

    public CodeCheckPluginDto(String params, String name, int nr) {
        super(params, name, nr);
    }
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public CodeCheckPluginDto() {
        super();
    }
}
