/*
 * Stores images as files in a single directory and builds the web addresses they are served under.
 * Images saved from bytes, Base64 or a URL are named by the MD5 hex of their content plus the
 * extension, so identical content ends up in one file. write is the only method here that creates
 * the directory and writes bytes. getURL and getAbsURL build links from webPath, which
 * adaptUrlToRelative can replace at run time.
 */
package at.letto.service.base;

import at.letto.globalinterfaces.ImageService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

/**
 * Bildablage im Dateisystem: die Bilder liegen in imgPath und sind unter webPath erreichbar.
 * Mit check wird das Verzeichnis schon beim Anlegen geprüft.
 */
public class BaseImageService extends ImageService {
    protected final String imgPath;
    /**
     * Not final because adaptUrlToRelative overwrites it with the protocol and host of a request
     * URL.
     */
    protected String webPath;

    public BaseImageService(String imgPath, String webPath, boolean check) {
        this.imgPath = slash(imgPath);
        this.webPath = slash(webPath);
        if (check) checkFilesystem().ifPresent(err -> { throw new RuntimeException(err); });
    }

    private static String slash(String p) {
        p = p == null ? "" : p.replace('\\', '/');
        return p.endsWith("/") ? p : p + "/";
    }

    /**
     * Only the last name component is kept, so "sub/a.png" and "a.png" both map to imgPath plus
     * "a.png".
     */
    protected File file(String filename) {
        return new File(imgPath + new File(filename).getName());
    }

    @Override
    public Optional<String> checkFilesystem() {
        File dir = new File(imgPath);
        // A missing directory is created first; each message names the failing path, and an empty
        // Optional means the directory is usable.
        if (!dir.isDirectory() && !dir.mkdirs()) return Optional.of("Verzeichnis " + imgPath + " kann nicht angelegt werden");
        if (!dir.canWrite()) return Optional.of("Verzeichnis " + imgPath + " ist nicht beschreibbar");
        return Optional.empty();
    }

    @Override
    public boolean existImage(String filename) {
        return filename != null && file(filename).isFile();
    }

    @Override
    public String loadImageBase64(String filename) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file(filename).toPath()));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getImageSize(String filename) {
        return existImage(filename) ? file(filename).length() : 0;
    }

    @Override
    public String getURL(String filename) {
        String w = webPath.replaceFirst("^[a-zA-Z]+://", "");
        if (!w.startsWith("/")) {
            int i = w.indexOf('/');
            w = i < 0 ? "/" : w.substring(i);
        }
        return w + filename;
    }

    @Override
    public String getAbsURL(String filename) {
        return webPath + filename;
    }

    /** übernimmt Protokoll und Server der aufgerufenen URL für den Web-Pfad */
    @Override
    public void adaptUrlToRelative(String url) {
        if (url == null) return;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([a-zA-Z]+://[^/]+)").matcher(url);
        if (m.find()) webPath = m.group(1) + getURL("");
    }

    @Override
    public void saveImage(String base64, String filename) {
        // Unlike the other save methods, this keeps the caller's file name instead of hashing; the
        // MIME decoder tolerates line breaks in the Base64 text.
        write(Base64.getMimeDecoder().decode(base64), new File(filename).getName());
    }

    @Override
    public String saveBase64Image(String base64, String extension) {
        return saveByteArrayImage(Base64.getMimeDecoder().decode(base64), extension);
    }

    @Override
    public String saveByteArrayImage(byte[] content, String extension) {
        // A leading dot in the extension is dropped, so ".png" and "png" both give "<md5>.png";
        // saving the same bytes again rewrites the same file.
        String name = md5(content) + "." + extension.replaceFirst("^\\.", "");
        write(content, name);
        return name;
    }

    @Override
    public String saveURLImage(String url) {
        try (InputStream in = new URL(url).openStream()) {
            String ext = url.replaceAll("[?#].*", "").replaceAll(".*\\.", "");
            if (ext.length() > 5 || ext.contains("/")) ext = "png";
            return saveByteArrayImage(in.readAllBytes(), ext.toLowerCase());
        } catch (Exception e) {
            throw new RuntimeException("Bild konnte nicht von " + url + " geladen werden: " + e.getMessage(), e);
        }
    }

    /**
     * Creates imgPath on every call, so a deleted directory is rebuilt; any failure becomes a
     * RuntimeException naming the file.
     */
    protected void write(byte[] content, String filename) {
        try {
            new File(imgPath).mkdirs();
            Files.write(file(filename).toPath(), content);
        } catch (Exception e) {
            throw new RuntimeException("Bild " + filename + " konnte nicht gespeichert werden: " + e.getMessage(), e);
        }
    }

    protected static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte is formatted as two lowercase hex digits, giving a 32-character
            // name.
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
