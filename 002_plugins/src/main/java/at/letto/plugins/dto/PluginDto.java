package at.letto.plugins.dto;

import at.letto.plugins.interfaces.PluginService;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Basisklasse der Dto's der Plugins
 */
@Getter
@Setter
@NoArgsConstructor
public class PluginDto implements at.letto.plugins.interfaces.PluginDto {
    /** Parameter des Plugin-Aufrufes */
    private String params;
    /** Name des Plugins in der Frage */
    private String name;
    /** Nummer des Plugins in der Frage */
    private int nr;
    /** Bild des Plugins */
    private String imageUrl;
    /** Plugin-Bild (PIG) */
    private boolean pig = true;
    /** Plugin dient als Ergebniseingabe */
    private boolean result = false;

    /**
     * This constructor leaves imageUrl null. pig starts true and result false.
     */
    public PluginDto(String params, String name, int nr) {
        this.params = params;
        this.name = name;
        this.nr = nr;
    }

    /**
     * Das Bild des Plugins wird mit den Parametern erzeugt und als data-URL gespeichert,
     * dabei werden auch die Zeichenparameter des Plugins gesetzt.
     */
    public PluginDto(String params, PluginService pi, PluginQuestionDto q, int nr) {
        this(params, pi.getName(), nr);
        // Every construction calls getImage and renders the image. The prefix always declares PNG,
        // whatever getImage produced.
        imageUrl = "data:image/png;base64," + pi.getImage(params, q).getBase64Image();
    }
}
