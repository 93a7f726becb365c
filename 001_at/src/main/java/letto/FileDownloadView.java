/*
 * Request-scoped download helper that turns a file path into a PrimeFaces StreamedContent,
 * guessing its content type from the file extension. loadAbgabe first places the path under the
 * configured submissions directory.
 */
package letto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

import letto.config.application.ConfigApplication;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

@Named
@RequestScoped
public class FileDownloadView {

    /**
     * Holds the content built by the last load call, which getFile returns.
     */
    private StreamedContent file;

    /**
     * Adds the pathProjektAbgaben property, with a trailing slash added if absent, unless the path
     * already starts with it. With base /srv/abgaben, k1/a.pdf becomes /srv/abgaben/k1/a.pdf, and
     * an already prefixed path is returned unchanged.
     */
    public static String completePath(String path) {
        String pathAbgaben = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
        if (!pathAbgaben.endsWith("/")) pathAbgaben += "/";
        if (!path.startsWith(pathAbgaben)) path = pathAbgaben + path;
        return path;
    }

    public StreamedContent loadAbgabe(String path) {
        return load(completePath(path));
    }

    public StreamedContent load(String path) {
        Path p = Paths.get(path);
        String name = p.getFileName().toString();
        int lastIndexOf = name.lastIndexOf(".");
        // Dateiendung ohne Punkt
        String typ = lastIndexOf==-1 ? "" : name.substring(lastIndexOf + 1);
        String contentType = "";
        // Matching is case-sensitive. Unlisted extensions become application/ plus the extension,
        // so data.xml gets application/xml.
        switch (typ) {
            case "pdf" : contentType = "application/pdf";
                break;
            case "zip" : contentType = "application/zip";
                break;
            case "jpg" : contentType = "image/*";
                break;
            case "png" : contentType = "image/*";
                break;
            case "wav" : case "wma" : contentType = "audio/wav";
                break;
            case "mp3" : contentType = "audio/mpeg";
                break;
            case "ogg" : contentType = "audio/ogg";
                break;
            case "txt" : case "csv" : contentType = "text/plain";
                break;
            default : contentType = "application/"+typ;
        }
        file = DefaultStreamedContent.builder()
                .name(name)
                .contentType(contentType)
                .stream(() -> {
                    try {
                        return Files.newInputStream(p);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }).build();
        return file;
    }

    public StreamedContent getFile() {
        return file;
    }

}
