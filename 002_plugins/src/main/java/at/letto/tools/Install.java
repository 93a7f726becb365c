/*
 * Finds an executable for launching external tools. The shared search scans each PATH directory,
 * then on Windows walks the program-files folders, returning the first match. If nothing matches,
 * the flag chooses between an empty string and the bare first name for PATH lookup at launch. Each
 * public finder just supplies candidate names in preference order.
 */
package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Sucht installierte Programme im Suchpfad und unter Windows in den Programmverzeichnissen. Mit nurGefunden wird
 * "" geliefert, wenn das Programm nicht gefunden wurde, sonst der Programmname, damit es über den Suchpfad
 * aufgerufen werden kann.
 */
public class Install {

    private static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("win");

    /**
     * Program order outranks directory order: for findCalc, localc in the last PATH directory
     * beats scalc in the first.
     */
    private static String find(boolean nurGefunden, String... programme) {
        List<Path> dirs = new ArrayList<>();
        // Empty PATH entries are skipped; with no PATH variable only the Windows program-files
        // walk can still find something.
        for (String p : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) if (!p.isEmpty()) dirs.add(Path.of(p));
        for (String prog : programme)
            for (Path d : dirs)
                for (String ext : WINDOWS ? new String[]{".exe", ".bat", ".cmd"} : new String[]{""})
                    if (Files.isRegularFile(d.resolve(prog + ext))) return d.resolve(prog + ext).toString();
        if (WINDOWS) {
            for (String env : new String[]{"ProgramFiles", "ProgramFiles(x86)"}) {
                String pf = System.getenv(env);
                if (pf == null) continue;
                // Walks at most four levels below each root; an unreadable tree abandons that root
                // silently and tries the next.
                try (Stream<Path> s = Files.find(Path.of(pf), 4, (p, a) -> {
                    String n = p.getFileName().toString().toLowerCase();
                    // Only .exe and .bat count here, compared case-insensitively; the hit is
                    // whatever the walk meets first, not the earliest program name.
                    for (String prog : programme) if (n.equals(prog.toLowerCase() + ".exe") || n.equals(prog.toLowerCase() + ".bat")) return true;
                    return false;
                })) {
                    Optional<Path> f = s.findFirst();
                    if (f.isPresent()) return f.get().toString();
                } catch (IOException | RuntimeException e) {
                }
            }
        }
        // Needs at least one program name, or this throws.
        return nurGefunden ? "" : programme[0];
    }

    /** java der laufenden Java-Installation */
    public static String findJava(boolean nurGefunden) {
        // The running JVM's own binary is preferred; PATH is searched only if it is missing.
        File java = new File(System.getProperty("java.home"), "bin/java" + (WINDOWS ? ".exe" : ""));
        return java.exists() ? java.getAbsolutePath() : find(nurGefunden, "java");
    }

    public static String findCalc(boolean nurGefunden) {
        return find(nurGefunden, "localc", "scalc", "libreoffice", "soffice", "excel");
    }

    public static String findPDFViewer(boolean nurGefunden) {
        return find(nurGefunden, "evince", "okular", "SumatraPDF", "AcroRd32", "Acrobat", "xdg-open");
    }

    public static String findTex(boolean nurGefunden) {
        return find(nurGefunden, "pdflatex");
    }

    public static String findTexIDE(boolean nurGefunden) {
        return find(nurGefunden, "texstudio", "texmaker", "texworks");
    }

    public static String findMaxima(boolean nurGefunden) {
        return find(nurGefunden, "maxima");
    }

    public static String findTextEditor(boolean nurGefunden) {
        // On Windows notepad is tried first; elsewhere gedit leads and notepad comes last.
        return find(nurGefunden, WINDOWS ? "notepad" : "gedit", "kate", "mousepad", "notepad++", "notepad");
    }

    public static String findInkscape(boolean nurGefunden) {
        return find(nurGefunden, "inkscape");
    }

    public static String findBitmapViewer(boolean nurGefunden) {
        return find(nurGefunden, "eog", "gwenview", "gimp", "mspaint");
    }
}
