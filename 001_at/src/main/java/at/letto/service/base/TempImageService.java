package at.letto.service.base;

import java.io.File;

/** Bildablage für ein temporäres Bild (z.B. die Vorschau eines Plugins), das immer in dieselbe Datei geschrieben wird */
public class TempImageService extends BaseImageService {
    private final String tempFilename;

    public TempImageService(String imgPath, String webPath, String tempFilename) {
        super(imgPath, webPath, true);
        this.tempFilename = tempFilename;
    }

    @Override
    public String saveByteArrayImage(byte[] content, String extension) {
        // Ignores extension and content: every save overwrites the same file and returns the same
        // name.
        write(content, tempFilename);
        return tempFilename;
    }

    /** löscht das temporäre Bild */
    public void delete() {
        File f = file(tempFilename);
        // A missing file is not an error.
        if (f.exists()) f.delete();
    }
}
