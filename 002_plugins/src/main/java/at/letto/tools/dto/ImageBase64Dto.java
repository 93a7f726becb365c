/*
 * Carries an image as Base64 text with its display width and unit; created without arguments, the
 * width is 100 percent.
 */
package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bild als Base64-kodierter Text mit seiner Anzeigebreite */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImageBase64Dto {
    private String base64Image;
    private double width = 100;
    private IMAGEUNIT unit = IMAGEUNIT.percent;
}
