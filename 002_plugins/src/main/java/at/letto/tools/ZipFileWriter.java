package at.letto.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** schreibt Dateien in eine ZIP-Datei */
public class ZipFileWriter {

    private final ZipOutputStream zip;

    public ZipFileWriter(String zipfile) throws IOException {
        // The file is created or overwritten at once. close must be called, or the archive stays
        // without its central directory.
        zip = new ZipOutputStream(new FileOutputStream(zipfile));
    }

    /** fügt die Datei unter ihrem Namen hinzu */
    public void addFile(File file) throws IOException {
        addFile(file, file.getName());
    }

    /** fügt die Datei unter dem Namen name hinzu */
    public void addFile(File file, String name) throws IOException {
        // An entry name already in the archive makes putNextEntry throw a ZipException.
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.close();
    }
}
