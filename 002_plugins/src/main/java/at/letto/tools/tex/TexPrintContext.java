/*
 * Carries the state of one LaTeX print run: print mode, configuration, user, document templates,
 * collected TeX lines and a working directory for the TeX file, images and PDF. Tex.generatePDF
 * creates it with a fresh temporary directory and passes it to TexPrintable.generateFile. Images
 * are stored through createTmpFile, the TeX file is expected at getFilename()+".tex", and
 * compileTex runs pdflatex on it to yield the PDF.
 */
package at.letto.tools.tex;

import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Zustand eines LaTeX-Ausdrucks: Arbeitsverzeichnis, Zieldatei, Druckmodus, Dokument-Vorlagen und der erzeugte
 * TeX-Code
 */
@Getter
public class TexPrintContext {

    /** Vorlagen für den Anfang der Dokumente */
    public static class PrintParameter {
        /**
         * Preamble starts per document kind (report, single question, test). The DocStart variants
         * call \PageNormal, \PageQuestion and \PageTest, which are defined in moodle_sty, so those
         * lines have to appear in the document before them.
         */
        public String DocInit = "\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{}\n";
        public String DocInitQuestion = "\\documentclass[11pt,german,a4paper]{article}\n";
        public String DocInitTest = "\\documentclass[11pt,german,a4paper]{article}\n";
        public String DocStart = "\\PageNormal\n\\begin{document}\n";
        public String DocStartQuestion = "\\PageQuestion\n\\begin{document}\n";
        public String DocStartTest = "\\PageTest\n\\begin{document}\n";
        /**
         * \PageNormal is an alias of \PageQuestion. \titel builds the title, takes the author from
         * \name (set empty by DocInit) and adds a table of contents, which is what triggers the
         * second pdflatex run.
         */
        public Vector<String> moodle_sty = new Vector<>(List.of(
                "\\usepackage[utf8]{inputenc}", "\\usepackage[T1]{fontenc}", "\\usepackage[naustrian]{babel}",
                "\\usepackage{amssymb,amsmath,latexsym,textcomp,color,xcolor,graphicx,array,longtable,tabularx,ulem}",
                "\\def\\PageTest{\\voffset-30.5mm\\hoffset-0.5mm\\oddsidemargin-15mm\\evensidemargin-15mm\\textwidth190mm"
                        + "\\textheight750pt\\parskip3pt plus2pt\\parindent0pt\\pagestyle{empty}}",
                "\\def\\PageQuestion{\\voffset-20.5mm\\hoffset-0.5mm\\oddsidemargin-5mm\\evensidemargin-5mm\\textwidth170mm"
                        + "\\textheight740pt\\parskip3pt plus2pt\\parindent0pt\\pagestyle{plain}}",
                "\\let\\PageNormal\\PageQuestion",
                "\\def\\titel#1{\\title{#1}\\author{\\name}\\maketitle\\tableofcontents\\clearpage}"));
    }

    private final TexPrintMode mode;
    private final LettoConfigDto lettoConfigDto;
    private final LettoUser user;
    /**
     * Each context gets its own templates, so changes to pp affect only this print run.
     */
    private final PrintParameter pp = new PrintParameter();
    /** Arbeitsverzeichnis für TeX-Datei, Bilder und PDF */
    @Getter(lombok.AccessLevel.NONE)
    private final File dir;
    /**
     * Base name of the target file; getFilename passes it through Cmd.renameFile before placing it
     * in dir.
     */
    @Getter(lombok.AccessLevel.NONE) @Setter
    private String zielDateiname = "letto";
    @Setter private int datasetNr = 0;
    @Setter private String testDataset = "";
    /**
     * TeX lines collected during the run; clearTexCode empties them so the context can be reused.
     */
    private final List<String> texCode = new Vector<>();

    TexPrintContext(TexPrintMode mode, LettoConfigDto lettoConfigDto, LettoUser user, File dir) {
        this.mode = mode;
        this.lettoConfigDto = lettoConfigDto;
        this.user = user;
        this.dir = dir;
    }

    /** Benutzer, für den gedruckt wird */
    @SuppressWarnings("unchecked")
    public <U extends LettoUser> U getUser() {
        // Unchecked cast: the caller chooses U, and a wrong type fails with a ClassCastException
        // only where the result is assigned.
        return (U) user;
    }

    /** Pfad der Zieldatei ohne Erweiterung */
    public String getFilename() {
        // Absolute path without extension, so .tex, .toc and .pdf are all appended to the same
        // base.
        return new File(dir, Cmd.renameFile(zielDateiname)).getAbsolutePath();
    }

    public void clearTexCode() {
        texCode.clear();
    }

    /** legt eine temporäre Datei mit der Erweiterung ext im Arbeitsverzeichnis an */
    File createTmpFile(String ext) throws IOException {
        // The random part that createTempFile adds to the name keeps several images of one run
        // from overwriting each other.
        return File.createTempFile("img", "." + ext, dir);
    }

    /**
     * übersetzt getFilename()+".tex" mit pdflatex im Arbeitsverzeichnis (zweimal, wenn ein Inhaltsverzeichnis
     * entsteht) und liefert das PDF oder null
     */
    public File compileTex() {
        try {
            // There are at most two runs. The second one happens only when the first wrote a .toc
            // file, so that the table of contents is filled in.
            for (int i = 0; i < 2; i++) {
                Process p = new ProcessBuilder("pdflatex", "-interaction=nonstopmode", "-output-directory=" + dir.getAbsolutePath(),
                        getFilename() + ".tex").directory(dir).redirectErrorStream(true).start();
                // Reading the merged output before waitFor keeps pdflatex from blocking on a full
                // pipe buffer; the exit code is not checked.
                p.getInputStream().readAllBytes();
                p.waitFor();
                if (!new File(getFilename() + ".toc").exists()) break;
            }
        } catch (IOException e) {
            System.out.println("TeX-Compiler konnte nicht gestartet werden: " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        // Success is judged only by whether the PDF file exists after the runs.
        File pdf = new File(getFilename() + ".pdf");
        return pdf.exists() ? pdf : null;
    }
}
