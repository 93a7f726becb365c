package at.letto.globalinterfaces;

import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.IMAGEUNIT;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * Ablage von Bildern, Dateinamen werden aus der MD5-Prüfsumme und der Erweiterung gebildet
 */
public abstract class ImageService {

    /** Fehlermeldung, wenn das Dateisystem des Services nicht verwendbar ist */
    public abstract Optional<String> checkFilesystem();

    public abstract boolean existImage(String filename);

    public abstract String loadImageBase64(String filename);

    public abstract long getImageSize(String filename);

    /** URL des Bildes relativ zum Server */
    public abstract String getURL(String filename);

    /** absolute URL des Bildes */
    public abstract String getAbsURL(String filename);

    /** Web-Pfad an die URL anpassen, unter der der Server aufgerufen wurde */
    public abstract void adaptUrlToRelative(String url);

    /** speichert ein Base64-Bild unter dem angegebenen Dateinamen */
    public abstract void saveImage(String base64, String filename);

    /** speichert ein Bild und liefert den Dateinamen md5.extension */
    public abstract String saveBase64Image(String base64, String extension);

    public abstract String saveByteArrayImage(byte[] content, String extension);

    /** lädt ein Bild von einer URL und liefert den Dateinamen */
    public abstract String saveURLImage(String url);

    /**
     * The MIME decoder skips line breaks in the text; an I/O error, or a format ImageIO cannot
     * read, gives null, but invalid base64 characters throw IllegalArgumentException.
     */
    public static BufferedImage base64StringToImg(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException e) {
            return null;
        }
    }

    /** HTML-img-Tag des Bildes mit seiner Anzeigebreite, mit dblClick wird das Bild mit Doppelklick geöffnet */
    public static String getImageWeb(FileDTO file, boolean dblClick) {
        // A whole-number width drops its fraction, e.g. 50.0 gives "50" and 12.5 stays "12.5";
        // percent is written as "%", other units by their name.
        double w = file.getWidth();
        String breite = (w == Math.rint(w) ? String.valueOf((long) w) : String.valueOf(w))
                + (file.getUnit() == IMAGEUNIT.percent ? "%" : file.getUnit().toString());
        // dblClick selects between the ondblclick and onclick handler.
        return String.format("<img on%sclick='openImg(this.src)' src=\"data:image/png;base64,%s\" alt=\"Bild\" style=\"width:%s;\">",
                dblClick ? "dbl" : "", file.getBase64Image(), breite);
    }
}
