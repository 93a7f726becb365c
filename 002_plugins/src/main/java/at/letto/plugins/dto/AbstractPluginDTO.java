/*
 * Adds the size of the plugin's drawing area to the base DTO; the four-argument constructor copies
 * width and height from the plugin after the base constructor has stored the image.
 */
package at.letto.plugins.dto;

import at.letto.plugins.interfaces.PluginService;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Dto eines Plugins mit der Größe des Zeichenbereiches
 */
@Getter
@Setter
@NoArgsConstructor
public abstract class AbstractPluginDTO extends PluginDto {
    private int width;
    private int height;

    public AbstractPluginDTO(String params, PluginService pi, PluginQuestionDto q, int nr) {
        super(params, pi, q, nr);
        width = pi.getWidth();
        height = pi.getHeight();
    }
}
