package at.letto.tools.tex;

import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.html.HTMLMODE;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/** Hilfsmethoden für die Ausgabe als LaTeX und die Erzeugung von PDF-Dateien */
public class Tex {

    /** Art des Ausdrucks */
    public enum PRINTMODE {
        /** Angabe */
        PRINTFRAGE,
        /** Angabe mit Lösungen */
        PRINTERGEBNIS,
        /** Angabe mit Lösungen und Formeln */
        PRINTFORMEL,
        /** alle Informationen zur Frage */
        PRINTINFO,
        /** Antworten des Schülers */
        PRINTANTWORT,
        /** Antworten des Schülers und Lösungen */
        PRINTANTWORTERGEBNIS,
        /** Antworten des Schülers für die Einsichtnahme */
        PRINTEINSICHTNAHME,
        /** Angabe als HTML */
        PRINTHTML;

        /** true, wenn die Antworten des Schülers ausgegeben werden */
        public boolean antwort() {
            // PRINTEINSICHTNAHME shows the answers without the solutions.
            return this == PRINTANTWORT || this == PRINTANTWORTERGEBNIS || this == PRINTEINSICHTNAHME;
        }

        /** true, wenn die Lösungen ausgegeben werden */
        public boolean ergebnis() {
            // PRINTFRAGE, PRINTANTWORT, PRINTEINSICHTNAHME and PRINTHTML print no solutions.
            return this == PRINTERGEBNIS || this == PRINTANTWORTERGEBNIS || this == PRINTFORMEL || this == PRINTINFO;
        }

        /** true, wenn die Formeln der Lösungen ausgegeben werden */
        public boolean formel() {
            // Every mode with formulas also has ergebnis() true, so formulas never appear without
            // solutions.
            return this == PRINTFORMEL || this == PRINTINFO;
        }

        /** Ausgabeformat der Texte */
        public HTMLMODE getHTMLMODE() {
            switch (this) {
                // Formula modes print the question text as written (TEXA), not with values
                // inserted. PRINTHTML is the only output that isn't LaTeX.
                case PRINTFORMEL: case PRINTINFO: return HTMLMODE.TEXA;
                case PRINTHTML: return HTMLMODE.XHTML;
                default: return HTMLMODE.TEXN;
            }
        }
    }

    /** maskiert die Sonderzeichen von LaTeX, Zeilenumbrüche werden zu \newline */
    public static String stringToTex(String s) {
        return stringToTex(s, true);
    }

    /** maskiert die Sonderzeichen von LaTeX, bei zeilenumbruch werden Zeilenumbrüche zu \newline */
    public static String stringToTex(String s, boolean zeilenumbruch) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                // Characters are handled one at a time, so the braces of \textbackslash{} are not
                // escaped again, as chained replace calls would do.
                case '\\': sb.append("\\textbackslash{}"); break;
                case '{': case '}': case '#': case '%': case '&': case '_': case '$': sb.append('\\').append(c); break;
                case '^': sb.append("\\^{}"); break;
                case '~': sb.append("\\~{}"); break;
                // <, > and | are set in math mode: "a<b" gives "a$<$b".
                case '<': case '>': case '|': sb.append('$').append(c).append('$'); break;
                case '°': sb.append("$^\\circ$"); break;
                case 'µ': sb.append("$\\mu$"); break;
                case '€': sb.append("EUR"); break;
                // \r is dropped, so a Windows line end \r\n gives one break.
                case '\r': break;
                // "a\nb" gives "a\newline" and a newline, then "b". Without zeilenumbruch only the
                // newline stays, which LaTeX reads as a space.
                case '\n': sb.append(zeilenumbruch ? "\\newline\n" : "\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** leeres Antwortfeld mit der Breite breite mm */
    public static String clozeBox(int breite) {
        // The zero-width 4mm rule sets the box height. The starred \hspace keeps the width even at
        // a line start; clozeBox(30) is 30mm wide.
        return "\\fbox{\\rule{0mm}{4mm}\\hspace*{" + breite + "mm}}";
    }

    /** leeres Antwortfeld mit der Breite breite mm und Platz für zeilen Zeilen */
    public static String clozeBox(int breite, int zeilen) {
        // Each line takes 8mm: clozeBox(50, 3) gives a box 50mm wide and 24mm high.
        return "\\fbox{\\begin{minipage}[t][" + (zeilen * 8) + "mm]{" + breite + "mm}\\mbox{}\\end{minipage}}";
    }

    /**
     * breite is a LaTeX length with a unit, such as "5cm" or "0.5\textwidth". text goes in
     * unescaped.
     */
    public static String minipage(String text, String breite) {
        return "\\begin{minipage}[t]{" + breite + "}" + text + "\\end{minipage}";
    }

    /** waagrechter Abstand von mm Millimetern */
    public static String skip(int mm) {
        // The starred form keeps the space even at the start of a line.
        return "\\hspace*{" + mm + "mm}";
    }

    /** Bild aus der Datei filename, höchstens so breit wie der Text */
    public static String getImageString(String filename) {
        // Backslashes in Windows paths become slashes, since LaTeX would read them as commands.
        // The image fits 90% of the text width and 40% of the text height, keeping its aspect
        // ratio.
        return "\\includegraphics[width=0.9\\textwidth,height=0.4\\textheight,keepaspectratio]{" + filename.replace('\\', '/') + "}";
    }

    /** Kopfzeile eines Tests */
    public static String generateTestKopf(String gegenstand, String klasse, String gruppe, String testNr, String name, String datum,
                                          String punkte, String prozent, String note) {
        // Column widths add up to 0.88 of the text width plus rules. All values go in unescaped,
        // so they must already be valid LaTeX.
        return "\\noindent\\begin{tabular}{|p{0.3\\textwidth}|p{0.2\\textwidth}|p{0.2\\textwidth}|p{0.18\\textwidth}|}\\hline\n"
                + gegenstand + " " + klasse + " & Test " + testNr + " & Gruppe " + gruppe + " & " + datum + "\\\\\\hline\n"
                + "Name: " + name + " & Punkte: " + punkte + " & Prozent: " + prozent + " & Note: " + note + "\\\\\\hline\n"
                + "\\end{tabular}\n\n\\vspace{3mm}\n";
    }

    /**
     * Kopfzeile eines Beispiels, farbe öffnet die Gruppe, in der die Punkte stehen (zb. "\colorbox{colorok}{"),
     * punkteIst wird nur angegeben, wenn es nicht leer ist
     */
    public static String generateBspKopf(int nr, String name, String farbe, String punkteSoll, String punkteIst, boolean line) {
        // punkteSoll "10" and punkteIst "7" give "7/10"; a null or empty punkteIst gives "10".
        String punkte = (punkteIst == null || punkteIst.isEmpty()) ? punkteSoll : punkteIst + "/" + punkteSoll;
        // The } after "Punkte" closes the group opened by farbe, so farbe must open exactly one
        // group.
        return (line ? "\\noindent\\rule{\\linewidth}{0.4pt}\n" : "")
                + "\\noindent\\textbf{" + nr + ") " + name + "} \\hfill " + farbe + punkte + " Punkte}\n\n";
    }

    /** speichert das Base64-kodierte Bild im Arbeitsverzeichnis des Ausdrucks, liefert den Pfad oder null */
    public static String saveTmpImg(String base64, TexPrintContext context, String extension) {
        // Missing data or context gives null rather than an exception.
        if (base64 == null || context == null) return null;
        try {
            File f = context.createTmpFile(extension);
            // The MIME decoder accepts Base64 with line breaks. Invalid Base64 throws
            // IllegalArgumentException, which gives null.
            Files.write(f.toPath(), Base64.getMimeDecoder().decode(base64));
            // Slashes let the path go straight into \includegraphics.
            return f.getAbsolutePath().replace('\\', '/');
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** speichert das Bild der Datei (getImage().getInhaltImg() mit getFileType()) im Arbeitsverzeichnis */
    public static String saveTmpImg(LettoFile file, TexPrintContext context) {
        try {
            // The getters are called by reflection, so any LettoFile with getImage, getInhaltImg
            // and getFileType works. A missing method or a null image gives null.
            Object image = file.getClass().getMethod("getImage").invoke(file);
            String inhalt = (String) image.getClass().getMethod("getInhaltImg").invoke(image);
            String typ = (String) file.getClass().getMethod("getFileType").invoke(file);
            return saveTmpImg(inhalt, context, typ);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * erzeugt mit obj.generateFile das PDF in einem neuen temporären Verzeichnis und liefert seinen Pfad oder null
     */
    public static String generatePDF(TexPrintable obj, String name, TexPrintMode mode, LettoConfigDto lettoConfigDto, LettoUser user) {
        try {
            // Each PDF gets its own new temporary directory; a null name counts as empty.
            File dir = Files.createTempDirectory("letto-tex-" + Cmd.renameFile(name == null ? "" : name) + "-").toFile();
            // A failure creating the directory gives null, as does a null result from
            // generateFile.
            File pdf = obj.generateFile(new TexPrintContext(mode, lettoConfigDto, user, dir));
            return pdf == null ? null : pdf.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
