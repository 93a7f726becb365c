package at.letto.tools;

import java.io.*;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/** Hilfsmethoden für Dateien, Dateinamen und Systemaufrufe */
public class Cmd {

    /** true bei null, leerem Text, leerer Collection, leerer Map oder leerem Array */
    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        // Reflection covers arrays of every component type, including primitive arrays.
        if (o.getClass().isArray()) return Array.getLength(o) == 0;
        return false;
    }

    /** ersetzt Umlaute und ß durch ae, oe, ue, ss */
    public static String removeUmlaute(String s) {
        if (s == null) return null;
        // Only these letters are replaced, so other accented letters stay and become "_" in
        // renameFile.
        return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae").replace("Ö", "Oe")
                .replace("Ü", "Ue").replace("ß", "ss");
    }

    /** macht aus name einen gültigen Dateinamen ohne Umlaute, alle Zeichen außer A-Z a-z 0-9 . - _ werden zu _ */
    public static String renameFile(String name) {
        if (name == null) return null;
        // e.g. "Prüfung 1/2.pdf" becomes "Pruefung_1_2.pdf".
        return removeUmlaute(name).replaceAll("[^A-Za-z0-9._\\-]", "_");
    }

    /** wie renameFile, die Trennzeichen / und \ des Pfades bleiben erhalten */
    public static String renamePath(String path) {
        if (path == null) return null;
        // ":" is also kept so drive letters survive, e.g. "C:\Übung 1\a.txt" becomes
        // "C:\Uebung_1\a.txt".
        return removeUmlaute(path).replaceAll("[^A-Za-z0-9._\\-/\\\\:]", "_");
    }

    /** Dateityp (Erweiterung ohne Punkt, in Kleinbuchstaben) oder "", wenn der Name keinen Punkt enthält */
    public static String getFileTyp(String name) {
        if (name == null) return "";
        int p = name.lastIndexOf('.');
        // Takes the text after the last dot, e.g. "a.tar.GZ" gives "gz" and ".bashrc" gives
        // "bashrc".
        return p < 0 ? "" : name.substring(p + 1).toLowerCase();
    }

    /** Erweiterung der Datei mit Punkt, zb. ".pdf", oder "" */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int p = name.lastIndexOf('.');
        // Unlike getFileTyp, keeps the dot and the original case.
        return p < 0 ? "" : name.substring(p);
    }

    /** true, wenn der Dateityp von file einer der Typen ist (ohne Beachtung der Groß-/Kleinschreibung) */
    public static boolean checkFileTyp(File file, String[] typen) {
        String typ = getFileTyp(file.getName());
        // Entries of typen are given without a dot, e.g. {"pdf", "png"}. A name without a dot only
        // matches an empty entry.
        for (String t : typen) if (t.equalsIgnoreCase(typ)) return true;
        return false;
    }

    /** Inhalt einer Datei oder null, wenn sie nicht gelesen werden kann */
    public static byte[] LoadImageByte(String filename) {
        try {
            return Files.readAllBytes(new File(filename).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** legt die Datei leer an bzw. leert eine bestehende Datei, fehlende Verzeichnisse werden erzeugt */
    public static void GenerateFile(String filename) {
        try {
            File f = new File(filename);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // Writing an empty array creates or truncates the file; errors are only printed.
            Files.write(f.toPath(), new byte[0]);
        } catch (IOException e) {
            System.out.println("Datei " + filename + " konnte nicht angelegt werden!");
        }
    }

    /** schreibt die Texte ohne Trennzeichen hintereinander in UTF-8 in die Datei, true bei Erfolg */
    public static boolean writefile(Vector<String> lines, String filename) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) {
            // No line separators are added, so the strings must contain them.
            for (String s : lines) w.write(s);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** schreibt den Text in UTF-8 in die Datei */
    public static void writefile(String text, String filename) {
        Vector<String> v = new Vector<>();
        v.add(text);
        if (!writefile(v, filename)) System.out.println("Datei " + filename + " konnte nicht geschrieben werden!");
    }

    /** führt das Kommando aus und wartet auf sein Ende */
    public static void systemcall(String cmd) {
        try {
            // Arguments are split at whitespace without a shell, so quotes are not interpreted and
            // a path with spaces becomes several arguments.
            Process p = new ProcessBuilder(cmd.trim().split("\\s+")).inheritIO().start();
            // The exit code is ignored.
            p.waitFor();
        } catch (IOException e) {
            System.out.println("Fehler beim Ausführen von " + cmd + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** führt das Script im Verzeichnis dir aus und liefert seine Ausgabe */
    public static String systemcallbatch(String script, String dir) {
        try {
            Process p = new ProcessBuilder(script).directory(new File(dir)).redirectErrorStream(true).start();
            // Output is read fully before waitFor so the process cannot block on a full pipe;
            // error output is merged into it.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException e) {
            // Errors are returned as text starting with "ERROR : " instead of being thrown.
            return "ERROR : " + e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "ERROR : abgebrochen";
        }
    }

    /** wandelt die Base64-kodierte PDF-Datei mit pdftocairo in eine Base64-kodierte SVG-Datei um, null bei Fehler */
    public static String convertPDFtoSVG(String pdfBase64) {
        if (pdfBase64 == null) return null;
        // The MIME decoder accepts line breaks in the Base64 input.
        byte[] svg = convertPDFtoSVG(Base64.getMimeDecoder().decode(pdfBase64));
        return svg == null ? null : Base64.getEncoder().encodeToString(svg);
    }

    /** wandelt die erste Seite der PDF-Datei mit pdftocairo in eine SVG-Datei um, null bei Fehler */
    public static byte[] convertPDFtoSVG(byte[] pdf) {
        return pdftocairo(pdf, 0, "-svg", ".svg");
    }

    /** wandelt die Seite page (ab 0) der Base64-kodierten PDF-Datei in ein Base64-kodiertes JPG um, null bei Fehler */
    public static String pdftojpgB64(String pdfBase64, int page) {
        if (pdfBase64 == null) return null;
        byte[] jpg = pdftocairo(Base64.getMimeDecoder().decode(pdfBase64), page, "-jpeg", "");
        return jpg == null ? null : Base64.getEncoder().encodeToString(jpg);
    }

    private static byte[] pdftocairo(byte[] pdf, int page, String format, String ext) {
        if (pdf == null) return null;
        File in = null, out = null;
        try {
            in = File.createTempFile("letto", ".pdf");
            Files.write(in.toPath(), pdf);
            String base = in.getAbsolutePath().replaceAll("\\.pdf$", "");
            // For JPEG, -singlefile makes pdftocairo append ".jpg" to base itself, so the expected
            // file is base plus ".jpg"; for SVG the full output name is passed.
            out = new File(base + (ext.isEmpty() ? ".jpg" : ext));
            // pdftocairo counts pages from 1, so page 0 becomes "-f 1 -l 1".
            String p = "" + (page + 1);
            Process pr = (ext.isEmpty()
                    ? new ProcessBuilder("pdftocairo", format, "-singlefile", "-f", p, "-l", p, in.getAbsolutePath(), base)
                    : new ProcessBuilder("pdftocairo", format, "-f", p, "-l", p, in.getAbsolutePath(), out.getAbsolutePath()))
                    .redirectErrorStream(true).start();
            // The output is drained before waitFor so a full pipe cannot stall pdftocairo.
            pr.getInputStream().readAllBytes();
            // A nonzero exit code or a missing output file yields null.
            if (pr.waitFor() != 0 || !out.exists()) return null;
            return Files.readAllBytes(out.toPath());
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Both temporary files are deleted on success and on every error.
            if (in != null) in.delete();
            if (out != null) out.delete();
        }
    }
}
