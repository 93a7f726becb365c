// Stand-in for the image service client (image service not available here): opens no connection.
package at.letto.image.restclient;

import at.letto.globalinterfaces.ImageService;
import at.letto.image.dto.ImageServiceDto;

import java.util.Optional;

/** der Konstruktor scheitert immer, das Programm nimmt dann sein eigenes Image-Service; es entsteht nie ein Objekt */
public class RestImageService extends ImageService {

    /**
     * Every argument except uri is unused, and uri only goes into the message; the real client
     * builds its connection from them.
     */
    public RestImageService(String uri, String user, String password, ImageServiceDto.SERVICEMODE mode, String path) {
        throw new IllegalStateException("Image-Service " + uri + " ist nicht verfügbar");
    }

    @Override public Optional<String> checkFilesystem() { throw new IllegalStateException(); }
    @Override public boolean existImage(String filename) { throw new IllegalStateException(); }
    @Override public String loadImageBase64(String filename) { throw new IllegalStateException(); }
    @Override public long getImageSize(String filename) { throw new IllegalStateException(); }
    @Override public String getURL(String filename) { throw new IllegalStateException(); }
    @Override public String getAbsURL(String filename) { throw new IllegalStateException(); }
    @Override public void adaptUrlToRelative(String url) { throw new IllegalStateException(); }
    @Override public void saveImage(String base64, String filename) { throw new IllegalStateException(); }
    @Override public String saveBase64Image(String base64, String extension) { throw new IllegalStateException(); }
    @Override public String saveByteArrayImage(byte[] content, String extension) { throw new IllegalStateException(); }
    @Override public String saveURLImage(String url) { throw new IllegalStateException(); }
}
