/*
 * Holds an image for display as Base64 text with its width and unit, by default 100 percent.
 */
package at.letto.tools.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bild zur Anzeige: Base64-kodierter Inhalt und Anzeigebreite */
@Getter
@Setter
@NoArgsConstructor
public class FileDTO {
    private String base64Image;
    private double width = 100;
    private IMAGEUNIT unit = IMAGEUNIT.percent;

    /**
     * Copies the three values of the given image one by one; a null image throws a
     * NullPointerException.
     */
    public FileDTO(ImageBase64Dto image) {
        this.base64Image = image.getBase64Image();
        this.width = image.getWidth();
        this.unit = image.getUnit();
    }
}
